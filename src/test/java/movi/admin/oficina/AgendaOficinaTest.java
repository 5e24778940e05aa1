/*
 * Robolectric tests that drive three screens (the workshop agenda, the consultant board and the
 * service-order list) against a ServidorWS that is started once for the class and whose url each
 * test points the client at before logging in as gerente. Each test opens a screen, works its
 * filters, popups and lists through taps, and asserts on the counts, labels, dialogs and started
 * Intents that the server's data produces. Work on the main looper is only delivered when a helper
 * idles it, so every check after a tap or a load goes through esperaAte. Taps go through toca so
 * the click debounce has expired, and popupNovo tells a newly opened popup from one already seen.
 */
package movi.admin.oficina;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.agenda.actAgendaConsultor;
import movi.componentes.oficina.actDadosAtendimento;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The workshop agenda, the appointments board and the service-order list (jobs J17-J19) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AgendaOficinaTest {
    private static ServidorWS ws;
    private Aplicacao app;

    @BeforeClass
    public static void iniciaServico() throws Exception {
        // Called once before any test; the same server and its url() serve every test in the
        // class.
        ws = ServidorWS.inicia(0);
    }

    @AfterClass
    public static void paraServico() {
        ws.para();
    }

    @Before
    public void conecta() {
        // Done first in each test so that the login below and the screens opened afterwards call
        // this server's url.
        Iniciar.apontaServico(ws.url());
        app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // The password goes through CriptografaSenha before EfetuaLogin; if the login fails, the
        // test stops here instead of failing later on a screen.
        assertTrue(app.EfetuaLogin("gerente", app.ut.CriptografaSenha("movi123"), ""));
    }

    // ---------------------------------------------------------------- helpers

    private static void esperaAte(BooleanSupplier condicao, String falha) throws InterruptedException {
        // Each round runs the pending main-looper tasks, so results posted from background work
        // reach the views, and then tests the condition; 250 rounds with 20 ms sleeps give about
        // five seconds of wall time before failing.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError(falha);
    }

    /** Taps a control after the debounce of ValidClick has passed. */
    private static void toca(View v) {
        // Advancing the looper clock by two seconds lets the ValidClick debounce expire, so a tap
        // right after another is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * anterior is a one-element in/out slot holding the last popup seen: the wait ends only on a
     * showing popup that differs from it, and the new popup is stored so the next call needs a
     * newer one. Passing {null} accepts any showing popup.
     */
    private static View popupNovo(PopupWindow[] anterior) throws InterruptedException {
        esperaAte(() -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p != anterior[0] && p.isShowing();
        }, "o popup não abriu");
        anterior[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return anterior[0].getContentView();
    }

    /**
     * Depth-first, pre-order search that collects TextViews whose whole text equals texto exactly;
     * callers take get(0), the first match in tree order.
     */
    private static List<TextView> comTexto(View v, String texto, List<TextView> achados) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) achados.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) comTexto(((ViewGroup) v).getChildAt(i), texto, achados);
        return achados;
    }

    /**
     * findViewById may return null before a view is inflated, so callers that can poll too early
     * check for null first, as the no-show overlay wait does.
     */
    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static String texto(Activity tela, int id) {
        return texto(tela.getWindow().getDecorView(), id);
    }

    /**
     * Returns the message of the latest dialog shown, or null if none. The latest dialog stays
     * reported until ShadowDialog.reset(), which is why tests reset before expecting no dialog or
     * a new one.
     */
    private static String aviso() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Today plus n days, keeping the current time of day; Calendar rolls months and years, so n =
     * 3 on the 30th of a 30-day month lands on the 3rd of the next month.
     */
    private static Date dias(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        return c.getTime();
    }

    /**
     * The dd/MM/yyyy pattern is the one the date labels and the board's DATA_STR extra are
     * compared against.
     */
    private static String data(Date d) {
        return new SimpleDateFormat("dd/MM/yyyy").format(d);
    }

    /** Picks the period in the Calendario that is open (it shows the current month) and confirms. */
    private static void escolhePeriodo(View calendario, Date inicio, Date fim) {
        // The calendar opens on the current month, so the month offset for the first date is
        // counted from now.
        Calendar mostrado = Calendar.getInstance();
        for (Date dia : new Date[]{inicio, fim}) {
            Calendar alvo = Calendar.getInstance();
            alvo.setTime(dia);
            // Month offset: target one year later in month index 2, shown in month index 10, gives
            // 1*12 + 2 - 10 = 4 clicks on Próximo; a negative offset clicks Anterior instead.
            int meses = (alvo.get(Calendar.YEAR) - mostrado.get(Calendar.YEAR)) * 12 + alvo.get(Calendar.MONTH) - mostrado.get(Calendar.MONTH);
            for (; meses > 0; meses--) calendario.findViewById(componentes.R.id.calendarioBtnProximo).performClick();
            for (; meses < 0; meses++) calendario.findViewById(componentes.R.id.calendarioBtnAnterior).performClick();
            // The second date is counted from the month the first one left the calendar on.
            mostrado = alvo;
            View grade = calendario.findViewById(componentes.R.id.calendarioDias);
            ((View) comTexto(grade, String.valueOf(alvo.get(Calendar.DAY_OF_MONTH)), new ArrayList<>()).get(0).getParent()).performClick();
        }
        toca(calendario.findViewById(componentes.R.id.calendarioBtnConfirmar));
    }

    /** The rows of a list, laid out at a size that fits them all. */
    private static RecyclerView linhas(RecyclerView lista) {
        // Measuring and laying out at 720x8000 px makes the RecyclerView bind every row that fits,
        // so getChildAt(i) is row i while the list is scrolled to the top. The same list is
        // returned for chaining, and callers lay it out again after the data changes.
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 8000);
        return lista;
    }

    private static Intent aberta(Activity tela) throws InterruptedException {
        Intent[] i = new Intent[1];
        // getNextStartedActivity consumes the Intent it returns, so each started screen is read
        // once; the array carries the value out of the lambda.
        esperaAte(() -> (i[0] = shadowOf(tela).getNextStartedActivity()) != null, "nenhuma tela foi aberta");
        return i[0];
    }

    /**
     * Checks that a row tap opened actDadosAtendimento with the expected module ordinal, company,
     * store and contact; the -1 and 0 defaults make a missing extra fail.
     */
    private static void confereDetalhe(Intent i, int empresa, int revenda, long contato) {
        assertEquals(actDadosAtendimento.class.getName(), i.getComponent().getClassName());
        assertEquals(Geral.TModuloApp.Geral.ordinal(), i.getIntExtra("TIPO_MODULO", -1));
        assertEquals(empresa, i.getIntExtra("EMPRESA", 0));
        assertEquals(revenda, i.getIntExtra("REVENDA", 0));
        assertEquals(contato, i.getLongExtra("CONTATO", 0));
    }

    // ---------------------------------------------------------------- the agenda (J17)

    private static actAgendaOficina abreAgenda() throws InterruptedException {
        // setup() runs create, start and resume; the progress overlay turning GONE marks the end
        // of the first load.
        actAgendaOficina tela = Robolectric.buildActivity(actAgendaOficina.class).setup().get();
        View progresso = tela.findViewById(R.id.layProgressOverlay);
        esperaAte(() -> progresso.getVisibility() == View.GONE, "a agenda não carregou");
        return tela;
    }

    /** Chooses every store and the period in the filter panel (left open). */
    private static void escolheLojasEPeriodo(actAgendaOficina tela, Date inicio, Date fim) throws InterruptedException {
        // The latest popup is recorded before the panel opens, so popupNovo waits for the store
        // picker and not an older popup; the date popup is then told apart from the store picker
        // the same way.
        PopupWindow[] ultimo = {shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()};
        toca(tela.findViewById(R.id.btnSettings));
        toca(tela.findViewById(R.id.pnlLoja));
        View lojas = popupNovo(ultimo);
        // btnTodos selects every store and btnOk confirms, which is what makes the store label
        // read 1.1,1.2 in the tests.
        toca(lojas.findViewById(componentes.R.id.btnTodos));
        toca(lojas.findViewById(componentes.R.id.btnOk));
        toca(tela.findViewById(R.id.panelData));
        escolhePeriodo(popupNovo(ultimo), inicio, fim);
    }

    /**
     * Choosing stores and period only changes the panel; the query runs when lblAtualizar is
     * tapped.
     */
    private static void filtra(actAgendaOficina tela, Date inicio, Date fim) throws InterruptedException {
        escolheLojasEPeriodo(tela, inicio, fim);
        toca(tela.findViewById(R.id.lblAtualizar));
    }

    /** Picks, in the departments' picker that opens, the ones the search finds. */
    private static void escolheDepartamento(String busca) throws InterruptedException {
        // Typing the search narrows the picker's list, so btnTodos selects only the departments
        // the search left visible. The caller must open the picker right before, since any showing
        // popup is accepted.
        View sel = popupNovo(new PopupWindow[]{null});
        ((EditText) sel.findViewById(componentes.R.id.laySelRegistroedtSearch)).setText(busca);
        toca(sel.findViewById(componentes.R.id.btnTodos));
        toca(sel.findViewById(componentes.R.id.btnOk));
    }

    /** The page of the pager that holds the appointment list (the other one is the dashboard). */
    private static View paginaLista(actAgendaOficina tela) {
        // The pager's two pages are both its children; the one without the totals label
        // rlTotalAgendamentos is the list page.
        ViewPager pager = tela.findViewById(R.id.visualizadorPaginas);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.rlTotalAgendamentos) == null) return pager.getChildAt(i);
        throw new AssertionError("a lista não está no pager");
    }

    @Test
    public void agendaListaAsLojasEDatasEscolhidasEAsPizzasContam() throws Exception {
        // A freshly opened agenda shows store 1.1; after filtering five days back to three ahead
        // over every store, the list totals 6 and the dashboard counts must agree with it.
        actAgendaOficina tela = abreAgenda();
        assertEquals("1.1", texto(tela, R.id.lblLoja));
        filtra(tela, dias(-5), dias(3));
        View lista = paginaLista(tela);
        esperaAte(() -> texto(lista, R.id.lblQuantidade).equals("Total: 6"), "a lista não mostrou os 6 agendamentos do período");
        assertEquals("1.1,1.2", texto(tela, R.id.lblLoja));
        assertEquals(data(dias(-5)), texto(tela, R.id.lblDataIni));

        assertEquals("6", texto(tela, R.id.lblTotalAgendamentos));
        assertTrue(texto(tela, R.id.lblAgendamentosCom).startsWith("3 ("));
        assertTrue(texto(tela, R.id.lblCadastroCom).startsWith("5 ("));
        assertTrue(texto(tela, R.id.lblChecklistCom).startsWith("2 ("));
        assertEquals("1", texto(tela, R.id.lblNC));

        // Tapping the no-show tile opens an overlay with its own list, which is inflated after the
        // tap; hence the null check on lblQuantidade.
        toca(tela.findViewById(R.id.pnlNC));
        View sobreposta = tela.findViewById(R.id.gridOverContent);
        esperaAte(() -> sobreposta.findViewById(R.id.lblQuantidade) != null && texto(sobreposta, R.id.lblQuantidade).equals("Total: 1"), "o balde de não compareceu não abriu");
        assertEquals(View.VISIBLE, tela.findViewById(R.id.gridOverTop).getVisibility());
        toca(sobreposta.findViewById(R.id.slVoltar));
        esperaAte(() -> tela.findViewById(R.id.gridOverTop).getVisibility() == View.GONE, "o balde não fechou");

        ((EditText) lista.findViewById(R.id.edtSearch)).setText("pereira");
        esperaAte(() -> texto(lista, R.id.lblQuantidade).equals("Total: 1"), "a busca não filtrou");
        RecyclerView linhas = linhas(lista.findViewById(R.id.listView));
        assertEquals("João Pereira", texto(linhas.getChildAt(0), R.id.layListaAgendamentoItemlblNomeCliente));
        toca(linhas.getChildAt(0));
        confereDetalhe(aberta(tela), 1, 1, 70003);
    }

    @Test
    public void departamentoEApenasAppFiltramEUmBaldeVazioAvisa() throws Exception {
        actAgendaOficina tela = abreAgenda();
        escolheLojasEPeriodo(tela, dias(-5), dias(3));
        toca(tela.findViewById(R.id.rlDepartamentos));
        escolheDepartamento("rápida");
        // The search rápida leaves only department 1.2.20 in the picker, and refreshing narrows
        // the period's list to 2.
        assertEquals("1.2.20", texto(tela, R.id.lblDepartamento));
        toca(tela.findViewById(R.id.lblAtualizar));
        View lista = paginaLista(tela);
        esperaAte(() -> texto(lista, R.id.lblQuantidade).equals("Total: 2"), "o departamento 1.2.20 deveria ter 2 agendamentos");
        // The app-origin tile has nothing to show, so the screen warns with a dialog and the
        // overlay stays hidden.
        toca(tela.findViewById(R.id.llOrigemApp));
        assertEquals("Não há registro para ser exibido.", aviso());
        assertEquals(View.GONE, tela.findViewById(R.id.gridOverTop).getVisibility());

        toca(tela.findViewById(R.id.btnSettings));
        // Plain performClick toggles the checkbox itself; toca would climb to an ancestor if the
        // box has no click listener of its own.
        tela.findViewById(R.id.chkApenasApp).performClick();
        toca(tela.findViewById(R.id.lblAtualizar));
        esperaAte(() -> texto(lista, R.id.lblQuantidade).equals("Total: 0"), "Apenas App deveria deixar a lista vazia");
        assertEquals(View.VISIBLE, lista.findViewById(R.id.semRegistros).getVisibility());
    }

    @Test
    public void periodoAcimaDe60DiasAvisaEVoltaParaHoje() throws Exception {
        actAgendaOficina tela = abreAgenda();
        // A span of 61 days is refused with a dialog and both dates fall back to today; a newly
        // opened agenda still shows store 1.1, so the refused filter was not kept.
        filtra(tela, dias(0), dias(61));
        assertEquals("O período não pode ser maior que 60 dias.", aviso());
        assertEquals(data(dias(0)), texto(tela, R.id.lblDataIni));
        assertEquals(data(dias(0)), texto(tela, R.id.lblDataFim));
        assertEquals("1.1", texto(abreAgenda(), R.id.lblLoja));

        // Clears the earlier warning so aviso() returns null unless the next filter raises a new
        // dialog.
        ShadowDialog.reset();
        // Today through 60 days ahead is accepted without a warning, and a newly opened agenda now
        // shows 1.1,1.2, so the accepted filter was kept.
        filtra(tela, dias(0), dias(60));
        View lista = paginaLista(tela);
        esperaAte(() -> texto(lista, R.id.lblQuantidade).equals("Total: 6"), "60 dias deveriam buscar os agendamentos de hoje em diante");
        assertNull(aviso());
        assertEquals("1.1,1.2", texto(abreAgenda(), R.id.lblLoja));
    }

    // ---------------------------------------------------------------- the board (J18)

    private static Intent quadro(int idEmpresa, int revenda, Date dia) {
        // Builds the board's Intent: company id, group 1, module ordinal, DMS company 1, the given
        // store and the day as a dd/MM/yyyy string.
        return new Intent(RuntimeEnvironment.getApplication(), actAgendaConsultor.class)
                .putExtra("ID_EMPRESA", idEmpresa).putExtra("ID_EMPRESA_GRUPO", 1).putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal())
                .putExtra("EMPRESA_DMS", 1).putExtra("REVENDA_DMS", revenda).putExtra("DATA_STR", data(dia));
    }

    @Test
    public void quadroMostraOsAgendamentosDoDiaEDaLoja() throws Exception {
        // Tomorrow at store 1.1 has 2 appointments split over 2 consultants, the first of whom has
        // one of them.
        actAgendaConsultor tela = Robolectric.buildActivity(actAgendaConsultor.class, quadro(1, 1, dias(1))).setup().get();
        ListView lista = tela.findViewById(componentes.R.id.lstAgendamentos);
        esperaAte(() -> lista.getAdapter() != null, "o quadro não carregou");
        assertEquals("1.1 - Loja Centro", texto(tela, componentes.R.id.lblLoja));
        assertEquals(2, lista.getAdapter().getCount());
        ViewGroup consultores = tela.findViewById(componentes.R.id.slConsultores);
        assertEquals(2, consultores.getChildCount());
        assertEquals("Rafael Souza", texto(consultores.getChildAt(0), componentes.R.id.lblNomeConsultor));
        assertTrue(texto(consultores.getChildAt(0), componentes.R.id.lblOcupacaoConsultor).startsWith("1 agendamento · "));

        // getView inflates and binds row 1 directly from the adapter, without the ListView being
        // laid out; tapping it opens the detail for contact 70002.
        View linha = lista.getAdapter().getView(1, null, lista);
        assertEquals("Juliana Prado", texto(linha, componentes.R.id.layAgendamentosedtConsultor));
        assertTrue(texto(linha, componentes.R.id.layAgendamentosedtVeiculo).contains("Ana Costa"));
        toca(linha.findViewById(componentes.R.id.parent));
        confereDetalhe(aberta(tela), 1, 1, 70002);

        // Company id 2 with store 2 on the same day gets no appointments, and the empty label must
        // show.
        actAgendaConsultor vazio = Robolectric.buildActivity(actAgendaConsultor.class, quadro(2, 2, dias(1))).setup().get();
        esperaAte(() -> ((ListView) vazio.findViewById(componentes.R.id.lstAgendamentos)).getAdapter() != null, "o quadro vazio não carregou");
        assertEquals(View.VISIBLE, vazio.findViewById(componentes.R.id.lblSemRegistros).getVisibility());
    }

    // ---------------------------------------------------------------- the service orders (J19)

    private static actListaOrdemServico abreOrdens() throws InterruptedException {
        actListaOrdemServico tela = Robolectric.buildActivity(actListaOrdemServico.class).setup().get();
        // The title only carries the count once loading has finished, so the wait matches the
        // Ordem de Serviço (n) pattern.
        esperaAte(() -> titulo(tela).matches("Ordem de Serviço \\(\\d+\\)"), "a lista de O.S. não carregou");
        return tela;
    }

    private static String titulo(Activity tela) {
        return texto(tela, componentes.R.id.layPanelTopotxtTitulo);
    }

    @Test
    public void ordensDeServicoFiltramPorLojaTipoDeDataEBusca() throws Exception {
        actListaOrdemServico tela = abreOrdens();
        // The default store lists 3 orders; ticking the 1.2 Loja Norte label adds that store and
        // raises the total to 4.
        assertEquals("Ordem de Serviço (3)", titulo(tela));

        toca(tela.findViewById(R.id.btnSettings));
        View painel = tela.findViewById(R.id.slLojas);
        comTexto(painel, "1.2 Loja Norte", new ArrayList<>()).get(0).performClick();
        toca(tela.findViewById(R.id.btnAtualizar));
        esperaAte(() -> titulo(tela).equals("Ordem de Serviço (4)"), "a loja 1.2 não entrou na lista");

        toca(tela.findViewById(R.id.btnSettings));
        tela.findViewById(R.id.rbDataAbertura).performClick();
        // Recorded after the panel opens but before the date panel is tapped, so popupNovo waits
        // for the calendar.
        PopupWindow[] ultimo = {shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()};
        toca(tela.findViewById(R.id.panelData));
        escolhePeriodo(popupNovo(ultimo), dias(-2), dias(0));
        toca(tela.findViewById(R.id.btnAtualizar));
        esperaAte(() -> titulo(tela).equals("Ordem de Serviço (2)"), "o filtro pela data de abertura não se aplicou");

        toca(tela.findViewById(R.id.btnSettings));
        // The period picked for the opening date stays; only the date type changes, which narrows
        // the list to order 1198.
        tela.findViewById(R.id.rbDataEncerramento).performClick();
        toca(tela.findViewById(R.id.btnAtualizar));
        esperaAte(() -> titulo(tela).equals("Ordem de Serviço (1)"), "o filtro pela data de encerramento não se aplicou");
        RecyclerView linhas = linhas(tela.findViewById(R.id.listView));
        assertEquals("1198", texto(linhas.getChildAt(0), R.id.lblNroOs));

        toca(tela.findViewById(R.id.btnSettings));
        tela.findViewById(R.id.rbSemFiltroData).performClick();
        toca(tela.findViewById(R.id.btnAtualizar));
        esperaAte(() -> titulo(tela).equals("Ordem de Serviço (4)"), "sem filtro de data a lista deveria voltar a 4");
        ((EditText) tela.findViewById(R.id.edtSearch)).setText("pereira s10");
        esperaAte(() -> titulo(tela).equals("Ordem de Serviço (2)"), "a busca não filtrou");
        linhas(linhas);
        toca(linhas.getChildAt(0).findViewById(R.id.parent));
        confereDetalhe(aberta(tela), 1, 1, 70003);

        ((EditText) tela.findViewById(R.id.edtSearch)).setText("");
        toca(tela.findViewById(R.id.btnSettings));
        toca(tela.findViewById(R.id.panelDepartamentos));
        escolheDepartamento("rápida");
        toca(tela.findViewById(R.id.btnAtualizar));
        esperaAte(() -> titulo(tela).equals("Ordem de Serviço (1)"), "o departamento 1.2.20 não filtrou");
        assertEquals("Ordem de Serviço (1)", titulo(abreOrdens()));
    }

    @Test
    public void chipDeStatusDaOrdemIncluiProvidencia() throws Exception {
        actListaOrdemServico tela = abreOrdens();
        RecyclerView linhas = linhas(tela.findViewById(R.id.listView));
        // Row 1 of the default list is order 1198, which starts with no follow-up action recorded.
        View os1198 = linhas.getChildAt(1);
        assertEquals("1198", texto(os1198, R.id.lblNroOs));
        assertEquals("Sem providências", texto(os1198, R.id.lblStatusProvidencia));

        PopupWindow[] ultimo = {shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()};
        toca(os1198.findViewById(R.id.panelStatus));
        View popup = popupNovo(ultimo);
        ViewGroup tipos = popup.findViewById(componentes.R.id.slTipos);
        // The status popup offers 5 types; the fifth is chosen and Gravar is pressed before any
        // description is typed.
        assertEquals(5, tipos.getChildCount());
        toca(tipos.getChildAt(4));
        toca(popup.findViewById(componentes.R.id.btnGravar));
        ((EditText) popup.findViewById(componentes.R.id.edtDescricao)).setText("Veículo lavado e pronto.");
        popup.findViewById(componentes.R.id.rbPublico).performClick();
        toca(popup.findViewById(componentes.R.id.btnGravar));
        // The list is laid out again on every poll so the rebound row 1 is read.
        esperaAte(() -> texto(linhas(linhas).getChildAt(1), R.id.lblStatusProvidencia).startsWith("Veículo pronto para retirada · "),
                "a lista não mostrou a nova providência");
    }

    // ---------------------------------------------------------------- errors

    @Test
    public void semSessaoAsTelasAvisamEFecham() throws Exception {
        // With the login cleared, every screen's first request gets the server's invalid-session
        // reply.
        app.LimpaLogin();

        // The agenda shows the invalid-session message as a toast and closes by itself.
        actAgendaOficina agenda = Robolectric.buildActivity(actAgendaOficina.class).setup().get();
        esperaAte(agenda::isFinishing, "a agenda não fechou");
        assertEquals(ServidorWS.MENSAGEM_SESSAO_INVALIDA, ShadowToast.getTextOfLatestToast());

        // The board shows the message in a dialog and closes only after its positive button is
        // pressed.
        actAgendaConsultor quadro = Robolectric.buildActivity(actAgendaConsultor.class, quadro(1, 1, dias(1))).setup().get();
        esperaAte(() -> ServidorWS.MENSAGEM_SESSAO_INVALIDA.equals(aviso()), "o quadro não avisou");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quadro.isFinishing());

        // Cleared so the board's dialog is not taken for the order list's.
        ShadowDialog.reset();
        actListaOrdemServico ordens = Robolectric.buildActivity(actListaOrdemServico.class).setup().get();
        esperaAte(() -> ServidorWS.MENSAGEM_SESSAO_INVALIDA.equals(aviso()), "a lista de O.S. não avisou");
        // The order list stays open while its dialog shows and closes only after the positive
        // button is pressed.
        assertFalse(ordens.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ordens.isFinishing());
    }
}
