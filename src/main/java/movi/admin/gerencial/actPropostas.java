/*
 * Opens the proposals screen with a top panel titled "Propostas" whose close button finishes the
 * activity; no data is loaded here.
 */
package movi.admin.gerencial;

import android.os.Bundle;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;

public class actPropostas extends ExtendedActivity {
    private Aplicacao app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_propostas);

        // The Aplicacao must exist before PanelTopo, which receives it.
        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        PanelTopo pnlTopo = new PanelTopo(this, "Propostas", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String mensagem) {
                finish();
            }
        };


    }
}
