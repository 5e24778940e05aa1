package movi.componentes.agenda;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.RequestManager;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.objetos.ExtendedLayout;

/**
 * Card of one store in SelecaoLoja: logo and name; the border shows whether it is the marked store.
 * A tap reports the store id to OnSelected as an Integer.
 */
public class SelecaoLojaItem {
    public View content;
    /**
     * The tap reads this field when it happens, so changing idEmpresa later changes the id that
     * gets reported.
     */
    public int idEmpresa;
    public Constantes.OnBtnOk OnSelected;
    private Aplicacao app;
    private ExtendedLayout slLojaItem;
    private TextView lblNome;

    /** The logo is loaded by the caller's Glide instance; without a URL the app icon is shown. */
    public SelecaoLojaItem(Aplicacao app, String nome, boolean marcado, int idEmpresa, RequestManager glide, String urlLogo) {
        this.app = app;
        this.idEmpresa = idEmpresa;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_selecao_loja_item, null);
        slLojaItem = content.findViewById(R.id.slLojaItem);
        lblNome = content.findViewById(R.id.lblLojaNome);
        ImageView imgLogo = content.findViewById(R.id.imgLojaLogo);

        lblNome.setText(nome);
        // The app icon is also the placeholder while the logo loads and the image after a failed
        // load, so the card never shows an empty logo.
        if (Utils.StringEmpty(urlLogo)) imgLogo.setImageResource(R.drawable.icon2);
        else glide.load(urlLogo).placeholder(R.drawable.icon2).error(R.drawable.icon2).into(imgLogo);

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that app.ValidClick refuses under the key "selecaoLojaItem" is dropped and
                // never reaches OnSelected.
                if (!SelecaoLojaItem.this.app.ValidClick("selecaoLojaItem")) return;
                // The store id goes as the tag, boxed as an Integer, and the text argument is
                // always "".
                if (OnSelected != null) OnSelected.onSelected(Integer.valueOf(SelecaoLojaItem.this.idEmpresa), "");
            }
        });

        // This runs last because it needs slLojaItem and lblNome, which are found above.
        AtualizaMarcado(marcado);
    }

    /** Highlights the card (coloured border, bold name) when marcado, or returns it to the plain look. */
    public void AtualizaMarcado(boolean marcado) {
        int cor = ContextCompat.getColor(app.ctx, marcado ? R.color.agenda_loja_marcada : R.color.agenda_loja_borda);
        slLojaItem.setBorderColor(cor);
        // setColorsList rebuilds the background, so the new border colour is drawn.
        slLojaItem.setColorsList(slLojaItem.getColorsList());
        lblNome.setTextColor(ContextCompat.getColor(app.ctx, marcado ? R.color.agenda_loja_marcada : R.color.textoSecundario));
        lblNome.setTypeface(null, marcado ? Typeface.BOLD : Typeface.NORMAL);
    }
}
