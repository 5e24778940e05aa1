/*
 * Shows a customer's vehicles as a searchable list inside a host layout, lets the user pick one or
 * add one, and can go on to service booking. The constructor inflates the view, wires its buttons
 * and starts the first fetch; Show attaches and fades it in, and RemoverTela fades it out or
 * finishes the host activity. BuscaVeiculosCliente loads rows on a worker thread, then on the main
 * thread formats them into dtVeiculos and calls AtualizaFiltro. AtualizaFiltro copies the rows
 * matching the search text into dtVeiculosFiltro, and AplicaRefresh binds that table to the
 * adapter. Selecting a row reports its chassis through listener and, when telaAgendamento is set,
 * opens booking via IncluiAgendamento.
 */
package movi.componentes.oficina;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.cliente.LojaPreferencia;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.veiculo.RegistraVeiculo;

public class VeiculosCliente {

    /**
     * When set, RemoverTela finishes the host activity instead of fading content out of
     * gridParent.
     */
    public boolean telaCheia = false;
    /**
     * Read on row selection: when set, the screen closes before listener receives the chassis.
     */
    public boolean removerTelaSelecao = true;
    /**
     * Rebuilt by each successful fetch as the unformatted plates, each followed by a comma, e.g.
     * "ABC1234,XYZ9876,", and handed to RegistraVeiculo.
     */
    public String listaPlacas = "";
    /**
     * Makes row selection, vehicle registration and the first load with chassiSel go on to
     * booking, and changes the title wording.
     */
    public boolean telaAgendamento = false;
    /**
     * When set, a vehicle registered in the Concessionaria module is reported through listener,
     * and a saved maintenance record in other modules leaves this screen open.
     */
    public boolean telaManutencao = false;

    private Aplicacao app;
    private long cliente;
    private RelativeLayout gridParent;
    private int empresa;
    private int revenda;
    private int idEmpresaGrupo;
    /**
     * All formatted rows from the last fetch; dtVeiculosFiltro holds the subset matching the
     * search text and is the table the adapter shows.
     */
    private ERPDataTable dtVeiculos;
    private ERPDataTable dtVeiculosFiltro;
    private adpVeiculosCliente adapter;
    /**
     * Result of the last fetch; AbreCardapioAgendamento reads its booking mileage flag, so a fetch
     * must have completed before booking opens.
     */
    private Geral.TBuscaVeiculosDMSResultado resultado;
    /**
     * Chassis sent to booking after the first successful load; cleared afterwards so later reloads
     * don't repeat it.
     */
    private String chassiSel;
    private PanelTopo pnlTopo;
    private EditText edtSearch;
    private LinearLayout llCancel;
    private RecyclerView listaVeiculos;
    private View progress;
    private View semRegistros;
    private LinearLayoutManager layoutManager;
    public Constantes.DataRefreshedListener listener;
    public View content;
    private boolean animando = true;

    /**
     * Set while a fetch runs, so repeated refresh taps start only one fetch; cleared on the main
     * thread when its result is applied.
     */
    private boolean buscando = false;

    public VeiculosCliente(Aplicacao app, long cliente, RelativeLayout gridParent, int empresa, int revenda, int idEmpresaGrupo, String chassiSel) {
        this.app = app;
        this.cliente = cliente;
        this.gridParent = gridParent;
        this.empresa = empresa;
        this.revenda = revenda;
        this.idEmpresaGrupo = idEmpresaGrupo;
        this.chassiSel = chassiSel;
        // Starts transparent; Show fades it in.
        content = ((Activity) this.app.ctx).getLayoutInflater().inflate(R.layout.lay_veiculos_cliente, null);
        content.setAlpha(0);
        // The view needs focus for the key listener below to receive the back key.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the key release closes the screen; the key-down event falls through and
                    // returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        RemoverTela();
                        return true;
                    }
                }
                return false;
            }
        });
        pnlTopo = new PanelTopo(content, "Busca Cliente", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String message) {
                RemoverTela();
            }
        };
        pnlTopo.btnSettings.setVisibility(View.VISIBLE);
        pnlTopo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings")) {
                    return;
                }
                app.ut.ToqueFeedback();
                // Runs the fetch again and scrolls back to the first row; ignored while a fetch is
                // already running.
                BuscaVeiculosCliente(true);
            }
        });
        pnlTopo.imgSettings.setImageResource(R.drawable.ic_update_2);
        edtSearch = content.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(searchWatcher);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // The Done key only hides the keyboard, since filtering already happens on every
                // text change.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(v);
                    ret = true;
                }
                return ret;
            }
        });
        llCancel = content.findViewById(R.id.llCancel);
        llCancel.setVisibility(View.GONE);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llcancel")) {
                    return;
                }
                // Clearing the text fires searchWatcher, which hides this button and re-filters so
                // every row shows again.
                edtSearch.setText("");
                app.ut.HideKeyboardFromView(edtSearch);
            }
        });
        View slAddVeiculo = content.findViewById(R.id.slAddVeiculo);
        slAddVeiculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("addveiculo")) {
                    return;
                }
                // The Concessionaria module registers a new vehicle; any other module opens a
                // maintenance record form instead.
                if (app.Modulo == Geral.TModuloApp.Concessionaria) {
                    RegistraVeiculo rv = new RegistraVeiculo(app, cliente, listaPlacas);
                    rv.OnCadastrado = new Constantes.OnBtnOk() {
                        @Override
                        public void onSelected(Object sender, String message) {
                            if (telaAgendamento) {
                                IncluiAgendamento(message);
                            }
                            if (telaManutencao) {
                                listener.onDataRefreshed(0, message);
                            }
                        }
                    };
                    rv.Show();
                } else {
                    FichaSeguimentoManutencao f = new FichaSeguimentoManutencao(
                            app, "", gridParent, cliente, empresa, revenda);
                    f.updatedListener = new Constantes.DataRefreshedListener() {
                        @Override
                        public void onDataRefreshed(int controlId, String value) {
                            // The screen closes after a saved record only when a listener exists
                            // and the screen is not in maintenance mode.
                            if (listener != null) {
                                listener.onDataRefreshed(controlId, value);
                                if (!telaManutencao) {
                                    RemoverTela();
                                }
                            }
                        }
                    };
                    f.Show();
                }
            }
        });
        progress = content.findViewById(R.id.layProgressOverlay);
        semRegistros = content.findViewById(R.id.semRegistros);
        semRegistros.setVisibility(View.GONE);
        listaVeiculos = content.findViewById(R.id.listaVeiculos);
        listaVeiculos.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(app.ctx);
        listaVeiculos.setLayoutManager(layoutManager);
        TextView lblMaisVeiculo = content.findViewById(R.id.lblMaisVeiculo);
        // Configuration type "M" switches the wording to motorcycles; AtualizaTitulo applies the
        // same rule.
        if (app.ut.IsEqual(app.Configuracoes.TipoConcessionaria, "M")) {
            lblMaisVeiculo.setText("moto");
        }
        // The fetch starts here, before Show attaches the view; its result updates these views
        // either way.
        BuscaVeiculosCliente(true);
    }

    // Evento disparado sempre que o texto do edit for alterado.
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The cancel button is visible only while the search box has text.
            if (charSequence.length() > 0) {
                llCancel.setVisibility(View.VISIBLE);
            } else {
                llCancel.setVisibility(View.GONE);
            }
            // Each keystroke re-filters the rows already loaded and scrolls to the top; nothing is
            // fetched again.
            AtualizaFiltro(true);
        }
        @Override
        public void afterTextChanged(Editable editable) { }
    };

    /**
     * The worker thread only posts the work back to the main looper, so the filtering itself runs
     * on the main thread after the current event finishes.
     */
    public void AtualizaFiltro(boolean posicionaPrimeiro) {
        // Null until a fetch has produced a filter table, so typing before then changes nothing.
        if (dtVeiculosFiltro == null) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        Handler hFiltro = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                hFiltro.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) {
                            return;
                        }
                        // Only the filtered list is emptied; the rows added below are the same
                        // objects held in dtVeiculos.
                        dtVeiculosFiltro.Clear();
                        String[] palavras = {};
                        boolean temBusca = false;
                        if (!Utils.StringEmpty(edtSearch.getText().toString())) {
                            temBusca = true;
                            // The search is lower-cased, stripped of accents and split on single
                            // spaces; repeated spaces yield empty words, which match every row.
                            String key = app.ut.RemoveAcentos2(edtSearch.getText().toString().toLowerCase()).trim();
                            palavras = key.split(" ");
                        }
                        for (ERPDataTable.ERPDataRow row : dtVeiculos.Rows) {
                            boolean inclui = true;
                            if (temBusca) {
                                inclui = false;
                                int cont = 0;
                                // Dashes are removed from the plate so a search for "abc1234"
                                // matches the formatted "ABC-1234".
                                String palavra = app.ut.ReplaceNotNull(row.AsString("PLACA"), "-", "");
                                palavra = palavra + row.AsString("DES_MODELO") + row.AsString("CHASSI");
                                String textAtual = app.ut.RemoveAcentos2(palavra.toLowerCase());
                                for (String s : palavras) {
                                    if (textAtual.contains(s.trim())) {
                                        cont++;
                                    }
                                }
                                // A row is kept only if every word occurs somewhere in plate,
                                // model or chassis, in any order; e.g. "gol 1234" against plate
                                // "ABC-1234" and model "GOL" gives text starting "abc1234gol",
                                // both words match, cont is 2 and the row is kept.
                                if (cont == palavras.length) {
                                    inclui = true;
                                }
                            }
                            if (inclui) {
                                dtVeiculosFiltro.Rows.add(row);
                            }
                        }
                        AplicaRefresh(posicionaPrimeiro);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the empty notice and count, binds the table, scrolls if asked, and hides the progress
     * overlay the caller showed.
     */
    private void AplicaRefresh(boolean posicionaPrimeiro) {
        if (dtVeiculosFiltro.Count() == 0) {
            semRegistros.setVisibility(View.VISIBLE);
        } else {
            semRegistros.setVisibility(View.GONE);
        }
        AtualizaTitulo(dtVeiculosFiltro.Count());
        // The adapter and its selection listener are built once; later calls only swap in the
        // table and redraw.
        if (adapter == null) {
            adapter = new adpVeiculosCliente(Glide.with(app.ctx), dtVeiculosFiltro, app);
            listaVeiculos.setAdapter(adapter);
            adapter.listener = new Constantes.RowSelectedListener() {
                @Override
                public void onRowSelected(ERPDataTable.ERPDataRow row, String content) {
                    // The chassis is reported only when a listener is set, while booking under
                    // telaAgendamento runs regardless.
                    if (listener != null) {
                        if (removerTelaSelecao) {
                            RemoverTela();
                        }
                        listener.onDataRefreshed(0, row.AsString("CHASSI"));
                    }
                    if (telaAgendamento) {
                        IncluiAgendamento(row.AsString("CHASSI"));
                    }
                }
            };
        } else {
            // Needed because a fetch may have replaced dtVeiculosFiltro with a new table since the
            // adapter was built.
            adapter.dt = dtVeiculosFiltro;
            adapter.notifyDataSetChanged();
        }
        if (posicionaPrimeiro) {
            if (dtVeiculosFiltro.Count() > 0) {
                layoutManager.scrollToPosition(0);
            }
        }
        progress.setVisibility(View.GONE);
    }

    /**
     * Loads the customer's vehicles on a worker thread and applies them on the main thread;
     * returns at once while a previous fetch is still running.
     */
    public void BuscaVeiculosCliente(boolean posicionaPrimeiro) {
        if (buscando) {
            return;
        }
        buscando = true;
        listaPlacas = "";
        // -1 shows the title without a count while loading.
        AtualizaTitulo(-1);
        progress.setVisibility(View.VISIBLE);
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ERPDataTable dtNova = new ERPDataTable(app.ctx, app.Modulo);
                resultado = app.BuscaVeiculosDMS(
                        cliente, dtNova, false, "", "", false);
                ERPDataTable dtClone = null;
                // Finishing the data can still mark the result as failed; the clone becomes the
                // filter table, and on success AtualizaFiltro clears and refills it from
                // dtVeiculos.
                if (!resultado.Erro) {
                    ERPDataTable[] listaTabelas = {dtNova};
                    resultado.Erro = !app.BuscaDadosFinaliza(
                            resultado.DataTable.GrupoCampos, listaTabelas, resultado.DataTable.ListaDados);
                    dtClone = dtNova.Clone();
                }
                // Stays null when the fetch failed before cloning, so the previous filter table is
                // kept.
                final ERPDataTable dtNovaFiltro = dtClone;
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if the activity is closing.
                        if (app.ut.IsFinishing()) {
                            return;
                        }
                        buscando = false;
                        dtVeiculos = dtNova;
                        if (dtNovaFiltro != null) {
                            dtVeiculosFiltro = dtNovaFiltro;
                        }
                        if (resultado.Erro) {
                            progress.setVisibility(View.GONE);
                            app.ut.MensagemAviso(resultado.MensagemErro);
                        } else {
                            // Plates are collected before the formatting loop, so listaPlacas
                            // holds them without the dash.
                            for (ERPDataTable.ERPDataRow row : dtVeiculos.Rows) {
                                listaPlacas = listaPlacas + row.AsString("PLACA") + ",";
                            }
                            if (dtVeiculos.Count() > 0) {
                                for (ERPDataTable.ERPDataRow row : dtVeiculos.Rows) {
                                    row.Edit();
                                    // Formata placa
                                    if (!Utils.StringEmpty(row.AsString("PLACA")) && row.AsString("PLACA").length() == 7) {
                                        String p = row.AsString("PLACA");
                                        row.SetValue("PLACA", p.substring(0, 3) + "-" + p.substring(3, 7));
                                    }

                                    // Defaults to "0" so a missing or non-positive mileage still
                                    // shows a value; positive mileage is formatted with thousands
                                    // separators.
                                    row.SetValue("KM_ATUAL_STR", "0");
                                    if (row.GetValue("KM_ATUAL") != null) {
                                        if (row.AsInteger("KM_ATUAL") > 0) {
                                            row.SetValue("KM_ATUAL_STR", app.ut.FormatThousandSeparator(row.AsInteger("KM_ATUAL")));
                                        }
                                    }
                                    // The next service date is shown as day/month/year only when
                                    // DTA_PREVISTA has a value.
                                    if (!Utils.StringEmpty(row.AsString("DTA_PREVISTA"))) {
                                        row.SetValue("PROXIMA_REVISAO", app.ut.dateToString(row.AsDate("DTA_PREVISTA"), "dd/MM/yyyy"));
                                    }
                                    row.Post();
                                }
                            }
                            // chassiSel opens booking only on the first successful load, because
                            // it is cleared right after.
                            if (telaAgendamento) {
                                if (!Utils.StringEmpty(chassiSel)) {
                                    IncluiAgendamento(chassiSel);
                                }
                            }
                            chassiSel = "";
                            // Filters with the text already typed, so a refresh keeps the user's
                            // search.
                            AtualizaFiltro(posicionaPrimeiro);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * With more than one visible store that takes bookings, the user picks one; otherwise the
     * first row is used; with no rows a notice is shown.
     */
    private void IncluiAgendamento(String chassi) {
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes dbl = new DBLocalOperacoes(db);
        ERPDataTable dtEmpresa = dbl.BuscaDados(app.ctx, "select * from GER_EMPRESA where VISIVEL_CLIENTE = 1 and DISPONIVEL_AGENDAMENTOS = 1");
        if (dtEmpresa.Count() > 1) {
            SolicitaLojaServico(chassi);
        } else if (dtEmpresa.Count() == 0) {
            app.ut.MensagemAviso("Nenhuma loja disponível para agendamento.");
        } else {
            // With exactly one store, its ID_ARQUIVO value is passed as the company id for
            // booking.
            AbreCardapioAgendamento(dtEmpresa.get(0).AsInteger("ID_ARQUIVO"), chassi);
        }
    }

    private void SolicitaLojaServico(String chassi) {
        LojaPreferencia lp = new LojaPreferencia(app, true, "O", app.Configuracoes.IdEmpresaPreferencia);
        lp.OnLojaAtualizada = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String message) {
                // The sender is converted through its text, so it must print as a plain integer or
                // Integer.valueOf throws NumberFormatException.
                AbreCardapioAgendamento(Integer.valueOf("" + sender), chassi);
            }
        };
        lp.Show();
    }

    /**
     * Opens the booking activity with request code 1019, so its result returns to the host
     * activity's onActivityResult.
     */
    private void AbreCardapioAgendamento(int idEmpresa, String chassi) {
        Intent iAt = new Intent(app.ctx, actCardapioAgendamento.class);
        iAt.putExtra("TIPO_MODULO", app.Modulo.ordinal());
        iAt.putExtra("CLIENTE", cliente);
        iAt.putExtra("CHASSI", chassi);
        iAt.putExtra("ID_EMPRESA_GRUPO", idEmpresaGrupo);
        iAt.putExtra("KM_OBRIGATORIA", resultado.KmObrigatoriaAgendamento);
        iAt.putExtra("ID_EMPRESA", idEmpresa);
        ((Activity) app.ctx).startActivityForResult(iAt, 1019);
    }

    /**
     * The title depends on module, motorcycle setting and booking mode; e.g. Concessionaria, type
     * "M", not booking and qtd 3 give "Minhas Motos (3)", while a negative qtd omits the count.
     */
    private void AtualizaTitulo(int qtd) {
        String titulo = "Veículos do Cliente";
        if (app.ut.IsEqual(app.Configuracoes.TipoConcessionaria, "M")) {
            titulo = "Motos do Cliente";
        }
        if (app.Modulo == Geral.TModuloApp.Concessionaria) {
            titulo = "Seleção de Veículo";
            if (app.ut.IsEqual(app.Configuracoes.TipoConcessionaria, "M")) {
                titulo = "Seleção de Moto";
            }
            if (!telaAgendamento) {
                titulo = "Meus Veículos";
                if (app.ut.IsEqual(app.Configuracoes.TipoConcessionaria, "M")) {
                    titulo = "Minhas Motos";
                }
            }
        }
        if (qtd >= 0) {
            titulo += " (" + app.ut.FormatThousandSeparator(qtd) + ")";
        }
        pnlTopo.lblTitulo.setText(titulo);
    }

    /**
     * Fills gridParent and fades in over 100 ms; calling it again while attached throws
     * IllegalStateException because the view already has a parent.
     */
    public void Show() {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.gridParent.addView(content, rlp);
        content.animate().alpha(1).setDuration(100L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animando = false;
            }
        });
    }

    private void RemoverTela() {
        if (this.telaCheia) {
            ((Activity) this.app.ctx).finish();
        } else {
            // The view leaves gridParent only after the 100 ms fade-out ends.
            content.animate().alpha(0).setDuration(100L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    gridParent.removeView(content);
                }
            });
        }
    }

}
