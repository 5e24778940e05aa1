/*
 * Builds the form that opens a new attendance. onCreate reads the extras, loads the customer
 * group's stores from the local database into dtLojas, and preselects one through SelecionaLoja,
 * which is the only writer of idEmpresa and the store label. The store panel opens a SelRegistro
 * list over the same dtLojas. The start button checks store and subject, then IniciaAtendimento
 * calls ChatNovo on a worker thread. It posts the result back to the main looper, which either
 * shows the error or starts the conversation screen with ID_CHAT and finishes.
 */
package movi.componentes.telas;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;

/**
 * Opens a new attendance (a lead conversation) with a customer (extras TIPO_MODULO, ID_CLIENTE,
 * ID_EMPRESA_GRUPO, ID_EMPRESA_PREFERENCIA): the store, among those of the customer's group,
 * starts at the customer's preferred one; the subject is required and the message optional. The
 * new conversation opens in its place.
 */
public class actNovoAtendimento extends ExtendedActivity {
    private Aplicacao app;
    private View progress;
    private TextView lblLoja;
    private EditText edtAssunto, edtMensagem;
    private ERPDataTable dtLojas;
    private long idCliente;
    private int idEmpresa;
    /**
     * Written by the worker thread in IniciaAtendimento and read only in the runnable it then
     * posts to the main looper.
     */
    private Geral.TChatNovoResultado resultado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_novo_atendimento);

        Bundle extras = getIntent().getExtras();
        // TIPO_MODULO is used as an ordinal into TModuloApp.values(), so it must lie in that
        // array's range.
        app = new Aplicacao(this, Geral.TModuloApp.values()[extras.getInt("TIPO_MODULO")]);
        idCliente = extras.getLong("ID_CLIENTE");

        PanelTopo pnlTopo = new PanelTopo(this, "Novo Atendimento", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String mensagem) {
                finish();
            }
        };

        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        lblLoja = findViewById(R.id.layNovoAtendimentolblLoja);
        edtAssunto = findViewById(R.id.layNovoAtendimentoedtAssunto);
        edtMensagem = findViewById(R.id.layNovoAtendimentoedtMensagem);

        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        // The group id is concatenated into the SQL text. Rows come sorted by ORDEM then NOME, and
        // that order is what the fallback below and the selection list show.
        dtLojas = new DBLocalOperacoes(db).BuscaDados(app.ctx,
                "select * from GER_EMPRESA where ID_EMPRESA_GRUPO = " + extras.getInt("ID_EMPRESA_GRUPO") + " order by ORDEM, NOME");
        // The preferred store when it belongs to the group, else the group's first one.
        for (ERPDataTable.ERPDataRow row : dtLojas.Rows)
            if (row.AsLong("ID_ARQUIVO") == extras.getInt("ID_EMPRESA_PREFERENCIA")) SelecionaLoja(row);
        // idEmpresa starts at 0, so it is still 0 here only when no row matched the preferred
        // store. An empty group leaves it at 0, and the start button then asks for a store.
        if (idEmpresa == 0 && dtLojas.Count() > 0) SelecionaLoja(dtLojas.get(0));

        findViewById(R.id.layNovoAtendimentopnlLoja).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("pnlloja")) return;
                // The current idEmpresa is passed as text for the list's current value. ID_ARQUIVO
                // is the key column and NOME the shown one.
                SelRegistro sel = new SelRegistro(app, "Selecione a Loja", dtLojas, null, new String[]{"ID_ARQUIVO"},
                        new String[]{"NOME"}, ".", ".", "" + idEmpresa, false, null, false);
                sel.listener = new SelRegistroAdapter.SelRegistroListener() {
                    @Override
                    public void onSelected(String codigo) {
                        // The listener gets the code as a string, so rows are matched on the
                        // ID_ARQUIVO text. A code that matches no row leaves the current store
                        // unchanged.
                        for (ERPDataTable.ERPDataRow row : dtLojas.Rows)
                            if (row.AsString("ID_ARQUIVO").equals(codigo)) SelecionaLoja(row);
                    }
                };
                sel.Show();
            }
        });

        findViewById(R.id.layNovoAtendimentobtnIniciar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btniniciar")) return;
                if (idEmpresa == 0) {
                    app.ut.MensagemAviso("Selecione a loja do atendimento.");
                    return;
                }
                // The subject is trimmed before the check, so a subject of only spaces is refused,
                // while the message may stay empty.
                if (Utils.StringEmpty(edtAssunto.getText().toString().trim())) {
                    app.ut.MensagemAviso("Informe o assunto do atendimento.");
                    return;
                }
                IniciaAtendimento(edtAssunto.getText().toString().trim(), edtMensagem.getText().toString().trim());
            }
        });
    }

    private void SelecionaLoja(ERPDataTable.ERPDataRow row) {
        // ID_ARQUIVO is read here as an int but compared as a long in onCreate, so store ids must
        // fit in an int.
        idEmpresa = row.AsInteger("ID_ARQUIVO");
        lblLoja.setText(row.AsString("NOME"));
    }

    /** Creates the conversation with the customer, by the user, at the chosen store, and opens it. */
    private void IniciaAtendimento(final String assunto, final String mensagem) {
        progress.setVisibility(View.VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. Only idEmpresa, the subject, the message, the user's
                // IdUsuario and idCliente vary; the other arguments are fixed values.
                resultado = app.ChatNovo(0, idEmpresa, assunto, app.Configuracoes.IdUsuario, 1, 0, idCliente, null, true, 0, mensagem, 0, 0, 0, 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been closed while the call ran; in that case no view
                        // is touched and nothing is started.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        if (resultado.Erro) {
                            app.ut.MensagemAviso(resultado.MensagemErro);
                            return;
                        }
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        // The conversation screen is named by a class string inside the package
                        // given by the PACKAGE_NAME resource, so it is reached without a
                        // compile-time reference.
                        i.setComponent(new ComponentName(getString(R.string.PACKAGE_NAME), "movi.admin.leads.actLeadConversa"));
                        i.putExtra("ID_CHAT", resultado.IdChat);
                        startActivity(i);
                        // Finishing puts the conversation in this form's place, so Back from it
                        // does not come back here.
                        finish();
                    }
                });
            }
        }).start();
    }
}
