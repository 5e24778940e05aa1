/*
 * Shows a modal popup with a caller-supplied title and message plus the brand logo. The popup is
 * dismissed by the back key or the back button. Show must run before either of those, because
 * RemoverTela dismisses the popupWindow that Show creates.
 */
package movi.componentes.telas;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;

public class TelaInfo
{
    private ExtendedPopupWindow      popupWindow;
    private Aplicacao app;

    public  View                     content;

    public TelaInfo(Aplicacao app, String titulo, String mensagem)
    {
        this.app = app;

        content = ((Activity) this.app.ctx).getLayoutInflater().inflate(R.layout.lay_tela_info, null);
        content.setFocusableInTouchMode(true);
        content.requestFocus();

        // Reacts only to ACTION_UP of the back key and consumes it; other keys return false and
        // pass on.
        content.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    RemoverTela();
                    return true;
                } else {
                    return false;
                }
            }
        });

        TextView lblTitulo = (TextView) content.findViewById(R.id.lblTitulo);
        lblTitulo.setText(titulo);

        TextView lblMensagem = (TextView) content.findViewById(R.id.lblMensagem);
        lblMensagem.setText(mensagem);

        ImageView imgLogo = (ImageView) content.findViewById(R.id.imgBandeira);
        // The logo image is chosen from the brand stored in the app's settings.
        this.app.ut.SetaImagemLogo(imgLogo, this.app.Configuracoes.Marca);

        View btnVoltar = content.findViewById(R.id.btnVoltar);
        btnVoltar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // ValidClick with key "btnvoltar" can reject the tap, in which case the popup
                // stays open.
                if (!TelaInfo.this.app.ValidClick("btnvoltar")) return;
                RemoverTela();
            }
        });

    }

    public void Show()
    {
        // The application context is cast to inicializacao to read the current status bar colour
        // for the popup.
        inicializacao appInicializacao = (inicializacao) app.ctx.getApplicationContext();

        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content,
                StatusBarColorStack.WhiteTitle, appInicializacao.getStatusColor(),
                false, PopupFadeSpeed.Fade200, "TelaInfo", null, false);
    }

    private void RemoverTela()
    {
        popupWindow.Dismiss();
    }

}
