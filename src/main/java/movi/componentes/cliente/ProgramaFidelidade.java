/*
 * Shows, in a popup, the customer's cards from one loyalty club and, when the club has one, a
 * button for its benefits page. The constructor builds the view and starts the fetch at once, so
 * the fetch can finish before or after Show creates the popup. BuscaDados loads the cards on a
 * worker thread into resultado, then moves to the main thread and either shows an error or calls
 * MostraCartoes. MostraBeneficios reads the same resultado later, and RemoverTela is the single
 * way the popup closes.
 */
package movi.componentes.cliente;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.Conteudo;

/**
 * Popup with the customer's cards of one loyalty club (app.BuscaCartaoFidelidade) and, when the
 * club has a benefits page, a button that shows it (Conteudo). A load error is shown and closes
 * the popup.
 */
public class ProgramaFidelidade {
    public View content;

    private final Aplicacao app;
    private final int idFidelidade;
    private final LinearLayout slCartoes;
    private final View btnBeneficios, progress;
    /**
     * Stays null until Show runs, so RemoverTela does nothing if it is called before the popup
     * exists.
     */
    private ExtendedPopupWindow popupWindow;
    /**
     * Written on the worker thread and read only in code that runs after the fetch has returned:
     * the posted runnable and the benefits button.
     */
    private Geral.TBuscaCartaoFidelidadeResultado resultado;

    public ProgramaFidelidade(Aplicacao app, int idFidelidade) {
        this.app = app;
        this.idFidelidade = idFidelidade;

        // Inflated with no parent because the popup, not a layout, will hold this view.
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_programa_fidelidade, null);
        content.setFocusableInTouchMode(true);
        // Focus is requested so that the key listener below receives the back key while the popup
        // is open.
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is handled only on ACTION_UP, so one press closes the popup once
                // and not on both its down and up events.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        });

        PanelTopo topo = new PanelTopo(content, "Clube de benefícios", app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            public void onSelected(Object sender, String texto) {
                RemoverTela();
            }
        };

        slCartoes = content.findViewById(R.id.slCartoes);
        progress = content.findViewById(R.id.layProgressOverlay);
        btnBeneficios = content.findViewById(R.id.btnBeneficios);
        // The button stays hidden until MostraCartoes finds that the first card has a benefits
        // page.
        btnBeneficios.setVisibility(View.GONE);
        btnBeneficios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is dropped when app.ValidClick rejects the "btnBeneficios" tag.
                if (!ProgramaFidelidade.this.app.ValidClick("btnBeneficios")) return;
                MostraBeneficios();
            }
        });

        BuscaDados();
    }

    private void BuscaDados() {
        // The progress overlay covers the popup until the posted runnable hides it, whether the
        // fetch succeeds or fails.
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                resultado = app.BuscaCartaoFidelidade(idFidelidade);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // Nothing is touched if the host is closing by the time the result
                        // arrives.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        if (resultado.Erro) {
                            app.ut.MensagemAviso(resultado.MensagemErro, new Constantes.OnBtnOk() {
                                public void onSelected(Object sender, String texto) {
                                    // The error popup closes this popup as well once it is
                                    // dismissed, so a failed load never leaves an empty list on
                                    // screen.
                                    RemoverTela();
                                }
                            });
                            return;
                        }
                        MostraCartoes();
                    }
                });
            }
        }).start();
    }

    private void MostraCartoes() {
        // Any earlier cards are removed first, so rebuilding the list does not add the same cards
        // twice.
        slCartoes.removeAllViews();
        // A null Itens is treated as an empty array, so the loop and the length test below do not
        // fail. The result is then an empty list with a hidden button.
        Geral.TBuscaCartaoFidelidadeResultadoItem[] itens = resultado.Itens == null ? new Geral.TBuscaCartaoFidelidadeResultadoItem[0] : resultado.Itens;
        for (Geral.TBuscaCartaoFidelidadeResultadoItem item : itens) {
            View cartao = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_programa_fidelidade_item, slCartoes, false);
            ((TextView) cartao.findViewById(R.id.lblDescricao)).setText(item.Descricao);
            ((TextView) cartao.findViewById(R.id.lblNomeCliente)).setText(app.ut.PrimeiraLetraPalavraMaiuscula(item.NomeCliente));
            ((TextView) cartao.findViewById(R.id.lblValidade)).setText(Utils.StringEmpty(item.DataValidade) ? "" : "Válido até " + item.DataValidade);
            // With no image address, Glide is not called and the card keeps the image from its
            // layout.
            if (!Utils.StringEmpty(item.ArquivoUrl))
                Glide.with(app.ctx).load(item.ArquivoUrl).apply(new RequestOptions().placeholder(R.drawable.ic_grupo_socio).centerCrop())
                        .into((ImageView) cartao.findViewById(R.id.imgCartao));
            slCartoes.addView(cartao);
        }
        // Only the first card decides whether the button shows. For example, with 2 cards where
        // card 0 has IdConteudoBeneficios 0, the button stays hidden.
        btnBeneficios.setVisibility(itens.length > 0 && itens[0].IdConteudoBeneficios > 0 ? View.VISIBLE : View.GONE);
    }

    /** The club's benefits page; the content that came with the card is shown without a new fetch. */
    private void MostraBeneficios() {
        // Index 0 is always present here, because the button is only visible when itens.length >
        // 0.
        Geral.TBuscaCartaoFidelidadeResultadoItem item = resultado.Itens[0];
        // The content carried with the card is passed only when it has an Id above 0. Otherwise
        // null is passed and Conteudo gets only IdConteudoBeneficios.
        Geral.TBuscaConteudoResultado dados = item.DadosConteudo != null && item.DadosConteudo.Id > 0 ? item.DadosConteudo : null;
        new Conteudo(app, "Benefícios", item.IdConteudoBeneficios, dados, null, "", false).Show();
    }

    public void Show() {
        inicializacao init = (inicializacao) app.ctx.getApplicationContext();
        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.DefaultTheme, init.getStatusColor(), false,
                PopupFadeSpeed.RightBottom, "ProgramaFidelidade", null, false);
    }

    public void RemoverTela() {
        if (popupWindow != null) popupWindow.Dismiss();
    }
}
