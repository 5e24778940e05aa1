/*
 * Shows an update-available popup whose construction also stores the current date and time as
 * DataHoraUltimoUpdate in the saved settings. The settings are loaded, changed and written back,
 * so the record is made even if Show is never called. The top bar and the back key dismiss the
 * popup, and the action button opens the store listing and then dismisses it. Show must run before
 * any dismissal, since popupWindow is created there.
 */
package movi.componentes.telas;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;

public class UpdateDisponivel
{
    private Aplicacao        app;
    private View                     content;
    private ExtendedPopupWindow      popupWindow;

    public UpdateDisponivel(Aplicacao app)
    {
        this.app = app;

        content = ((Activity) this.app.ctx).getLayoutInflater().inflate(R.layout.lay_update_disponivel, null, false);
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
                {
                    RemoverTela();
                    return true;
                } else {
                    return false;
                }
            }
        } );

        UpdateDisponivel.this.app.ut.ToqueFeedback();

        // corrige altura top
        int alturaStatusBar = UpdateDisponivel.this.app.ut.getStatusBarHeight();
        // With a status bar present, the top bar grows by its height and is padded by the same
        // amount. For a 70 dp bar of 210 px and a 72 px status bar, the bar becomes 282 px with 72
        // px of top padding, leaving 210 px below the status bar.
        if (alturaStatusBar > 0) {
            LinearLayout slTopo = (LinearLayout) content.findViewById(R.id.slTopo);
            RelativeLayout.LayoutParams lParamsLogo = new RelativeLayout.LayoutParams(-1, UpdateDisponivel.this.app.ut.UnitDPtoInt(70) + alturaStatusBar);
            slTopo.setGravity(Gravity.CENTER_VERTICAL);
            slTopo.setPadding(0, alturaStatusBar, 0, 0);
            slTopo.setLayoutParams(lParamsLogo);
        }


        // grava a data/hora atual
        UpdateDisponivel.this.app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
        // Settings are reloaded just before this field is set, so the write that follows saves the
        // other fields as they currently are, with only the timestamp changed.
        UpdateDisponivel.this.app.Configuracoes.DataHoraUltimoUpdate = UpdateDisponivel.this.app.ut.dateToString(UpdateDisponivel.this.app.ut.DataHoraAtual(), "dd/MM/yyyy HH:mm:ss");
        UpdateDisponivel.this.app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);



        // Tapping the top bar dismisses the popup without opening the store.
        content.findViewById(R.id.slTopo).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (!UpdateDisponivel.this.app.ValidClick("sltopo")) return;
                RemoverTela();
            }
        });

        content.findViewById(R.id.btnAcao).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (!UpdateDisponivel.this.app.ValidClick("btnAcao")) return;
                // Opens the store first and then dismisses the popup.
                UpdateDisponivel.this.app.AbreAppNaLoja();
                RemoverTela();
            }
        });
    }

    private void RemoverTela()
    {
        popupWindow.Dismiss();
    }

    /**
     * Builds the popup around the prepared content using the current status bar colour from the
     * application context.
     */
    public void Show()
    {
        app.ut.HideSoftKeyBoard();
        inicializacao appInicializacao = (inicializacao) app.ctx.getApplicationContext();

        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content,
                StatusBarColorStack.WhiteTitle, appInicializacao.getStatusColor(),
                false, PopupFadeSpeed.Fade200, "UpdateDisponivel", null, false);
    }


}
