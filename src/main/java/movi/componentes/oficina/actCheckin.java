/*
 * onCreate reads the extras and starts BuscaDados, which loads the check-in on a worker thread
 * and, on the main looper, either closes with a toast or calls MontaTela. MontaTela derives the
 * shared state (bloquearEdicao, store, contact, chassis), builds the page objects it needs,
 * filters the page list and hands the objects to adpCheckin, then builds tabs that mirror that
 * list. Tab taps and swipes both end in PaginaSelecionada; the summary's send and delete callbacks
 * end in Atualiza, which posts the check-in and closes with RESULT_OK. Each remote call follows
 * the same pattern of background thread, main-looper post and IsFinishing check.
 */
package movi.componentes.oficina;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.objetos.InputBox2;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.TelaInfo;

/**
 * The check-in (checklist or estimate) of a vehicle: its pages (adpCheckin) are the customer's
 * requests with their parts and services, the vehicle's history, the checklist, the replacements,
 * the periodic reviews and the summary that sends it (optionally opening the service order) or
 * deletes it. A sent check-in (Status "E") opens read only, with the requests, checklist and
 * replacements. Extras: TIPO_MODULO, ID_CHECKIN, and optionally CHASSI and
 * EXIBIR_CHECKIN_ANTERIOR (show what the vehicle's previous check-in left pending).
 */
public class actCheckin extends ExtendedActivity {
    /**
     * Indexed by CodigoMenu ordinal in MontaAbas, so its order must follow the declaration order
     * of adpCheckin.CodigoMenu.
     */
    private static final String[] TITULOS = {"Solicitações", "Histórico", "Checklist", "Reposição", "Revisões", "Resumo"};

    private Aplicacao app;
    private long idCheckin;
    private String chassi;
    /**
     * bloquearEdicao is set once in MontaTela from the status and then read by the page filter,
     * the tab callback and the pages built with it.
     */
    private boolean exibirAnterior, bloquearEdicao;
    private int empresa, revenda;
    private long contato;
    /**
     * Written on the worker thread in BuscaDados and read only after the main-looper post, so
     * MontaTela and later calls see the loaded check-in.
     */
    private Geral.TBuscaDadosCheckinResultado resultado;

    private RelativeLayout gridParent;
    private View progress, btnIncluirSolicitacao;
    private ViewPager pager;
    private LinearLayout llAbas;
    private PanelTopo topo;
    private Solicitacoes solicitacoes;
    /**
     * Each stays null when the model has nothing for it; resumo likewise stays null for a sent
     * check-in.
     */
    private Checklist checklist, recomendacoes;
    private ResumoCheckin resumo;
    /** The menu entry of each page, in the order adpCheckin shows them. */
    private final ArrayList<adpCheckin.CodigoMenu> paginas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_checkin);
        setStatusBarColor(StatusBarColorStack.DefaultTheme);

        Bundle extras = getIntent().getExtras();
        // TIPO_MODULO holds an ordinal of Geral.TModuloApp; the extras bundle must be present, as
        // there is no fallback when it is missing.
        app = new Aplicacao(this, Geral.TModuloApp.values()[extras.getInt("TIPO_MODULO")]);
        idCheckin = extras.getLong("ID_CHECKIN");
        // An empty chassis here is filled from the schedule data in MontaTela.
        chassi = extras.getString("CHASSI", "");
        exibirAnterior = extras.getBoolean("EXIBIR_CHECKIN_ANTERIOR", false);

        gridParent = findViewById(R.id.gridParent);
        topo = new PanelTopo(this, "Checklist", app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object tag, String texto) {
                finish();
            }
        };
        progress = findViewById(R.id.layProgressOverlay);
        pager = findViewById(R.id.pager);
        llAbas = findViewById(R.id.llAbas);
        btnIncluirSolicitacao = findViewById(R.id.btnIncluirSolicitacao);
        // Hidden until PaginaSelecionada shows it on the requests page of an editable check-in.
        btnIncluirSolicitacao.setVisibility(View.GONE);
        btnIncluirSolicitacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("incluisolicitacao")) return;
                IncluiSolicitacao();
            }
        });
        // Pages and tabs are built only after this load completes.
        BuscaDados();
    }

    private void BuscaDados() {
        progress.setVisibility(View.VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                resultado = app.BuscaDadosCheckin(idCheckin);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        // On a failed load the activity closes, as there is nothing to show.
                        if (resultado.Erro) {
                            app.ut.MensagemToast(resultado.MensagemErro, false);
                            finish();
                            return;
                        }
                        MontaTela();
                    }
                });
            }
        }).start();
    }

    private void MontaTela() {
        // Status "E" marks a sent check-in: editing is blocked, and the history, reviews and
        // summary pages are left out.
        bloquearEdicao = "E".equals(resultado.Status);
        empresa = resultado.DadosAgenda.Dados.Empresa;
        revenda = resultado.DadosAgenda.Dados.Revenda;
        contato = resultado.Contato;
        // The CHASSI extra wins; only when it is empty is the schedule's chassis used.
        if (Utils.StringEmpty(chassi)) chassi = resultado.DadosAgenda.Dados.Chassi;
        topo.lblTitulo.setText(resultado.TipoOrcamento ? "Orçamento" : "Checklist");

        Geral.TModeloCheckin modelo = resultado.Modelo;
        solicitacoes = new Solicitacoes(app, gridParent, empresa, revenda, contato, bloquearEdicao, idCheckin, chassi);
        FichaSeguimentoHistorico historico = new FichaSeguimentoHistorico(app, chassi, 0L, 2, false);
        // The checklist page exists when the model has at least one category or view; for example,
        // no categories and two views still builds it.
        if (Tamanho(modelo.CategoriasCheck) + Tamanho(modelo.Visoes) > 0)
            checklist = new Checklist(app, gridParent, modelo.CategoriasCheck, modelo.Visoes, resultado.ItensCheck, resultado.Sketchs, false, bloquearEdicao);
        if (Tamanho(modelo.CategoriasReposicao) > 0)
            recomendacoes = new Checklist(app, gridParent, modelo.CategoriasReposicao, null, resultado.ItensCheck, null, true, bloquearEdicao);
        Periodicos periodicos = null;
        // Periodicos and resumo are built only for editable check-ins, so both reach adpCheckin as
        // null when the check-in was sent.
        if (!bloquearEdicao) {
            periodicos = new Periodicos(app, resultado.IdFicha, chassi, true);
            resumo = new ResumoCheckin(app, gridParent, resultado, empresa, revenda, contato, resultado.IdEmpresaGrupo);
            resumo.OnEnviaClick = new Constantes.OnBtnOk() {
                @Override
                public void onSelected(Object abrirOs, String texto) {
                    // The summary passes whether to open the service order as its Object argument,
                    // which must be a Boolean here.
                    Atualiza(false, (Boolean) abrirOs);
                }
            };
            resumo.OnExcluiClick = new Constantes.OnBtnOk() {
                @Override
                public void onSelected(Object tag, String texto) {
                    Atualiza(true, false);
                }
            };
        }

        // Index i of paginas is both tab i and pager position i, which PaginaSelecionada relies
        // on.
        paginas.clear();
        for (adpCheckin.CodigoMenu m : adpCheckin.CodigoMenu.values()) {
            // For example, a sent check-in whose model has no replacement categories drops
            // history, reviews, summary and replacements from the list.
            if (bloquearEdicao && (m == adpCheckin.CodigoMenu.HISTORICO || m == adpCheckin.CodigoMenu.REVISOES || m == adpCheckin.CodigoMenu.RESUMO)) continue;
            if ((m == adpCheckin.CodigoMenu.CHECKLIST && checklist == null) || (m == adpCheckin.CodigoMenu.RECOMENDACOES && recomendacoes == null)) continue;
            paginas.add(m);
        }
        adpCheckin adapter = new adpCheckin(app, periodicos, checklist, recomendacoes, solicitacoes, historico, resumo, bloquearEdicao);
        // Keeps every page's view alive, so switching tabs never destroys and rebuilds a page.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        MontaAbas();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PaginaSelecionada(position);
            }
        });
        // The page-change listener is not called for the page shown first, so the first tab is
        // marked by hand.
        PaginaSelecionada(0);

        // Runs only when the extra asks for it and the loaded check-in names a previous check-in
        // with an id above zero.
        if (exibirAnterior && resultado.IdCheckinPendenciasAnterior > 0) MostraPendenciasAnteriores();
    }

    private static int Tamanho(Object[] lista) {
        // A null array counts as empty.
        return lista == null ? 0 : lista.length;
    }

    private void MontaAbas() {
        llAbas.removeAllViews();
        for (int i = 0; i < paginas.size(); i++) {
            // Copied into a final local so each tab's click jumps to its own position.
            final int pos = i;
            TextView aba = new TextView(this);
            aba.setText(TITULOS[paginas.get(i).ordinal()]);
            aba.setGravity(Gravity.CENTER);
            aba.setPadding(app.ut.UnitDPtoInt(14), 0, app.ut.UnitDPtoInt(14), 0);
            app.FonteBold(aba, 14);
            aba.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(pos);
                }
            });
            llAbas.addView(aba, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Marks the tab; the requests page offers a new request; the summary reads the total again and
     * asks for a return date when a replacement was left pending.
     */
    private void PaginaSelecionada(int position) {
        // Tab i is highlighted when i equals the pager position, since the tabs were built in
        // paginas order.
        for (int i = 0; i < llAbas.getChildCount(); i++) {
            TextView aba = (TextView) llAbas.getChildAt(i);
            aba.setTextColor(i == position ? Color.WHITE : Color.parseColor("#B0BEC5"));
            aba.setBackgroundColor(i == position ? Color.parseColor("#37474F") : Color.TRANSPARENT);
        }
        adpCheckin.CodigoMenu pagina = paginas.get(position);
        btnIncluirSolicitacao.setVisibility(!bloquearEdicao && pagina == adpCheckin.CodigoMenu.SOLICITACOES ? View.VISIBLE : View.GONE);
        if (pagina == adpCheckin.CodigoMenu.RESUMO) {
            // Recomputed on every visit so marks changed on the replacements page since the last
            // visit count; false when there is no replacements page.
            resumo.PossuiPendencias = recomendacoes != null && recomendacoes.PossuiPendencias();
            resumo.BuscaDados();
        }
    }

    /** Asks what the customer requested, creates the request and opens it to add its items. */
    private void IncluiSolicitacao() {
        Geral.TMobInputBox mensagem = new Geral.TMobInputBox();
        mensagem.Titulo = "Nova Solicitação";
        mensagem.Mensagem = "Descreva o que o cliente solicitou.";
        mensagem.EditCaption = "Solicitação";
        mensagem.TipoLargeString = true;
        mensagem.ApenasMaiusculas = true;
        mensagem.PermiteNulo = false;
        mensagem.IconSourceInt = R.drawable.ic_edit;
        InputBox2 box = new InputBox2(app, mensagem);
        box.listener = new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(final String texto, double valor) {
                // The length check uses the trimmed text: "  ab " gives 2 and is refused with a
                // warning.
                if (Utils.StringEmpty(texto) || texto.trim().length() < 3) {
                    app.ut.MensagemAviso("Preencha uma descrição com, ao menos, 3 dígitos para continuar.");
                    return;
                }
                progress.setVisibility(View.VISIBLE);
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Includes ("I") a "SOL" record for the store and contact with the trimmed
                        // text; the remaining arguments are zero, empty or false.
                        final boolean ok = app.OperacaoPecaServico("I", "SOL", empresa, revenda, contato, 0, 0, "", 0, 0, "", texto.trim(), 0, 0, false, 0, 0, 0, 0);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (app.ut.IsFinishing()) return;
                                progress.setVisibility(View.GONE);
                                // On success the requests page is refreshed through
                                // AtualizaParcelas with its currently selected installment count.
                                if (!ok) app.ut.MensagemAviso(app.getMensagemErro());
                                else solicitacoes.AtualizaParcelas(solicitacoes.qtdParcelasSelecionada, true);
                            }
                        });
                    }
                }).start();
            }
        };
        box.Show();
    }

    /** Sends the check-in with the summary's data (excluir: deletes it instead) and closes. */
    private void Atualiza(final boolean excluir, boolean abrirOs) {
        final Geral.TAtualizaCheckin dados = new Geral.TAtualizaCheckin();
        // Operation "E" deletes and "A" sends; a delete carries only the ids, the chassis and the
        // customer code.
        dados.Operacao = excluir ? "E" : "A";
        dados.Excluir = excluir;
        dados.IdCheckin = idCheckin;
        dados.Chassi = chassi;
        dados.IdClienteDMS = resultado.DadosAgenda.Dados.Cliente;
        if (!excluir) {
            // These values are read from the summary at the moment of sending.
            dados.KmAtual = resumo.KmAtual;
            dados.NroPrisma = resumo.BuscaNroPrisma();
            dados.CorPrisma = resumo.BuscaCorPrisma();
            dados.NivelCombustivel = resumo.BuscaNivelCombustivel();
            dados.DataPrevistaExecucao = resumo.dataPrevistaExecucao;
            dados.IdArquivoAssinatura = resumo.idArquivoAssinatura;
            dados.AbrirOrdemServico = abrirOs;
            ArrayList<Geral.TModeloCheckinValor> itens = new ArrayList<>();
            if (checklist != null) itens.addAll(checklist.BuscaValores());
            if (recomendacoes != null) itens.addAll(recomendacoes.BuscaValores());
            // Checklist values come first, then the replacements; a page that was not built adds
            // nothing.
            dados.ItensCheck = itens.toArray(new Geral.TModeloCheckinValor[0]);
            // Sketches come only from the checklist page; without it an empty array is sent rather
            // than null.
            dados.ItensSketch = checklist == null ? new Geral.TSketch[0] : checklist.BuscaSketchs().toArray(new Geral.TSketch[0]);
        }
        progress.setVisibility(View.VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Geral.TAtualizaCheckinResultado res = app.AtualizaCheckin(dados);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        // On an error the activity stays open so the user can try again or change
                        // values.
                        if (res.Erro) {
                            app.ut.MensagemAviso(res.MensagemErro);
                            return;
                        }
                        app.ut.MensagemToast(excluir ? "Checklist excluído." : "Checklist enviado com sucesso.", false);
                        // RESULT_OK tells the caller the check-in was sent or deleted.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }).start();
    }

    /** Lists what the vehicle's previous check-in left pending (replacements marked "Pendente"). */
    private void MostraPendenciasAnteriores() {
        // Runs after the screen is built and without the progress overlay, so the current check-in
        // stays usable while this loads.
        final long idAnterior = resultado.IdCheckinPendenciasAnterior;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Geral.TBuscaDadosCheckinResultado anterior = app.BuscaDadosCheckin(idAnterior);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An error loading the previous check-in is ignored without any message.
                        if (app.ut.IsFinishing() || anterior.Erro) return;
                        StringBuilder texto = new StringBuilder();
                        // For each replacement item, every stored value with its option id and
                        // Valor "P" adds a line such as "• Caption (Descricao)", with the
                        // parentheses only when a description exists.
                        if (anterior.Modelo.CategoriasReposicao != null && anterior.ItensCheck != null)
                            for (Geral.TModeloCheckinCategoria c : anterior.Modelo.CategoriasReposicao)
                                if (c.Itens != null) for (Geral.TModeloCheckinItem item : c.Itens)
                                    for (Geral.TModeloCheckinValor v : anterior.ItensCheck)
                                        if (v.IdCheckinOpcao == item.IdOpcao && "P".equals(v.Valor))
                                            texto.append("• ").append(item.Caption).append(Utils.StringEmpty(v.Descricao) ? "" : " (" + v.Descricao + ")").append("\n");
                        // Nothing is shown when no item was pending; trim drops the last line
                        // break.
                        if (texto.length() > 0)
                            new TelaInfo(app, "Pendências do checklist anterior", texto.toString().trim()).Show();
                    }
                });
            }
        }).start();
    }
}
