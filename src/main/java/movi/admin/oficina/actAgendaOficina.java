/*
 * Shows a workshop appointment agenda filtered by store, optional department, date range and an
 * app-only switch, with the results laid out in ViewPager pages built by adpAgendaOficina.
 * onCreate wires the filter panel, the store and department pickers, the page dots and arrows, and
 * then starts the first load. BuscaAgendamentos runs the query on a worker thread and posts the
 * result back to the main looper. There it either updates both the adapter's list and its gestao
 * part, or shows a toast and closes the activity. Filter values are restored and saved under the
 * key "actAgendaOficina", and every resume after the first reloads the data.
 */
package movi.admin.oficina;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.switchmaterial.SwitchMaterial;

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
import movi.componentes.objetos.Calendario;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;

public class actAgendaOficina extends ExtendedActivity {
    private TextView lblLoja;
    private TextView lblDepartamento;
    private SwitchMaterial chkApenasApp;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout gridParent;

    private RelativeLayout opcoesFiltro;
    private Aplicacao app;
    private TextView lblDataIni;
    private TextView lblDataFim;
    private Date dataInicial;
    private Date dataFinal;
    private View progress;
    /**
     * Stays true until the first onResume, so the resume right after onCreate does not repeat the
     * load that onCreate already started.
     */
    private boolean criandoTela = true;
    private adpAgendaOficina adapter;
    private ViewPager mViewPager;
    private ExtendedImageView[] dotsList;
    private View slArrowLeft;
    private View slArrowRight;
    /**
     * Written on the worker thread in BuscaAgendamentos and read in the runnable it posts to the
     * main thread; each new search overwrites it.
     */
    private Geral.TBuscaListaAgendamentosResultado resultado;
    private int idEmpresaAtual;
    /**
     * Text shown in lblDepartamento when no department is chosen. BuscaAgendamentos and the
     * department picker compare against this exact text to turn it back into an empty filter, so
     * changing the wording affects both.
     */
    private final String SEM_DEPARTAMENTO = "Toque para selecionar...";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_agenda_oficina);

        app = new Aplicacao(actAgendaOficina.this, Geral.TModuloApp.Geral);
        PanelTopo topo = new PanelTopo(actAgendaOficina.this, "Agenda da Oficina", app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object param, String message) {
                finish();
            }
        };
        // The top bar's settings button is reused as a refresh button: it reloads and goes back to
        // the first position.
        topo.btnSettings.setVisibility(View.VISIBLE);
        topo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings"))
                    return;
                app.ut.ToqueFeedback();
                BuscaAgendamentos(true);
            }
        });
        topo.imgSettings.setImageResource(R.drawable.ic_update_2);

        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        gridParent = (RelativeLayout) findViewById(R.id.gridParent);
        opcoesFiltro = (RelativeLayout) findViewById(R.id.opcoesFiltro);
        opcoesFiltro.setVisibility(View.GONE);

        lblLoja = (TextView) findViewById(R.id.lblLoja);
        // Loads the preferred company and dealer and shows them as "empresa.revenda" (company 1
        // and dealer 2 give "1.2"); this becomes the default store filter.
        app.CarregaEmpresaRevendaPreferencia();
        lblLoja.setText(app.EmpresaDMSPreferencia + "." + app.RevendaDMSPreferencia);

        lblDepartamento = (TextView) findViewById(R.id.lblDepartamento);
        findViewById(R.id.rlDepartamentos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("deptosel"))
                    return;
                // The overlay stays visible while the department list is fetched, and the posted
                // runnable hides it again.
                progress.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs auxiliary data query 10 off the main thread, passing the current
                        // store label and identification "O" as parameters.
                        final ERPDataTable lstDepartamentosNovo = new ERPDataTable(app.ctx, app.Modulo);
                        final boolean operacaook = app.BuscaDadosAuxiliares(lstDepartamentosNovo, 10,
                                new Geral.TParametro[]{new Geral.TParametro("LISTA_EMPRESA_REVENDA", lblLoja.getText().toString()),
                                        new Geral.TParametro("IDENTIFICACAO","O")});
                        // The picker and the labels are views, so the result has to go back to the
                        // main looper before either is touched.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips all UI work if the activity closed while the fetch was
                                // running.
                                if (app.ut.IsFinishing())
                                    return;
                                progress.setVisibility(View.GONE);
                                if (!operacaook) {
                                    app.ut.MensagemAviso(app.getMensagemErro());
                                    return;
                                }
                                // Passes the current department as the preselected value, with the
                                // placeholder turned into an empty string.
                                String deptoAtual = lblDepartamento.getText().toString().equals(SEM_DEPARTAMENTO) ? "" : lblDepartamento.getText().toString();
                                SelRegistro sI = new SelRegistro(app, "Selecione os Departamentos", lstDepartamentosNovo, null, new String[]{"EMPRESA","REVENDA","DEPARTAMENTO"}, new String[]{"EMPRESA", "REVENDA", "DEPARTAMENTO", "NOME"}, ".", ".", deptoAtual, true, null, false);
                                sI.listener = new SelRegistroAdapter.SelRegistroListener() {
                                    @Override
                                    public void onSelected(String id) {
                                        // An empty selection puts the placeholder back, so the
                                        // next search sends no department.
                                        if (Utils.StringEmpty(id)) {
                                            lblDepartamento.setText(SEM_DEPARTAMENTO);
                                        } else {
                                            lblDepartamento.setText(id);
                                        }
                                    }
                                };
                                sI.Show();
                            }
                        });
                    }
                }).start();
            }
        });
        // The placeholder is set before the saved settings load; CarregaConfiguracoes may then
        // overwrite the store, department and switch.
        lblDepartamento.setText(SEM_DEPARTAMENTO);
        chkApenasApp = (SwitchMaterial) findViewById(R.id.chkApenasApp);

        ArrayList<Object> lista = new ArrayList<>();
        lista.add(lblLoja);
        lista.add(lblDepartamento);
        lista.add(chkApenasApp);
        // The same three controls, in the same order, are written by GravaConfiguracoes.
        app.CarregaConfiguracoes("actAgendaOficina", lista);
        // Falls back to the defaults when the restored store or department text is empty.
        if (Utils.StringEmpty(lblLoja.getText().toString())) {
            lblLoja.setText(app.EmpresaDMSPreferencia + "." + app.RevendaDMSPreferencia);
        }
        if (Utils.StringEmpty(lblDepartamento.getText().toString())) {
            lblDepartamento.setText(SEM_DEPARTAMENTO);
        }

        findViewById(R.id.pnlLoja).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("pnlLoja"))
                    return;
                Handle_lojaTapped();
            }
        });

        // This is the layout's own settings button, not the top bar one. It fades the filter panel
        // in from alpha 0 over 500 ms.
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings"))
                    return;
                opcoesFiltro.setAlpha(0);
                opcoesFiltro.setVisibility(View.VISIBLE);
                opcoesFiltro.animate().alpha(1).setDuration(500);
            }
        });

        // Tapping the backdrop or Cancel hides the panel without saving or reloading, so edited
        // dates stay in memory until the next Atualizar.
        findViewById(R.id.pnlfundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("pnlFundo"))
                    return;
                EscondeParametros();
            }
        });

        findViewById(R.id.pnlOpcoesCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("pnlCancel"))
                    return;
                EscondeParametros();
            }
        });

        lblDataIni = findViewById(R.id.lblDataIni);
        lblDataFim = findViewById(R.id.lblDataFim);

        // Both dates start as today, so the first load covers a single day.
        dataInicial = app.ut.DataAtual();
        dataFinal = app.ut.DataAtual();

        findViewById(R.id.panelData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("paneldata"))
                    return;
                // The picker shows itself when built; the listener only replaces both dates and
                // refreshes their labels.
                Calendario sI = new Calendario(app, dataInicial, dataFinal, true);
                sI.listener = new Calendario.OnDataSelecionadaListener() {
                    @Override
                    public void onTouched(Date dataInicio, Date dataFim) {
                        dataInicial = dataInicio;
                        dataFinal = dataFim;
                        AtualizaTextoDatas();
                    }
                };
            }
        });
        findViewById(R.id.lblAtualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("lblatualizar"))
                    return;
                // Checks the range with a limit argument of 60. A non-empty message resets both
                // dates to today, shows the message and skips the search.
                String msgErro = app.ut.AnalisaDatas(dataInicial,dataFinal, 60);
                if (!Utils.StringEmpty(msgErro)) {
                    dataInicial = app.ut.DataAtual();
                    dataFinal = app.ut.DataAtual();
                    AtualizaTextoDatas();
                    app.ut.MensagemAviso(msgErro);
                    return;
                }
                // Settings are saved only on this path, before the panel hides and the reload
                // starts.
                GravaConfiguracoes();
                EscondeParametros();
                BuscaAgendamentos(true);
            }
        });
        AtualizaTextoDatas();

        adapter = new adpAgendaOficina(app, gridParent);

        // swipeRefresh is looked up only when the adapter reports onCreated. Until then it stays
        // null, which is why BuscaAgendamentos checks it before use.
        adapter.listener = new adpAgendaOficina.adpAgendaOficinaListener() {
            @Override
            public void onCreated() {
                swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override public void onRefresh() {
                        app.ut.ToqueFeedback();
                        BuscaAgendamentos(true);
                    }
                });
            }
        };

        mViewPager = (ViewPager) findViewById(R.id.visualizadorPaginas);
        // Keeps up to two pages on each side of the current one alive instead of rebuilding them
        // on swipe.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Tints the dot at the selected position dark gray and the rest light gray, then
                // updates the arrows.
                for (int i = 0; i < dotsList.length; i++) {
                    if (i == position) {
                        dotsList[i].setTintColor(Color.GRAY);
                    } else {
                        dotsList[i].setTintColor(Color.LTGRAY);
                    }
                }
                AtualizaArrows();
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Must run before AtualizaArrows and before any page change, because both read
        // dotsList.length.
        DesenhaDots();

        slArrowLeft = (View) findViewById(R.id.slArrowLeft);
        // Both arrows start hidden; AtualizaArrows decides which one to show.
        slArrowLeft.setVisibility(View.GONE);
        slArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.ut.ToqueFeedback();
                AtualizaPager(false);
            }
        });

        slArrowRight = (View) findViewById(R.id.slArrowRight);
        slArrowRight.setVisibility(View.GONE);
        slArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.ut.ToqueFeedback();
                AtualizaPager(true);
            }
        });

        AtualizaArrows();
        // The first load positions at the first item; later reloads from onResume and onUpdated
        // pass false.
        BuscaAgendamentos(true);
    }

    /**
     * Moves one page forward or back with animation, then recalculates the arrows for the new
     * page.
     */
    private void AtualizaPager(boolean vaiProFuturo) {
        if (vaiProFuturo) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1, true);
        }
        AtualizaArrows();
    }

    /**
     * Visibility comes from the dot count, not from the adapter. With 2 dots: page 0 shows only
     * the right arrow, and page 1 shows only the left one because 1+1 equals 2.
     */
    private void AtualizaArrows() {
        int tamanhoLista = dotsList.length;
        int paginaSelecionada = mViewPager.getCurrentItem();
        boolean paginaAnteriorOk = false;
        boolean paginaProximaOk = false;
        if (paginaSelecionada == 0) {
            //esta vendo a primeira pagina. Se ela não for a unica, só pode ir para a proxima
            if (tamanhoLista == 1) {
                paginaProximaOk = false;
            } else {
                paginaProximaOk = true;
            }
        } else {
            paginaAnteriorOk = true;
            //se for a ultima pagina, nao permite ir para a proxima
            if ((paginaSelecionada+1) == tamanhoLista) {
                paginaProximaOk = false;
            } else {
                paginaProximaOk = true;
            }
        }
        if (paginaAnteriorOk) {
            slArrowLeft.setVisibility(View.VISIBLE);
        } else {
            slArrowLeft.setVisibility(View.GONE);
        }
        if (paginaProximaOk) {
            slArrowRight.setVisibility(View.VISIBLE);
        } else {
            slArrowRight.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads without asking to go back to the first item.
     */
    public void onUpdated() {
        BuscaAgendamentos(false);
    }

    private void DesenhaDots() {
        // Always draws exactly two dots, and AtualizaArrows treats that as the page count.
        dotsList = new ExtendedImageView[2];

        LinearLayout lnDots = (LinearLayout) findViewById(R.id.lnDots);
        for (int i = 0; i < dotsList.length; i++) {
            ExtendedImageView imageView = new ExtendedImageView(app.ctx, null);
            imageView.setImageResource(R.drawable.dot_selected);
            if (i == 0) {
                imageView.setTintColor(Color.GRAY);
            } else {
                imageView.setTintColor(Color.LTGRAY);
            }
            // Each dot is 10 dp square with 2 dp margins on the left and right.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(app.ut.UnitDPtoInt(10), app.ut.UnitDPtoInt(10));
            params.setMargins(app.ut.UnitDPtoInt(2), 0, app.ut.UnitDPtoInt(2), 0);
            lnDots.addView(imageView, params);
            dotsList[i] = imageView;
        }
    }

    private void Handle_lojaTapped() {
        // Reads the store list from the local SQLite database, keeping only rows where both
        // DISPONIVEL_AGENDAMENTOS and VISUALIZA_ATENDIMENTOS are 1, ordered by company and dealer.
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes obj = new DBLocalOperacoes(db);
        final ERPDataTable lstLojas = obj.BuscaDados(app.ctx, "select * from GER_EMPRESA where DISPONIVEL_AGENDAMENTOS = 1 and VISUALIZA_ATENDIMENTOS = 1 order by EMPRESA_DMS, REVENDA_DMS");
        // The current store label is passed as the preselected value; the key columns are
        // EMPRESA_DMS and REVENDA_DMS.
        SelRegistro sI = new SelRegistro(app, "Selecione as Lojas", lstLojas, null, new String[]{"EMPRESA_DMS","REVENDA_DMS"}, new String[]{"EMPRESA_DMS", "REVENDA_DMS", "NOME"}, ".", ".", lblLoja.getText().toString(), true, null, false);
        sI.listener = new SelRegistroAdapter.SelRegistroListener() {
            @Override
            public void onSelected(String empresaRevenda) {
                // Clearing the selection goes back to the preferred store instead of leaving the
                // label empty.
                if (Utils.StringEmpty(empresaRevenda)) {
                    lblLoja.setText(app.EmpresaDMSPreferencia + "." + app.RevendaDMSPreferencia);
                } else {
                    lblLoja.setText(empresaRevenda);
                }
            }
        };
        sI.Show();
    }

    private void GravaConfiguracoes() {
        ArrayList<Object> lista = new ArrayList<>();
        lista.add(lblLoja);
        lista.add(lblDepartamento);
        lista.add(chkApenasApp);
        app.GravaConfiguracoes("actAgendaOficina", lista);
    }

    /**
     * posicionaPrimeiro is passed straight to the list's AtualizaFiltro once the result arrives.
     */
    public void BuscaAgendamentos(boolean posicionaPrimeiro) {
        progress.setVisibility(View.VISIBLE);
        final Handler handlerBusca = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the filter views when the worker thread starts, so later edits do not
                // affect a search already running.
                String departamento = lblDepartamento.getText().equals(SEM_DEPARTAMENTO) ? "" : lblDepartamento.getText().toString();
                // The range runs from dataInicial to the end of the day of dataFinal, both
                // formatted "dd/MM/yyyy HH:mm:ss"; the three zero arguments are passed as fixed
                // values.
                resultado = app.BuscaListaAgendamentos(
                        lblLoja.getText().toString(),
                        departamento,
                        app.ut.dateToString(dataInicial, "dd/MM/yyyy HH:mm:ss"),
                        app.ut.dateToString(app.ut.EndOfDate(dataFinal), "dd/MM/yyyy HH:mm:ss"),
                        0,
                        0,
                        0L,
                        chkApenasApp.isChecked()
                        );
                handlerBusca.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the UI update if the activity is closing.
                        if (app.ut.IsFinishing())
                            return;
                        progress.setVisibility(View.GONE);
                        // swipeRefresh can still be null if the adapter has not reported
                        // onCreated.
                        if (swipeRefresh != null)
                            swipeRefresh.setRefreshing(false);
                        // A failed search shows its message in a toast and closes the screen
                        // instead of showing stale data.
                        if (resultado.Erro) {
                            app.ut.MensagemToast(resultado.MensagemErro,false);
                            finish();
                        } else {
                            // The same result feeds both the appointment list and the gestao
                            // values, keeping them in sync.
                            adapter.lstAgendamentos.AtualizaFiltro(resultado,posicionaPrimeiro);
                            adapter.gestao.AtualizaValores(resultado);
                        }
                    }
                });
            }
        }).start();
    }

    private void AtualizaTextoDatas() {
        lblDataIni.setText(app.ut.dateToString(dataInicial, "dd/MM/yyyy"));
        lblDataFim.setText(app.ut.dateToString(dataFinal, "dd/MM/yyyy"));
    }

    private void EscondeParametros() {
        // Returns early when the panel is already hidden, which avoids starting another fade.
        if (opcoesFiltro.getVisibility() == View.GONE)
            return;
        //esmaece o painel e o esconde ao fim da animacao
        final Handler updateHandler = new Handler(Looper.getMainLooper());
        opcoesFiltro.animate().alpha(0).setDuration(500);
        // Waits the same 500 ms as the fade, then sets GONE. A view at alpha 0 still takes
        // touches, so it has to be removed from layout.
        Thread tANewRoota = new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(500);
                updateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Avoids touching the panel after the activity has started finishing.
                        if (isFinishing())
                            return;
                        opcoesFiltro.setVisibility(View.GONE);
                    }
                });
            }
        });
        tANewRoota.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the first resume, which comes right after onCreate's own load.
        if (criandoTela) {
            criandoTela = false;
            return;
        }
        // Each later return to this screen reloads and keeps the current position.
        BuscaAgendamentos(false);
    }

}
