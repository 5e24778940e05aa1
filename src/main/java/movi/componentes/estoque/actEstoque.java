/*
 * Shows the vehicle stock of the user's stores, as a card list or as a column grid, with local
 * filters on top. onCreate builds one checkbox per store from the local GER_EMPRESA table,
 * restores the saved option state and calls BuscaEstoque. BuscaEstoque fetches on a worker thread
 * into dtEstoqueBusca and then calls AtualizaFiltro. AtualizaFiltro sorts, filters and copies the
 * matching rows into dtEstoqueFiltro, then calls AplicaRefresh to render them. The flag buscando
 * keeps fetches from overlapping, listaParametros holds every view whose state is saved and
 * loaded, and consumer access mode changes the query, the searched text, the matching keys and the
 * screen a tapped vehicle opens.
 */
package movi.componentes.estoque;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.PreLoadingLinearLayoutManager;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;
import movi.componentes.objetos.cxGrid;
import movi.componentes.oficina.actFichaSeguimento;
import movi.componentes.veiculo.EstoqueFiltro;

/**
 * Activity that owns both the fetched and the filtered tables. Every view change happens on the
 * main thread through Handler posts; the worker threads only call the Aplicacao fetch and share
 * methods.
 */
public class actEstoque extends ExtendedActivity {

    /**
     * Built in onCreate from the TIPO_MODULO extra. Every fetch, permission check, message and
     * saved setting goes through it.
     */
    private Aplicacao app;
    private RequestManager glide;

    /**
     * primeiraVez picks the shimmer skeleton over the progress overlay for the first fetch, and
     * AplicaRefresh clears it once content is shown. criandoTela makes the first onResume skip
     * refiltering, because onCreate already started a fetch.
     */
    private boolean primeiraVez = true, criandoTela = true;
    private View progress;
    private View btnSettings;
    private LinearLayout rlSemRegistros;
    private LinearLayout pnlCancel;
    private ExtendedImageView imgCancel;
    private RadioGroup rgVisao, rgFotos;
    private RelativeLayout opcoesFiltro;
    private RelativeLayout gridContent, gridGrid;
    private LinearLayout slLojas;
    private RadioGroup rgNovoUsado;
    private TextView lblDepartamento;
    private TextView lblSituacoes;
    private ERPDataTable dtRevendas;

    /**
     * Set on the main thread before the fetch thread starts, and cleared only in the posted
     * result. While it is true, BuscaEstoque returns at once and the settings panel will not open.
     */
    private boolean buscando = false;

    /**
     * Placeholder text that also acts as the "no filter" marker for both the department label and
     * the situation label. Before a fetch or a picker opens, label text equal to it is turned into
     * an empty string.
     */
    private final String SEM_DEPARTAMENTO = "Toque para selecionar...";

    /**
     * Holds the full result of the last fetch. AtualizaFiltro sorts it in place, so a chosen order
     * stays for later refilters until the next fetch replaces the table.
     */
    private ERPDataTable dtEstoqueBusca;
    /**
     * Rebuilt on every AtualizaFiltro from a cleared clone of dtEstoqueBusca. Its rows are the
     * same row objects as in dtEstoqueBusca, not copies.
     */
    private ERPDataTable dtEstoqueFiltro;

    /**
     * Filter header shown above the list. Its parametros drive AtualizaFiltro, its listeners
     * report the OK button and the show/hide state, and it receives the price, km and year limits
     * from each fetch.
     */
    private EstoqueFiltro tela;

    // objetos genericos (RadioGroup, TextView, CheckBox) cujo estado e gravado nas configuracoes
    private ArrayList<String> listaEmpresas = new ArrayList<>();
    /**
     * Filled in a fixed order in onCreate: rgNovoUsado, rgVisao, rgFotos, lblDepartamento,
     * lblSituacoes, then one checkbox per store row. The same list goes to both
     * CarregaConfiguracoes and GravaConfiguracoes. AnalisaRevendasMarcadas scans it for the store
     * checkboxes.
     */
    private ArrayList<Object> listaParametros = new ArrayList<>();
    /**
     * Taken from the ID_CHAT extra, 0 when absent. It is passed to the share call and to the
     * vehicle register screen. When it is above 0, a successful share shows a toast instead of
     * opening the share sheet.
     */
    private long idChat;
    /**
     * Indexes of the checked radio buttons, or -1 when none is checked. visaoIndex 1 selects the
     * card list (consumer mode always uses it) and any other value selects the grid. fotosIndex 0
     * keeps rows with more than one photo, 1 keeps rows with at most one, and any other value
     * skips the photo test.
     */
    private int visaoIndex = 0, fotosIndex = 0;

    private RecyclerView mRecyclerView;
    private PreLoadingLinearLayoutManager mLayoutManager;
    private ShimmerFrameLayout shimmer;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Grid column definitions. AlimentaColunas appends them once, and every cxGrid built in
     * AplicaRefresh reuses them.
     */
    private ArrayList<Geral.TColunaGrid> colunas = new ArrayList<>();
    /**
     * Stays null in consumer mode, because BuscaEstoqueApp returns only success. AplicaRefresh
     * checks for null before reading PermiteCompartilharVeiculo from it.
     */
    private Geral.TBuscaEstoqueDMSResultado resultadoEstoque;
    /**
     * Set to the VEICULO of the last row touched in the grid view.
     */
    private String veiculoSel = "";
    /**
     * Reset to null before each grid is built, so the new grid starts with no focused row.
     */
    private String[] focusedColunas = null;
    private String[] focusedValores = null;

    private cxGrid Cxgrid;
    private LinearLayout panelCancel;

    /**
     * Written by the worker threads and read in the runnables they post to the main thread. The
     * result only becomes visible after the worker's call has returned.
     */
    private boolean operacaook = false;

    /**
     * Created on the first card-list refresh. Later refreshes swap in its data and notify it
     * instead of building a new adapter.
     */
    private adpEstoque adpEst;

    /**
     * Keys of the vehicles in VEI_INTERESSE that are also in the current fetch result. In consumer
     * mode they are ID_ESTOQUE values written as text; otherwise they are CHAVE values. The
     * adapter gets the same list instance, and its size is shown as the favourites count.
     */
    private ArrayList<String> listaIdInteresse = new ArrayList<>();

    /**
     * Builds the whole screen and wires every listener. It then restores the saved options,
     * settles which stores are checked, prepares the grid columns and starts the first fetch, in
     * that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lay_estoque);
        setStatusBarColor(StatusBarColorStack.BlackTitle);

        Bundle extras = getIntent().getExtras();
        // The caller must supply TIPO_MODULO as an ordinal of Geral.TModuloApp, because it indexes
        // values() directly.
        int tipoModulo = extras.getInt("TIPO_MODULO");
        idChat = extras.getLong("ID_CHAT", 0);

        this.app = new Aplicacao(this, Geral.TModuloApp.values()[tipoModulo]);
        this.glide = Glide.with(app.ctx);

        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setEnabled(true);
        // Pull-to-refresh refetches from the source. BuscaEstoque ignores the pull while a fetch
        // is running, and its result handler stops the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                app.ut.ToqueFeedback();
                BuscaEstoque();


            }
        });

        // Back button shown while the first load runs. BuscaEstoque's result handler hides it.
        panelCancel = findViewById(R.id.panelCancel);
        panelCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("voltar")) return;
                finish();
            }
        });
        panelCancel.setVisibility(View.VISIBLE);

        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        rlSemRegistros = findViewById(R.id.layEstoqueRlSemRegistros);
        rlSemRegistros.setVisibility(View.GONE);

        // Dim overlay behind the filter header. It starts gone and fully transparent so the fade
        // to 0.4 in showListener begins from nothing. Tapping it asks tela to toggle its filter.
        pnlCancel = findViewById(R.id.pnlCancel);
        pnlCancel.setVisibility(View.GONE);
        pnlCancel.setAlpha(0.0f);
        pnlCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("pnlCancel")) return;

                tela.EscondeMostraFiltro();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerListaEstoque);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new PreLoadingLinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Value handed to PreLoadingLinearLayoutManager.setPages for preloading the card list.
        int preload = 5;
        mLayoutManager.setPages(preload);

        shimmer = findViewById(R.id.shimmer);
        // Hides two elements of the shimmer skeleton that have no counterpart on this screen.
        shimmer.findViewById(R.id.slAdmin1).setVisibility(View.GONE);
        shimmer.findViewById(R.id.slShare).setVisibility(View.GONE);

        gridContent = findViewById(R.id.gridContent);

        imgCancel = findViewById(R.id.imgCancel);

        rgVisao = findViewById(R.id.rgVisao);
        rgFotos = findViewById(R.id.rgFotos);

        // Parametros atualizar
        opcoesFiltro = findViewById(R.id.opcoesFiltro);

        slLojas = findViewById(R.id.slLojas);

        rgNovoUsado = findViewById(R.id.rgNovoUsado);

        lblDepartamento = findViewById(R.id.lblDepartamento);

        gridGrid = findViewById(R.id.gridGrid);

        lblSituacoes = findViewById(R.id.lblSituacoes);

        btnSettings = findViewById(R.id.btnSettings);
        // Opens the options panel, but not while a fetch is running. The radio groups are first
        // reset to the last applied visaoIndex and fotosIndex, so choices left unapplied on an
        // earlier open are discarded. Store checkboxes are not reset, so BuscaEstoque still reads
        // whatever boxes were left checked.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!app.ValidClick("btnsettings")) return;

                if (buscando) {
                    app.ut.MensagemToast("Aguarde a atualização dos dados.", true);
                    return;
                }

                MaterialRadioButton rb = (MaterialRadioButton) rgVisao.getChildAt(visaoIndex);
                rb.setChecked(true);

                MaterialRadioButton rbfotos = (MaterialRadioButton) rgFotos.getChildAt(fotosIndex);
                rbfotos.setChecked(true);

                opcoesFiltro.setAlpha(0.0f);
                opcoesFiltro.setVisibility(View.VISIBLE);
                opcoesFiltro.animate().alpha(1.0f).setDuration(500);

            }
        });

        // Closing through this button or the background (below) only hides the panel. Nothing is
        // saved or fetched; that happens only through btnAtualizar.
        View btncancel = findViewById(R.id.pnlOpcoesCancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("esconde")) return;

                EscondeParametros();
            }
        });

        View btnfundo = findViewById(R.id.pnlfundo);
        btnfundo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("esconde")) return;

                EscondeParametros();
            }
        });

        // Loads the situation list through app.Relatorios on a worker thread with a single report
        // item of code 30. It then opens a multi-select picker keyed by SITUACAO. The current
        // label text is the preselection unless it is the placeholder, and an empty choice puts
        // the placeholder back.
        View btnSitucoes = findViewById(R.id.rlSituacoes);
        btnSitucoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!app.ValidClick("situacoes")) return;

                progress.setVisibility(View.VISIBLE);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);

                        int codigo = 30;
                        final Geral.TRelatoriosItem item = new Geral.TRelatoriosItem();
                        item.Codigo = codigo;
                        operacaook = app.Relatorios(new Geral.TRelatoriosItem[] { item }, new ERPDataTable[] { dt });

                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            public void run() {

                                progress.setVisibility(View.GONE);

                                if (!operacaook) app.ut.MensagemAviso(app.getMensagemErro());
                                else {

                                    String departamento = "";
                                    if (!lblSituacoes.getText().toString().equals(SEM_DEPARTAMENTO))
                                        departamento = lblSituacoes.getText().toString();

                                    SelRegistro sel = new SelRegistro(app, "Selecione as situações", dt, null, new String[] {"SITUACAO"}, new String[] {"SITUACAO", "DES_SITUACAO"}, ".", ".", departamento, true, null, false);
                                    sel.listener = new SelRegistroAdapter.SelRegistroListener() {
                                        @Override
                                        public void onSelected(String codigo) {

                                            if (Utils.StringEmpty(codigo))
                                                lblSituacoes.setText(SEM_DEPARTAMENTO);
                                            else
                                                lblSituacoes.setText(codigo);

                                        }

                                    };
                                    sel.Show();
                                }

                            }
                        });

                    }
                });
                thread.start();


            }
        });

        // Loads the departments of the checked stores. AnalisaRevendasMarcadas runs first on the
        // main thread, so default stores may be checked here. Stores 1.2 and 1.3 are joined as
        // "1.2,1.3" and sent as LISTA_EMPRESA_REVENDA with IDENTIFICACAO "V" to
        // BuscaDadosAuxiliares code 10. The picker keys each choice by EMPRESA, REVENDA and
        // DEPARTAMENTO.
        View btnDepto = findViewById(R.id.rlDepartamentos);
        btnDepto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("deptosel")) return;

                progress.setVisibility(View.VISIBLE);

                AnalisaRevendasMarcadas();
                final String empresasDepto = TextUtils.join(",", listaEmpresas);

                Thread thread = new Thread(new Runnable() {
                    public void run() {

                        final ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);

                        boolean operacaook = app.BuscaDadosAuxiliares(dt, 10, new Geral.TParametro[] {new Geral.TParametro("LISTA_EMPRESA_REVENDA", empresasDepto), new Geral.TParametro("IDENTIFICACAO", "V")});

                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            public void run() {

                                // The result is dropped if the activity is finishing, before any
                                // view is touched.
                                if (app.ut.IsFinishing()) return;

                                progress.setVisibility(View.GONE);

                                if (!operacaook) app.ut.MensagemAviso(app.getMensagemErro());
                                else {

                                    String departamento = "";
                                    if (!lblDepartamento.getText().toString().equals(SEM_DEPARTAMENTO))
                                        departamento = lblDepartamento.getText().toString();

                                    SelRegistro sel = new SelRegistro(app, "Selecione os Departamentos", dt, null, new String[] {"EMPRESA", "REVENDA", "DEPARTAMENTO"}, new String[] {"EMPRESA", "REVENDA", "DEPARTAMENTO", "NOME"}, ".", ".", departamento, true, null, false);
                                    sel.listener = new SelRegistroAdapter.SelRegistroListener() {
                                        @Override
                                        public void onSelected(String codigo) {

                                            if (Utils.StringEmpty(codigo))
                                                lblDepartamento.setText(SEM_DEPARTAMENTO);
                                            else
                                                lblDepartamento.setText(codigo);

                                        }

                                    };
                                    sel.Show();
                                }

                            }
                        });

                    }
                });
                thread.start();

            }
        });

        // Applies the options panel. The indexes are read before saving so the saved state and the
        // next filter agree. The state of every view in listaParametros is then saved, the panel
        // hides and a full fetch runs with the new stores, type, department and situation.
        View btnatualizar = findViewById(R.id.btnAtualizar);
        btnatualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("lblatualizar")) return;

                visaoIndex = rgVisao.indexOfChild(findViewById(rgVisao.getCheckedRadioButtonId()));
                fotosIndex = rgFotos.indexOfChild(findViewById(rgFotos.getCheckedRadioButtonId()));

                app.GravaConfiguracoes("actEstoque", listaParametros);

                EscondeParametros();
                BuscaEstoque();
            }
        });

        int statusBar = app.ut.getStatusBarHeight();
        int bottomBar = app.ut.UnitDPtoInt(50);

        // Leaves room for the status bar at the top and 50dp at the bottom of the loading
        // skeleton.
        shimmer.setPadding(0, statusBar, 0, bottomBar);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgCancel.getLayoutParams();
        // Puts the close icon 10dp below the status bar and 20dp from the right edge.
        params.setMargins(0, statusBar + app.ut.UnitDPtoInt(10), app.ut.UnitDPtoInt(20), 0);



        // Opens the local database for this login domain and module. It supplies the store list
        // here and the interest list in AtualizaFiltro.
        DataBase database = DataBase.getInstance(this, app.configApp.DominioLogin, app.Modulo);
        SQLiteDatabase db;

        db = database.getWritableDatabase();

        DBLocalOperacoes LC = new DBLocalOperacoes(db);

        // Consumers cannot open the options panel and see only stores with VISIVEL_CLIENTE = 1.
        // Other users see stores with CONSULTA_ESTOQUE = 1, ordered by the EMPRESA_DMS and
        // REVENDA_DMS codes.
        if (app.Configuracoes.AcessoConsumidor) {
            btnSettings.setVisibility(View.GONE);
            dtRevendas = LC.BuscaDados(app.ctx, "select * from GER_EMPRESA where VISIVEL_CLIENTE = 1");
        } else {
            btnSettings.setVisibility(View.VISIBLE);
            dtRevendas = LC.BuscaDados(app.ctx, "select * from GER_EMPRESA where CONSULTA_ESTOQUE = 1 order by EMPRESA_DMS, REVENDA_DMS");
        }

        dtRevendas.ColunaToString = "NOME";

        this.tela = new EstoqueFiltro(app);
        // The filter header's OK only refilters the rows already fetched, with the list scrolled
        // back to the top. It is skipped while tela reports atualizando.
        tela.listener = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object dados, String parametro) {

                if (tela.atualizando) return;
                AtualizaFiltro(true);

            }
        };
        // cancel == 1 fades the dim overlay up to 0.4 alpha. Otherwise it fades to 0 and then
        // hides. The end listener removes itself first, because a ViewPropertyAnimator keeps its
        // listener across later animate() calls, and a stale one would hide the overlay after the
        // next fade-in.
        tela.showListener = new Constantes.DataSelectedInteger() {
            @Override
            public void onSelected(int cancel, String parametro) {
                if (cancel == 1) {
                    pnlCancel.setVisibility(View.VISIBLE);
                    pnlCancel.animate()
                            .alpha(0.4f)
                            .setDuration(200);
                } else {
                    pnlCancel.animate()
                            .alpha(0.0f)
                            .setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    pnlCancel.animate().setListener(null);
                                    pnlCancel.setVisibility(View.GONE);
                                }
                            });
                }


            }
        };

        // Measures the filter header. The list, the empty-state panel, the grid and the refresh
        // spinner are all offset by its height, because the header is added on top of them inside
        // gridContent.
        tela.content.measure(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);

        final int height = tela.content.getMeasuredHeight();

        // Bottom padding of 8dp in consumer mode, otherwise 115dp.
        int bottom = app.ut.UnitDPtoInt(8);
        if (!app.Configuracoes.AcessoConsumidor){
            bottom = app.ut.UnitDPtoInt(115);
        }

        mRecyclerView.setPadding(0, height, 0, bottom);
        swipeRefresh.setProgressViewOffset(false, height, height + 100);

        RelativeLayout.LayoutParams paramsBtns = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gridContent.addView(tela.content, paramsBtns);

        rlSemRegistros.setPadding(0, height, 0, 0);
        gridGrid.setPadding(0, height + app.ut.UnitDPtoInt(5), 0, 0);

        // Rebuilt from scratch so each entry keeps its fixed place in the save/load order.
        listaParametros.clear();

        // slLojas
        slLojas.removeAllViews();

        listaParametros.add(rgNovoUsado);
        listaParametros.add(rgVisao);
        listaParametros.add(rgFotos);

        listaParametros.add(lblDepartamento);
        lblDepartamento.setText(SEM_DEPARTAMENTO);

        listaParametros.add(lblSituacoes);
        lblSituacoes.setText(SEM_DEPARTAMENTO);

        // Each store row becomes a checkbox tagged "EMPRESA_DMS.REVENDA_DMS". Company 1 with store
        // 3 gets the tag "1.3" and the text "1.3 " plus the store NOME. The tag is what
        // AnalisaRevendasMarcadas collects for the fetch.
        for (ERPDataTable.ERPDataRow dr : dtRevendas.Rows) {

            String empresarevenda = dr.AsString("EMPRESA_DMS") + "." + dr.AsString("REVENDA_DMS");

            MaterialCheckBox checkBox = new MaterialCheckBox(app.ctx);
            checkBox.setMinimumHeight(0);
            checkBox.setText(empresarevenda + " " + dr.AsString("NOME"));
            checkBox.setTag(empresarevenda);
            checkBox.setPadding(0, app.ut.UnitDPtoInt(5), 0, app.ut.UnitDPtoInt(5));
            app.FonteNormal(checkBox, 17);

            slLojas.addView(checkBox, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            listaParametros.add(checkBox);

        }

        // oculta painel de opcoes
        opcoesFiltro.setVisibility(View.GONE);


        // Runs after every view is in listaParametros and the placeholders are set, so saved state
        // replaces the defaults. A label that comes back empty is set to the placeholder again.
        app.CarregaConfiguracoes("actEstoque", listaParametros);

        if (Utils.StringEmpty(lblDepartamento.getText().toString()))
            lblDepartamento.setText(SEM_DEPARTAMENTO);

        if (Utils.StringEmpty(lblSituacoes.getText().toString()))
            lblSituacoes.setText(SEM_DEPARTAMENTO);

        // Settles which stores are checked before the first fetch. The columns are built before
        // any grid can exist.
        AnalisaRevendasMarcadas();

        AlimentaColunas();

        BuscaEstoque();

    }

    /**
     * No-op when the panel is already gone. Otherwise it fades the panel out over 500 ms, and a
     * worker sleeps the same 500 ms before posting the hide, so the view turns GONE after the fade
     * ends. The post is skipped if the activity is finishing.
     */
    private void EscondeParametros() {

        if (opcoesFiltro.getVisibility() == View.GONE) return;

        opcoesFiltro.animate().alpha(0.0f).setDuration(500);

        Thread thread = new Thread(new Runnable() {
            public void run() {

                SystemClock.sleep(500);
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    public void run() {

                        if (app.ut.IsFinishing()) return;

                        opcoesFiltro.setVisibility(View.GONE);

                    }

                });

            }

        });

        thread.start();

    }

    /**
     * Rebuilds listaEmpresas from the checked store boxes. The exact class check means only
     * MaterialCheckBox instances count. If none is checked, it falls back to the rows whose ID
     * equals IdEmpresaPadrao, and if that finds nothing, to every store. It then checks the boxes
     * of the chosen stores so the panel matches. Example: stores 1.1, 1.2 and 1.3, none checked,
     * with the default ID on the 1.2 row, gives ["1.2"] and a checked 1.2 box.
     */
    private void AnalisaRevendasMarcadas () {

        listaEmpresas.clear();

        boolean marcada = false;

        for (Object obj : listaParametros) {

            if (obj.getClass().equals(MaterialCheckBox.class)) {
                MaterialCheckBox cb = (MaterialCheckBox) obj;
                if (cb.isChecked()) {

                    listaEmpresas.add(cb.getTag().toString());
                    marcada = true;

                }
            }
        }

        // se nao tem nenhuma marcada, marca a padrão
        if (!marcada) {

            for (ERPDataTable.ERPDataRow dr : dtRevendas.Rows)
                if (dr.AsInteger("ID") == app.Configuracoes.IdEmpresaPadrao) {
                    String empresarevenda = dr.AsString("EMPRESA_DMS") + "." + dr.AsString("REVENDA_DMS");

                    listaEmpresas.add(empresarevenda);
                    marcada = true;
                }

            // Se nao tem nenhuma ainda, adiciona todas
            if (!marcada)
                for (ERPDataTable.ERPDataRow dr : dtRevendas.Rows) {
                    String empresarevenda = dr.AsString("EMPRESA_DMS") + "." + dr.AsString("REVENDA_DMS");
                    listaEmpresas.add(empresarevenda);
                }

            for (Object obj : listaParametros) {

                if (obj.getClass().equals(MaterialCheckBox.class)) {

                    MaterialCheckBox cb = (MaterialCheckBox) obj;

                    for (String s : listaEmpresas) {

                        if (cb.getTag().toString().equals(s)) {
                            cb.setChecked(true);
                            break;
                        }

                    }
                }
            }
        }
    }

    /**
     * Appends the grid columns in display order, with Largura as each width. The list is never
     * cleared, so this must run only once, as onCreate does. The grid gets 26 columns, or 27 when
     * the user may see the accounting cost.
     */
    private void AlimentaColunas () {

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Veículo";
            FieldName = "VEICULO";
            Largura = 90;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Modelo";
            FieldName = "DES_MODELO";
            Largura = 180;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Fab.";
            FieldName = "ANO_FABRICACAO";
            Largura = 50;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Mod.";
            FieldName = "ANO_MODELO";
            Largura = 50;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Ed.";
            FieldName = "EDICAO_MODELO";
            Largura = 35;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Preço";
            FieldName = "PRECO_PUBLICO";
            Largura = 100;
            Formato = Geral.TTipoFormatoDado.MOEDA;
            TextBold = true;
        }});

        // custo contabil apenas com permissao
        if (app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaCustoContabilVeiculo, false)) {
            colunas.add(new Geral.TColunaGrid() {{
                Caption = "Custo Cont.";
                FieldName = "VAL_CUSTO_CONTABIL";
                Largura = 100;
                Formato = Geral.TTipoFormatoDado.MOEDA;
                TextBold = true;
            }});
        }

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Opcionais";
            FieldName = "OPCIONAIS";
            Largura = 300;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Chassi";
            FieldName = "CHASSI";
            Largura = 100;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Placa";
            FieldName = "PLACA";
            Largura = 90;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Localização";
            FieldName = "DES_LOCALIZACAO";
            Largura = 180;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Restrição";
            FieldName = "DESPACHANTE_RESTRICAO";
            Largura = 80;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "N/U";
            FieldName = "NOVO_USADO";
            Largura = 45;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Sit.";
            FieldName = "SITUACAO";
            Largura = 50;
            TextBold = true;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Prop.";
            FieldName = "TEM_PROPOSTA";
            Largura = 50;
            TextBold = true;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Reserva";
            FieldName = "RESERVADO";
            Largura = 70;
            TextBold = true;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Ord.";
            FieldName = "M_ORDEM";
            Largura = 50;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Dias Est.";
            FieldName = "DIAS_ESTOQUE";
            Largura = 70;
            Formato = Geral.TTipoFormatoDado.NUMERO;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Km";
            FieldName = "QUILOMETRAGEM";
            Largura = 80;
            Formato = Geral.TTipoFormatoDado.NUMERO;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Cor";
            FieldName = "DES_COR";
            Largura = 180;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Família";
            FieldName = "DES_FAMILIA";
            Largura = 120;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Cliente Reserva";
            FieldName = "NOME_CLIENTE_RESERVA";
            Largura = 200;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Vendedor Reserva";
            FieldName = "NOME_VENDEDOR_RESERVA";
            Largura = 200;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Depto";
            FieldName = "DEPARTAMENTO";
            Largura = 60;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Marca";
            FieldName = "NOME_MARCA";
            Largura = 180;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Emp";
            FieldName = "EMPRESA";
            Largura = 42;
        }});

        colunas.add(new Geral.TColunaGrid() {{
            Caption = "Rev";
            FieldName = "REVENDA_ORIGEM";
            Largura = 42;
        }});

    }

    /**
     * Needs dtEstoqueFiltro to be built, so it runs only from AplicaRefresh. An empty result shows
     * the no-records panel, and the filtered count goes to the header.
     */
    private void AtualizaQuantidade () {

        // Verifica se tem registros
        if (dtEstoqueFiltro.Count() > 0) rlSemRegistros.setVisibility(View.GONE);
        else rlSemRegistros.setVisibility(View.VISIBLE);

        tela.AtualizaQtdFiltrado(dtEstoqueFiltro.Count());

    }

    /**
     * Starts a full fetch. It stops with a warning when no store is available and returns silently
     * when a fetch is already running. The first fetch hides gridContent behind the shimmer
     * skeleton; later fetches show the progress overlay over the current list.
     */
    private void BuscaEstoque () {

        if (dtRevendas.Count() == 0) {
            app.ut.MensagemAviso("Nenhuma loja liberada para consulta.");
            return;
        }

        if (buscando) return;
        buscando = true;

        if (primeiraVez) {
            shimmer.setVisibility(View.VISIBLE);
            gridContent.setVisibility(View.GONE);
        } else progress.setVisibility(View.VISIBLE);

        // atualiza a lista de lojas marcadas antes da busca
        AnalisaRevendasMarcadas();
        // Joined on the main thread before the thread starts, so the worker gets a fixed text and
        // never reads listaEmpresas.
        final String empresasBusca = TextUtils.join(",", listaEmpresas);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (app.Configuracoes.AcessoConsumidor) {
                    dtEstoqueBusca = new ERPDataTable(app.ctx, app.Modulo);
                    operacaook = app.BuscaEstoqueApp(dtEstoqueBusca);
                } else {

                    // Outside consumer mode, the fetch is narrowed by department, situation,
                    // new/used type and the checked stores. Labels that still hold the placeholder
                    // count as no filter.
                    String departamento = "";
                    if (!lblDepartamento.getText().equals(SEM_DEPARTAMENTO))
                        departamento = lblDepartamento.getText().toString();

                    String situacao = "";
                    if (!lblSituacoes.getText().equals(SEM_DEPARTAMENTO))
                        situacao = lblSituacoes.getText().toString();

                    // The first radio button sends "N", the second sends "U", and any other index,
                    // including -1 when none is checked, sends an empty type.
                    int tipo = rgNovoUsado.indexOfChild(findViewById(rgNovoUsado.getCheckedRadioButtonId()));
                    String nvusado = "";
                    if (tipo == 1) nvusado = "U";
                    else if (tipo == 0) nvusado = "N";

                    dtEstoqueBusca = new ERPDataTable(app.ctx, app.Modulo);

                    // The store list text is converted by BuscaListaIdEmpresa before the fetch.
                    // Extra custom fields are loaded into the same table only when the fetch did
                    // not fail.
                    resultadoEstoque = app.BuscaEstoqueDMS(dtEstoqueBusca, app.BuscaListaIdEmpresa(empresasBusca), nvusado, departamento, situacao);
                    operacaook = !resultadoEstoque.Erro;

                    // Busca campos personalizados
                    if (!resultadoEstoque.Erro) {

                        // baixa os campos adicionais
                        app.BuscaDadosFinaliza(resultadoEstoque.GrupoCampos, new ERPDataTable[] { dtEstoqueBusca }, resultadoEstoque.ListaDados);

                    } else {
                        // On failure, the message is stored in app for the main thread to show,
                        // and the worker waits one second before posting.
                        app.setMensagemErro(resultadoEstoque.MensagemErro);
                        SystemClock.sleep(1000);
                    }

                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    public void run() {

                        if (app.ut.IsFinishing()) return;

                        // Cleared before anything else, so a failed fetch does not leave the
                        // screen blocked. A failed fetch closes the screen after the toast.
                        buscando = false;
                        swipeRefresh.setRefreshing(false);
                        panelCancel.setVisibility(View.GONE);

                        if (!operacaook) {
                            app.ut.MensagemToast(app.getMensagemErro(), false);
                            finish();
                        } else {

                            // zera as variaveis para calcular os maiores valores
                            double MaiorPreco = 0.0;
                            long MaiorKM = 0;
                            // The limits for the filter header come from the fetched rows. Price
                            // and km start at 0 and only go up. The oldest model year starts one
                            // past the current year, so every real ANO_MODELO lowers it. With no
                            // rows the header gets 0, 0 and the current year plus one.
                            int MenorAno = app.ut.YearOf(app.ut.DataAtual()) + 1;

                            for (ERPDataTable.ERPDataRow dr : dtEstoqueBusca.Rows) {

                                if (dr.AsFloat("PRECO_PUBLICO") > MaiorPreco)
                                    MaiorPreco = dr.AsFloat("PRECO_PUBLICO");

                                if (dr.AsLong("QUILOMETRAGEM") > MaiorKM)
                                    MaiorKM = dr.AsLong("QUILOMETRAGEM");

                                if (dr.AsInteger("ANO_MODELO") < MenorAno)
                                    MenorAno = dr.AsInteger("ANO_MODELO");

                            }

                            tela.MaiorPreco = MaiorPreco;
                            tela.MaiorKm = MaiorKM;
                            tela.MenorAno = MenorAno;
                            // The header is updated before the refilter so its limits match the
                            // new data.
                            tela.Atualiza();

                            // aplica o filtro sobre os dados buscados
                            AtualizaFiltro(true);

                        }

                    }

                });

            }
        });
        thread.start();

    }

    /**
     * Rebuilds dtEstoqueFiltro from dtEstoqueBusca and renders it. It does nothing before the
     * first fetch has finished. The worker thread only posts the work, so sorting, filtering and
     * rendering all run on the main thread after the current message. posicionaPrimeiro decides
     * whether the list scrolls back to the top.
     */
    private void AtualizaFiltro (final boolean posicionaPrimeiro) {

        if (dtEstoqueBusca == null) return;

        final Handler handler = new Handler(Looper.getMainLooper());

        Thread thread = new Thread(new Runnable() {
            public void run() {

                handler.post(new Runnable() {

                    public void run() {

                        if (app.ut.IsFinishing()) return;

                        // Reads the radio groups as they are now, including a panel closed without
                        // applying.
                        visaoIndex = rgVisao.indexOfChild(findViewById(rgVisao.getCheckedRadioButtonId()));
                        fotosIndex = rgFotos.indexOfChild(findViewById(rgFotos.getCheckedRadioButtonId()));

                        listaIdInteresse.clear();

                        // tabela filtrada com a mesma estrutura, inicialmente vazia
                        dtEstoqueFiltro = dtEstoqueBusca.Clone();
                        dtEstoqueFiltro.Clear();

                        if (dtEstoqueBusca.Count() > 0) {

                            // Sorts dtEstoqueBusca in place by the header's order code: "0"
                            // ORDENACAO ascending, "1" price ascending, "2" price descending, "3"
                            // brand, family, model and km, "4" newest model year first, "5" km
                            // ascending, "6" days in stock ascending. An empty or other code keeps
                            // the current order.
                            if (!Utils.StringEmpty(tela.parametros.Ordenacao)) {

                                if (tela.parametros.Ordenacao.equals("0")) {
                                    Geral.TColuna coluna = new Geral.TColuna();
                                    coluna.Nome = "ORDENACAO";
                                    coluna.OrdenacaoAscendente = true;
                                    dtEstoqueBusca.SortColumnName(new Geral.TColuna[] { coluna });
                                }

                                if (tela.parametros.Ordenacao.equals("1")) {
                                    Geral.TColuna coluna = new Geral.TColuna();
                                    coluna.Nome = "PRECO_PUBLICO";
                                    coluna.OrdenacaoAscendente = true;
                                    dtEstoqueBusca.SortColumnName(new Geral.TColuna[] { coluna });
                                }

                                if (tela.parametros.Ordenacao.equals("2")) {
                                    Geral.TColuna coluna = new Geral.TColuna();
                                    coluna.Nome = "PRECO_PUBLICO";
                                    coluna.OrdenacaoAscendente = false;
                                    dtEstoqueBusca.SortColumnName(new Geral.TColuna[] { coluna });
                                }

                                if (tela.parametros.Ordenacao.equals("3")) {
                                    Geral.TColuna coluna = new Geral.TColuna();
                                    coluna.Nome = "NOME_MARCA";
                                    coluna.OrdenacaoAscendente = true;
                                    Geral.TColuna coluna1 = new Geral.TColuna();
                                    coluna1.Nome = "DES_FAMILIA";
                                    coluna1.OrdenacaoAscendente = true;
                                    Geral.TColuna coluna2 = new Geral.TColuna();
                                    coluna2.Nome = "DES_MODELO";
                                    coluna2.OrdenacaoAscendente = true;
                                    Geral.TColuna coluna3 = new Geral.TColuna();
                                    coluna3.Nome = "QUILOMETRAGEM";
                                    coluna3.OrdenacaoAscendente = true;
                                    dtEstoqueBusca.SortColumnName(new Geral.TColuna[] { coluna, coluna1, coluna2, coluna3 });
                                }

                                if (tela.parametros.Ordenacao.equals("4")) {
                                    Geral.TColuna coluna = new Geral.TColuna();
                                    coluna.Nome = "ANO_MODELO";
                                    coluna.OrdenacaoAscendente = false;
                                    dtEstoqueBusca.SortColumnName(new Geral.TColuna[] { coluna });
                                }

                                if (tela.parametros.Ordenacao.equals("5")) {
                                    Geral.TColuna coluna = new Geral.TColuna();
                                    coluna.Nome = "QUILOMETRAGEM";
                                    coluna.OrdenacaoAscendente = true;
                                    dtEstoqueBusca.SortColumnName(new Geral.TColuna[] { coluna });
                                }

                                if (tela.parametros.Ordenacao.equals("6")) {
                                    Geral.TColuna coluna = new Geral.TColuna();
                                    coluna.Nome = "DIAS_ESTOQUE";
                                    coluna.OrdenacaoAscendente = true;
                                    dtEstoqueBusca.SortColumnName(new Geral.TColuna[] { coluna });
                                }

                            }

                            DataBase database = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo);
                            SQLiteDatabase db = database.getWritableDatabase();
                            DBLocalOperacoes LC = new DBLocalOperacoes(db);

                            // VEI_INTERESSE is read again on every refilter, so interest changes
                            // made in GravaInteresse show up in both the favourites count and the
                            // Favoritos filter.
                            ERPDataTable dtInteresses = LC.BuscaDados(app.ctx, "select * from VEI_INTERESSE");

                            // interesses que estao presentes no estoque buscado
                            for (ERPDataTable.ERPDataRow dr : dtInteresses.Rows) {

                                if (app.Configuracoes.AcessoConsumidor) {
                                    if (dtEstoqueBusca.ContainsLong(new String[]{"ID_VEICULO"}, new Long[]{dr.AsLong("ID_ESTOQUE")}))
                                        listaIdInteresse.add(dr.AsLong("ID_ESTOQUE") + "");
                                } else {
                                    if (dtEstoqueBusca.Contains(new String[]{"CHAVE_VEICULO"}, new String[]{dr.AsString("CHAVE")}))
                                        listaIdInteresse.add(dr.AsString("CHAVE"));
                                }

                            }

                            for (ERPDataTable.ERPDataRow dr : dtEstoqueBusca.Rows) {

                                boolean passou = true;

                                // Text search splits the lowercase, accent-free query on single
                                // spaces, and every term must appear somewhere in the joined
                                // fields. "gol 2015" passes only a row containing both "gol" and
                                // "2015". A double space yields an empty term, which any row
                                // contains.
                                if (!Utils.StringEmpty(tela.parametros.Descricao)) {

                                    String[] arrF = app.ut.RemoveAcentos2(tela.parametros.Descricao.toLowerCase()).trim().split(" ");

                                    // The hyphen is removed from the plate so "abc1234" finds
                                    // "ABC-1234". A row without a plate skips the replace.
                                    String placa = dr.AsString("PLACA");
                                    if (!Utils.StringEmpty(placa)) // pode ter algum cara sem a placa escrita no DMS
                                        placa = placa.replace("-", "");

                                    String s = "";

                                    // The two modes search different sets of fields. Only the
                                    // non-consumer text includes DES_LOCALIZACAO, and a term may
                                    // match across field boundaries because the fields are joined
                                    // with spaces.
                                    if (app.Configuracoes.AcessoConsumidor)
                                        s = dr.AsString("VEICULO") + " " + dr.AsString("DES_MODELO") + " " + dr.AsString("ANO_FABRICACAO") + " " + dr.AsString("ANO_MODELO") + " " + dr.AsString("DES_COR") + " " + dr.AsString("CHASSI") + " " + dr.AsString("OPCIONAIS") + " " + dr.AsString("DES_COMBUSTIVEL") + " " + dr.AsString("CAMBIO") + " " + dr.AsString("DES_FAMILIA") + " " + dr.AsString("NOME_MARCA") + " " + dr.AsString("MODELO") + " " + placa;
                                    else
                                        s = placa + " " + dr.AsString("VEICULO") + " " + dr.AsString("ANO_FABRICACAO") + " " + dr.AsString("ANO_MODELO") + " " + dr.AsString("DES_MODELO") + " " + dr.AsString("OPCIONAIS") + " " + dr.AsString("CHASSI") + " " + dr.AsString("MODELO") + " " + dr.AsString("DES_COMBUSTIVEL") + " " + dr.AsString("CAMBIO") + " " + dr.AsString("DES_FAMILIA") + " " + dr.AsString("DES_LOCALIZACAO") + " " + dr.AsString("ANO_MODELO") + " " + dr.AsString("DES_COR") + " " + dr.AsString("NOME_MARCA");

                                    s = app.ut.RemoveAcentos2(s.toLowerCase());

                                    int t = 0;
                                    for (String keyF : arrF)
                                        if (s.contains(keyF.trim()))
                                            t++;

                                    // nao conseguiu achar todos
                                    if (t != arrF.length) passou = false;

                                }

                                // Each bound applies only when it is above 0, so 0 means no limit,
                                // and every bound is inclusive. Prices are passed through
                                // TruncValue before they are compared.
                                if (passou && tela.parametros.AnoMin > 0)
                                    passou = dr.AsInteger("ANO_MODELO") >= tela.parametros.AnoMin;

                                if (passou && tela.parametros.AnoMax > 0)
                                    passou = dr.AsInteger("ANO_MODELO") <= tela.parametros.AnoMax;

                                if (passou && tela.parametros.PrecoMin > 0)
                                    passou = app.ut.TruncValue(dr.AsFloat("PRECO_PUBLICO")) >= tela.parametros.PrecoMin;

                                if (passou && tela.parametros.PrecoMax > 0)
                                    passou = app.ut.TruncValue(dr.AsFloat("PRECO_PUBLICO")) <= tela.parametros.PrecoMax;

                                if (passou && tela.parametros.KmMin > 0)
                                    passou = dr.AsInteger("QUILOMETRAGEM") >= tela.parametros.KmMin;

                                if (passou && tela.parametros.KmMax > 0)
                                    passou = dr.AsInteger("QUILOMETRAGEM") <= tela.parametros.KmMax;

                                // Favoritos keeps only rows that have an entry in VEI_INTERESSE,
                                // matched by the same keys as above.
                                if (passou && tela.parametros.Favoritos)
                                    if (app.Configuracoes.AcessoConsumidor)
                                        passou = dtInteresses.ContainsLong(new String[]{"ID_ESTOQUE"}, new Long[]{dr.AsLong("ID_VEICULO")});
                                    else
                                        passou = dtInteresses.Contains(new String[]{"CHAVE"}, new String[]{dr.AsString("CHAVE_VEICULO")});

                                if (passou) {
                                    if (fotosIndex == 0) passou = dr.AsInteger("QTD_FOTOS") > 1;
                                    if (fotosIndex == 1) passou = dr.AsInteger("QTD_FOTOS") <= 1;
                                }

                                // The row object itself is added, shared with dtEstoqueBusca.
                                if (passou) dtEstoqueFiltro.Rows.add(dr);

                            }

                        } // if count > 0

                        tela.AtualizaQtdFavorito(listaIdInteresse.size());

                        AplicaRefresh(posicionaPrimeiro);

                    }

                });

            }
        });
        thread.start();

    }

    /**
     * Records a vehicle's interest change. OperacaoInteresseTemp runs first on the main thread,
     * then OperacaoInteresse runs on a worker, and a toast appears only if that call fails. The
     * refilter at the end runs right away, without waiting for the worker, and keeps the scroll
     * position.
     */
    private void GravaInteresse (final long id, final String data, final String chave) {

        app.OperacaoInteresseTemp(id, data, chave);

        final Handler handler = new Handler(Looper.getMainLooper());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                final boolean operacaook = app.OperacaoInteresse(data, id, chave);
                handler.post(new Runnable() {
                    public void run() {
                        if (!operacaook) {

                            if (app.ut.IsFinishing()) return;

                            app.ut.MensagemToast("Não foi possível atualizar o interesse do veículo", false);
                        }
                    }
                });

            }
        });
        thread.start();

        // reaplica o filtro com o interesse atualizado
        AtualizaFiltro(false);

    }

    /**
     * Renders dtEstoqueFiltro and hides the loaders. It needs the filtered table built, since it
     * ends with AtualizaQuantidade, and it saves the header's settings after every render.
     */
    private void AplicaRefresh (boolean posicionaPrimeiro) {

        // desvisibiliza e reseta as grids para depois recarregar a recyclerview
        if (shimmer.getVisibility() == View.VISIBLE) shimmer.setVisibility(View.GONE);
        if (progress.getVisibility() == View.VISIBLE) progress.setVisibility(View.GONE);

        // visoes
        if (app.Configuracoes.AcessoConsumidor || visaoIndex == 1) {

            gridGrid.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // Sharing is allowed in consumer mode. Otherwise it follows the permission returned by
            // the last fetch, or stays allowed if there is no result.
            boolean permiteCompartilhar = true;
            if (!app.Configuracoes.AcessoConsumidor && resultadoEstoque != null)
                permiteCompartilhar = resultadoEstoque.PermiteCompartilharVeiculo;

            // cria o adapter na primeira vez, depois apenas atualiza os dados
            if (adpEst == null) {
                adpEst = new adpEstoque(Glide.with(app.ctx), dtEstoqueFiltro, app, listaIdInteresse, permiteCompartilhar);
                // A card's interest action records the change for that vehicle under both its
                // ID_VEICULO and its CHAVE_VEICULO. Tapping a card opens the vehicle like a grid
                // touch does.
                adpEst.listener = new Constantes.RowSelectedListener() {
                    @Override
                    public void onRowSelected(ERPDataTable.ERPDataRow dr, String data) {
                        GravaInteresse(dr.AsLong("ID_VEICULO"), data, dr.AsString("CHAVE_VEICULO"));
                    }
                };
                adpEst.itemClick = new Constantes.RowSelectedListener() {
                            @Override
                            public void onRowSelected(ERPDataTable.ERPDataRow dr, String data) {
                                handle_veiculoClick(dr);
                            }
                        };
                adpEst.OnShareClicked = new Constantes.RowSelectedListener() {
                    @Override
                    public void onRowSelected(final ERPDataTable.ERPDataRow dr, String data) {

                        // Consumers share the vehicle directly, with no advertising company, no
                        // text and price 0. Other users first pick in CompartilharVeiculo. The
                        // chosen parameter's Nome is read as the advertising company id and its
                        // Valor as a currency price.
                        if (app.Configuracoes.AcessoConsumidor)
                            Compartilhar(0, 0, dr.AsLong("ID_VEICULO"), "", 0.0);
                        else {
                            CompartilharVeiculo cv = new CompartilharVeiculo(app, dr.AsFloat("PRECO_PUBLICO"), dr.AsString("DES_MODELO"), dr.AsInteger("ID_EMPRESA"));
                            cv.OnShare = new Constantes.DataSelectedObject() {
                                @Override
                                public void onSelected(Object object, String text) {
                                    Geral.TParametro par = (Geral.TParametro) object;
                                    Compartilhar(Utils.AsInteger(par.Nome), dr.AsInteger("ID_EMPRESA"), dr.AsLong("ID_VEICULO"), dr.AsString("VEICULO"), Utils.CurrencyStrToDouble(par.Valor));
                                }
                            };
                            cv.Show();
                        }

                    }
                };
                mRecyclerView.setAdapter(adpEst);

            } else {

                // The filtered table is a new object after every refilter, so it must be handed to
                // the adapter before notifying it. The interest list is the same instance each
                // time.
                adpEst.permiteCompartilharVeiculo = permiteCompartilhar;
                adpEst.dataTable = dtEstoqueFiltro;
                adpEst.listaIdInteresse = listaIdInteresse;
                adpEst.notifyDataSetChanged();

            }

            // Scrolls to the top only when asked and only when there are rows to scroll to.
            if (posicionaPrimeiro && dtEstoqueFiltro.Count() > 0) mLayoutManager.scrollToPosition(0);

        } else {

            gridGrid.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);

            // The grid is rebuilt on every refresh over gridGrid, starting with no focused row.
            focusedColunas = null;
            focusedValores = null;

            ArrayList<Geral.TColunaGrid> colunaspint = new ArrayList<>();

            // Three colouring rules, each pairing a field with the value "SIM" and a text colour:
            // dispatcher restriction, reservation and existing proposal. Reservation and proposal
            // share one colour.
            Geral.TColunaGrid colunapint = new Geral.TColunaGrid();
            colunapint.TextColor = "#cc00cc";
            colunapint.FieldName = "DESPACHANTE_RESTRICAO";
            colunapint.Condicao = "SIM";
            colunaspint.add(colunapint);

            colunapint = new Geral.TColunaGrid();
            colunapint.TextColor = "#cc3333";
            colunapint.FieldName = "RESERVADO";
            colunapint.Condicao = "SIM";
            colunaspint.add(colunapint);

            colunapint = new Geral.TColunaGrid();
            colunapint.TextColor = "#cc3333";
            colunapint.FieldName = "TEM_PROPOSTA";
            colunapint.Condicao = "SIM";
            colunaspint.add(colunapint);

            Cxgrid = new cxGrid(gridGrid, dtEstoqueFiltro, colunas, app, focusedColunas, focusedValores, colunaspint, "", "",true, 0d);
            Cxgrid.TouchListener = new cxGrid.cxGridTouchListener() {

                @Override
                public void onTouched(int Nlinha, ERPDataTable.ERPDataRow linha) {

                    veiculoSel = linha.AsString("VEICULO");

                    handle_veiculoClick(linha);

                }

            };

        }

        // After the first render, gridContent is shown and later fetches use the progress overlay.
        if (primeiraVez) {
            primeiraVez = false;
            gridContent.setVisibility(View.VISIBLE);
        }

        AtualizaQuantidade();

        tela.GravaConfiguracoes();

    }

    /**
     * Runs the share call on a worker thread while the overlay is shown. An error shows its
     * message. On success, a screen opened from a chat (idChat above 0) only confirms with a
     * toast; otherwise the returned data goes to app.ShareData.
     */
    private void Compartilhar (final int idEmpresaAnuncio, final int idEmpresaVeiculo, final long idVeiculo, final String veiculo, final double preco) {

        progress.setVisibility(View.VISIBLE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                final Geral.TCompartilharVeiculoResultado resultado = app.CompartilharVeiculo(idEmpresaAnuncio, idEmpresaVeiculo, idVeiculo, veiculo, preco, idChat);
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    public void run() {

                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);
                        if (resultado.Erro) app.ut.MensagemAviso(resultado.MensagemErro);
                        else {
                            if (idChat > 0) app.ut.MensagemToast("Anúncio compartilhado com sucesso", true);
                            else app.ShareData(resultado.ShareData);
                        }

                    }

                });

            }
        });
        thread.start();

    }

    /**
     * Decides which screen a vehicle opens. Consumers get actEstoqueDetalhe by ID_VEICULO. Other
     * users need the register permission or the follow-up permission. The register screen opens
     * only when the row has a VEICULO and the user has that permission; otherwise the follow-up
     * screen opens by CHASSI, or by PLACA when there is no chassis. Example: a user with only the
     * follow-up permission, tapping a row with a chassis, gets the follow-up screen by chassis.
     */
    private void handle_veiculoClick (ERPDataTable.ERPDataRow dr) {

        if (app.Configuracoes.AcessoConsumidor) {
            // Started through app.ctx cast to Activity, with request code 0.
            Intent intent = new Intent(app.ctx, actEstoqueDetalhe.class);
            intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
            intent.putExtra("ID_VEICULO", dr.AsLong("ID_VEICULO"));
            ((Activity) app.ctx).startActivityForResult(intent, 0);
        } else {

            if (!app.PermissaoFuncao(Geral.TDicFuncao.MenuCadastroVeiculo, false) && !app.PermissaoFuncao(Geral.TDicFuncao.MenuFichaSeguimento, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para abrir o cadastro do veículo.\n- Código Admin: 51");
                return;
            }

            if (dr.IsNull("VEICULO") || !app.PermissaoFuncao(Geral.TDicFuncao.MenuCadastroVeiculo, false)) {

                if (!app.PermissaoFuncao(Geral.TDicFuncao.MenuFichaSeguimento, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para abrir a ficha de seguimento.\n- Código Admin: 53");
                    return;
                }

                if (!dr.IsNull("CHASSI")) {
                    Intent intent = new Intent(app.ctx, actFichaSeguimento.class);
                    intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                    intent.putExtra("CHASSI", dr.AsString("CHASSI"));
                    startActivityForResult(intent, 1021);
                } else if (!dr.IsNull("PLACA")) {
                    Intent intent = new Intent(app.ctx, actFichaSeguimento.class);
                    intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                    intent.putExtra("PLACA", dr.AsString("PLACA"));
                    startActivityForResult(intent, 1021);
                } else {
                    app.ut.MensagemAviso("Veículo não possui cadastro no DMS.");
                }

            } else {

                // The register screen is addressed by class name inside this application's
                // package, through an explicit ComponentName, and gets the company, the vehicle
                // code and the chat id.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(app.ctx.getApplicationContext().getPackageName(), "movi.admin.estoque.actCadastroVeiculo"));
                intent.putExtra("EMPRESA", dr.AsInteger("EMPRESA"));
                intent.putExtra("VEICULO", dr.AsString("VEICULO"));
                intent.putExtra("ID_CHAT", idChat);
                startActivityForResult(intent, 1004);

            }

        }

    }

    /**
     * The first resume after onCreate is skipped, since onCreate already fetched. Later resumes
     * refilter without a fetch, and only when visaoIndex is 1, keeping the scroll position so
     * returning from a detail screen shows current interests.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (criandoTela) criandoTela = false;
        else {
            if (visaoIndex == 1) {
                AtualizaFiltro(false);
            }
        }

    }

}
