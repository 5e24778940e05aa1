/*
 * Lists past check-ins of a vehicle from an `ERPDataTable`, one card per row, each showing the
 * kind of record, completion date and time, mileage and user. Tapping a card opens `actCheckin`
 * for that row's ID as a result-returning activity.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.bdutils.ERPDataTable;

public class adpFichaSeguimentoChecklist extends RecyclerView.Adapter<adpFichaSeguimentoChecklist.ViewHolder>{
    private Aplicacao app;
    /**
     * Public so the owner can replace the table; `getItemCount` reads its `Count()`.
     */
    public ERPDataTable dt;

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public View parent;
        public ImageView image;
        public TextView lblTitulo;
        public TextView lblDataConclusao;
        public TextView lblKmAtual;
        public TextView lblNomeUsuario;

        public ViewHolder(View view){
            super(view);
            parent = view.findViewById(R.id.parent);
            image = view.findViewById(R.id.image);
            lblTitulo = view.findViewById(R.id.lblTitulo);
            lblDataConclusao = view.findViewById(R.id.lblDataConclusao);
            lblKmAtual = view.findViewById(R.id.lblKmAtual);
            lblNomeUsuario = view.findViewById(R.id.lblNomeUsuario);
        }
    }

    public adpFichaSeguimentoChecklist(Aplicacao app2, ERPDataTable dt){
        this.app = app2;
        this.dt = dt;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_ficha_seguimento_checklist_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Final so the click listener below opens the row of this bind and not of a later recycled
        // position.
        final ERPDataTable.ERPDataRow dr = dt.Rows.get(position);

        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a card starts `actCheckin`, which needs `app.ctx` to be an Activity
                // because of the cast below.
                if(!app.ValidClick("itemclick")) return;
                Intent intent = new Intent(app.ctx, actCheckin.class);
                // The module is passed as its ordinal and the check-in by the row's `ID` column;
                // the result comes back with request code 1004.
                intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                intent.putExtra("ID_CHECKIN", dr.AsLong("ID"));
                ((Activity) app.ctx).startActivityForResult(intent, 1004);
            }
        });

        // `ORCAMENTO` chooses between the quote icon and title and the checklist icon and title.
        if (dr.AsBoolean("ORCAMENTO")){
            holder.image.setImageResource(R.drawable.ic_orcamento_3_white);
            holder.lblTitulo.setText("Orçamento");
        }
        else{
            holder.image.setImageResource(R.drawable.ic_checklist_3_white);
            holder.lblTitulo.setText("Checklist");
        }
        // The completion time is converted to local time before it is formatted as day/month/year
        // hours:minutes.
        holder.lblDataConclusao.setText(app.ut.dateToString(app.ConverteHoraLocal(dr.AsDateTime("DTA_CONCLUSAO")), "dd/MM/yyyy HH:mm"));
        // `KM_ATUAL` is read as an Integer and unboxed, then shown with thousands separators and "
        // Km".
        holder.lblKmAtual.setText(app.ut.FormatThousandSeparator(dr.AsInteger("KM_ATUAL").intValue()) + " Km");
        holder.lblNomeUsuario.setText(dr.AsString("NOME_USUARIO"));
    }

    @Override
    public int getItemCount() {
        return dt.Count();
    }
}
