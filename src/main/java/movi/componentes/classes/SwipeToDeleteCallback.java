/*
 * Adds swipe-to-delete drawing to RecyclerView rows: it enables only a left swipe and refuses drag
 * moves. While a row moves left, onChildDraw paints the uncovered strip red, adds the trash icon
 * once there is room for it, and then lets the base class move the row.
 */
package movi.componentes.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import componentes.R;

/**
 * Arrastar a linha para a esquerda exclui: pinta um fundo vermelho com a lixeira atrás do item.
 * onSwiped fica a cargo de quem usa.
 */
public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private final Drawable icone;
    private final Paint fundo = new Paint();
    private final int margem;

    /**
     * Drag flags 0 and swipe flag LEFT; the 16 dp margin becomes pixels through the screen
     * density, e.g. 32 px at density 2.0.
     */
    public SwipeToDeleteCallback(Context context) {
        super(0, ItemTouchHelper.LEFT);
        icone = ContextCompat.getDrawable(context, R.drawable.ic_delete_white);
        fundo.setColor(ContextCompat.getColor(context, R.color.red01));
        margem = Math.round(16 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View item = viewHolder.itemView;
        // Só o trecho descoberto pelo arraste (dX < 0) é pintado; o ícone aparece quando cabe nele.
        if (dX < 0) {
            // The strip runs back from the row's right edge by the swipe distance, e.g. right 1080
            // and dX -200 paint x 880 to 1080 over the row's full height.
            c.drawRect(item.getRight() + dX, item.getTop(), item.getRight(), item.getBottom(), fundo);
            if (icone != null) {
                int larg = icone.getIntrinsicWidth(), alt = icone.getIntrinsicHeight();
                int dir = item.getRight() - margem;
                // The icon appears only once the strip's left edge passes the icon's left edge:
                // with right 1080, margin 32 and a 48 px icon, dir is 1048 and dX must be below
                // -80.
                if (item.getRight() + dX < dir - larg) {
                    // Centres the icon vertically in the row.
                    int topo = item.getTop() + (item.getHeight() - alt) / 2;
                    icone.setBounds(dir - larg, topo, dir, topo + alt);
                    icone.draw(c);
                }
            }
        }
        // The base call shifts the row itself by dX, into the space the strip covers.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
