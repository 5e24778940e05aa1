/*
 * Shows a list of service orders filtered by the EMP_REV and DEPTO_DMS parameters and an optional
 * date period, and reloads it in the background. The top panel's refresh button, swipe-to-refresh
 * in ListaOrdemServico, the ParametrosTela apply action and every onResume after the first all
 * lead into BuscaDados. BuscaDados reads the current filters on a worker thread and fills a new
 * ERPDataTable through app.BuscaListaOrdemServico. It then posts back to the main thread, which
 * hides the progress view and either passes the table to the list or shows the error.
 */
package movi.admin.oficina;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.ParametrosTela;

public class actListaOrdemServico extends ExtendedActivity {

    private Aplicacao app;
    private View progress;
    private ParametrosTela parametros;
    private ListaOrdemServico lista;
    /**
     * True while a load is running. It is set on the main thread before the worker starts and
     * cleared only in the posted result, so any trigger that arrives during a load is dropped, not
     * queued.
     */
    private boolean buscando = false;
    /**
     * Lets the first onResume, which comes right after onCreate's own load, be skipped.
     */
    private boolean criandoTela = true;
    private ERPDataTable dtOs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lay_lista_ordem_servico_tela);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);
        PanelTopo panelTopo = new PanelTopo(this, "Ordem de Serviço", app);
        panelTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String retorno) {
                finish();
            }
        };

        // The top panel's settings button is used as a reload button with an update icon, and it
        // returns to the start of the list.
        panelTopo.btnSettings.setVisibility(View.VISIBLE);
        panelTopo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("btnsettings")) return;
                BuscaDados(true);
            }
        });
        panelTopo.imgSettings.setImageResource(R.drawable.ic_update_2);

        progress = findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        RelativeLayout grid = (RelativeLayout)findViewById(R.id.gridContent);

        lista = new ListaOrdemServico(app, panelTopo, "Ordem de Serviço");
        // Origin 1 reloads and moves the list back to its start. Any other origin keeps the
        // current scroll position.
        lista.OnRefresh = new Constantes.DataRefreshedListener() {
            @Override
            public void onDataRefreshed(int origem, String retorno) {
                app.ut.ToqueFeedback();
                BuscaDados(origem==1);
            }
        };
        grid.addView(lista.content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // BuscaDados reads these parameters by index: 0 as the EMP_REV value and 1 as the
        // DEPTO_DMS value. This order must be kept.
        ArrayList<Geral.TParametroTela> filtros = new ArrayList<>();
        filtros.add(new Geral.TParametroTela(){{ Tipo = Geral.TParametroTelaTipo.EMP_REV; }});
        filtros.add(new Geral.TParametroTela(){{ Tipo = Geral.TParametroTelaTipo.DEPTO_DMS; Filtro = "O"; }});

        parametros = new ParametrosTela(app, filtros, "actListaOrdemServico");
        parametros.OnAtualiza = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String retorno) {
                app.ut.ToqueFeedback();
                BuscaDados(true);
            }
        };
        RelativeLayout gridParent = (RelativeLayout)findViewById(R.id.gridParent);
        gridParent.addView(parametros.content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // This is a layout button, separate from the top panel's btnSettings. It opens the
        // parameters panel, while the other one reloads.
        View btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnSettings")) return;
                parametros.Mostrar();
            }
        });

        // The first load starts the list at the top. The onResume that follows is skipped by
        // criandoTela.
        BuscaDados(true);

    }

    private void BuscaDados(final boolean posicionaInicio) {

        // If a load is already running, this call is ignored. Its posiciona flag is lost too.
        if (buscando) return;
        progress.setVisibility(View.VISIBLE);

        buscando = true;

        // The handler is bound to the main looper, so the result block can touch views even though
        // the query runs on the worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<Geral.TParametroTela> filtros = parametros.getParametros();

                String PeriodoIni="", PeriodoFim="";
                // Index 0 sends empty period strings. Any higher index formats dataIni and dataFim
                // as dd/MM/yyyy, and the index itself is also passed to the query.
                if (parametros.FiltroDataIndex > 0) {
                    PeriodoIni = app.ut.dateToString(parametros.dataIni, "dd/MM/yyyy");
                    PeriodoFim = app.ut.dateToString(parametros.dataFim, "dd/MM/yyyy");
                }

                // A new table is created on each load and stored in the field before the result is
                // posted. The main thread then reads the table this run filled.
                dtOs = new ERPDataTable(app.ctx, app.Modulo);

                final boolean operacaook = app.BuscaListaOrdemServico(dtOs, filtros.get(0).Valor.toString(),
                        filtros.get(1).Valor.toString(), PeriodoIni, PeriodoFim, "", parametros.FiltroDataIndex);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, the callback stops here and leaves
                        // buscando set.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        buscando = false;
                        // This stops the swipe spinner whatever started the load.
                        lista.swipeRefresh.setRefreshing(false);
                        // On failure, the error text is shown, and confirming it closes the
                        // screen.
                        if (!operacaook) {
                            Constantes.OnBtnOk listener = new Constantes.OnBtnOk() {
                                @Override
                                public void onSelected(Object sender, String retorno) {
                                    finish();
                                }
                            };
                            app.ut.MensagemAviso(app.getMensagemErro(), listener);
                        }
                        else {
                            lista.AtualizaFiltro(dtOs, posicionaInicio);
                        }
                    }
                });

            }
        });
        thread.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes, for example returning from a started activity, reload without moving the
        // list to its start.
        if (criandoTela) {
            criandoTela = false;
            return;
        }
        BuscaDados(false);
    }

}
