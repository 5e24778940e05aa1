/*
 * Shows one list item per row of an ERPDataTable. Each item holds the row's NOME text and its CGC
 * value passed through a mask. The item count comes from the table and each position indexes
 * dt.Rows directly, so the two must stay in step. The holder also exposes foreground and
 * background layouts, which ContaItemTouchHelper uses when drawing swipes.
 */
package movi.admin.gerencial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.bdutils.ERPDataTable;

//Classe Adapter Personalizada
public class ContasAdapter extends RecyclerView.Adapter<ContasAdapter.ViewHolder> {
    /**
     * Public and read by position on every bind; any change to its rows must be followed by an
     * adapter notify call, or positions can point past the end of Rows.
     */
    public ERPDataTable dt;
    private Aplicacao app;

    public ContasAdapter(ERPDataTable aDT, Aplicacao app) {
        this.app = app;
        dt = aDT;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing attachToRoot false is required here, because RecyclerView attaches the item view
        // itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lay_contas_conectadas_item, parent, false);

        ViewHolder holder = new ViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ERPDataTable.ERPDataRow row = dt.Rows.get(position);

        holder.txtNome.setText(row.AsString("NOME"));
        // The mask passed to app.ut.Mascara has 18 characters, 14 of them '#' placeholders.
        holder.txtCNPJ.setText(app.ut.Mascara(row.AsString("CGC"), "##.###.###/####-##"));
    }

    @Override
    public int getItemCount() {
        return dt.Count();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder  {
        public TextView txtNome;
        public TextView txtCNPJ;
        public LinearLayout viewForeground;
        public RelativeLayout viewBackground;

        /**
         * Looks up each view once per holder, so binding only sets text; the ids must exist in
         * lay_contas_conectadas_item or the fields stay null.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            txtNome = itemView.findViewById(R.id.layContasConectadasItemtxtNome);
            txtCNPJ = itemView.findViewById(R.id.layContasConectadasItemtxtCNPJ);
            viewForeground = itemView.findViewById(R.id.layContasConectadasItemforeground);
            viewBackground = itemView.findViewById(R.id.layContasConectadasItembackground);
        }
    }
}
