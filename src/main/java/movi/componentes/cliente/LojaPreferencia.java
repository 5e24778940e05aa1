/*
 * Shows a full-screen popup where the customer picks a store. The constructor builds the view with
 * a SelecaoLoja list, Show wraps it in an ExtendedPopupWindow, and RemoverTela dismisses it.
 * Confirmar reads the selection: in "G" mode it first saves the store with AtualizaLojaPreferencia
 * on a worker thread, and in any other mode it reports the store at once. Concluir then tells
 * OnLojaAtualizada and closes, and closing runs OnDismissListener through the popup.
 */
package movi.componentes.cliente;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.agenda.SelecaoLoja;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.PanelTopo;

/**
 * Popup where the customer picks a store among the group's visible ones (tipo "O": only those that
 * take workshop appointments). In "G" mode the pick becomes the customer's store of preference, at
 * the service and in Configuracoes, before OnLojaAtualizada is told; in "O" mode it is only
 * reported. OnLojaAtualizada receives the store's id (Integer) and OnDismissListener runs however
 * the popup closes.
 */
public class LojaPreferencia {
    /**
     * May stay null; receives the chosen store's id and "".
     */
    public Constantes.OnBtnOk OnLojaAtualizada;
    /**
     * May stay null; runs from the popup's own dismiss, whatever caused it.
     */
    public Constantes.OnBtnOk OnDismissListener;
    public View content;

    private final Aplicacao app;
    private final String tipo;
    private final SelecaoLoja selecao;
    private final View progress;
    /**
     * Created only in Show; until then RemoverTela does nothing.
     */
    private ExtendedPopupWindow popupWindow;

    public LojaPreferencia(Aplicacao app, boolean jaPossuiPreferencia, String tipo, int idEmpresaAtual) {
        this.app = app;
        this.tipo = tipo;

        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_loja_preferencia, null);
        content.setFocusableInTouchMode(true);
        // Focus lets the back key reach the listener below.
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        });

        // The panel gets no title; the headings come from lblTitulo and lblSubTitulo.
        PanelTopo topo = new PanelTopo(content, "", app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            public void onSelected(Object sender, String texto) {
                RemoverTela();
            }
        };

        TextView lblTitulo = content.findViewById(R.id.lblTitulo);
        TextView lblSubTitulo = content.findViewById(R.id.lblSubTitulo);
        if ("O".equals(tipo)) {
            lblTitulo.setText("Em qual loja deseja ser atendido?");
            lblSubTitulo.setText("Escolha a loja que fará o serviço.");
        } else {
            lblTitulo.setText(jaPossuiPreferencia ? "Alterar loja de preferência" : "Escolha sua loja de preferência");
            lblSubTitulo.setText("Ela será usada nos seus atendimentos, agendamentos e ofertas.");
        }

        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        // The third argument is true only in "O" mode.
        selecao = new SelecaoLoja(app, idEmpresaAtual, "O".equals(tipo));
        ((LinearLayout) content.findViewById(R.id.slLojas)).addView(selecao.content);

        content.findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LojaPreferencia.this.app.ValidClick("btnConfirmar")) return;
                Confirmar();
            }
        });
    }

    private void Confirmar() {
        final int idEmpresa = selecao.getLojaSelecionada();
        // An id of zero or less means no store is selected.
        if (idEmpresa <= 0) {
            app.ut.MensagemAviso("Selecione uma loja para continuar.");
            return;
        }
        // Any tipo other than "G", not just "O", skips the service call and reports straight away.
        if (!"G".equals(tipo)) {
            Concluir(idEmpresa);
            return;
        }

        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                // The service call runs off the main thread; the result comes back through the
                // main looper.
                final boolean ok = app.AtualizaLojaPreferencia(idEmpresa);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // When the activity is finishing, the result is dropped without touching
                        // views.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        // On failure the popup stays open so the user can try again.
                        if (!ok) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                            return;
                        }
                        Concluir(idEmpresa);
                    }
                });
            }
        }).start();
    }

    private void Concluir(int idEmpresa) {
        // The listener runs before the popup closes, so it comes before OnDismissListener.
        if (OnLojaAtualizada != null) OnLojaAtualizada.onSelected(idEmpresa, "");
        RemoverTela();
    }

    public void Show() {
        // The status colour comes from the Application object, which must be an inicializacao.
        inicializacao init = (inicializacao) app.ctx.getApplicationContext();
        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.DefaultTheme, init.getStatusColor(), false,
                PopupFadeSpeed.RightBottom, "LojaPreferencia", null, false);
        // The popup's dismiss is forwarded to this class's OnDismissListener, which is read at
        // dismiss time, so it may be set after Show.
        popupWindow.OnDismissListener = new Constantes.OnBtnOk() {
            public void onSelected(Object sender, String texto) {
                if (OnDismissListener != null) OnDismissListener.onSelected(sender, texto);
            }
        };
    }

    public void RemoverTela() {
        // Dismissing the popup is what runs OnDismissListener.
        if (popupWindow != null) popupWindow.Dismiss();
    }
}
