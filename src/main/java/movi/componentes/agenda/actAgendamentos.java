/*
 * Lists one customer's workshop appointments, loaded on a worker thread through
 * BuscaMeusAgendamentosDMS and turned into an ERPDataTable by BuscaDadosFinaliza. The worker fills
 * the fields resultado, dt and operacaook, then posts to the main thread, which reads them to show
 * the list, the empty notice and the "Novo agendamento" button. BuscaDados runs on creation, on
 * every later resume and when the adapter reports a change; an error closes the screen only while
 * no list has been shown yet.
 */
package movi.componentes.agenda;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.veiculo.actVeiculo;

/**
 * A customer's workshop appointments (extras ID_CLIENTE_DMS, ID_EMPRESA_GRUPO, TIPO_MODULO and an
 * optional "chassi"), shown through adpAgendamentos. When the service allows a new one, "Novo
 * agendamento" opens the customer's vehicles in scheduling mode, with the chassis preselected.
 */
public class actAgendamentos extends ExtendedActivity {
    private Aplicacao app;
    private View progress, semRegistros, btnNovo;
    private ListView lista;
    private RelativeLayout gridParent;
    private long idClienteDMS;
    private int idEmpresaGrupo;
    private String chassi;
    /**
     * Written by the worker thread and read only by the runnable it posts afterwards, so each
     * load's values are read after they are set.
     */
    private Geral.TBuscaMeusAgendamentosDMSResultado resultado;
    private ERPDataTable dt;
    private boolean operacaook;
    private boolean criandoTela = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_agendamentos);

        Bundle extras = getIntent().getExtras();
        app = new Aplicacao(this, Geral.TModuloApp.values()[extras.getInt("TIPO_MODULO")]);
        idClienteDMS = extras.getLong("ID_CLIENTE_DMS");
        idEmpresaGrupo = extras.getInt("ID_EMPRESA_GRUPO");
        // The chassis defaults to "", so the isEmpty test in the new-appointment tap never sees
        // null.
        chassi = extras.getString("chassi", "");

        PanelTopo pnlTopo = new PanelTopo(this, "Agendamentos", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String mensagem) {
                finish();
            }
        };

        progress = findViewById(R.id.layProgressOverlay);
        semRegistros = findViewById(R.id.layAgendamentosSemRegistros);
        lista = findViewById(R.id.layAgendamentosLista);
        gridParent = findViewById(R.id.gridParent);
        btnNovo = findViewById(R.id.layAgendamentosBtnNovo);
        // Hidden until a successful load reports that the service allows a new appointment.
        btnNovo.setVisibility(View.GONE);
        btnNovo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnnovo")) return;
                Intent i = new Intent(app.ctx, actVeiculo.class);
                i.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                i.putExtra("ID_CLIENTE_DMS", idClienteDMS);
                i.putExtra("ID_EMPRESA_GRUPO", idEmpresaGrupo);
                // Opens the vehicle screen in scheduling mode; on return, onResume reloads this
                // list so a created appointment appears.
                i.putExtra("TIPO_AGENDAMENTO", true);
                if (!chassi.isEmpty()) i.putExtra("chassi", chassi);
                startActivityForResult(i, 1019);
            }
        });

        BuscaDados();
    }

    /** Loads the appointments off the main thread; a failed first load closes the screen. */
    private void BuscaDados() {
        progress.setVisibility(View.VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                resultado = app.BuscaMeusAgendamentosDMS(idClienteDMS, idEmpresaGrupo);
                dt = new ERPDataTable(app.ctx, app.Modulo);
                // With an error the && stops before BuscaDadosFinaliza, so dt stays empty;
                // otherwise operacaook also depends on that call filling dt from GrupoCampos and
                // ListaDados.
                operacaook = !resultado.Erro && app.BuscaDadosFinaliza(resultado.DataTable.GrupoCampos, new ERPDataTable[]{dt}, resultado.DataTable.ListaDados);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        if (!operacaook) {
                            // The service's own message is shown when it reported an error,
                            // otherwise the one from getMensagemErro for a failed conversion.
                            app.ut.MensagemToast(resultado.Erro ? resultado.MensagemErro : app.getMensagemErro(), false);
                            // No adapter yet means no list was ever shown, so the screen closes; a
                            // failed reload keeps the previous list.
                            if (lista.getAdapter() == null) finish();
                            return;
                        }
                        btnNovo.setVisibility(resultado.InclusaoLiberada ? View.VISIBLE : View.GONE);
                        semRegistros.setVisibility(dt.Count() == 0 ? View.VISIBLE : View.GONE);
                        // A new adapter is built on each load, and its listener calls BuscaDados
                        // again when a row reports a change.
                        adpAgendamentos adp = new adpAgendamentos(dt.Rows, app, new Geral.TResposta(), progress, gridParent);
                        adp.listener = new adpAgendamentos.OnAtualizaListener() {
                            @Override
                            public void onAtualiza() {
                                BuscaDados();
                            }
                        };
                        lista.setAdapter(adp);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows onCreate, which already loads; later ones come back from a
        // detail or a new appointment, which may have changed the list.
        if (criandoTela) {
            criandoTela = false;
            return;
        }
        BuscaDados();
    }
}
