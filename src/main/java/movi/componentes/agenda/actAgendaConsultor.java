/*
 * Builds a store's daily board from service calls made on a worker thread: the appointment list
 * for the "empresa.revenda" key, then the consultants' schedules, then their photos when there are
 * consultants. The results return to the main thread, where MostraConsultores draws one card per
 * consultant and MostraAgendamentos turns the appointments into an ERPDataTable for
 * adpAgendamentos. BuscaDados is the single entry point for every reload (toolbar button,
 * pull-to-refresh, the adapter's callback, later resumes). The buscando flag drops a call made
 * while one runs, and carregado decides whether an error closes the screen or only shows a
 * message.
 */
package movi.componentes.agenda;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import componentes.R;

import java.util.ArrayList;
import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;

/**
 * Appointments board ("Quadro de Agendamentos") of a store and day: the consultants with their
 * hours, appointments and free times, and the day's appointments (adpAgendamentos); a row opens
 * the appointment's detail. Extras: ID_EMPRESA, ID_EMPRESA_GRUPO, TIPO_MODULO, EMPRESA_DMS,
 * REVENDA_DMS, DATA_STR (dd/MM/yyyy).
 */
public class actAgendaConsultor extends ExtendedActivity {
    private Aplicacao app;
    private int idEmpresa, empresaDMS, revendaDMS;
    private Date data;
    private View progress;
    private TextView lblSemRegistros;
    private ListView lstAgendamentos;
    private LinearLayout slConsultores;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout gridParent;
    /**
     * buscando is set by BuscaDados and cleared only in its main-thread result; criandoTela lets
     * onResume skip the resume that follows onCreate; carregado turns true after the first
     * successful load, and from then on an error keeps the shown data instead of closing.
     */
    private boolean buscando = false, criandoTela = true, carregado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_agenda_consultor);
        Bundle extras = getIntent().getExtras();
        // TIPO_MODULO carries the ordinal of a TModuloApp value, so the extra must be a valid
        // index into values() or this line throws.
        app = new Aplicacao(this, Geral.TModuloApp.values()[extras.getInt("TIPO_MODULO")]);
        idEmpresa = extras.getInt("ID_EMPRESA");
        empresaDMS = extras.getInt("EMPRESA_DMS");
        revendaDMS = extras.getInt("REVENDA_DMS");
        data = app.ut.StringToDate(extras.getString("DATA_STR"), "dd/MM/yyyy");
        // When StringToDate gives null for DATA_STR, the board falls back to today's date, and
        // both the header and the search use that date.
        if (data == null) data = app.ut.DataAtual();

        PanelTopo topo = new PanelTopo(this, "Quadro de Agendamentos", app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object tag, String texto) {
                finish();
            }
        };
        topo.btnSettings.setVisibility(View.VISIBLE);
        // The settings button of the top panel is reused as a reload button, behind the same
        // ValidClick check as other taps.
        topo.imgSettings.setImageResource(R.drawable.ic_update_2);
        topo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings")) return;
                app.ut.ToqueFeedback();
                BuscaDados();
            }
        });

        gridParent = findViewById(R.id.gridParent);
        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        lblSemRegistros = findViewById(R.id.lblSemRegistros);
        lblSemRegistros.setVisibility(View.GONE);
        lstAgendamentos = findViewById(R.id.lstAgendamentos);
        slConsultores = findViewById(R.id.slConsultores);
        swipeRefresh = findViewById(R.id.swiperefresh);
        // Pull-to-refresh goes through the same BuscaDados; its spinner is stopped in the result
        // handler, so it also stops when a load fails.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                app.ut.ToqueFeedback();
                BuscaDados();
            }
        });

        // Header text is the DMS store code plus the local store name, e.g. empresaDMS 1 and
        // revendaDMS 2 give "1.2 - " and the name; without a GER_EMPRESA row it stays "1.2".
        String loja = empresaDMS + "." + revendaDMS;
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        ERPDataTable dtEmpresa = new DBLocalOperacoes(db).BuscaDados(app.ctx, "select NOME from GER_EMPRESA where ID_ARQUIVO = " + idEmpresa);
        if (dtEmpresa.Count() > 0) loja += " - " + dtEmpresa.get(0).AsString("NOME");
        ((TextView) findViewById(R.id.lblLoja)).setText(loja);
        ((TextView) findViewById(R.id.lblData)).setText(app.ut.dateToString(data, "dd/MM/yyyy") + " - " + app.ut.DataParaDiaSemanaString(data));

        BuscaDados();
    }

    /**
     * The day's appointments of the store (BuscaListaAgendamentos) and its consultants' times
     * (BuscaAgendamentosDMS, with their photos); a failure on the first load closes the screen.
     */
    private void BuscaDados() {
        // A second request while a load runs is dropped rather than queued; the running load will
        // redraw everything anyway.
        if (buscando) return;
        buscando = true;
        progress.setVisibility(View.VISIBLE);
        // The same dd/MM/yyyy text bounds the search from 00:00:00 to 23:59:59, so only that
        // calendar day is listed.
        final String dia = app.ut.dateToString(data, "dd/MM/yyyy");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Geral.TBuscaListaAgendamentosResultado agenda = app.BuscaListaAgendamentos(empresaDMS + "." + revendaDMS, "",
                        dia + " 00:00:00", dia + " 23:59:59", 0, 0, 0L, false);
                // The schedules are asked for only when the appointment list came back without
                // error; otherwise horarios stays null, which the result handler tolerates because
                // it checks agenda.Erro first.
                final Geral.TBuscaAgendamentosDMSResultado horarios = agenda.Erro ? null
                        : app.BuscaAgendamentosDMS(idEmpresa, data, true, 0, true, 0, false);
                final ERPDataTable fotos = new ERPDataTable(app.ctx, app.Modulo);
                if (horarios != null && !horarios.Erro && horarios.Consultores != null && horarios.Consultores.length > 0) {
                    ArrayList<String> vendedores = new ArrayList<>();
                    for (Geral.TMobItemConsultor c : horarios.Consultores) vendedores.add("" + c.Vendedor);
                    // One call fetches the photos of every consultant at once, with their Vendedor
                    // codes joined by commas (e.g. "12,15"), into the fotos table that
                    // MostraConsultores reads.
                    app.BuscaDadosAuxiliares(fotos, 6, new Geral.TParametro[]{new Geral.TParametro("EMPRESA", "" + empresaDMS),
                            new Geral.TParametro("REVENDA", "" + revendaDMS), new Geral.TParametro("LISTA_VENDEDORES", TextUtils.join(",", vendedores))});
                }
                // Views may be touched only on the main thread, so all drawing is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        buscando = false;
                        progress.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        // The appointment error is reported first; the schedule error only when
                        // the list itself succeeded.
                        String erro = agenda.Erro ? agenda.MensagemErro : horarios.Erro ? horarios.MensagemErro : null;
                        if (erro != null) {
                            Constantes.OnBtnOk fechar = null;
                            // On the first load, closing the warning also closes the screen, since
                            // there is nothing to show; after a successful load, a failed refresh
                            // leaves the old board in place.
                            if (!carregado) fechar = new Constantes.OnBtnOk() {
                                @Override
                                public void onSelected(Object tag, String texto) {
                                    finish();
                                }
                            };
                            app.ut.MensagemAviso(erro, fechar);
                            return;
                        }
                        carregado = true;
                        // Both parts are rebuilt from the same pair of results, so consultant
                        // counts and the list always describe the same load.
                        MostraConsultores(horarios, agenda, fotos);
                        MostraAgendamentos(agenda);
                    }
                });
            }
        }).start();
    }

    private void MostraAgendamentos(Geral.TBuscaListaAgendamentosResultado agenda) {
        ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
        // The columns accept null and have no size limit (-1), so SetValue below stores values as
        // given; types use the .NET names ERPDataTable converts by.
        String[][] colunas = {{"EMPRESA", "System.Int32"}, {"REVENDA", "System.Int32"}, {"CONTATO", "System.Int64"}, {"PLACA", "System.String"},
                {"DES_MODELO", "System.String"}, {"NOME_FANTASIA", "System.String"}, {"BAIRRO", "System.String"}, {"CIDADE", "System.String"},
                {"DTA_AGENDAMENTO", "System.DateTime"}, {"DTA_PREVISTA", "System.DateTime"}, {"FOTO_VENDEDOR", "System.String"}, {"NOME_VENDEDOR", "System.String"}};
        for (String[] c : colunas) dt.AddColumn(true, c[0], -1, c[1], "");
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        // The store row is read once per load and its NOME, ENDERECO and NOME_CIDADE are copied
        // into every appointment's NOME_FANTASIA, BAIRRO and CIDADE.
        ERPDataTable dtEmpresa = new DBLocalOperacoes(db).BuscaDados(app.ctx, "select * from GER_EMPRESA where ID_ARQUIVO = " + idEmpresa);
        if (agenda.Agendamentos != null)
            for (Geral.TDadosAgendamento a : agenda.Agendamentos) {
                ERPDataTable.ERPDataRow row = dt.NewRow();
                row.SetValue("EMPRESA", a.Empresa);
                row.SetValue("REVENDA", a.Revenda);
                row.SetValue("CONTATO", a.Contato);
                row.SetValue("PLACA", a.Placa);
                // The board is for the staff: the customer and the situation go with the model.
                String modelo = Utils.StringEmpty(a.DesModelo) ? "Modelo não informado" : a.DesModelo;
                // E.g. an empty DesModelo gives "Modelo não informado · " followed by the customer
                // name and the situation text.
                row.SetValue("DES_MODELO", modelo + " · " + a.NomeCliente + " · " + a.SituacaoStr);
                if (dtEmpresa.Count() > 0) {
                    row.SetValue("NOME_FANTASIA", dtEmpresa.get(0).AsString("NOME"));
                    row.SetValue("BAIRRO", dtEmpresa.get(0).AsString("ENDERECO"));
                    row.SetValue("CIDADE", dtEmpresa.get(0).AsString("NOME_CIDADE"));
                }
                // The service gives dates as dd/MM/yyyy HH:mm:ss text; they are parsed here so the
                // System.DateTime columns hold Date values.
                row.SetValue("DTA_AGENDAMENTO", app.ut.StringToDate(a.DataAgendamento, "dd/MM/yyyy HH:mm:ss"));
                row.SetValue("DTA_PREVISTA", app.ut.StringToDate(a.DataTermino, "dd/MM/yyyy HH:mm:ss"));
                row.SetValue("FOTO_VENDEDOR", a.FotoConsultor);
                row.SetValue("NOME_VENDEDOR", a.NomeConsultor);
                dt.AddRow(row);
            }
        // The adapter's listener sends any update made from a row back to BuscaDados, so the whole
        // board, cards included, is reloaded.
        adpAgendamentos adapter = new adpAgendamentos(dt.Rows, app, new Geral.TResposta(), progress, gridParent);
        adapter.listener = new adpAgendamentos.OnAtualizaListener() {
            @Override
            public void onAtualiza() {
                BuscaDados();
            }
        };
        lstAgendamentos.setAdapter(adapter);
        lblSemRegistros.setVisibility(dt.Count() == 0 ? View.VISIBLE : View.GONE);
    }

    /** One card per consultant: hours, the day's appointments and the free times left. */
    private void MostraConsultores(Geral.TBuscaAgendamentosDMSResultado horarios, Geral.TBuscaListaAgendamentosResultado agenda, ERPDataTable fotos) {
        // Cards are rebuilt from scratch on each load, so a consultant missing from the new result
        // disappears.
        slConsultores.removeAllViews();
        if (horarios.Consultores == null) return;
        for (Geral.TMobItemConsultor c : horarios.Consultores) {
            View item = getLayoutInflater().inflate(R.layout.lay_agenda_consultor_item, slConsultores, false);
            int agendados = 0, livres = 0;
            if (agenda.Agendamentos != null)
                for (Geral.TDadosAgendamento a : agenda.Agendamentos) if (app.ut.IsEqual(a.NomeConsultor, c.Nome)) agendados++;
            // A free time of the consultant's schedule that one of the day's appointments takes is not free.
            if (c.HorariosDisponivel != null)
                for (Geral.TMobBlocoHorario b : c.HorariosDisponivel) {
                    boolean ocupado = false;
                    if (agenda.Agendamentos != null)
                        for (Geral.TDadosAgendamento a : agenda.Agendamentos)
                            ocupado |= app.ut.IsEqual(a.NomeConsultor, c.Nome) && a.DataAgendamento.substring(11, 16).compareTo(b.HoraFim.substring(0, 5)) < 0
                                    && a.DataTermino.substring(11, 16).compareTo(b.HoraIni.substring(0, 5)) > 0;
                    if (!ocupado) livres++;
                }
            ((TextView) item.findViewById(R.id.lblNomeConsultor)).setText(c.Nome);
            ((TextView) item.findViewById(R.id.lblHorarioConsultor)).setText(c.DadosHorario.HoraIni + " às " + c.DadosHorario.HoraFim);
            ((TextView) item.findViewById(R.id.lblOcupacaoConsultor)).setText(agendados + (agendados == 1 ? " agendamento · " : " agendamentos · ")
                    + livres + (livres == 1 ? " horário livre" : " horários livres"));
            // Photo rows are matched by Vendedor code and decoded from Base64; when several rows
            // match, the last one decoded is the one shown.
            for (ERPDataTable.ERPDataRow foto : fotos.Rows)
                if (foto.AsLong("VENDEDOR") == c.Vendedor && !Utils.StringEmpty(foto.AsString("FOTO_VENDEDOR"))) {
                    byte[] bytes = Base64.decode(foto.AsString("FOTO_VENDEDOR"), Base64.DEFAULT);
                    ((ImageView) item.findViewById(R.id.imgConsultor)).setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
            slConsultores.addView(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows onCreate's load; later ones (back from a detail) reload.
        if (criandoTela) {
            criandoTela = false;
            return;
        }
        BuscaDados();
    }
}
