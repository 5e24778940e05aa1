/*
 * Builds a data grid inside a parent layout: a row of column headers above a RecyclerView of
 * ERPDataTable rows. Each sits in its own horizontal scroller, and the two scrollers keep each
 * other aligned. The constructor settles the grouping column, possibly from a saved per-screen
 * config. AlimentaDados then inflates the layout, wires a cxGridAdapter, selects the row matching
 * the focused values, replaces the parent's children and finally calls AlimentaColunas to add the
 * headers. Tapping a header sorts the table by that column. The navigator buttons collapse or
 * expand every group, and row touches are forwarded to the public listeners.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;

public class cxGrid {

    /**
     * Root of the inflated grid; it becomes the only child of parent.
     */
    public View content;

    /**
     * Optional listeners, read at touch time, so they may be assigned after construction.
     */
    public cxGridTouchListener TouchListener;
    public cxGridLongTouchListener LongTouchListener;

    private View navigator;
    private RelativeLayout parent;
    private RelativeLayout contentArea;
    private TextView edtContador;
    private View semRegistros;
    private RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * The header scroller and the list scroller mirror each other's horizontal offset through
     * onScrollChanged.
     */
    private CustomHorizontalScrollView scrollColunas;
    private CustomHorizontalScrollView scrollLista;
    /**
     * Header height and text inset are in dp and are converted when header cells are built.
     */
    private int alturaTitulo = 40;
    private int tituloFontSize = 15;
    private int borderLeft = 7;
    private String darkGray;

    private Aplicacao app;
    private ERPDataTable dt;
    private ArrayList<Geral.TColunaGrid> colunas;

    private String[] focusedColunas;
    private String[] focusedValores;
    private ArrayList<Geral.TColunaGrid> condicoes;
    private String nomeForm;
    private boolean mostrarTotal;

    /**
     * The current sort column and its direction; an empty name means no header has been tapped
     * yet.
     */
    private String SortedColumnName = "";
    private boolean SortedColumnAscending = true;

    private final String HOR_COLUNAS = "HOR_COLUNAS";
    private final String HOR_LISTA = "HOR_LISTA";

    /**
     * Holds one arrow per header cell, in column order, so index n matches both colunas.get(n) and
     * the cell's tag.
     */
    private ArrayList<ImageView> listArrows = new ArrayList<>();
    private double rowHeight = 50;

    public cxGrid(RelativeLayout parent, ERPDataTable dt, ArrayList<Geral.TColunaGrid> colunas, Aplicacao app, String[] focusedColunas, String[] focusedValores,
                  ArrayList<Geral.TColunaGrid> condicoes, String ColunaGroup, String nomeForm, boolean mostrarTotal, double rowHeight) {
        this.parent = parent;
        this.dt = dt;
        this.colunas = colunas;
        this.app = app;
        this.focusedColunas = focusedColunas;
        this.focusedValores = focusedValores;
        this.condicoes = condicoes;
        this.nomeForm = nomeForm;
        this.mostrarTotal = mostrarTotal;
        // A rowHeight of zero or less keeps the 50 default.
        if (rowHeight > 0)
            this.rowHeight = rowHeight;

        darkGray = "#a9a9a9";

        // The saved config is looked up only when a form name is given; otherwise the caller's
        // ColunaGroup is used as is.
        if (!Utils.StringEmpty(nomeForm)) {
            //Verifica a coluna agrupada
            SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
            DBLocalOperacoes dbOperacoes = new DBLocalOperacoes(db);

            // Single quotes in the form name are doubled so the SQL literal stays well formed. The
            // lookup key is the form name with gridConfig appended, so CLIENTES is looked up as
            // CLIENTESgridConfig.
            String json = dbOperacoes.ExecutaSQLString("select CONFIGURACAO from GER_DEFAULT where NOME_TELA = '" + nomeForm.replace("'", "''") + "gridConfig'");

            if (!Utils.StringEmpty(json)) {
                Geral.TConfigGrid config = new Geral.TConfigGrid();
                // If parsing throws, the exception is swallowed and config stays the freshly
                // created default instance.
                try {
                    config = app.ut.FromJson(json, config.getClass());
                } catch (Exception e) {
                }

                // An empty ColunaGroupBy keeps the caller's grouping. The value
                // GRID-coluna_sem_agrupamento clears grouping, and any other value replaces the
                // caller's choice.
                if (!Utils.StringEmpty(config.ColunaGroupBy)) {
                    if (config.ColunaGroupBy.equals("GRID-coluna_sem_agrupamento"))
                        ColunaGroup = "";
                    else
                        ColunaGroup = config.ColunaGroupBy;
                }
            }
        }

        // Grouping is set before AlimentaDados because the focus search there walks the table by
        // grouped position.
        this.dt.setGroupColumn(ColunaGroup);

        AlimentaDados();
    }

    private void AlimentaDados() {
        // app.ctx must be an Activity, since its layout inflater is used here.
        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_cxgrid, null);
        contentArea = (RelativeLayout) content.findViewById(R.id.contentArea);

        final String HOR_COLUNAS = "HOR_COLUNAS";
        final String HOR_LISTA = "HOR_LISTA";

        scrollColunas = new CustomHorizontalScrollView(app.ctx);
        scrollColunas.setHorizontalScrollBarEnabled(false);
        scrollColunas.setTag(HOR_COLUNAS);
        // The fixed id lets the list scroller be laid out BELOW the header scroller.
        scrollColunas.setId(R.id.horizontalScrollNomeConsultor);
        RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentArea.addView(scrollColunas, scrollParam);

        listView = new RecyclerView(app.ctx);
        listView.setHasFixedSize(true);
        listView.setItemViewCacheSize(20);

        mLayoutManager = new LinearLayoutManager(app.ctx);
        listView.setLayoutManager(mLayoutManager);

        scrollLista = new CustomHorizontalScrollView(app.ctx);
        scrollLista.setHorizontalScrollBarEnabled(false);
        scrollLista.setTag(HOR_LISTA);
        RelativeLayout.LayoutParams scrollParam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollLista.addView(listView, scrollParam2);
        RelativeLayout.LayoutParams scrollParam3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        scrollParam3.addRule(RelativeLayout.BELOW, scrollColunas.getId());
        contentArea.addView(scrollLista, scrollParam3);

        // These wrappers forward to the public listeners only when they are non-null, reading them
        // at each touch.
        cxGridAdapter adapter = new cxGridAdapter(dt, app, colunas, condicoes, nomeForm, rowHeight);
        adapter.TouchListener = new cxGridTouchListener() {
            @Override
            public void onTouched(int positionRow, ERPDataTable.ERPDataRow row) {
                if (TouchListener != null)
                    TouchListener.onTouched(positionRow, row);
            }
        };
        adapter.LongTouchListener = new cxGridLongTouchListener() {
            @Override
            public void onLongTouched(int positionRow, ERPDataTable.ERPDataRow row) {
                if (LongTouchListener != null)
                    LongTouchListener.onLongTouched(positionRow, row);
            }
        };
        listView.setAdapter(adapter);

        // Walks the grouped positions, skipping headers, and looks for the first row whose values
        // equal focusedValores column by column. The inner loop stops at the first mismatch, so ok
        // reaches focusedColunas.length only on a full match. For example, columns {ID, TIPO} with
        // values {7, A} select the first row with ID 7 and TIPO A. focusedValores needs at least
        // as many entries as focusedColunas.
        if (focusedColunas != null && focusedColunas.length > 0 && dt.Count() > 0) {
            //Desce o cursor automaticamente para o registro em foco
            for (int i = 0; i < dt.getGroupedCount(); i++) {
                ERPDataTable.ItemAtPosition itemAtPosition = dt.getItemAtPosition(i);

                if (!itemAtPosition.IsHeader) {
                    int j = -1;
                    int ok = 0;
                    for (String s : focusedColunas) {
                        j++;
                        if (app.ut.IsEqual(itemAtPosition.row.AsString(s), focusedValores[j]))
                            ok++;
                        else
                            break;
                    }

                    if (ok == focusedColunas.length) {
                        // Scrolls to the matching position, marks the row as selected in the
                        // adapter, then redraws so the highlight appears.
                        mLayoutManager.scrollToPosition(i);

                        adapter.selectedRow = itemAtPosition.row;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        semRegistros = content.findViewById(R.id.semRegistros);

        if (dt.Count() > 0)
            semRegistros.setVisibility(View.GONE);
        else
            semRegistros.setVisibility(View.VISIBLE);

        // Clearing parent first means building another grid on the same parent replaces the old
        // one.
        parent.removeAllViews();
        parent.addView(content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        content.findViewById(R.id.layNavigatorimgGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("imggroup"))
                    return;

                GroupExpandData(true);
            }
        });

        content.findViewById(R.id.layNavigatorimgExpand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("imgexpand"))
                    return;

                GroupExpandData(false);
            }
        });

        edtContador = (TextView) content.findViewById(R.id.layNavigatoredtContador);
        // Shows dt.Count() with thousand separators.
        edtContador.setText("Quantidade: " + app.ut.FormatThousandSeparator(dt.Count()));

        navigator = content.findViewById(R.id.navigator);

        if (mostrarTotal)
            navigator.setVisibility(View.VISIBLE);
        else
            navigator.setVisibility(View.GONE);

        // Headers are added last, after content is attached to parent.
        AlimentaColunas();
    }

    /**
     * Does nothing when no column is grouped. Otherwise it sets every group's Expanded flag to the
     * opposite of Group, so true collapses all groups and false expands them, then redraws the
     * whole list.
     */
    private void GroupExpandData(boolean Group) {
        if (Utils.StringEmpty(dt.getGroupedColumn()))
            return;

        for (String key : dt.groupedRows.keySet()) {
            dt.groupedRows.get(key).Expanded = !Group;
        }

        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Builds one header cell. Inside the inflated header layout sits a tappable vertical
     * LinearLayout that holds the title with a 1 dp right separator and, below them, a 1 dp bottom
     * line. The cell's arrow is added to listArrows, and the column index is stored as the tag the
     * click handler reads back.
     */
    private View getLayoutColuna(int coluna, String Titulo, int Largura, int Altura, String CorPrincipal, String CorSecundaria, boolean LetraNegrita, int FonteTamanho, boolean AlinharDireita) {
        View layButton = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_cxgrid_cell_header, null);
        ImageView img = (ImageView) layButton.findViewById(R.id.imgArrow);
        img.setVisibility(View.GONE);
        listArrows.add(img);

        LinearLayout btnLinha = new LinearLayout(app.ctx);
        btnLinha.setTag(coluna);

        btnLinha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty table is not sorted and its arrows are left unchanged.
                if (dt.Count() == 0)
                    return;

                int n = (int) view.getTag();

                // Shows only the tapped column's arrow and hides all the others.
                int i = -1;
                for (ImageView item : listArrows) {
                    i++;

                    if (i != n)
                        item.setVisibility(View.GONE);
                    else
                        item.setVisibility(View.VISIBLE);
                }

                Geral.TColunaGrid c = colunas.get(n);

                // The direction toggles only when the same column is tapped again; a first sort or
                // a different column starts ascending. For example, tapping NOME, NOME, VALOR
                // gives ascending, descending, ascending.
                if (Utils.StringEmpty(SortedColumnName))
                    SortedColumnAscending = true;
                else if (SortedColumnName.equals(c.FieldName))
                    SortedColumnAscending = !SortedColumnAscending;
                else
                    SortedColumnAscending = true;

                SortedColumnName = c.FieldName;

                // The arrow rotates to 90 degrees for ascending or 270 for descending, animated
                // over 150 ms.
                if (SortedColumnAscending)
                    listArrows.get(n).animate().rotation(90f).setDuration(150);
                else
                    listArrows.get(n).animate().rotation(270f).setDuration(150);

                Geral.TColuna co = new Geral.TColuna();
                co.Nome = SortedColumnName;
                co.OrdenacaoAscendente = SortedColumnAscending;

                // Only the tapped column is passed as the sort key, and the whole list is then
                // redrawn.
                dt.SortColumnName(new Geral.TColuna[]{co});

                listView.getAdapter().notifyDataSetChanged();
            }
        });

        btnLinha.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                app.ut.ToqueFeedback();

                // Returning false leaves the long press unconsumed; it only gives touch feedback.
                return false;
            }
        });

        btnLinha.setOrientation(LinearLayout.VERTICAL);
        btnLinha.setBackgroundColor(Color.parseColor(CorSecundaria));

        // Sizes are in dp and converted with UnitDPtoInt. The 1 dp border comes off the text row
        // height so that the row and the bottom line together total Altura: Altura 40 gives a 39
        // dp text row plus a 1 dp line.
        int AlturaBordas = 1;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(app.ut.UnitDPtoInt(Largura), app.ut.UnitDPtoInt(Altura - AlturaBordas));

        LinearLayout linearTexto = new LinearLayout(app.ctx);
        linearTexto.setOrientation(LinearLayout.HORIZONTAL);

        // The text width is the column width minus the separator and the borderLeft inset. For a
        // 100 dp column that is UnitDPtoInt(99) minus UnitDPtoInt(7), about 92 dp.
        int larguraTextbox = app.ut.UnitDPtoInt(Largura - AlturaBordas) - app.ut.UnitDPtoInt(borderLeft);

        LinearLayout.LayoutParams paramTexto = new LinearLayout.LayoutParams(larguraTextbox, LinearLayout.LayoutParams.MATCH_PARENT);

        TextView textbox = new TextView(app.ctx);
        textbox.setText(Titulo);
        textbox.setTextColor(Color.parseColor(CorPrincipal));
        if (LetraNegrita)
            app.FonteBold(textbox, FonteTamanho);
        else
            app.FonteNormal(textbox, FonteTamanho);

        textbox.setGravity(Gravity.CENTER_VERTICAL);
        textbox.setEllipsize(TextUtils.TruncateAt.END);
        textbox.setMaxLines(2);

        // The inset margin goes on the same side the text aligns to.
        if (AlinharDireita) {
            paramTexto.setMargins(0, 0, app.ut.UnitDPtoInt(borderLeft), 0);
            textbox.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            paramTexto.setMargins(app.ut.UnitDPtoInt(borderLeft), 0, 0, 0);
            textbox.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        linearTexto.addView(textbox, paramTexto);

        LinearLayout.LayoutParams paramSeparador = new LinearLayout.LayoutParams(app.ut.UnitDPtoInt(AlturaBordas), app.ut.UnitDPtoInt(Altura - AlturaBordas));
        LinearLayout linearSeparador = new LinearLayout(app.ctx);
        linearSeparador.setBackgroundColor(Color.parseColor(darkGray));
        linearTexto.addView(linearSeparador, paramSeparador);

        btnLinha.addView(linearTexto, param);

        LinearLayout.LayoutParams paramLinha = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, app.ut.UnitDPtoInt(AlturaBordas));
        LinearLayout linearLinha = new LinearLayout(app.ctx);
        linearLinha.setBackgroundColor(Color.parseColor(darkGray));
        btnLinha.addView(linearLinha, paramLinha);

        LinearLayout l = (LinearLayout) layButton.findViewById(R.id.content);
        l.addView(btnLinha);

        return layButton;
    }

    private void AlimentaColunas() {
        TableRow linhaSuperior = new TableRow(app.ctx);
        int i = -1;
        for (Geral.TColunaGrid t : colunas) {
            i++;
            // Every header cell uses the same fixed colours, bold font and height. Index i ties
            // each cell to its colunas entry for sorting.
            linhaSuperior.addView(getLayoutColuna(i, t.Caption, (int) t.Largura, alturaTitulo, "#ffffff", "#3c5a99", true, tituloFontSize, false));
        }

        scrollColunas.addView(linhaSuperior, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void AlimentaLinhas() {
    }

    private class CustomHorizontalScrollView extends HorizontalScrollView {

        public CustomHorizontalScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Whichever scroller moved pushes its x offset onto the other, with vertical offset
            // fixed at 0, so headers and rows stay aligned. Scrolling the other view to an offset
            // it already has causes no further change, so the echo stops there.
            if (((String) this.getTag()).equalsIgnoreCase(HOR_COLUNAS)) {
                scrollLista.scrollTo(l, 0);
            } else {
                scrollColunas.scrollTo(l, 0);
            }
        }
    }

    /**
     * Receives a row tap with the position and data row supplied by the adapter.
     */
    public interface cxGridTouchListener {
        void onTouched(int positionRow, ERPDataTable.ERPDataRow row);
    }

    /**
     * Receives a row long press with the position and data row supplied by the adapter.
     */
    public interface cxGridLongTouchListener {
        void onLongTouched(int positionRow, ERPDataTable.ERPDataRow row);
    }
}
