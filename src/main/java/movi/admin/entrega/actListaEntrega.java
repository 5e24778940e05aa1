/*
 * Shows a delivery-schedule list that the user can search and view either as cards in a
 * RecyclerView or as a cxGrid table, chosen by a radio group in a fading options panel. Items come
 * either from the application object or, when the intent carries an ITENS id array, from
 * app.BuscaAgendaEntrega run on a worker thread. Every background result is posted back to the
 * main looper before it touches views. AtualizaFiltro rebuilds itensFiltro (and, in grid mode,
 * dtRegistros) from itens and the search text, then AplicaRefresh draws whichever view is
 * selected. A refresh broadcast only sets a flag; onResume turns it into a new fetch of the same
 * ids and returns to the record last opened.
 */
package movi.admin.entrega;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.ArrayList;
import java.util.Date;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.inicializacao;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.cxGrid;

public class actListaEntrega extends ExtendedActivity {

    /**
     * Each background job builds its own main-looper Handler in one of these fields just before
     * starting its thread, and the thread uses it to hand work back to the UI thread: handler for
     * AtualizaDados, handler1 for AtualizaFiltro, handler2 for onResume.
     */
    private Handler handler;
    private Handler handler1;
    private Handler handler2;

    private Aplicacao app;
    private PanelTopo pnlTopo;
    private EditText edtSearch;
    private LinearLayout llCancel;

    private RecyclerView mRecyclerView;
    private adpListaEntrega adapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * itens holds the full current result set. itensFiltro holds the entries passing the search
     * and, once assigned to adapter.itens, is the very list the adapter displays, so clearing it
     * also empties what the adapter reads until notifyDataSetChanged runs.
     */
    private ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itens;
    private ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itensFiltro;

    private View progress;
    private RelativeLayout opcoesFiltro;
    private RelativeLayout gridContent;
    private RadioGroup edtTipoGrafico;

    private Geral.TBuscaAgendaEntregaResultado agendamentos;
    /**
     * buscandoDados is true from the start of AtualizaDados until its result is handled, and while
     * it is set the refresh receiver ignores broadcasts. dadosPendentes records a broadcast for
     * onResume to act on. posicionaSelecionado asks the next AplicaRefresh to bring the selected
     * record back into view and is reset there.
     */
    private boolean buscandoDados = false;
    private boolean dadosPendentes = false;
    private boolean posicionaSelecionado = false;
    /**
     * Index of the checked radio child: 0 selects the RecyclerView list, any other value the grid.
     * It only changes when the options are confirmed or loaded, so the radio group can briefly
     * show an unconfirmed choice.
     */
    private int tipoGraficoIndex = 0;
    private cxGrid Cxgrid;
    /**
     * Table feeding the grid; rows are added by AdicionaRegistro during filtering, and only when
     * tipoGraficoIndex is 1.
     */
    private ERPDataTable dtRegistros;

    private Handler updateBarHandler3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_lista_entrega);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        pnlTopo = new PanelTopo(this, "Negociações", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object result, String origem) {
                finish();
            }
        };

        // The progress overlay and the options panel start hidden; the overlay is shown during
        // fetches and hidden again by AplicaRefresh or by the fetch error branch.
        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        opcoesFiltro = (RelativeLayout) findViewById(R.id.layListaEntregaopcoesFiltro);
        opcoesFiltro.setVisibility(View.GONE);

        edtTipoGrafico = (RadioGroup) findViewById(R.id.layListaEntregaedtTipoGrafico);
        gridContent = (RelativeLayout) findViewById(R.id.layListaEntregagridContent);

        pnlTopo.btnSettings.setVisibility(View.VISIBLE);
        pnlTopo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings"))
                    return;

                app.ut.HideSoftKeyBoard();

                // Starting fully transparent before making the panel visible lets the 500 ms
                // animation fade it in instead of popping it on screen.
                opcoesFiltro.setAlpha(0f);
                opcoesFiltro.setVisibility(View.VISIBLE);
                opcoesFiltro.animate().alpha(1f).setDuration(500);


            }
        });

        // Column schema of the grid table. Names must match the keys written in AdicionaRegistro
        // and the FieldName of the grid columns; numeric columns get size -1 and text columns 200.
        dtRegistros = new ERPDataTable(app.ctx,app.Modulo);
        dtRegistros.LimitedColumnSize = false;

        dtRegistros.AddColumn(true,"ID",-1,"System.Decimal","");
        dtRegistros.AddColumn(true,"ID_EMPRESA",-1,"System.Int32","");
        dtRegistros.AddColumn(true,"VEICULO",200,"System.String","");
        dtRegistros.AddColumn(true,"PROPOSTA",-1,"System.Int32","");
        dtRegistros.AddColumn(true,"NOME_CLIENTE",200,"System.String","");
        dtRegistros.AddColumn(true,"NOME_VENDEDOR",200,"System.String","");
        dtRegistros.AddColumn(true,"SITUACAO_PROPOSTA_STRING",200,"System.String","");
        dtRegistros.AddColumn(true,"DES_MODELO",200,"System.String","");
        dtRegistros.AddColumn(true,"CHASSI",200,"System.String","");
        dtRegistros.AddColumn(true,"ANO_MODELO",200,"System.String","");
        dtRegistros.AddColumn(true,"NOVO_USADO",200,"System.String","");
        dtRegistros.AddColumn(true,"DES_COR",200,"System.String","");
        dtRegistros.AddColumn(true,"PLACA",200,"System.String","");
        dtRegistros.AddColumn(true,"LOCALIZACAO",200,"System.String","");
        dtRegistros.AddColumn(true,"OBSERVACAO",200,"System.String","");
        dtRegistros.AddColumn(true,"DTA_ENTREGA_PREVISTA",200,"System.String","");
        dtRegistros.AddColumn(true,"DTA_ENTREGA_REAL",200,"System.String","");

        ArrayList<Object> lista = new ArrayList<>();
        lista.add(edtTipoGrafico);

        // Saved settings are loaded into the radio group under the key actListaEntrega, the same
        // key onDestroy writes. Without saved settings the first option (list) is checked;
        // otherwise the index is read back from whichever button the load checked.
        boolean temconfig = app.CarregaConfiguracoes("actListaEntrega",lista);

        if (!temconfig) {
            MaterialRadioButton button = (MaterialRadioButton)edtTipoGrafico.getChildAt(0);
            button.setChecked(true);
            tipoGraficoIndex = 0;
        }
        else {
            tipoGraficoIndex = edtTipoGrafico.indexOfChild(findViewById(edtTipoGrafico.getCheckedRadioButtonId()));
        }

        itens = new ArrayList<>();
        itensFiltro = new ArrayList<>();

        // The action is prefixed with the app signature and the receiver is registered as not
        // exported, so broadcasts from other apps are not delivered. It stays registered until
        // onDestroy, so broadcasts arriving while another activity is on top are still recorded.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "actListaEntregaRefresh"), ContextCompat.RECEIVER_NOT_EXPORTED);

        boolean recreateList = true;
        Bundle extras = getIntent().getExtras();

        // With an ITENS extra the records for those ids are fetched asynchronously; itens is a
        // fresh empty list here, so the size check at the end of onCreate skips filtering and
        // AtualizaDados filters once data arrives. Otherwise the items held by the application
        // object are used.
        if (extras != null) {
            if (extras.containsKey("ITENS")) {
                String[] items = extras.getStringArray("ITENS");
                itens = new ArrayList<>();
                ArrayList<String> strItems = new ArrayList<>();

                for(String item:items) {
                    strItems.add(item);
                }

                recreateList = false;
                AtualizaDados(strItems);
            }
        }

        if (recreateList) {
            inicializacao app = (inicializacao)getApplicationContext();
            itens = app.getItensAgendaEntrega();
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.layListaEntregarecycler);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        edtSearch = (EditText) findViewById(R.id.layListaEntregaedtSearch);
        edtSearch.addTextChangedListener(this.searchWatcher);
        // The Done key only closes the keyboard; filtering already happens on every keystroke
        // through searchWatcher.
        edtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(v);
                    handled = true;
                }
                return handled;
            }
        });

        llCancel = (LinearLayout)findViewById(R.id.layListaEntregallCancel);
        llCancel.setVisibility(View.GONE);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("llcancel"))
                    return;

                // Clearing the text fires searchWatcher, which hides this button and refilters the
                // full list.
                edtSearch.setText("");
                app.ut.HideKeyboardFromView(edtSearch);
            }
        });

        findViewById(R.id.layListaEntregalblAtualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("lblatualizar"))
                    return;

                // Confirming the options commits the checked radio as the view mode and refilters
                // with the view scrolled to the top.
                tipoGraficoIndex = edtTipoGrafico.indexOfChild(findViewById(edtTipoGrafico.getCheckedRadioButtonId()));

                EscondeParametros();
                AtualizaFiltro(true);
            }
        });

        findViewById(R.id.layListaEntregapnlfundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("pnlfundo"))
                    return;

                // Tapping outside the panel re-checks the button of the committed mode, discarding
                // an unconfirmed change before hiding.
                MaterialRadioButton button = (MaterialRadioButton) edtTipoGrafico.getChildAt(tipoGraficoIndex);
                button.setChecked(true);
                EscondeParametros();
            }
        });

        findViewById(R.id.pnlOpcoesCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("esconde"))
                    return;

                // Hides the panel without touching the radio group or tipoGraficoIndex.
                EscondeParametros();
            }
        });

        // A null list from the application object closes the activity; otherwise the initial
        // filter runs only when there is something to show.
        if (itens == null) {
            finish();
            return;
        }

        if (itens.size() > 0) {
            AtualizaFiltro(true);
        }
    }

    /**
     * Fades the options panel out over 500 ms, then sets it GONE from a main-looper post after a
     * matching 500 ms sleep on a worker thread, so the view stays laid out until the fade ends. A
     * panel that is already GONE is left alone.
     */
    private void EscondeParametros() {
        if (opcoesFiltro.getVisibility() == View.GONE)
            return;

        updateBarHandler3 =new Handler(Looper.getMainLooper());
        opcoesFiltro.animate().alpha(0f).setDuration(500);
        new Thread(new Runnable() {
            @Override public void run() {
                android.os.SystemClock.sleep(500);

                updateBarHandler3.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been closed during the delay, so the view is not
                        // touched then.
                        if (isFinishing())
                            return;

                        if (isDestroyed())
                            return;

                        opcoesFiltro.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks data as stale for onResume instead of refetching at once; broadcasts arriving
            // while a fetch is already running are dropped.
            if (!buscandoDados)
                dadosPendentes = true;
        }
    };

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void afterTextChanged(Editable s) {}
        // Every text change toggles the clear button and refilters, scrolling to the first result.
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0)
                llCancel.setVisibility(View.VISIBLE);
            else
                llCancel.setVisibility(View.GONE);

            AtualizaFiltro(true);
        }
    };

    /**
     * Draws itensFiltro in the selected mode and updates the title count. posicionaFirst scrolls
     * the list to the top; when it is false and posicionaSelecionado is set, the list scrolls to,
     * or the grid is given, the record whose id the application holds as selected.
     */
    private void AplicaRefresh(boolean posicionaFirst) {
        if (tipoGraficoIndex == 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            gridContent.setVisibility(View.GONE);

            // The adapter is built once; later calls swap in the filtered list and signal a full
            // data change.
            if (adapter == null) {
                adapter = new adpListaEntrega(Glide.with(app.ctx),itensFiltro,this.app);
                mRecyclerView.setAdapter(adapter);
            }
            else {
                adapter.itens = itensFiltro;
                adapter.notifyDataSetChanged();
            }

            if (posicionaFirst) {
                if (itensFiltro.size() > 0)
                    mLayoutManager.scrollToPosition(0);
            }
            else {
                if (posicionaSelecionado) {
                    posicionaSelecionado = false;

                    // Linear search for the selected id. Example: ids 5, 8, 9 with 8 selected give
                    // index 1. With no match the loop runs out on the last item, so the view
                    // scrolls to the end.
                    int index = -1;
                    inicializacao app = (inicializacao)getApplicationContext();

                    for(Geral.TBuscaAgendaEntregaResultadoItem item:itensFiltro) {
                        index++;
                        if (item.Id == app.getIdAgendamentoSelecionado())
                            break;
                    }

                    mLayoutManager.scrollToPosition(index);
                }
            }
        }
        else {
            mRecyclerView.setVisibility(View.GONE);
            gridContent.setVisibility(View.VISIBLE);

            // Columns are rebuilt and a new cxGrid is created on every refresh; each FieldName
            // must be a column of dtRegistros.
            ArrayList<Geral.TColunaGrid> colunas = new ArrayList<>();

            // Each double-brace initialiser creates an anonymous subclass of TColunaGrid whose
            // instance block sets caption, field name and width.
            colunas.add(new Geral.TColunaGrid() {{
                Caption = "Veículo";
                FieldName = "VEICULO";
                Largura = 90.0;
            }});

            colunas.add(new Geral.TColunaGrid() {{
                Caption = "Nome Cliente";
                FieldName = "NOME_CLIENTE";
                Largura = 200.0;
            }});

            colunas.add(new Geral.TColunaGrid() {{
                Caption = "Data Prevista";
                FieldName = "DTA_ENTREGA_PREVISTA";
                Largura = 100.0;
                TextBold = true;
            }});

            colunas.add(new Geral.TColunaGrid() {{
                Caption = "Chassi";
                FieldName = "CHASSI";
                Largura = 170.0;
            }});

            colunas.add(new Geral.TColunaGrid() {{
                Caption = "Proposta";
                FieldName = "PROPOSTA";
                Largura = 100.0;
            }});

            colunas.add(new Geral.TColunaGrid() {{
                Caption = "Data Entrega";
                FieldName = "DTA_ENTREGA_REAL";
                Largura = 100.0;
                TextBold = true;
            }});

            colunas.add(new Geral.TColunaGrid() {{
                Caption = "Observação";
                FieldName = "OBSERVACAO";
                Largura = 100.0;
            }});

            colunas.add(new Geral.TColunaGrid() {{
                Caption = "Placa";
                FieldName = "PLACA";
                Largura = 100.0;
            }});

            // When a return to the selected record is pending, the grid receives the ID column and
            // the selected id as text in lockedfields and lockedvalues; otherwise both stay null.
            String[] lockedfields = null;
            String[] lockedvalues = null;

            if (this.posicionaSelecionado) {
                this.posicionaSelecionado = false;
                inicializacao app = (inicializacao)getApplicationContext();
                lockedfields = new String[]{"ID"};
                lockedvalues = new String[] {"" + app.getIdAgendamentoSelecionado()};
            }

            Cxgrid = new cxGrid(gridContent,this.dtRegistros,colunas,app,lockedfields,lockedvalues,null,"","",true,0d);
            // Touching a row stores its ID as the application's selected record, which the next
            // repositioning refresh uses, then opens the detail screen with ID and ID_EMPRESA
            // under request code 1004, launched through app.ctx cast to Activity.
            Cxgrid.TouchListener = new cxGrid.cxGridTouchListener() {
                @Override
                public void onTouched(int index, ERPDataTable.ERPDataRow row) {
                    long id = row.AsLong("ID");
                    int idEmpresa = row.AsInteger("ID_EMPRESA");

                    inicializacao applicationContext = (inicializacao)getApplicationContext();
                    applicationContext.setIdAgendamentoSelecionado(id);

                    Intent intent = new Intent(app.ctx, actAgendaEntregaDetalhe.class);
                    intent.putExtra("ID", id);
                    intent.putExtra("ID_EMPRESA", idEmpresa);
                    ((Activity) app.ctx).startActivityForResult(intent, 1004);
                }
            };
        }

        // The count shown is that of the filtered items, not of all loaded ones.
        pnlTopo.lblTitulo.setText("Negociações (" + itensFiltro.size() + ")");
        progress.setVisibility(View.GONE);
    }

    /**
     * Fetches the records for the given ids, joined with commas (e.g. 12,15,20), on a worker
     * thread, passing empty strings, nulls and zeros for the other search arguments. On success
     * itens is refilled in place and refiltered without jumping to the top; on failure the overlay
     * is hidden and the error message shown, leaving itens unchanged. buscandoDados is not cleared
     * if the activity finished first.
     */
    private void AtualizaDados(final ArrayList<String> ids) {
        buscandoDados = true;
        handler =new Handler(Looper.getMainLooper());
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                agendamentos = app.BuscaAgendaEntrega("",null,null,"","","",0,0,0,TextUtils.join(",",ids),"","","","");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;

                        if (isDestroyed())
                            return;

                        if (!agendamentos.Erro) {
                            itens.clear();
                            for (Geral.TBuscaAgendaEntregaResultadoItem item : agendamentos.Itens) {
                                itens.add(item);
                            }
                            AtualizaFiltro(false);
                        }
                        else {
                            progress.setVisibility(View.GONE);
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }

                        buscandoDados = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Although a thread is started, it only posts the work back to the main looper, so the
     * filtering itself runs on the UI thread in a later message, where it can read edtSearch and
     * change views.
     */
    private void AtualizaFiltro(final boolean posicionaFirst) {
        handler1 =new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler1.post(new Runnable() {
                    @Override
                    public void run() {

                        if (app.ut.IsFinishing())
                            return;

                        itensFiltro.clear();

                        // The search text is lowercased, passed through RemoveAcentos2, trimmed
                        // and split on single spaces into terms; an item passes only if its
                        // combined text contains every term. Example: abc 123 needs both abc and
                        // 123 somewhere in the item. Empty terms from repeated spaces always
                        // match, so they never reject an item.
                        String[] filtrodivido = new String[0];
                        boolean filtra = !Utils.StringEmpty(edtSearch.getText().toString());

                        if (filtra) {
                            String filtro = edtSearch.getText().toString().toLowerCase();
                            filtro = app.ut.RemoveAcentos2(filtro);
                            filtrodivido = filtro.trim().split(" ");
                        }

                        // The grid table is refilled from scratch only when tipoGraficoIndex is 1.
                        if (tipoGraficoIndex == 1)
                            dtRegistros.Clear();

                        for (int f = 0; f < itens.size(); f++) {
                            boolean okFiltro = true;
                            if (filtra) {
                                // Chassi, DescricaoModelo, NomeCliente, NomeUsuarioEntrega,
                                // NomeVendedor, Placa, Proposta, Veiculo and DesLocalizacao are
                                // joined without separators, so a term can also match across the
                                // boundary of two fields.
                                String cc = itens.get(f).Chassi+ itens.get(f).DescricaoModelo + itens.get(f).NomeCliente+itens.get(f).NomeUsuarioEntrega+itens.get(f).NomeVendedor+itens.get(f).Placa+itens.get(f).Proposta +itens.get(f).Veiculo +itens.get(f).DesLocalizacao;

                                cc = app.ut.RemoveAcentos2(cc.toLowerCase());

                                int okitens = 0;
                                for (String flt : filtrodivido) {
                                    if (cc.contains(flt.trim())) {
                                        okitens += 1;
                                    }
                                }

                                if (okitens != filtrodivido.length)
                                    okFiltro = false;
                            }

                            if (okFiltro) {
                                // Each passing item goes through ToJson and FromJson before it is
                                // added to itensFiltro, while the grid row is built from the item
                                // in itens.
                                String item = app.ut.ToJson(itens.get(f));
                                Geral.TBuscaAgendaEntregaResultadoItem agendamento = app.ut.FromJson(item, Geral.TBuscaAgendaEntregaResultadoItem.class);

                                itensFiltro.add(agendamento);

                                if (tipoGraficoIndex == 1)
                                    AdicionaRegistro(itens.get(f));
                            }
                        }

                        AplicaRefresh(posicionaFirst);
                    }
                });
            }
        }).start();
    }

    /**
     * Copies one item into a new dtRegistros row under the column names declared in onCreate.
     */
    private void AdicionaRegistro(Geral.TBuscaAgendaEntregaResultadoItem item) {
        ERPDataTable.ERPDataRow row = dtRegistros.NewRow();

        row.SetValue("ID", item.Id);
        row.SetValue("ID_EMPRESA", item.IdEmpresa);
        row.SetValue("VEICULO", item.Veiculo);
        row.SetValue("PROPOSTA", item.Proposta);
        row.SetValue("NOME_CLIENTE", item.NomeCliente);
        row.SetValue("NOME_VENDEDOR", item.NomeVendedor);
        row.SetValue("SITUACAO_PROPOSTA_STRING", item.SituacaoPropostaString);
        row.SetValue("DES_MODELO", item.DescricaoModelo);
        row.SetValue("CHASSI", item.Chassi);
        // Manufacture year and model year are stored together, joined with a slash.
        row.SetValue("ANO_MODELO", item.AnoFabricacao +"/"+item.AnoModelo);
        row.SetValue("NOVO_USADO", item.NovoUsado);
        row.SetValue("DES_COR", item.DesCor);
        row.SetValue("PLACA", item.Placa);
        row.SetValue("LOCALIZACAO", item.DesLocalizacao);
        row.SetValue("OBSERVACAO", item.Observacao);

        // Delivery dates are parsed from dd/MM/yyyy HH:mm:ss and rewritten as dd/MM HH:mm,
        // dropping the year and seconds; an empty value leaves the column unset.
        if (!Utils.StringEmpty(item.DataEntregaPrevista)) {
            Date dataPrev = app.ut.StringToDate(item.DataEntregaPrevista,"dd/MM/yyyy HH:mm:ss");
            row.SetValue("DTA_ENTREGA_PREVISTA", app.ut.dateToString(dataPrev,"dd/MM HH:mm"));
        }

        if (!Utils.StringEmpty(item.DataEntregaReal)) {
            Date dataReal = app.ut.StringToDate(item.DataEntregaReal,"dd/MM/yyyy HH:mm:ss");
            row.SetValue("DTA_ENTREGA_REAL", app.ut.dateToString(dataReal,"dd/MM HH:mm"));
        }

        dtRegistros.AddRow(row);
    }

    @Override
    protected void onResume() {
        // When a refresh broadcast arrived while the screen was away, refetches the ids currently
        // in itens and asks the refresh to reposition on the selected record. The ids are gathered
        // on a worker thread and AtualizaDados is posted back to the main thread, skipped if the
        // activity is closing.
        super.onResume();

        if (this.dadosPendentes) {
            this.dadosPendentes = false;
            this.posicionaSelecionado = true;

            progress.setVisibility(View.VISIBLE);

            handler2 =new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override public void run() {
                    final ArrayList<String> ids = new ArrayList<>();

                    for(Geral.TBuscaAgendaEntregaResultadoItem item:itens) {
                        ids.add(""+item.Id);
                    }

                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;

                            if (isDestroyed())
                                return;

                            AtualizaDados(ids);
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate and saves the radio group under the same
        // key CarregaConfiguracoes read, so the chosen view mode is restored on the next launch.
        unregisterReceiver(mMessageReceiver);

        ArrayList<Object> lista = new ArrayList<>();
        lista.add(edtTipoGrafico);
        app.GravaConfiguracoes("actListaEntrega",lista);

        super.onDestroy();
    }




}
