/*
 * Shows the list of periodic services for the record given by idFicha and chassi;
 * app.CalculaPeriodicosDMS loads and recalculates it on a background thread. AtualizaPeriodicos is
 * the only loading path: the constructor calls it once with km 0 as a query only, and later calls
 * come from the adapter listener or from swipes with a mileage and a status. The carregando flag
 * keeps loads one at a time. The adapter is built on the first successful load, wrapped in a
 * SwipeActionAdapter when swiping is enabled, and refilled in place afterwards.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;

public class Periodicos
{
    private Aplicacao app;
    private View progress, semRegistros;
    public View content;
    private ListView listaPeriodicos;
    private long idFicha;
    private String chassi;
    private ERPDataTable dtPeriodicos;
    private adpPeriodicos adapter;
    /**
     * Written on the worker thread and read in the runnable posted to the main thread.
     */
    private boolean operacaook;
    /**
     * True from the start of a load until its main-thread handler finishes; it blocks new loads
     * and disables swipes meanwhile.
     */
    private boolean carregando = false;
    private int kmSelecionada = 0;
    private boolean swipeEnabled = false;

    public Periodicos(Aplicacao app, long idFicha, String chassi,boolean swipeEnabled)
    {
        this.app = app;
        this.idFicha = idFicha;
        this.chassi = chassi;
        this.swipeEnabled = swipeEnabled;

        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_periodicos, null);
        progress = content.findViewById(R.id.layProgressOverlay);
        semRegistros = content.findViewById(R.id.semRegistros);
        listaPeriodicos = (ListView) content.findViewById(R.id.listaPeriodicos);

        AtualizaPeriodicos(0,"",false,true);
    }

    /**
     * A kmAtualizacao of 0 or less means a full reload: the list and the empty view are hidden
     * behind the progress overlay. A positive mileage keeps the list on screen and shows progress
     * only when mostrarProgresso is true.
     */
    public void AtualizaPeriodicos(final int kmAtualizacao,final String status,boolean mostrarProgresso,final boolean apenasConsulta)
    {
        // A call made while a load is running is dropped, not queued.
        if(carregando) return;

        if(kmAtualizacao <= 0)
        {
            progress.setVisibility(View.VISIBLE);
            semRegistros.setVisibility(View.GONE);
            listaPeriodicos.setVisibility(View.GONE);
        }

        if(mostrarProgresso)
        {
            progress.setVisibility(View.VISIBLE);
        }

        carregando = true;

        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each load fills a fresh table; later loads copy its rows into the existing
                // adapter.
                dtPeriodicos = new ERPDataTable(app.ctx, app.Modulo);

                operacaook = app.CalculaPeriodicosDMS(dtPeriodicos,idFicha,chassi,0,kmAtualizacao,status,apenasConsulta);

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if(!operacaook)
                        {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                        else
                        {
                            if (adapter == null) // aguarda carregar para ver se deu erro ou não
                            {
                                adapter = new adpPeriodicos(dtPeriodicos, app,swipeEnabled);
                                adapter.listener = new Constantes.DataRefreshedListener()
                                {
                                    @Override
                                    public void onDataRefreshed(int km, String statusPeriodico)
                                    {
                                        // Refreshes asked for by the adapter update the given
                                        // mileage with progress shown and apuntasConsulta false.
                                        AtualizaPeriodicos(km,statusPeriodico,true,false);
                                    }
                                };

                                if(!swipeEnabled)
                                {
                                    listaPeriodicos.setAdapter(adapter);
                                }
                                else
                                {
                                    final SwipeActionAdapter adp2 = new SwipeActionAdapter(adapter);
                                    adp2.setListView(listaPeriodicos);
                                    listaPeriodicos.setAdapter(adp2);
                                    adp2.addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.lay_periodicos_left)
                                            .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.lay_periodicos_right);

                                    adp2.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener()
                                    {
                                        @Override
                                        public boolean hasActions(int position, SwipeDirection direction)
                                        {
                                            // The permission is checked on every swipe query, so
                                            // swipes are blocked for users without
                                            // FuncaoEditarFichaSeguimento.
                                            boolean permitidoEditar = app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarFichaSeguimento,false);

                                            if(!permitidoEditar) return false;
                                            if(carregando) return false;

                                            if (direction.isLeft()) return true;
                                            if (direction.isRight()) return true;

                                            return false; // No swipe
                                        }

                                        @Override
                                        public void onSwipe(int[] positionList, SwipeDirection[] directionList)
                                        {
                                            for (int i = 0; i < positionList.length; i++)
                                            {
                                                // AtualizaPeriodicos sets carregando before it
                                                // starts its thread, so only the first swipe of a
                                                // batch starts an update; e.g. with two positions,
                                                // the second iteration breaks.
                                                if (carregando) break;

                                                SwipeDirection direction = directionList[i];
                                                int pos = positionList[i];

                                                ERPDataTable.ERPDataRow row = dtPeriodicos.get(pos);
                                                // The mileage of the swiped row is what
                                                // AtualizaPeriodicos updates; the row is also marked
                                                // with LOADING = "S" before the request.
                                                kmSelecionada = row.AsInteger("KILOMETRAGEM");

                                                ((ERPDataTable.ERPDataRow)adp2.getAdapter().getItem(pos)).Edit();
                                                ((ERPDataTable.ERPDataRow)adp2.getAdapter().getItem(pos)).SetValue("LOADING","S");
                                                ((ERPDataTable.ERPDataRow)adp2.getAdapter().getItem(pos)).Post();

                                                // Left swipes, normal or far, send status "R"; right
                                                // swipes send "P". These calls pass mostrarProgresso
                                                // false and are not queries only, so the list stays
                                                // visible.
                                                if (direction == SwipeDirection.DIRECTION_NORMAL_LEFT)
                                                    AtualizaPeriodicos(kmSelecionada,"R",false,false);

                                                if (direction == SwipeDirection.DIRECTION_FAR_LEFT)
                                                    AtualizaPeriodicos(kmSelecionada,"R",false,false);

                                                if (direction == SwipeDirection.DIRECTION_NORMAL_RIGHT)
                                                    AtualizaPeriodicos(kmSelecionada,"P",false,false);

                                                if (direction == SwipeDirection.DIRECTION_FAR_RIGHT)
                                                    AtualizaPeriodicos(kmSelecionada,"P",false,false);

                                                adp2.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public boolean shouldDismiss(int position, SwipeDirection direction)
                                        {
                                            // Every swipe with an action dismisses the row's swipe
                                            // state once handled.
                                            return true;
                                        }
                                    });
                                }
                            }
                            else
                            {
                                // Later loads refill the same adapter, so the SwipeActionAdapter
                                // wrapper and its listener stay in place.
                                adapter.clear();
                                adapter.addAll(dtPeriodicos.Rows);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        // The list or the empty view is chosen from the row count, and this runs
                        // even after a failed load.
                        if(dtPeriodicos.Count() > 0)
                        {
                            listaPeriodicos.setVisibility(View.VISIBLE);
                            semRegistros.setVisibility(View.GONE);
                        }
                        else
                        {
                            listaPeriodicos.setVisibility(View.GONE);
                            semRegistros.setVisibility(View.VISIBLE);
                        }

                        // Cleared on the main thread only after the views are updated, so the next
                        // call or swipe is allowed.
                        carregando = false;
                    }
                });
            }
        }).start();
    }
}
