/*
 * Activity hosting the FichaSeguimento form for the chassis and plate in its intent, using the
 * module chosen by TIPO_MODULO, which defaults to index 2. Closing the top panel just finishes; a
 * close reported by the form, or a confirmed deletion returning from request 1017, sets RESULT_OK
 * before finishing.
 */
package movi.componentes.oficina;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;

public class actFichaSeguimento extends ExtendedActivity {

    private Aplicacao app;
    private FichaSeguimento ficha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_ficha_seguimento_form);
        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras, so the activity must be
        // started with them.
        Bundle b = intent.getExtras();
        String chassi = b.getString("CHASSI", "");
        String placa = b.getString("PLACA", "");
        int tipo = b.getInt("TIPO_MODULO", 2);
        // TIPO_MODULO is a TModuloApp ordinal; a value outside the enum throws
        // ArrayIndexOutOfBoundsException.
        app = new Aplicacao(actFichaSeguimento.this, Geral.TModuloApp.values()[tipo]);
        PanelTopo pt = new PanelTopo(actFichaSeguimento.this, "Ficha de Seguimento", app);
        pt.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String message) {
                finish();
            }
        };
        RelativeLayout gridContent = findViewById(R.id.gridContent);
        RelativeLayout gridParent = findViewById(R.id.gridParent);
        ficha = new FichaSeguimento(app, chassi, placa, gridParent, gridContent);
        ficha.onFechar = new Constantes.DataUpdatedListener() {
            @Override
            public void onUpdated() {
                Intent it = new Intent();
                setResult(RESULT_OK, it);
                finish();
            }
        };
        ficha.Show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 1017 is handled: once the message's OK callback runs, this
        // activity also returns RESULT_OK and closes.
        if (requestCode == 1017) {
            if (resultCode == RESULT_OK) {
                Constantes.OnBtnOk okApagado = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object sender, String message) {
                        Intent it = new Intent();
                        setResult(RESULT_OK, it);
                        finish();
                    }
                };
                app.ut.MensagemConfirmacao("Veículo excluído com sucesso.", okApagado);
            }
        }
    }

}
