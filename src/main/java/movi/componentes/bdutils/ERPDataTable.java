package movi.componentes.bdutils;

import android.content.Context;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import movi.componentes.Geral;

/**
 * In-memory table: typed columns (.NET type names such as "System.Int32") and rows whose cells are
 * kept as given to SetValue and converted only when read (AsString, AsInteger, AsDateTime ...).
 * Column names are matched without regard to case. Rows is a plain list that callers may also
 * change directly.
 */
public class ERPDataTable {

    /**
     * pt-BR drives text collation and the thousand separators.
     */
    private static final Locale PT_BR = new Locale("pt", "BR");

    /** Date-time text the table understands, tried in this order. */
    private static final String[] FORMATOS_DATA = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"
    };

    /** .NET JSON dates, for example /Date(1709647629000-0300)/. */
    private static final Pattern DATA_NET = Pattern.compile("^/Date\\((-?\\d+)([+-]\\d{4})?\\)/$");

    /** Fractions of a second longer than milliseconds, as .NET writes them (.1234567). */
    private static final Pattern FRACAO = Pattern.compile("(\\d{2}:\\d{2}:\\d{2})\\.(\\d{1,9})");

    private final Context ctx;
    private final Geral.TModuloApp modulo;

    public Geral.TColuna[] Columns = new Geral.TColuna[0];
    /**
     * While UtilizarProcessoFilter has narrowed the table, Rows holds only the filtered rows and
     * the full set is kept in linhasSemFiltro.
     */
    public ArrayList<ERPDataRow> Rows = new ArrayList<ERPDataRow>();

    /** Rows that passed the last ApplyFilter. */
    public ArrayList<ERPDataRow> FilteredRows = new ArrayList<ERPDataRow>();

    /** Column whose value ERPDataRow.toString returns, e.g. for spinners and list adapters. */
    public String ColunaToString;

    /** When true, SetValue cuts text to the column's Tamanho (only for columns with a positive size). */
    public boolean LimitedColumnSize = true;

    /**
     * When true, ApplyFilter also narrows Rows itself (and so Count, get and ToStringArray) to the
     * matching rows; ClearFilter brings the full set back. When false only FilteredRows is filled.
     */
    public boolean UtilizarProcessoFilter;

    /** Groups of the grouped view, keyed by the group column's text, in ascending group order. */
    public HashMap<String, TGrupo> groupedRows = new LinkedHashMap<String, TGrupo>();

    private final ArrayList<DataTableFilterParameter> filtros = new ArrayList<DataTableFilterParameter>();
    /**
     * The full set of rows while Rows is narrowed by a filter; null when it is not narrowed.
     */
    private ArrayList<ERPDataRow> linhasSemFiltro;
    private String colunaGrupo = "";

    /**
     * versao goes up on every change made through the table or a row. Changes made straight on
     * Rows are seen only through listaGrupos and tamanhoGrupos, that is, only when they replace
     * the list or change its size.
     */
    private int versao;
    private int versaoGrupos = -1;
    private int tamanhoGrupos = -1;
    private ArrayList<ERPDataRow> listaGrupos;

    /**
     * The Columns array the index was built for, compared by identity. AddColumn creates a new
     * array, which forces a rebuild.
     */
    private Geral.TColuna[] colunasIndexadas;
    private final HashMap<String, Geral.TColuna> indiceColunas = new HashMap<String, Geral.TColuna>();

    public ERPDataTable(Context ctx, Geral.TModuloApp modulo) {
        this.ctx = ctx;
        this.modulo = modulo;
    }

    /** Group state of one value of the group column. */
    public static class TGrupo {
        /**
         * New groups start expanded.
         */
        public boolean Expanded = true;
        final ArrayList<ERPDataRow> linhas = new ArrayList<ERPDataRow>();
    }

    /** One position of the grouped view: a group header (row = first row of the group) or a data row. */
    public static class ItemAtPosition {
        public boolean IsHeader;
        public ERPDataRow row;

        ItemAtPosition(boolean isHeader, ERPDataRow row) {
            this.IsHeader = isHeader;
            this.row = row;
        }
    }

    // ---------------------------------------------------------------- estrutura

    /**
     * Adds a column. aceitaNull, tamanho (-1 = no limit), tipo (.NET type name) and valorPadrao
     * (applied by NewRow when not empty) are kept in the TColuna.
     */
    public void AddColumn(boolean aceitaNull, String columnName, int tamanho, String tipo, String valorPadrao) {
        Geral.TColuna col = new Geral.TColuna();
        col.AceitaNull = aceitaNull;
        col.Nome = columnName;
        col.Tamanho = tamanho;
        col.Tipo = tipo;
        col.ValorPadrao = valorPadrao;
        // Every new column sorts ascending until the caller changes it.
        col.OrdenacaoAscendente = true;

        // The columns are copied into a new array rather than grown in place, so coluna() sees the
        // change by identity.
        Geral.TColuna[] novas = new Geral.TColuna[Columns == null ? 1 : Columns.length + 1];
        if (Columns != null)
            System.arraycopy(Columns, 0, novas, 0, Columns.length);
        novas[novas.length - 1] = col;
        Columns = novas;
    }

    public boolean ContainsColumn(String nome) {
        return coluna(nome) != null;
    }

    /** Empty table with the same columns and settings; rows are not copied. */
    public ERPDataTable Clone() {
        // Each TColuna is copied, so changing a clone's column leaves this table's column as it
        // was.
        ERPDataTable dt = new ERPDataTable(ctx, modulo);
        if (Columns != null) {
            dt.Columns = new Geral.TColuna[Columns.length];
            for (int i = 0; i < Columns.length; i++) {
                Geral.TColuna o = Columns[i];
                Geral.TColuna c = new Geral.TColuna();
                c.AceitaNull = o.AceitaNull;
                c.OrdenacaoAscendente = o.OrdenacaoAscendente;
                c.Formato = o.Formato;
                c.Nome = o.Nome;
                c.Tipo = o.Tipo;
                c.ValorPadrao = o.ValorPadrao;
                c.Tamanho = o.Tamanho;
                dt.Columns[i] = c;
            }
        }
        dt.ColunaToString = ColunaToString;
        dt.LimitedColumnSize = LimitedColumnSize;
        dt.UtilizarProcessoFilter = UtilizarProcessoFilter;
        return dt;
    }

    // ---------------------------------------------------------------- linhas

    /** New row with the column defaults; it is not in Rows until AddRow (or Rows.add). */
    public ERPDataRow NewRow() {
        ERPDataRow row = new ERPDataRow(this);
        if (Columns != null) {
            for (Geral.TColuna c : Columns) {
                // An empty default is not applied, so the cell stays null. Defaults are stored as
                // text and converted only when read.
                if (c != null && c.Nome != null && c.ValorPadrao != null && !c.ValorPadrao.isEmpty())
                    row.valores.put(chave(c.Nome), c.ValorPadrao);
            }
        }
        return row;
    }

    /** Appends the row itself (not a copy). */
    public void AddRow(ERPDataRow row) {
        Rows.add(row);
        versao++;
    }

    /** Appends a copy of a row, possibly from another table. */
    public void ImportRow(ERPDataRow row) {
        ERPDataRow nova = new ERPDataRow(this);
        // The copy is shallow: mutable values such as Date are shared with the source row.
        nova.valores.putAll(row.valores);
        Rows.add(nova);
        versao++;
    }

    /** Removes every row (columns stay) and any filter result. */
    public void Clear() {
        Rows.clear();
        FilteredRows.clear();
        linhasSemFiltro = null;
        versao++;
    }

    public int Count() {
        return Rows.size();
    }

    public ERPDataRow get(int position) {
        return Rows.get(position);
    }

    /** True when some row has, for every column in colunas, the text in valores at the same index. */
    public boolean Contains(String[] colunas, String[] valores) {
        for (ERPDataRow row : Rows) {
            boolean ok = true;
            for (int i = 0; i < colunas.length && ok; i++) {
                String v = row.AsString(colunas[i]);
                // Cells are compared through AsString, so a Double 5.0 cell matches "5".
                ok = v == null ? valores[i] == null : v.equals(valores[i]);
            }
            if (ok)
                return true;
        }
        return false;
    }

    /** Like Contains, comparing AsLong values; a null in valores matches a null cell. */
    public boolean ContainsLong(String[] colunas, Long[] valores) {
        for (ERPDataRow row : Rows) {
            boolean ok = true;
            for (int i = 0; i < colunas.length && ok; i++) {
                // AsLong cuts fractions, so a 2.9 cell matches 2L.
                if (valores[i] == null)
                    ok = row.IsNull(colunas[i]);
                else
                    ok = !row.IsNull(colunas[i]) && row.AsLong(colunas[i]) == valores[i];
            }
            if (ok)
                return true;
        }
        return false;
    }

    /**
     * AsString of the column for each row, in row order (null cells give ""). With distintos, a
     * value already listed is left out, so indexes no longer match Rows.
     */
    public String[] ToStringArray(String coluna, boolean distintos) {
        ArrayList<String> lista = new ArrayList<String>();
        for (ERPDataRow row : Rows) {
            String v = row.AsString(coluna);
            if (v == null)
                v = "";
            // contains is a linear search, so a distinct list of n rows costs about n²
            // comparisons.
            if (!distintos || !lista.contains(v))
                lista.add(v);
        }
        return lista.toArray(new String[0]);
    }

    /**
     * Stable sort of Rows by the given columns in order, each ascending or descending by its
     * OrdenacaoAscendente. Numbers and dates compare by value, text alphabetically; nulls first.
     */
    public void SortColumnName(Geral.TColuna[] colunas) {
        Comparator<ERPDataRow> cmp = comparador(colunas);
        // Collections.sort is stable. The kept-aside and filtered lists are sorted too, so
        // ClearFilter brings the rows back in the new order.
        Collections.sort(Rows, cmp);
        if (linhasSemFiltro != null)
            Collections.sort(linhasSemFiltro, cmp);
        Collections.sort(FilteredRows, cmp);
        versao++;
    }

    // ---------------------------------------------------------------- filtro

    public void AddFilterParameter(DataTableFilterParameter parametro) {
        // Parameters pile up until ClearFilter and take effect only at the next ApplyFilter.
        filtros.add(parametro);
    }

    /**
     * Fills FilteredRows with the rows that match every filter parameter (all rows when there is
     * none). With UtilizarProcessoFilter, Rows is narrowed to the same rows; filtering always
     * starts from the full set, so a new filter does not stack on the previous one.
     */
    public void ApplyFilter() {
        ArrayList<ERPDataRow> base = linhasBase();

        FilteredRows.clear();
        for (ERPDataRow row : base) {
            boolean ok = true;
            for (DataTableFilterParameter f : filtros) {
                if (!f.Atende(row)) {
                    ok = false;
                    break;
                }
            }
            if (ok)
                FilteredRows.add(row);
        }

        if (UtilizarProcessoFilter) {
            // The first narrowing copies Rows, because Rows is cleared next. Later ones reuse
            // base, which already holds the rows added since.
            linhasSemFiltro = base == Rows ? new ArrayList<ERPDataRow>(Rows) : base;
            Rows.clear();
            Rows.addAll(FilteredRows);
        }
        versao++;
    }

    /**
     * Removes the filter parameters and brings back every row narrowed by a previous ApplyFilter.
     * With aplicar, the now empty filter is applied at once (FilteredRows lists every row);
     * otherwise FilteredRows is emptied.
     */
    public void ClearFilter(boolean aplicar) {
        filtros.clear();
        ArrayList<ERPDataRow> base = linhasBase();
        // base is Rows only when nothing was narrowed, and then there is nothing to restore.
        if (base != Rows) {
            Rows.clear();
            Rows.addAll(base);
        }
        linhasSemFiltro = null;
        FilteredRows.clear();
        versao++;

        if (aplicar)
            ApplyFilter();
    }

    /** All rows: the ones kept aside by a narrowing filter plus any added to Rows since. */
    private ArrayList<ERPDataRow> linhasBase() {
        if (linhasSemFiltro == null)
            return Rows;

        ArrayList<ERPDataRow> base = new ArrayList<ERPDataRow>(linhasSemFiltro);
        // Rows are tracked by identity. A row in Rows that is in neither the kept-aside nor the
        // filtered set was added after narrowing and joins the full set. A row removed from a
        // narrowed Rows is still kept aside, so it comes back.
        IdentityHashMap<ERPDataRow, Boolean> conhecidas = new IdentityHashMap<ERPDataRow, Boolean>();
        for (ERPDataRow r : linhasSemFiltro)
            conhecidas.put(r, Boolean.TRUE);
        for (ERPDataRow r : FilteredRows)
            conhecidas.put(r, Boolean.TRUE);
        for (ERPDataRow r : Rows) {
            if (!conhecidas.containsKey(r))
                base.add(r);
        }
        return base;
    }

    // ---------------------------------------------------------------- agrupamento

    /** Groups the rows by this column's text; null or "" turns grouping off. */
    public void setGroupColumn(String colunaGroup) {
        colunaGrupo = colunaGroup == null ? "" : colunaGroup;
        groupedRows.clear();
        versao++;
    }

    public String getGroupedColumn() {
        return colunaGrupo;
    }

    /** Positions of the grouped view: one header per group plus the rows of expanded groups. */
    public int getGroupedCount() {
        // Without grouping, positions are plain Rows indexes and every item is a data row.
        if (colunaGrupo.isEmpty())
            return Rows.size();

        AtualizaGrupos();
        int n = 0;
        // A collapsed group still counts its header. Group A with 3 rows, expanded, and group B
        // with 2 rows, collapsed, give 1+3+1 = 5.
        for (TGrupo g : groupedRows.values())
            n += 1 + (g.Expanded ? g.linhas.size() : 0);
        return n;
    }

    public ItemAtPosition getItemAtPosition(int i) {
        if (colunaGrupo.isEmpty())
            return new ItemAtPosition(false, Rows.get(i));

        AtualizaGrupos();
        // Each group takes one position for its header, then its rows if it is expanded. In the
        // example above, position 4 is B's header.
        int pos = i;
        for (TGrupo g : groupedRows.values()) {
            // A header carries the group's first row, which is where callers read the group value.
            if (pos == 0)
                return new ItemAtPosition(true, g.linhas.get(0));
            pos--;
            if (g.Expanded) {
                if (pos < g.linhas.size())
                    return new ItemAtPosition(false, g.linhas.get(pos));
                pos -= g.linhas.size();
            }
        }
        throw new IndexOutOfBoundsException("Posição " + i + ", total " + getGroupedCount());
    }

    /**
     * Rebuilds the groups when the rows changed, keeping each group's Expanded state. Groups are
     * ordered by the group column's value; rows keep their order inside a group.
     */
    private void AtualizaGrupos() {
        // Cached. The groups are rebuilt only when versao changed, Rows was replaced or its size
        // changed.
        if (versaoGrupos == versao && listaGrupos == Rows && tamanhoGrupos == Rows.size())
            return;

        LinkedHashMap<String, TGrupo> novos = new LinkedHashMap<String, TGrupo>();
        for (ERPDataRow row : Rows) {
            String k = row.AsString(colunaGrupo);
            if (k == null)
                k = "";
            TGrupo g = novos.get(k);
            if (g == null) {
                g = new TGrupo();
                // Expanded is carried over by key, so a group that disappears and comes back
                // starts expanded again.
                TGrupo antigo = groupedRows.get(k);
                if (antigo != null)
                    g.Expanded = antigo.Expanded;
                novos.put(k, g);
            }
            g.linhas.add(row);
        }

        // The throwaway column has only the name, so comparador takes the type from the real
        // column through tipo(). Groups are always ascending.
        Geral.TColuna c = new Geral.TColuna();
        c.Nome = colunaGrupo;
        c.OrdenacaoAscendente = true;
        final Comparator<ERPDataRow> cmp = comparador(new Geral.TColuna[]{c});
        ArrayList<Map.Entry<String, TGrupo>> ordem = new ArrayList<Map.Entry<String, TGrupo>>(novos.entrySet());
        Collections.sort(ordem, new Comparator<Map.Entry<String, TGrupo>>() {
            @Override
            public int compare(Map.Entry<String, TGrupo> a, Map.Entry<String, TGrupo> b) {
                // All rows of a group share the key text, so the group's first row stands for the
                // whole group. Null and "" cells share the "" group.
                return cmp.compare(a.getValue().linhas.get(0), b.getValue().linhas.get(0));
            }
        });

        groupedRows.clear();
        for (Map.Entry<String, TGrupo> e : ordem)
            groupedRows.put(e.getKey(), e.getValue());

        versaoGrupos = versao;
        listaGrupos = Rows;
        tamanhoGrupos = Rows.size();
    }

    // ---------------------------------------------------------------- apoio

    private Comparator<ERPDataRow> comparador(final Geral.TColuna[] colunas) {
        // Text is ordered by Portuguese rules, not by character codes.
        final Collator collator = Collator.getInstance(PT_BR);
        return new Comparator<ERPDataRow>() {
            @Override
            public int compare(ERPDataRow a, ERPDataRow b) {
                for (Geral.TColuna c : colunas) {
                    int r = comparaValores(a.GetValue(c.Nome), b.GetValue(c.Nome), tipo(c.Nome), collator);
                    // The whole result is negated, so nulls come first when ascending and last
                    // when descending.
                    if (r != 0)
                        return c.OrdenacaoAscendente ? r : -r;
                }
                return 0;
            }
        };
    }

    /** Compares two cells; text that does not convert to the column's type compares as text. */
    private static int comparaValores(Object a, Object b, String tipo, Collator collator) {
        try {
            // The numeric path is also used when both cells are Numbers, even in a column without
            // a type. Text that does not parse throws NumberFormatException, a subclass of
            // IllegalArgumentException, so the pair compares as text.
            if (ehNumerico(tipo) || (a instanceof Number && b instanceof Number)) {
                if (a == null || b == null)
                    return comparaNulos(a, b);
                // Values are compared as double, so longs that differ only beyond double precision
                // compare as equal.
                return Double.compare(paraDouble(a), paraDouble(b));
            }
            if (ehData(tipo) || (a instanceof Date && b instanceof Date)) {
                Date da = paraData(a), db = paraData(b);
                if (da == null || db == null)
                    return comparaNulos(da, db);
                return da.compareTo(db);
            }
        } catch (IllegalArgumentException e) {
            // segue como texto
        }
        if (a == null || b == null)
            return comparaNulos(a, b);
        // false sorts before true.
        if ("System.Boolean".equals(tipo) || (a instanceof Boolean && b instanceof Boolean))
            return Boolean.compare(paraBoolean(a), paraBoolean(b));
        return collator.compare(paraString(a, tipo), paraString(b, tipo));
    }

    private static int comparaNulos(Object a, Object b) {
        // null sorts before any value, and two nulls are equal.
        return a == null ? (b == null ? 0 : -1) : 1;
    }

    /** Column with this name (any case), or null. */
    Geral.TColuna coluna(String nome) {
        if (nome == null || Columns == null)
            return null;
        if (colunasIndexadas != Columns) {
            indiceColunas.clear();
            for (Geral.TColuna c : Columns) {
                // When two columns' names differ only in case, the first one wins.
                if (c != null && c.Nome != null && !indiceColunas.containsKey(chave(c.Nome)))
                    indiceColunas.put(chave(c.Nome), c);
            }
            colunasIndexadas = Columns;
        }
        Geral.TColuna c = indiceColunas.get(chave(nome));
        // Columns may have been edited in place after indexing.
        if (c != null && !nome.equalsIgnoreCase(c.Nome)) {
            colunasIndexadas = null;
            return coluna(nome);
        }
        return c;
    }

    private String tipo(String nome) {
        Geral.TColuna c = coluna(nome);
        return c == null ? null : c.Tipo;
    }

    static String chave(String nome) {
        // Upper-casing with Locale.ROOT keeps keys the same on every device language, e.g. "id"
        // always becomes "ID".
        return nome.toUpperCase(Locale.ROOT);
    }

    private static boolean ehNumerico(String tipo) {
        // The "System.Int" prefix covers Int16, Int32 and Int64.
        return tipo != null && (tipo.startsWith("System.Int") || tipo.startsWith("System.UInt")
                || tipo.equals("System.Decimal") || tipo.equals("System.Double") || tipo.equals("System.Single")
                || tipo.equals("System.Byte") || tipo.equals("System.SByte"));
    }

    private static boolean ehData(String tipo) {
        return "System.DateTime".equals(tipo) || "System.Date".equals(tipo);
    }

    // ---------------------------------------------------------------- conversões (usadas também por RowValues)

    /** Text of a value: numbers without a useless ".0", dates as dd/MM/yyyy HH:mm:ss (dd/MM/yyyy for System.Date). */
    static String paraString(Object v, String tipo) {
        if (v == null)
            return null;
        if (v instanceof String)
            return (String) v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                return v.toString();
            // The value goes through its printed text, so 2.50 gives "2.5", 3.0 gives "3" and
            // 1.0E7 gives "10000000".
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        // Dates are formatted in the device's time zone.
        if (v instanceof Date)
            return new SimpleDateFormat("System.Date".equals(tipo) ? "dd/MM/yyyy" : "dd/MM/yyyy HH:mm:ss").format((Date) v);
        return v.toString();
    }

    /** Integer value; null or blank text gives null. Fractions are cut. */
    static Integer paraInteger(Object v) {
        Long l = paraLongOuNull(v);
        return l == null ? null : Integer.valueOf(l.intValue());
    }

    static long paraLong(Object v) {
        Long l = paraLongOuNull(v);
        // Null and blank give 0 here, so use IsNull to tell a missing value from zero.
        return l == null ? 0L : l;
    }

    private static Long paraLongOuNull(Object v) {
        if (v == null)
            return null;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
            return ((Number) v).longValue();
        // Other numbers, such as Double and BigDecimal, are cut toward zero: 2.9 gives 2 and -2.9
        // gives -2.
        if (v instanceof Number)
            return (long) ((Number) v).doubleValue();
        if (v instanceof Boolean)
            return ((Boolean) v) ? 1L : 0L;
        String s = normalizaNumero(v.toString());
        if (s == null)
            return null;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // Text with a fraction, e.g. "12.7", fails parseLong and is cut to 12 here.
            // Non-numeric text throws NumberFormatException.
            return new BigDecimal(s).longValue();
        }
    }

    /** Double value; null or blank text gives 0. A Float keeps its printed value (0.1f gives 0.1). */
    static double paraDouble(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Float)
            return Double.parseDouble(v.toString());
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        if (v instanceof Boolean)
            return ((Boolean) v) ? 1 : 0;
        // A Date becomes its epoch milliseconds.
        if (v instanceof Date)
            return ((Date) v).getTime();
        String s = normalizaNumero(v.toString());
        // Non-numeric text throws NumberFormatException.
        return s == null ? 0 : Double.parseDouble(s);
    }

    /** True for Boolean true, a non-zero number, or text such as "true", "1", "S", "SIM", "T", "Y". */
    static boolean paraBoolean(Object v) {
        if (v == null)
            return false;
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim().toUpperCase(Locale.ROOT);
        if (s.equals("TRUE") || s.equals("S") || s.equals("SIM") || s.equals("T") || s.equals("Y") || s.equals("YES"))
            return true;
        if (s.isEmpty() || s.equals("FALSE") || s.equals("N") || s.equals("NAO") || s.equals("NÃO") || s.equals("F") || s.equals("NO"))
            return false;
        // Any other text counts as true only as a non-zero number: "2" is true, "0,0" is false,
        // and anything unparseable is false.
        String n = normalizaNumero(s);
        try {
            return n != null && Double.parseDouble(n) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Date of a value: a Date, epoch milliseconds, or text in ISO (2024-03-05T14:07:09), SQLite
     * (2024-03-05 14:07:09), Brazilian (05/03/2024 14:07:09) or .NET JSON form. Blank gives null;
     * other text throws IllegalArgumentException.
     */
    static Date paraData(Object v) {
        if (v == null)
            return null;
        // A copy is returned, so changing it does not change the stored cell.
        if (v instanceof Date)
            return new Date(((Date) v).getTime());
        if (v instanceof Calendar)
            return ((Calendar) v).getTime();
        // Numbers are taken as epoch milliseconds.
        if (v instanceof Number)
            return new Date(((Number) v).longValue());

        String s = v.toString().trim();
        if (s.isEmpty())
            return null;

        Matcher net = DATA_NET.matcher(s);
        // Only the milliseconds are used and the offset part is ignored:
        // /Date(1709647629000-0300)/ gives 1709647629000.
        if (net.matches())
            return new Date(Long.parseLong(net.group(1)));

        // Keeps only milliseconds of longer fractions, e.g. .1234567 becomes .123.
        Matcher fr = FRACAO.matcher(s);
        if (fr.find()) {
            // The fraction is padded, then cut to three digits: ".5" becomes ".500" and ".1234567"
            // becomes ".123".
            String f = (fr.group(2) + "00").substring(0, 3);
            s = s.substring(0, fr.start()) + fr.group(1) + "." + f + s.substring(fr.end());
        }
        // A trailing Z is written as +00:00 so the XXX formats take it.
        if (s.endsWith("Z"))
            s = s.substring(0, s.length() - 1) + "+00:00";

        for (String formato : FORMATOS_DATA) {
            SimpleDateFormat sdf = new SimpleDateFormat(formato, Locale.ROOT);
            // Strict parsing rejects dates like 31/02/2024 instead of rolling them into March.
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(s, pos);
            // Partial matches are rejected, so "2024-03-05 14:07" does not stop at the date-only
            // format.
            if (d != null && pos.getIndex() == s.length())
                return d;
        }
        throw new IllegalArgumentException("Data inválida: " + v);
    }

    /**
     * Plain number text from "1234.5", "1234,5", "1.234,56" or "1,234.56" (the last separator is
     * the decimal one); null when blank.
     */
    private static String normalizaNumero(String s) {
        s = s.trim();
        if (s.isEmpty())
            return null;
        // With both separators, the last one is the decimal: "1.234,56" and "1,234.56" both give
        // "1234.56". A lone dot always stays decimal, so "1.234" is 1.234, and a lone comma
        // becomes one: "12,5" gives "12.5".
        int ponto = s.lastIndexOf('.');
        int virgula = s.lastIndexOf(',');
        if (virgula >= 0 && ponto >= 0) {
            if (virgula > ponto)
                s = s.replace(".", "").replace(',', '.');
            else
                s = s.replace(",", "");
        } else if (virgula >= 0) {
            s = s.replace(',', '.');
        }
        return s;
    }

    // ---------------------------------------------------------------- linha

    /** One row: values keyed by column name (any case). */
    public static class ERPDataRow {

        final ERPDataTable tabela;
        final HashMap<String, Object> valores = new HashMap<String, Object>();
        /**
         * Between Edit and Post, SetValue does not bump versao, so groups and other cached views
         * keep the old values until Post.
         */
        private boolean emEdicao;

        ERPDataRow(ERPDataTable tabela) {
            this.tabela = tabela;
        }

        /** Raw value as set, or null. */
        public Object GetValue(String nomeColuna) {
            // Keys go through chave, so "nome" and "NOME" are the same cell.
            return nomeColuna == null ? null : valores.get(chave(nomeColuna));
        }

        public boolean IsNull(String nomeColuna) {
            return GetValue(nomeColuna) == null;
        }

        /**
         * Stores the value as given. With the table's LimitedColumnSize, text in a System.String
         * column with a positive Tamanho is cut to that size.
         */
        public void SetValue(String columnName, Object valor) {
            if (valor instanceof String && tabela.LimitedColumnSize) {
                Geral.TColuna c = tabela.coluna(columnName);
                // Only String values in a System.String column with a positive Tamanho are cut:
                // with Tamanho 3, "ABCDE" becomes "ABC".
                if (c != null && c.Tamanho > 0 && "System.String".equals(c.Tipo) && ((String) valor).length() > c.Tamanho)
                    valor = ((String) valor).substring(0, c.Tamanho);
            }
            // The column need not exist: any name is stored.
            valores.put(chave(columnName), valor);
            if (!emEdicao)
                tabela.versao++;
        }

        /** Starts a batch of SetValue calls; Post ends it. */
        public void Edit() {
            emEdicao = true;
        }

        /** Ends the edit, so grouping and sorting views see the new values. */
        public void Post() {
            emEdicao = false;
            tabela.versao++;
        }

        /** Copies every value of another row (of any table) into this one. */
        public void CopyValues(ERPDataRow origem) {
            // The copy is shallow. Keys present in origem overwrite, and the others stay.
            valores.putAll(origem.valores);
            tabela.versao++;
        }

        public String AsString(String nomeColuna) {
            // The text depends on the column's type: a Date in a System.Date column gives
            // dd/MM/yyyy, and one in a column of any other type gives dd/MM/yyyy HH:mm:ss.
            return paraString(GetValue(nomeColuna), tabela.tipo(nomeColuna));
        }

        /** Boxed integer; null when the cell is null or blank text. */
        public Integer AsInteger(String nomeColuna) {
            return paraInteger(GetValue(nomeColuna));
        }

        public long AsLong(String nomeColuna) {
            return paraLong(GetValue(nomeColuna));
        }

        /**
         * Numeric value, 0 when null. A Float (as SQLite's cursor gives) keeps its printed value.
         */
        public double AsFloat(String nomeColuna) {
            return paraDouble(GetValue(nomeColuna));
        }

        public boolean AsBoolean(String nomeColuna) {
            return paraBoolean(GetValue(nomeColuna));
        }

        public Date AsDateTime(String nomeColuna) {
            return paraData(GetValue(nomeColuna));
        }

        /** Date part only (midnight). */
        public Date AsDate(String nomeColuna) {
            Date d = AsDateTime(nomeColuna);
            if (d == null)
                return null;
            // Midnight is taken in the device's time zone.
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        }

        /** Integer with Brazilian thousand separators, e.g. 1234567 gives "1.234.567"; null gives "0". */
        public String AsIntegerThousandSeparator(String nomeColuna) {
            return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(PT_BR)).format(AsLong(nomeColuna));
        }

        /**
         * Date-time cell formatted with formato; "" when null. With converteHoraLocal the stored
         * time is taken as UTC and shown in the device's time zone.
         */
        public String AsStringFromLocalDate(String nomeColuna, String formato, boolean converteHoraLocal) {
            Date d = AsDateTime(nomeColuna);
            if (d == null)
                return "";
            // The device offset at that instant is added: on a device at UTC−3, a cell read as
            // 15:00 is shown as 12:00.
            if (converteHoraLocal)
                d = new Date(d.getTime() + TimeZone.getDefault().getOffset(d.getTime()));
            return new SimpleDateFormat(formato, PT_BR).format(d);
        }

        /** Serializable copy of the values, e.g. for Intent extras. */
        public RowValues toRowValues() {
            HashMap<String, Object> copia = new HashMap<String, Object>();
            for (Map.Entry<String, Object> e : valores.entrySet()) {
                Object v = e.getValue();
                // Dates are copied so the result does not share them with the row. Other
                // Serializable values are shared, and anything else becomes text.
                if (v instanceof Date)
                    v = new Date(((Date) v).getTime());
                else if (v != null && !(v instanceof Serializable))
                    v = paraString(v, null);
                copia.put(e.getKey(), v);
            }
            return new RowValues(copia);
        }

        /** Text of the table's ColunaToString column ("" for a null cell), as shown by list adapters. */
        @Override
        public String toString() {
            // Without ColunaToString, Object's default text is returned.
            if (tabela.ColunaToString == null || tabela.ColunaToString.isEmpty())
                return super.toString();
            String s = AsString(tabela.ColunaToString);
            return s == null ? "" : s;
        }
    }
}
