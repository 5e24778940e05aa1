/*
 * Adapter whose rows show TFiltro.Texto. onBindViewHolder sets a fresh click handler on every
 * bind, tied to that row's item. A click must pass app.ValidClick; it then hides the search
 * field's keyboard and runs the broadcast and the listener, either one, both or neither, depending
 * on what was set.
 */
package movi.componentes.objetos;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Utils;
import movi.componentes.classes.TFiltro;

/**
 * Single-choice list of SelRegistro. A tap reports the entry's original index (TFiltro.Indice), by
 * broadcast when broadcastName is set (extra "position", for host screens such as actSelRegistro)
 * and to listener as text.
 */
public class SelRegistroAdapter extends RecyclerView.Adapter<SelRegistroAdapter.ViewHolder> {

    public interface SelRegistroListener {
        void onSelected(String selecionado);
    }

    public SelRegistroListener listener;
    /**
     * A null list shows no rows.
     */
    public ArrayList<TFiltro> rows;

    private final Aplicacao app;
    private final EditText edtSearch;
    private final String broadcastName;

    public SelRegistroAdapter(ArrayList<TFiltro> rows, Aplicacao app, EditText edtSearch, String broadcastName) {
        this.rows = rows;
        this.app = app;
        this.edtSearch = edtSearch;
        this.broadcastName = broadcastName;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView lblTexto;

        ViewHolder(View v) {
            super(v);
            lblTexto = v.findViewById(R.id.laySelRegistroItemlblTexto);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_sel_registro_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final TFiltro item = rows.get(position);
        holder.lblTexto.setText(item.Texto);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("selregistroitem")) return;
                app.ut.HideKeyboardFromView(edtSearch);
                // The action is broadcastName with the app signature in front.
                if (!Utils.StringEmpty(broadcastName)) {
                    Intent intent = new Intent(Aplicacao.getAppSignature(app.ctx) + broadcastName);
                    // Sends item.Indice, which can differ from the adapter position when rows is a
                    // filtered subset.
                    intent.putExtra("position", item.Indice);
                    app.ctx.sendBroadcast(intent);
                }
                // The listener gets the same index, as text.
                if (listener != null) listener.onSelected(String.valueOf(item.Indice));
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }
}
