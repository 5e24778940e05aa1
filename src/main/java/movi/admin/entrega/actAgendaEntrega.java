/*
 * Builds a delivery-scheduling dashboard. A worker thread fetches delivery records for the chosen
 * stores and filters; the main thread then groups them by date, counts pending deliveries with and
 * without a client id, and feeds status and rating tallies into two horizontal charts and a pie.
 * BuscaAgendamentos fills agendamentos and dtMotivos, and AlimentaDados rebuilds the lists, labels
 * and charts from them. montaListaItens, HandleMergulho and the date rows pick subsets that
 * MergulhaItens hands to actListaEntrega through the application object. Panel controls are copied
 * into the committed fields (tipoDataIndex, the b-prefixed flags) by AlimentaVariaveis, and those
 * fields, with ultimaDataSelecionada and tipoAcao, drive the grouping. A broadcast received while
 * idle marks the data as stale, and onResume reloads it once.
 */
package movi.admin.entrega;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import movi.admin.R;
import movi.admin.gerencial.GraficoHorizontal;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.PieView;
import movi.componentes.inicializacao;
import movi.componentes.objetos.Calendario;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;

/**
 * Its state lives in fields shared between UI callbacks and runnables posted back from worker
 * threads; the worker in BuscaAgendamentos writes agendamentos and dtMotivos, while the view
 * updates after a fetch run in runnables posted to the main looper.
 */
public class actAgendaEntrega extends ExtendedActivity {

    //region DECLARAÇÃO VARIAVEIS
    private LinearLayout slDetalheAgendamentos;
    private LinearLayout slMotivosDetalhe;
    private TextView lblTituloAgendamentos;
    private LinearLayout slListaAgendamentos;
    private TextView lblTotalAgendamentos;
    private SwitchMaterial chkVendaNormal;
    private SwitchMaterial chkVendaDireta;
    private TextView lblEntregasPendentes;
    private LinearLayout slSubTotalParent;
    private SwitchMaterial chkTipoAcao;
    private TextView lblDepartamento;
    private LinearLayout slInferior;
    private RadioGroup edtTipoData;
    private MaterialRadioButton rgData0;
    private MaterialRadioButton rgData1;
    private MaterialRadioButton rgData2;
    private MaterialRadioButton rgData3;
    private MaterialRadioButton rgTipoRevenda0;
    private MaterialRadioButton rgTipoRevenda1;
    private LinearLayout slFiltroRevenda;
    private RadioGroup edtTipoRevenda;
    private SwitchMaterial chkNovos;
    private SwitchMaterial chkSeminovos;
    private SwitchMaterial chkFaturados;
    private GraficoHorizontal graficoPendentes;
    private GraficoHorizontal graficoAvaliacao;
    private LinearLayout slFiltrar;
    private LinearLayout slMergulhar;
    private TextView lblLoja;
    /**
     * Set by BuscaAgendamentos and cleared both at the end of AlimentaDados and in the fetch
     * callback; while it is true, broadcasts are ignored rather than queued.
     */
    private boolean buscandoDados = false; // variável controla a busca de dados em thread, para quando voltar do mergulho
    /**
     * Set by mMessageReceiver and consumed by onResume, which clears it before starting one
     * reload, so several broadcasts received while another screen is in front cause a single
     * fetch.
     */
    private boolean dadosPendentes = false;
    /**
     * Registered in onCreate, not exported, for an action built from the app signature plus the
     * list screen's refresh name, and unregistered in onDestroy; it only raises a flag, so no
     * fetch starts from inside onReceive.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // chama refresh, se já não estiver tentando refresh
            if (!buscandoDados)
                dadosPendentes = true;
        }
    };
    private TextView lblQtdDias;
    private TextView lblQtdPlacaPendente;

    /**
     * Placeholder shown in lblDepartamento; the fetch and the department selector compare the
     * label text against it and treat a match as no department chosen, passing an empty string.
     */
    private final String SEM_DEPARTAMENTO = "Toque para selecionar...";
    private TextView lblDataIni;
    private TextView lblDataFim;

    //Parâmetros preferenciais
    private int tipoDataIndex; // Índice do grupo rgTipoData selecionado: 0='Pendentes', 1='Data de Previsão de Entrega', 2='Data de Entrega Realizada', 3='Data de Venda do Veículo'
    /**
     * Committed filter values: AtualizaControles copies them into the switches and
     * AlimentaVariaveis reads them back, so edits made in the panel only count after
     * AlimentaVariaveis runs.
     */
    private boolean bchkNovos;
    private boolean bchkSeminovos;
    private boolean bchkFaturados;
    private boolean bchkVendaDireta;
    private boolean bchkVendaNormal;
    /**
     * Index of the checked store-type radio; it starts at 0 and is only restored into the radios,
     * because BuscaAgendamentos reads the radio group directly.
     */
    private int tipoRevendaIndex;

    private Handler updateBarHandler3;

    /**
     * Date groups built by AlimentaDados, keyed by dd/MM/yyyy strings, ATRASADOS, SEM_AGENDA and
     * TOTAL; the LinkedHashMap keeps first-insertion order, which is the order the date rows are
     * drawn in.
     */
    private LinkedHashMap<String, ArrayList<Geral.TBuscaAgendaEntregaResultadoItem>> dicAgendamentos = new LinkedHashMap<>();
    /**
     * Maps each reason description from dtMotivos to the ID_AGENDAMENTO values that carry it, in
     * first-seen order; rebuilt by AlimentaMotivos.
     */
    private LinkedHashMap<String, ArrayList<String>> dicMotivos = new LinkedHashMap<>();

    /**
     * Special keys of dicAgendamentos; they are also the tag and text of their rows and the values
     * stored in ultimaDataSelecionada, so changing one string changes all those comparisons at
     * once.
     */
    private static final String ATRASADOS = "Atrasados";
    private static final String SEM_AGENDA = "Sem Agendamento";
    private static final String TOTAL = "Total";
    /**
     * Category labels written into the CATEGORIA column of dtPendentes; each reads as area|status,
     * and their order in grupoPendentes inside AlimentaDados decides the chart order.
     */
    private static final String ENTREGA_NAO_AGENDADA = "Agendamento de Entrega|Pendente";
    private static final String MEU_AGENDAMENTO = "Agendamento de Entrega|Meus Age.";
    private static final String VENDAS = "Agendamento de Entrega|Minhas Ve.";

    private static final String PRONTO_OK = "Agendamento de Entrega|Confirmado";
    private static final String PRONTO_NOK = "Agendamento de Entrega|Em Andamento";
    private static final String FINANCEIRO_OK = "Financeiro|Aprovado";
    private static final String FINANCEIRO_NOK = "Financeiro|Pendente";
    private static final String DOC_OK = "Despachante|Emitido";
    private static final String DOC_NOK = "Despachante|Pendente";
    private static final String DOC_NA = "Despachante|Não Aplica";
    private static final String DOC_AGE = "Despachante|Encaminhado";
    private static final String DOC_EMP = "Despachante|Emplacado";
    /**
     * Not final, unlike the other labels, because onCreate replaces all three for specific brand
     * codes before the first fetch.
     */
    private String SOFTWARE_PENDENTE = "Serviços Conectados|Pendente";
    private String SOFTWARE_OK = "Serviços Conectados|Concluído";
    private String SOFTWARE_NA = "Serviços Conectados|Não Aplica";
    private static final String SEGURO_OK = "Seguro|Segurado";
    private static final String SEGURO_NOK = "Seguro|Pendente";
    private static final String SEGURO_NA = "Seguro|Não Aplica";
    private static final String SEGURO_AGE = "Seguro|Negociando";
    private static final String ACESSORIOS_OK = "Acessórios|Instalado";
    private static final String ACESSORIOS_NOK = "Acessórios|Pendente";
    private static final String ACESSORIOS_NA = "Acessórios|Não Aplica";
    private static final String ACESSORIOS_AGE = "Acessórios|Agendado";
    private static final String ACESSORIOS_PG = "Pagamento Acessórios|Realizado";
    private static final String ACESSORIOS_DEV = "Pagamento Acessórios|Pendente";
    private static final String REVISAO_OK = "Revisão de Entrega|Realizada";
    private static final String REVISAO_NOK = "Revisão de Entrega|Pendente";
    private static final String REVISAO_NA = "Revisão de Entrega|Não Aplica";
    private static final String LAVAGEM_OK = "Lavagem|Realizada";
    private static final String LAVAGEM_NOK = "Lavagem|Pendente";
    /**
     * Shown as a single reason row with no count and no click when dtMotivos yields no reasons.
     */
    private static final String SEM_REGISTRO = "SEM REGISTROS";

    private static final String REVISAO_AGE = "Revisão de Entrega|O.S. Aberta";
    private static final String ATENCAO = "Manutenção|Atenção";

    /**
     * Rating categories for dtAvaliacao; AlimentaDados maps the AvaliacaoCliente texts "1" to "5"
     * onto them.
     */
    private static final String ESTRELA_5 = "5 Estrelas";
    private static final String ESTRELA_4 = "4 Estrelas";
    private static final String ESTRELA_3 = "3 Estrelas";
    private static final String ESTRELA_2 = "2 Estrelas";
    private static final String ESTRELA_1 = "1 Estrela";
    private RelativeLayout opcoesFiltro;

    private Aplicacao app;
    private Date dataInicial, dataFinal;
    private ERPDataTable dtPendentes;

    private RelativeLayout gridParent;
    private ScrollView scroll;
    private SwipeRefreshLayout swipeRefresh;
    private PieView piePendentes;
    private View progress;

    private Handler handlerProcesso;

    private ERPDataTable dtMotivos, dtAvaliacao;

    /**
     * Starts as an empty result, and DadosValidos treats a null Itens as nothing loaded; each
     * fetch replaces the whole object from the worker thread.
     */
    private Geral.TBuscaAgendaEntregaResultado agendamentos;

    /**
     * True from the start of BuscaAgendamentos until its result is handled; the settings button
     * refuses to open while it is set.
     */
    private boolean buscando = false;
    /**
     * Only a failure of the first fetch closes the screen; after any handled result it becomes
     * false, so later failures leave the previous data on screen.
     */
    private boolean primeiraVez = true;

    //Cada vez que selecionar um periodo, eu vou filtrar todos os itens buscados
    //pelo periodo selecionado
    //Se clicar no botão Total, eu vou montar uma lista apenas com os pendentes
    //Dessa forma, evita a necessidade de rebuscar todos os agendamentos

    //tipoAcao = MERGULHAR ==> Quando lista as datas, mergulhar os itens imediatamente
    //tipoAcao = FILTRAR ==> Quando lista as datas, filtrar os itens pela data selecionada
    private enum TipoAcao {MERGULHAR, FILTRAR}

    /**
     * MERGULHAR makes a date-row tap open the list at once; FILTRAR makes it toggle
     * ultimaDataSelecionada and rebuild the dashboard for that group. chkTipoAcao mirrors it, so
     * the choice is saved with the other controls.
     */
    private TipoAcao tipoAcao = TipoAcao.MERGULHAR;
    /**
     * Key of the date row used as a filter, or empty for none. It is only non-empty after a tap in
     * FILTRAR mode, because MERGULHAR taps, switching back to MERGULHAR and the refresh label all
     * clear it.
     */
    private String ultimaDataSelecionada = "";
    private Handler handler;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters below: views and listeners are wired first, default filters are pushed
        // into the controls, saved settings may then overwrite the controls and are read back, and
        // only then does the first fetch start with those values.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_agenda_entrega);

        //Carrega variáveis de aplicação
        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        //region Painel topo
        PanelTopo panelTopo = new PanelTopo(this, "Agenda de Entrega", app);
        panelTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String tag) {
                finish();
            }
        };

        // Opening the panel first rewrites the controls from the committed fields, so changes
        // dismissed earlier without refreshing are dropped. It then updates the date labels' state
        // and fades the panel in.
        findViewById(R.id.layAgendaEntregabtnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings"))
                    return;

                if (buscando) {
                    app.ut.MensagemToast("Aguarde a atualização dos dados.", true);
                    return;
                }

                AtualizaControles();
                AtualizaDatas();

                opcoesFiltro.setAlpha(0f);
                opcoesFiltro.setVisibility(View.VISIBLE);
                opcoesFiltro.animate().alpha(1f).setDuration(500);
            }
        });
        //endregion

        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "actListaEntregaRefresh"), ContextCompat.RECEIVER_NOT_EXPORTED);

        lblQtdDias = findViewById(R.id.layAgendaEntregalblQtdDias);
        lblQtdPlacaPendente = findViewById(R.id.layAgendaEntregalblQtdPlacaPendente);

        // For the two brand codes checked here, the connected-services labels are replaced;
        // grupoPendentes and the rows built in AlimentaDados both read these fields, so they stay
        // consistent.
        if (app.Configuracoes.Marca.equals("NISS")) {
            SOFTWARE_PENDENTE = "Cartão de Garantia|Pendente";
            SOFTWARE_OK = "Cartão de Garantia|Concluído";
            SOFTWARE_NA = "Cartão de Garantia|Não Aplica";
        }

        if (app.Configuracoes.Marca.equals("GM")) {
            SOFTWARE_PENDENTE = "OnStar|Pendente";
            SOFTWARE_OK = "OnStar|Concluído";
            SOFTWARE_NA = "OnStar|Não Aplica";
        }

        //region elementos
        opcoesFiltro = findViewById(R.id.layAgendaEntregaopcoesFiltro);
        // The filter panel and the progress overlay start hidden; EscondeParametros returns early
        // while the panel is GONE.
        opcoesFiltro.setVisibility(View.GONE);

        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        slDetalheAgendamentos = findViewById(R.id.layAgendaEntregaslDetalheAgendamentos);
        slDetalheAgendamentos.setVisibility(View.GONE);

        lblLoja = findViewById(R.id.lblLoja);
        // Loads the preferred company and store so lblLoja starts as EMPRESA.REVENDA; saved
        // settings loaded later may replace it.
        app.CarregaEmpresaRevendaPreferencia();
        lblLoja.setText(app.EmpresaDMSPreferencia + "." + app.RevendaDMSPreferencia);

        gridParent = findViewById(R.id.gridParent);
        scroll = findViewById(R.id.layAgendaEntregacontent);

        slMotivosDetalhe = findViewById(R.id.layAgendaEntregaslMotivosDetalhe);
        lblTituloAgendamentos = findViewById(R.id.layAgendaEntregalblTituloAgendamentos);
        slListaAgendamentos = findViewById(R.id.layAgendaEntregaslListaAgendamentos);
        lblTotalAgendamentos = findViewById(R.id.layAgendaEntregalblTotalAgendamentos);
        chkVendaNormal = findViewById(R.id.layAgendaEntregachkVendaNormal);
        chkVendaDireta = findViewById(R.id.layAgendaEntregachkVendaDireta);
        lblEntregasPendentes = findViewById(R.id.lblEntregasPendentes);

        slSubTotalParent = findViewById(R.id.slSubTotalParent);
        chkTipoAcao = findViewById(R.id.layAgendaEntregachkTipoAcao);
        lblDepartamento = findViewById(R.id.lblDepartamento);
        slInferior = findViewById(R.id.slInferior);

        rgData0 = findViewById(R.id.edtTipoData0);
        rgData1 = findViewById(R.id.edtTipoData1);
        rgData2 = findViewById(R.id.edtTipoData2);
        rgData3 = findViewById(R.id.edtTipoData3);
        rgTipoRevenda0 = findViewById(R.id.edtTipoRevenda0);
        rgTipoRevenda1 = findViewById(R.id.edtTipoRevenda1);
        edtTipoRevenda = findViewById(R.id.edtTipoRevenda);
        slFiltroRevenda = findViewById(R.id.slFiltroRevenda);
        edtTipoData = findViewById(R.id.layAgendaEntregaedtTipoData);
        // Changing the date type only refreshes the enabled state of the date labels and the
        // store-type row; the choice is committed by the refresh label.
        edtTipoData.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                AtualizaDatas();
            }
        });

        chkNovos = findViewById(R.id.layAgendaEntregachkNovos);
        chkSeminovos = findViewById(R.id.layAgendaEntregachkSeminovos);
        chkFaturados = findViewById(R.id.layAgendaEntregachkFaturados);

        swipeRefresh = findViewById(R.id.swiperefresh);
        // A pull refresh keeps the scroll position and skips the overlay through the second
        // argument, since the swipe spinner already shows; the fetch callback stops the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                app.ut.ToqueFeedback();
                BuscaAgendamentos(false, true);
            }
        });

        piePendentes = findViewById(R.id.layAgendaEntregachartPendentes);
        // Opens the pending items for both client kinds (all items when tipoDataIndex is not 0);
        // montaListaItens also applies any active date filter.
        piePendentes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("TotalPendentes"))
                    return;

                if (!DadosValidos())
                    return;

                ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> lista = montaListaItens("", "P");
                MergulhaItens(lista);
            }
        });
        //endregion

        slFiltrar = findViewById(R.id.slFiltrar);
        // Switches to FILTRAR and saves the settings right away, without refetching.
        slFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("slfiltrar"))
                    return;

                Handle_tipoFiltroTapped("1");
            }
        });

        slMergulhar = findViewById(R.id.slMergulhar);
        // Switches to MERGULHAR; if a date filter was active, AtualizaCoresAcao clears it and
        // refetches.
        slMergulhar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("slmergulhar"))
                    return;

                Handle_tipoFiltroTapped("0");
            }
        });

        // Tapping outside the panel closes it without committing the edited controls.
        findViewById(R.id.layAgendaEntregapnlfundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("pnlfundo"))
                    return;

                EscondeParametros();
            }
        });

        lblDataIni = findViewById(R.id.lblDataIni);
        lblDataFim = findViewById(R.id.lblDataFim);
        dataInicial = app.ut.DataAtual();
        dataFinal = app.ut.DataAtual();

        //Inicializa grafico
        graficoPendentes = new GraficoHorizontal((GridLayout) findViewById(R.id.layAgendaEntregagridGraficoPendentes), app, null, true);
        graficoPendentes.customEvent = new GraficoHorizontal.GraficoHorizontalCustomTouchListener() {
            @Override
            public void onTouched(Geral.TGraficoConjunto item) {
                if (!app.ValidClick("graficopendentes"))
                    return;

                HandleMergulho(item);
            }
        };

        graficoAvaliacao = new GraficoHorizontal((GridLayout) findViewById(R.id.layAgendaEntregagridGraficoAvaliacao), app, null, false);
        graficoAvaliacao.customEvent = new GraficoHorizontal.GraficoHorizontalCustomTouchListener() {
            @Override
            public void onTouched(Geral.TGraficoConjunto item) {
                if (!app.ValidClick("graficoavaliacao"))
                    return;

                HandleMergulho(item);
            }
        };

        findViewById(R.id.panelData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("paneldata"))
                    return;

                // In Pendentes mode (first radio) the date labels are disabled and the calendar
                // stays closed.
                if (edtTipoData.indexOfChild(findViewById(edtTipoData.getCheckedRadioButtonId())) == 0)
                    return;

                // The picker's result only updates dataInicial, dataFinal and their labels;
                // nothing is fetched until the refresh label is tapped, where AnalisaDatas checks
                // the range.
                Calendario calendario = new Calendario(app, dataInicial, dataFinal, true);
                calendario.listener = new Calendario.OnDataSelecionadaListener() {
                    @Override
                    public void onTouched(Date dataInicio, Date dataFim) {
                        dataInicial = dataInicio;
                        dataFinal = dataFim;

                        AtualizaTextoDatas();
                    }
                };
            }
        });

        // Total row: in MERGULHAR mode it opens the TOTAL group, in FILTRAR mode it toggles TOTAL
        // as the filter.
        findViewById(R.id.slSubTotalParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("totalsel"))
                    return;

                processaAgendamentoTapped(TOTAL);
            }
        });

        findViewById(R.id.rlDepartamentos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("deptosel"))
                    return;

                // The department lookup runs off the main thread; BuscaDadosAuxiliares fills dt
                // and reports success, and the error text is read from app.getMensagemErro
                // afterwards.
                progress.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
                        // Passes the current lblLoja text, so the departments offered follow the
                        // stores shown at that moment.
                        final boolean operacaook = app.BuscaDadosAuxiliares(dt, 11, new Geral.TParametro[]{
                                new Geral.TParametro("IDENTIFICACAO", "V"),
                                new Geral.TParametro("LISTA_EMPRESA_REVENDA", lblLoja.getText().toString())}
                        );

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                // The screen may have closed while the lookup ran; then nothing is
                                // shown.
                                if (app.ut.IsFinishing())
                                    return;

                                progress.setVisibility(View.GONE);
                                if (!operacaook)
                                    app.ut.MensagemAviso(app.getMensagemErro());
                                else {
                                    // The current label is the preselection unless it is the
                                    // placeholder; the choice only changes the label, and an empty
                                    // choice restores the placeholder. It takes effect at the next
                                    // fetch.
                                    final String departamento = !lblDepartamento.getText().toString().equals(SEM_DEPARTAMENTO)?lblDepartamento.getText().toString():"";

                                    final SelRegistro sel = new SelRegistro(app, "Selecione os Departamentos", dt, null,
                                            new String[]{"DEPARTAMENTO"},
                                            new String[]{"DEPARTAMENTO",
                                                    "NOME"}, ".",
                                            ".", departamento, true, null, false);
                                    sel.listener = new SelRegistroAdapter.SelRegistroListener() {
                                        @Override
                                        public void onSelected(String selecionado) {

                                            if (Utils.StringEmpty(selecionado))
                                                lblDepartamento.setText(SEM_DEPARTAMENTO);
                                            else
                                                lblDepartamento.setText(selecionado);
                                        }
                                    };
                                    sel.Show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        findViewById(R.id.layAgendaEntregalblAtualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("lblatualizar"))
                    return;

                // AnalisaDatas returns an empty string when the range is acceptable; any message
                // resets both dates to today and aborts the refresh.
                final String msgdatas = app.ut.AnalisaDatas(dataInicial, dataFinal, 60);

                if (!Utils.StringEmpty(msgdatas)) {
                    dataInicial = app.ut.DataAtual();
                    dataFinal = app.ut.DataAtual();
                    AtualizaTextoDatas();
                    app.ut.MensagemAviso(msgdatas);
                    return;
                }

                // Requires at least one vehicle kind and one sale kind, because BuscaAgendamentos
                // turns both-off into the same empty filter it sends for both-on.
                if (!chkNovos.isChecked() && !chkSeminovos.isChecked()) {
                    app.ut.MensagemAviso("Marque um tipo de veículo para continuar (Novo/Usado).");
                    return;
                }

                if (!chkVendaNormal.isChecked() && !chkVendaDireta.isChecked()) {
                    app.ut.MensagemAviso("Marque um tipo de venda para continuar.");
                    return;
                }

                // The filter must be cleared before AlimentaVariaveis: it may call
                // AtualizaCoresAcao("0"), which would otherwise see the old filter and start a
                // second fetch.
                ultimaDataSelecionada = "";
                AlimentaVariaveis();
                GravaConfiguracoes();
                EscondeParametros();

                // Saves the committed filters, closes the panel and refetches, scrolling back to
                // the top once the data arrives.
                BuscaAgendamentos(true, false);

            }
        });

        //Cria uma lista de agendamentos vazia
        //Ela será carregada com os itens retornados da função BuscaAgendamentos
        agendamentos = new Geral.TBuscaAgendaEntregaResultado();

        findViewById(R.id.pnlLoja).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("pnlLoja"))
                    return;

                Handle_lojaTapped();
            }
        });

        // Pending items with a positive IdCliente; the "sem" handler below takes the rest.
        findViewById(R.id.layAgendaEntregallPendentesCom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llpencom"))
                    return;

                if (!DadosValidos())
                    return;

                ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> lista = montaListaItens("com", "P");
                MergulhaItens(lista);
            }
        });

        findViewById(R.id.layAgendaEntregallPendentesSem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llpensem"))
                    return;

                if (!DadosValidos())
                    return;

                ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> lista = montaListaItens("sem", "P");
                MergulhaItens(lista);
            }
        });

        // Pending items with sale and delivery dates but no plate, the same rule that counts
        // nPlacaPendente in AlimentaDados.
        findViewById(R.id.layAgendaEntregaPlacasPendentes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("placapendente"))
                    return;

                if (!DadosValidos())
                    return;

                ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> lista = montaListaItens("", "SP");
                MergulhaItens(lista);
            }
        });

        findViewById(R.id.pnlOpcoesCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("esconde"))
                    return;

                EscondeParametros();
            }
        });

        //Parâmetros PADRÂO do aplicativo
        tipoDataIndex = 0;  //0 = Pendentes
        // Defaults used when nothing was saved: Pendentes mode, new vehicles only, invoiced
        // included and both sale kinds; tipoRevendaIndex keeps its zero default.
        bchkNovos = true;
        bchkSeminovos = false;
        bchkFaturados = true;
        bchkVendaDireta = true;
        bchkVendaNormal = true;

        chkTipoAcao.setChecked(false); //Assume MERGULHAR para o tipo de ação fixa

        lblDepartamento.setText(SEM_DEPARTAMENTO);

        // Pushes the defaults into the controls so CarregaConfiguracoes starts from them.
        AtualizaControles();

        // Same controls in the same order as in GravaConfiguracoes; keep the two lists identical
        // so the saved and loaded sets match.
        ArrayList<Object> controles = new ArrayList<>();
        controles.add(edtTipoData);
        controles.add(edtTipoRevenda);
        controles.add(chkNovos);
        controles.add(chkSeminovos);
        controles.add(chkFaturados);
        controles.add(chkVendaDireta);
        controles.add(chkVendaNormal);
        controles.add(chkTipoAcao);
        controles.add(lblDepartamento);
        controles.add(lblLoja);

        // When saved settings were applied to the controls, they are read back into the committed
        // fields; through AlimentaVariaveis, chkTipoAcao's saved state also restores tipoAcao and
        // the mode colors.
        if (app.CarregaConfiguracoes("actAgendaEntrega", controles))
            AlimentaVariaveis();

        // A saved empty label falls back to the placeholder or to the preferred store.
        if (Utils.StringEmpty(lblDepartamento.getText().toString()))
            lblDepartamento.setText(SEM_DEPARTAMENTO);

        if (Utils.StringEmpty(lblLoja.getText().toString()))
            lblLoja.setText(app.EmpresaDMSPreferencia + "." + app.RevendaDMSPreferencia);

        //Atualiza texto da data inicial
        AtualizaTextoDatas();

        //Busca agendamentos
        BuscaAgendamentos(true, false);
    }

//region EVENTOS

    private void AtualizaControles() {

        //Atualiza datas
        if (tipoDataIndex == 0)
            rgData0.setChecked(true);

        // Copies the committed fields into the controls; an index outside the handled values
        // leaves its radio group unchanged. chkTipoAcao is not touched here.
        if (tipoDataIndex == 1)
            rgData1.setChecked(true);

        if (tipoDataIndex == 2)
            rgData2.setChecked(true);

        if (tipoDataIndex == 3)
            rgData3.setChecked(true);

        //Atualiza tipo de revenda
        if (tipoRevendaIndex == 0)
            rgTipoRevenda0.setChecked(true);

        if (tipoRevendaIndex == 1)
            rgTipoRevenda1.setChecked(true);

        //Atualiza parâmetros
        chkNovos.setChecked(bchkNovos);
        chkSeminovos.setChecked(bchkSeminovos);
        chkFaturados.setChecked(bchkFaturados);
        chkVendaDireta.setChecked(bchkVendaDireta);
        chkVendaNormal.setChecked(bchkVendaNormal);
    }

    /**
     * Hands the listed controls to app.GravaConfiguracoes under "actAgendaEntrega", the same key
     * CarregaConfiguracoes reads in onCreate.
     */
    private void GravaConfiguracoes() {
        ArrayList<Object> controles = new ArrayList<>();
        controles.add(edtTipoData);
        controles.add(edtTipoRevenda);
        controles.add(chkNovos);
        controles.add(chkSeminovos);
        controles.add(chkFaturados);
        controles.add(chkVendaDireta);
        controles.add(chkVendaNormal);
        controles.add(chkTipoAcao);
        controles.add(lblDepartamento);
        controles.add(lblLoja);

        app.GravaConfiguracoes("actAgendaEntrega", controles);
    }

    /**
     * Guards the drill-down handlers: with no loaded items it starts a reload (overlay shown, no
     * scroll), asks the user to tap again and returns false.
     */
    private boolean DadosValidos() {

        //Evita o crash quando tentar mergulhar sem ter mergulhado antes
        if (agendamentos == null || agendamentos.Itens == null) {
            BuscaAgendamentos(false, false);
            app.ut.MensagemToast("Faça novamente o mergulho.", true);
            return false;
        }

        return true;
    }

    private void Handle_lojaTapped() {

        // Reads the visible stores from the local database on the main thread; the key columns
        // EMPRESA_DMS and REVENDA_DMS are joined with "." like lblLoja's text, which is passed as
        // the current selection.
        DBLocalOperacoes dbOperacoesLocal = new DBLocalOperacoes(DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase());
        ERPDataTable dtTable = dbOperacoesLocal.BuscaDados(app.ctx, "select * from GER_EMPRESA where VISIVEL_CLIENTE = 1 order by EMPRESA_DMS, REVENDA_DMS");

        final SelRegistro sel = new SelRegistro(app, "Selecione as Lojas", dtTable, null,
                new String[]{"EMPRESA_DMS", "REVENDA_DMS"},
                new String[]{"EMPRESA_DMS", "REVENDA_DMS", "NOME"}, ".", ".",
                lblLoja.getText().toString(), true, null, false);

        sel.listener = new SelRegistroAdapter.SelRegistroListener() {
            @Override
            public void onSelected(String selecionado) {
                // An empty choice falls back to the preferred store; either way it is saved and
                // the data is refetched at once, unlike the department choice.
                if (Utils.StringEmpty(selecionado))
                    lblLoja.setText(app.EmpresaDMSPreferencia + "." + app.RevendaDMSPreferencia);
                else
                    lblLoja.setText(selecionado);

                //Salva a loja no arquivo de configurações local
                GravaConfiguracoes();

                //Rebusca os agendamentos para a nova loja
                BuscaAgendamentos(true, false);
            }
        };
        sel.Show();
    }

    private void AlimentaVariaveis() {

        // The indexes are positions of the checked button among the group's children, so
        // reordering the buttons in the layout changes what each index means.
        tipoDataIndex = edtTipoData.indexOfChild(findViewById(edtTipoData.getCheckedRadioButtonId()));
        tipoRevendaIndex = edtTipoRevenda.indexOfChild(findViewById(edtTipoRevenda.getCheckedRadioButtonId()));
        bchkNovos = chkNovos.isChecked();
        bchkSeminovos = chkSeminovos.isChecked();
        bchkFaturados = chkFaturados.isChecked();
        bchkVendaDireta = chkVendaDireta.isChecked();
        bchkVendaNormal = chkVendaNormal.isChecked();

        //Atualiza cores
        AtualizaCoresAcao(chkTipoAcao.isChecked() ? "1" : "0");
    }

    /**
     * "0" selects MERGULHAR and any other value FILTRAR; colors and tipoAcao change at once and
     * the settings are saved, but no other control is committed.
     */
    private void Handle_tipoFiltroTapped(String tipo) { //0-MERGULHAR 1-FILTRAR
        //Atualiza cores
        AtualizaCoresAcao(tipo);

        //Salva no arquivo de configurações
        GravaConfiguracoes();
    }

    private void AtualizaCoresAcao(String tipo) {

        if (tipo.equals("0")) { //MERGULHAR

            //Se voltou para mergulhar, tem que alimentar os itens novamente
            //porque, ao filtrar por data, só os itens daquela data são enviados no mergulho
            if (!Utils.StringEmpty(ultimaDataSelecionada)) {
                ultimaDataSelecionada = "";
                BuscaAgendamentos(false, false);
            }

            // chkTipoAcao is kept in step with tipoAcao so GravaConfiguracoes stores the mode; the
            // two panels swap the same pair of colors to mark the active one.
            tipoAcao = TipoAcao.MERGULHAR;
            chkTipoAcao.setChecked(false);

            slFiltrar.setBackgroundColor(Color.parseColor("#5B5678"));
            slMergulhar.setBackgroundColor(Color.parseColor("#6897bb"));
        } else {
            tipoAcao = TipoAcao.FILTRAR;
            chkTipoAcao.setChecked(true);

            slFiltrar.setBackgroundColor(Color.parseColor("#6897bb"));
            slMergulhar.setBackgroundColor(Color.parseColor("#5B5678"));
        }

    }

    /**
     * Chart items carry the JSON that app.ut.ToJson wrote in AlimentaDados; each is read back into
     * a result item, and the list is opened with them.
     */
    private void HandleMergulho(Geral.TGraficoConjunto grupo) {

        ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itens = new ArrayList<>();

        for (Geral.TGraficoItem item : grupo.Itens) {
            itens.add(app.ut.FromJson(item.JSON, Geral.TBuscaAgendaEntregaResultadoItem.class));
        }

        MergulhaItens(itens);
    }

    private void MergulhaItens(ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itens) {

        // Also reached for an empty group or chart bar: nothing opens and a warning is shown.
        if (itens.size() == 0) {
            app.ut.MensagemAviso("Não existem dados para mergulho.");
            return;
        }

        ((inicializacao) getApplicationContext()).setItensAgendaEntrega(itens);

        // The items travel through the application object set just above, not through the intent;
        // the reason rows in AdicionaMotivo pass ids in an ITENS extra instead.
        final Intent intent = new Intent(actAgendaEntrega.this, actListaEntrega.class);
        startActivityForResult(intent, 1004);
    }

    /**
     * posicionaInicio scrolls to the top after the rebuild; arrastandoTela is true for a pull
     * refresh and skips the overlay. The worker builds the query from the committed fields and the
     * current store, department and store-type controls, stores the result in agendamentos and
     * fills dtMotivos; a posted runnable then shows the error or calls AlimentaDados.
     */
    private void BuscaAgendamentos(final boolean posicionaInicio, final boolean arrastandoTela) {

        buscando = true;

        if (!arrastandoTela)
            progress.setVisibility(View.VISIBLE);

        // Creates a new main-looper handler and a fresh dtMotivos on each call, so the previous
        // reasons are dropped before the worker starts.
        handler = new Handler(Looper.getMainLooper());
        buscandoDados = true;
        dtMotivos = new ERPDataTable(app.ctx, app.Modulo);

        new Thread(new Runnable() {
            @Override
            public void run() {
                //Busca o ID_ARQUIVO das empresas/revendas selecionadas

                ArrayList<String> listaEmpresas = new ArrayList<>();

                SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
                DBLocalOperacoes dbOperacoesLocal = new DBLocalOperacoes(db);
                // Only stores with a positive ID_ARQUIVO that match lblLoja are kept; their
                // ID_ARQUIVO values are joined with commas as the first argument of
                // BuscaAgendaEntrega, and no match gives an empty string.
                String sql = "select * from GER_EMPRESA where ID_ARQUIVO > 0 " +
                        " and " + app.ut.MontaSqlComposta(new String[]{"EMPRESA_DMS", "REVENDA_DMS"},
                        lblLoja.getText().toString(), false);

                ERPDataTable dt = dbOperacoesLocal.BuscaDados(app.ctx, sql);

                for (ERPDataTable.ERPDataRow row : dt.Rows)
                    listaEmpresas.add(row.AsString("ID_ARQUIVO"));

                // tipoDataIndex picks the date column sent: 1 DTA_ENTREGA_PREVISTA, 2
                // DTA_ENTREGA_REAL, 3 DTA_VENDA, and 0 an empty string.
                String tipoData = tipoDataIndex == 1 ? "DTA_ENTREGA_PREVISTA" : "";
                if (tipoDataIndex == 2)
                    tipoData = "DTA_ENTREGA_REAL";

                if (tipoDataIndex == 3)
                    tipoData = "DTA_VENDA";

                // Invoiced switch on sends "1", off sends "2".
                String faturado = !bchkFaturados ? "2" : "1";

                // Vehicle kind: only new gives "N", only used gives "U", and both or neither give
                // an empty string.
                String tipoveiculo = "";
                if (bchkNovos && !bchkSeminovos)
                    tipoveiculo = "N";

                if (!bchkNovos && bchkSeminovos)
                    tipoveiculo = "U";

                // Sale kind is sent as a quoted list: normal only gives 'N', direct only gives
                // 'F','D', otherwise the string is empty.
                String tipoVenda = "";
                if (bchkVendaNormal && !bchkVendaDireta)
                    tipoVenda = "'N'";

                if (!bchkVendaNormal && bchkVendaDireta)
                    tipoVenda = "'F','D'";

                String departamento = !lblDepartamento.getText().equals(SEM_DEPARTAMENTO) ? lblDepartamento.getText().toString() : "";

                // The second store-type radio sends "V", and any other state sends "N".
                String tipoRevenda = edtTipoRevenda.indexOfChild(findViewById(edtTipoRevenda.getCheckedRadioButtonId())) == 1 ? "V" : "N";
                agendamentos = app.BuscaAgendaEntrega(TextUtils.join(",", listaEmpresas), dataInicial, dataFinal, tipoData, tipoVenda, tipoveiculo,
                        0, 0L, 0, "", departamento, tipoRevenda, "", faturado);

                //Preenche a tabela de motivos
                if (!agendamentos.Erro) {
                    //Lista de tabelas a serem preenchidas
                    ERPDataTable[] tabelas = {dtMotivos};
                    // Runs only on success: fills the listed tables, here only dtMotivos, from the
                    // response's field groups and data; AlimentaMotivos reads that table later.
                    app.BuscaDadosFinaliza(agendamentos.RetornoDados.GrupoCampos, tabelas, agendamentos.RetornoDados.ListaDados);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Both checks keep the callback from touching views after the screen has
                        // closed.
                        if (isFinishing())
                            return;

                        if (isDestroyed())
                            return;

                        if (agendamentos.Erro) {
                            app.ut.MensagemToast(agendamentos.MensagemErro, false);

                            // A failure on the very first load closes the screen right after the
                            // toast, so the flags below are not reset in that case.
                            if (primeiraVez) {
                                finish();
                                return;
                            }
                        } else
                            AlimentaDados(posicionaInicio);

                        // Reached after success and after later failures; clearing buscando
                        // re-enables the settings button, and stopping the spinner ends a pull
                        // refresh.
                        progress.setVisibility(View.GONE);
                        buscando = false;
                        buscandoDados = false;
                        swipeRefresh.setRefreshing(false);

                        primeiraVez = false;
                    }
                });
            }
        }).start();

    }

    /**
     * Titles follow tipoDataIndex. With a date filter active, its key is added on a second line,
     * except that SEM_AGENDA replaces the text and TOTAL adds nothing. Example: index 1 with a
     * dd/MM/yyyy key selected shows "Veículos Agendados" with that date below.
     */
    private void AtualizaLabelPendentes() {

        if (tipoDataIndex == 0) {
            lblTituloAgendamentos.setText("Veículos Faturados");
            lblEntregasPendentes.setText("Entregas Pendentes");
        }

        if (tipoDataIndex == 1) {
            lblTituloAgendamentos.setText("Veículos Agendados");
            lblEntregasPendentes.setText("Veículos Agendados");
        }

        if (tipoDataIndex == 2) {
            lblTituloAgendamentos.setText("Veículos Entregues");
            lblEntregasPendentes.setText("Veículos Entregues");
        }

        if (tipoDataIndex == 3) {
            lblTituloAgendamentos.setText("Veículos Faturados");
            lblEntregasPendentes.setText("Veículos Faturados");
        }

        if (!Utils.StringEmpty(ultimaDataSelecionada)) {
            boolean adiciona = true;
            if (ultimaDataSelecionada.equals(SEM_AGENDA)) {
                adiciona = false;
                lblEntregasPendentes.setText(SEM_AGENDA);
            }

            if (ultimaDataSelecionada.equals(TOTAL))
                adiciona = false;

            if (adiciona)
                lblEntregasPendentes.setText(lblEntregasPendentes.getText().toString() + "\n" + ultimaDataSelecionada);
        }

        // The total row takes the highlight color only while TOTAL is the filter.
        if (ultimaDataSelecionada.equals(TOTAL))
            slSubTotalParent.setBackgroundColor(Color.parseColor("#800080"));
        else
            slSubTotalParent.setBackgroundColor(Color.parseColor("#5B5678"));
    }

    /**
     * Appends a one-dp separator and then one clickable row to slListaAgendamentos for a
     * dicAgendamentos key; the row's tag is the key, which processaAgendamentoTapped uses to find
     * the group.
     */
    private void AdicionaData(final String data, final int qtd) {

        //Adiciona uma linha horizontal
        LinearLayout.LayoutParams layoutBorder = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, app.ut.UnitDPtoInt(1), 0.0f);

        //Cria um filete separador antes de cada item
        final LinearLayout layBorder = new LinearLayout(app.ctx);
        layBorder.setBackgroundColor(Color.parseColor("#000000"));
        slListaAgendamentos.addView(layBorder, layoutBorder);

        final int padding = app.ut.UnitDPtoInt(20);
        final int padding2 = app.ut.UnitDPtoInt(26);

        final LinearLayout sl = new LinearLayout(app.ctx);
        if (data.equals(ATRASADOS))
            sl.setBackgroundColor(Color.parseColor("#ff0000"));

        if (data.equals(SEM_AGENDA))
            sl.setBackgroundColor(Color.parseColor("#4c4c4c"));

        //Se foi a última data selecionada, muda a cor de fundo
        if (data.equals(ultimaDataSelecionada)) {
            // ATRASADOS and SEM_AGENDA rows already have their own backgrounds; a row matching the
            // filter is recolored, with one color for those two rows and another for date rows.
            if (ultimaDataSelecionada.equals(ATRASADOS) || ultimaDataSelecionada.equals(SEM_AGENDA))
                sl.setBackgroundColor(Color.parseColor("#800080"));
            else
                sl.setBackgroundColor(Color.parseColor("#fff1c7"));
        }

        sl.setPadding(padding, padding, padding, padding);
        sl.setOrientation(LinearLayout.HORIZONTAL);
        sl.setTag(data);

        sl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String dataSelecionadaTap = v.getTag().toString();

                if (!app.ValidClick("detalhe" + dataSelecionadaTap))
                    return;

                processaAgendamentoTapped(dataSelecionadaTap);
            }
        });

        ImageView img = new ImageView(app.ctx);
        // Special rows use the 26 dp icon size, and date rows use 20 dp.
        int imgSize = padding;
        if (data.equals(ATRASADOS)) {
            img.setImageResource(R.drawable.ic_warning);
            imgSize = padding2;
        } else if (data.equals(SEM_AGENDA)) {
            img.setImageResource(R.drawable.ic_box_white);
            imgSize = padding2;
        } else
            img.setImageResource(R.drawable.ic_calendar_3);

        img.setLayoutParams(new LinearLayout.LayoutParams(imgSize, imgSize));

        sl.addView(img);

        final TextView lbl = new TextView(app.ctx);
        lbl.setGravity(Gravity.CENTER_VERTICAL);

        // Special rows show their name in white with a shadow; other keys are parsed as dd/MM/yyyy
        // and shown with their weekday.
        if (data.equals(ATRASADOS) || data.equals(SEM_AGENDA)) {
            if (data.equals(ATRASADOS))
                lbl.setText(ATRASADOS);
            else
                lbl.setText(SEM_AGENDA);

            lbl.setShadowLayer(20, 0, 0, Color.BLACK);
            lbl.setTextColor(Color.parseColor("#ffffff"));
        } else {
            lbl.setTextColor(Color.parseColor("#000000"));
            if (data.equals(SEM_AGENDA))
                lbl.setText(SEM_AGENDA);
            else {
                final Date dt = app.ut.StringToDate(data, "dd/MM/yyyy");
                final String diaSemana = app.ut.DataParaDiaSemanaString(dt);

                lbl.setText(data + " (" + diaSemana + ")");
            }
        }

        app.FonteBold(lbl, 16);
        lbl.setPadding(app.ut.UnitDPtoInt(5), 0, 0, 0);
        sl.addView(lbl);

        // Counts below ten get a leading zero: 7 becomes "07", and 12 stays "12".
        String qtdS = "0" + qtd;
        if (qtd > 9)
            qtdS = qtd + "";

        final TextView lblQtd = new TextView(app.ctx);
        lblQtd.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        lblQtd.setText(qtdS);

        if (data.equals(ATRASADOS) || data.equals(SEM_AGENDA)) {
            lblQtd.setTextColor(Color.parseColor("#ffffff"));
            lblQtd.setShadowLayer(20, 0, 0, Color.BLACK);
        } else
            lblQtd.setTextColor(Color.parseColor("#000000"));

        app.FonteNormal(lblQtd, 16);
        lblQtd.setPadding(app.ut.UnitDPtoInt(10), 0, 0, 0);
        sl.addView(lblQtd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        slListaAgendamentos.addView(sl, layoutParams);

    }

    /**
     * In MERGULHAR mode the filter is cleared and the key's group is opened. In FILTRAR mode a
     * second tap on the same key clears the filter, any other key replaces it, and the dashboard
     * is rebuilt from the loaded data without a fetch.
     */
    private void processaAgendamentoTapped(String dataSelecionadaTap) {

        if (tipoAcao == TipoAcao.MERGULHAR) {
            ultimaDataSelecionada = "";
            MergulhaItens(dicAgendamentos.get(dataSelecionadaTap));
        } else {
            //Alterna entre filtrar e remover o filtro (tapped 2 x na mesma data)
            if (ultimaDataSelecionada.equals(dataSelecionadaTap))
                ultimaDataSelecionada = "";
            else
                ultimaDataSelecionada = dataSelecionadaTap;

            AtualizaLabelPendentes();

            // The rebuild is posted back from a worker, so it runs in a later main-thread message
            // after this tap has returned and the overlay was made visible; AlimentaDados hides
            // the overlay when it ends.
            progress.setVisibility(View.VISIBLE);
            handlerProcesso = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(1);

                    handlerProcesso.post(new Runnable() {
                        @Override
                        public void run() {

                            if (isFinishing())
                                return;

                            AlimentaDados(false);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Adds a separator and a white row for one reason. Only a positive qtd adds the count and the
     * click that opens actListaEntrega with that reason's ids as the ITENS string array;
     * SEM_REGISTRO is added with -1, so it gets neither.
     */
    private void AdicionaMotivo(final String motivo, final int qtd) {

        //Adiciona uma linha horizontal
        LinearLayout.LayoutParams layoutBorder = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, app.ut.UnitDPtoInt(1), 0.0f);

        //Cria um filete separador antes de cada item
        final LinearLayout layBorder = new LinearLayout(app.ctx);
        layBorder.setBackgroundColor(Color.parseColor("#000000"));
        slMotivosDetalhe.addView(layBorder, layoutBorder);

        final int padding = app.ut.UnitDPtoInt(20);

        final LinearLayout sl = new LinearLayout(app.ctx);
        sl.setBackgroundColor(Color.parseColor("#ffffff"));
        sl.setPadding(padding, padding, padding, padding);
        sl.setOrientation(LinearLayout.HORIZONTAL);
        sl.setTag(motivo);

        if (qtd > 0) {
            sl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String motivoTap = v.getTag().toString();

                    if (!app.ValidClick("detalhe" + motivoTap))
                        return;

                    final ArrayList<String> lista = dicMotivos.get(motivoTap);
                    final String[] listaItens = new String[lista.size()];

                    // Copies the ids into the array in list order; the index starts at -1 because
                    // it is increased before each store.
                    int nColuna = -1;
                    for (String item : lista) {
                        nColuna++;
                        listaItens[nColuna] = item;
                    }

                    Intent intent = new Intent(app.ctx, actListaEntrega.class);

                    intent.putExtra("ITENS", listaItens);
                    startActivityForResult(intent, 1004);
                }
            });
        }

        final TextView lbl = new TextView(app.ctx);
        lbl.setGravity(Gravity.CENTER_VERTICAL);
        lbl.setText(motivo);
        lbl.setTextColor(Color.parseColor("#000000"));

        app.FonteBold(lbl, 16);
        lbl.setPadding(0, 0, 0, 0);
        sl.addView(lbl);

        if (qtd > 0) {
            String qtdS = "0" + qtd;
            if (qtd > 9)
                qtdS = qtd + "";

            final TextView lblQtd = new TextView(app.ctx);
            lblQtd.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            lblQtd.setText(qtdS);
            lblQtd.setTextColor(Color.parseColor("#000000"));

            app.FonteNormal(lblQtd, 16);
            lblQtd.setPadding(app.ut.UnitDPtoInt(10), 0, 0, 0);
            sl.addView(lblQtd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        slMotivosDetalhe.addView(sl, layoutParams);
    }

    /**
     * Rebuilds the whole dashboard from agendamentos without fetching. One pass over the items
     * fills the date groups, rating rows, delivery metrics, pending counts and status rows of
     * dtPendentes; then it draws the date rows, reasons, labels, pie and charts. It depends on
     * tipoDataIndex, tipoAcao and ultimaDataSelecionada, so processaAgendamentoTapped can re-run
     * it to apply a filter.
     */
    private void AlimentaDados(final boolean posicionaInicio) {

        //Reinicializa a lista
        dicAgendamentos.clear();
        dicMotivos.clear();
        // Views and maps are cleared first so each call starts empty; slInferior is shown again
        // and hidden later only when a FILTRAR date filter applies.
        slListaAgendamentos.removeAllViews();
        slMotivosDetalhe.removeAllViews();
        slInferior.setVisibility(View.VISIBLE);

        AtualizaLabelPendentes();
        // The chart tables have the columns ID, CATEGORIA and JSON; one item can add several rows,
        // one per category it falls in, and the charts count rows per CATEGORIA.
        dtPendentes = new ERPDataTable(this, app.Modulo);
        dtPendentes.LimitedColumnSize = false;
        dtPendentes.AddColumn(true, "ID", -1, "System.Decimal", "");
        dtPendentes.AddColumn(false, "CATEGORIA", -1, "System.String", "");
        dtPendentes.AddColumn(false, "JSON", -1, "System.String", "");

        // Cloned before any row is added, so dtAvaliacao starts with the same columns and no rows.
        dtAvaliacao = dtPendentes.Clone();

        // nPendentes and its with/without-client split feed the pie; nTotalEntregas and nTotalDias
        // give the average delivery time; nPlacaPendente counts delivered pending items without a
        // plate.
        int nPendentesComApp = 0;
        int nPendentesSemApp = 0;
        int nPendentes = 0;

        int nTotalEntregas = 0;
        int nTotalDias = 0;

        int nPlacaPendente = 0;

        //Define os valores no ordem definidos aqui
        ArrayList<String> grupoPendentes = new ArrayList<>();
        // Bar order for graficoPendentes; every CATEGORIA value written below appears in this
        // list.
        grupoPendentes.add(ENTREGA_NAO_AGENDADA);
        grupoPendentes.add(PRONTO_NOK);
        grupoPendentes.add(PRONTO_OK);
        grupoPendentes.add(MEU_AGENDAMENTO);
        grupoPendentes.add(VENDAS);
        grupoPendentes.add(FINANCEIRO_NOK);
        grupoPendentes.add(FINANCEIRO_OK);
        grupoPendentes.add(DOC_NOK);
        grupoPendentes.add(DOC_AGE);
        grupoPendentes.add(DOC_OK);
        grupoPendentes.add(DOC_EMP);
        grupoPendentes.add(DOC_NA);
        grupoPendentes.add(SOFTWARE_PENDENTE);
        grupoPendentes.add(SOFTWARE_OK);
        grupoPendentes.add(SOFTWARE_NA);
        grupoPendentes.add(SEGURO_NOK);
        grupoPendentes.add(SEGURO_AGE);
        grupoPendentes.add(SEGURO_OK);
        grupoPendentes.add(SEGURO_NA);
        grupoPendentes.add(ACESSORIOS_NOK);
        grupoPendentes.add(ACESSORIOS_AGE);
        grupoPendentes.add(ACESSORIOS_OK);
        grupoPendentes.add(ACESSORIOS_NA);
        grupoPendentes.add(ACESSORIOS_DEV);
        grupoPendentes.add(ACESSORIOS_PG);
        grupoPendentes.add(REVISAO_NOK);
        grupoPendentes.add(REVISAO_AGE);
        grupoPendentes.add(REVISAO_OK);
        grupoPendentes.add(REVISAO_NA);
        grupoPendentes.add(LAVAGEM_NOK);
        grupoPendentes.add(LAVAGEM_OK);
        grupoPendentes.add(ATENCAO);

        //Define os valores no ordem definidos aqui
        ArrayList<String> grupoAvaliacao = new ArrayList<>();
        // Rating bars run from five stars down to one.
        grupoAvaliacao.add(ESTRELA_5);
        grupoAvaliacao.add(ESTRELA_4);
        grupoAvaliacao.add(ESTRELA_3);
        grupoAvaliacao.add(ESTRELA_2);
        grupoAvaliacao.add(ESTRELA_1);

        //Pega a data atual
        final Date agora = app.ut.DataAtual();

        // Cleared when a FILTRAR date filter applies, which skips rebuilding the reasons and the
        // rating chart.
        boolean buscaDetalhes = true;
        boolean filtrarItem;
        if (agendamentos.Itens != null) {
            for (final Geral.TBuscaAgendaEntregaResultadoItem item : agendamentos.Itens) {

                String data = "";

                //Cada item será adicionado aos grupos:
                //- Grupo Total: que vai conter todas as placas
                //- Grupo Em Atraso: que corresponde às placas atrasadas
                //- Grupo <dataprevista>: que corresponde à data prevista de entrega

                //0-'Pendentes' ==> 1-'Agendados' (Data Prev. Entrega) ==> 2-'Entregues' (Data Real Entrega) ==> 3-'Faturados' (Data Venda Veiculo)

                filtrarItem = true;

                // Pendentes mode groups by forecast date. No forecast gives SEM_AGENDA. When
                // comparing now against the forecast is positive, the item goes to ATRASADOS if it
                // has no real delivery, or is left out of the date groups if it has one. Other
                // forecasts group under their first ten characters, the dd/MM/yyyy part.
                if (tipoDataIndex == 0) {
                    if (!Utils.StringEmpty(item.DataEntregaPrevista)) {
                        data = item.DataEntregaPrevista.substring(0, 10);

                        final Date dataPrevista = app.ut.StringToDate(item.DataEntregaPrevista.substring(0, 10), "dd/MM/yyyy");
                        if (app.ut.CompareDateTime(agora, dataPrevista) > 0) {
                            if (Utils.StringEmpty(item.DataEntregaReal))
                                data = ATRASADOS;
                            else
                                filtrarItem = false;
                        }
                    } else {
                        data = SEM_AGENDA;
                    }
                }

                // Other modes group by the first ten characters of the date column that matches
                // the mode, with no overdue split.
                if (tipoDataIndex == 1)
                    data = item.DataEntregaPrevista.substring(0, 10);

                if (tipoDataIndex == 2)
                    data = item.DataEntregaReal.substring(0, 10);

                if (tipoDataIndex == 3)
                    data = item.DataVendaVeiculo.substring(0, 10);

                // Every kept item goes into its date group and into TOTAL, so a non-empty map
                // always holds at least one key besides TOTAL.
                if (filtrarItem) {
                    //Adiciona ao GrupoTotal que possui todos os itens
                    if (!dicAgendamentos.containsKey(TOTAL)) {
                        final ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itens = new ArrayList<>();
                        dicAgendamentos.put(TOTAL, itens);
                    }

                    //A data informada já possui um grupo?
                    if (dicAgendamentos.containsKey(data))
                        //É um grupo existente
                        dicAgendamentos.get(data).add(item);
                    else {
                        //Cria um grupo novo
                        final ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itens = new ArrayList<>();
                        itens.add(item);
                        dicAgendamentos.put(data, itens);
                    }

                    //Adiciona no grupo Total
                    dicAgendamentos.get(TOTAL).add(item);
                }

                //Busca avaliação
                if (!Utils.StringEmpty(item.AvaliacaoCliente)) {

                    // Rating rows are added for every item with a rating, whatever the pending
                    // rules and the date filter.
                    final ERPDataTable.ERPDataRow row = dtAvaliacao.NewRow();

                    if (item.AvaliacaoCliente.equals("1"))
                        row.SetValue("CATEGORIA", ESTRELA_1);

                    if (item.AvaliacaoCliente.equals("2"))
                        row.SetValue("CATEGORIA", ESTRELA_2);

                    if (item.AvaliacaoCliente.equals("3"))
                        row.SetValue("CATEGORIA", ESTRELA_3);

                    if (item.AvaliacaoCliente.equals("4"))
                        row.SetValue("CATEGORIA", ESTRELA_4);

                    if (item.AvaliacaoCliente.equals("5"))
                        row.SetValue("CATEGORIA", ESTRELA_5);

                    row.SetValue("JSON", app.ut.ToJson(item));

                    row.Post();
                    dtAvaliacao.Rows.add(row);
                }

                //Cálculo de métricas
                if (!Utils.StringEmpty(item.DataVendaVeiculo) && !Utils.StringEmpty(item.DataEntregaReal)) {
                    // Items with both sale and real delivery dates count toward the average;
                    // deliveries of 4 and 6 days give nTotalDias 10 over 2 entregas, shown as 5.0.
                    // Among them, a pending item with an empty plate adds to nPlacaPendente.
                    final Date dataVenda = app.ut.StringToDate(item.DataVendaVeiculo, "dd/MM/yyyy HH:mm:ss");
                    final Date dataEntregaReal = app.ut.StringToDate(item.DataEntregaReal, "dd/MM/yyyy HH:mm:ss");

                    nTotalEntregas++;

                    final int dias = app.ut.DiasEntreDatas(dataVenda, dataEntregaReal);
                    nTotalDias += dias;

                    if (Utils.StringEmpty(item.Placa))
                        if (item.Pendente)
                            nPlacaPendente++;
                }

                //Obtém a quantidade de itens por dados de pendências
                if (tipoDataIndex == 0 && Utils.StringEmpty(ultimaDataSelecionada)) {

                    // Status 3 of documents and insurance: in unfiltered Pendentes mode these rows
                    // are added here for every item, pending or not. The inner blocks further down
                    // add them only in the other cases, so an item never adds both.
                    if (item.StatusDocumentacao == 3) {
                        final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                        row.SetValue("CATEGORIA", DOC_AGE);
                        row.SetValue("JSON", app.ut.ToJson(item));
                        row.Post();
                        dtPendentes.Rows.add(row);
                    }

                    if (item.StatusSeguro == 3) {
                        final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                        row.SetValue("CATEGORIA", SEGURO_AGE);
                        row.SetValue("JSON", app.ut.ToJson(item));
                        row.Post();
                        dtPendentes.Rows.add(row);
                    }
                }

                //Despreza a data de entrega real
                boolean adicionaItem = tipoDataIndex != 0 || item.Pendente && Utils.StringEmpty(item.DataEntregaReal);
                // adicionaItem starts true in every mode except Pendentes, where the item must be
                // pending with no real delivery; the FILTRAR block may then narrow it to the
                // selected group.
                if (adicionaItem) {

                    //Adiciona para visualização no detalhe de eventos
                    //Se for FILTRAR, inclui apenas os itens da última data
                    //OU o grupo 'Em Atraso'
                    if (tipoAcao == TipoAcao.FILTRAR && !Utils.StringEmpty(ultimaDataSelecionada)) {

                        // With a FILTRAR date filter, the lower section is hidden and the details
                        // are skipped for this rebuild.
                        slInferior.setVisibility(View.GONE);
                        buscaDetalhes = false;

                        //TOTAL => Inclui tudo
                        if (ultimaDataSelecionada.equals(TOTAL))
                            adicionaItem = true;
                        else {

                            // Matching mirrors the grouping. In modes 0 and 1, no forecast matches
                            // only SEM_AGENDA, ATRASADOS matches a forecast that compares negative
                            // against now, and other keys match the forecast's dd/MM/yyyy part.
                            // Modes 2 and 3 match the real delivery or the sale date.
                            adicionaItem = false;
                            if (tipoDataIndex <= 1) {

                                if (Utils.StringEmpty(item.DataEntregaPrevista))
                                    adicionaItem = ultimaDataSelecionada.equals(SEM_AGENDA);
                                else {

                                    if (!ultimaDataSelecionada.equals(ATRASADOS))
                                        adicionaItem = item.DataEntregaPrevista.substring(0, 10).equals(ultimaDataSelecionada);
                                    else {
                                        //Se for ATRASADOS, verifica se a data prevista é menor que a data atual
                                        final Date dtPrevistaEntrega = app.ut.StringToDate(item.DataEntregaPrevista, "dd/MM/yyyy HH:mm:ss");
                                        final int nVencida = app.ut.CompareDateTime(dtPrevistaEntrega, app.ut.DataAtual());
                                        adicionaItem = nVencida < 0;
                                    }
                                }
                            }

                            if (tipoDataIndex == 2 && !Utils.StringEmpty(item.DataEntregaReal))
                                adicionaItem = item.DataEntregaReal.substring(0, 10).equals(ultimaDataSelecionada);

                            if (tipoDataIndex == 3 && !Utils.StringEmpty(item.DataVendaVeiculo))
                                adicionaItem = item.DataVendaVeiculo.substring(0, 10).equals(ultimaDataSelecionada);
                        }
                    }

                    if (adicionaItem) {
                        // Only items that pass count for the pie and add status rows; an IdCliente
                        // above zero counts as with client.
                        nPendentes++;

                        if (item.IdCliente > 0)
                            nPendentesComApp++;
                        else
                            nPendentesSemApp++;

                        if (item.VeiculoAtencao) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", ATENCAO);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        // Every passing item adds exactly one financial row, approved or pending.
                        if (item.FinanceiroAprovado) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", FINANCEIRO_OK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        } else {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", FINANCEIRO_NOK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        // Rows for the logged-in user's own deliveries and own sales compare
                        // against app.Configuracoes.IdUsuario; one item can add both.
                        if (item.IdUsuarioEntrega == app.Configuracoes.IdUsuario) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", MEU_AGENDAMENTO);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.IdUsuarioVendedor == app.Configuracoes.IdUsuario) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", VENDAS);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        // Washing and readiness rows exist only for items with a forecast date;
                        // items without one add a single not-scheduled row instead.
                        if (!Utils.StringEmpty(item.DataEntregaPrevista)) {

                            if (item.Lavado) {
                                final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                                row.SetValue("CATEGORIA", LAVAGEM_OK);
                                row.SetValue("JSON", app.ut.ToJson(item));
                                row.Post();
                                dtPendentes.Rows.add(row);
                            } else {
                                final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                                row.SetValue("CATEGORIA", LAVAGEM_NOK);
                                row.SetValue("JSON", app.ut.ToJson(item));
                                row.Post();
                                dtPendentes.Rows.add(row);
                            }

                            if (item.ProntoEntrega) {
                                final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                                row.SetValue("CATEGORIA", PRONTO_OK);
                                row.SetValue("JSON", app.ut.ToJson(item));
                                row.Post();
                                dtPendentes.Rows.add(row);
                            } else {
                                final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                                row.SetValue("CATEGORIA", PRONTO_NOK);
                                row.SetValue("JSON", app.ut.ToJson(item));
                                row.Post();
                                dtPendentes.Rows.add(row);
                            }
                        } else {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", ENTREGA_NAO_AGENDADA);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        // Status codes map one-to-one to categories: documents 0 to 4, insurance 0
                        // to 3, software 0 to 2, accessories 0 to 3, review 0 to 3, accessory
                        // payment 0 and 1. A code outside these adds no row for that area.
                        if (item.StatusDocumentacao == 0) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", DOC_NOK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusDocumentacao == 1) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", DOC_OK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusDocumentacao == 2) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", DOC_NA);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        // Status 3 is added here only outside the unfiltered Pendentes case, which
                        // the outer block already covered.
                        if (tipoDataIndex != 0 || !Utils.StringEmpty(ultimaDataSelecionada)) {
                            if (item.StatusDocumentacao == 3) {
                                final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                                row.SetValue("CATEGORIA", DOC_AGE);
                                row.SetValue("JSON", app.ut.ToJson(item));
                                row.Post();
                                dtPendentes.Rows.add(row);
                            }
                        }

                        if (item.StatusDocumentacao == 4) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", DOC_EMP);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusSeguro == 0) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", SEGURO_NOK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusSeguro == 1) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", SEGURO_OK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusSeguro == 2) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", SEGURO_NA);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        // Same split as for documents: the outer block handles status 3 in
                        // unfiltered Pendentes mode.
                        if (tipoDataIndex != 0 || !Utils.StringEmpty(ultimaDataSelecionada)) {
                            if (item.StatusSeguro == 3) {
                                final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                                row.SetValue("CATEGORIA", SEGURO_AGE);
                                row.SetValue("JSON", app.ut.ToJson(item));
                                row.Post();
                                dtPendentes.Rows.add(row);
                            }
                        }

                        if (item.StatusSoftwareAutomovel == 0) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", SOFTWARE_PENDENTE);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusSoftwareAutomovel == 1) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", SOFTWARE_OK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusSoftwareAutomovel == 2) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", SOFTWARE_NA);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusAcessorios == 0) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", ACESSORIOS_NOK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusAcessorios == 1) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", ACESSORIOS_OK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusAcessorios == 2) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", ACESSORIOS_NA);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusAcessorios == 3) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", ACESSORIOS_AGE);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusRevisaoEntrega == 0) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", REVISAO_NOK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusRevisaoEntrega == 1) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", REVISAO_OK);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusRevisaoEntrega == 2) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", REVISAO_NA);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusRevisaoEntrega == 3) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", REVISAO_AGE);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusAcessoriosPagto == 0) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", ACESSORIOS_DEV);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }

                        if (item.StatusAcessoriosPagto == 1) {
                            final ERPDataTable.ERPDataRow row = dtPendentes.NewRow();
                            row.SetValue("CATEGORIA", ACESSORIOS_PG);
                            row.SetValue("JSON", app.ut.ToJson(item));
                            row.Post();
                            dtPendentes.Rows.add(row);
                        }
                    }
                }
            }
        }

        // Draws the date rows in map order, skipping TOTAL. Summing each group's size gives the
        // size of TOTAL; groups of 3, 5 and 1 items show 9 with an average of 3.0 per date.
        if (dicAgendamentos.size() > 0) {
            int totalEntragas = 0;
            int dias = 0;
            for (String data : dicAgendamentos.keySet()) {

                if (data.equals(TOTAL))
                    continue;

                ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itens = dicAgendamentos.get(data);
                AdicionaData(data, itens.size());
                dias++;
                totalEntragas += itens.size();
            }

            //Atualiza média de entregas por data
            final double media = (double) totalEntragas / dias;

            lblTotalAgendamentos.setText(totalEntragas + " (Média: " + String.format("%,.1f", media) + ")");
        }

        // Reasons are drawn only when no FILTRAR date filter applies; their container was cleared
        // above in both cases.
        if (buscaDetalhes)
            AlimentaMotivos();

        // The date section is hidden when no item was kept, for example with an empty or null item
        // list.
        if (dicAgendamentos.size() > 0)
            slDetalheAgendamentos.setVisibility(View.VISIBLE);
        else
            slDetalheAgendamentos.setVisibility(View.GONE);

        // The average covers delivered items only; with none, a no-data message is shown instead
        // of dividing by zero.
        if (nTotalEntregas > 0)
            lblQtdDias.setText("Média de Dias para Entrega: " + String.format("%,.1f", (double) nTotalDias / nTotalEntregas));
        else
            lblQtdDias.setText("Não há informações para análise.");

        lblQtdPlacaPendente.setText("Placa Pendente: " + nPlacaPendente);

        //Divide todo por 100%
        double perAppCliente = 0.0;

        // Percentages of the pending count: 6 with a client out of 8 gives 75.0 and 25.0; with no
        // pending items the split shows 0.0 and 100.0.
        if (nPendentes > 0)
            perAppCliente = ((double) nPendentesComApp / nPendentes) * 100;

        double perSemAppCliente = 100 - perAppCliente;

        // Atualiza fatias
        final TextView lblPendCom = findViewById(R.id.layAgendaEntregalblPendentesComApp);
        final TextView lblPendSem = findViewById(R.id.layAgendaEntregalblPendentesSemApp);
        final TextView lblTotalPend = findViewById(R.id.layAgendaEntregalblTotalPendentes);

        lblPendCom.setText(nPendentesComApp + " (" + String.format("%,.1f", perAppCliente) + "%)");
        lblPendSem.setText(nPendentesSemApp + " (" + String.format("%,.1f", perSemAppCliente) + "%)");
        lblTotalPend.setText(nPendentes + "");

        // Pie slices use the raw counts with two fixed colors, and the pending chart is rebuilt
        // from dtPendentes in grupoPendentes order.
        float[] valuesPend = {nPendentesComApp, nPendentesSemApp};
        piePendentes.setData(valuesPend, new String[]{"#ffffff", "#476373"});
        graficoPendentes.AlimentaDados(dtPendentes, null, null,
                "", "CATEGORIA", grupoPendentes,
                null, "", null, null, null,
                Geral.TMontaUrlTipo.PERFIL,
                null, "");

        graficoPendentes.DesenhaGrafico(0);

        // The rating chart keeps its last drawing while a FILTRAR date filter applies.
        if (buscaDetalhes) {
            graficoAvaliacao.AlimentaDados(dtAvaliacao, null, null,
                    "", "CATEGORIA", grupoAvaliacao,
                    null, "", null, null, null,
                    Geral.TMontaUrlTipo.PERFIL,
                    null, "");

            graficoAvaliacao.DesenhaGrafico(0);
        }

        // Clears the fetch flag here too, so after a rebuild from a filter tap, broadcasts can
        // again mark the data as stale.
        buscandoDados = false;

        // Only fetches started with posicionaInicio scroll back to the top; filter taps keep the
        // position.
        if (posicionaInicio)
            scroll.smoothScrollTo(0, 0);

        progress.setVisibility(View.GONE);
    }

    /**
     * Groups dtMotivos rows by DESCRICAO into dicMotivos, then adds one reason row per description
     * with its count, or a single SEM_REGISTRO row when there are none. It relies on AlimentaDados
     * having cleared dicMotivos and slMotivosDetalhe.
     */
    private void AlimentaMotivos() {

        //Monta o dicionário de Motivos
        for (ERPDataTable.ERPDataRow row : dtMotivos.Rows) {
            // Each row adds its ID_AGENDAMENTO under its description; a repeated description
            // extends the existing list.
            final String motivo = row.AsString("DESCRICAO");

            if (dicMotivos.containsKey(motivo))
                dicMotivos.get(motivo).add(row.AsString("ID_AGENDAMENTO"));
            else {
                final ArrayList<String> itens = new ArrayList<>();
                itens.add(row.AsString("ID_AGENDAMENTO"));

                dicMotivos.put(motivo, itens);
            }
        }

        if (dicMotivos.size() > 0) {
            for (String motivo : dicMotivos.keySet()) {
                final ArrayList<String> itens = dicMotivos.get(motivo);
                AdicionaMotivo(motivo, itens.size());
            }
        } else
            AdicionaMotivo(SEM_REGISTRO, -1);
    }

    /**
     * Selects items from agendamentos for a drill-down. tipoItem "SP" takes pending items with
     * sale and delivery dates but no plate. Otherwise it takes every item outside Pendentes mode,
     * or in Pendentes mode the pending items with a sale date and no delivery, narrowed by
     * tipoCliente "com" (IdCliente above zero) or "sem". The active date filter is then applied as
     * in AlimentaDados.
     */
    private ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> montaListaItens(String tipoCliente, String tipoItem) {

        final ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itensSelecionados = new ArrayList<>();

        // Callers run DadosValidos first, so Itens is not null here.
        for (Geral.TBuscaAgendaEntregaResultadoItem item : agendamentos.Itens) {

            boolean adiciona = true;

            if (tipoItem.equals("SP")) {
                adiciona = false;
                if (item.Pendente)
                    if (!Utils.StringEmpty(item.DataVendaVeiculo))
                        if (!Utils.StringEmpty(item.DataEntregaReal)) {
                            adiciona = Utils.StringEmpty(item.Placa);
                        }
            } else {
                adiciona = tipoDataIndex != 0 || (tipoItem.equals("P") && item.Pendente
                        && !Utils.StringEmpty(item.DataVendaVeiculo) && Utils.StringEmpty(item.DataEntregaReal));

                if (adiciona)
                    if (tipoCliente.equals("com"))
                        if (item.IdCliente <= 0)
                            adiciona = false;

                if (adiciona)
                    if (tipoCliente.equals("sem"))
                        if (item.IdCliente > 0)
                            adiciona = false;
            }

            if (adiciona) {
                String data = "";

                // The date compared is the forecast in modes 0 and 1, the real delivery in mode 2
                // and the sale date in mode 3.
                if (!Utils.StringEmpty(ultimaDataSelecionada)) {

                    //0-'Pendentes' ==> 1-'Agendados' (Data Prev. Entrega) ==> 2-'Entregues' (Data Real Entrega) ==> 3-'Faturados' (Data Venda Veiculo)
                    if (tipoDataIndex <= 1)
                        data = item.DataEntregaPrevista;

                    if (tipoDataIndex == 2)
                        data = item.DataEntregaReal;

                    if (tipoDataIndex == 3)
                        data = item.DataVendaVeiculo;

                    // TOTAL keeps everything except, in Pendentes mode, items whose forecast
                    // compares negative against now and that already have a real delivery; an
                    // overdue item still awaiting delivery stays.
                    if (ultimaDataSelecionada.equals(TOTAL)) {
                        adiciona = true;

                        if (tipoDataIndex == 0 && !Utils.StringEmpty(data)) {
                            final Date dtPrevistaEntrega = app.ut.StringToDate(data, "dd/MM/yyyy HH:mm:ss");
                            final int nVencida = app.ut.CompareDateTime(dtPrevistaEntrega, app.ut.DataAtual());
                            if (nVencida < 0)
                                adiciona = false;

                            if (!adiciona)
                                adiciona = Utils.StringEmpty(item.DataEntregaReal);
                        }
                    } else {
                        // ATRASADOS needs a forecast, no real delivery and a negative comparison
                        // of the forecast against now.
                        if (ultimaDataSelecionada.equals(ATRASADOS)) {

                            if (Utils.StringEmpty(data) || !Utils.StringEmpty(item.DataEntregaReal))
                                adiciona = false;
                            else {
                                final Date dtPrevistaEntrega = app.ut.StringToDate(data, "dd/MM/yyyy HH:mm:ss");
                                final int nVencida = app.ut.CompareDateTime(dtPrevistaEntrega, app.ut.DataAtual());
                                adiciona = nVencida < 0;
                            }
                        } else {
                            // Other keys match on the dd/MM/yyyy part of the date; an item without
                            // that date matches only SEM_AGENDA.
                            if (!Utils.StringEmpty(data)) {
                                final String ultimaData = data.substring(0, 10);
                                adiciona = ultimaDataSelecionada.equals(ultimaData);
                            } else
                                adiciona = ultimaDataSelecionada.equals(SEM_AGENDA);
                        }
                    }
                }
            }

            if (adiciona)
                itensSelecionados.add(item);
        }

        return itensSelecionados;
    }

    /**
     * Shows both range ends as dd/MM/yyyy; called at startup, after the calendar and after an
     * invalid range is reset.
     */
    private void AtualizaTextoDatas() {
        lblDataIni.setText(app.ut.dateToString(dataInicial, "dd/MM/yyyy"));
        lblDataFim.setText(app.ut.dateToString(dataFinal, "dd/MM/yyyy"));
    }

    /**
     * Follows the checked radio, not tipoDataIndex: Pendentes greys out and disables the range
     * labels, and only index 3 shows the store-type filter.
     */
    private void AtualizaDatas() {

        final int indexTipoData = edtTipoData.indexOfChild(findViewById(edtTipoData.getCheckedRadioButtonId()));

        if (indexTipoData == 0) {
            lblDataIni.setTextColor(ContextCompat.getColor(this, R.color.grayLight3));
            lblDataFim.setTextColor(ContextCompat.getColor(this, R.color.grayLight3));
        } else {
            lblDataIni.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            lblDataFim.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        lblDataIni.setEnabled(indexTipoData > 0);
        lblDataFim.setEnabled(indexTipoData > 0);

        if (indexTipoData == 3) {
            slFiltroRevenda.setVisibility(View.VISIBLE);
        } else {
            slFiltroRevenda.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the panel out over 500 ms, then a worker sleeps the same 500 ms and posts the switch
     * to GONE, so the view stays VISIBLE until the fade ends; a second call in that time starts
     * another fade and post.
     */
    private void EscondeParametros() {

        if (opcoesFiltro.getVisibility() == View.GONE)
            return;

        updateBarHandler3 =
                new Handler(Looper.getMainLooper());
        opcoesFiltro.animate().alpha(0f).setDuration(500);

        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(500);
                updateBarHandler3.post(new Runnable() {
                    @Override
                    public void run() {

                        if (isFinishing())
                            return;

                        opcoesFiltro.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Consumes the stale flag set by a broadcast while this screen was away, for example after
        // returning from actListaEntrega, with one reload that keeps the scroll position.
        if (dadosPendentes) {
            dadosPendentes = false;
            BuscaAgendamentos(false, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the receiver registration in onCreate.
        unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }
    //endregion
}
