/*
 * Robolectric tests that start a local web service stub once for the class, point the app's base
 * URL at it and log in before each test. They then drive the service's tables through ERPDataTable
 * and the pickers over them: filtering, grouping, a rejected call without a session, the cxGrid
 * long press, SelRegistro with search, and SelecaoData. The pickers answer from a popup, so the
 * tests wait for the popup, pump the main looper, and read results captured by their listeners.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import componentes.R;
import movi.admin.inicio.actWelcome;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.agenda.SelecaoData;
import movi.componentes.bdutils.DataTableFilterParameter;
import movi.componentes.bdutils.ERPDataTable;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's tables in ERPDataTable and the pickers over them, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class SelecaoTest {
    /**
     * Shared by every test: started once in iniciaServico and stopped in paraServico.
     */
    private static ServidorWS ws;
    /**
     * Rebuilt for each test by conecta, so a logout in one test does not reach another.
     */
    private Aplicacao app;

    @BeforeClass
    public static void iniciaServico() throws Exception {
        ws = ServidorWS.inicia(0);
    }

    @AfterClass
    public static void paraServico() {
        ws.para();
    }

    @Before
    public void conecta() {
        // The URL has to be in the preferences before the activity and Aplicacao are built. commit
        // writes synchronously, so it is stored when the next line runs.
        RuntimeEnvironment.getApplication().getSharedPreferences(Aplicacao.PREFERENCIAS, Context.MODE_PRIVATE).edit()
                .putString(Aplicacao.CHAVE_URL_BASE, ws.url()).commit();
        Activity tela = Robolectric.buildActivity(actWelcome.class).setup().get();
        app = new Aplicacao(tela, Geral.TModuloApp.Geral);
        // If login fails, every test fails here in setup, not in its own assertions.
        assertTrue(app.EfetuaLogin("gerente", app.ut.CriptografaSenha("movi123"), ""));
    }

    /**
     * The first parameter is a comma list of empresa.revenda pairs, for example "1.1,1.2" for two
     * stores of company 1.
     */
    private static Geral.TParametro[] lojas(String lista, String identificacao) {
        return new Geral.TParametro[]{new Geral.TParametro("LISTA_EMPRESA_REVENDA", lista), new Geral.TParametro("IDENTIFICACAO", identificacao)};
    }

    @Test
    public void tabelaDoServicoFiltraAgrupaELeTipos() {
        ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
        assertTrue(app.BuscaDadosAuxiliares(dt, 10, lojas("1.1,1.2", "")));
        // Five rows for the two stores: the test expects row 3 to belong to revenda 2.
        assertEquals(5, dt.Count());
        assertEquals(Integer.valueOf(10), dt.get(0).AsInteger("DEPARTAMENTO"));
        assertEquals("Vendas Novos", dt.get(0).AsString("NOME"));
        assertEquals(2L, dt.get(3).AsLong("REVENDA"));

        // The % wildcards let "oficina" match anywhere in NOME; the test expects two rows.
        dt.AddFilterParameter(new DataTableFilterParameter(DataTableFilterParameter.condicao.STRING_LIKE, "NOME", "%oficina%"));
        dt.ApplyFilter();
        assertEquals(2, dt.FilteredRows.size());
        // The filter is cleared before the next parameter, so the count of 2 below comes from the
        // REVENDA condition alone.
        dt.ClearFilter(true);
        dt.AddFilterParameter(new DataTableFilterParameter(DataTableFilterParameter.condicao.STRING_IGUAL, "REVENDA", "2"));
        dt.ApplyFilter();
        assertEquals(2, dt.FilteredRows.size());

        dt.setGroupColumn("REVENDA");
        // Grouping counts all five rows, not only the two filtered ones: 2 headers + 5 rows = 7.
        assertEquals(2 + 5, dt.getGroupedCount());
        assertTrue(dt.getItemAtPosition(0).IsHeader);
        // Collapsing group "1" hides its three rows: 2 headers + 2 rows = 4.
        dt.groupedRows.get("1").Expanded = false;
        assertEquals(2 + 2, dt.getGroupedCount());
        assertEquals("2", dt.getItemAtPosition(1).row.AsString("REVENDA"));

        ERPDataTable oficina = new ERPDataTable(app.ctx, app.Modulo);
        // With store 1.2 and identification "O", the service is expected to return only the
        // workshop row.
        assertTrue(app.BuscaDadosAuxiliares(oficina, 10, lojas("1.2", "O")));
        assertEquals(1, oficina.Count());
        assertEquals("Oficina Rápida", oficina.get(0).AsString("NOME"));
    }

    @Test
    public void semSessaoOServicoRecusa() {
        // Without a session, the stub rejects the call and its message becomes the app's error
        // message.
        app.LimpaLogin();
        assertFalse(app.BuscaDadosAuxiliares(new ERPDataTable(app.ctx, app.Modulo), 10, lojas("1.1", "")));
        assertEquals(ServidorWS.MENSAGEM_SESSAO_INVALIDA, app.getMensagemErro());
    }

    /**
     * Polls up to 200 times with a 20 ms sleep, about four seconds. Each round idles the main
     * looper so posted work can open the popup. Throws AssertionError if no popup is showing by
     * then.
     */
    static PopupWindow esperaPopup() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (p != null && p.isShowing()) return p;
            Thread.sleep(20);
        }
        throw new AssertionError("o popup não abriu");
    }

    /** Every view under v whose text is the given one. */
    static List<TextView> comTexto(View v, String texto, List<TextView> achados) {
        // Depth-first search that adds each match to achados and returns that same list.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) achados.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) comTexto(((ViewGroup) v).getChildAt(i), texto, achados);
        return achados;
    }

    @Test
    public void gradeAvisaOToqueLongoNaLinha() {
        ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
        assertTrue(app.BuscaDadosAuxiliares(dt, 10, lojas("1.1", "")));
        Geral.TColunaGrid nome = new Geral.TColunaGrid();
        nome.FieldName = "NOME";
        nome.Largura = 200;
        ArrayList<Geral.TColunaGrid> colunas = new ArrayList<>();
        colunas.add(nome);
        RelativeLayout pai = new RelativeLayout(app.ctx);
        // cxGrid builds its views inside pai, so the RecyclerView is found there and not returned
        // by the constructor.
        cxGrid grade = new cxGrid(pai, dt, colunas, app, null, null, null, "", "", false, 0);
        String[] tocada = new String[1];
        grade.LongTouchListener = (posicao, linha) -> tocada[0] = linha.AsString("NOME");

        RecyclerView lista = (RecyclerView) comTipo(pai, RecyclerView.class);
        // The list is not attached to a window, so measure and layout are called by hand to make
        // it create and bind its row views.
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 1280);
        // Child 1 is expected to show dt row 1, so the grid puts no header before its rows.
        assertTrue(lista.getChildAt(1).performLongClick());
        assertEquals(dt.get(1).AsString("NOME"), tocada[0]);
    }

    private static View comTipo(View v, Class<?> tipo) {
        // Returns the first match in depth-first order, or null when nothing under v has that
        // type.
        if (tipo.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = comTipo(((ViewGroup) v).getChildAt(i), tipo);
                if (achado != null) return achado;
            }
        return null;
    }

    @Test
    public void selRegistroMultiploComBusca() throws Exception {
        ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
        assertTrue(app.BuscaDadosAuxiliares(dt, 10, lojas("1.1,1.2", "")));
        String[] escolha = new String[1];
        // Each id is EMPRESA, REVENDA and DEPARTAMENTO joined by ".", and several ids are joined
        // by ","; "1.1.20" is passed as the initial value.
        SelRegistro sel = new SelRegistro(app, "Selecione os Departamentos", dt, null, new String[]{"EMPRESA", "REVENDA", "DEPARTAMENTO"},
                new String[]{"EMPRESA", "REVENDA", "DEPARTAMENTO", "NOME"}, ".", ".", "1.1.20", true, null, false);
        sel.listener = id -> escolha[0] = id;
        sel.Show();
        View content = esperaPopup().getContentView();

        ((EditText) content.findViewById(R.id.laySelRegistroedtSearch)).setText("vendas");
        // Idling lets the search text's filtering run before the buttons are pressed.
        shadowOf(Looper.getMainLooper()).idle();
        content.findViewById(R.id.btnTodos).performClick();
        content.findViewById(R.id.btnOk).performClick();
        // Expected result after searching "vendas" and pressing btnTodos, with the initial
        // "1.1.20" included.
        assertEquals("1.1.10,1.1.11,1.1.20,1.2.10", escolha[0]);
    }

    @Test
    public void selRegistroSimplesDevolveOIndiceOriginal() throws Exception {
        String[] escolha = new String[1];
        // No table here: the rows come from the string array.
        SelRegistro sel = new SelRegistro(app, "Selecione a Loja", null, new String[]{"Loja Centro", "Loja Norte", "Oficina Sul"},
                null, null, null, null, null, false, null, false);
        sel.listener = id -> escolha[0] = id;
        sel.Show();
        View content = esperaPopup().getContentView();

        ((EditText) content.findViewById(R.id.laySelRegistroedtSearch)).setText("nort");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = content.findViewById(R.id.listaSelRegistro);
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 1280);
        // Searching "nort" leaves only "Loja Norte".
        assertEquals(1, lista.getAdapter().getItemCount());
        lista.getChildAt(0).performClick();
        // The result is the row's index in the original array (1), not its position in the
        // filtered list (0).
        assertEquals("1", escolha[0]);
    }

    @Test
    public void selecaoDataDevolveLojaEData() throws Exception {
        Object[] escolha = new Object[4];
        // The listener receives the date, the store id, the company and the revenda; the array
        // keeps them for the assertions.
        SelecaoData sel = new SelecaoData(app, true, 1, true);
        sel.listener = (data, idLoja, empresa, revenda) -> {
            escolha[0] = data;
            escolha[1] = idLoja;
            escolha[2] = empresa;
            escolha[3] = revenda;
        };
        sel.Show();
        View content = esperaPopup().getContentView();
        // The store names arrive after the popup opens, so the loop waits up to 50 rounds for
        // "Loja Norte" to appear.
        for (int i = 0; i < 50 && comTexto(content, "Loja Norte", new ArrayList<>()).isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View loja = comTexto(content, "Loja Norte", new ArrayList<>()).get(0);
        while (!loja.hasOnClickListeners()) loja = (View) loja.getParent();
        loja.performClick();

        ListView datas = content.findViewById(R.id.laySelecaoDatalistView);
        // Position 2 of the date list is expected to be today plus two days.
        datas.performItemClick(null, 2, 2);
        // Locale.US fixes the digits and format used to build the expected dd/MM/yyyy string.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(app.ut.AddDays(app.ut.DataAtual(), 2)), escolha[0]);
        // Loja Norte is expected to map to store id 2, company 1 and revenda 2.
        assertEquals(2, escolha[1]);
        assertEquals(1, escolha[2]);
        assertEquals(2, escolha[3]);
    }
}
