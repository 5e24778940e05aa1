package movi.componentes.classes;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager que monta itens além da área visível (pages telas para cada lado), para as
 * imagens das linhas já estarem carregadas quando a lista rolar.
 */
public class PreLoadingLinearLayoutManager extends LinearLayoutManager {
    /**
     * By default one extra screen is laid out on each side.
     */
    private int pages = 1;

    public PreLoadingLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Quantidade de telas extras; valores negativos contam como zero.
     */
    public void setPages(int pages) {
        this.pages = Math.max(0, pages);
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        // With pages 2 on a vertical list 800 px high, 1600 px are laid out above and 1600 px
        // below the visible area.
        int tamanho = pages * (getOrientation() == VERTICAL ? getHeight() : getWidth());
        // Index 0 is the start side (top or left) and index 1 the end side.
        extraLayoutSpace[0] = tamanho;
        extraLayoutSpace[1] = tamanho;
    }
}
