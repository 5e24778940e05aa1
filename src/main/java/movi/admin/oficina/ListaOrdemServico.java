/*
 * Shows a searchable list of service orders held in an ERPDataTable, in a view from
 * lay_lista_ordem_servico that the caller places through content. AtualizaFiltro stores the full
 * table in dtOs and copies the rows that match every search term into dtOsFiltro. AplicaRefresh
 * then binds that filtered table to the adapter, toggles the empty-state view and writes the
 * filtered count into the top panel title. Pull-to-refresh and the adapter's OnUpdate both call
 * OnRefresh, and new data reaches the list only through another call to AtualizaFiltro.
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
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.PanelTopo;

public class ListaOrdemServico {
    private Aplicacao app;
    public View content;
    private PanelTopo pnlTopo;
    private View semRegistros;
    private View progress;
    private RecyclerView listView;
    private String titulo;
    private ERPDataTable dtOs;
    /**
     * Created once, through Clone of the first non-null table, and never recreated. Later tables
     * fill this same object, and the rows added to it are the row objects taken from dtOs.
     */
    private ERPDataTable dtOsFiltro;
    private adpListaOrdemServico adapter;
    private LinearLayoutManager layoutManager;
    private EditText edtSearch;
    private LinearLayout llCancel;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Optional; when it is null, refresh requests only stop the spinner.
     */
    public Constantes.DataRefreshedListener OnRefresh;

    public ListaOrdemServico(Aplicacao _app, PanelTopo _pnlTopo, String _titulo) {
        app = _app;
        titulo = _titulo;
        pnlTopo = _pnlTopo;

        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_lista_ordem_servico, null);

        semRegistros = content.findViewById(R.id.semRegistros);
        semRegistros.setVisibility(View.GONE);

        progress = content.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        swipeRefresh = content.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        app.ut.ToqueFeedback();
                        // Sends 1 for a pull-to-refresh, and the adapter's update sends 0. While a
                        // listener is set the spinner keeps running, and it can be stopped through
                        // the public swipeRefresh field.
                        if (OnRefresh != null) {
                            OnRefresh.onDataRefreshed(1, "");
                        } else {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
        );

        edtSearch =  content.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(searchWatcher);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionid, KeyEvent event) {
                boolean handled = false;
                if (actionid == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(v);
                    handled = true;
                }
                return handled;
            }
        });
        llCancel =  content.findViewById(R.id.llCancel);
        llCancel.setVisibility(View.GONE);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llcancel")) return;
                edtSearch.setText("");
                app.ut.HideKeyboardFromView(edtSearch);
            }
        });

        listView = (RecyclerView) content.findViewById(R.id.listView);
        listView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(app.ctx);
        listView.setLayoutManager(layoutManager);


    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                llCancel.setVisibility(View.VISIBLE);
            } else {
                llCancel.setVisibility(View.GONE);
            }
            // Refilters the last stored table and scrolls to the top; before any table has
            // arrived, dtOs is null and nothing happens.
            AtualizaFiltro(dtOs, true);
        }
    };

    /**
     * Null is ignored. Each call replaces dtOs, so later searches filter the newest table.
     */
    public void AtualizaFiltro(ERPDataTable tb, boolean posicionaInicio) {
        if (tb == null) return;
        dtOs = tb;

        if (dtOsFiltro == null) {
            dtOsFiltro = dtOs.Clone();
        }

        progress.setVisibility(View.VISIBLE);

        // The worker thread only posts the work to the main looper, so the filtering and the view
        // updates run on the UI thread.
        final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                uiThreadHandler.post (new Runnable () {
                    public void run () {

                        // Stops before touching any view if the screen is finishing, and the
                        // progress overlay then stays shown.
                        if (app.ut.IsFinishing()) return;

                        String[] pesq = {};
                        boolean usuFiltro = false;
                        if (!Utils.StringEmpty(edtSearch.getText().toString())) {
                            // For example, "ABC 123" becomes ["abc","123"]; empty terms left by
                            // double spaces always match, because contains("") is true.
                            pesq = app.ut.RemoveAcentos2(edtSearch.getText().toString().toLowerCase()).trim().split(" ");
                            usuFiltro = true;
                        }

                        // Emptied on every pass, so rows kept by an earlier query do not remain.
                        dtOsFiltro.Clear();
                        for (ERPDataTable.ERPDataRow row : dtOs.Rows) {
                            boolean adiciona = true;

                            //filtra
                            if (usuFiltro) {
                                // Seven columns are read by name and joined without separators, so
                                // a term can match across two adjacent values.
                                String texto = (row.AsString("CHASSI") +
                                                row.AsString("DES_MODELO") +
                                                row.AsString("NOME_CLIENTE") +
                                                row.AsString("NOME_DEPARTAMENTO") +
                                                row.AsString("NOME_VENDEDOR") +
                                                row.AsString("NRO_OS") +
                                                row.AsString("PLACA")).toLowerCase();

                                texto = app.ut.RemoveAcentos2(texto);

                                int cont = 0;
                                for (String pos : pesq) {
                                    if (texto.contains(pos.trim())) {
                                        cont++;
                                    }
                                }
                                // The row is kept only when every term matched: for a two-term
                                // query cont must equal 2.
                                if (cont != pesq.length) adiciona = false;
                            }
                            //adiciona item
                            if (adiciona) dtOsFiltro.Rows.add(row);
                        } //fim do loop

                        AplicaRefresh(posicionaInicio);

                    } //fim Run
                });
            }
        }).start();
    }

    private void AplicaRefresh(boolean posicionaInicio) {
        if (adapter == null) {
            adapter = new adpListaOrdemServico(dtOsFiltro, app);
            // This handler is attached only when the adapter is first built; an update coming from
            // a row asks OnRefresh to reload with code 0.
            adapter.OnUpdate = new Constantes.OnBtnOk() {
                @Override
                public void onSelected(Object sender, String extra) {
                    if (OnRefresh != null) {
                        OnRefresh.onDataRefreshed(0, "");
                    } else {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            };
            listView.setAdapter(adapter);
        } else {
            // Later passes point the existing adapter at the filtered table and redraw the whole
            // list.
            adapter.dt = dtOsFiltro;
            adapter.notifyDataSetChanged();
        }

        //mostra label de "Sem registros"
        if (dtOsFiltro.Count() > 0) {
            semRegistros.setVisibility(View.GONE);
        } else {
            semRegistros.setVisibility(View.VISIBLE);
        }

        //atualiza contadores
        if (pnlTopo != null) {
            // The title shows the filtered count, not the total, so 12 orders with 3 matches gives
            // "Ordem de Serviço (3)"; it is skipped when no top panel was given.
            pnlTopo.lblTitulo.setText("Ordem de Servi\u00e7o (" + dtOsFiltro.Count() + ")");
        }

        // Scrolls to the first row only when asked and when the list has at least one row; the
        // overlay shown in AtualizaFiltro is hidden here.
        if (dtOsFiltro.Count() > 0 && posicionaInicio) layoutManager.scrollToPosition(0);
        progress.setVisibility(View.GONE);
    }

}
