/*
 * Hosts a vehicle lookup screen titled "Consulta de Veículo": it creates a BuscaFicha form and
 * puts its content view inside the gridContent layout. The top bar's close button finishes the
 * activity.
 */
package movi.admin.oficina;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;

public class actBuscaFicha extends ExtendedActivity {
    private Aplicacao app;
    private BuscaFicha buscaFicha;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_busca_ficha_form);
        app = new Aplicacao(actBuscaFicha.this, Geral.TModuloApp.Geral);
        PanelTopo topo = new PanelTopo(actBuscaFicha.this, "Consulta de Veículo", app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object param, String message) {
                finish();
            }
        };
        LinearLayout parentForm = (LinearLayout) findViewById(R.id.gridContent);
        // The form's content view fills the gridContent parent in both directions.
        buscaFicha = new BuscaFicha(app);
        parentForm.addView(buscaFicha.content,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
