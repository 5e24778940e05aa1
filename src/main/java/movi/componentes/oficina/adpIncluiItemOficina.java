/*
 * Shows workshop stock items (part, service or kit) from an `ERPDataTable` for the user to choose
 * from. The `TIPO` column picks the icons and how the price is worked out; the `DISPONIVEL` column
 * sets the availability text and the colour of the edition code. A tap passes the row to
 * `listener`, which must be assigned before the user can click.
 */
package movi.componentes.oficina;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.bdutils.ERPDataTable;

public class adpIncluiItemOficina extends RecyclerView.Adapter<adpIncluiItemOficina.ViewHolder>{
    public ERPDataTable dt;
    /**
     * Public and not set by the constructor; the owner must assign it, because every click calls
     * it.
     */
    public Constantes.RowSelectedListener listener;
    private Aplicacao app;

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView imgTipoImagem;
        public ImageView imgInfo;
        public TextView lblEdicao;
        public TextView lblDescricao;
        public TextView lblPreco;
        public TextView lblDisponivel;
        public View parent;
        public LinearLayout slSubstituido;

        public ViewHolder(View view){
            super(view);
            imgTipoImagem = view.findViewById(R.id.imgTipoImagem);
            imgInfo = view.findViewById(R.id.imgInfo);
            lblEdicao = view.findViewById(R.id.lblEdicao);
            lblDescricao = view.findViewById(R.id.lblDescricao);
            lblPreco = view.findViewById(R.id.lblPreco);
            lblDisponivel = view.findViewById(R.id.lblDisponivel);
            parent = view.findViewById(R.id.parent);
            slSubstituido = view.findViewById(R.id.slSubstituido);
        }
    }

    public adpIncluiItemOficina(Aplicacao app2, ERPDataTable dt){
        this.app = app2;
        this.dt = dt;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_inclui_item_oficina_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Final so each card's click passes the row it was bound with.
        final ERPDataTable.ERPDataRow row = dt.get(position);

        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("rowselected")) return;
                // Sends the whole data row with an empty message; the receiver decides what
                // selecting it means.
                listener.onRowSelected(row, "");
            }
        });

        // Parts and kits show the unit price as it is.
        if(row.AsString("TIPO").equals("P")) {
            holder.imgTipoImagem.setImageResource(R.drawable.ic_motor_white_3);
            holder.imgInfo.setImageResource(R.drawable.ic_info_2_white);
            holder.lblPreco.setText(app.ut.FormatCurrency(row.AsFloat("PRECO")));
        }

        if(row.AsString("TIPO").equals("S")) {
            holder.imgTipoImagem.setImageResource(R.drawable.ic_build_white);
            holder.imgInfo.setImageResource(R.drawable.ic_clock_2_white);
            // For services, the price is multiplied by `DISPONIVEL`; for example, a rate of 80 and
            // 1.5 available shows as 120.
            holder.lblPreco.setText(app.ut.FormatCurrency(row.AsFloat("PRECO") * row.AsFloat("DISPONIVEL")));
        }

        if(row.AsString("TIPO").equals("K")) {
            holder.imgTipoImagem.setImageResource(R.drawable.ic_box_white);
            holder.imgInfo.setImageResource(R.drawable.ic_info_2_white);
            holder.lblPreco.setText(app.ut.FormatCurrency(row.AsFloat("PRECO")));
        }

        holder.lblDescricao.setText(row.AsString("DES_ITEM_ESTOQUE"));
        // Availability is formatted like money, so fractional quantities such as service hours
        // keep their decimals.
        holder.lblDisponivel.setText(app.ut.FormatCurrency(row.AsFloat("DISPONIVEL")));
        // Takes `ITEM_EDICAO` with `ITEM_ESTOQUE_PUB` as the fallback in `Coalesce`, then trims
        // the result.
        holder.lblEdicao.setText(app.ut.Coalesce(new String[]{row.AsString("ITEM_EDICAO"), row.AsString("ITEM_ESTOQUE_PUB")}).trim());

        // Green means some stock is available. Zero or negative availability turns the code pink.
        if (row.AsFloat("DISPONIVEL") > 0) {
            holder.lblEdicao.setTextColor(Color.parseColor("#00D854"));
        } else {
            holder.lblEdicao.setTextColor(Color.parseColor("#f3929a"));
        }

        // The substitution banner shows whenever the substitute-item column has a value.
        if (!row.IsNull("ITEM_ESTOQUE_SUBSTITUTO")) {
            holder.slSubstituido.setVisibility(View.VISIBLE);
        } else {
            holder.slSubstituido.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return dt.Count();
    }
}
