package movi.componentes.bdutils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable snapshot of an ERPDataRow's values (ERPDataRow.toRowValues), so a row can travel in
 * Intent extras. Column names are matched without regard to case.
 */
public class RowValues implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> valores;

    RowValues(HashMap<String, Object> valores) {
        this.valores = valores;
    }

    private Object valor(String coluna) {
        // A null column returns null without reading the map. Other names go through
        // ERPDataTable.chave, which is the lookup this class relies on to ignore case.
        return coluna == null ? null : valores.get(ERPDataTable.chave(coluna));
    }

    /** 0 when the value is null. */
    public int AsInteger(String coluna) {
        Integer i = ERPDataTable.paraInteger(valor(coluna));
        // Unboxing a null Integer would throw, so a missing value becomes 0.
        return i == null ? 0 : i;
    }

    /** 0 when the value is null. */
    public long AsLong(String coluna) {
        return ERPDataTable.paraLong(valor(coluna));
    }

    /** null when the value is null. */
    public String AsString(String coluna) {
        return ERPDataTable.paraString(valor(coluna), null);
    }
}
