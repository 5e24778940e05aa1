package movi.componentes.bdutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter over ERPDataRows: each item inflates layoutId and shows, in the TextView
 * viewIds[i], the text of column colunas[i] (columns map to views by position). The adapter
 * works on the given list itself, so it follows later changes to it after notifyDataSetChanged.
 */
public class DataRowAdapter extends ArrayAdapter<ERPDataTable.ERPDataRow> {

    private final int layoutId;
    private final int[] viewIds;
    private final String[] colunas;

    public DataRowAdapter(Context ctx, ArrayList<ERPDataTable.ERPDataRow> rows, int layoutId, int[] viewIds, String[] colunas) {
        // The given list is the adapter's backing list as is.
        super(ctx, layoutId, rows);
        this.layoutId = layoutId;
        this.viewIds = viewIds;
        this.colunas = colunas;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused. Every mapped TextView is rewritten, and a null cell shows "",
        // so no text from an earlier row remains.
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);

        ERPDataTable.ERPDataRow row = getItem(position);
        // When the arrays differ in length, the extra ids or columns are ignored.
        int n = Math.min(viewIds.length, colunas.length);
        for (int i = 0; i < n; i++) {
            View v = view.findViewById(viewIds[i]);
            // An id that is missing from the layout, or is not a TextView, is skipped.
            if (v instanceof TextView) {
                String texto = row == null ? null : row.AsString(colunas[i]);
                ((TextView) v).setText(texto == null ? "" : texto);
            }
        }
        return view;
    }
}
