/*
 * Shows the scheduled menu requests as a popup list that the user can close or confirm. The
 * constructor inflates the layout, wires the back key and buttons, and fills the list from the
 * application object's getCardapioAgendamento. Show must be called afterwards to wrap that same
 * view in an ExtendedPopupWindow. Confirming closes the popup and then calls OnConfirmar, which
 * the caller has to set before that.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;

public class ResumoCardapio {

    /**
     * Stays null until Show runs, which is why RemoverTela checks it before dismissing.
     */
    public ExtendedPopupWindow popupWindow;
    /**
     * Called with two empty strings, after the popup has been dismissed by the confirm button.
     */
    public Constantes.OnBtnOk OnConfirmar;
    private Aplicacao app;

    private LinearLayout slItens;

    private View content;
    private boolean telaCriada = false;

    public ResumoCardapio(Aplicacao app) {
        this.app = app;

        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_resumo_cardapio, null);
        // The view is made focusable in touch mode and given focus so that its key listener
        // receives the back key while the popup is open.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //habilita o botão voltar
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the key-up action closes the popup and is consumed. Key-down and every
                    // other key return false and pass on.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        RemoverTela();
                        return true;
                    }
                }
                return false;
            }
        });

        slItens = content.findViewById(R.id.slItens);

        content.findViewById(R.id.painelTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("sair"))
                    return;
                RemoverTela();
            }
        });
        content.findViewById(R.id.btnComplemento).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnok"))
                    return;
                RemoverTela();
                // Dismiss runs before the callback, so the caller is notified only once the popup
                // is already closing.
                OnConfirmar.onSelected("", "");
            }
        });

        // This runs before Show. An empty list therefore calls RemoverTela while popupWindow is
        // still null.
        AtualizaSolicitacoes();
    }

    /**
     * Clears slItens and adds one CardapioLinha for each scheduled request, read fresh from the
     * application object on every call. An empty result hides the list and closes the popup.
     */
    private void AtualizaSolicitacoes() {
        ArrayList<Geral.TSolicitacao> solicitacoesAgendadas = ((inicializacao)app.ctx.getApplicationContext()).getCardapioAgendamento();
        slItens.removeAllViews();
        if (solicitacoesAgendadas.size() == 0) {

            slItens.setVisibility(View.GONE);
            RemoverTela();
        } else {
            slItens.setVisibility(View.VISIBLE);
            for (Geral.TSolicitacao solicitacao : solicitacoesAgendadas) {

                ArrayList<String> observacoes = new ArrayList<>();
                // Only non-empty Resposta texts are kept and joined with commas, so answers "A",
                // "" and "B" become "A,B". Null or empty Observacoes gives an empty string.
                if (solicitacao.Observacoes != null && solicitacao.Observacoes.length > 0)
                    for (Geral.TObservacao observacao : solicitacao.Observacoes) {
                        if (!app.ut.StringEmpty(observacao.Resposta))
                            observacoes.add(observacao.Resposta);
                    }
                final CardapioLinha linha = new CardapioLinha(app, solicitacao.CodAuxiliar, solicitacao.Descricao, TextUtils.join(",", observacoes), 0.0);
                // Deleting a row re-reads the whole list instead of removing one view, so the
                // popup closes itself once the last request is gone.
                linha.deleteListener = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object object, String acao) {
                        AtualizaSolicitacoes();
                    }
                };
                slItens.addView(linha.content);
            }
        }
    }

    private void RemoverTela() {
        app.ut.HideSoftKeyBoard();
        // a lista pode ficar vazia antes de a tela ser exibida
        if (popupWindow != null)
            popupWindow.Dismiss();
    }

    public void Show() {
        // The cancel callback does nothing. Closing by the back key or the top panel only runs
        // RemoverTela.
        Constantes.OnBtnOk OnCancelar = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object object, String acao) {
            }
        };

        inicializacao appInicializacao = ((inicializacao) app.ctx.getApplicationContext());
        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.WhiteTitle, appInicializacao.getStatusColor(), false, PopupFadeSpeed.RightBottom, "ResumoCardapio", OnCancelar, true);
    }
}
