/*
 * Lets the user pick a user from a list produced by report 12, narrowed by options from the extras
 * and by a free-text search. onCreate reads the extras, lets CarregaConfiguracoes restore the
 * scope radio, then calls BuscaUsuarios. BuscaUsuarios runs the report on a worker thread and
 * posts the result to the main thread. There dtItens keeps the full result and dtItensFiltro a
 * clone that AtualizaFiltro refills on every search change. Changing the scope saves it and
 * reloads from the server. A broadcast named by the app signature plus "actSelecaoUsuarioFinish"
 * closes the screen.
 */
package movi.admin.gerencial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.ArrayList;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.inicializacao;
import movi.componentes.objetos.PanelTopo;

public class actSelecaoUsuario extends ExtendedActivity {
    private String tituloTela, listaFuncoes, tipoDepartamento, broadcastName;
    private Aplicacao app;
    /**
     * dtItens is the source for every filter pass. dtItensFiltro holds the rows on display and is
     * the table the adapter reads.
     */
    private ERPDataTable dtItens, dtItensFiltro;
    private RecyclerView recycler;
    private RecyclerView.LayoutManager mLayoutManager;
    private adpSelecaoUsuario adapter;
    private RelativeLayout rlSemRegistros;
    private View progress;
    private boolean operacaook, possuiCodigoDMS, apenasLojaAtual, telaCadastro, primeiroOproprio;
    private Handler handler;
    private LinearLayout llCancel;
    private EditText edtSearch;
    private int IdEmpresa;
    private MaterialRadioButton rgTipo0, rgTipo1, rgTipo2;
    private RadioGroup edtTipoFiltro;
    private PanelTopo pnlTopo;
    /**
     * Holds the views whose state is restored and saved under the "actSelecaoUsuario" key; only
     * the radio group is added.
     */
    private ArrayList<Object> listaParametros = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_selecao_usuario);

        // The receiver is registered before the app-active check, so even the early finish leaves
        // a registration for onDestroy to remove. RECEIVER_NOT_EXPORTED keeps other apps from
        // reaching it.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "actSelecaoUsuarioFinish"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // If the application is inactive, the screen closes before any extra or view is read.
        if (!((inicializacao) getApplicationContext()).getAppAtivo()) {
            finish();
            return;
        }

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        Bundle extras = getIntent().getExtras();
        tituloTela = extras.getString("TITULO");
        listaFuncoes = extras.getString("FUNCOES", "");
        possuiCodigoDMS = extras.getBoolean("POSSUI_DMS", false);
        broadcastName = extras.getString("BROADCAST_NAME", "");
        IdEmpresa = extras.getInt("ID_EMPRESA", 0);
        telaCadastro = extras.getBoolean("TELA_CADASTRO", false);
        apenasLojaAtual = extras.getBoolean("APENAS_ATUAL", false);
        tipoDepartamento = extras.getString("TIPO_DEPARTAMENTO", "");
        primeiroOproprio = extras.getBoolean("PRIMEIRO_O_PROPRIO", false);

        // A missing or zero ID_EMPRESA falls back to the configured default company. For example,
        // extra 0 with IdEmpresaPadrao 3 gives IdEmpresa 3.
        if (IdEmpresa == 0)
            IdEmpresa = app.Configuracoes.IdEmpresaPadrao;

        pnlTopo = new PanelTopo(this, tituloTela, app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String mensagem) {
                finish();
            }
        };

        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        rlSemRegistros = findViewById(R.id.rlSemRegistros);
        rlSemRegistros.setVisibility(View.GONE);

        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(mLayoutManager);

        edtSearch = findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(searchWatcher);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(textView);
                    return true;
                }

                return false;
            }
        });

        rgTipo0 = findViewById(R.id.rgTipo0);
        rgTipo1 = findViewById(R.id.rgTipo1);
        rgTipo2 = findViewById(R.id.rgTipo2);
        // With a positive IdEmpresa the first radio starts checked, otherwise the third. A saved
        // choice restored by CarregaConfiguracoes can then replace it.
        if (IdEmpresa > 0)
            rgTipo0.setChecked(true);
        else
            rgTipo2.setChecked(true);

        llCancel = findViewById(R.id.llCancel);
        llCancel.setVisibility(View.GONE);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llcancel"))
                    return;

                // Clearing the text fires searchWatcher, which hides llCancel and runs the filter
                // again with no words.
                edtSearch.setText("");
                app.ut.HideKeyboardFromView(edtSearch);
            }
        });

        edtTipoFiltro = findViewById(R.id.laySelecaoUsuarioedtTipoFiltro);
        listaParametros.add(edtTipoFiltro);
        app.CarregaConfiguracoes("actSelecaoUsuario", listaParametros);
        // The default check and the restore both happen before this listener is attached, so
        // neither starts an extra load. Each later change saves the setting first and then
        // reloads.
        edtTipoFiltro.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                app.GravaConfiguracoes("actSelecaoUsuario", listaParametros);
                BuscaUsuarios();
            }
        });
        // Registration mode and current-store-only mode hide the scope choice; in registration
        // mode the selected radio still decides the company filter.
        if (telaCadastro || apenasLojaAtual)
            edtTipoFiltro.setVisibility(View.GONE);
        else
            edtTipoFiltro.setVisibility(View.VISIBLE);

        BuscaUsuarios();
    }

    private void BuscaUsuarios() {
        operacaook = false;
        handler = new Handler(Looper.getMainLooper());

        progress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Geral.TParametro> listaParametros = new ArrayList<>();
                Geral.TRelatoriosItem relatorio = new Geral.TRelatoriosItem();
                // This local listaParametros shadows the field of the same name that holds the
                // radio group.
                relatorio.Codigo = 12;

                // Reads the view state from the worker thread. Index 0, or current-store-only mode,
                // restricts the report to IdEmpresa; otherwise no company list is sent.
                int checkedRadioButtonIndex = edtTipoFiltro.indexOfChild(findViewById(edtTipoFiltro.getCheckedRadioButtonId()));
                if (checkedRadioButtonIndex == 0 || apenasLojaAtual) {
                    relatorio.ListaEmpresas = new int[]{IdEmpresa};
                }

                // TIPO_DEPARTAMENTO and LISTA_FUNCOES are always sent, as empty strings when their
                // extras were absent. POSSUI_CODIGO_DMS is sent only when true, while
                // PRIMEIRO_O_PROPRIO is always sent as "1" or "0".
                listaParametros.add(new Geral.TParametro("LISTA_TIPO_DEPARTAMENTO", tipoDepartamento));
                if (possuiCodigoDMS)
                    listaParametros.add(new Geral.TParametro("POSSUI_CODIGO_DMS", "1"));
                listaParametros.add(new Geral.TParametro("LISTA_FUNCOES", listaFuncoes));
                if (primeiroOproprio)
                    listaParametros.add(new Geral.TParametro("PRIMEIRO_O_PROPRIO", "1"));
                else
                    listaParametros.add(new Geral.TParametro("PRIMEIRO_O_PROPRIO", "0"));

                relatorio.Parametros = listaParametros.toArray(new Geral.TParametro[0]);

                dtItens = new ERPDataTable(app.ctx, app.Modulo);
                operacaook = app.Relatorios(new Geral.TRelatoriosItem[]{relatorio}, new ERPDataTable[]{dtItens});

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing())
                            return;

                        progress.setVisibility(View.GONE);
                        if (!operacaook) {
                            app.ut.MensagemToast(app.getMensagemErro(), false);
                            finish();
                            return;
                        }

                        // AtualizaFiltro clears dtItensFiltro before copying rows in, so only the
                        // clone's structure matters here.
                        dtItensFiltro = dtItens.Clone();
                        AtualizaFiltro();
                    }
                });
            }
        }).start();
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence.length() > 0)
                llCancel.setVisibility(View.VISIBLE);
            else
                llCancel.setVisibility(View.GONE);

            AtualizaFiltro();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void AtualizaFiltro() {
        // A search typed before the first load finishes does nothing. The filter runs again once
        // the load posts back.
        if (dtItensFiltro == null)
            return;

        boolean FiltrarPesquisaGeral = false;
        String[] searchFilterArray = new String[0];

        // The search is lowercased, passed through RemoveAcentos2, trimmed and split on single
        // spaces. For example, "Ana  Souza" gives "ana", "" and "souza".
        if (!Utils.StringEmpty(edtSearch.getText().toString())) {
            searchFilterArray = app.ut.RemoveAcentos2(edtSearch.getText().toString().toLowerCase()).trim().split(" ");
            FiltrarPesquisaGeral = true;
        }

        dtItensFiltro.Clear();
        for (ERPDataTable.ERPDataRow dtRow : dtItens.Rows) {
            boolean Selecionado = true;

            if (FiltrarPesquisaGeral) {
                // The fields are joined with no separator and handled like the search text, so a
                // word can match across the boundary of two fields.
                String rowString = dtRow.AsString("NOME") + dtRow.AsString("NOME_EMPRESA") + dtRow.AsString("NOME_DEPTO") + dtRow.AsString("LOGIN");
                rowString = app.ut.RemoveAcentos2(rowString.toLowerCase());

                int achou = 0;
                for (String palavra : searchFilterArray)
                    if (rowString.contains(palavra.trim()))
                        achou++;

                // A row is kept only if every word occurs somewhere in that text, in any order.
                // "ana souza" keeps a row named "souza, ana" but drops one with only "ana". An
                // empty word from repeated spaces always matches.
                if (achou != searchFilterArray.length)
                    Selecionado = false;
            }

            // Kept rows are copied into new rows of dtItensFiltro with CopyValues rather than
            // shared.
            if (Selecionado) {
                ERPDataTable.ERPDataRow nova_linha = dtItensFiltro.NewRow();
                nova_linha.CopyValues(dtRow);
                dtItensFiltro.Rows.add(nova_linha);
            }
        }

        // The adapter is created on the first pass. Later passes point its dtItens at the filtered
        // table and redraw every row.
        if (adapter == null) {
            adapter = new adpSelecaoUsuario(Glide.with(app.ctx), dtItensFiltro, app, broadcastName);
            recycler.setAdapter(adapter);
        } else {
            adapter.dtItens = dtItensFiltro;
            adapter.notifyDataSetChanged();
        }

        // A non-empty result scrolls back to the top. The title always shows the filtered count;
        // with three matches it reads tituloTela plus " (3)".
        if (dtItensFiltro.Count() > 0) {
            rlSemRegistros.setVisibility(View.GONE);
            mLayoutManager.scrollToPosition(0);
        } else
            rlSemRegistros.setVisibility(View.VISIBLE);

        pnlTopo.lblTitulo.setText(tituloTela + " (" + dtItensFiltro.Count() + ")");
    }
}
