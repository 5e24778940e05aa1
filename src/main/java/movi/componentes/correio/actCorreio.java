/*
 * Shows the user's list of notification messages and keeps it in step with the server through
 * app.BuscaCorreio. Every load, single delete and delete-all goes through BuscaDados. BuscaDados
 * runs the call on a worker thread and applies the result on the main thread. There it builds the
 * adapter and swipe helper on the first success and swaps the item array on later loads.
 * Pull-to-refresh, the delete-all confirmation, swipes, a broadcast receiver and each resume after
 * the first all call BuscaDados. Tapping a row opens actMensagem.
 */
package movi.componentes.correio;

import androidx.core.content.ContextCompat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.SwipeToDeleteCallback;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.TelaPergunta;

public class actCorreio extends ExtendedActivity {

    private View progress;
    private View semRegistros;
    private PanelTopo pnlTopo;
    private Aplicacao app;
    private RecyclerView listView;
    private adpCorreio adapter;
    private LinearLayoutManager layoutManager;
    private Geral.TBuscaCorreioResultado resultado;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * buscando is true while a worker thread is running and blocks overlapping loads. criandoTela
     * is true until the first onResume, which skips its reload because onCreate already started
     * one.
     */
    private boolean buscando = false, criandoTela = true;

    /**
     * A matching broadcast reloads the list without deleting anything and scrolls to the top.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BuscaDados(true, 0, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lay_correio);

        Intent stdIntent = getIntent();
        Bundle bundle = stdIntent.getExtras();

        // The module arrives as an enum ordinal. A missing extra reads as 0, the first module, and
        // a value past the enum's range throws.
        int TipoModulo = bundle.getInt("TIPO_MODULO");
        app = new Aplicacao(this, Geral.TModuloApp.values()[TipoModulo]);

        pnlTopo = new PanelTopo(this, "Notificações", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            public void onSelected(Object caller, String message) {
                finish();
            }
        };

        pnlTopo.btnSettings.setVisibility(View.VISIBLE);
        pnlTopo.imgSettings.setImageResource(R.drawable.ic_delete_all);
        pnlTopo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings"))
                    return;

                app.ut.ToqueFeedback();

                TelaPergunta t = new TelaPergunta(app, "Excluir todas as mensagens?");
                t.btnOklistener = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object caller, String message) {
                        // With apagarTodas true and no message id, BuscaCorreio is asked to remove
                        // every message, and the screen then shows whatever list it returns.
                        BuscaDados(true, 0, true);
                    }
                };
                t.Show();
            }
        });

        progress = (View) findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        semRegistros = (View)findViewById(R.id.semRegistros);
        semRegistros.setVisibility(View.GONE);

        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(app.ctx);
        listView.setLayoutManager(layoutManager);

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        app.ut.ToqueFeedback();
                        BuscaDados(true, 0, false);
                    }
                }
        );

        BuscaDados(true, 0, false);
    }

    /**
     * posicionaPrimeiro scrolls to the first row after a non-empty load. idMensagemExcluir > 0
     * deletes that message, and apagarTodas deletes all; 0 and false just reload. Only the call to
     * BuscaCorreio runs off the main thread.
     */
    private void BuscaDados(boolean posicionaPrimeiro, final long idMensagemExcluir, final boolean apagarTodas)
    {
        // A request made while a load runs is dropped, not queued. For a swipe,
        // notifyDataSetChanged redraws the row that was slid away, so it comes back and the user
        // can swipe again.
        if (buscando)
        {
            if (idMensagemExcluir > 0 && adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        progress.setVisibility(View.VISIBLE);
        buscando = true;

        new Thread(new Runnable(){
            public void run() {

                // resultado is a field shared by the worker, the posted runnable and the swipe
                // callback. The swipe callback indexes resultado.Itens, so that array must be the
                // one the adapter is showing.
                resultado = app.BuscaCorreio(idMensagemExcluir, apagarTodas);

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // If app.ut.IsFinishing reports true, the result is not applied to the
                        // views.
                        if (app.ut.IsFinishing())
                            return;

                        progress.setVisibility(View.GONE);
                        // buscando is cleared on the main thread whether or not the call failed,
                        // so the next refresh is accepted.
                        buscando = false;
                        swipeRefresh.setRefreshing(false);

                        if (resultado.Erro)
                        {
                            app.ut.MensagemToast(resultado.MensagemErro, false);
                        }
                        else
                        {
                            if (idMensagemExcluir > 0)
                                app.RemoveNotificacao(new String[]{ app.ut.DoubleToIntStr(idMensagemExcluir)});

                            // Only the first successful load attaches the ItemTouchHelper, so a
                            // reload never attaches a second one to the same RecyclerView.
                            if (adapter == null)
                            {
                                adapter = new adpCorreio(Glide.with(app.ctx), app, resultado.Itens);
                                adapter.listener = new Constantes.DataSelectedObject() {
                                    @Override
                                    public void onSelected(Object caller, String message) {
                                        Item_OnTapTapped((Geral.TBuscaMensagemResultado)caller);
                                    }
                                };

                                listView.setAdapter(adapter);

                                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(app.ctx) {
                                    @Override
                                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                                        // The adapter position indexes resultado.Itens directly.
                                        // Swiping the third row gives position 2, which deletes
                                        // resultado.Itens[2].Id and keeps the scroll position
                                        // because posicionaPrimeiro is false.
                                        int position = viewHolder.getAdapterPosition();
                                        Geral.TBuscaMensagemResultado item = resultado.Itens[position];

                                        BuscaDados(false, item.Id, false);
                                        app.ut.ToqueFeedback();
                                    }
                                });

                                itemTouchHelper.attachToRecyclerView(listView);
                            }
                            else
                            {
                                adapter.itens = resultado.Itens;
                                adapter.notifyDataSetChanged();
                            }

                            // For five items the title reads "Notificações (5)".
                            pnlTopo.lblTitulo.setText("Notificações (" + resultado.Itens.length + ")");
                            if (resultado.Itens.length > 0)
                            {
                                semRegistros.setVisibility(View.GONE);
                                if (posicionaPrimeiro)
                                    layoutManager.scrollToPosition(0);

                                // Messages already read no longer need a notification
                                ArrayList<String> ids = new ArrayList<>();
                                for (Geral.TBuscaMensagemResultado m : resultado.Itens)
                                {
                                    // A message counts as read when DtaLeitura is non-empty, and
                                    // its Id is collected as a string.
                                    if (!Utils.StringEmpty(m.DtaLeitura))
                                        ids.add("" + m.Id);
                                }

                                if (ids.size() > 0)
                                    app.RemoveNotificacao(ids.toArray(new String[0]));
                            }
                            else
                            {
                                semRegistros.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Passes the module ordinal, both ids and the whole item, so actMensagem can skip fetching a
     * message that has content. No result is read back here; the list reloads in onResume when the
     * user returns.
     */
    private void Item_OnTapTapped(Geral.TBuscaMensagemResultado item) {
        Intent intent = new Intent(app.ctx, actMensagem.class);
        intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
        intent.putExtra("ID_MENSAGEM", item.Id);
        intent.putExtra("ID_CONTEUDO", item.IdConteudo);
        intent.putExtra("RESULTADO", item);

        startActivityForResult(intent, 1004);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action is the app signature followed by "ATUALIZA_CORREIO". RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app. Each registration here is matched by the
        // unregister in onPause.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "ATUALIZA_CORREIO"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Later resumes, such as coming back after deleting a message in actMensagem, reload the
        // list without scrolling.
        if (criandoTela)
            criandoTela = false;
        else
            BuscaDados(false, 0, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must stay paired with the registration in onResume, because unregistering a
        // receiver that is not registered throws.
        unregisterReceiver(mMessageReceiver);
    }
}
