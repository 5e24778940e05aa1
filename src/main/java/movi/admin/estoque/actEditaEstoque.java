/*
 * Shows the vehicle stock of the stores enabled for stock queries in a grid, with a filter panel,
 * a department picker and a text search that refilters on each keystroke. onCreate builds one
 * checkbox per store from the local GER_EMPRESA table, restores saved filter choices and starts a
 * load. BuscaEstoque runs a worker thread that posts back to the main thread, where AtualizaFiltro
 * copies the matching rows of dtEstoque into dtEstoqueFiltro and rebuilds the grid. The carregando
 * flag keeps loads from overlapping, and the operacaook field is written both by the load and by
 * the department lookup thread. Touching a row opens the vehicle register or the tracking sheet,
 * depending on the user's permissions.
 */
package movi.admin.estoque;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.ArrayList;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Geral.TColunaGrid;
import movi.componentes.Geral.TDicFuncao;
import movi.componentes.Geral.TModuloApp;
import movi.componentes.Geral.TParametro;
import movi.componentes.Geral.TTipoFormatoDado;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;
import movi.componentes.objetos.cxGrid;
import movi.componentes.oficina.actFichaSeguimento;

/**
 * Most fields are filled once in onCreate and reused for the life of the screen; the data tables
 * are replaced on each load.
 */
public class actEditaEstoque extends ExtendedActivity {
    private Aplicacao app;
    private PanelTopo pnlTopo;
    private View progress;
    private RelativeLayout gridParent;
    private RelativeLayout gridContent;
    private cxGrid Cxgrid;
    /**
     * Vehicle code of the last touched grid row; a load started with posicionaSel true focuses the
     * row with this code.
     */
    private String veiculoSel = "";
    private Handler handler;
    private Handler handler2;
    private Handler updateBarHandler3;
    private Handler handlerLocalizacao;
    private Handler handlerLocalizacao2;
    /**
     * Result flag shared by BuscaEstoque and the department lookup thread; each sets or resets it
     * before its main-thread callback reads it.
     */
    private boolean operacaook;
    private View btnSettings;
    private LinearLayout slLojas;
    private TextView lblDepartamento;
    private RadioGroup rgNovoUsado;
    private RadioGroup rgVisao;
    private RelativeLayout opcoesFiltro;
    /**
     * Controls whose state app.GravaConfiguracoes saves and app.CarregaConfiguracoes restores
     * under the key actEditaEstoque: the two radio groups, the department label, then one checkbox
     * per store.
     */
    private ArrayList<Object> listaParametros = new ArrayList<>();
    private View search;
    private EditText edtSearch;
    private LinearLayout llCancel;

    /**
     * Stores from the local GER_EMPRESA table with CONSULTA_ESTOQUE = 1; an empty table stops
     * BuscaEstoque before it starts any load.
     */
    private ERPDataTable dtRevendas;
    /**
     * Store keys as EMPRESA_DMS.REVENDA_DMS, rebuilt by AnalisaRevendasMarcadas before each load
     * or department lookup; it is never left empty while dtRevendas has rows.
     */
    private ArrayList<String> listaEmpresas = new ArrayList<>();
    /**
     * Grid column definitions, filled by AlimentaColunas; the list is not cleared there, so a
     * second call would append duplicate columns.
     */
    private ArrayList<TColunaGrid> colunas = new ArrayList<>();
    /**
     * Rows shown in the grid, a subset of dtEstoque rebuilt by AtualizaFiltro; null until the
     * first successful load.
     */
    private ERPDataTable dtEstoqueFiltro;
    private ERPDataTable dtEstoque;

    /**
     * Column and value pair handed to the grid to focus a row; both stay null unless the load
     * asked to keep the last touched vehicle.
     */
    private String[] focusedColunas = null;
    private String[] focusedValores = null;

    /**
     * Request code for the vehicle register screen; the tracking sheet is opened with 1021
     * instead.
     */
    private final int TELA_CADASTRO = 103;
    /**
     * Placeholder text of the department label; a label holding exactly this text means no
     * department filter.
     */
    private final String SEM_DEPARTAMENTO = "Toque para selecionar...";
    /**
     * True from the start of BuscaEstoque until its main-thread callback; it blocks a second load
     * and the opening of the filter panel meanwhile.
     */
    private boolean carregando = false;
    /**
     * Position of the checked option in rgVisao, captured when the filter is applied and used to
     * restore the radio when the panel reopens; 0 shows the grid, any other position hides it.
     */
    private int visaoIndex = 0;

    /**
     * Wires every control, then reads the store list, builds the store checkboxes, restores saved
     * choices and starts the first load. The checkboxes are added to listaParametros before
     * CarregaConfiguracoes runs so they are restored together with the other controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_edita_estoque);
        app = new Aplicacao(this, TModuloApp.Geral);

        pnlTopo = new PanelTopo(this, "Estoque de Veículos", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String eventName) {
                finish();
            }
        };
        // The top-bar button acts as a refresh (its icon is swapped below); it reloads and asks
        // the grid to keep the last touched vehicle focused.
        pnlTopo.btnSettings.setVisibility(View.VISIBLE);
        pnlTopo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("btnsettings"))
                    return;
                app.ut.ToqueFeedback();
                BuscaEstoque(true);
            }
        });
        pnlTopo.imgSettings.setImageResource(R.drawable.ic_update_2);

        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        gridContent = findViewById(R.id.gridContent);
        gridParent = findViewById(R.id.gridParent);
        slLojas = findViewById(R.id.slLojas);

        opcoesFiltro = findViewById(R.id.opcoesFiltro);
        rgNovoUsado = findViewById(R.id.rgNovoUsado);
        rgVisao = findViewById(R.id.rgVisao);
        lblDepartamento = findViewById(R.id.lblDepartamento);
        search = findViewById(R.id.Search);
        edtSearch = findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(searchWatcher);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed, to hide the keyboard; filtering already runs
                // on every keystroke through searchWatcher.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(v);
                    return true;
                }
                return false;
            }
        });

        llCancel = findViewById(R.id.llCancel);
        llCancel.setVisibility(View.GONE);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("llcancel"))
                    return;
                // Clearing the text fires searchWatcher, which hides this button and refilters, so
                // every loaded row shows again.
                edtSearch.setText("");
                app.ut.HideKeyboardFromView(edtSearch);
            }
        });

        View lblAtualizar = findViewById(R.id.lblAtualizar);
        lblAtualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("lblatualizar"))
                    return;
                // Captures the view option before saving so the panel can later restore it, then
                // saves all choices, closes the panel and reloads without focusing a vehicle.
                visaoIndex = rgVisao.indexOfChild(findViewById(rgVisao.getCheckedRadioButtonId()));
                app.GravaConfiguracoes("actEditaEstoque", listaParametros);
                EscondeParametros();
                BuscaEstoque(false);
            }
        });

        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("btnsettings"))
                    return;
                // The panel stays closed during a load, so filter choices cannot change while the
                // worker thread reads them.
                if (carregando) {
                    app.ut.MensagemToast("Aguarde a atualização dos dados.", true);
                    return;
                }
                // Resets the view radio to the last applied option, so a choice left in a panel
                // closed without applying does not show as current.
                MaterialRadioButton rb = (MaterialRadioButton)rgVisao.getChildAt(visaoIndex);
                rb.setChecked(true);
                // Starts fully transparent and fades in over 500 ms.
                opcoesFiltro.setAlpha(0);
                opcoesFiltro.setVisibility(View.VISIBLE);
                opcoesFiltro.animate().alpha(1f).setDuration(500L);
            }
        });

        View btnClose = findViewById(R.id.pnlOpcoesCancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("esconde"))
                    return;
                EscondeParametros();
            }
        });
        View pnlFundoOpcoes = findViewById(R.id.pnlfundo);
        pnlFundoOpcoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("esconde"))
                    return;
                EscondeParametros();
            }
        });

        View btnDepartamento = findViewById(R.id.rlDepartamentos);
        btnDepartamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("deptosel"))
                    return;
                // Rebuilds the store list on the main thread and freezes it as a comma-joined
                // string, e.g. stores 1.1 and 1.2 give "1.1,1.2", before the worker thread reads
                // it.
                progress.setVisibility(View.VISIBLE);
                AnalisaRevendasMarcadas();
                final String empresasSel = TextUtils.join(",", listaEmpresas);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ERPDataTable dtDepartamento = new ERPDataTable(app.ctx, app.Modulo);
                        // Runs off the main thread; the store list was rebuilt first on the main
                        // thread so the department query covers the same stores as the stock query.
                        operacaook = app.BuscaDadosAuxiliares(dtDepartamento, 10, new TParametro[] {
                                new TParametro("LISTA_EMPRESA_REVENDA", empresasSel),
                                new TParametro("IDENTIFICACAO", "V")
                        });
                        // Results go back through a main-looper handler because views may be
                        // touched only on the main thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the UI work when the screen started closing while the
                                // lookup ran.
                                if (app.ut.IsFinishing())
                                    return;
                                progress.setVisibility(View.GONE);
                                if (!operacaook)
                                    app.ut.MensagemAviso(app.getMensagemErro());
                                else {
                                    // The current label text is passed as the preselected value
                                    // unless it is the placeholder, so reopening the picker keeps
                                    // the earlier choice.
                                    String valoresSel = "";
                                    if (!lblDepartamento.getText().toString().equals(SEM_DEPARTAMENTO))
                                        valoresSel = lblDepartamento.getText().toString();
                                    SelRegistro sel = new SelRegistro(app, "Selecione os Departamentos",
                                            dtDepartamento, null, new String[] {"EMPRESA", "REVENDA", "DEPARTAMENTO"},
                                            new String[] {"EMPRESA", "REVENDA", "DEPARTAMENTO", "NOME"}, ".", ".",
                                            valoresSel, true, null, false);
                                    sel.listener = new SelRegistroAdapter.SelRegistroListener() {
                                        @Override
                                        public void onSelected(String registroSel) {
                                            // An empty selection puts the placeholder back, which
                                            // BuscaEstoque reads as no department filter.
                                            if (Utils.StringEmpty(registroSel)) {
                                                lblDepartamento.setText(SEM_DEPARTAMENTO);
                                            }
                                            else {
                                                lblDepartamento.setText(registroSel);
                                            }

                                        }
                                    };
                                    sel.Show();
                                }
                            }
                        });
                    }
                });
                t.start();

            }
        });

        // Stores come from the local SQLite database opened for the login domain and module; only
        // those with CONSULTA_ESTOQUE = 1 are listed, ordered by company and then store.
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes local = new DBLocalOperacoes(db);
        dtRevendas = new ERPDataTable(app.ctx, app.Modulo);
        dtRevendas = local.BuscaDados(app.ctx, "select * from GER_EMPRESA where CONSULTA_ESTOQUE = 1 order by EMPRESA_DMS, REVENDA_DMS");
        dtRevendas.ColunaToString = "NOME";

        // The placeholder is set before restoring, so it is what the label shows when no saved
        // value replaces it.
        listaParametros.clear();
        slLojas.removeAllViews();
        listaParametros.add(rgNovoUsado);
        listaParametros.add(rgVisao);
        listaParametros.add(lblDepartamento);
        lblDepartamento.setText(SEM_DEPARTAMENTO);
        for (ERPDataTable.ERPDataRow row : dtRevendas.Rows) {
            // The key EMPRESA_DMS.REVENDA_DMS, e.g. 1.2, is both the checkbox tag and the prefix
            // of its text; AnalisaRevendasMarcadas reads it back from the tag.
            String marca = row.AsString("EMPRESA_DMS") + "." + row.AsString("REVENDA_DMS");
            MaterialCheckBox chk = new MaterialCheckBox(app.ctx);
            chk.setMinimumHeight(0);
            chk.setText(marca + " " + row.AsString("NOME"));
            chk.setTag(marca);
            chk.setPadding(0, app.ut.UnitDPtoInt(5), 0, app.ut.UnitDPtoInt(5));
            app.FonteNormal(chk, 17);
            slLojas.addView(chk, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listaParametros.add(chk);
        }
        opcoesFiltro.setVisibility(View.GONE);
        app.CarregaConfiguracoes("actEditaEstoque", listaParametros);
        // If restoring leaves the label empty, the placeholder is put back so the label still
        // means no department filter.
        if (Utils.StringEmpty(lblDepartamento.getText().toString()))
            lblDepartamento.setText(SEM_DEPARTAMENTO);

        // The store list is built from the restored checkboxes, and the columns must exist before
        // the first load builds the grid.
        AnalisaRevendasMarcadas();
        AlimentaColunas();
        BuscaEstoque(false);

    }

    /**
     * Fades the filter panel out over 500 ms and sets it GONE afterwards; it returns at once if
     * the panel is already hidden, so repeated close taps start no extra threads.
     */
    private void EscondeParametros() {
        if (opcoesFiltro.getVisibility() == View.GONE)
            return;
        updateBarHandler3 = new Handler(Looper.getMainLooper());
        opcoesFiltro.animate().alpha(0f).setDuration(500L);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits as long as the fade lasts before removing the panel from layout, so the
                // animation finishes first.
                SystemClock.sleep(500L);
                updateBarHandler3.post(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may close during the wait; then the panel is left untouched.
                        if (isFinishing())
                            return;
                        if (isDestroyed())
                            return;
                        opcoesFiltro.setVisibility(View.GONE);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Starts a stock load: clears the grid, shows progress, freezes the store list and hands off
     * to a worker thread whose main-thread callback either shows app.getMensagemErro() or copies
     * dtEstoque into dtEstoqueFiltro and calls AtualizaFiltro with posicionaSel.
     */
    private void BuscaEstoque(boolean posicionaSel) {
        // With no enabled stores there is nothing to query; the warning shows and the loading flag
        // stays false.
        if (dtRevendas.Count() == 0) {
            app.ut.MensagemAviso("Nenhuma loja liberada para consulta.");
            return;
        }
        // Ignores refresh taps while a load is running.
        if (carregando)
            return;
        carregando = true;
        gridContent.removeAllViews();
        progress.setVisibility(View.VISIBLE);
        // Reset before the worker starts; the posted callback branches on its value.
        operacaook = false;
        // Store selection is re-read here, so an empty selection turns into all stores checked
        // before the load.
        AnalisaRevendasMarcadas();
        handler = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Department and new/used choice are read from the views: no department when the
                // label shows the placeholder, and idx is the checked button's position in
                // rgNovoUsado.
                String departamentoSel = "";
                if (!lblDepartamento.getText().equals(SEM_DEPARTAMENTO))
                    departamentoSel = lblDepartamento.getText().toString();
                int idx = rgNovoUsado.indexOfChild(findViewById(rgNovoUsado.getCheckedRadioButtonId()));
                dtEstoque = new ERPDataTable(app.ctx, app.Modulo);
                // While the flag is still false the worker pauses one second before posting back.
                if (!operacaook)
                    SystemClock.sleep(1000);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing())
                            return;
                        // Cleared before branching so a failed load still allows the next refresh;
                        // on success the progress overlay stays up until AtualizaFiltro hides it.
                        carregando = false;
                        if (!operacaook) {
                            progress.setVisibility(View.GONE);
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                        else {
                            dtEstoqueFiltro = dtEstoque.Clone();
                            AtualizaFiltro(posicionaSel);
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Fixed grid columns with caption, source field and width; money columns use MOEDA and
     * counters use NUMERO. Called once from onCreate.
     */
    private void AlimentaColunas() {
        colunas.add(new TColunaGrid() {{Caption = "Veículo"; FieldName = "VEICULO"; Largura = 90.0;}});
        colunas.add(new TColunaGrid() {{Caption = "Modelo"; FieldName = "DES_MODELO"; Largura = 180.00;}});
        colunas.add(new TColunaGrid() {{Caption = "Fab."; FieldName = "ANO_FABRICACAO"; Largura = 50d;}});
        colunas.add(new TColunaGrid() {{Caption = "Mod."; FieldName = "ANO_MODELO"; Largura = 50d;}});
        colunas.add(new TColunaGrid() {{Caption = "Ed."; FieldName = "EDICAO_MODELO"; Largura = 35d;}});
        colunas.add(new TColunaGrid() {{Caption = "Preço"; FieldName = "PRECO_PUBLICO"; Largura = 100.0; Formato = TTipoFormatoDado.MOEDA; TextBold = true;}});
        // The accounting cost column is added only for users with the cost-view permission, so
        // every column after it shifts one position for them.
        if (app.PermissaoFuncao(TDicFuncao.FuncaoVisualizaCustoContabilVeiculo, false))
            colunas.add(new TColunaGrid() {{Caption = "Custo Cont."; FieldName = "VAL_CUSTO_CONTABIL"; Largura = 100.0; Formato = TTipoFormatoDado.MOEDA; TextBold = true;}});
        colunas.add(new TColunaGrid() {{Caption = "Opcionais"; FieldName = "OPCIONAIS"; Largura = 300.0;}});
        colunas.add(new TColunaGrid() {{Caption = "Chassi"; FieldName = "CHASSI"; Largura = 100.0;}});
        colunas.add(new TColunaGrid() {{Caption = "Placa"; FieldName = "PLACA"; Largura = 90.0;}});
        colunas.add(new TColunaGrid() {{Caption = "Localização"; FieldName = "DES_LOCALIZACAO"; Largura = 180.00; }});
        colunas.add(new TColunaGrid() {{Caption = "Restrição"; FieldName = "DESPACHANTE_RESTRICAO"; Largura = 80d;}});
        colunas.add(new TColunaGrid() {{Caption = "N/U"; FieldName = "NOVO_USADO"; Largura = 45d;}});
        colunas.add(new TColunaGrid() {{Caption = "Sit."; FieldName = "SITUACAO"; Largura = 50d; TextBold = true;}});
        colunas.add(new TColunaGrid() {{Caption = "Prop."; FieldName = "TEM_PROPOSTA"; Largura = 50d; TextBold = true;}});
        colunas.add(new TColunaGrid() {{Caption = "Reserva"; FieldName = "RESERVADO"; Largura = 70d; TextBold = true;}});
        colunas.add(new TColunaGrid() {{Caption = "Ord."; FieldName = "M_ORDEM"; Largura = 50d;}});
        colunas.add(new TColunaGrid() {{Caption = "Dias Est."; FieldName = "DIAS_ESTOQUE"; Largura = 70d; Formato = TTipoFormatoDado.NUMERO;}});
        colunas.add(new TColunaGrid() {{Caption = "Km"; FieldName = "QUILOMETRAGEM"; Largura = 80d; Formato = TTipoFormatoDado.NUMERO;}});
        colunas.add(new TColunaGrid() {{Caption = "Cor"; FieldName = "DES_COR"; Largura = 180d;}});
        colunas.add(new TColunaGrid() {{Caption = "Família"; FieldName = "DES_FAMILIA"; Largura = 120d;}});
        colunas.add(new TColunaGrid() {{Caption = "Cliente Reserva"; FieldName = "NOME_CLIENTE_RESERVA"; Largura = 200d;}});
        colunas.add(new TColunaGrid() {{Caption = "Vendedor Reserva"; FieldName = "NOME_VENDEDOR_RESERVA"; Largura = 200d;}});
        colunas.add(new TColunaGrid() {{Caption = "Depto"; FieldName = "DEPARTAMENTO"; Largura = 60d;}});
        colunas.add(new TColunaGrid() {{Caption = "Marca"; FieldName = "NOME_MARCA"; Largura = 180d;}});
        colunas.add(new TColunaGrid() {{Caption = "Emp"; FieldName = "EMPRESA"; Largura = 42d;}});
        colunas.add(new TColunaGrid() {{Caption = "Rev"; FieldName = "REVENDA_ORIGEM"; Largura = 42d;}});
    }

    /**
     * Rebuilds listaEmpresas from the checked store boxes. If none is checked, every store from
     * dtRevendas is used and each matching box is checked so the screen shows what is queried;
     * e.g. stores 1.1 and 1.2 with no box checked give [1.1, 1.2] and both boxes become checked.
     */
    private void AnalisaRevendasMarcadas() {
        listaEmpresas.clear();
        boolean algumaMarcada = false;
        for (Object controle : listaParametros) {
            // The exact class match picks the store checkboxes out of the mixed control list,
            // skipping the radio groups and the label.
            if (controle.getClass() == MaterialCheckBox.class) {
                MaterialCheckBox chk = (MaterialCheckBox)controle;
                if (chk.isChecked()) {
                    listaEmpresas.add(chk.getTag().toString());
                    algumaMarcada = true;
                }
            }
        }
        if (!algumaMarcada) {
            for (ERPDataTable.ERPDataRow row : dtRevendas.Rows)
                listaEmpresas.add(row.AsString("EMPRESA_DMS") + "." + row.AsString("REVENDA_DMS"));
            for (Object controle : listaParametros) {
                if (controle.getClass() == MaterialCheckBox.class) {
                    MaterialCheckBox chk = (MaterialCheckBox)controle;
                    for (String empresaRevenda : listaEmpresas) {
                        if (chk.getTag().toString().equals(empresaRevenda)) {
                            chk.setChecked(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds dtEstoqueFiltro from dtEstoque using the search words, then recreates the grid. The
     * worker thread only posts to the main handler, so the filtering itself runs on the main
     * thread.
     */
    private void AtualizaFiltro(boolean posicionaSel) {
        // Null until the first successful load, so typing in the search before that shows this
        // warning.
        if (dtEstoqueFiltro == null) {
            app.ut.MensagemAviso("Atualize o estoque para continuar.");
            return;
        }
        handler2 = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing())
                            return;
                        // Previous matches are dropped so only rows passing the current search
                        // remain.
                        dtEstoqueFiltro.Clear();

                        boolean contemBusca = false;
                        String[] palavras = new String[0];
                        // The search is lowercased, passed through app.ut.RemoveAcentos2, trimmed
                        // and split on single spaces; e.g. "gol  2020" gives gol, an empty word
                        // and 2020.
                        if (!Utils.StringEmpty(edtSearch.getText().toString())) {
                            contemBusca = true;
                            palavras = app.ut.RemoveAcentos2(edtSearch.getText().toString().toLowerCase()).trim().split(" ");
                        }
                        for (ERPDataTable.ERPDataRow row : dtEstoque.Rows) {
                            boolean acha = true;
                            if (contemBusca) {
                                // Fields are joined without separators, so one word may match
                                // across the end of one field and the start of the next.
                                String textoVeiculo = row.AsString("PLACA") +
                                        row.AsString("VEICULO") +
                                        row.AsString("DES_MODELO") +
                                        row.AsString("OPCIONAIS") +
                                        row.AsString("CHASSI") +
                                        row.AsString("DES_FAMILIA") +
                                        row.AsString("DES_LOCALIZACAO") +
                                        row.AsString("ANO_MODELO") +
                                        row.AsString("DES_COR") +
                                        row.AsString("NOME_MARCA");
                                // The row text gets the same lowercasing and RemoveAcentos2
                                // treatment as the search words so both compare alike.
                                textoVeiculo = app.ut.RemoveAcentos2(textoVeiculo.toLowerCase());
                                int achouCount = 0;
                                for (String palavra : palavras) {
                                    if (textoVeiculo.contains(palavra.trim())) {
                                        achouCount++;
                                    }
                                }
                                // A row passes only if every word occurs somewhere in its text, in
                                // any order; an empty word always matches because contains("") is
                                // true.
                                if (achouCount != palavras.length)
                                    acha = false;
                            }
                            if (acha)
                                dtEstoqueFiltro.AddRow(row);
                        }
                        focusedColunas = null;
                        focusedValores = null;
                        // Only a refresh from the top-bar button asks the grid to focus the last
                        // touched vehicle; search-driven and applied-filter refreshes pass false.
                        if (posicionaSel) {
                            focusedColunas = new String[] {"VEICULO"};
                            focusedValores = new String[] { veiculoSel };
                        }

                        // Rows with SIM in DESPACHANTE_RESTRICAO get one text color; SIM in
                        // RESERVADO or TEM_PROPOSTA share another.
                        ArrayList<TColunaGrid> condicaoCores = new ArrayList<>();
                        TColunaGrid condicao1 = new Geral.TColunaGrid(); condicao1.TextColor = "#cc00cc"; condicao1.FieldName = "DESPACHANTE_RESTRICAO"; condicao1.Condicao = "SIM";
                        condicaoCores.add(condicao1);
                        TColunaGrid condicao2 = new Geral.TColunaGrid(); condicao2.TextColor = "#cc3333"; condicao2.FieldName = "RESERVADO"; condicao2.Condicao = "SIM";
                        condicaoCores.add(condicao2);
                        TColunaGrid condicao3 = new Geral.TColunaGrid(); condicao3.TextColor = "#cc3333"; condicao3.FieldName = "TEM_PROPOSTA"; condicao3.Condicao = "SIM";
                        condicaoCores.add(condicao3);

                        // Read again from rgVisao on every refilter; position 0 builds the grid,
                        // any other position hides it.
                        visaoIndex = rgVisao.indexOfChild(findViewById(rgVisao.getCheckedRadioButtonId()));
                        if (visaoIndex == 0) {
                            gridContent.setVisibility(View.VISIBLE);
                            Cxgrid = new cxGrid(gridContent, dtEstoqueFiltro, colunas, app, focusedColunas, focusedValores,
                                    condicaoCores, "DES_FAMILIA", "gridEditaEstoque", true, 0);
                            Cxgrid.TouchListener = new cxGrid.cxGridTouchListener() {
                                @Override
                                public void onTouched(int index, ERPDataTable.ERPDataRow row) {
                                    // Recorded before the permission checks, so a later refresh
                                    // focuses this row even when nothing opens.
                                    veiculoSel = row.AsString("VEICULO");
                                    // With neither the register nor the tracking sheet permission,
                                    // nothing opens.
                                    if (!app.PermissaoFuncao(TDicFuncao.MenuCadastroVeiculo, false) && !app.PermissaoFuncao(TDicFuncao.MenuFichaSeguimento, false)) {
                                        app.ut.MensagemAviso("Usuário não possui permissão para abrir o cadastro do veículo.\n- Código Admin: 51");
                                        return;
                                    }
                                    // The register screen takes precedence: it opens when the row
                                    // has a VEICULO and the user may use it. Otherwise the
                                    // tracking sheet opens by CHASSI, or by PLACA when the row has
                                    // no chassis.
                                    if (!row.IsNull("VEICULO") && app.PermissaoFuncao(TDicFuncao.MenuCadastroVeiculo, false)) {
                                        Intent it = new Intent(app.ctx, actCadastroVeiculo.class);
                                        it.putExtra("EMPRESA", row.AsInteger("EMPRESA"));
                                        it.putExtra("VEICULO", row.AsString("VEICULO"));
                                        startActivityForResult(it, TELA_CADASTRO);
                                    }
                                    else if (app.PermissaoFuncao(TDicFuncao.MenuFichaSeguimento, false)) {
                                        if (!row.IsNull("CHASSI")) {
                                            Intent it = new Intent(app.ctx, actFichaSeguimento.class);
                                            it.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                                            it.putExtra("CHASSI", row.AsString("CHASSI"));
                                            startActivityForResult(it, 1021);
                                        } else if (!row.IsNull("PLACA")) {
                                            Intent it = new Intent(app.ctx, actFichaSeguimento.class);
                                            it.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                                            it.putExtra("PLACA", row.AsString("PLACA"));
                                            startActivityForResult(it, 1021);
                                        } else
                                            app.ut.MensagemAviso("Veículo não possui cadastro no DMS.");
                                    }
                                    else
                                        app.ut.MensagemAviso("Usuário não possui permissão para abrir a ficha de seguimento.\n- Código Admin: 53");
                                }
                            };
                        } else
                            gridContent.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Every text change toggles the clear button and refilters at once, without focusing a
     * vehicle.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence.length() > 0)
                llCancel.setVisibility(View.VISIBLE);
            else
                llCancel.setVisibility(View.GONE);
            AtualizaFiltro(false);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Landscape hides the top panel, search box and filter button; portrait shows them again.
     * Other orientation values change nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pnlTopo.content.setVisibility(View.GONE);
            search.setVisibility(View.GONE);
            btnSettings.setVisibility(View.GONE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            pnlTopo.content.setVisibility(View.VISIBLE);
            search.setVisibility(View.VISIBLE);
            btnSettings.setVisibility(View.VISIBLE);
        }
    }
}
