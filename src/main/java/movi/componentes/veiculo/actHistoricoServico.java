/*
 * Hosts the workshop service history of one customer. onCreate reads the extras and builds the top
 * panel, whose close button finishes the activity. It then adds the FichaSeguimentoHistorico
 * content view, sized to fill, into gridContent.
 */
package movi.componentes.veiculo;

import android.os.Bundle;
import android.widget.RelativeLayout;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.oficina.FichaSeguimentoHistorico;

/**
 * A customer's workshop history (extras ID_CLIENTE_DMS, TIPO_SITUACAO_OS, TIPO_MODULO): hosts the
 * service-history page of the follow-up sheet, asked for every vehicle of the customer (no
 * chassis), each order naming its vehicle.
 */
public class actHistoricoServico extends ExtendedActivity {
    private Aplicacao app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_historico_servico);

        Bundle extras = getIntent().getExtras();
        app = new Aplicacao(this, Geral.TModuloApp.values()[extras.getInt("TIPO_MODULO")]);

        PanelTopo pnlTopo = new PanelTopo(this, "Histórico da Oficina", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String mensagem) {
                finish();
            }
        };

        // The customer comes from ID_CLIENTE_DMS and the order situation from TIPO_SITUACAO_OS.
        // The empty string and the final true are fixed values.
        FichaSeguimentoHistorico historico = new FichaSeguimentoHistorico(app, "", extras.getLong("ID_CLIENTE_DMS"), extras.getInt("TIPO_SITUACAO_OS"), true);
        ((RelativeLayout) findViewById(R.id.gridContent)).addView(historico.content,
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
}
