/*
 * Binds each row of an ERPDataTable to a vehicle card in a RecyclerView, showing model, year,
 * chassis, plate, current km, next service and a photo. Photos come from the row's ARQUIVO_URL
 * through the Glide RequestManager passed in, with a generic motorcycle or car picture when that
 * column is null. Tapping a card hands its row to the public listener, which the caller must set
 * before the first tap.
 */
package movi.componentes.oficina;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;

public class adpVeiculosCliente extends RecyclerView.Adapter<adpVeiculosCliente.ViewHolder> {
    public Constantes.RowSelectedListener listener;
    public ERPDataTable dt;
    private Aplicacao app;
    private RequestManager glide;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView lblModelo;
        public TextView lblAnoModelo;
        public TextView lblChassi;
        public TextView lblPlaca;
        public TextView lblKmAtual;
        public TextView lblProximaRevisao;
        public ImageView imgVeiculo;
        public TextView btnSelecionar;
        public LinearLayout parent;
        public ViewHolder(View view) {
            super(view);
            lblModelo = (TextView) view.findViewById(R.id.lblModelo);
            lblAnoModelo = (TextView) view.findViewById(R.id.lblAnoModelo);
            lblChassi = (TextView) view.findViewById(R.id.lblChassi);
            lblPlaca = (TextView) view.findViewById(R.id.lblPlaca);
            lblKmAtual = (TextView) view.findViewById(R.id.lblKmAtual);
            lblProximaRevisao = (TextView) view.findViewById(R.id.lblProximaRevisao);
            imgVeiculo = (ImageView) view.findViewById(R.id.imgVeiculo);
            btnSelecionar = (TextView) view.findViewById(R.id.btnSelecionar);
            parent = (LinearLayout) view.findViewById(R.id.parent);
        }
    }

    /**
     * Only references are stored, so every bind and count reads the current contents of dt.
     */
    public adpVeiculosCliente(RequestManager glide, ERPDataTable dt, Aplicacao a) {
        this.dt = dt;
        this.app = a;
        this.glide = glide;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_veiculos_cliente_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos) {
        // The position indexes dt.Rows directly, so the row order in the table is the card order
        // and getItemCount must report the same size.
        final ERPDataTable.ERPDataRow r = dt.Rows.get(pos);
        if (app.ctx.getResources().getString(R.string.botao_acao_background_colorS).equals("#FFFFFF")) {   //Fundo dos botões de ação branco
            holder.btnSelecionar.setBackgroundResource(R.drawable.botao_acao_black);
            if (app.ctx.getResources().getString(R.string.botao_acao_text_colorS).equals("#000000"))
                holder.btnSelecionar.setTextColor(Color.parseColor("#FFFFFF"));
        }
        holder.lblModelo.setText(r.AsString("DES_MODELO"));
        holder.lblAnoModelo.setText(r.AsString("ANO_VEICULO"));
        holder.lblChassi.setText(r.AsString("CHASSI"));
        String placa=r.AsString("PLACA");
        // A plate made only of spaces becomes empty after stripping and shows SEM PLACA, as does
        // an empty plate. Any other plate is shown as stored, spaces included, because the label
        // reads PLACA again instead of the stripped copy: "ABC 1234" displays as "ABC 1234".
        if (!Utils.StringEmpty(placa))
            placa=placa.replace(" ", "");
            if (Utils.StringEmpty(placa))
                holder.lblPlaca.setText("SEM PLACA");
        else
            holder.lblPlaca.setText(r.AsString("PLACA"));
        holder.lblKmAtual.setText(r.AsString("KM_ATUAL_STR"));
        holder.lblProximaRevisao.setText(r.AsString("PROXIMA_REVISAO"));
        // The URL is loaded centre-cropped at 600x384, and the loading drawable, at the same size
        // and crop, serves as the thumbnail until the photo arrives.
        if (!r.IsNull("ARQUIVO_URL")) {
             RequestOptions options = new RequestOptions()
                .centerCrop()
                .override(600, 384);
            glide.load(r.AsString("ARQUIVO_URL"))
                .thumbnail(glide.load(R.drawable.loading).override(600, 384).centerCrop())
                .apply(options)
                .into(holder.imgVeiculo);
        } else {
            // Clearing first cancels any Glide load still pending for this recycled holder, so an
            // earlier row's photo cannot land over the generic picture set next.
            glide.clear(holder.imgVeiculo);

            // TipoConcessionaria "M" picks the motorcycle picture; any other value picks the car
            // one.
            if (app.ut.IsEqual(app.Configuracoes.TipoConcessionaria, "M"))
                holder.imgVeiculo.setImageResource(R.drawable.moto_generico);
            else
                holder.imgVeiculo.setImageResource(R.drawable.carro_generico);
        }
        // Each bind creates a new listener that captures this row, so a recycled card always
        // reports the row it currently shows. Taps that app.ValidClick rejects are dropped, and
        // accepted ones pass the row with an empty string.
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("rowselected"))
                   return;
                listener.onRowSelected(r, "");
            }
        });
    }

    @Override
    public int getItemCount() {
        return dt.Count();
    }
}
