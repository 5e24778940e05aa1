/*
 * Shows a yes/no popup with a message and a title. Confirming calls btnOklistener and then
 * dismisses the popup. The back key, the cancel button or a tap on the background all go through
 * Cancelar, which calls btnCancellistener only if it is set and then dismisses. btnOklistener has
 * no null check, so it must be assigned before the user can confirm. Show creates the popup, and
 * dismissal needs it.
 */
package movi.componentes.telas;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedButton;
import movi.componentes.objetos.ExtendedLayout;
import movi.componentes.objetos.ExtendedPopupWindow;

public class TelaPergunta
{
    private Aplicacao        app;
    private View                     content;
    private ExtendedPopupWindow      popupWindow;

    public Constantes.OnBtnOk btnOklistener;
    public Constantes.OnBtnCancel btnCancellistener;

    public TelaPergunta(Aplicacao app, String mensagem)
    {
        // Uses the default title "Confirmação" with the non-highlighted style.
        this(app, mensagem, "Confirmação", false);
    }


    public TelaPergunta(Aplicacao app, String mensagem, String titulo, boolean estiloRecomendado)
    {
        this.app = app;

        content = ((Activity) this.app.ctx).getLayoutInflater().inflate(R.layout.lay_tela_pergunta_02, null, false);
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
                {
                    Cancelar();
                    return true;
                } else {
                    return false;
                }
            }
        } );

        TextView lblMensagem = (TextView) content.findViewById(R.id.layTelaPergunta02Mensagem);
        lblMensagem.setText(mensagem);

        TextView lblTitulo = (TextView) content.findViewById(R.id.lblTitulo);
        lblTitulo.setText(titulo);

        this.app.ut.ToqueFeedback();

        ExtendedButton btnConfirmar = (ExtendedButton) content.findViewById(R.id.btnConfirmar);

        // The colour resources are compared as exact strings, so "#ffffff" in lowercase would not
        // match; with a "#FFFFFF" background the confirm button turns black, and its text turns
        // white only when the text resource is exactly "#000000".
        if (this.app.ctx.getResources().getString(R.string.botao_acao_background_colorS).equals("#FFFFFF"))
        {
            btnConfirmar.setColorsList("#000000");
            if (this.app.ctx.getResources().getString(R.string.botao_acao_text_colorS).equals("#000000"))
            {
                btnConfirmar.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }

        btnConfirmar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!TelaPergunta.this.app.ValidClick("btnok")) return;
                // The listener runs before the popup is dismissed, so it sees the dialog still
                // showing.
                btnOklistener.onSelected("","");
                RemoverTela();
            }
        });


        ExtendedButton btnCancelar = (ExtendedButton) content.findViewById(R.id.layTelaPergunta02RlCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!TelaPergunta.this.app.ValidClick("cancelar")) return;
                Cancelar();
            }
        });

        // A tap on the background counts as cancel and shares the ValidClick key "cancelar" with
        // the cancel button.
        content.findViewById(R.id.slFundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (!TelaPergunta.this.app.ValidClick("cancelar")) return;
                Cancelar();
            }
        });

        ExtendedLayout slQuadro = (ExtendedLayout) content.findViewById(R.id.slQuadro);

        // The highlighted style overrides the colours chosen above: a red frame, white title,
        // message and cancel outline, and a white confirm button with black text.
        if (estiloRecomendado)
        {
            slQuadro.setColorsList("#cc0000");

            lblTitulo.setTextColor(Color.parseColor("#ffffff"));
            lblMensagem.setTextColor(Color.parseColor("#ffffff"));
            btnCancelar.setTextColor(Color.parseColor("#ffffff"));
            btnCancelar.setBorderColor(Color.parseColor("#ffffff"));
            // Forces a relayout so the new border colour on the cancel button is applied.
            btnCancelar.ForceLayout();

            btnConfirmar.setColorsList("#FFFFFF");
            btnConfirmar.setTextColor(Color.parseColor("#000000"));

        }
    }


    /**
     * btnCancellistener is optional here, unlike btnOklistener.
     */
    private void Cancelar()
    {
        if (btnCancellistener != null) btnCancellistener.onSelected("", "");
        RemoverTela();
    }

    private void RemoverTela()
    {
        popupWindow.Dismiss();
    }

    public void Show()
    {
        // Hides the soft keyboard first so it does not sit over the popup.
        app.ut.HideSoftKeyBoard();
        inicializacao appInicializacao = (inicializacao) app.ctx.getApplicationContext();

        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content,
                StatusBarColorStack.WhiteTitle, appInicializacao.getStatusColor(),
                false, PopupFadeSpeed.Fade200, "TelaPergunta", null, false);
    }


}
