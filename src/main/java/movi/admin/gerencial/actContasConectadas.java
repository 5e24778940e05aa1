/*
 * Lists the accounts linked to one client, whose id comes from the long extra "ID", and lets a
 * left swipe unlink one of them. BuscaDados runs query 5 on a worker thread and posts the table
 * back to the main thread. The posted code shows either the empty panel or a new ContasAdapter
 * over dt. onSwiped reads the swiped row's CLIENTE from dt and calls ConectarClientePJ off the
 * main thread. On success it calls BuscaDados again, so dt and the adapter are replaced after each
 * unlink.
 */
package movi.admin.gerencial;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;

/**
 * The activity is the listener handed to ContaItemTouchHelper, so onSwiped receives the swipes on
 * lista.
 */
public class actContasConectadas extends ExtendedActivity implements ContaItemTouchHelper.RecyclerItemTouchHelperListener{
    private RecyclerView lista;
    private Aplicacao app;
    private long idClienteDMS;
    /**
     * dt holds the rows of the last finished load and is null until the first result is posted.
     * onSwiped indexes it by adapter position, which lines up because the adapter is built from
     * this same table.
     */
    private ERPDataTable dt;
    private View rlSemRegistros;
    private View progress;
    /**
     * handler serves the load and handler2 the unlink request. Both post to the main looper and
     * are created again on each call.
     */
    private Handler handler, handler2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_contas_conectadas);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        PanelTopo pnlTopo = new PanelTopo(this, "Contas Conectadas", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String mensagem) {
                finish();
            }
        };

        rlSemRegistros = findViewById(R.id.layContasConectadasRlSemRegistros);
        progress = findViewById(R.id.layProgressOverlay);

        //RECYCLER VIEW
        lista = findViewById(R.id.layContasConectadaslista);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        lista.setLayoutManager(mLayoutManager);
        lista.setItemAnimator(new DefaultItemAnimator());
        // Drag flags 0 and swipe flag LEFT: rows cannot be dragged, only swiped to the left.
        ContaItemTouchHelper itemTouchHelperCallback = new ContaItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(lista);

        // getExtras() is used without a null check, so the Intent must carry the "ID" long. The
        // value is both the query filter and the first argument of ConectarClientePJ.
        idClienteDMS = getIntent().getExtras().getLong("ID");

        BuscaDados();
    }

    private void BuscaDados() {
        rlSemRegistros.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ERPDataTable tabela = new ERPDataTable(app.ctx, app.Modulo);
                // Query 5 filtered by CLIENTE. The table and the result flag are handed to the
                // posted runnable, which puts the table in dt on the main thread.
                final boolean ok = app.BuscaDadosAuxiliares(tabela, 5, new Geral.TParametro[]{new Geral.TParametro("CLIENTE", "" + idClienteDMS)});

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the screen is closing when the result arrives, no view is touched and
                        // the table is dropped.
                        if (isFinishing())
                            return;

                        progress.setVisibility(View.GONE);
                        if(!ok) {
                            // A failed load shows the error as a toast and closes the screen.
                            app.ut.MensagemToast(app.getMensagemErro(), false);
                            finish();
                            return;
                        }
                        dt = tabela;
                        // With zero rows the list is hidden and the empty panel shown. An adapter
                        // is still set, so the RecyclerView never keeps the adapter from a
                        // previous load.
                        if(dt.Count() == 0){
                            lista.setVisibility(View.GONE);
                            rlSemRegistros.setVisibility(View.VISIBLE);
                        }
                        else{
                            lista.setVisibility(View.VISIBLE);
                            rlSemRegistros.setVisibility(View.GONE);
                        }
                        ContasAdapter mAdapter = new ContasAdapter(dt, app);
                        lista.setAdapter(mAdapter);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof ContasAdapter.ViewHolder) {
            // The swiped row comes back at once (a refusal or an error keeps the account); a
            // successful unlink reloads the list without it.
            lista.getAdapter().notifyItemChanged(position);
            // The permission is checked before any request.
            if(!app.PermissaoFuncao(Geral.TDicFuncao.MenuSolicitacoes, false)) {
                app.ut.MensagemAviso("É necessário liberar a permissão de solicitações para continuar.");
                return;
            }

            progress.setVisibility(View.VISIBLE);

            // The row is read by adapter position on the main thread, where dt matches the
            // displayed adapter.
            final long cliente = dt.Rows.get(position).AsLong("CLIENTE");

            handler2 = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The unlink uses the displayed client, the swiped row's CLIENTE and true. Its
                    // boolean result decides between the warning and a reload.
                    final boolean ok = app.ConectarClientePJ(idClienteDMS, cliente, true);

                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;

                            progress.setVisibility(View.GONE);
                            if (!ok) {
                                // On failure the list stays as it is, with the swiped row already
                                // redrawn in place.
                                app.ut.MensagemAviso(app.getMensagemErro());
                            } else {
                                BuscaDados();
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
