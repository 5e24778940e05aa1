/*
 * Shows the items of one chart group as a list. The title comes from the "TITULO" extra and the
 * group from the serializable "CONTENT" extra, cast to Geral.TGraficoConjunto. The header shows
 * the item count, and adpEstatisticaDetalhe draws each item with a Glide request manager taken
 * from app.ctx.
 */
package movi.admin.gerencial;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.PanelTopo;

public class actEstatisticaDetalhe extends ExtendedActivity {
    private Aplicacao app;
    private adpEstatisticaDetalhe adp;
    private Geral.TGraficoConjunto cj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_estatistica_detalhe);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        Bundle extras = getIntent().getExtras();
        PanelTopo pnlTopo = new PanelTopo(this, extras.getString("TITULO"), app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String mensagem) {
                finish();
            }
        };

        cj = (Geral.TGraficoConjunto) extras.getSerializable("CONTENT");

        TextView lblQuantidade = findViewById(R.id.layEstatisticaDetalhelblQuantidade);
        // The label uses the array length, so it matches the adapter's getItemCount, which reads
        // the same cj.Itens.
        lblQuantidade.setText("Quantidade " + cj.Itens.length);

        RecyclerView recyclerView = findViewById(R.id.layEstatisticaDetalherecycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets the same group object, which stays unchanged for the life of the
        // screen.
        adp = new adpEstatisticaDetalhe(Glide.with(app.ctx), cj, app);
        recyclerView.setAdapter(adp);
    }
}
