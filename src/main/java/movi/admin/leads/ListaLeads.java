/*
 * Builds the lead list view and fills it from one of three sources: fixed IDs from the local
 * LEAD_CAPA table, the whole local table, or a remote fetch through app.BuscaLeads. Filtering runs
 * on a worker thread, matching search words and the switch options against each row. The result is
 * then published to a RecyclerView adapter on the main thread. dtLeads holds the loaded set and
 * dtLeadsFiltro the shown set. RefreshLista does nothing until a load has set dtLeadsFiltro. Once
 * RefreshListaFixa has been used, origemLista turns the switch filters off.
 */
package movi.admin.leads;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.Date;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;

public class ListaLeads {
    public RecyclerView listView;
    public EditText edtSearch;
    public Aplicacao app;
    /**
     * A value of 1 keeps only rows with ID_ATENDIMENTO, and 2 keeps only rows without it. Any
     * other value applies no filter. It is ignored when origemLista is set or idCliente is
     * positive.
     */
    public int origemLeadIndex = 0;
    public View content;
    public SwitchMaterial chkAtivo, chkApenasAvaliados, chkApenasMeus;

    /**
     * dtLeads is the full loaded set and the base of every filter pass. dtLeadsFiltro is the set
     * bound to the adapter, replaced on the main thread after each pass.
     */
    private ERPDataTable dtLeads, dtLeadsFiltro;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * origemLista starts false and is set to true only in RefreshListaFixa.
     */
    private boolean operacaook = false, origemLista = false;
    private View progress;
    private adpLeads adapter;
    private TextView titulo;
    private RelativeLayout rlSemRegistros;
    /**
     * A positive idCliente sends AtualizaListaLeads to the remote path and skips the switch
     * filters in RefreshLista.
     */
    private long idCliente;

    public ListaLeads(Aplicacao app, EditText edtSearch, SwitchMaterial chkApenasMeus, TextView titulo, View progress, long idCliente,
                      SwitchMaterial chkAtivo, SwitchMaterial chkApenasAvaliados) {
        this.app = app;
        this.edtSearch = edtSearch;
        this.chkApenasMeus = chkApenasMeus;
        this.titulo = titulo;
        this.progress = progress;
        this.idCliente = idCliente;
        this.chkAtivo = chkAtivo;
        this.chkApenasAvaliados = chkApenasAvaliados;

        LayoutInflater inflt = ((Activity) app.ctx).getLayoutInflater();
        // Inflated without a parent; the caller attaches content to its own container.
        content = inflt.inflate(R.layout.lay_lista_leads, null);

        rlSemRegistros = content.findViewById(R.id.layLeadsPrincipalsemregistros);
        rlSemRegistros.setVisibility(View.GONE);

        listView = content.findViewById(R.id.layLeadsPrincipallistView);
        listView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this.app.ctx);
        listView.setLayoutManager(mLayoutManager);

    }

    /**
     * ids is inserted raw into the IN clause, e.g. "3,7,9", and rows come back in the table's
     * ordem column order. The clone gives dtLeadsFiltro a non-null value so the guard in
     * RefreshLista lets the pass run.
     */
    public void RefreshListaFixa(String ids) {
        String comandoSQL = "select * from LEAD_CAPA where ID in (" + ids + ") order by ordem";
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes dbOperacoes = new DBLocalOperacoes(db);
        dtLeads = dbOperacoes.BuscaDados(app.ctx, comandoSQL);

        dtLeadsFiltro = dtLeads.Clone();

        origemLista = true;

        RefreshLista(false, false);
    }

    /**
     * ScrollTop scrolls back to the first row after publishing, but only when the result is
     * non-empty.
     */
    public void RefreshLista(final boolean Forcado, final boolean ScrollTop) {
        if (dtLeadsFiltro == null) return;

        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Captures dtLeads once, so a later reload that reassigns the field does not
                // change the rows this pass iterates. Matches are collected in dtFiltro.
                final ERPDataTable dtBase = dtLeads;
                final ERPDataTable dtFiltro = dtBase.Clone();
                String[] arrayTemos = {};
                String textofiltrar = "";
                boolean filtrartexto = false;
                if (edtSearch != null) {
                    if (!Utils.StringEmpty(edtSearch.getText().toString())) {
                        filtrartexto = true;
                        // The search text is lowercased, passed through RemoveAcentos2, trimmed
                        // and split on single spaces. "Ana  Silva" gives ["ana", "", "silva"], and
                        // the empty term matches every row because contains("") is true.
                        textofiltrar = app.ut.RemoveAcentos2(edtSearch.getText().toString().toLowerCase()).trim();
                        arrayTemos = textofiltrar.split(" ");
                    }
                }

                for (ERPDataTable.ERPDataRow drOS : dtBase.Rows) {

                    boolean incluir = true;
                    int qtdencontradas = 0;
                    if (filtrartexto) {
                        // The five fields are joined with no separator, so a term can match across
                        // the boundary between two adjacent fields.
                        String textoOriginal = drOS.AsString("ASSUNTO")
                                + drOS.AsString("NOME_CLIENTE")
                                + drOS.AsString("NOME_DEPTO")
                                + drOS.AsString("DES_CATEGORIA")
                                + drOS.AsString("NOME_TOMADOR");

                        textoOriginal = textoOriginal.toLowerCase();
                        textoOriginal = app.ut.RemoveAcentos2(textoOriginal);

                        // Counts how many terms occur in the row text. The check below keeps the
                        // row only if all of them do (AND semantics).
                        for (String termo : arrayTemos) {
                            if (textoOriginal.contains(termo.trim())) {
                                qtdencontradas++;
                            }
                        }
                        // deve ter todas as palavras para considerar
                        if (qtdencontradas != arrayTemos.length) {
                            incluir = false;
                        }
                    }

                    // The switch and origin filters apply only to a normal list: not a fixed-ID
                    // list, and not scoped to a client.
                    if (!origemLista && idCliente <= 0) {

                        if (chkApenasMeus != null) {
                            if (chkApenasMeus.isChecked()) {
                                // Keeps only leads whose ID_USUARIO_TOMADOR equals the logged-in
                                // IdUsuario.
                                if (drOS.AsLong("ID_USUARIO_TOMADOR") != app.Configuracoes.IdUsuario) {
                                    incluir = false;
                                }
                            }
                        }

                        if (origemLeadIndex == 1) {
                            if (drOS.IsNull("ID_ATENDIMENTO")) {
                                incluir = false;
                            }
                        }

                        if (origemLeadIndex == 2) {
                            if (!drOS.IsNull("ID_ATENDIMENTO")) {
                                incluir = false;
                            }
                        }
                    }

                    if (incluir) {
                        dtFiltro.Rows.add(drOS);
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is applied if the activity is finishing.
                        if (app.ut.IsFinishing()) return;

                        dtLeadsFiltro = dtFiltro;

                        if (dtLeadsFiltro.Count() == 0) {
                            rlSemRegistros.setVisibility(View.VISIBLE);
                        } else {
                            rlSemRegistros.setVisibility(View.GONE);
                        }

                        // The first pass creates the adapter with a Glide request manager and the
                        // dark-mode flag. Later passes swap its table and call
                        // notifyDataSetChanged.
                        if (adapter == null) {
                            final boolean darkmode = Utils.IsDarkMode(app.ctx);
                            adapter = new adpLeads(Glide.with(app.ctx), dtLeadsFiltro, app, darkmode);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.dt = dtLeadsFiltro;
                            adapter.notifyDataSetChanged();
                        }

                        if (ScrollTop) {
                            if (dtLeadsFiltro.Count() > 0) {
                                mLayoutManager.scrollToPosition(0);
                            }
                        }

                        if (titulo != null) {
                            // The title shows the filtered count, e.g. "Leads (12)".
                            titulo.setText("Leads (" + dtLeadsFiltro.Count() + ")");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns at once while the search box has focus, so a reload does not replace the list
     * mid-typing. Without a client and with chkAtivo on, it reads the local table on the calling
     * thread; every other case fetches remotely.
     */
    public void AtualizaListaLeads(final Date dtInicial, final Date dtFinal, ArrayList<String> listaEmpresasVisiveis) {
        if (edtSearch.isFocused()) return;

        if (idCliente <= 0 && chkAtivo.isChecked()) {
            SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
            DBLocalOperacoes dbOperacoes = new DBLocalOperacoes(db);

            String comandoSQL = "select * from LEAD_CAPA ";
            // With an empty company list no WHERE is added and every company is read. ["1", "4"]
            // gives "where ID_EMPRESA in (1,4)".
            if (listaEmpresasVisiveis.size() > 0) {
                comandoSQL = comandoSQL + " where ID_EMPRESA in (" + TextUtils.join(",", listaEmpresasVisiveis) + ") ";
            }
            comandoSQL += " order by ordem";

            dtLeads = dbOperacoes.BuscaDados(app.ctx, comandoSQL);

            dtLeadsFiltro = dtLeads.Clone();

            RefreshLista(false, false);

        } else {
            BuscaListaRemotamente(dtInicial, dtFinal, listaEmpresasVisiveis);
        }
    }

    /**
     * Shows the overlay, and on a worker fills a fresh table through BuscaLeads. Dates are
     * formatted as dd/MM/yyyy HH:mm:ss, and the end date is first moved by EndOfDate. Companies
     * are joined with commas, so an empty list passes "".
     */
    private void BuscaListaRemotamente(final Date dtInicial, final Date dtFinal, final ArrayList<String> listaEmpresasVisiveis) {
        operacaook = false;

        final Handler handler = new Handler(Looper.getMainLooper());
        progress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                dtLeads = new ERPDataTable(app.ctx, app.Modulo);
                operacaook = app.BuscaLeads(dtLeads, chkAtivo.isChecked(), chkApenasAvaliados.isChecked(), app.ut.dateToString(dtInicial, "dd/MM/yyyy HH:mm:ss"), app.ut.dateToString(app.ut.EndOfDate(dtFinal), "dd/MM/yyyy HH:mm:ss"), idCliente, TextUtils.join(",", listaEmpresasVisiveis));
                if (operacaook) {
                    // dtLeadsFiltro is replaced only on success; on failure it keeps its previous
                    // value.
                    dtLeadsFiltro = dtLeads.Clone();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        // On failure the hosting activity is finished and the error message is
                        // shown. On success the list is filtered and scrolled to the top.
                        if (!operacaook) {
                            ((Activity) app.ctx).finish();
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            RefreshLista(false, true);
                        }
                    }
                });

            }
        }).start();

    }


}
