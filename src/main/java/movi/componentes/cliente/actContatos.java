/*
 * Lists the customers of the stores the user may see, and narrows the list as a search box is
 * typed in. onCreate wires the views and calls BuscaContatos. That method reads the allowed store
 * ids from the local database, fetches the contacts on a worker thread into dtContatos, and then
 * calls AtualizaFiltro on the main thread. AtualizaFiltro refills filtrados in place; this is the
 * list the adapter and the click handler both read, so row positions always match. Each keystroke
 * runs the filter again, and it does nothing until dtContatos exists.
 */
package movi.componentes.cliente;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import componentes.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.DataRowAdapter;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;

/**
 * Contacts: the customers of the stores the user sees (GER_EMPRESA VISIVEL_CLIENTE and
 * VISUALIZA_ATENDIMENTOS), from the web service, with a local search. Tapping one opens the
 * customer's profile. A load error closes the screen.
 */
public class actContatos extends ExtendedActivity {
    private Aplicacao app;
    private ERPDataTable dtContatos;
    /**
     * Final and only changed in place, because the adapter keeps this same list object. If it were
     * replaced, the adapter would no longer be showing the current rows.
     */
    private final ArrayList<ERPDataTable.ERPDataRow> filtrados = new ArrayList<>();
    private DataRowAdapter adapter;
    private EditText edtSearch;
    private View progress, llCancel, lblSemRegistros;
    private PanelTopo topo;
    /**
     * Set on the worker thread and read by the posted runnable after the fetch has finished.
     */
    private boolean operacaoOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_contatos);

        // The module comes from the TIPO_MODULO extra as an enum ordinal. When the extra is
        // absent, it falls back to Geral.
        app = new Aplicacao(this, Geral.TModuloApp.values()[getIntent().getIntExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal())]);

        topo = new PanelTopo(this, "Contatos", app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String id) {
                finish();
            }
        };

        progress = findViewById(R.id.layProgressOverlay);
        lblSemRegistros = findViewById(R.id.lblSemRegistros);
        llCancel = findViewById(R.id.llCancel);
        edtSearch = findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while there is search text.
                llCancel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // The filter runs on every change to the text. Text typed before the fetch
                // completes is applied when the load finishes.
                AtualizaFiltro();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llcancel")) return;
                edtSearch.setText("");
                // Clearing the text fires onTextChanged, which runs the filter again and shows
                // every row.
                app.ut.HideKeyboardFromView(edtSearch);
            }
        });

        ListView lista = findViewById(R.id.lstContatos);
        // The four ids are paired by position with the four column names, so lblNome shows NOME,
        // lblCelular shows CELULAR, and so on.
        adapter = new DataRowAdapter(this, filtrados, R.layout.lay_contatos_item,
                new int[]{R.id.lblNome, R.id.lblCelular, R.id.lblEmail, R.id.lblCidade},
                new String[]{"NOME", "CELULAR", "EMAIL", "CIDADE"});
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!app.ValidClick("contato")) return;
                // The tapped position indexes filtrados, the same list the adapter is showing.
                AbrePerfilCliente(filtrados.get(position).AsLong("ID_CLIENTE"));
            }
        });

        BuscaContatos();
    }

    private void BuscaContatos() {
        progress.setVisibility(View.VISIBLE);

        // The local database is chosen by the login domain and the module.
        SQLiteDatabase db = DataBase.getInstance(this, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        ERPDataTable lojas = new DBLocalOperacoes(db).BuscaDados(this,
                "select ID from GER_EMPRESA where VISIVEL_CLIENTE = 1 and VISUALIZA_ATENDIMENTOS = 1 order by ORDEM");
        ArrayList<String> ids = new ArrayList<>();
        // For example, stores with ids 3 and 7, in ORDEM order, become "3,7". With no visible
        // stores, the string is "".
        for (ERPDataTable.ERPDataRow row : lojas.Rows) ids.add(row.AsString("ID"));
        final String listaEmpresas = TextUtils.join(",", ids);

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh table is built for each fetch.
                dtContatos = new ERPDataTable(app.ctx, app.Modulo);
                operacaoOk = app.BuscaContatos(dtContatos, listaEmpresas, "");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);
                        if (!operacaoOk) {
                            // A failed fetch shows a short message and closes the screen, rather
                            // than showing an empty list.
                            app.ut.MensagemToast(app.getMensagemErro(), false);
                            finish();
                            return;
                        }
                        // This also applies any search text typed while the fetch was running.
                        AtualizaFiltro();
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps the contacts whose name, phone, e-mail and city hold every word of the search
     * (accents and case ignored).
     */
    private void AtualizaFiltro() {
        // Before the fetch has returned there is nothing to filter.
        if (dtContatos == null) return;

        // The search text is lowercased before accents are removed, matching how each row is
        // normalised below.
        String texto = app.ut.RemoveAcentos2(edtSearch.getText().toString().toLowerCase()).trim();
        // Empty text gives no words, so every row passes.
        String[] palavras = Utils.StringEmpty(texto) ? new String[0] : texto.split("\\s+");

        filtrados.clear();
        for (ERPDataTable.ERPDataRow row : dtContatos.Rows) {
            // The four fields are joined with spaces, and search words are split on whitespace, so
            // a word never matches across two fields. For example, "ana rio" keeps NOME "Ana
            // Souza" with CIDADE "Rio Claro", and it also keeps "Mariana", because matching is by
            // substring.
            String linha = app.ut.RemoveAcentos2((row.AsString("NOME") + " " + row.AsString("CELULAR") + " "
                    + row.AsString("EMAIL") + " " + row.AsString("CIDADE")).toLowerCase());
            boolean incluir = true;
            for (String palavra : palavras)
                if (!linha.contains(palavra)) incluir = false;
            if (incluir) filtrados.add(row);
        }
        adapter.notifyDataSetChanged();

        lblSemRegistros.setVisibility(filtrados.isEmpty() ? View.VISIBLE : View.GONE);
        // The title shows how many rows pass the filter, not how many were loaded.
        topo.lblTitulo.setText("Contatos (" + filtrados.size() + ")");
    }

    /**
     * The profile screen belongs to the admin app, so it is named, not referenced.
     */
    private void AbrePerfilCliente(long idCliente) {
        // Rows without a positive ID_CLIENTE open nothing.
        if (idCliente <= 0) return;
        if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaPerfilCliente, false)) {
            app.ut.MensagemAviso("Função para visualizar perfil do cliente não liberada.\n- Código Admin: 82");
            return;
        }
        Intent in = new Intent(Intent.ACTION_MAIN);
        in.setComponent(new ComponentName(getPackageName(), "movi.admin.gerencial.actPerfilCliente"));
        in.putExtra("ID_CLIENTE", idCliente);
        ((Activity) app.ctx).startActivityForResult(in, 1004);
    }
}
