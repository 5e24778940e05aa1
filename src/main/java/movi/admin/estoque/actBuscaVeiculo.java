/*
 * Searches vehicle registrations by a typed code and opens the vehicle editor for the match. The
 * query runs on a worker thread, and its result goes back to the main thread through a Handler.
 * With no rows a warning is shown, and with one row actCadastroVeiculo opens directly. With
 * several rows the table and column layout are placed on the application object and a grid form
 * opens; its row selection comes back through the broadcast receiver, which opens the same editor.
 * The receiver is registered in onCreate and unregistered in onDestroy, and `resultado` is shared
 * between the worker and the main thread.
 */
package movi.admin.estoque;

import androidx.core.content.ContextCompat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.bdutils.RowValues;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.inicializacao;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.cxGridForm;

public class actBuscaVeiculo extends ExtendedActivity {

    /**
     * Suffix for the broadcast action this screen listens on; the same value is passed to the grid
     * form as BROADCAST_NAME so its selection reaches this receiver.
     */
    private static final String BROADCAST_SELECAO = "gridSelecao";

    private Aplicacao app;
    private View progress;
    private EditText edtBusca;
    /**
     * Written by the worker thread and read in the runnable it posts; each search overwrites it.
     */
    private Geral.TBuscaCadastroVeiculoResultado resultado;

    /**
     * Handles a row picked in the grid list: it reads the RowValues stored under "VALUES" and
     * opens the editor with the same EMPRESA (int) and VEICULO (string) extras and request code
     * 1004 as the single-result path.
     */
    private BroadcastReceiver mMessageUsuario = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RowValues rowValues = (RowValues) intent.getExtras().get("VALUES");
            Intent cadCliente = new Intent(app.ctx, actCadastroVeiculo.class);
            cadCliente.putExtra("EMPRESA", rowValues.AsInteger("EMPRESA"));
            cadCliente.putExtra("VEICULO", rowValues.AsString("VEICULO"));
            startActivityForResult(cadCliente, 1004);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_busca_veiculo);

        this.app = new Aplicacao(this, Geral.TModuloApp.Geral);
        PanelTopo painelTopo = new PanelTopo(this, "Cadastro de Veículos", this.app);
        painelTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object ctx, String codigo) {
                finish();
            }
        };

        progress = findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        edtBusca = findViewById(R.id.edtBusca);
        // AllCaps upper-cases every typed character, so the search text is always sent in upper
        // case.
        edtBusca.setFilters(new InputFilter[] {
                new InputFilter.AllCaps() });

        edtBusca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean retorno = false;

                // Only the Done key starts a search; returning true consumes it, and any other
                // action returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(edtBusca);
                    BuscaDados(edtBusca.getText().toString());
                    retorno = true;
                }

                return retorno;
            }
        });


        View btnBuscar = findViewById(R.id.btnBuscar);
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early without searching when ValidClick rejects the click for this key.
                if (!app.ValidClick("btnbuscar"))
                    return;

                BuscaDados(edtBusca.getText().toString());
            }
        });


        // The action is the app signature plus "gridSelecao", and it must match what the grid form
        // broadcasts; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, mMessageUsuario, new IntentFilter(Aplicacao.getAppSignature(this) + BROADCAST_SELECAO), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void BuscaDados(String filtro) {
        if (Utils.StringEmpty(filtro)) {
            app.ut.MensagemAviso("Informe o código para continuar.");
            return;
        }

        // Needs at least four characters: "ABC" is rejected here, while "ABC1" goes on to the
        // query.
        if (filtro.length() <= 3) {
            app.ut.MensagemAviso("Informe ao menos 4 dígitos para continuar.");
            return;
        }


        // The spinner stays visible until the posted runnable hides it, unless the activity is
        // finishing by then.
        progress.setVisibility(View.VISIBLE);

        Handler handler = new Handler(Looper.getMainLooper());

        String strFiltro = filtro;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread with the filter trimmed; the whole search result lands
                // in `resultado`.
                resultado = app.BuscaCadastroVeiculo(0, "", app.ut.Trim(strFiltro));

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips all UI work when the activity is closing, since the worker can
                        // finish after the user leaves.
                        if (app.ut.IsFinishing())
                            return;

                        progress.setVisibility(View.GONE);

                        if (resultado.Erro) {
                            app.ut.MensagemAviso(resultado.MensagemErro);
                        } else {
                            ERPDataTable dtDados = new ERPDataTable(app.ctx, app.Modulo);
                            ERPDataTable[] arrDados = new ERPDataTable[] { dtDados };
                            // Fills dtDados from the returned field group and data list; the
                            // one-element array wraps the single target table.
                            app.BuscaDadosFinaliza(resultado.RetornoDados.GrupoCampos, arrDados, resultado.RetornoDados.ListaDados);

                            // The row count chooses the outcome: 0 warns, 1 opens the editor
                            // directly, and more than 1 opens the selection grid.
                            if (dtDados.Count() == 0) {
                                app.ut.MensagemAviso("Nenhum registro encontrado para os parâmetros informados.");
                            } else if (dtDados.Count() == 1) {
                                Intent cadCliente = new Intent(app.ctx, actCadastroVeiculo.class);
                                cadCliente.putExtra("EMPRESA", dtDados.get(0).AsInteger("EMPRESA"));
                                cadCliente.putExtra("VEICULO", dtDados.get(0).AsString("VEICULO"));
                                startActivityForResult(cadCliente, 1004);
                            } else if (dtDados.Count() > 1) {
                                ArrayList<Geral.TColunaGrid> colunas = new ArrayList<>();
                                colunas.add(new Geral.TColunaGrid() { { Caption = "Emp."; FieldName = "EMPRESA"; Largura = 40; } });
                                colunas.add(new Geral.TColunaGrid() { { Caption = "Veículo"; FieldName = "VEICULO"; Largura = 90; } });
                                colunas.add(new Geral.TColunaGrid() { { Caption =  "Chassi"; FieldName = "CHASSI"; Largura = 100; } });
                                colunas.add(new Geral.TColunaGrid() { { Caption = "Sit."; FieldName = "SITUACAO"; Largura = 50; TextBold = true; } });
                                colunas.add(new Geral.TColunaGrid() { { Caption = "Modelo"; FieldName = "MODELO"; Largura = 100; } });

                                // The grid form gets its table and columns from the application
                                // object rather than from intent extras, so these setters must run
                                // before startActivity.
                                inicializacao glob = (inicializacao) getApplicationContext();
                                glob.setAppAtivo(true);
                                glob.setDataTable(dtDados);
                                glob.setColunasGrid(colunas);

                                Intent i = new Intent(app.ctx, cxGridForm.class);
                                i.putExtra("TIPO_MODULO", (app.Modulo.ordinal()));
                                i.putExtra("LOCAL_SERVICOS", Geral.TTipoLocalServicos.LOCAL_PRINCIPAL.ordinal());
                                i.putExtra("TITULO", "Lista de Veículos");
                                i.putExtra("COMANDO", "");
                                // Ties the grid's selection broadcast to the receiver registered
                                // in onCreate.
                                i.putExtra("BROADCAST_NAME", BROADCAST_SELECAO);
                                i.putExtra("NOME_DEFAULT", "actBuscaVeiculo");
                                i.putExtra("ROW_SELECT", true);
                                startActivity(i);
                            }
                        }
                    }
                });
            }
        });
        t.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the search box on every resume, including the return from the editor or the grid.
        edtBusca.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(mMessageUsuario);
    }
}
