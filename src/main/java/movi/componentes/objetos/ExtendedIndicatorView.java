/*
 * Builds a row of small dots, one per item, inside a RelativeLayout exposed as content for callers
 * to place in their own view tree, and marks one dot as current. The constructor sets up a
 * centered, wrapping FlexboxLayout pinned to the bottom center of content. AtualizaIndicator
 * recreates the dots, and SetCurrentPosition recolors them: the current index gets a lighter fill
 * and the rest a darker one.
 */
package movi.componentes.objetos;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;

import movi.componentes.Aplicacao;

public class ExtendedIndicatorView {
    private Aplicacao app;
    public RelativeLayout content;

    /**
     * Dots in index order; SetCurrentPosition uses the list index as the position.
     */
    private ArrayList<ExtendedLayout> lista = new ArrayList<>();
    private FlexboxLayout container;
    private int tamanhoBola = 10;
    private int margem = 2;
    private int margemLateral = 20;
    /**
     * Last highlighted index. It is reset to -1 in AtualizaIndicator so the next
     * SetCurrentPosition always recolors.
     */
    private int position = 0;

    public ExtendedIndicatorView(Aplicacao _app, int _currentPosition, int _count) {
        app = _app;

        content = new RelativeLayout(app.ctx);

        container = new FlexboxLayout(app.ctx);
        container.setAlignItems(AlignItems.CENTER);
        container.setJustifyContent(JustifyContent.CENTER);
        container.setFlexWrap(FlexWrap.WRAP);

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                app.ut.UnitDPtoInt(20)
        );
        lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lparams.setMargins(
                app.ut.UnitDPtoInt(margemLateral),
                app.ut.UnitDPtoInt(6),
                app.ut.UnitDPtoInt(margemLateral),
                0
        );
        content.addView(container, lparams);

        AtualizaIndicator(_currentPosition, _count);
    }

    public void AtualizaIndicator(int _currentPosition, int _count) {
        // Clearing both the views and the list keeps them in step; a count of 0 leaves the row
        // empty.
        container.removeAllViews();
        lista.clear();

        // Reset so the SetCurrentPosition call below does not return early when the position is
        // unchanged, since the new dots still have their white starting fill.
        position = -1;

        for (int x = 0; x < _count; x++) {
            ExtendedLayout eb = new ExtendedLayout(app.ctx);
            // Border settings are stored before setColorsList because only setColorsList builds
            // the background from them.
            eb.setBorderColor(Color.parseColor("#000000"));
            eb.setBorderWidth(1);
            eb.setCornerRadius(app.ut.UnitDPtoInt(tamanhoBola) / 2);
            eb.setColorsList("#FFFFFF");

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    app.ut.UnitDPtoInt(tamanhoBola),
                    app.ut.UnitDPtoInt(tamanhoBola)
            );
            lparams.setMargins(
                    app.ut.UnitDPtoInt(margem),
                    0,
                    app.ut.UnitDPtoInt(margem),
                    app.ut.UnitDPtoInt(margem)
            );

            lista.add(eb);
            container.addView(eb, lparams);
        }

        SetCurrentPosition(_currentPosition);
    }

    public void SetCurrentPosition(int _position) {
        // Skips work when the index is unchanged. An index outside 0..count-1 leaves every dot
        // dark; for example, position 5 with 3 dots.
        if (position == _position) {
            return;
        }

        position = _position;

        for (int x = 0; x < lista.size(); x++) {
            if (x == position) {
                lista.get(x).setColorsList("#cccccc");
            } else {
                lista.get(x).setColorsList("#666666");
            }
        }
    }
}
