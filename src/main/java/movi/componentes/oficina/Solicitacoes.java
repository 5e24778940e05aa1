/*
 * Builds and runs a screen listing a contact's workshop requests for one company and dealer, read
 * from the local OFI_SOLICITACAO table, with the summed total shown as an installment split and
 * any discount. The constructor inflates the layout, wires every listener and fills the list
 * through AtualizaParcelas. AtualizaParcelas also recomputes totalAtendimento and totalDesconto,
 * which the installment picker then reads. Swipe refresh, the PDF button and the edit callbacks of
 * each request do their waiting or fetching on a plain thread, then post back to the main looper
 * and return early if the activity is finishing. In read-only mode the options panel and refresh
 * are unavailable, and the PDF button appears when a checkin id is positive.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.TFiltro;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;

public class Solicitacoes {
    // campos
    private Aplicacao app;
    public View content;
    private View stackList;
    private RelativeLayout gridParent;
    private Geral.TParcela par;
    private int empresa = 0;
    private int revenda = 0;
    private long contato = 0;
    private boolean bloquearEdicao = false;
    private long idCheckin = 0;
    private String chassi = "";
    /**
     * Zero means "use the configured default": AtualizaParcelas replaces 0 with
     * QtdParcelasOficina. The installment picker sets it to the chosen index plus one.
     */
    public int qtdParcelasSelecionada = 0;
    /**
     * Sum of TotalSolicitacao over all listed requests. It is reset and rebuilt on every
     * AtualizaParcelas call and divided by the installment count in Handle_selecionaParcelas.
     */
    private double totalAtendimento = 0;
    private double totalDesconto = 0.0;
    private TextView lblParcela;
    private TextView lblValorOriginal;
    private View slAbrirPdf;
    // parametros
    private ArrayList<TFiltro> opcoesParcelamento = new ArrayList<>();
    private RelativeLayout opcoesFiltro;
    // resultado
    private Geral.TBuscaDadosAtendimentoResultado resultado;
    private Geral.TBuscaPdfCheckinResultado resultadoPdf;
    /**
     * True while a BuscaDados fetch is running. It is set and cleared on the main thread and makes
     * pull-to-refresh ignore new requests until the current fetch posts back.
     */
    private boolean buscando = false;
    // outros
    private View progress;
    private SwipeRefreshLayout swipeRefresh;
    private ScrollView scroll;
    private LinearLayout slSolicitacoes;
    // desconto
    private LinearLayout panelDesconto;
    private TextView lblDesconto;
    //metodo construtor
    public Solicitacoes(Aplicacao app,
                        RelativeLayout gridParent,
                        int empresa,
                        int revenda,
                        long contato,
                        boolean somenteLeitura,
                        long idCheckin,
                        String chassi) {
        // guarda o contexto da aplicacao
        this.app = app;
        this.gridParent = gridParent;
        this.empresa = empresa;
        this.revenda = revenda;
        this.contato = contato;
        this.bloquearEdicao = somenteLeitura;
        this.idCheckin = idCheckin;
        this.chassi = chassi;
        // The cast requires app.ctx to be an Activity, otherwise construction fails with
        // ClassCastException.
        LayoutInflater layoutInflater = ((Activity) app.ctx).getLayoutInflater();
        // tela de solicitacoes
        content = layoutInflater.inflate(R.layout.lay_solicitacoes_tela, null);
        scroll = content.findViewById(R.id.scroll);
        // parcelas
        lblParcela = content.findViewById(R.id.lblParcela);
        lblValorOriginal = content.findViewById(R.id.lblValorOriginal);
        // abrir pdf
        slAbrirPdf = content.findViewById(R.id.slAbrirPdf);
        slAbrirPdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("slpdf")) return;
                Handle_abrirPDFTapped();
            }
        });
        // opcoes filtro
        opcoesFiltro = content.findViewById(R.id.opcoesFiltro);
        // The options panel, empty-list message and progress overlay all start hidden and are
        // shown only by later events.
        opcoesFiltro.setVisibility(View.GONE);
        // sem registros
        stackList = content.findViewById(R.id.rlSemRegistros);
        stackList.setVisibility(View.GONE);
        // progress
        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        // swipe refresh
        swipeRefresh = content.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Drops a second refresh while a fetch is still running, so two threads never
                // write resultado at once.
                if (buscando) return;
                app.ut.ToqueFeedback();
                BuscaDados();
            }
        });

        // solicitacoes
        slSolicitacoes = content.findViewById(R.id.slSolicitacoes);
        // desconto
        panelDesconto = content.findViewById(R.id.panelDesconto);
        lblDesconto = content.findViewById(R.id.lblDesconto);

        View slDadosTotal = content.findViewById(R.id.slDadosTotal);
        slDadosTotal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings")) return;
                // In read-only mode the total area does nothing, so installments and discount
                // can't be changed.
                if (bloquearEdicao) return;
                // Fades in from alpha 0 over 250 ms; EscondeParametros reverses this with the same
                // duration.
                opcoesFiltro.setAlpha(0);
                opcoesFiltro.setVisibility(View.VISIBLE);
                opcoesFiltro.animate().alpha(1).setDuration(250);
            }
        });
        // Parametros
        View pnlFundoFiltro = content.findViewById(R.id.pnlFundo);
        pnlFundoFiltro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("pnlFundo")) return;
                EscondeParametros();
            }
        });

        View pnlCancel = content.findViewById(R.id.pnlCancel);
        pnlCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("pnlCancel")) return;
                EscondeParametros();
            }
        });

        View llOpcoesParcelamento = content.findViewById(R.id.llOpcoesParcelamento);
        llOpcoesParcelamento.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("llOpcoesParcelamento")) return;
                Handle_selecionaParcelas();
            }
        });
        // desconto
        View llOpcoesDesconto = content.findViewById(R.id.llOpcoesDesconto);
        llOpcoesDesconto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("llOpcoesDesconto")) return;
                Handle_aplicaDesconto();
            }
        });
        // Hidden by default; shown below only when editing is blocked and there is a checkin id.
        slAbrirPdf.setVisibility(View.GONE);
        // edicao
        View imgCircleOptions = content.findViewById(R.id.imgCircleOptions);
        if (bloquearEdicao) {
            imgCircleOptions.setVisibility(View.GONE);
            // Disabling refresh in read-only mode means BuscaDados can't be triggered from this
            // screen.
            swipeRefresh.setEnabled(false);
            if (idCheckin > 0) {
                // se estiver sem edicao e tiver ID mostra o PDF
                slAbrirPdf.setVisibility(View.VISIBLE);
            }
        } else {
            imgCircleOptions.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(true);
        }
        // Passing 0 makes AtualizaParcelas use the configured installment count for the first
        // fill.
        AtualizaParcelas(qtdParcelasSelecionada, false);
        ScrollToBegining();
    }

    /**
     * Fetches the checkin PDF off the main thread into resultadoPdf, then on the main thread
     * either shows the error text or opens the returned Url.
     */
    private void Handle_abrirPDFTapped() {
        progress.setVisibility(View.VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // busca o pdf do checkin
                resultadoPdf = app.BuscaPdfCheckin(idCheckin);
                handler.post(new Runnable() {
                    public void run() {
                        // If the activity is finishing, the posted block returns before touching
                        // any view.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        if (resultadoPdf.Erro) {
                            app.ut.MensagemAviso(resultadoPdf.MensagemErro);
                        } else {
                            app.ut.OpenUrl(resultadoPdf.Url);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Waits 100 ms on a worker thread before posting the scroll to the top, so the reset runs
     * after the view changes made just before this call.
     */
    private void ScrollToBegining() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                SystemClock.sleep(100);
                handler.post(new Runnable() {
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        scroll.scrollTo(0, 0);
                    }
                });
            }
        }).start();
    }

    /**
     * Calls BuscaDadosAtendimento with fixed arguments apart from company, dealer and contact. On
     * success the list is rebuilt from the local table through AtualizaParcelas, not from the
     * contents of resultado.
     */
    private void BuscaDados() {
        progress.setVisibility(View.VISIBLE);
        buscando = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // busca os dados do atendimento
                resultado = app.BuscaDadosAtendimento(0, empresa, revenda, contato, 0, 0, false, false, false, null, false);
                handler.post(new Runnable() {
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        buscando = false;
                        // The refresh spinner and the buscando flag are cleared on both error and
                        // success.
                        swipeRefresh.setRefreshing(false);
                        if (resultado.Erro) {
                            app.ut.MensagemToast(resultado.MensagemErro, false);
                        } else {
                            AtualizaParcelas(qtdParcelasSelecionada, false);
                            ScrollToBegining();
                        }
                    }
                });
            }
        }).start();
    }

    //==================================================================================================================
    private void Handle_aplicaDesconto() {
        // Blocks the dialog when neither part nor service discount percentage is positive; one
        // positive value is enough to continue.
        if (app.Configuracoes.PctDescontoPeca <= 0 && app.Configuracoes.PctDescontoServico <= 0) {
            app.ut.MensagemAviso("Desconto não autorizado.");
            return;
        }
        DescontoPecaServico descontoPecaServico = new DescontoPecaServico(app, empresa, revenda, contato, 0);
        descontoPecaServico.OnConfirma = new Constantes.OnBtnOk() {
            public void onSelected(Object senderObj, String texto) {
                // After a confirmed discount the panel closes and the list and totals are rebuilt
                // so the new discount shows.
                onConfirmaDesconto();
            }
        };
        descontoPecaServico.Show();
    }

    private void onConfirmaDesconto() {
        EscondeParametros();
        AtualizaParcelas(qtdParcelasSelecionada, false);
    }

    //==================================================================================================================
    private void Handle_selecionaParcelas() {
        // The helper gets the configured maximum count, the current total and the minimum
        // installment value; its Quantidade sets how many options are offered. Each option divides
        // the total by its own count, e.g. a total of 300 with Quantidade 3 gives "1 x R$ " plus
        // 300, then 150, then 100, each formatted by FormatCurrency.
        Geral.TParcela parcela = app.ut.BuscaDadosParcela(
                app.Configuracoes.QtdParcelasOficina,
                totalAtendimento,
                app.Configuracoes.ValorParcelaMinima,
                0);
        opcoesParcelamento.clear();
        // Array index i-1 holds the text for i installments, so the chosen position maps directly
        // to a count.
        String[] strings = new String[parcela.Quantidade];
        for (int i = 1; i <= parcela.Quantidade; i++) {
            double valor = totalAtendimento / i;
            String textExibicao = "" + i + " x R$ " + app.ut.FormatCurrency(valor);
            strings[i - 1] = textExibicao;

            TFiltro param = new TFiltro(textExibicao, i);
            opcoesParcelamento.add(param);
        }
        SelRegistro modal = new SelRegistro(
                app,
                "Selecione as Parcelas",
                null,
                strings,
                null,
                null,
                "",
                "",
                "",
                false,
                "",
                false);
        modal.listener = new SelRegistroAdapter.SelRegistroListener() {
            public void onSelected(String key) {
                // The key is parsed as the zero-based position in strings, e.g. key "2" selects
                // the third option and sets 3 installments; a non-numeric key would throw
                // NumberFormatException.
                int index = Integer.valueOf(key);
                EscondeParametros();
                TFiltro param = opcoesParcelamento.get(index);
                qtdParcelasSelecionada = index + 1;
                AtualizaParcelas(qtdParcelasSelecionada, false);
            }
        };
        modal.Show();
    }

    //==================================================================================================================
    public void AtualizaParcelas(int quantidadeParcelas, boolean scrollToBottom) {
        // Zero, as held by qtdParcelasSelecionada before any choice, falls back to the configured
        // count.
        if (quantidadeParcelas == 0) quantidadeParcelas = app.Configuracoes.QtdParcelasOficina;
        // Selects every request row for this company, dealer and contact, ordered by ID, so the
        // last row listed has the highest ID.
        String sql = "select * from OFI_SOLICITACAO " +
                " where EMPRESA = " + empresa + " " +
                " and REVENDA = " + revenda + " " +
                " and CONTATO = " + contato +
                " order by ID";
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes dbLocal = new DBLocalOperacoes(db);
        ERPDataTable tab = dbLocal.BuscaDados(app.ctx, sql);
        // Totals are reset before summing so repeated calls don't accumulate earlier values.
        totalAtendimento = 0;
        totalDesconto = 0;
        // limpa lista
        slSolicitacoes.removeAllViews();
        // monta a lista
        int index = 0;
        // Each row becomes a SolicitacaoDados view whose TotalSolicitacao and TotalDesconto are
        // added to the screen totals.
        for (ERPDataTable.ERPDataRow row : tab.Rows) {
            index++;
            SolicitacaoDados solicitacao = new SolicitacaoDados(
                    app,
                    gridParent,
                    empresa,
                    revenda,
                    contato,
                    row,
                    false,
                    quantidadeParcelas,
                    false,
                    bloquearEdicao,
                    true,
                    chassi,
                    false);
            totalAtendimento += solicitacao.TotalSolicitacao;
            totalDesconto += solicitacao.TotalDesconto;
            // clicou para editar um pedido
            solicitacao.listener = new Constantes.OnBtnOk() {
                public void onSelected(Object senderObj, String texto) {
                    progress.setVisibility(View.VISIBLE);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    new Thread(new Runnable() {
                        public void run() {
                            // espera
                            SystemClock.sleep(150);
                            handler.post(new Runnable() {
                                public void run() {
                                    if (app.ut.IsFinishing()) return;
                                    AtualizaParcelas(qtdParcelasSelecionada, false);
                                    ScrollToBegining();
                                    progress.setVisibility(View.GONE);
                                }
                            });
                        }
                    }).start();
                }
            };

            // adiciona na lista
            slSolicitacoes.addView(solicitacao.content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // automaticamente seleciona o ultimo
            if (scrollToBottom && index == tab.Count()) {
                solicitacao.Handle_itemTapped(true);
                scroll.scrollTo(0, slSolicitacoes.getHeight());
            }
        }
        // The empty-list message appears exactly when the query returned no rows.
        if (index == 0) {
            stackList.setVisibility(View.VISIBLE);
        } else {
            stackList.setVisibility(View.GONE);
        }
        // The label uses the helper's Quantidade and ValorParcela, not the requested count divided
        // directly.
        par = app.ut.BuscaDadosParcela(quantidadeParcelas,
                totalAtendimento,
                app.Configuracoes.ValorParcelaMinima,
                0);
        // In read-only mode only the plain total is shown; otherwise "count x installment =
        // total".
        if (bloquearEdicao) {
            lblParcela.setText("R$ " + app.ut.FormatCurrency(Double.valueOf(totalAtendimento)));
        } else {
            lblParcela.setText(par.Quantidade +
                    " x " +
                    app.ut.FormatCurrency(par.ValorParcela) +
                    " = R$ " +
                    app.ut.FormatCurrency(Double.valueOf(totalAtendimento)));
        }
        // mostra o desconto
        if (totalDesconto > 0) {
            panelDesconto.setVisibility(View.VISIBLE);
            lblValorOriginal.setVisibility(View.VISIBLE);
            // The original value is the discounted total plus the discount; the percentage is 100
            // minus the share still paid. E.g. total 90 and discount 10 give an original of 100,
            // so 100 - 90 = 10 is shown as "10% (R$ " plus the formatted 10 and ")", with "%.0f"
            // rounding to a whole number.
            double totalAtendimentoAux = totalAtendimento + totalDesconto;
            double desconto = 100.0 - (100 * (totalAtendimento / totalAtendimentoAux));
            lblDesconto.setText(String.format("%.0f", desconto) + "% (R$ " + app.ut.FormatCurrency(Double.valueOf(totalDesconto)) + ")");
            lblValorOriginal.setText("R$ " + app.ut.FormatCurrency(Double.valueOf(totalAtendimento + totalDesconto)));
        } else {
            panelDesconto.setVisibility(View.GONE);
            lblValorOriginal.setVisibility(View.GONE);
        }
    }

    /**
     * Returns at once if the panel is already hidden. Otherwise it fades out over 250 ms and,
     * after a matching 250 ms sleep, sets it GONE so it no longer takes taps.
     */
    private void EscondeParametros() {
        if (opcoesFiltro.getVisibility() == View.GONE) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        opcoesFiltro.animate().alpha(0).setDuration(250);
        new Thread(new Runnable() {
            public void run() {
                SystemClock.sleep(250);
                handler.post(new Runnable() {
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        opcoesFiltro.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }
}
