package movi.componentes.bdutils;

import java.util.Locale;

/**
 * One condition of an ERPDataTable filter: the column's text (AsString) compared with valor. All
 * parameters added to a table must match for a row to pass.
 */
public class DataTableFilterParameter {

    public enum condicao {
        /** SQL LIKE: ignores case; % matches any run of characters and _ one character. Without wildcards it is a case-insensitive equality. */
        STRING_LIKE,
        /** Exact, case-sensitive equality. */
        STRING_IGUAL
    }

    final condicao Condicao;
    final String Coluna;
    final String Valor;

    public DataTableFilterParameter(condicao condicao, String coluna, String valor) {
        this.Condicao = condicao;
        this.Coluna = coluna;
        this.Valor = valor;
    }

    /** A null valor matches only null cells. */
    boolean Atende(ERPDataTable.ERPDataRow row) {
        String texto = row.AsString(Coluna);
        // With a null on either side, only null against null matches, whatever the condition.
        if (Valor == null || texto == null)
            return Valor == null && texto == null;

        if (Condicao == condicao.STRING_IGUAL)
            return texto.equals(Valor);

        // Both sides are lower-cased with Locale.ROOT, so matching does not depend on the device
        // language. matches() needs the whole text to fit, as LIKE does.
        return texto.toLowerCase(Locale.ROOT).matches(padraoLike(Valor.toLowerCase(Locale.ROOT)));
    }

    /** Regular expression equivalent to a LIKE pattern. */
    private static String padraoLike(String like) {
        // (?s) lets % and _ match line breaks too. "ab%c_" becomes (?s)\Qab\E.*\Qc\E. and there is
        // no escape, so % and _ are always wildcards.
        StringBuilder sb = new StringBuilder("(?s)");
        StringBuilder literal = new StringBuilder();
        for (char ch : like.toCharArray()) {
            if (ch == '%' || ch == '_') {
                if (literal.length() > 0) {
                    // Literal runs are quoted, so regex characters such as . or ( in the value
                    // match only themselves.
                    sb.append(java.util.regex.Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                sb.append(ch == '%' ? ".*" : ".");
            } else {
                literal.append(ch);
            }
        }
        if (literal.length() > 0)
            sb.append(java.util.regex.Pattern.quote(literal.toString()));
        return sb.toString();
    }
}
