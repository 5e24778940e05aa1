/*
 * Opens a grid over the table handed through the application object and closes at once if there is
 * none. MontaColunas turns each named column into a TColunaGrid. Each column gets the declared
 * Formato or one derived from the type name, a date pattern if it holds dates, and a width
 * measured over the first 100 rows. cxGrid then draws the table with those columns.
 */
package movi.componentes.objetos;

import android.os.Bundle;
import android.widget.RelativeLayout;

import componentes.R;

import java.util.ArrayList;
import java.util.Locale;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.inicializacao;

/**
 * Read-only grid of a report table the caller left in inicializacao (setDataTable), titled by the
 * extra TITULO. The columns come from the table itself: caption from the name, format from the
 * type, width from the longest text.
 */
public class actGradeModelo1 extends ExtendedActivity {

    private Aplicacao app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_grade_modelo1);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        Bundle extras = getIntent().getExtras();
        PanelTopo panelTopo = new PanelTopo(this, extras == null ? "" : extras.getString("TITULO", ""), app);
        panelTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String output) {
                finish();
            }
        };

        // The table is read from the application object, not from the intent; without it there is
        // nothing to show, so the screen closes.
        ERPDataTable dt = ((inicializacao) getApplicationContext()).getDataTable();
        if (dt == null) {
            finish();
            return;
        }

        RelativeLayout gridContent = findViewById(R.id.gridContent);
        new cxGrid(gridContent, dt, MontaColunas(dt), app, null, null, null, "", "", true, 0);
    }

    private ArrayList<Geral.TColunaGrid> MontaColunas(ERPDataTable dt) {
        ArrayList<Geral.TColunaGrid> colunas = new ArrayList<>();
        if (dt.Columns == null) return colunas;
        for (Geral.TColuna c : dt.Columns) {
            if (c == null || c.Nome == null) continue;
            Geral.TColunaGrid g = new Geral.TColunaGrid();
            g.FieldName = c.Nome;
            g.Caption = Legenda(c.Nome);
            // A format set on the column wins over the one inferred from its type.
            g.Formato = c.Formato != null ? c.Formato : Formato(c.Tipo);
            if (g.Formato == Geral.TTipoFormatoDado.DATA)
                g.FormatoData = "System.Date".equals(c.Tipo) ? "dd/MM/yyyy" : "dd/MM/yyyy HH:mm";

            // About 9 dp per character of the longest text among the bold caption and the first
            // rows; numbers get room for their thousand separators and decimals.
            int tamanho = g.Caption.length() * 10 / 9 + 1;
            // Example: the caption Dta Ultimo Acesso has 17 characters and starts at 17 * 10 / 9 +
            // 1 = 19. At most the first 100 rows are measured, and null cells are skipped.
            for (int i = 0; i < dt.Count() && i < 100; i++) {
                String v = dt.get(i).AsString(c.Nome);
                if (v == null) continue;
                // A date is measured by the length of its pattern, 10 or 16.
                if (g.Formato == Geral.TTipoFormatoDado.DATA) v = g.FormatoData;
                else if (g.Formato == Geral.TTipoFormatoDado.NUMERO) v += v.substring(0, v.length() / 3) + "00";
                // A number has already gained a third of its length plus two, so 1234567 (7
                // characters) is measured as 11.
                tamanho = Math.max(tamanho, v.length());
            }
            // Width is 9 per character plus 24, kept between 60 and 300: 19 gives 195, a
            // 3-character column still gets 60, and 40 characters are capped at 300.
            g.Largura = Math.max(60, Math.min(300, tamanho * 9 + 24));
            colunas.add(g);
        }
        return colunas;
    }

    /** "DTA_ULTIMO_ACESSO" gives "Dta Ultimo Acesso". */
    private static String Legenda(String nome) {
        StringBuilder sb = new StringBuilder();
        for (String parte : nome.toLowerCase(Locale.ROOT).split("_")) {
            // Empty parts from doubled, leading or trailing underscores are skipped, so A__B gives
            // A B.
            if (parte.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(parte.charAt(0))).append(parte.substring(1));
        }
        return sb.toString();
    }

    private static Geral.TTipoFormatoDado Formato(String tipo) {
        if (tipo == null) return Geral.TTipoFormatoDado.TEXTO;
        if (tipo.equals("System.DateTime") || tipo.equals("System.Date")) return Geral.TTipoFormatoDado.DATA;
        if (tipo.equals("System.Boolean")) return Geral.TTipoFormatoDado.BOOLEANO;
        // Any type starting with System.Int or System.UInt, such as System.Int32, counts as a
        // number.
        if (tipo.startsWith("System.Int") || tipo.startsWith("System.UInt") || tipo.equals("System.Decimal")
                || tipo.equals("System.Double") || tipo.equals("System.Single")) return Geral.TTipoFormatoDado.NUMERO;
        return Geral.TTipoFormatoDado.TEXTO;
    }
}
