/*
 * Draws a horizontal bar chart into a GridLayout from an ERPDataTable. AlimentaDados must run
 * first. It clears the grid and settles the category list, then keeps the rows that pass the date
 * range, the filters and the exceptions. For each kept row it sums a count or a column per
 * category and stores one TGraficoItem. DesenhaGrafico then lays out the title, department
 * headers, labels and values, and ConcluiDesenho adds bars scaled to MaiorValor plus invisible
 * clickable overlays. Tapping a row gathers that category's items on a worker thread, then on the
 * main thread either calls customEvent or opens actEstatisticaDetalhe.
 */
package movi.admin.gerencial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;

public class GraficoHorizontal {
    public interface GraficoHorizontalCustomTouchListener{
        void onTouched(Geral.TGraficoConjunto graficoConjunto);
    }

    /**
     * Filled by AlimentaDados with one entry per accepted row, cleared by LimparValores, and read
     * from the worker thread started in Tap_Tapped.
     */
    private ArrayList<Geral.TGraficoItem> items = new ArrayList<>();
    private Handler handler;
    /**
     * Same index order as categories; each entry gives both the length of the bar and the number
     * shown beside it.
     */
    private int[] totals;
    private ArrayList<String> categories;
    private String[] filterColumns, filterValues;
    private String title;
    private Geral.TGraficoConjunto chartSet;
    /**
     * Shared between the worker thread and the posted main-thread runnable; it holds the number of
     * items in the tapped category.
     */
    private int count;
    private Aplicacao app;
    private String sumColumn;
    private View progress;
    private GridLayout areaGrafico;

    /**
     * Computed from quantidades, not from totals, then raised by 10% in DesenhaGrafico and used as
     * the weight sum of every bar.
     */
    public int MaiorValor;
    public GraficoHorizontalCustomTouchListener customEvent;
    /**
     * When true, every category must contain a "|": the text before it is the department heading
     * and the text after it is the label.
     */
    private boolean agruparTitulos = false;

    public GraficoHorizontal(GridLayout viewArea, Aplicacao app, View progress, boolean agrupaTitulos){
        areaGrafico = viewArea;
        this.app = app;
        this.progress = progress;
        agruparTitulos = agrupaTitulos;
    }

    /**
     * Scans items twice, first to count the matches for category tag and then to fill an array of
     * exactly that size, and hands the result to the main looper.
     */
    private void Tap_Tapped(int tag) {
        if(progress != null){
            progress.setVisibility(View.VISIBLE);
        }
        count = 0;
        chartSet = new Geral.TGraficoConjunto();
        handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Geral.TGraficoItem item : items) {
                    if (Utils.StringEquals(item.Categoria, categories.get(tag))) {
                        count++;
                    }
                }

                if (count > 0) {
                    chartSet.Itens = new Geral.TGraficoItem[count];

                    int index = -1;
                    for (Geral.TGraficoItem item : items) {
                        if (Utils.StringEquals(item.Categoria, categories.get(tag))) {
                            index++;
                            chartSet.Itens[index] = item;
                        }
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // app.ctx must be an Activity; if it is finishing, the runnable returns at
                        // once and leaves the progress view as it is.
                        if(((Activity) app.ctx).isFinishing())
                            return;

                        if(progress != null){
                            progress.setVisibility(View.GONE);
                        }

                        if (count == 0) {
                            app.ut.MensagemAviso("Não existem dados para mergulho.");
                        } else {
                            if(customEvent != null){
                                customEvent.onTouched(chartSet);
                            }else{
                                Intent intent = new Intent(app.ctx, actEstatisticaDetalhe.class);
                                intent.putExtra("TITULO", categories.get(tag));
                                intent.putExtra("CONTENT", chartSet);

                                ((Activity) app.ctx).startActivityForResult(intent, 1004);
                            }
                        }
                    }
                });

            }
        }).start();
    }

    public void AlimentaDados(ERPDataTable aDT, Date aDataInicio, Date aDataFinal, String aColunaData
            , String aColuna, ArrayList<String> arrCategorias, String[] aColunasDetalhe, String aTitulo
            , String[] colunasFiltro, String[] valoresFiltro, String aColunaLegenda, Geral.TMontaUrlTipo aMontaUrlTipo,
                              String[] excecoes, String sumirColuna) {

        // Removes every view from the grid and every stored item, so a new call never adds to an
        // earlier chart.
        LimparValores();
        title = aTitulo;
        categories = arrCategorias;
        filterColumns = colunasFiltro;
        filterValues = valoresFiltro;
        sumColumn = sumirColuna;

        // With no list supplied, categories are the distinct values of aColuna minus any exception
        // value, sorted afterwards. Example: column values B, A, B, C with exceptions {C} give [A,
        // B].
        if (arrCategorias == null) {
            categories = new ArrayList<>();

            for (ERPDataTable.ERPDataRow row : aDT.Rows) {
                if (! categories.contains(row.AsString(aColuna))) {
                    boolean okExcecao = true;

                    if(excecoes != null && excecoes.length > 0){
                        for (String excecao : excecoes) {
                            // The first match turns okExcecao false and the loop stops, so one
                            // matching exception is enough to drop a value.
                            okExcecao = ! app.ut.IsEqual(row.AsString(aColuna), excecao);
                            if (okExcecao == false){
                                break;
                            }
                        }
                    }

                    if(okExcecao) {
                        categories.add(row.AsString(aColuna));
                    }
                }
            }

            Collections.sort(categories);
        }

        totals = new int[categories.size()];
        int[] quantidades = new int[categories.size()];

        for(int i = 0; i < categories.size(); ++i){
            totals[i] = 0;
            quantidades[i] = 0;
        }

        for (ERPDataTable.ERPDataRow row : aDT.Rows) {
            boolean ok = true;

            // The date check only runs when a date column is named: a row is dropped when its date
            // compares before aDataInicio or after aDataFinal, so dates equal to either bound
            // pass.
            if (Utils.StringEmpty(aColunaData) == false) {
                Date data = row.AsDateTime(aColunaData);

                if (app.ut.CompareDateTime(data, aDataInicio) < 0 || app.ut.CompareDateTime(data, aDataFinal) > 0) {
                    ok = false;
                }
            }

            // index stays 0 when no category matches, but ok is false then, so it is never used.
            int index = 0;
            if (ok) {
                ok = false;
                for (int i = 0; i < categories.size(); ++i) {
                    if (Utils.StringEquals(categories.get(i), row.AsString(aColuna))) {
                        ok = true;
                        index = i;
                        break;
                    }
                }
            }

            // quantidades is raised before the filter columns and exceptions are checked, so
            // MaiorValor also counts rows those checks reject. Example: 5 rows in category A with
            // 2 passing the filter give quantidades 5 and totals 2.
            if (ok) {
                if(Utils.StringEmpty(sumColumn)){
                    quantidades[index]++;
                }else{
                    quantidades[index] += row.AsInteger(sumColumn);
                }

                // filterValues is read at the same index as filterColumns, so it must be at least
                // as long; a row must match every pair to stay.
                if (filterColumns != null && filterColumns.length > 0) {
                    for (int i = 0; i < filterColumns.length; ++i) {
                        if (ok) {
                            ok = Utils.StringEquals(row.AsString(filterColumns[i]), filterValues[i]);
                        }
                    }
                }
            }

            if (ok){
                // Exceptions are checked again per row because a category list passed in by the
                // caller is not filtered by them.
                if (excecoes != null && excecoes.length > 0) {
                    for (String excecao : excecoes) {
                        if(app.ut.IsEqual(row.AsString(aColuna), excecao)){
                            ok = false;
                            break;
                        }
                    }
                }
            }

            // Without sumColumn, each accepted row adds 1; with it, the row adds that column's
            // integer value.
            if (ok) {
                if(Utils.StringEmpty(sumColumn)){
                    totals[index]++;
                }else{
                    totals[index] += row.AsInteger(sumColumn);
                }
                Geral.TGraficoItem item = new Geral.TGraficoItem();
                item.Categoria = row.AsString(aColuna);

                if(aDT.ContainsColumn("JSON")){
                    item.JSON = row.AsString("JSON");
                }

                // Detail columns need at least two entries: a date column formatted as dd/MM/yyyy
                // HH:mm:ss and a text column, with an optional third. The row must also have
                // ID_CLIENTE and ID_CLIENTE_DMS.
                if (aColunasDetalhe != null && aColunasDetalhe.length > 0) {
                    item.Texto1 = app.ut.dateToString(row.AsDateTime(aColunasDetalhe[0]), "dd/MM/yyyy HH:mm:ss");
                    item.Texto2 = row.AsString(aColunasDetalhe[1]);
                    if (aColunasDetalhe.length > 2) {
                        item.Texto3 = row.AsString(aColunasDetalhe[2]);
                    }
                    item.TextoVeiculo = "Carregando Veículo..";
                    item.Loading = true;
                    item.IdCliente = row.AsLong("ID_CLIENTE");
                    item.IdClienteDMS = row.AsLong("ID_CLIENTE_DMS");
                    if(aDT.ContainsColumn("ARQUIVO_URL")) {
                        item.UrlImagem = row.AsString("ARQUIVO_URL");
                    }
                }

                items.add(item);
            }
        }

        // Stays 0 when there are no categories or no rows matched.
        MaiorValor = 0;
        for (int i = 0; i < quantidades.length; ++i) {
            if (quantidades[i] > MaiorValor) {
                MaiorValor = quantidades[i];
            }
        }
    }

    /**
     * The grid row for each category is worked out here the same way as in DesenhaGrafico, so bars
     * and overlays line up with their labels.
     */
    private void ConcluiDesenho() {
        int top = 0;
        String nomeOld = "";

        for (int index = 0; index < totals.length; ++index) {
            int total = totals[index];

            // Coluna Total (fundo)
            LinearLayout linearLayout = new LinearLayout(app.ctx);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Weight sum MaiorValor with child weight total makes the filled part total/MaiorValor
            // of the bar. Example: MaiorValor 220 and total 110 fill half the width.
            linearLayout.setWeightSum(MaiorValor);
            linearLayout.setBackground(ContextCompat.getDrawable(app.ctx, R.drawable.rounded_dark));

            LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, total);
            LP.setMargins(0, 0, 0, 0);

            // Coluna Valor (preenchimento)
            LinearLayout linearLayout2 = new LinearLayout(app.ctx);
            linearLayout2.setBackground(ContextCompat.getDrawable(app.ctx, R.drawable.rounded_gradient_colors_right));

            linearLayout.addView(linearLayout2, LP);

            // Row 0 belongs to the title when one is set. With grouping, each new department adds
            // 2 rows, one for the separator and one for the heading. Example: title plus "X|a",
            // "X|b", "Y|c" gives rows 3, 4 and 7.
            int x = index;
            if(Utils.StringEmpty(title) == false){
                x = index + 1;
            }
            if(agruparTitulos){
                String nome = categories.get(index);
                // indexOf returns -1 when the category has no "|", and substring then throws;
                // grouping therefore needs the separator in every category.
                nome = nome.substring(0, categories.get(index).indexOf("|"));

                if(nomeOld.equals(nome) == false){
                    top += 2;
                    nomeOld = nome;
                }

                x = x + top;
            }

            // The bar sits in the middle column; its weight of 1 makes that column take the spare
            // width between label and value.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(x, 1),
                    GridLayout.spec(1, 1, 1f));
            lp.height = app.ut.UnitDPtoInt(26);
            lp.setGravity(Gravity.FILL_HORIZONTAL);
            final int MARGIN = app.ut.UnitDPtoInt(5);
            lp.setMargins(2 * MARGIN, MARGIN, 2 * MARGIN, MARGIN);
            linearLayout.setPadding(0,0,0,0);

            areaGrafico.addView(linearLayout, lp);
        }

        top = 0;
        nomeOld = "";
        for (int index = 0; index < totals.length; ++index) {
            int x = index;
            if(Utils.StringEmpty(title) == false){
                x = x + 1;
            }

            if(agruparTitulos){
                String nome = categories.get(index);
                nome = nome.substring(0, categories.get(index).indexOf("|"));

                if(nomeOld.equals(nome) == false){
                    top += 2;
                    nomeOld = nome;
                }

                x = x + top;
            }

            // The overlay spans all three columns and is 26dp plus both 5dp margins tall, covering
            // the bar's row. It is added after everything else, so it sits on top and gets the
            // touch first.
            LinearLayout linearLayout = new LinearLayout(app.ctx);

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(x, 1),
                    GridLayout.spec(0, 3, 1f));
            final int MARGIN = app.ut.UnitDPtoInt(5);
            lp.height = app.ut.UnitDPtoInt(26) + MARGIN + MARGIN;
            lp.setGravity(Gravity.FILL_HORIZONTAL);

            linearLayout.setTag(index);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! app.ValidClick("linhatouch")) {
                        return;
                    }

                    // The tag is the category index, which Tap_Tapped uses to look up the category
                    // name.
                    int tag = (int)v.getTag();
                    Tap_Tapped(tag);
                }
            });

            areaGrafico.addView(linearLayout, lp);
        }
    }

    // totalToMock: quando maior que zero, substitui o maior valor calculado antes de desenhar.
    public void DesenhaGrafico(int totalToMock) {
        if(totalToMock > 0){
            MaiorValor = totalToMock;
        }

        // Headroom keeps the longest bar short of the full width. The cast truncates, so 200
        // becomes 220 but 9 stays 9 (9 × 1.10 = 9.9).
        MaiorValor = (int)(MaiorValor * 1.10f);

        final int MARGIN = app.ut.UnitDPtoInt(5);
        int paddingTop = 0;
        int top = 0;

        // The title takes row 0 across all three columns; this is why every later row index is
        // shifted by 1 when a title is set.
        if (! Utils.StringEmpty(title)) {
            GridLayout.LayoutParams lp = null;

            TextView txt = new TextView(app.ctx);

            txt.setText(title);
            txt.setTextColor(Color.parseColor("#ffffff"));
            app.FonteBold(txt, 16);
            txt.setPadding(0, 0, 0, MARGIN);

            lp = new GridLayout.LayoutParams(
                    GridLayout.spec(0, 1, GridLayout.CENTER),
                    GridLayout.spec(0, 3, GridLayout.CENTER)
            );

            areaGrafico.addView(txt, lp);
            paddingTop = MARGIN;
        }

        areaGrafico.setPadding(MARGIN, paddingTop, MARGIN, MARGIN + MARGIN);
        int x;
        String nomeDepartamento = "";

        for (int t = 0; t < totals.length; ++t) {
            x = t;
            if (Utils.StringEmpty(title) == false) {
                x = x + 1;
            }
            x = x + top;
            String nome = categories.get(t);

            if(agruparTitulos) {
                // A category such as "D|item" is split into the heading "D" and the row label
                // "item".
                String departamento = categories.get(t).substring(0, categories.get(t).indexOf("|"));

                nome = categories.get(t).substring(departamento.length() + 1);

                // On a new department, a 1dp half-transparent line goes in row x and the heading
                // in row x+1. The row's own label and value then move to x+2, and top carries that
                // shift to later rows.
                if(nomeDepartamento.equals(departamento) == false){
                    GridLayout.LayoutParams lp = null;

                    lp = new GridLayout.LayoutParams(
                            GridLayout.spec(x, 1),
                            GridLayout.spec(0, 3, 1f)
                    );

                    final int MARGIN2 = app.ut.UnitDPtoInt(10);
                    lp.setMargins(0, MARGIN2, 0, MARGIN2);
                    lp.height = app.ut.UnitDPtoInt(1);


                    LinearLayout separacao = new LinearLayout(app.ctx);
                    separacao.setBackgroundColor(Color.parseColor("#ffffff"));
                    separacao.setAlpha(0.5f);
                    areaGrafico.addView(separacao, lp);

                    TextView category = new TextView(app.ctx);
                    category.setText(departamento);
                    category.setTextColor(Color.parseColor("#ffffff"));
                    app.FonteBold(category, 16);
                    category.setPadding(0, 0, 0, MARGIN);

                    lp = new GridLayout.LayoutParams(
                            GridLayout.spec(x + 1, 1, GridLayout.CENTER),
                            GridLayout.spec(0, 3, GridLayout.CENTER)
                    );

                    areaGrafico.addView(category, lp);

                    top += 2;
                    x += 2;
                    nomeDepartamento = departamento;
                }
            }

            TextView category = new TextView(app.ctx);

            GridLayout.LayoutParams lp = null;

            // Labels go in column 0 on one line, cut with an ellipsis at the end when too long.
            lp = new GridLayout.LayoutParams(
                    GridLayout.spec(x, 1, GridLayout.CENTER),
                    GridLayout.spec(0, 1)
            );

            category.setSingleLine();
            category.setEllipsize(TextUtils.TruncateAt.END);
            category.setTextColor(Color.parseColor("#ffffff"));
            category.setText(nome);
            app.FonteNormal(category, 14);
            category.setPadding(app.ut.UnitDPtoInt(2), 0, 0, 0);

            areaGrafico.addView(category, lp);

            //Valor da coluna
            TextView valor = new TextView(app.ctx);

            lp = new GridLayout.LayoutParams(
                    GridLayout.spec(x, 1, GridLayout.CENTER),
                    GridLayout.spec(2, 1, GridLayout.RIGHT)
            );

            // The value shown is totals[t], which differs from the quantidades behind MaiorValor
            // whenever filters or exceptions rejected rows.
            valor.setText(app.ut.FormatThousandSeparator(totals[t]));

            valor.setTextColor(Color.parseColor("#ffffff"));

            app.FonteBold(valor, 16);

            valor.setPadding(0, 0, app.ut.UnitDPtoInt(2), 0);
            areaGrafico.addView(valor, lp);
        }

        // Runs last, so the bars and click overlays are added after the labels and use the same
        // totals and row numbering.
        ConcluiDesenho();
    }

    private void LimparValores() {
        // totals and categories are not reset here; AlimentaDados assigns them again right after
        // this call.
        areaGrafico.removeAllViews();
        items.clear();
    }
}
