/*
 * Android screen that shows app usage statistics for the stores picked by the user. onCreate binds
 * one horizontal chart per grid, works out the current and previous week bounds, loads the allowed
 * stores from local table GER_EMPRESA and restores the saved selection into lblLoja before the
 * first load. AtualizarEstatisticas runs on a worker thread. It turns the label into store codes
 * through getLojas, requests report codes 1, 2, 3, 4 and 6 in a single app.Relatorios call, then
 * fills the charts, totals and pie on the main thread. Touching a category or access bar calls
 * AlimentaDetalheEstatistica, which requests report 5 and opens actEstatisticaDetalhe. The label
 * text is the shared selection state: it is persisted under the key "actEstatistica", and getLojas
 * also refills listaOutrasEmpresas, which report 4 then reads.
 */
package movi.admin.gerencial;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.PieView;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;

/**
 * Activity state is shared between the main thread and the worker threads started by the two load
 * methods. The workers write operacaoOK and the result tables, and the runnable posted back to the
 * main looper reads them.
 */
public class actEstatistica extends ExtendedActivity {

    /**
     * Category labels for the ratings chart; they are added to its list from five stars down to
     * one.
     */
    private static final String ESTRELA_1 = "1 Estrela";
    private static final String ESTRELA_2 = "2 Estrelas";
    private static final String ESTRELA_3 = "3 Estrelas";
    private static final String ESTRELA_4 = "4 Estrelas";
    private static final String ESTRELA_5 = "5 Estrelas";

    private Aplicacao app;
    private View progress;
    /**
     * Result of the last app.Relatorios call. Both AtualizarEstatisticas and
     * AlimentaDetalheEstatistica write it on their worker thread, and their posted runnables read
     * it on the main thread.
     */
    private boolean operacaoOK;
    private ScrollView content;
    private RelativeLayout gridParent;

    private GraficoHorizontal graficoInstalacoes;
    private GraficoHorizontal graficoNovoAcesso;
    private GraficoHorizontal graficoSemanaAnterior;
    private GraficoHorizontal graficoSemanaAtual;
    private GraficoHorizontal graficoHoje;
    private GraficoHorizontal graficoCategorias;
    private GraficoHorizontal graficoAcessos;
    private GraficoHorizontal graficoSemCadastro;
    private GraficoHorizontal graficoLeadAvalia;
    private TextView lblTotalClientes;

    private Handler handler;
    /**
     * Report results are recreated on every reload so nothing from an earlier selection carries
     * over. dtInstalacoes and dtNovoAcesso are instead derived from dtEstatistica after it loads.
     */
    private ERPDataTable dtEstatistica;
    private ERPDataTable dtInstalacoes;
    private ERPDataTable dtNovoAcesso;
    private ERPDataTable dtClientes;
    private ERPDataTable dtClientesOutros;
    private ERPDataTable dtAcessos;
    private ERPDataTable dtRevendas;
    private ERPDataTable dtSemCadastro;

    private TextView lblLoja;

    /**
     * Computed once in onCreate, so later reloads keep using the week of the day the screen was
     * opened.
     */
    private Date iniSemana;
    private Date fimSemana;
    private Date iniSemanaAnterior;
    private Date fimSemanaAnterior;

    /**
     * Stores in the same company group as the selection but not selected themselves; getLojas
     * rebuilds it and report 4 uses it.
     */
    private ArrayList<Integer> listaOutrasEmpresas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_estatistica);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        PanelTopo pnl = new PanelTopo(this, "Estatísticas do App", app);
        // The top panel's close button ends this activity.
        pnl.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String value) {
                actEstatistica.this.finish();
            }
        };

        progress = findViewById(R.id.layProgressOverlay);
        // The overlay stays hidden until a load starts, and is hidden again when that load's
        // result reaches the main thread.
        progress.setVisibility(View.GONE);

        lblTotalClientes = (TextView) findViewById(R.id.layEstatisticalblTotalClientes);
        gridParent = (RelativeLayout) findViewById(R.id.gridParent);

        findViewById(R.id.layEstatisticallMinhaLoja).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ValidClick("llminhaloja");
            }
        });

        findViewById(R.id.layEstatisticallDemaisLojas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ValidClick("lldemaislojas");
            }
        });

        // Each chart only wraps its GridLayout here; data is fed by AlimentaDados and drawn by
        // DesenhaGrafico after each load.
        graficoInstalacoes = new GraficoHorizontal((GridLayout) findViewById(R.id.layEstatisticagridGraficoInstalacoes), app, null, false);

        graficoSemCadastro = new GraficoHorizontal((GridLayout) findViewById(R.id.gridGraficoSemCadastro), app, null, false);
        // This chart replaces the drill-down with a warning, so touching its bars never opens a
        // detail screen.
        graficoSemCadastro.customEvent = new GraficoHorizontal.GraficoHorizontalCustomTouchListener() {
            @Override
            public void onTouched(Geral.TGraficoConjunto sender) {
                app.ut.MensagemAviso("Esta coluna não permite mergulho.");
            }
        };

        graficoNovoAcesso = new GraficoHorizontal((GridLayout) findViewById(R.id.gridGraficoNovoAcesso), app, null, false);

        graficoHoje = new GraficoHorizontal((GridLayout) findViewById(R.id.layEstatisticagridGraficoHoje), app, null, false);
        graficoSemanaAtual = new GraficoHorizontal((GridLayout) findViewById(R.id.layEstatisticagridGraficoAtual), app, null, false);
        graficoSemanaAnterior = new GraficoHorizontal((GridLayout) findViewById(R.id.layEstatisticagridGraficoAnterior), app, null, false);

        graficoCategorias = new GraficoHorizontal((GridLayout) findViewById(R.id.layEstatisticagridGraficoCategorias), app, null, false);
        // The first item of the touched group carries the category value in JSON; it goes to
        // report 5 as DES_CATEGORIA, and the item's Categoria becomes the detail title.
        graficoCategorias.customEvent = new GraficoHorizontal.GraficoHorizontalCustomTouchListener() {
            @Override
            public void onTouched(Geral.TGraficoConjunto sender) {
                ArrayList<Geral.TParametro> parametros = new ArrayList<>();
                parametros.add(new Geral.TParametro("DES_CATEGORIA", sender.Itens[0].JSON));
                AlimentaDetalheEstatistica(sender.Itens[0].Categoria, parametros);
            }
        };

        graficoAcessos = new GraficoHorizontal((GridLayout) findViewById(R.id.layEstatisticagridGraficoAcessos), app, null, false);
        // JSON "1", "2" and "3" map to the three access windows, giving a start of today, the
        // start of this week, or today minus 29 days. With "3" the window covers 30 calendar days
        // counting today. Any other value sends no DTA_INICIO.
        graficoAcessos.customEvent = new GraficoHorizontal.GraficoHorizontalCustomTouchListener() {
            @Override
            public void onTouched(Geral.TGraficoConjunto sender) {
                ArrayList<Geral.TParametro> parametros = new ArrayList<>();

                if (sender.Itens[0].JSON.equals("1")) {
                    parametros.add(new Geral.TParametro("DTA_INICIO", app.ut.dateToString(app.ut.DataAtual(), "dd/MM/yyyy HH:mm:ss")));
                }
                if (sender.Itens[0].JSON.equals("2")) {
                    parametros.add(new Geral.TParametro("DTA_INICIO", app.ut.dateToString(app.ut.StartOfWeek(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                }
                if (sender.Itens[0].JSON.equals("3")) {
                    parametros.add(new Geral.TParametro("DTA_INICIO", app.ut.dateToString(app.ut.AddDays(app.ut.DataAtual(), -29), "dd/MM/yyyy HH:mm:ss")));
                }
                AlimentaDetalheEstatistica(sender.Itens[0].Categoria, parametros);
            }
        };

        graficoLeadAvalia = new GraficoHorizontal((GridLayout) findViewById(R.id.layEstatisticagridGraficoLeadAvalia), app, null, false);

        // The week ends at the end of the day six days after its start, giving seven days in
        // total.
        iniSemana = app.ut.StartOfWeek(app.ut.DataAtual());
        fimSemana = app.ut.EndOfDate(app.ut.AddDays(iniSemana, 6));

        // The previous week is the same span shifted back seven days, each bound moved on its own.
        iniSemanaAnterior = app.ut.AddDays(iniSemana, -7);
        fimSemanaAnterior = app.ut.EndOfDate(app.ut.AddDays(fimSemana, -7));

        content = (ScrollView) findViewById(R.id.layEstatisticacontent);

        // Loads only stores flagged both VISIBLE_CLIENTE and VISUALIZA_ATENDIMENTOS. This table is
        // read once, and every later store lookup in getLojas and in the picker uses it.
        SQLiteDatabase writableDB = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes dbOperacoes = new DBLocalOperacoes(writableDB);
        dtRevendas = new ERPDataTable(this, app.Modulo);
        dtRevendas = dbOperacoes.BuscaDados(app.ctx,
                "select * from GER_EMPRESA where " +
                        "VISIVEL_CLIENTE = 1 and VISUALIZA_ATENDIMENTOS = 1");

        findViewById(R.id.pnlLoja).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ValidClick gates the tap; when it returns false nothing opens.
                if (!app.ValidClick("pnlLoja"))
                    return;

                Handle_lojaTapped();
            }
        });
        lblLoja = (TextView) findViewById(R.id.lblLoja);
        // The default label is the preferred store written as EMPRESA_DMS.REVENDA_DMS.
        // CarregaConfiguracoes may then replace it with the saved text, and if that leaves it
        // empty the default is put back.
        app.CarregaEmpresaRevendaPreferencia();
        lblLoja.setText(app.EmpresaDMSPreferencia + "." + app.RevendaDMSPreferencia);

        ArrayList<Object> ctrlPersist = new ArrayList<Object>();
        ctrlPersist.add(lblLoja);
        app.CarregaConfiguracoes("actEstatistica", ctrlPersist);
        if (Utils.StringEmpty(lblLoja.getText().toString()))
            lblLoja.setText(app.EmpresaDMSPreferencia + "." + app.RevendaDMSPreferencia);

        // The first load runs with whatever selection was just restored.
        AtualizarEstatisticas();
    }

    /**
     * Shows a picker over dtRevendas keyed by EMPRESA_DMS and REVENDA_DMS and preselected with the
     * current label text. Choosing writes the label, saves it and reloads; an empty choice falls
     * back to the preferred store.
     */
    private void Handle_lojaTapped() {
        SelRegistro selReg = new SelRegistro(app, "Selecione as Lojas", dtRevendas, null,
                new String[]{"EMPRESA_DMS", "REVENDA_DMS"},
                new String[]{"EMPRESA_DMS", "REVENDA_DMS", "NOME"},
                ".", ".", lblLoja.getText().toString(), true, null, false);
        selReg.listener = new SelRegistroAdapter.SelRegistroListener() {
            @Override
            public void onSelected(String codigo) {
                if (Utils.StringEmpty(codigo))
                    lblLoja.setText(app.EmpresaDMSPreferencia + "." + app.RevendaDMSPreferencia);
                else
                    lblLoja.setText(codigo);

                // Saving before the reload keeps the new selection even if the report call then
                // fails.
                GravaConfiguracoes();
                AtualizarEstatisticas();
            }
        };
        selReg.Show();
    }

    /**
     * Persists lblLoja under the same key that onCreate loads from.
     */
    private void GravaConfiguracoes() {
        ArrayList<Object> ctrlPersist = new ArrayList<>();
        ctrlPersist.add(lblLoja);
        app.GravaConfiguracoes("actEstatistica", ctrlPersist);
    }

    /**
     * Maps the label to ID_ARQUIVO codes. It splits the label on commas and matches each entry
     * against EMPRESA_DMS.REVENDA_DMS; a store listed twice is added twice. It runs on worker
     * threads and expects dtRevendas to have rows, which AtualizarEstatisticas checks. Example:
     * label "1.2,1.5" with rows (1.2, id 10, group A), (1.3, id 11, group A), (1.5, id 12, group
     * B) and (2.1, id 13, group B) returns [10, 12] and leaves listaOutrasEmpresas as [11, 13].
     */
    private int[] getLojas() {
        String[] lojas = lblLoja.getText().toString().split(",");
        ArrayList<Integer> listaCodigo = new ArrayList<>();
        String lojaSemSelecao = "";
        for (String loja : lojas) {
            for (ERPDataTable.ERPDataRow row : dtRevendas.Rows) {
                String lojaItem = row.AsString("EMPRESA_DMS") + "." + row.AsString("REVENDA_DMS");
                if (lojaItem.equals(loja)) {
                    listaCodigo.add(row.AsInteger("ID_ARQUIVO"));
                    break;
                } else if (Utils.StringEmpty(lojaSemSelecao))
                    lojaSemSelecao = lojaItem;
            }
        }
        // When nothing matched (the saved stores are no longer the user's), the first store is
        // used and shown; this runs on a worker thread, so the label is set on the main one.
        if (listaCodigo.size() == 0) {
            // When nothing matched, lojaSemSelecao holds the key of the first row, the same row
            // whose code is used below.
            final String primeiraLoja = lojaSemSelecao;
            runOnUiThread(() -> lblLoja.setText(primeiraLoja));
            listaCodigo.add(dtRevendas.get(0).AsInteger("ID_ARQUIVO"));
        }

        //Agora vamos montar a lista de lojas que pertencem a este mesmo grupo, mas não fazem parte da seleção.
        listaOutrasEmpresas.clear();
        // Collects each distinct group id among the selected stores.
        ArrayList<String> listaGrupo = new ArrayList<>();
        for (ERPDataTable.ERPDataRow row : dtRevendas.Rows) {
            if (listaCodigo.contains(row.AsInteger("ID_ARQUIVO"))) {
                if (listaGrupo.contains(row.AsString("ID_EMPRESA_GRUPO"))) //Esse grupo de Empresas já foi adicionado, então, passa.
                    continue;
                listaGrupo.add(row.AsString("ID_EMPRESA_GRUPO"));
            }
        }
        // Every unselected store whose group is in that list becomes an "other" store.
        for (ERPDataTable.ERPDataRow row : dtRevendas.Rows) {
            if (!listaCodigo.contains(row.AsInteger("ID_ARQUIVO"))) {
                if (listaGrupo.contains(row.AsString("ID_EMPRESA_GRUPO"))) {
                    listaOutrasEmpresas.add(row.AsInteger("ID_ARQUIVO"));
                }
            }
        }
        // The codes come back in the order the label lists them.
        return app.ut.ToIntArray(listaCodigo);
    }

    /**
     * Drill-down loader. On a worker thread it runs report 5 for the selected stores with the
     * given parameters and builds one chart item per returned row. Back on the main thread it
     * opens actEstatisticaDetalhe with the title and the built set as extras. The local handler
     * here shadows the field.
     */
    private void AlimentaDetalheEstatistica(String titulo, ArrayList<Geral.TParametro> parametros) {
        progress.setVisibility(View.VISIBLE);
        final Geral.TGraficoConjunto cj = new Geral.TGraficoConjunto();
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int[] empresas = getLojas();
                ERPDataTable data = new ERPDataTable(app.ctx, app.Modulo);
                final Geral.TRelatoriosItem reportItem = new Geral.TRelatoriosItem();
                reportItem.Codigo = 5;
                reportItem.ListaEmpresas = empresas;
                reportItem.Parametros = parametros.toArray(new Geral.TParametro[0]);
                operacaoOK = app.Relatorios(new Geral.TRelatoriosItem[]{reportItem}, new ERPDataTable[]{data});

                if (operacaoOK) {
                    // cont starts at -1 and is incremented first, so rows fill indexes 0 to
                    // Count()-1 of an array sized by Count().
                    int cont = -1;
                    cj.Itens = new Geral.TGraficoItem[data.Count()];
                    for (ERPDataTable.ERPDataRow row : data.Rows) {
                        cont++;
                        Geral.TGraficoItem item = new Geral.TGraficoItem();
                        item.Texto1 = app.ut.dateToString(row.AsDateTime("DTA_CADASTRO"), "dd/MM/yyyy HH:mm:ss");
                        item.Texto2 = row.AsString("NOME");

                        // Each item starts with placeholder vehicle text and Loading set to true;
                        // nothing in this method clears them.
                        item.TextoVeiculo = "Carregando Veículo..";
                        item.Loading = true;

                        item.IdCliente = row.AsLong("ID_CLIENTE");
                        item.IdClienteDMS = row.AsLong("ID_CLIENTE_DMS");
                        item.UrlImagem = row.AsString("ARQUIVO_URL");
                        cj.Itens[cont] = item;
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the activity is already closing.
                        if (app.ut.IsFinishing())
                            return;

                        progress.setVisibility(View.GONE);
                        // On failure the item set stays empty and only the app's error message is
                        // shown.
                        if (!operacaoOK)
                            app.ut.MensagemAviso(app.getMensagemErro());
                        else {
                            Intent act = new Intent(app.ctx, actEstatisticaDetalhe.class);
                            act.putExtra("TITULO", titulo);
                            act.putExtra("CONTENT", cj);
                            // The request code is 1004.
                            startActivityForResult(act, 1004);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Full reload of every chart and total for the current selection. With no allowed stores it
     * only warns. Otherwise it shows the overlay, fetches all reports in one call off the main
     * thread, and on success fills and draws everything before hiding the overlay.
     */
    private void AtualizarEstatisticas() {
        if (dtRevendas.Count() == 0) {
            app.ut.MensagemAviso("Nenhuma loja liberada para consulta.");
            return;
        }

        dtEstatistica = new ERPDataTable(this, app.Modulo);
        dtClientes = new ERPDataTable(this, app.Modulo);
        dtClientesOutros = new ERPDataTable(this, app.Modulo);
        dtAcessos = new ERPDataTable(this, app.Modulo);
        dtSemCadastro = new ERPDataTable(this, app.Modulo);

        progress.setVisibility(View.VISIBLE);
        // Reset so a stale true from an earlier call cannot count as success.
        operacaoOK = false;
        handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This must run before reportItem4 is built, because it refills
                // listaOutrasEmpresas.
                int[] empresas = getLojas();

                ArrayList<Geral.TParametro> listaParametros = new ArrayList<>();

                final Geral.TRelatoriosItem reportItem = new Geral.TRelatoriosItem();
                reportItem.Codigo = 1;
                reportItem.ListaEmpresas = empresas;
                // Report 1 covers the start of the previous month through the end of today. If
                // today is the 15th, the range starts on the 1st of the month before.
                listaParametros.add(new Geral.TParametro("DTA_INICIO", app.ut.dateToString(app.ut.AddMonths(app.ut.BeginOfMonth(app.ut.DataAtual()), -1), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("DTA_FIM", app.ut.dateToString(app.ut.EndOfDate(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                reportItem.Parametros = listaParametros.toArray(new Geral.TParametro[0]);
                listaParametros.clear();

                final Geral.TRelatoriosItem reportItem2 = new Geral.TRelatoriosItem();
                reportItem2.Codigo = 2;
                reportItem2.ListaEmpresas = empresas;
                // Report 2 gets the store list only, with no parameters.
                listaParametros.clear();

                final Geral.TRelatoriosItem reportItem3 = new Geral.TRelatoriosItem();
                reportItem3.Codigo = 3;
                reportItem3.ListaEmpresas = empresas;
                // Three windows follow: today, this week so far, and the last 30 days (today minus
                // 29 through the end of today). The TITULO_n texts are the same strings as the
                // group list later passed to graficoAcessos.
                listaParametros.add(new Geral.TParametro("DTA_INICIO_1", app.ut.dateToString(app.ut.DataAtual(), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("DTA_FIM_1", app.ut.dateToString(app.ut.EndOfDate(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("TITULO_1", "Hoje"));
                listaParametros.add(new Geral.TParametro("DTA_INICIO_2", app.ut.dateToString(app.ut.StartOfWeek(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("DTA_FIM_2", app.ut.dateToString(app.ut.EndOfDate(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("TITULO_2", "Esta Semana"));
                listaParametros.add(new Geral.TParametro("DTA_INICIO_3", app.ut.dateToString(app.ut.AddDays(app.ut.DataAtual(), -29), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("DTA_FIM_3", app.ut.dateToString(app.ut.EndOfDate(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("TITULO_3", "Últimos 30 Dias"));
                reportItem3.Parametros = listaParametros.toArray(new Geral.TParametro[0]);

                //Para pegar as informações de acessos em outras lojas do mesmo grupo.
                final Geral.TRelatoriosItem reportItem4 = new Geral.TRelatoriosItem();
                reportItem4.Codigo = 4;
                // Without other stores in the group, ListaEmpresas is left at its default.
                if (listaOutrasEmpresas.size() > 0) {
                    reportItem4.ListaEmpresas = app.ut.ToIntArray(listaOutrasEmpresas);
                }

                listaParametros.clear();
                final Geral.TRelatoriosItem reportItem5 = new Geral.TRelatoriosItem();
                // Report code 6 uses the same three windows as report 3, and its result feeds
                // graficoSemCadastro.
                reportItem5.Codigo = 6;
                reportItem5.ListaEmpresas = empresas;
                listaParametros.add(new Geral.TParametro("DTA_INICIO_1", app.ut.dateToString(app.ut.DataAtual(), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("DTA_FIM_1", app.ut.dateToString(app.ut.EndOfDate(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("TITULO_1", "Hoje"));
                listaParametros.add(new Geral.TParametro("DTA_INICIO_2", app.ut.dateToString(app.ut.StartOfWeek(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("DTA_FIM_2", app.ut.dateToString(app.ut.EndOfDate(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("TITULO_2", "Esta Semana"));
                listaParametros.add(new Geral.TParametro("DTA_INICIO_3", app.ut.dateToString(app.ut.AddDays(app.ut.DataAtual(), -29), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("DTA_FIM_3", app.ut.dateToString(app.ut.EndOfDate(app.ut.DataAtual()), "dd/MM/yyyy HH:mm:ss")));
                listaParametros.add(new Geral.TParametro("TITULO_3", "Últimos 30 Dias"));
                reportItem5.Parametros = listaParametros.toArray(new Geral.TParametro[0]);

                // Tables pair with items by position. Code 1 feeds dtEstatistica, 2 feeds
                // dtClientes, 3 feeds dtAcessos, 4 feeds dtClientesOutros and 6 feeds
                // dtSemCadastro.
                operacaoOK = app.Relatorios(new Geral.TRelatoriosItem[]{reportItem, reportItem2, reportItem3, reportItem4, reportItem5},
                        new ERPDataTable[]{dtEstatistica, dtClientes, dtAcessos, dtClientesOutros, dtSemCadastro});
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;

                        if (!operacaoOK) {
                            progress.setVisibility(View.GONE);
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            // The lead charts get empty color arrays, while the count charts
                            // further down get null.
                            String[] cores = new String[0];
                            String[] color = new String[0];
                            int maior;

                            // Group labels that AdicionaClientesData writes into ORIGEM_STR on the
                            // copied rows.
                            ArrayList<String> dates = new ArrayList<>();
                            dates.add("Hoje");
                            dates.add("Esta Semana");
                            dates.add("Semana Anterior");
                            // Clone then Clear gives an empty table with dtEstatistica's columns.
                            // A row dated today is at or after both today and the start of the
                            // week, so it is copied into both "Hoje" and "Esta Semana".
                            dtInstalacoes = dtEstatistica.Clone();
                            dtInstalacoes.Clear();
                            // Only rows whose ORIGEM_STR equals "Novos Clientes Cadastrados" are
                            // copied.
                            AdicionaClientesData(dtEstatistica, dtInstalacoes, dates.get(0), "ORIGEM_STR", "DTA_NOTIFICACAO", app.ut.DataAtual(), null, "ORIGEM_STR", "Novos Clientes Cadastrados");
                            AdicionaClientesData(dtEstatistica, dtInstalacoes, dates.get(1), "ORIGEM_STR", "DTA_NOTIFICACAO", app.ut.StartOfWeek(app.ut.DataAtual()), null, "ORIGEM_STR", "Novos Clientes Cadastrados");
                            // The previous week runs from seven days before this week's start to
                            // the day before it; the end is compared by date only.
                            AdicionaClientesData(dtEstatistica, dtInstalacoes, dates.get(2), "ORIGEM_STR", "DTA_NOTIFICACAO", app.ut.AddDays(app.ut.StartOfWeek(app.ut.DataAtual()), -7), app.ut.AddDays(app.ut.StartOfWeek(app.ut.DataAtual()), -1), "ORIGEM_STR", "Novos Clientes Cadastrados");
                            graficoInstalacoes.AlimentaDados(dtInstalacoes, null, null, "", "ORIGEM_STR", dates, new String[]{"DTA_NOTIFICACAO", "NOME"},
                                    "Novos Clientes Cadastrados", cores, color, "ID_ARQUIVO_FOTO", Geral.TMontaUrlTipo.PERFIL, null, "");

                            // Same three groups as above, this time keeping only rows of origin
                            // "Novos Acessos".
                            dtNovoAcesso = dtEstatistica.Clone();
                            dtNovoAcesso.Clear();
                            AdicionaClientesData(dtEstatistica, dtNovoAcesso, dates.get(0), "ORIGEM_STR", "DTA_NOTIFICACAO",
                                    app.ut.DataAtual(), null, "ORIGEM_STR", "Novos Acessos");
                            AdicionaClientesData(dtEstatistica, dtNovoAcesso, dates.get(1), "ORIGEM_STR", "DTA_NOTIFICACAO",
                                    app.ut.StartOfWeek(app.ut.DataAtual()), null, "ORIGEM_STR", "Novos Acessos");
                            AdicionaClientesData(dtEstatistica, dtNovoAcesso, dates.get(2), "ORIGEM_STR", "DTA_NOTIFICACAO",
                                    app.ut.AddDays(app.ut.StartOfWeek(app.ut.DataAtual()), -7), app.ut.AddDays(app.ut.StartOfWeek(app.ut.DataAtual()), -1),
                                    "ORIGEM_STR", "Novos Acessos");
                            graficoNovoAcesso.AlimentaDados(dtNovoAcesso, null, null, "", "ORIGEM_STR", dates, new String[]{"DTA_NOTIFICACAO", "NOME"},
                                    "Novos Acessos", cores, color, "ID_ARQUIVO_FOTO", Geral.TMontaUrlTipo.PERFIL, null, "");

                            // This chart filters dtEstatistica on DTA_NOTIFICACAO between the
                            // previous-week bounds set in onCreate.
                            graficoSemanaAnterior.AlimentaDados(dtEstatistica, iniSemanaAnterior, fimSemanaAnterior, "DTA_NOTIFICACAO", "ORIGEM_STR", null, new String[]{"DTA_NOTIFICACAO", "NOME"}, "Leads Semana Anterior", cores, color,
                                    "ID_ARQUIVO_FOTO", Geral.TMontaUrlTipo.PERFIL, new String[]{"Novos Clientes Cadastrados", "Novos Acessos"}, "");

                            ArrayList<String> dateAvalia = new ArrayList<>();
                            dateAvalia.add(ESTRELA_5);
                            dateAvalia.add(ESTRELA_4);
                            dateAvalia.add(ESTRELA_3);
                            dateAvalia.add(ESTRELA_2);
                            dateAvalia.add(ESTRELA_1);
                            // Ratings are grouped by AVALIACAO_CLIENTE, and the detail columns
                            // include the client's observation.
                            graficoLeadAvalia.AlimentaDados(dtEstatistica, null, null, null, "AVALIACAO_CLIENTE", dateAvalia,
                                    new String[]{"DTA_NOTIFICACAO", "NOME", "OBSERVACAO_CLIENTE"},
                                    "Avaliações Leads", cores, color, "ID_ARQUIVO_FOTO", Geral.TMontaUrlTipo.PERFIL,
                                    new String[]{"0"}, "");
                            graficoHoje.AlimentaDados(dtEstatistica, app.ut.DataAtual(), fimSemana, "DTA_NOTIFICACAO", "ORIGEM_STR", null, new String[]{"DTA_NOTIFICACAO", "NOME"}, "Leads Hoje", cores, color,
                                    "ID_ARQUIVO_FOTO", Geral.TMontaUrlTipo.PERFIL, new String[]{"Novos Clientes Cadastrados", "Novos Acessos"}, "");
                            graficoSemanaAtual.AlimentaDados(dtEstatistica, iniSemana, fimSemana, "DTA_NOTIFICACAO", "ORIGEM_STR", null, new String[]{"DTA_NOTIFICACAO", "NOME"}, "Leads Semana Atual", cores, color,
                                    "ID_ARQUIVO_FOTO", Geral.TMontaUrlTipo.PERFIL, new String[]{"Novos Clientes Cadastrados", "Novos Acessos"}, "");

                            // The count charts read their values from the QTD column rather than
                            // counting rows.
                            graficoCategorias.AlimentaDados(dtClientes, null, null, "", "DES_CATEGORIA", null, null, "Perfil do Cliente", null, null, "", Geral.TMontaUrlTipo.PERFIL, null, "QTD");

                            ArrayList<String> dateAcessos = new ArrayList<>();
                            dateAcessos.add("Hoje");
                            dateAcessos.add("Esta Semana");
                            dateAcessos.add("Últimos 30 Dias");
                            graficoAcessos.AlimentaDados(dtAcessos, null, null, "", "DESCRICAO", dateAcessos, null, "Acessos Únicos ao Aplicativo", null, null, "", Geral.TMontaUrlTipo.PERFIL, null, "QTD");

                            ArrayList<String> dateSemCad = new ArrayList<>();
                            dateSemCad.add("Hoje");
                            dateSemCad.add("Esta Semana");
                            dateSemCad.add("Últimos 30 Dias");
                            graficoSemCadastro.AlimentaDados(dtSemCadastro, null, null, "", "DESCRICAO", dateSemCad, null, "Novos Clientes sem Cadastro", null, null, "", Geral.TMontaUrlTipo.PERFIL, null, "QTD");


                            // The previous and current week charts and the today chart share the
                            // larger maximum of the two weeks, so their bars use one scale.
                            // Example: maxima of 40 and 25 draw all three against 40. The other
                            // charts receive 0.
                            maior = graficoSemanaAnterior.MaiorValor;
                            if (maior < graficoSemanaAtual.MaiorValor)
                                maior = graficoSemanaAtual.MaiorValor;
                            graficoInstalacoes.DesenhaGrafico(0);
                            graficoSemanaAnterior.DesenhaGrafico(maior);
                            graficoSemanaAtual.DesenhaGrafico(maior);
                            graficoLeadAvalia.DesenhaGrafico(0);
                            graficoHoje.DesenhaGrafico(maior);
                            graficoCategorias.DesenhaGrafico(0);
                            graficoAcessos.DesenhaGrafico(0);
                            graficoSemCadastro.DesenhaGrafico(0);
                            graficoNovoAcesso.DesenhaGrafico(0);

                            // Own-store client total is the sum of QTD over every category row.
                            int tamanhoMinhaLoja = 0;
                            for (ERPDataTable.ERPDataRow row : dtClientes.Rows)
                                tamanhoMinhaLoja = tamanhoMinhaLoja + row.AsInteger("QTD");

                            // The other-store total is taken from the first row of report 4's
                            // result.
                            int tamanhoOutrasLojas = dtClientesOutros.get(0).AsInteger("QTD");
                            int tamanhoTotal = tamanhoMinhaLoja + tamanhoOutrasLojas;

                            lblTotalClientes.setText(app.ut.FormatThousandSeparator(tamanhoTotal));

                            // This always equals tamanhoOutrasLojas, since the total is own plus
                            // others.
                            int tamLojasRestante = tamanhoTotal - tamanhoMinhaLoja;

                            // Example: own 300 and others 700 give a total of 1000, labelled 30.0%
                            // and 70.0%. With a total of zero the split shows 0% and 100%.
                            double percLojas1 = 0;
                            if (tamanhoTotal > 0)
                                percLojas1 = (double) tamanhoMinhaLoja / tamanhoTotal * 100d;
                            double percLojas2 = 100d - percLojas1;

                            TextView lblMinhaLoja = (TextView) findViewById(R.id.layEstatisticalblMinhaLoja);
                            TextView lblDemaisLojas = (TextView) findViewById(R.id.layEstatisticalblDemaisLojas);

                            // String.format uses the default locale here, so the separators follow
                            // the device settings.
                            lblMinhaLoja.setText(app.ut.FormatThousandSeparator(tamanhoMinhaLoja) + " (" + String.format("%,.1f", percLojas1) + "%)");
                            lblDemaisLojas.setText(app.ut.FormatThousandSeparator(tamLojasRestante) + " (" + String.format("%,.1f", percLojas2) + "%)");

                            PieView pie2 = (PieView) findViewById(R.id.pie);
                            float[] per = {tamanhoMinhaLoja, tamLojasRestante};
                            // Colors pair with the values by position, own stores first.
                            String[] cor = {"#b4e1c3", "#47534b"};
                            pie2.setData(per, cor);

                            progress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Copies rows of origem whose col2 is at or after dtIni, optionally only those whose colFiltro
     * equals dadoFiltro. When dtFim is given, it also drops rows whose date-only col2 falls after
     * dtFim. Only the columns listed below are set on each new row.
     */
    private void AdicionaClientesData(ERPDataTable origem, ERPDataTable destino, String dado, String col1, String col2, Date dtIni, Date dtFim, String colFiltro, String dadoFiltro) {
        for (ERPDataTable.ERPDataRow row : origem.Rows) {
            if (app.ut.CompareDateTime(row.AsDateTime(col2), dtIni) >= 0) {
                if (!Utils.StringEmpty(colFiltro)) {
                    if (!app.ut.IsEqual(dadoFiltro, row.AsString(colFiltro)))
                        continue;
                }
                if (dtFim != null) {
                    if (app.ut.CompareDateTime(app.ut.DateOnly(row.AsDateTime(col2)), dtFim) > 0)
                        continue;
                }
                ERPDataTable.ERPDataRow rowNovo = destino.NewRow();
                // In every call col1 and colFiltro are both ORIGEM_STR. The filter reads the
                // source origin, while the copy carries the group label in that column instead.
                rowNovo.SetValue(col1, dado);
                rowNovo.SetValue(col2, row.AsDateTime(col2));
                rowNovo.SetValue("ID_CLIENTE", row.AsLong("ID_CLIENTE"));
                rowNovo.SetValue("ID_CLIENTE_DMS", row.AsLong("ID_CLIENTE_DMS"));
                rowNovo.SetValue("NOME", row.AsString("NOME"));
                rowNovo.SetValue("ARQUIVO_URL", row.AsString("ARQUIVO_URL"));
                rowNovo.SetValue("ID_EMP_PREF", row.AsInteger("ID_EMP_PREF"));
                destino.Rows.add(rowNovo);
            }
        }
    }

}
