/*
 * Loads the cost composition lines of one vehicle, identified by the EMPRESA and VEICULO intent
 * extras, and shows them in a grid with historic and present-value totals. The load runs on a
 * worker thread and posts back to the main thread. On failure it shows the error as a toast and
 * closes the screen; on success AtualizaDados builds the grid and sums the totals. `operacaook`
 * and `dtLinhas` are written by the worker and read on the main thread.
 */
package movi.admin.estoque;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.cxGrid;

public class actCusteioVeiculo extends ExtendedActivity {

    private Aplicacao app;
    private RelativeLayout gridContent;
    private View progress;
    private cxGrid grid;

    private int empresa;
    private String veiculo;

    /**
     * Reset to false before each load; the worker stores the outcome, and the posted runnable
     * reads it after the query finishes.
     */
    private boolean operacaook = false;
    private boolean telaVisivel = false;
    private ERPDataTable dtLinhas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_custeio_veiculo);

        this.app = new Aplicacao(this, Geral.TModuloApp.Geral);
        PanelTopo painelTopo = new PanelTopo(this, "Composição do Custo", this.app);
        painelTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object ctx, String codigo) {
                finish();
            }
        };

        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        gridContent = findViewById(R.id.gridContent);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt yields 0 when EMPRESA is absent, so the caller must always supply both
        // extras.
        empresa = extras.getInt("EMPRESA");
        veiculo = extras.getString("VEICULO");

        BuscaDados();
    }

    private void BuscaDados() {
        // Removes the previous grid so a reload does not stack a second one.
        gridContent.removeAllViews();
        progress.setVisibility(View.VISIBLE);
        operacaook = false;

        Handler handlerBusca = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh table for each load; the grid built later binds to this instance.
                dtLinhas = new ERPDataTable(app.ctx, app.Modulo);
                operacaook = app.BuscaCusteioVeiculo(dtLinhas, empresa, veiculo);

                handlerBusca.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both checks keep the UI from being touched once the activity is closing
                        // or already destroyed.
                        if (isFinishing())
                            return;
                        if (actCusteioVeiculo.this.isDestroyed())
                           return;

                        progress.setVisibility(View.GONE);

                        if (!operacaook) {
                            // The error text comes from the application object filled by the
                            // failed query, and the screen closes because there is nothing to
                            // show.
                            app.ut.MensagemToast(app.getMensagemErro(), false);
                            finish();
                        } else {
                            AtualizaDados();
                        }
                    }
                });
            }
        });
        t.start();
    }

    private void AtualizaDados() {
        ArrayList<Geral.TColunaGrid> colunas = new ArrayList<>();
        colunas.add(new Geral.TColunaGrid() {{ Caption = "L"; FieldName = "REF_LINHA"; Largura = 20; }});
        colunas.add(new Geral.TColunaGrid() {{ Caption =  "Descrição"; FieldName = "DES_LINHA_FORMULA"; Largura = 130; }});
        colunas.add(new Geral.TColunaGrid() {{ Caption =  "Histórico"; FieldName = "VAL_HISTORICO"; Largura = 80;  Formato = Geral.TTipoFormatoDado.MOEDA; }});
        colunas.add(new Geral.TColunaGrid() {{ Caption =  "Presente"; FieldName = "VAL_PRESENTE"; Largura = 80; Formato = Geral.TTipoFormatoDado.MOEDA; }});

        grid = new cxGrid(gridContent, dtLinhas, colunas, app, null, null, null, null, "", false, 35);

        double vallinhahistori = 0;
        double vallinhapresent = 0;

        // Only lines marked "+" add and "-" subtract; other codes are shown in the grid but not
        // totalled. Example: "+" 1000, "+" 200 and "-" 150 give 1050.
        for (ERPDataTable.ERPDataRow linha : dtLinhas.Rows) {
            String codlinha = linha.AsString("REF_LINHA");

            if (codlinha.equals("+")) {
                vallinhahistori += linha.AsFloat("VAL_HISTORICO");
                vallinhapresent += linha.AsFloat("VAL_PRESENTE");
            }
            if (codlinha.equals("-")) {
                vallinhahistori -= linha.AsFloat("VAL_HISTORICO");
                vallinhapresent -= linha.AsFloat("VAL_PRESENTE");
            }
        }

        TextView lblHistorico = findViewById(R.id.lblHistorico);
        TextView lblPresente = findViewById(R.id.lblPresente);
        // The totals are formatted as currency, matching the MOEDA format of the grid's value
        // columns.
        lblHistorico.setText(Utils.FormatCurrency(vallinhahistori));
        lblPresente.setText(Utils.FormatCurrency(vallinhapresent));

    }

}
