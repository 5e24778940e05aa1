/*
 * Moves data between ERPDataTable objects and a local SQLite database held in conexao. Inserts
 * turn a row's typed columns into ContentValues, keeping only columns the destination table really
 * has. Queries copy a cursor into a new ERPDataTable whose columns are all declared
 * "System.String", while each cell keeps the Java type of its SQLite storage class. Each table's
 * column names are looked up once, through a one-row BuscaDados query, and kept in dicTabelas for
 * later checks. The ExecutaSQL* helpers read only the first column of the first row and return an
 * empty string or zero when there are no rows.
 */
package movi.componentes.bdutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import movi.componentes.Geral;
import movi.componentes.Utils;

public class DBLocalOperacoes {

    /**
     * Set only by the constructor and used by every query and insert; this class never opens or
     * closes it.
     */
    private SQLiteDatabase conexao;

    /**
     * Maps a table name to its column names, filled the first time colunaExiste sees that table.
     */
    private HashMap<String, ArrayList<String>> dicTabelas = new HashMap<String, ArrayList<String>>();

    public DBLocalOperacoes(SQLiteDatabase conn) {
        conexao = conn;
    }

    /**
     * Builds the values for one insert from the column list, not from the row's own columns. A
     * column is skipped when the table lacks it, when the row value is null, or when its Tipo
     * matches none of the type strings below. Example: {Nome "VALOR", Tipo "System.Decimal"} is
     * put as the double from AsFloat.
     */
    private ContentValues PreencheValores(ERPDataTable.ERPDataRow rFonte, Geral.TColuna[] tColuna, String TabelaDestino, Context context)
    {
        String NomeColunaTemp;

        ContentValues cv = new ContentValues();

        for(int i = 0; i < tColuna.length; i++) {
            NomeColunaTemp = tColuna[i].Nome;

            // On the first call for a table, colunaExiste runs a query, so the first insert into
            // each table costs one extra select.
            if(colunaExiste(context, TabelaDestino, NomeColunaTemp)) {
                // A null value leaves the column out of the ContentValues rather than storing
                // NULL, so SQLite applies the column's default on insert.
                if (rFonte.GetValue(NomeColunaTemp) != null) {
                    if(tColuna[i].Tipo.equals("System.String"))
                        cv.put(NomeColunaTemp, rFonte.AsString(NomeColunaTemp));
                    if(tColuna[i].Tipo.equals("System.Int16") || tColuna[i].Tipo.equals("System.Int32"))
                        cv.put(NomeColunaTemp, rFonte.AsInteger(NomeColunaTemp));
                    if(tColuna[i].Tipo.equals("System.Int64"))
                        cv.put(NomeColunaTemp, rFonte.AsLong(NomeColunaTemp));
                    // Decimal, Single and Double are all stored through AsFloat, which returns a
                    // double, so values keep double precision.
                    if(tColuna[i].Tipo.equals("System.Decimal") || tColuna[i].Tipo.equals("System.Single") || tColuna[i].Tipo.equals("System.Double"))
                        cv.put(NomeColunaTemp, rFonte.AsFloat(NomeColunaTemp));
                    // Dates are stored as text in "yyyy-MM-dd" form, and date-times as "yyyy-MM-dd
                    // HH:mm:ss". Text in these forms sorts in date order.
                    if(tColuna[i].Tipo.equals("System.Date"))
                        cv.put(NomeColunaTemp, new SimpleDateFormat("yyyy-MM-dd").format(rFonte.AsDate(NomeColunaTemp)));
                    if(tColuna[i].Tipo.equals("System.DateTime"))
                        cv.put(NomeColunaTemp, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rFonte.AsDateTime(NomeColunaTemp)));
                    if(tColuna[i].Tipo.equals("System.Boolean"))
                        cv.put(NomeColunaTemp, rFonte.AsBoolean(NomeColunaTemp));
                }
            }
        }

        return cv;
    }

    /**
     * Returns true only when the name is an exact, case-sensitive String.equals match: "valor"
     * does not match a column named "VALOR".
     */
    public boolean colunaExiste(Context context, String nomeTabela, String nomeColuna) {
        ArrayList<String> nomeColunas;

        //Ve se tabela já esta no dicionário, se não estiver, inclui
        if (dicTabelas.containsKey(nomeTabela)) {
            nomeColunas = dicTabelas.get(nomeTabela);
        } else {
            // "limit 1" is enough because only the cursor's column names are read. BuscaDados
            // declares the columns even when the table has no rows, so an empty table still yields
            // its column list.
            ERPDataTable dtTemp = BuscaDados(context, "select * from " + nomeTabela + " limit 1");
            nomeColunas = new ArrayList<String>();
            for (Geral.TColuna col: dtTemp.Columns) {
                nomeColunas.add(col.Nome);
            }
            // Cached lists are reused by later calls for the same table.
            dicTabelas.put(nomeTabela, nomeColunas);
        }

        //Verifica se a coluna existe nas colunas da tabela
        for(String nome: nomeColunas) {
            if (nome.equals(nomeColuna) )
                return true;
        }

        return false;
    }

    public boolean Insert(ERPDataTable.ERPDataRow r, Geral.TColuna[] TColuna, String TabelaDestino, Context context) {
        new Utils(null);

        ContentValues cv = PreencheValores(r, TColuna, TabelaDestino, context);
        // SQLiteDatabase.insert returns -1 on failure, so false means no row was written.
        return (conexao.insert(TabelaDestino, null, cv) != -1);
    }

    /**
     * Inserts the given values as they are, with no column or type filtering.
     */
    public boolean Insert(String TabelaDestino, ContentValues cv) {
        return (conexao.insert(TabelaDestino, null, cv) != -1);
    }

    public void ExecutaComando(String sql) {
        conexao.execSQL(sql);
    }

    /**
     * Every result column is declared as "System.String" with width 1000, whatever it holds. Each
     * non-null cell is stored as a Double for FLOAT, a Long for INTEGER, and a String for any
     * other type.
     */
    public ERPDataTable BuscaDados(Context context, String Sql) {
        ERPDataTable.ERPDataRow rTemp;
        ERPDataTable dt = new ERPDataTable(context, Geral.TModuloApp.Geral);

        // Busca no banco
        Cursor cursor = conexao.rawQuery(Sql, null);

        for(int i = 0; i < cursor.getColumnCount(); i++) {
            dt.AddColumn(true, cursor.getColumnName(i), 1000, "System.String", "");
        }

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                //Transfere do cursora para a memória
                rTemp = dt.NewRow();

                for(int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    // The index is looked up by name, so if two result columns share a name, both
                    // reads use the single index getColumnIndex returns.
                    int posicaoInicial = cursor.getColumnIndex(columnName);

                    // SQL NULL cells are left unset in the row.
                    if(!(cursor.getString(posicaoInicial) == null)) {

                        if(cursor.getType(posicaoInicial) == Cursor.FIELD_TYPE_FLOAT)
                            rTemp.SetValue(columnName, cursor.getDouble(posicaoInicial));
                        else
                            if(cursor.getType(posicaoInicial) == Cursor.FIELD_TYPE_INTEGER)
                                rTemp.SetValue(columnName, cursor.getLong(posicaoInicial));
                            else
                                rTemp.SetValue(columnName, cursor.getString(posicaoInicial));
                    }
                }

                //Adiciona nova linha na tabela
                dt.AddRow(rTemp);
            }
        }

        cursor.close();

        return dt;
    }

    /**
     * Reads every column of TabelaDestino, filtered by Filtro, with no blank first row and no
     * ordering.
     */
    public ERPDataTable BuscaDados(Context context, String TabelaDestino, String Filtro)
    {
        return BuscaDados(context, TabelaDestino, false, Filtro, null);
    }

    /**
     * Filtro is a WHERE clause without the keyword, and null returns every row. A null OrderBy
     * leaves the order to SQLite.
     */
    public ERPDataTable BuscaDados(Context context, String TabelaDestino, boolean addLinhaVazia, String Filtro, String OrderBy)
    {
        ERPDataTable.ERPDataRow rTemp;
        ERPDataTable dt = new ERPDataTable(context, Geral.TModuloApp.Geral);

        // Busca no banco
        Cursor cursor = conexao.query(TabelaDestino, null, Filtro, null, null, null, OrderBy);

        for(int i = 0; i < cursor.getColumnCount(); i++) {
            dt.AddColumn(true, cursor.getColumnName(i), 1000, "System.String", "");
        }

        // The blank row comes before the data, so when addLinhaVazia is true, query results start
        // at row index 1.
        if (addLinhaVazia)
            dt.AddRow(dt.NewRow());

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                //Transfere do cursora para a memória
                rTemp = dt.NewRow();

                for(int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    int posicaoInicial = cursor.getColumnIndex(columnName);

                    if(!(cursor.getString(posicaoInicial) == null)) {

                        if(cursor.getType(posicaoInicial) == Cursor.FIELD_TYPE_FLOAT)
                            rTemp.SetValue(columnName, cursor.getDouble(posicaoInicial));
                        else
                        if(cursor.getType(posicaoInicial) == Cursor.FIELD_TYPE_INTEGER)
                            rTemp.SetValue(columnName, cursor.getLong(posicaoInicial));
                        else
                            rTemp.SetValue(columnName, cursor.getString(posicaoInicial));
                    }
                }

                //Adiciona nova linha na tabela
                dt.AddRow(rTemp);
            }
        }

        cursor.close();

        return dt;
    }

    /**
     * Returns "" when the query yields no rows, and null when the first cell is SQL NULL.
     */
    public String ExecutaSQLString(String sql) {
        String rs = "";

        Cursor cursor = conexao.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            rs = cursor.getString(0);
        }

        cursor.close();

        return rs;
    }

    /**
     * Returns 0 when the query yields no rows.
     */
    public long ExecutaSQLLong(String sql) {
        long rs = 0;

        Cursor cursor = conexao.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            rs = cursor.getLong(0);
        }

        cursor.close();

        return rs;
    }

    /**
     * Returns 0 when the query yields no rows.
     */
    public double ExecutaSQLDouble(String sql) {
        double rs = 0;

        Cursor cursor = conexao.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            rs = cursor.getDouble(0);
        }

        cursor.close();

        return rs;
    }

    /**
     * Returns 0 when the query yields no rows.
     */
    public int ExecutaSQLInteger(String sql) {
        int rs = 0;

        Cursor cursor = conexao.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            rs = cursor.getInt(0);
        }

        cursor.close();

        return rs;
    }

}
