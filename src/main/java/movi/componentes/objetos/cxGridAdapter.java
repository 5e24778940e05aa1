/*
 * Builds and binds the rows of a RecyclerView over an ERPDataTable's grouped view, where each
 * position is either a group header or a data row. getItemViewType picks the holder layout from
 * dt.getItemAtPosition. onCreateViewHolder builds either a header strip or one cell per column,
 * sized like the column headers. onBindViewHolder fills each cell's text through Formata and its
 * colour from condicoes or the column. The selection lives in selectedRow and a group's open state
 * in dt.groupedRows; a tap changes either one and calls notifyDataSetChanged, so every visible row
 * is rebound from dt.
 */
package movi.componentes.objetos;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import componentes.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;

/**
 * Rows of cxGrid over the table's grouped view: a group header (tap collapses or expands the
 * group) or a data row with one cell per column, as wide as its header. A tap selects the row and
 * reports it to TouchListener; a long press reports it to LongTouchListener.
 */
public class cxGridAdapter extends RecyclerView.Adapter<cxGridAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType. onBindViewHolder relies on a TIPO_GRUPO holder
     * having one cell and a TIPO_LINHA holder having one cell per column.
     */
    private static final int TIPO_LINHA = 0, TIPO_GRUPO = 1;
    /**
     * Horizontal padding of each cell, in dp, converted with UnitDPtoInt in novaCelula.
     */
    private static final int MARGEM_TEXTO = 7;

    public cxGrid.cxGridTouchListener TouchListener;
    public cxGrid.cxGridLongTouchListener LongTouchListener;
    /**
     * Compared by reference in onBindViewHolder, so only this same row object is highlighted. A
     * tap sets it, and since it is public it can also be read or set from outside.
     */
    public ERPDataTable.ERPDataRow selectedRow;

    private final ERPDataTable dt;
    private final Aplicacao app;
    private final ArrayList<Geral.TColunaGrid> colunas;
    private final ArrayList<Geral.TColunaGrid> condicoes;
    private final int alturaLinha;
    /**
     * Sum of each column's converted width, added up in the constructor; every row and every
     * header strip take this width. It is not final only because it is accumulated.
     */
    private int larguraTotal;
    private final int corTexto, corSeparador, corSelecionada, corGrupo;

    /** nomeForm is the key of the saved grid settings; cxGrid reads them, rows only follow colunas. */
    public cxGridAdapter(ERPDataTable dt, Aplicacao app, ArrayList<Geral.TColunaGrid> colunas, ArrayList<Geral.TColunaGrid> condicoes, String nomeForm, double rowHeight) {
        this.dt = dt;
        this.app = app;
        this.colunas = colunas;
        this.condicoes = condicoes;
        // rowHeight is cut to int before conversion, so 32.7 becomes 32.
        this.alturaLinha = app.ut.UnitDPtoInt((int) rowHeight);
        // Each width is converted separately and then summed. With columns of 80 and 120 the total
        // is UnitDPtoInt(80) + UnitDPtoInt(120), which matches the sum of the cell-plus-separator
        // widths built later.
        for (Geral.TColunaGrid c : colunas)
            larguraTotal += app.ut.UnitDPtoInt((int) c.Largura);
        corTexto = ContextCompat.getColor(app.ctx, R.color.textoPrimario);
        corSeparador = ContextCompat.getColor(app.ctx, R.color.grid_separador);
        corSelecionada = ContextCompat.getColor(app.ctx, R.color.grid_linha_selecionada);
        corGrupo = ContextCompat.getColor(app.ctx, R.color.grid_grupo_fundo);
    }

    /**
     * Holds the outer item and the horizontal line inside it. celulas lists the text cells in
     * column order, so index i is column i; a group holder has only index 0.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout linha;
        final ArrayList<TextView> celulas = new ArrayList<>();

        ViewHolder(LinearLayout v, LinearLayout linha) {
            super(v);
            this.linha = linha;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This choice decides which holder is created, and so how many cells onBindViewHolder will
        // find.
        return dt.getItemAtPosition(position).IsHeader ? TIPO_GRUPO : TIPO_LINHA;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One dp in pixels, used for the bottom line and for the column separators.
        int um = app.ut.UnitDPtoInt(1);
        LinearLayout item = new LinearLayout(app.ctx);
        item.setOrientation(LinearLayout.VERTICAL);
        // The item is a vertical stack of the cell line (alturaLinha - um) and a bottom line (um).
        // With 40 and 1 this gives a 39-pixel line plus a 1-pixel separator, 40 in all, which is
        // the height the item declares.
        item.setLayoutParams(new RecyclerView.LayoutParams(larguraTotal, alturaLinha));

        LinearLayout linha = new LinearLayout(app.ctx);
        linha.setOrientation(LinearLayout.HORIZONTAL);
        item.addView(linha, new LinearLayout.LayoutParams(larguraTotal, alturaLinha - um));
        View base = new View(app.ctx);
        base.setBackgroundColor(corSeparador);
        item.addView(base, new LinearLayout.LayoutParams(larguraTotal, um));

        ViewHolder holder = new ViewHolder(item, linha);
        if (viewType == TIPO_GRUPO) {
            linha.setBackgroundColor(corGrupo);
            TextView lbl = novaCelula(false);
            app.FonteBold(lbl, 15);
            // A group header spans the full width in one bold cell, with no separators.
            linha.addView(lbl, new LinearLayout.LayoutParams(larguraTotal, ViewGroup.LayoutParams.MATCH_PARENT));
            holder.celulas.add(lbl);
            return holder;
        }
        for (Geral.TColunaGrid c : colunas) {
            // Numbers and currency are right-aligned; every other format, and a null Formato, is
            // left-aligned.
            boolean direita = c.Formato == Geral.TTipoFormatoDado.NUMERO || c.Formato == Geral.TTipoFormatoDado.MOEDA;
            TextView lbl = novaCelula(direita);
            if (c.TextBold)
                app.FonteBold(lbl, 15);
            else
                app.FonteNormal(lbl, 15);
            // Same width as the column header: the cell, then a 1 dp separator.
            linha.addView(lbl, new LinearLayout.LayoutParams(app.ut.UnitDPtoInt((int) c.Largura) - um, ViewGroup.LayoutParams.MATCH_PARENT));
            // A separator follows each cell, so the last column also ends with a line. If 100 dp
            // converts to 200 and 1 dp to 2, the cell gets 198 and the separator 2, which adds up
            // to the header's 200.
            View sep = new View(app.ctx);
            sep.setBackgroundColor(corSeparador);
            linha.addView(sep, new LinearLayout.LayoutParams(um, ViewGroup.LayoutParams.MATCH_PARENT));
            holder.celulas.add(lbl);
        }
        return holder;
    }

    private TextView novaCelula(boolean direita) {
        TextView lbl = new TextView(app.ctx);
        int margem = app.ut.UnitDPtoInt(MARGEM_TEXTO);
        lbl.setPadding(margem, 0, margem, 0);
        // Text is centred vertically and aligned left or right; text longer than two lines is cut
        // with an ellipsis.
        lbl.setGravity(Gravity.CENTER_VERTICAL | (direita ? Gravity.RIGHT : Gravity.LEFT));
        lbl.setEllipsize(TextUtils.TruncateAt.END);
        lbl.setMaxLines(2);
        lbl.setTextColor(corTexto);
        return lbl;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ERPDataTable.ItemAtPosition item = dt.getItemAtPosition(position);
        final ERPDataTable.ERPDataRow row = item.row;

        if (item.IsHeader) {
            // A null group value is looked up, and shown, as the empty string.
            final String chave = row.AsString(dt.getGroupedColumn()) == null ? "" : row.AsString(dt.getGroupedColumn());
            final ERPDataTable.TGrupo grupo = dt.groupedRows.get(chave);
            // The arrow shows the group's state; a key missing from groupedRows is shown as
            // collapsed.
            holder.celulas.get(0).setText((grupo != null && grupo.Expanded ? "▼  " : "►  ") + chave);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a header whose key has no group does nothing.
                    if (grupo == null) return;
                    grupo.Expanded = !grupo.Expanded;
                    // Rebinding the whole list makes RecyclerView ask dt again for the count and
                    // for the item at each position after the group opens or closes.
                    notifyDataSetChanged();
                }
            });
            return;
        }

        // A condition paints the whole row when its column holds the condition's value.
        Integer corCondicao = null;
        if (condicoes != null) {
            // Conditions are checked in list order. The first one whose value equals the row's
            // text and that has a colour wins; a null condicoes list skips this step.
            for (Geral.TColunaGrid c : condicoes) {
                if (c.Condicao != null && c.Condicao.equals(row.AsString(c.FieldName)) && !Utils.StringEmpty(c.TextColor)) {
                    // Color.parseColor reads forms such as "#RRGGBB" and throws
                    // IllegalArgumentException for text it cannot read.
                    corCondicao = Color.parseColor(c.TextColor);
                    break;
                }
            }
        }

        // Every cell's colour is set on each bind because holders are reused; without the else
        // branches, a recycled cell would keep the previous row's colour. The priority is the
        // condition colour, then the column colour, then the default text colour.
        for (int i = 0; i < colunas.size(); i++) {
            Geral.TColunaGrid c = colunas.get(i);
            TextView lbl = holder.celulas.get(i);
            lbl.setText(Formata(row, c));
            if (corCondicao != null)
                lbl.setTextColor(corCondicao);
            else if (!Utils.StringEmpty(c.TextColor))
                lbl.setTextColor(Color.parseColor(c.TextColor));
            else
                lbl.setTextColor(corTexto);
        }

        // The background is also reset on every bind, for the same reuse reason; only the selected
        // row gets corSelecionada.
        holder.linha.setBackgroundColor(row == selectedRow ? corSelecionada : Color.WHITE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that app.ValidClick rejects under the key "cxgridlinha" are dropped before
                // the selection changes.
                if (!app.ValidClick("cxgridlinha", 300)) return;
                selectedRow = row;
                // Rebinds all rows so the previously selected one loses its highlight.
                notifyDataSetChanged();
                // The position is read at tap time, not captured at bind time, so it reflects any
                // moves made since binding.
                if (TouchListener != null)
                    TouchListener.onTouched(holder.getBindingAdapterPosition(), row);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (LongTouchListener != null)
                    LongTouchListener.onLongTouched(holder.getBindingAdapterPosition(), row);
                // Returning false when no listener is set leaves the long press unconsumed.
                return LongTouchListener != null;
            }
        });
    }

    /** The cell's text in the column's format; an empty cell shows nothing. */
    private String Formata(ERPDataTable.ERPDataRow row, Geral.TColunaGrid c) {
        // The null check comes first, so no format is tried on an absent value.
        if (row.IsNull(c.FieldName)) return "";
        // A null format falls through the switch to the default branch and shows the raw text.
        Geral.TTipoFormatoDado formato = c.Formato == null ? Geral.TTipoFormatoDado.TEXTO : c.Formato;
        try {
            switch (formato) {
                case NUMERO:
                    // pt-BR symbols use '.' for grouping and ',' for decimals, and the pattern
                    // keeps at most two decimals without trailing zeros. For example, 1234.5 gives
                    // "1.234,5" and 3 gives "3".
                    return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(new Locale("pt", "BR"))).format(Utils.AsFloat(row.AsString(c.FieldName)));
                case MOEDA:
                    return Utils.FormatCurrency(Utils.AsFloat(row.AsString(c.FieldName)));
                case BOOLEANO:
                    return row.AsBoolean(c.FieldName) ? "Sim" : "Não";
                case DATA:
                    // An empty FormatoData falls back to day/month/year.
                    return row.AsStringFromLocalDate(c.FieldName, Utils.StringEmpty(c.FormatoData) ? "dd/MM/yyyy" : c.FormatoData, false);
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            // A value that does not read in the column's format is shown as it is.
        }
        return row.AsString(c.FieldName);
    }

    @Override
    public int getItemCount() {
        // The count comes from dt's grouped view, the same source that getItemAtPosition indexes.
        return dt.getGroupedCount();
    }
}
