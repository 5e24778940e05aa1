/*
 * Shows a searchable list of scheduling records (Geral.TDadosAgendamento) in a view inflated from
 * lay_lista_agendamentos, which the caller places on screen through the public content field. Data
 * comes in through AtualizaFiltro. It stores the result, keeps the Agendamentos that match the
 * text in edtSearch, and hands them to AplicaRefresh, which updates the count label, the
 * empty-state panel and the RecyclerView adapter. Typing reruns the same filter against the last
 * stored result, so search has effect only after AtualizaFiltro has received data once. The
 * modoVoltar flag, fixed at construction, replaces the search bar with a back area that reports to
 * mCallback.
 */
package movi.admin.oficina;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;

public class ListaAgendamentos {
    public interface ListaAgendamentosListner {
        void onVoltar();
    }

    /**
     * Must be set before the back area is clicked, because its click handler calls onVoltar
     * without a null check.
     */
    public ListaAgendamentosListner mCallback;

    private Aplicacao app;
    public View content;
    private TextView lblQuantidade;
    private RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;
    private adpListaAgendamentos adapterLista;
    /**
     * A single list reused by every filter pass: it is cleared and refilled each time, and the
     * adapter is built with it.
     */
    private ArrayList<Geral.TDadosAgendamento> itens = new ArrayList<>();
    private RelativeLayout gridParent;
    private RelativeLayout slVoltar;
    private LinearLayout laySearch;
    private SwipeRefreshLayout swipeRefreshTemp;
    private EditText edtSearch;
    private LinearLayout llCancel;
    private View progress;
    /**
     * Holds the last result given to AtualizaFiltro; the search watcher refilters this one, and
     * while it is null typing has no effect on the list.
     */
    public Geral.TBuscaListaAgendamentosResultado resultado;
    private RelativeLayout rlSemRegistros;
    private boolean modoVoltar;

    public ListaAgendamentos(Aplicacao _obj, RelativeLayout _gridParent, boolean _modoVoltar) {
        app = _obj;
        gridParent = _gridParent;
        modoVoltar = _modoVoltar;

        //inclui layout da lista de agendamentos
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_lista_agendamentos, null);
        laySearch = content.findViewById(R.id.laySearch);
        slVoltar =  content.findViewById(R.id.slVoltar);

        // In back mode the search bar is hidden, so edtSearch stays empty and every record passes
        // the filter; pull-to-refresh only gives touch feedback and stops the spinner at once,
        // with no reload.
        if (modoVoltar) {
            laySearch.setVisibility(View.GONE);
            slVoltar.setVisibility(View.VISIBLE);
            swipeRefreshTemp = content.findViewById(R.id.swiperefresh);
            swipeRefreshTemp.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            app.ut.ToqueFeedback();
                            swipeRefreshTemp.setRefreshing(false);
                        }
                    }
            );
        } else {
            laySearch.setVisibility(View.VISIBLE);
            slVoltar.setVisibility(View.GONE);
        }
        slVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onVoltar();
            }
        });
        lblQuantidade = (TextView) content.findViewById(R.id.lblQuantidade);
        lblQuantidade.setText("Total: " + "0");

        rlSemRegistros = (RelativeLayout) content.findViewById(R.id.semRegistros);
        rlSemRegistros.setVisibility(View.GONE);
        progress = (View) content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        listView = (RecyclerView) content.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(app.ctx);
        listView.setLayoutManager(mLayoutManager);

        edtSearch =  content.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(searchWatcher);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionid, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, and it hides the keyboard; any other action
                // returns false so the default handling still runs.
                if (actionid == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(v);
                    handled = true;
                }
                return handled;
            }
        });
        llCancel = content.findViewById(R.id.llCancel);
        llCancel.setVisibility(View.GONE);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires searchWatcher, which hides this button and refilters
                // with no terms, bringing back the full list.
                if (!app.ValidClick("llcancel")) return;
                edtSearch.setText("");
                app.ut.HideKeyboardFromView(edtSearch);
            }
        });
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Runs on every keystroke: the clear button shows only while there is text, and each
        // refilter scrolls back to the first item.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                llCancel.setVisibility(View.VISIBLE);
            } else {
                llCancel.setVisibility(View.GONE);
            }
            AtualizaFiltro(resultado, true);
        }
    };

    /**
     * A null result is ignored and leaves the current list as it is. The progress overlay shown
     * here is hidden again at the end of AplicaRefresh.
     */
    public void AtualizaFiltro(Geral.TBuscaListaAgendamentosResultado res, boolean posicionaInicio) {
        if (res == null) return;

        resultado = res;
        progress.setVisibility(View.VISIBLE);

        // The new thread only posts the work to the main looper, so the filtering and all view
        // updates run on the UI thread after the current event ends.
        final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                uiThreadHandler.post (new Runnable () {
                    public void run () {

                        // If the screen is finishing, the pass stops before touching any view, and
                        // the progress overlay stays visible.
                        if (app.ut.IsFinishing()) return;

                        String[] pesq = {};
                        boolean usuFiltro = false;
                        if (!Utils.StringEmpty(edtSearch.getText().toString())) {
                            // The query is lowercased, passed through RemoveAcentos2, trimmed and
                            // split on single spaces, so "Gol abc" gives ["gol","abc"]. Repeated
                            // spaces leave empty terms, and because contains("") is true those
                            // always match.
                            pesq = app.ut.RemoveAcentos2(edtSearch.getText().toString().toLowerCase()).trim().split(" ");
                            usuFiltro = true;
                        }

                        itens.clear();
                        for (Geral.TDadosAgendamento agenda : resultado.Agendamentos) {
                            boolean adiciona = true;

                            //filtra
                            if (usuFiltro) {
                                // The fields are joined with no separator, so a term can match
                                // across the end of one field and the start of the next.
                                String texto = (agenda.Chassi +
                                        agenda.DataAgendamento +
                                        agenda.DesModelo +
                                        agenda.NomeCliente +
                                        agenda.NomeConsultor +
                                        agenda.Placa +
                                        agenda.Contato +
                                        agenda.NroOS).toLowerCase();
                                texto = app.ut.RemoveAcentos2(texto);

                                int cont = 0;
                                for (String pos : pesq) {
                                    if (texto.contains(pos.trim())) {
                                        cont++;
                                    }
                                }
                                // A record is kept only when every term is found: for
                                // ["gol","abc"] cont must reach 2, and one missing term drops it.
                                if (cont != pesq.length) adiciona = false;
                            }
                            //adiciona item
                            if (adiciona) itens.add(agenda);
                        } //fim do loop

                        AplicaRefresh(posicionaInicio);

                    } //fim Run
                });
            }
        }).start();
    }

    private void AplicaRefresh(boolean posicionaInicio) {

        if (itens.size() == 0) {
            rlSemRegistros.setVisibility(View.VISIBLE);
        } else {
            rlSemRegistros.setVisibility(View.GONE);
        }
        lblQuantidade.setText("Total: " + itens.size());

        // The adapter is built once with the shared list; later passes reassign that same list and
        // call notifyDataSetChanged, which redraws every row.
        if (adapterLista == null) {
            adapterLista = new adpListaAgendamentos(app, itens);
            listView.setAdapter(adapterLista);
        } else {
            adapterLista.itens = itens;
            adapterLista.notifyDataSetChanged();
        }
        // The jump to the first item happens only when posicionaInicio is set and there is at
        // least one item.
        if (posicionaInicio && itens.size() > 0) mLayoutManager.scrollToPosition(0);
        progress.setVisibility(View.GONE);
    }

}
