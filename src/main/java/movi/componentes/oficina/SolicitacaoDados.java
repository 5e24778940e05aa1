/*
 * Shows one workshop service request with its part and service items, as a compact summary card or
 * as a full-screen edit view, chosen by the modoEdicao flag. The constructor inflates the layout,
 * wires every handler for the chosen mode and loads the items from the local SQLite database
 * through AtualizaItens. Show attaches the view to gridParent, and RemoverTela notifies listener
 * and detaches it. Every item change goes through OperacaoItem, which calls
 * app.OperacaoPecaServico on a worker thread, then posts back to the main looper to reload the
 * items or close the screen. selectedRow is shared by the item-option handlers and is set only
 * when an item row is touched.
 */
package movi.componentes.oficina;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.bdutils.ERPDataTable.ERPDataRow;
import movi.componentes.objetos.InputBox2;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.TelaPergunta;

public class SolicitacaoDados {
    private Aplicacao app;
    private int empresa, revenda;
    private long contato;
    /**
     * Source row for the request. EMPRESA, REVENDA, CONTATO, NRO_SOLICITACAO, TIPO_SERVICO_OS and
     * TIPO_SERVICO are read from it to build queries, labels and operation calls.
     */
    private ERPDataRow rowSol;
    /**
     * modoEdicao picks which layout parts are shown. abrirInclusao makes Show open the item
     * inclusion dialog at once. bloquearEdicao turns the item, discount and inclusion handlers
     * into no-ops.
     */
    private boolean modoEdicao, abrirInclusao, bloquearEdicao;
    /**
     * Called from RemoverTela before the fade-out. A nested edit instance also uses it to forward
     * its own close to this instance's owner.
     */
    public Constantes.OnBtnOk listener;
    public View content;
    private boolean animando = true;
    private RelativeLayout gridParent;
    private LinearLayout slDadosItem;
    private RelativeLayout opcoesFiltro;
    /**
     * Item whose options panel is open. It is written only in Sdi_OnTouched and read by the kit,
     * delete, quantity and discount handlers, so those act on the last touched item.
     */
    private ERPDataRow selectedRow;
    private View progress;
    /**
     * Written on the worker thread in OperacaoItem and read in the runnable posted back to the
     * main looper.
     */
    private boolean operacaook;
    private String chassi;
    /**
     * Each label has a twin with suffix 2 for the other mode's layout. AtualizaItens writes both
     * copies so either mode shows current values.
     */
    private TextView lblSolicitacao, lblTipoServico, lblDesconto, lblTotal, lblParcela, lblValorOriginal;
    private TextView lblSolicitacao2, lblTipoServico2, lblDesconto2, lblTotal2, lblParcela2, lblValorOriginal2;
    /**
     * Item rows go into slItensComScroll in edit mode and into slItensSemScroll in summary mode.
     * Both are cleared on every reload.
     */
    private LinearLayout slItensSemScroll, slItensComScroll;
    private LinearLayout slKit;
    private View semRegistros1, semRegistros2;
    private LinearLayout panelDesconto, panelDesconto2;

    /**
     * Recomputed from scratch on each AtualizaItens call as sums of VAL_TOTAL and VAL_DESCONTO
     * over the request's items.
     */
    public double TotalSolicitacao, TotalDesconto;
    public int parcelas;

    /**
     * Builds and wires the view but does not attach it; Show must be called afterwards.
     * removerPelaTecla makes the back key close the screen. mostrarTotais false hides both total
     * panels in either mode.
     */
    public SolicitacaoDados(Aplicacao appCtx, RelativeLayout gridP, int emp, int rev, long cont, ERPDataRow solRow, boolean modoEdicao2, int parc, boolean aAbrirInclusao, boolean blockEdicao, boolean mostrarTotais, String aChassi, boolean removerPelaTecla) {
        app = appCtx;
        gridParent = gridP;
        empresa = emp;
        revenda = rev;
        contato = cont;
        rowSol = solRow;
        modoEdicao = modoEdicao2;
        parcelas = parc;
        abrirInclusao = aAbrirInclusao;
        bloquearEdicao = blockEdicao;
        chassi = aChassi;


        /* Configuracoes da Tela */
        LayoutInflater inflater = (LayoutInflater) ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_solicitacao_dados, null);

        // The view must be focusable, and focused when removerPelaTecla is set, for the key
        // listener below to receive the back key.
        content.setFocusableInTouchMode(true);
        if (removerPelaTecla) {
            content.requestFocus();
            content.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only to ACTION_UP runs RemoverTela once per press. Returning true
                    // consumes the key so it is not handled again further up.
                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        RemoverTela();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        lblParcela = (TextView) content.findViewById(R.id.lblParcela);
        // With editing blocked, the installment label and the discount icon are hidden.
        if (bloquearEdicao) {
            lblParcela.setVisibility(View.GONE);
            content.findViewById(R.id.imgDesconto).setVisibility(View.GONE);
        } else {
            lblParcela.setVisibility(View.VISIBLE);
        }
        slDadosItem = (LinearLayout) content.findViewById(R.id.slDadosItem);
        lblValorOriginal = (TextView) content.findViewById(R.id.lblValorOriginal);
        lblValorOriginal2 = (TextView) content.findViewById(R.id.lblValorOriginal2);
        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        opcoesFiltro = (RelativeLayout) content.findViewById(R.id.opcoesFiltro);
        opcoesFiltro.setVisibility(View.GONE);
        RelativeLayout parent = (RelativeLayout) content.findViewById(R.id.parent);
        // Tapping the background or the cancel area both close the item options panel through
        // EscondeFiltro.
        content.findViewById(R.id.pnlFundo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each handler passes its own key to app.ValidClick and returns early when the
                // call yields false.
                if (!app.ValidClick("pnlFundo")) {
                    return;
                }
                EscondeFiltro();
            }
        });
        content.findViewById(R.id.pnlCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("pnlCancel")) {
                    return;
                }
                EscondeFiltro();
            }
        });
        slKit = (LinearLayout) content.findViewById(R.id.slKit);
        slKit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("slKit")) {
                    return;
                }
                // Removes the whole kit: operation "E" with item type "K", passing the selected
                // row's KIT value and launch number.
                OperacaoItem("E", "K", selectedRow.AsInteger("NRO_LANCAMENTO"), selectedRow.AsString("KIT"), 0, false, 0, 0, "");
            }
        });
        content.findViewById(R.id.llExcluirItem).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("llExcluir")) {
                    return;
                }
                // Deletes a single item, passing the selected row's own TIPO so parts and services
                // go through the same call.
                OperacaoItem("E", selectedRow.AsString("TIPO"), selectedRow.AsInteger("NRO_LANCAMENTO"), selectedRow.AsString("KIT"), 0, false, 0, 0, "");
            }
        });
        content.findViewById(R.id.llAlterarItem).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("llalteraritem")) {
                    return;
                }
                Handle_alterarTapped();
            }
        });
        content.findViewById(R.id.slInclusaoItem).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("slInclusaoItem")) {
                    return;
                }
                // The inclusion dialog always starts with type "P".
                IncluiItemAtendimento("P");
            }
        });

        View slDadosTotal2 = content.findViewById(R.id.slDadosTotal2);
        slDadosTotal2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!app.ValidClick("sldadostotal2")) {
                    return;
                }
                Handle_aplicaDesconto();
            }
        });

        View scroll = content.findViewById(R.id.scroll);

        semRegistros1 = content.findViewById(R.id.semRegistros1);
        semRegistros2 = content.findViewById(R.id.semRegistros2);

        // The header panel is built in both modes but is only visible in edit mode.
        String Title = "Busca Cliente";
        PanelTopo topo = new PanelTopo(content, Title, app);

        View slDadosTotal = content.findViewById(R.id.slDadosTotal);
        View llSolicitacao = content.findViewById(R.id.llSolicitacao);
        // Edit mode: gray background, visible header whose close button returns, and a settings
        // button repurposed with a cancel icon to delete the whole request. The scrolled item list
        // and the second totals panel are shown instead of the summary card.
        if (modoEdicao) {
            parent.setBackgroundColor(Color.LTGRAY);

            topo.content.setVisibility(View.VISIBLE);
            topo.lblTitulo.setText("Dados da Solicitação");
            topo.closeListener = new Constantes.OnBtnCancel() {
                @Override
                public void onSelected(Object sender, String FullCode) {
                    if (!app.ValidClick("Dados da Solicitação")) {
                        return;
                    }
                    HandleVoltar();
                }
            };
            topo.btnSettings.setVisibility(View.VISIBLE);
            topo.btnSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!app.ValidClick("btnsettings")) {
                        return;
                    }
                    RemoverSolicitacao();
                }
            });
            topo.imgSettings.setImageResource(R.drawable.ic_cancel);

            scroll.setVisibility(View.VISIBLE);
            slDadosTotal.setVisibility(View.GONE);
            slDadosTotal2.setVisibility(View.VISIBLE);
            llSolicitacao.setVisibility(View.GONE);

            // The percent and value discount areas both open SolicitaDesconto for the selected
            // item, differing only in the flag passed.
            content.findViewById(R.id.slDescontoPct).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!app.ValidClick("descontopct")) {
                        return;
                    }
                    if (bloquearEdicao) {
                        return;
                    }
                    SolicitaDesconto(true);
                }
            });
            // Edits the request description. The input is prefilled with the current label text,
            // rejects empty input and is uppercase only. OK sends operation "A" on item type "SOL"
            // with the new text.
            content.findViewById(R.id.slSolEdit).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!app.ValidClick("slSolEdit")) {
                        return;
                    }
                    Geral.TMobInputBox Mensagem = new Geral.TMobInputBox();
                    Mensagem.Titulo = "Alterar Solicitação";
                    Mensagem.Mensagem = "Informe o novo descritivo da solicitação.";
                    Mensagem.PermiteNulo = false;
                    Mensagem.TextoOriginal = lblSolicitacao.getText().toString();
                    Mensagem.TipoLargeString = true;
                    Mensagem.ApenasMaiusculas = true;
                    Mensagem.EditCaption = "Solicitação";
                    Mensagem.IconSourceInt = R.drawable.ic_edit;

                    InputBox2 box = new InputBox2(app, Mensagem);
                    box.listener = new InputBox2.InputBoxOkListener() {
                        @Override
                        public void onBtnOk(String Texto, double Desconto) {
                            OperacaoItem("A", "SOL", 0, "", 0, false, 0, 0, Texto);
                        }
                    };
                    box.Show();
                }
            });
            content.findViewById(R.id.slDescontoValor).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!app.ValidClick("descontovalor")) {
                        return;
                    }
                    if (bloquearEdicao) {
                        return;
                    }
                    SolicitaDesconto(false);
                }
            });
        } else {
            // Summary mode: no header or scrolled list, only the compact card with its own totals.
            topo.content.setVisibility(View.GONE);
            scroll.setVisibility(View.GONE);
            slDadosTotal.setVisibility(View.VISIBLE);
            slDadosTotal2.setVisibility(View.GONE);
            llSolicitacao.setVisibility(View.VISIBLE);
        }

        // Applied after the mode branch so it overrides whatever the branch showed.
        if (!mostrarTotais) {
            slDadosTotal.setVisibility(View.GONE);
            slDadosTotal2.setVisibility(View.GONE);
        }

        lblSolicitacao = (TextView) content.findViewById(R.id.lblSolicitacao);
        lblSolicitacao2 = (TextView) content.findViewById(R.id.lblSolicitacao2);
        lblTipoServico = (TextView) content.findViewById(R.id.lblTipoServico);
        lblTipoServico2 = (TextView) content.findViewById(R.id.lblTipoServico2);
        slItensSemScroll = (LinearLayout) content.findViewById(R.id.slItensSemScroll);
        slItensComScroll = (LinearLayout) content.findViewById(R.id.slItensComScroll);
        lblDesconto = (TextView) content.findViewById(R.id.lblDesconto);
        lblDesconto2 = (TextView) content.findViewById(R.id.lblDesconto2);
        panelDesconto = (LinearLayout) content.findViewById(R.id.panelDesconto);
        panelDesconto2 = (LinearLayout) content.findViewById(R.id.panelDesconto2);
        lblTotal = (TextView) content.findViewById(R.id.lblTotal);
        lblTotal2 = (TextView) content.findViewById(R.id.lblTotal2);
        lblParcela2 = (TextView) content.findViewById(R.id.lblParcela2);

        // Tapping the summary card opens a separate edit-mode instance without jumping straight to
        // item inclusion.
        content.findViewById(R.id.llSolicitacao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llsolicitacao")) {
                    return;
                }
                Handle_itemTapped(false);
            }
        });
        // Any TIPO_SERVICO_OS other than "I" starts as "Externo"; "G" and "R" then replace the
        // label. For example, "G" with TIPO_SERVICO "X" shows "Garantia - X", and "I" shows
        // "Interno - X".
        String tipoSvc, tipoSvcAtend;
        tipoSvc = "Externo";
        if (rowSol.AsString("TIPO_SERVICO_OS").equals("I")) {
            tipoSvc = "Interno";
        }
        tipoSvcAtend = tipoSvc;
        if (rowSol.AsString("TIPO_SERVICO_OS").equals("G")) {
            tipoSvcAtend = "Garantia";
        }
        if (rowSol.AsString("TIPO_SERVICO_OS").equals("R")) {
            tipoSvcAtend = "Revisão";
        }
        lblTipoServico.setText(tipoSvcAtend + " - " + rowSol.AsString("TIPO_SERVICO"));
        lblTipoServico2.setText(tipoSvcAtend + " - " + rowSol.AsString("TIPO_SERVICO"));
        // Fills the description, item list, totals and installments before the view is ever shown.
        AtualizaItens();
    }


    /**
     * Asks for a discount on the selected item. Parts need PctDescontoPeca > 0 and services need
     * PctDescontoServico > 0; any other TIPO skips both checks. With desPct1Rs0 true the typed
     * number goes in the pct argument, otherwise in val.
     */
    private void SolicitaDesconto(boolean desPct1Rs0) {
        if (selectedRow.AsString("TIPO").equals("P")) {
            if (app.Configuracoes.PctDescontoPeca <= 0) {
                app.ut.MensagemAviso("Desconto não autorizado.");
                return;
            }
        } else if (selectedRow.AsString("TIPO").equals("S")) {
            if (app.Configuracoes.PctDescontoServico <= 0) {
                app.ut.MensagemAviso("Desconto não autorizado.");
                return;
            }
        }
        // Empty input is allowed here, unlike the description edit.
        Geral.TMobInputBox Mensagem = new Geral.TMobInputBox();
        Mensagem.Titulo = "Aplicar desconto";
        if (desPct1Rs0) {
            Mensagem.Mensagem = "Informe o percentual desejado.";
        } else {
            Mensagem.Mensagem = "Informe o valor desejado.";
        }
        Mensagem.TipoFloat = true;
        Mensagem.PermiteNulo = true;
        Mensagem.EditCaption = "Desconto";
        Mensagem.IconSourceInt = R.drawable.ic_calculator;

        InputBox2 box = new InputBox2(app, Mensagem);
        box.listener = new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(String Texto, double Desconto) {
                if (desPct1Rs0) {
                    OperacaoItem("A", selectedRow.AsString("TIPO"), selectedRow.AsInteger("NRO_LANCAMENTO"), "", 0, true, Desconto, 0, "");
                } else {
                    OperacaoItem("A", selectedRow.AsString("TIPO"), selectedRow.AsInteger("NRO_LANCAMENTO"), "", 0, true, 0, Desconto, "");
                }
            }
        };
        box.Show();
    }


    /**
     * Asks for a new quantity for the selected item. It is sent as qtd with atualizaDesconto
     * false, so the discount arguments stay zero.
     */
    private void Handle_alterarTapped() {
        Geral.TMobInputBox Mensagem = new Geral.TMobInputBox();
        Mensagem.Titulo = "Alterar quantidade";
        Mensagem.Mensagem = "Informe a quantidade desejada.";
        Mensagem.TipoFloat = true;
        Mensagem.EditCaption = "Quantidade";
        Mensagem.IconSourceInt = R.drawable.ic_calculator;

        InputBox2 box = new InputBox2(app, Mensagem);
        box.listener = new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(String Texto, double Quantidade) {
                OperacaoItem("A", selectedRow.AsString("TIPO"), selectedRow.AsInteger("NRO_LANCAMENTO"), "", Quantidade, false, 0, 0, "");
            }
        };
        box.Show();
    }


    /**
     * Deleting the request needs confirmation. On success OperacaoItem closes this screen instead
     * of reloading items.
     */
    private void RemoverSolicitacao() {
        String msgPergunta = "Confirma a exclusão da solicitação?";
        TelaPergunta pergunta = new TelaPergunta(app, msgPergunta);
        pergunta.btnOklistener = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String FullCode) {
                OperacaoItem("E", "SOL", 0, "", 0, false, 0, 0, "");
            }
        };
        pergunta.Show();
    }


    /**
     * Discount over the whole request. It is allowed when at least one of the two configured
     * percentages is positive. Items are reloaded only after the discount dialog confirms.
     */
    private void Handle_aplicaDesconto() {
        if (bloquearEdicao) {
            return;
        }
        if (app.Configuracoes.PctDescontoPeca <= 0 && app.Configuracoes.PctDescontoServico <= 0) {
            app.ut.MensagemAviso("Desconto não autorizado.");
            return;
        }
        DescontoPecaServico filtro = new DescontoPecaServico(app, empresa, revenda, contato, rowSol.AsInteger("NRO_SOLICITACAO"));
        filtro.OnConfirma = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String FullCode) {
                onConfirmaDesconto();
            }
        };
        filtro.Show();
    }

    private void onConfirmaDesconto() {
        AtualizaItens();
    }


    /**
     * Does nothing in edit mode or when editing is blocked. In summary mode it opens a new
     * edit-mode instance with the same keys, totals shown and back key enabled. Its listener
     * forwards the close to this instance's listener, so the owner learns when the edit screen
     * ends.
     */
    public void Handle_itemTapped(boolean abrirInclusao) {
        if (bloquearEdicao) {
            return;
        }

        if (!modoEdicao) {
            SolicitacaoDados sol = new SolicitacaoDados(app, gridParent, empresa, revenda, contato, rowSol, true, parcelas, abrirInclusao, bloquearEdicao, true, chassi, true);
            sol.listener = new Constantes.OnBtnOk() {
                @Override
                public void onSelected(Object sender, String FullCode) {
                    if (listener != null) {
                        listener.onSelected(null, "");
                    }
                }
            };
            sol.Show();
        }
    }


    /**
     * Opens the item inclusion dialog for this request. After the dialog reports new data, a
     * worker thread waits 50 ms and posts the reload to the main looper. The reload is skipped if
     * app.ut.IsFinishing() returns true.
     */
    private void IncluiItemAtendimento(String tipo) {
        if (bloquearEdicao) {
            return;
        }
        IncluiItemOficina incluiItemOficina = new IncluiItemOficina(app, tipo, empresa, revenda, contato, rowSol.AsInteger("NRO_SOLICITACAO"), parcelas, chassi);
        incluiItemOficina.OnAtualizaDados = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String FullCode) {
                Handler hnd = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(50);
                        hnd.post(new Runnable() {
                            @Override
                            public void run() {
                                if (app.ut.IsFinishing()) {
                                    return;
                                }
                                AtualizaItens();
                            }
                        });
                    }
                }).start();
            }
        };
        incluiItemOficina.Show();
    }


    /**
     * Shows the progress overlay, then runs the operation off the main thread. Codes in use are
     * "E" with delete actions and "A" with alterations, on item types "P", "S", "K" or "SOL". On
     * failure the overlay is hidden and app.getMensagemErro() is shown. On success, deleting "SOL"
     * closes the screen, and anything else reloads the items and closes the options panel.
     */
    private void OperacaoItem(String tipoOperacao, String tipoItem, int nroLancamento, String Kit, double qtd, boolean atualizaDesconto, double pct, double val, String solicitacao) {
        progress.setVisibility(View.VISIBLE);
        Looper looper = Looper.getMainLooper();
        Handler hnd = new Handler(looper);
        Runnable runnable = new Runnable() {
            public void run() {
                // Blocking call made on the worker thread; its result is kept in operacaook for
                // the posted UI runnable.
                operacaook = app.OperacaoPecaServico(tipoOperacao, tipoItem, empresa, revenda, contato, rowSol.AsInteger("NRO_SOLICITACAO"), nroLancamento, Kit, 0, qtd, "", solicitacao, pct, val, atualizaDesconto, 0, 0, 0, 0);
                hnd.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) {
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            if (tipoOperacao.equals("E") && tipoItem.equals("SOL")) {
                                RemoverTela();
                            } else {
                                AtualizaItens();
                                EscondeFiltro();
                            }
                        }
                    }
                });
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }


    public void AtualizaItens() {
        // Reads from the local database on the calling thread; every caller here runs it on the
        // main thread.
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes dbLocal = new DBLocalOperacoes(db);

        String Sql = "select ID, DES_SOLICITACAO from OFI_SOLICITACAO " +
                " where EMPRESA = " + rowSol.AsInteger("EMPRESA") +
                " and REVENDA = " + rowSol.AsInteger("REVENDA") +
                " and CONTATO = " + rowSol.AsInteger("CONTATO") +
                " and NRO_SOLICITACAO = " + rowSol.AsInteger("NRO_SOLICITACAO");
        // Only the first row is read, so a matching request must already exist locally. Its ID
        // keys the item queries below.
        ERPDataTable solDt = dbLocal.BuscaDados(app.ctx, Sql);
        String solicitacao = solDt.get(0).AsString("DES_SOLICITACAO");
        long idSolicitacao = solDt.get(0).AsLong("ID");
        lblSolicitacao.setText(solicitacao);
        lblSolicitacao2.setText(solicitacao);

        Sql = "select * from OFI_SOLICITACAO_ITEM " +
                " where ID_SOLICITACAO = " + idSolicitacao +
                " order by ID";
        ERPDataTable itensDt = dbLocal.BuscaDados(app.ctx, Sql);

        // Sums VAL_TOTAL of items in the same company, dealership and contact's other requests.
        // The sum is passed to the installment calculation together with this request's total.
        Sql = "select sum(VAL_TOTAL) from OFI_SOLICITACAO_ITEM " +
                " where ID_SOLICITACAO <> " + idSolicitacao + " and ID_SOLICITACAO in (select ID from OFI_SOLICITACAO " +
                "                         where EMPRESA = " + rowSol.AsInteger("EMPRESA") +
                "                         and REVENDA = " + rowSol.AsInteger("REVENDA") +
                "                         and CONTATO = " + rowSol.AsInteger("CONTATO") +
                ")";
        double totalOutrosItens = dbLocal.ExecutaSQLDouble(Sql);

        // Both containers and both totals are reset first, so repeated reloads rebuild the list
        // instead of appending to it or adding to old sums.
        slItensSemScroll.removeAllViews();
        slItensComScroll.removeAllViews();
        TotalSolicitacao = 0;
        TotalDesconto = 0;
        for (ERPDataRow row : itensDt.Rows) {
            TotalSolicitacao = TotalSolicitacao + row.AsFloat("VAL_TOTAL");
            TotalDesconto = TotalDesconto + row.AsFloat("VAL_DESCONTO");

            // Each row is rendered with the current mode. Touches on it open the options panel
            // unless editing is blocked.
            SolicitacaoDadosItem sdi = new SolicitacaoDadosItem(app, row, modoEdicao);
            sdi.listener = new Constantes.RowSelectedListener() {
                @Override
                public void onRowSelected(ERPDataRow item, String FullCode) {
                    if (bloquearEdicao) {
                        return;
                    }
                    Sdi_OnTouched(item);
                }
            };
            if (modoEdicao) {
                slItensComScroll.addView(sdi.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                slItensSemScroll.addView(sdi.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // The two empty-list placeholders are shown only when the request has no items.
        if (itensDt.Count() > 0) {
            semRegistros1.setVisibility(View.GONE);
            semRegistros2.setVisibility(View.GONE);
        } else {
            semRegistros1.setVisibility(View.VISIBLE);
            semRegistros2.setVisibility(View.VISIBLE);
        }

        /* Calcula parcela */
        Geral.TParcela parc = app.ut.BuscaDadosParcela(parcelas, TotalSolicitacao, app.Configuracoes.ValorParcelaMinima, totalOutrosItens);
        lblParcela.setText(parc.Quantidade + "x " + app.ut.FormatCurrency(parc.ValorParcela));
        lblParcela2.setText(parc.Quantidade + "x " + app.ut.FormatCurrency(parc.ValorParcela));
        lblTotal.setText("R$ " + app.ut.FormatCurrency(TotalSolicitacao));
        lblTotal2.setText("R$ " + app.ut.FormatCurrency(TotalSolicitacao));

        // VAL_TOTAL is treated as the discounted amount, so the original is total plus discount.
        // Example: total 900 and discount 100 give 100 - (900 / 1000 × 100) = 10, shown as "10%"
        // with an original value of 1000. With no discount, the discount panels and original value
        // are hidden.
        double desconto = 0;
        if (TotalDesconto > 0) {
            desconto = 100 - ((TotalSolicitacao / (TotalSolicitacao + TotalDesconto)) * 100);
            panelDesconto.setVisibility(View.VISIBLE);
            panelDesconto2.setVisibility(View.VISIBLE);
            lblValorOriginal.setVisibility(View.VISIBLE);
            lblValorOriginal2.setVisibility(View.VISIBLE);
            lblDesconto.setText(app.ut.RoundUpValueIntStr(desconto) + "%");
            lblDesconto2.setText(app.ut.RoundUpValueIntStr(desconto) + "%");
            lblValorOriginal.setText(app.ut.FormatCurrency(TotalSolicitacao + TotalDesconto));
            lblValorOriginal2.setText(app.ut.FormatCurrency(TotalSolicitacao + TotalDesconto));
        } else {
            panelDesconto.setVisibility(View.GONE);
            panelDesconto2.setVisibility(View.GONE);
            lblValorOriginal.setVisibility(View.GONE);
            lblValorOriginal2.setVisibility(View.GONE);
        }
    }


    /**
     * Returns at once when the panel is already hidden. Otherwise it fades to alpha 0 over 250 ms
     * while a worker sleeps the same 250 ms. The worker then posts the switch to GONE, so the view
     * disappears once the fade has ended.
     */
    private void EscondeFiltro() {
        if (opcoesFiltro.getVisibility() == View.GONE) {
            return;
        }

        Handler hnd = new Handler(Looper.getMainLooper());
        opcoesFiltro.animate().alpha(0).setDuration(250);

        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(250);
                hnd.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) {
                            return;
                        }
                        opcoesFiltro.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }


    /**
     * Stores the touched row for the option handlers. The kit option is shown only when KIT > 0. A
     * non-edit copy of the item is drawn in the panel header, and the panel fades in from alpha 0
     * over 250 ms.
     */
    private void Sdi_OnTouched(ERPDataRow row) {
        selectedRow = row;

        if (selectedRow.AsInteger("KIT") > 0) {
            slKit.setVisibility(View.VISIBLE);
        } else {
            slKit.setVisibility(View.GONE);
        }

        slDadosItem.removeAllViews();
        SolicitacaoDadosItem sdi = new SolicitacaoDadosItem(app, selectedRow, false);
        slDadosItem.addView(sdi.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        opcoesFiltro.setAlpha(0);
        opcoesFiltro.setVisibility(View.VISIBLE);
        opcoesFiltro.animate().alpha(1).setDuration(250);
    }


    /**
     * Adds the view to gridParent at full size and fades it in over 100 ms, clearing animando when
     * the fade ends. With abrirInclusao set, the item inclusion dialog opens right away, on top of
     * this screen.
     */
    public void Show() {
        /* Animação */
        content.setAlpha(0);
        RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gridParent.addView(content, pars);
        content.animate().alpha(1).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animando = false;
            }
        });

        if (abrirInclusao) {
            IncluiItemAtendimento("P");
        }
    }


    private void HandleVoltar() {
        RemoverTela();
    }


    /**
     * Reached from the back key, the header close button and a successful request deletion. The
     * listener is notified before the 100 ms fade-out. The view is removed from gridParent only
     * once the fade ends.
     */
    private void RemoverTela() {
        if (listener != null) {
            listener.onSelected(null, "");
        }
        content.animate().alpha(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                gridParent.removeView(content);
            }
        });
    }
}
