/*
 * Wraps a header bar found inside an already inflated layout. It looks up the title, arrow,
 * settings and icon views by id from a parent view, an activity or a view, then sets the title and
 * makes a tap on the content view call closeListener. When the status bar height is positive, the
 * bar is made taller by that height and padded at the top so its contents sit below the status
 * bar; RemoverMargens and RemoveEspacoSuperior put it back to UnitDPtoInt(49) with no padding.
 * closeListener has to be assigned before the first tap, because the click handler calls it
 * directly.
 */
package movi.componentes.objetos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.classes.ExtendedActivity;

public class PanelTopo {
    //region Propriedades - Declaração
    private Aplicacao app;
    /**
     * Background layout whose color and alpha AlterarCores changes.
     */
    private LinearLayout panelTopoBackground;
    /**
     * Outer container whose height, top padding and gravity are set for the status bar and reset
     * by RemoverMargens and RemoveEspacoSuperior.
     */
    private RelativeLayout panelTopoParent;

    public ImageView imgArrow;
    public TextView lblTitulo;
    public ImageView imgSettings;
    public View btnSettings;
    /**
     * Clickable view that triggers closeListener. The first constructor takes it as an argument;
     * the other two look it up by pnlTopo.
     */
    public View content;
    /**
     * Only the Context constructor assigns this field, so it stays null after the two View-based
     * constructors.
     */
    public ExtendedImageView imgIcon;
    public ExtendedImageView imgIcon2;
    /**
     * Called with two empty strings when a tap on content passes app.ValidClick.
     */
    public Constantes.OnBtnCancel closeListener;

    //endregion Propriedades

    //region Construtor

    public PanelTopo(View contentNew, View parent, String titulo, Aplicacao app) {
        // Here content is supplied separately, and every other view is found under parent.
        this.content = contentNew;
        this.app = app;
        this.imgArrow = (ImageView) parent.findViewById(R.id.layPanelTopoimgArrow);
        this.lblTitulo = (TextView) parent.findViewById(R.id.layPanelTopotxtTitulo);
        this.imgSettings = (ImageView) parent.findViewById(R.id.layPanelTopoimgsettings);
        this.btnSettings = parent.findViewById(R.id.layPanelTopobtnsettings);
        this.imgIcon2 = (ExtendedImageView) parent.findViewById(R.id.layPanelTopoimgIcon2);
        this.panelTopoBackground = (LinearLayout) parent.findViewById(R.id.layPanelTopopnlBackground);
        this.panelTopoParent = (RelativeLayout) parent.findViewById(R.id.panelTopoParent);

        // The bar height is UnitDPtoInt(49) plus the status bar height. For example, if
        // UnitDPtoInt(49) returns 147 and the status bar is 72, the bar becomes 219 tall with 72
        // top padding. When the height is 0 or less, the layout is left as inflated.
        int menuHeight = this.app.ut.getStatusBarHeight();
        if (menuHeight > 0) {
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.app.ut.UnitDPtoInt(49) + menuHeight);
            this.panelTopoParent.setLayoutParams(rl);
            this.panelTopoParent.setPadding(0, menuHeight, 0, 0);
            this.panelTopoParent.setGravity(Gravity.CENTER_VERTICAL);
        }
        OnCreate(titulo);
    }


    public PanelTopo(Context Context, String titulo, Aplicacao app) {
        this.app = app;
        // The Context must be an ExtendedActivity, or this cast throws ClassCastException.
        ExtendedActivity activity = (ExtendedActivity) Context;
        this.content = activity.findViewById(R.id.pnlTopo);
        this.imgArrow = (ImageView) activity.findViewById(R.id.layPanelTopoimgArrow);
        this.lblTitulo = (TextView) activity.findViewById(R.id.layPanelTopotxtTitulo);
        this.imgSettings = (ImageView) activity.findViewById(R.id.layPanelTopoimgsettings);
        this.btnSettings = activity.findViewById(R.id.layPanelTopobtnsettings);
        this.imgIcon = (ExtendedImageView) activity.findViewById(R.id.layPanelTopoimgIcon);
        this.imgIcon2 = (ExtendedImageView) activity.findViewById(R.id.layPanelTopoimgIcon2);
        this.panelTopoBackground = (LinearLayout) activity.findViewById(R.id.layPanelTopopnlBackground);
        this.panelTopoParent = (RelativeLayout) activity.findViewById(R.id.panelTopoParent);

        int menuHeight = this.app.ut.getStatusBarHeight();
        if (menuHeight > 0) {
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.app.ut.UnitDPtoInt(49) + menuHeight);
            this.panelTopoParent.setLayoutParams(rl);
            this.panelTopoParent.setPadding(0, menuHeight, 0, 0);
            this.panelTopoParent.setGravity(Gravity.CENTER_VERTICAL);
        }
        OnCreate(titulo);
    }

    /**
     * Same lookups as the Context variant, but under a view; imgIcon is not looked up.
     */
    public PanelTopo(View view, String titulo, Aplicacao app) {
        this.app = app;
        this.content = view.findViewById(R.id.pnlTopo);
        this.imgArrow = (ImageView) view.findViewById(R.id.layPanelTopoimgArrow);
        this.lblTitulo = (TextView) view.findViewById(R.id.layPanelTopotxtTitulo);
        this.imgSettings = (ImageView) view.findViewById(R.id.layPanelTopoimgsettings);
        this.btnSettings = view.findViewById(R.id.layPanelTopobtnsettings);
        this.imgIcon2 = (ExtendedImageView) view.findViewById(R.id.layPanelTopoimgIcon2);
        this.panelTopoBackground = (LinearLayout) view.findViewById(R.id.layPanelTopopnlBackground);
        this.panelTopoParent = (RelativeLayout) view.findViewById(R.id.panelTopoParent);

        int menuHeight = this.app.ut.getStatusBarHeight();
        if (menuHeight > 0) {
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.app.ut.UnitDPtoInt(49) + menuHeight);
            this.panelTopoParent.setLayoutParams(rl);
            this.panelTopoParent.setPadding(0, menuHeight, 0, 0);
            this.panelTopoParent.setGravity(Gravity.CENTER_VERTICAL);
        }
        OnCreate(titulo);
    }

    //endregion Construtor

    //region Métodos

    public void AjustarSetaBaixo() {
        // A fixed rotation of 270 degrees is applied to the arrow image.
        this.imgArrow.setRotation(270);
    }

    public void RemoverMargens() {
        // Drops the extra status-bar height and top padding, leaving only UnitDPtoInt(49).
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.app.ut.UnitDPtoInt(49));
        this.panelTopoParent.setLayoutParams(lp);
        this.panelTopoParent.setPadding(0, 0, 0, 0);
        this.panelTopoParent.setGravity(Gravity.CENTER_VERTICAL);
    }


    public void MostraIconeApp(boolean modoEscuro) {
        try {
            Drawable d = null;
            // The resources belong to the package whose name is the PACKAGE_NAME string resource;
            // a missing package throws here and ends up in the empty catch.
            Resources mxResources = this.app.ctx.getPackageManager().getResourcesForApplication(this.app.ctx.getString(R.string.PACKAGE_NAME));
            int idxDrawable = mxResources.getIdentifier("icon2", "drawable", this.app.ctx.getString(R.string.PACKAGE_NAME));
            // Dark mode swaps icon2 for icon_dark. If the name is not found, getIdentifier returns
            // 0, getDrawable throws, and imgIcon2 is left unchanged and unshown.
            if (modoEscuro) {
                idxDrawable = mxResources.getIdentifier("icon_dark", "drawable", this.app.ctx.getString(R.string.PACKAGE_NAME));
            }
            d = ContextCompat.getDrawable(this.app.ctx, idxDrawable);
            this.imgIcon2.setImageDrawable(d);
            this.imgIcon2.setVisibility(View.VISIBLE);
        } catch (Exception es) {
        }
    }

    public void RemoveEspacoSuperior() {
        // Same steps as RemoverMargens.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.app.ut.UnitDPtoInt(49));
        this.panelTopoParent.setLayoutParams(lp);
        this.panelTopoParent.setPadding(0, 0, 0, 0);
        this.panelTopoParent.setGravity(Gravity.CENTER_VERTICAL);
    }
    //endregion Métodos

    private void OnCreate(String titulo) {
        this.lblTitulo.setText(titulo);
        this.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click key includes the title, so headers with different titles are checked
                // under separate keys.
                if (!app.ValidClick("pnltopo" + titulo)) return;
                closeListener.onSelected("", "");
            }
        });
    }

    public void AlterarCores(@ColorInt int corTextos, @ColorInt int corFundo, float alphaFundo) {
        this.panelTopoBackground.setBackgroundColor(corFundo);
        // setAlpha applies to the background view as a whole, including any children it holds, not
        // only its color.
        this.panelTopoBackground.setAlpha(alphaFundo);
        // The arrow, the settings icon and the title text all take the same text color.
        ImageViewCompat.setImageTintList(this.imgArrow, ColorStateList.valueOf(corTextos));
        ImageViewCompat.setImageTintList(this.imgSettings, ColorStateList.valueOf(corTextos));
        this.lblTitulo.setTextColor(corTextos);
    }

    public void AlterarCores(@ColorInt int corTextos, @ColorInt int corFundo) {
        // Alpha 1.0 keeps the background fully opaque.
        AlterarCores(corTextos, corFundo, 1.0f);
    }

}
