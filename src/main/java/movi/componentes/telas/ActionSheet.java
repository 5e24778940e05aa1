/*
 * Shows a sheet of buttons inside a popup, one for each Geral.TBotao, under a title and above a
 * cancel text. The constructor inflates and wires everything and slides the button panel up. Show
 * must then be called, because it creates the popup window that closing dismisses. A button tap
 * reports the button's index in botoes through listener and then closes. The back key and
 * background taps close without a selection. Every close path goes through RemoverTela, which runs
 * at most once, calls OnDismissListener if it is set, slides the panel down and then dismisses the
 * popup.
 */
package movi.componentes.telas;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedImageButton;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.objetos.ExtendedPopupWindow;

public class ActionSheet  {
    public Constantes.DataSelectedInteger listener;
    public Constantes.OnBtnOk OnDismissListener;
    public View content;
    private ExtendedPopupWindow popupWindow;
    private Aplicacao app;
    private LinearLayout slFundo;
    private LinearLayout pnlBotoes;
    /**
     * Set by the first close and never reset, so a back key, a background tap and a button tap
     * that race during the exit animation close the sheet only once.
     */
    private boolean fechando=false;

    public ActionSheet(Aplicacao a, String titulo, ArrayList<Geral.TBotao> botoes, String textoCancelar, boolean alinhaEsquerda) {
        app = a;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_action_sheet, null);
        // The content takes focus so its key listener receives the back key. The sheet closes when
        // that key is released, consuming the event, and every other key is passed on.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
                {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        } );
        int statusBarHeight = app.ut.getStatusBarHeight();
        // When a status bar is present, the top image is pushed below it plus 20 dp.
        if (statusBarHeight>0)
            ((RelativeLayout.LayoutParams)((ExtendedImageView)content.findViewById(R.id.img)).getLayoutParams()).setMargins(0, statusBarHeight+app.ut.UnitDPtoInt(20), 0, 0);
        app.ut.ToqueFeedback();
        slFundo=(LinearLayout)content.findViewById(R.id.slFundo);
        pnlBotoes=(LinearLayout)content.findViewById(R.id.pnlBotoes);
        LinearLayout slBotoes=(LinearLayout)content.findViewById(R.id.slBotoes);
        ((LinearLayout)content.findViewById(R.id.slFundo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("slFundo"))
                    return;
                RemoverTela();
            }
        });
        TextView btnCancelar=(TextView)content.findViewById(R.id.lblCancelar);
        btnCancelar.setText(textoCancelar);
        final TextView lblTitulo=(TextView)content.findViewById(R.id.lblTitulo);
        lblTitulo.setText(titulo);
        // Starts at -1 and is incremented at the top of the loop, so tags are 0-based indices into
        // botoes: three buttons get tags 0, 1 and 2.
        int cont2=-1;
        for(Geral.TBotao b:botoes) {
            cont2++;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(app.ut.UnitDPtoInt(250), app.ut.UnitDPtoInt(50));
            params.setMargins(0, 0, 0, app.ut.UnitDPtoInt(10));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // A tint of 0 means no tint was given. CorTexto is parsed every time, so it must be a
            // string Color.parseColor accepts, or the constructor throws. The border and
            // background colours are read only when they are not empty.
            int tintColor=0;
            if (!Utils.StringEmpty(b.IconTintColor))
                tintColor=Color.parseColor(b.IconTintColor);
            ExtendedImageButton botao = new ExtendedImageButton(app.ctx, tintColor,Color.parseColor(b.CorTexto), 30, b.Texto, b.IconeInt,18);
            if (alinhaEsquerda) {
                botao.setGravity(Gravity.CENTER_VERTICAL);
                botao.setPadding(app.ut.UnitDPtoInt(20),0,0,0);
            }
            if (b.IconeInt==0)
                botao.image.setVisibility(View.GONE);
            botao.setTag(cont2);
            if (!Utils.StringEmpty(b.CorBorda)) {
                botao.setBorderColor(Color.parseColor(b.CorBorda));
                botao.setBorderWidth(1);
            }
            // The corner radius is applied only together with a background colour.
            if (!Utils.StringEmpty(b.CorFundo)) {
                botao.setCornerRadius(b.CornerRadious);
                botao.setColorsList(b.CorFundo);
            }
            botao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!app.ValidClick("actionLayout"))
                        return;
                    // The tag set at build time is the selection index. listener must be set
                    // before a tap, and the sheet closes after it is notified.
                    int tag=(Integer)view.getTag();
                    listener.onSelected(tag, "");
                    RemoverTela();
                }
            });
            botao.AtualizaLayout();
            slBotoes.addView(botao, params);
        }
        // The panel is moved 500 px below the Y read here, and its translation is animated to that
        // value over 200 ms, which gives the slide-up entrance.
        float f=pnlBotoes.getY();
        pnlBotoes.setY(f+500);
        pnlBotoes.animate().translationY(f).setDuration(200);
    }

    public void RemoverTransparencia() {
        // Alpha 1 makes the background layer fully opaque.
        slFundo.setAlpha(1f);
    }

    private void RemoverTela() {
        if (fechando)
            return;
        fechando=true;
        // The dismiss listener is told, with two empty strings, before the exit animation starts
        // rather than when the popup is gone.
        if (OnDismissListener!=null)
            OnDismissListener.onSelected("","");
        float f=pnlBotoes.getY();
        // The exit mirrors the entrance, moving 500 px down over 100 ms. The popup is dismissed
        // only when the animation ends and the activity is not finishing.
        pnlBotoes.animate().translationY(f+500).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (app.ut.IsFinishing())
                    return;
                popupWindow.Dismiss();
            }
        });
    }

    public void Show() {
       app.ut.HideSoftKeyBoard();
       inicializacao application = ((inicializacao) app.ctx.getApplicationContext());
       // popupWindow is assigned only here, and the end action of RemoverTela dismisses it, so
       // Show must run before the sheet can be closed.
       popupWindow = new ExtendedPopupWindow(app.ctx,
            app.ut,
            content,
            StatusBarColorStack.Unchanged,
            application.getStatusColor(),
            false,
            PopupFadeSpeed.Fade200,
            "ActionSheet",
            null,
            false);
    }
}
