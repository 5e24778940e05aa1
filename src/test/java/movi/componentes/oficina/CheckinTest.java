/*
 * Drives the vehicle check-in screen (actCheckin) and the new-appointment menu
 * (actCardapioAgendamento) under Robolectric, after logging in as gerente against a web service
 * shared by the class. Tests open a screen with Intent extras and tap through its controls with
 * toca. The helpers then poll the main looper until a view state, popup, bottom sheet or alert
 * dialog appears. Each wait takes the window shown before, so an older window is not mistaken for
 * the new one. Most tests end by checking labels, warnings and toasts, and some also check what
 * the service stored, through a separate Aplicacao.
 */
package movi.componentes.oficina;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import componentes.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.ExtendedInput;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The check-in of a vehicle (job J22) and the new-appointment menu (job J23) against the web service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
    /**
     * Started once in iniciaServico and stopped in paraServico; every test talks to the same
     * instance, so data a test stores there stays for later tests.
     */
    private static ServidorWS ws;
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
    public void entra() {
        // Points the app at the shared service before Aplicacao is created; here Aplicacao is
        // built on the Application, not on an Activity.
        Iniciar.apontaServico(ws.url());
        app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // Every test starts logged in as gerente; vendedorSemLimiteNaoDaDesconto logs in again as
        // vendedor on top of this.
        assertTrue(app.EfetuaLogin("gerente", app.ut.CriptografaSenha("movi123"), ""));
    }

    // ---------------------------------------------------------------- helpers

    private static void espera(BooleanSupplier condicao, String oQue) throws InterruptedException {
        // Up to 300 rounds of idle, check, sleep 20 ms, so about 6 s of wall time; the check runs
        // right after idling, so a condition met by pending tasks returns without sleeping, and a
        // condition never met ends in an AssertionError naming what was awaited.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("não aconteceu: " + oQue);
    }

    /** Taps a control after the 1 s a second tap of the same control must wait. */
    private static void toca(View v) {
        // Advances the main looper's clock by 2 s first, running whatever falls due, so the click
        // is not dropped by the screen's 1 s guard; the idle afterwards runs what the click
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow popupNovo(PopupWindow anterior) throws InterruptedException {
        // Holder array so the lambda can hand back the popup it found.
        final PopupWindow[] p = new PopupWindow[1];
        espera(() -> {
            p[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Only the latest popup is looked at; it must differ from anterior and be showing, and
            // a null anterior accepts any popup that is showing.
            return p[0] != null && p[0] != anterior && p[0].isShowing();
        }, "o popup abrir");
        return p[0];
    }

    /** The bottom sheet shown last (DadosKit, CardapioAgendamentoItem, ResumoCardapio). */
    private static BottomSheetDialog folha(Dialog anterior) throws InterruptedException {
        final BottomSheetDialog[] f = new BottomSheetDialog[1];
        espera(() -> {
            // Reset on every poll so that a sheet seen earlier and since dismissed no longer
            // counts; the loop keeps the last match in the shown-dialog list, not the first.
            f[0] = null;
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof BottomSheetDialog && d != anterior && d.isShowing()) f[0] = (BottomSheetDialog) d;
            return f[0] != null;
        }, "a folha abrir");
        return f[0];
    }

    /** The message of the warning shown since the given one. */
    private static String aviso(Dialog anterior) throws InterruptedException {
        final Dialog[] d = new Dialog[1];
        espera(() -> {
            d[0] = ShadowDialog.getLatestDialog();
            return d[0] instanceof AlertDialog && d[0] != anterior && d[0].isShowing();
        }, "o aviso aparecer");
        // Reads the alert's text from android.R.id.message, then dismisses it so it is no longer
        // showing when the next wait runs.
        String texto = ((TextView) d[0].findViewById(android.R.id.message)).getText().toString();
        d[0].dismiss();
        return texto;
    }

    /** Types into the InputBox2 that opened since the given popup and confirms it. */
    private static PopupWindow responde(PopupWindow anterior, String texto) throws InterruptedException {
        // The popup that opens after anterior is taken to be the input box; its ExtendedInput's
        // inner entry gets the text before Confirmar is tapped.
        PopupWindow box = popupNovo(anterior);
        ((ExtendedInput) box.getContentView().findViewById(R.id.edit)).entry.setText(texto);
        toca(box.getContentView().findViewById(R.id.btnConfirmar));
        // Returned so the caller can pass it as anterior when waiting for the next popup.
        return box;
    }

    /** The views under v showing that text. */
    private static List<TextView> textos(View v, String texto, List<TextView> achados) {
        // Depth-first over the whole subtree, matching the full text exactly; every match is
        // added, in tree order.
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) achados.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), texto, achados);
        return achados;
    }

    /**
     * Fails with the missing text in the message when nothing matches; otherwise returns the first
     * match in tree order.
     */
    private static TextView texto(View v, String texto) {
        List<TextView> achados = textos(v, texto, new ArrayList<>());
        assertFalse("não há \"" + texto + "\"", achados.isEmpty());
        return achados.get(0);
    }

    /** The nearest ancestor of v (or v) that holds the view id. */
    private static View linhaCom(View v, int id) {
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v;
    }

    /**
     * Throws if the id is not under raiz or is not a TextView.
     */
    private static String rotulo(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------- check-in

    /** Opens a new check-in of the service (contato) through the app's call, then its screen. */
    private actCheckin abreCheckin(int idEmpresa, long contato, String chassi, long cliente) throws InterruptedException {
        // Asks the service for a new check-in ("I") for that company, service contact, chassis and
        // customer, then opens the screen with the id it returns; on error the service's message
        // becomes the failure text.
        Geral.TBuscaDadosCheckinResultado novo = app.BuscaDadosCheckin(idEmpresa, 0, contato, "C", chassi, cliente, "", "I", 1);
        assertFalse(novo.MensagemErro, novo.Erro);
        return abreCheckin(novo.IdCheckin, chassi);
    }

    private static actCheckin abreCheckin(long idCheckin, String chassi) throws InterruptedException {
        // The same extras are used for every check-in opened this way, with the previous check-in
        // shown; that is why several tests first wait for or skip a popup that is already open.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), actCheckin.class);
        i.putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal());
        i.putExtra("ID_CHECKIN", idCheckin);
        i.putExtra("CHASSI", chassi);
        i.putExtra("EXIBIR_CHECKIN_ANTERIOR", true);
        actCheckin tela = Robolectric.buildActivity(actCheckin.class, i).setup().get();
        ViewPager pager = tela.findViewById(R.id.pager);
        // Loaded means the pager has an adapter and the progress overlay is no longer visible.
        espera(() -> pager.getAdapter() != null && tela.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE, "o checklist carregar");
        return tela;
    }

    private static List<String> abas(actCheckin tela) {
        ViewGroup abas = tela.findViewById(R.id.llAbas);
        List<String> r = new ArrayList<>();
        // Tab titles in the order of llAbas' children, each expected to be a TextView.
        for (int i = 0; i < abas.getChildCount(); i++) r.add(((TextView) abas.getChildAt(i)).getText().toString());
        return r;
    }

    /** Goes to the tab with that title; the page shown, known by a view it holds. */
    private static View pagina(actCheckin tela, String titulo, int marca) {
        ViewPager pager = tela.findViewById(R.id.pager);
        // indexOf gives -1 for an unknown title; the jump is made without smooth scrolling, and
        // the idle lets the pager lay out.
        pager.setCurrentItem(abas(tela).indexOf(titulo), false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            // The pager keeps neighbouring pages as children too, so the current page is the child
            // whose left edge matches the scroll offset; the marker view confirms it is the right
            // page.
            if (p.getLeft() == pager.getScrollX()) {
                assertNotNull("página " + titulo, p.findViewById(marca));
                return p;
            }
        }
        throw new AssertionError("página " + titulo);
    }

    /** Adds a request through "+ Solicitação"; its editor and the item search open over the screen. */
    private static PopupWindow incluiSolicitacao(actCheckin tela, String descricao, PopupWindow anterior) throws InterruptedException {
        // The description box opens first and the item search opens after it, so the box becomes
        // anterior when waiting for the search popup.
        toca(tela.findViewById(R.id.btnIncluirSolicitacao));
        PopupWindow box = responde(anterior, descricao);
        return popupNovo(box);
    }

    /** Searches the item search popup for parts (0), services (1) or kits (2); its search field. */
    private static EditText procura(PopupWindow busca, int tipo, String texto) {
        ((RadioButton) ((RadioGroup) busca.getContentView().findViewById(R.id.edtTipo)).getChildAt(tipo)).setChecked(true);
        EditText edt = busca.getContentView().findViewById(R.id.edtSearch);
        edt.setText(texto);
        edt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return edt;
    }

    /** Adds the only part (0) or service (1) the search finds. */
    private static void incluiItem(PopupWindow busca, int tipo, String texto) throws InterruptedException {
        View c = busca.getContentView();
        EditText edt = procura(busca, tipo, texto);
        View painel = c.findViewById(R.id.panelInclusao);
        // The inclusion panel shows once the search has found its item; the item counts as added
        // when the search field has been cleared and the overlay is hidden.
        espera(() -> painel.getVisibility() == View.VISIBLE, "o item ser achado");
        toca(c.findViewById(R.id.btnConfirmarItem));
        espera(() -> edt.getText().length() == 0 && c.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE, "o item ser incluído");
    }

    /** The request editor (SolicitacaoDados in edit mode) open over the check-in. */
    private static View editor(actCheckin tela) {
        // The editor is taken as the last child of gridParent; the assertion makes any other view
        // fail here rather than later.
        ViewGroup raiz = tela.findViewById(R.id.gridParent);
        View ultimo = raiz.getChildAt(raiz.getChildCount() - 1);
        assertNotNull(ultimo.findViewById(R.id.slItensComScroll));
        return ultimo;
    }

    @Test
    public void checkinIncluiSolicitacaoComPecaEServico() throws Exception {
        // Arguments: company 1, service contact, chassis and customer; a new check-in is created
        // for them each run.
        actCheckin tela = abreCheckin(1, 70001, "9BGKS48U0LG100001", 9001);
        assertEquals(List.of("Solicitações", "Histórico", "Checklist", "Reposição", "Revisões", "Resumo"), abas(tela));
        // the vehicle's previous check-in left the front pads pending
        PopupWindow pendencias = popupNovo(null);
        assertEquals("Pendências do checklist anterior", rotulo(pendencias.getContentView(), R.id.lblTitulo));
        assertEquals("• Pastilhas dianteiras (Restam cerca de 3 mm)", rotulo(pendencias.getContentView(), R.id.lblMensagem));
        // Closes the pending-items popup, which is then passed as anterior so it is not taken for
        // the description box.
        toca(pendencias.getContentView().findViewById(R.id.btnVoltar));

        PopupWindow busca = incluiSolicitacao(tela, "barulho ao frear", pendencias);
        incluiItem(busca, 0, "FILTRO DE OLEO");
        incluiItem(busca, 1, "ALINHAMENTO");
        // a kit: its parts and services shown, then added together; adding it closes the search
        procura(busca, 2, "FREIO DIANTEIRO");
        BottomSheetDialog kit = folha(null);
        // The kit's price loads after the sheet opens, so its total is awaited before the title is
        // checked.
        espera(() -> rotulo(kit.getWindow().getDecorView(), R.id.lblPrecoTotal).equals("R$ 433,00"), "o kit");
        assertEquals("KIT FREIO DIANTEIRO", rotulo(kit.getWindow().getDecorView(), R.id.lblTitulo));
        toca(kit.findViewById(R.id.btnConfirmar));
        espera(() -> !busca.isShowing(), "o kit ser incluído");

        View editor = editor(tela);
        // 631,50 is the kit's 433,00 plus 198,50 for the oil filter and the alignment; rows 0 and
        // 1 are these two in the order added, and row 3 is a kit row with imgKit shown.
        espera(() -> rotulo(editor, R.id.lblTotal2).equals("R$ 631,50"), "o total da solicitação");
        assertEquals("BARULHO AO FREAR", rotulo(editor, R.id.lblSolicitacao2));
        ViewGroup itens = editor.findViewById(R.id.slItensComScroll);
        assertEquals(4, itens.getChildCount());
        assertEquals("55594651 - FILTRO DE OLEO", rotulo(itens.getChildAt(0), R.id.lblCodigo));
        assertEquals("ALI-BAL - ALINHAMENTO E BALANCEAMENTO", rotulo(itens.getChildAt(1), R.id.lblCodigo));
        assertEquals(View.VISIBLE, itens.getChildAt(3).findViewById(R.id.imgKit).getVisibility());

        // closing the editor, the list of requests and the summary show the service's total
        toca(editor.findViewById(R.id.pnlTopo));
        View solicitacoes = pagina(tela, "Solicitações", R.id.slSolicitacoes);
        // The instalment line splits the same total: 6 × 105,25 = 631,50.
        espera(() -> rotulo(solicitacoes, R.id.lblParcela).equals("6 x 105,25 = R$ 631,50"), "o total das solicitações");
        View resumo = pagina(tela, "Resumo", R.id.btnEnviar);
        espera(() -> rotulo(resumo, R.id.lblTotalAtendimento).equals("R$ 631,50"), "o total do resumo");
    }

    @Test
    public void descontoAlemDoLimiteNaoEhAutorizado() throws Exception {
        actCheckin tela = abreCheckin(1, 70010, "9BGKS48U0LG100001", 9001);
        // Whatever popup is showing first only serves as the one to skip when the description box
        // is awaited.
        PopupWindow busca = incluiSolicitacao(tela, "freio traseiro", popupNovo(null));
        // the pads out of stock are replaced by their new version
        EditText edt = procura(busca, 0, "PASTILHA DE FREIO TRASEIRA");
        RecyclerView achados = busca.getContentView().findViewById(R.id.listView);
        // Two rows are expected: the old pads and their replacement.
        espera(() -> achados.getChildCount() == 2, "as pastilhas");
        // The old row is found by its text and shows slSubstituido; tapping it puts the
        // replacement, priced 259,00, in the inclusion panel.
        View antiga = linhaCom(texto(achados, "PASTILHA DE FREIO TRASEIRA (JOGO)"), R.id.parent);
        assertEquals(View.VISIBLE, antiga.findViewById(R.id.slSubstituido).getVisibility());
        toca(antiga);
        View painel = busca.getContentView().findViewById(R.id.panelInclusao);
        espera(() -> painel.getVisibility() == View.VISIBLE, "a substituta");
        assertEquals("259,00", rotulo(busca.getContentView(), R.id.lblValorUnitario));
        toca(busca.getContentView().findViewById(R.id.btnConfirmarItem));
        espera(() -> edt.getText().length() == 0, "a peça ser incluída");
        // Tapping the search's top bar closes it, leaving the request editor on screen.
        toca(busca.getContentView().findViewById(R.id.pnlTopo));
        View editor = editor(tela);
        espera(() -> rotulo(editor, R.id.lblTotal2).equals("R$ 259,00"), "o total da solicitação");

        // gerente may give up to 10% on parts: 10% is taken, 11% is refused and nothing changes
        ViewGroup itens = editor.findViewById(R.id.slItensComScroll);
        toca(itens.getChildAt(0).findViewById(R.id.slItem));
        toca(editor.findViewById(R.id.slDescontoPct));
        // busca is the last popup known here, so the discount box is the first one opened after
        // it.
        responde(busca, "10");
        // 10% of 259,00 is 25,90, giving 233,10.
        espera(() -> rotulo(editor, R.id.lblTotal2).equals("R$ 233,10"), "o desconto ser aplicado");
        assertEquals("10%", rotulo(editor, R.id.lblDesconto2));

        Dialog antes = ShadowDialog.getLatestDialog();
        // The popup shown last is the previous discount box; it is captured so the next box is
        // told apart from it.
        PopupWindow box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        toca(itens.getChildAt(0).findViewById(R.id.slItem));
        toca(editor.findViewById(R.id.slDescontoPct));
        responde(box, "11");
        assertEquals("Desconto não autorizado.", aviso(antes));
        // After the refusal the total keeps the earlier 10% result.
        assertEquals("R$ 233,10", rotulo(editor, R.id.lblTotal2));

        // the discount of the whole request: 20% on services is beyond gerente's 15%
        toca(editor.findViewById(R.id.slDadosTotal2));
        PopupWindow desconto = popupNovo(box);
        assertEquals("Peças - R$ 259,00", rotulo(desconto.getContentView(), R.id.lblTotalPecas));
        ((EditText) desconto.getContentView().findViewById(R.id.edtPctServico)).setText("20");
        antes = ShadowDialog.getLatestDialog();
        // The warning is captured before the tap so aviso waits for the refusal rather than
        // returning an older dialog.
        toca(desconto.getContentView().findViewById(R.id.btnConfirmar));
        assertEquals("Desconto não autorizado.", aviso(antes));
        ((EditText) desconto.getContentView().findViewById(R.id.edtPctServico)).setText("");
        ((EditText) desconto.getContentView().findViewById(R.id.edtPctPeca)).setText("5");
        toca(desconto.getContentView().findViewById(R.id.btnConfirmar));
        // 246,05 is 259,00 less 5% (12,95), so the request-level discount is worked out from the
        // undiscounted parts total, not from 233,10.
        espera(() -> rotulo(editor, R.id.lblTotal2).equals("R$ 246,05"), "o desconto da solicitação");
    }

    @Test
    public void vendedorSemLimiteNaoDaDesconto() throws Exception {
        // This login replaces the gerente session opened in entra.
        assertTrue(app.EfetuaLogin("vendedor", app.ut.CriptografaSenha("venda456"), ""));
        actCheckin tela = abreCheckin(1, 70007, "9BGKH69T0PB100004", 9004);
        View solicitacoes = pagina(tela, "Solicitações", R.id.slSolicitacoes);
        toca(solicitacoes.findViewById(R.id.slDadosTotal));
        toca(solicitacoes.findViewById(R.id.llOpcoesDesconto));
        // No earlier alert exists in this test, so any alert that shows counts as the refusal.
        assertEquals("Desconto não autorizado.", aviso(null));
    }

    @Test
    public void checkinExcluidoNaoAbreMais() throws Exception {
        // Company 2; the check-in is created, then deleted from the Resumo page after confirming
        // the question popup.
        actCheckin tela = abreCheckin(2, 70008, "9BGJB69R0NB100003", 9003);
        View resumo = pagina(tela, "Resumo", R.id.btnEnviar);
        toca(resumo.findViewById(R.id.btnExcluir));
        PopupWindow pergunta = popupNovo(null);
        assertEquals("Confirma a exclusão?", rotulo(pergunta.getContentView(), R.id.layTelaPergunta02Mensagem));
        toca(pergunta.getContentView().findViewById(R.id.btnConfirmar));
        espera(tela::isFinishing, "o checklist ser excluído");
        assertEquals("Checklist excluído.", ShadowToast.getTextOfLatestToast());

        // The id comes from the intent the deleted screen was opened with; the new intent carries
        // no CHASSI.
        long id = tela.getIntent().getLongExtra("ID_CHECKIN", 0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), actCheckin.class);
        i.putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal());
        i.putExtra("ID_CHECKIN", id);
        actCheckin deNovo = Robolectric.buildActivity(actCheckin.class, i).setup().get();
        // With the check-in gone, the screen finishes by itself and says so in a toast.
        espera(deNovo::isFinishing, "a tela fechar");
        assertEquals("Checklist não encontrado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumoConfereEEnviaAbrindoOrdemServico() throws Exception {
        actCheckin tela = abreCheckin(1, 70002, "9BGEA48A0MG100002", 9002);
        View resumo = pagina(tela, "Resumo", R.id.btnEnviar);
        // The Resumo page loads on its own, so its overlay is awaited before sending.
        espera(() -> resumo.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE, "o resumo carregar");
        toca(resumo.findViewById(R.id.btnEnviar));
        assertEquals("Cadastre uma solicitação para continuar.", aviso(null));

        // a request of two letters is refused; one of more is kept
        pagina(tela, "Solicitações", R.id.slSolicitacoes);
        // The send warning is still the latest dialog, so it is kept as antes for the description
        // warning.
        Dialog antes = ShadowDialog.getLatestDialog();
        toca(tela.findViewById(R.id.btnIncluirSolicitacao));
        // A null anterior accepts the first popup that shows, which is the description box.
        PopupWindow box = responde(null, "AB");
        assertEquals("Preencha uma descrição com, ao menos, 3 dígitos para continuar.", aviso(antes));
        PopupWindow busca = incluiSolicitacao(tela, "lavagem", box);
        // Closes the item search and then the request editor, returning to the check-in pages.
        toca(busca.getContentView().findViewById(R.id.pnlTopo));
        toca(editor(tela).findViewById(R.id.pnlTopo));

        // the checklist: an item with a damage, a replacement left for a later visit
        View estepe = linhaCom(texto(tela.findViewById(R.id.pager), "Estepe"), R.id.rgOpcoes);
        ((RadioButton) ((RadioGroup) estepe.findViewById(R.id.rgOpcoes)).getChildAt(1)).setChecked(true);
        ((EditText) estepe.findViewById(R.id.edtObservacao)).setText("Pneu furado");
        // Items are found by their label in the checklist and then changed through the radio group
        // and observation of their row.
        View pastilhas = linhaCom(texto(tela.findViewById(R.id.pager), "Pastilhas dianteiras"), R.id.rgOpcoes);
        ((RadioButton) ((RadioGroup) pastilhas.findViewById(R.id.rgOpcoes)).getChildAt(2)).setChecked(true);

        // Sending checks the km before the return date, and each failed send takes a fresh antes
        // so the new warning is read.
        View resumo2 = pagina(tela, "Resumo", R.id.btnEnviar);
        espera(() -> resumo2.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE, "o resumo carregar");
        assertEquals(View.VISIBLE, resumo2.findViewById(R.id.slDataPrevista).getVisibility());
        antes = ShadowDialog.getLatestDialog();
        toca(resumo2.findViewById(R.id.btnEnviar));
        assertEquals("Informe a km atual para continuar.", aviso(antes));
        ((EditText) resumo2.findViewById(R.id.edtKmAtual)).setText("18600");
        antes = ShadowDialog.getLatestDialog();
        toca(resumo2.findViewById(R.id.btnEnviar));
        assertEquals("Informe a data prevista de retorno para continuar.", aviso(antes));
        // The return date is 30 days from today in dd/MM/yyyy, and chkAbrirOs asks for a service
        // order, which is checked afterwards.
        String retorno = app.ut.dateToString(app.ut.AddDays(app.ut.DataAtual(), 30), "dd/MM/yyyy");
        ((ExtendedInput) resumo2.findViewById(R.id.edtDataPrevista)).setText(retorno);
        ((android.widget.CompoundButton) resumo2.findViewById(R.id.chkAbrirOs)).setChecked(true);
        toca(resumo2.findViewById(R.id.btnEnviar));
        espera(tela::isFinishing, "o checklist ser enviado");
        assertEquals("Checklist enviado com sucesso.", ShadowToast.getTextOfLatestToast());

        // the service asked again: the check-in sent with its answers, the service order open
        Aplicacao outra = new Aplicacao(tela, Geral.TModuloApp.Geral);
        Geral.TBuscaDadosAtendimentoResultado atendimento = outra.BuscaDadosAtendimento(0, 1, 1, 70002, 0, 0, true, false, false, null, false);
        assertTrue(atendimento.DadosAtendimento.OsDMS.Nro > 0);
        Geral.TBuscaDadosCheckinResultado enviado = outra.BuscaDadosCheckin(tela.getIntent().getLongExtra("ID_CHECKIN", 0));
        assertEquals("E", enviado.Status);
        assertEquals(18600, enviado.KmAtual);
        boolean avaria = false, pendente = false;
        // The flags are ORed over all answers, so the order in which items come back does not
        // matter.
        for (Geral.TModeloCheckinValor v : enviado.ItensCheck) {
            avaria |= v.IdCheckinOpcao == 101 && "AV".equals(v.Valor) && "Pneu furado".equals(v.Descricao);
            pendente |= v.IdCheckinOpcao == 201 && "P".equals(v.Valor);
        }
        assertTrue(avaria && pendente);
    }

    @Test
    public void checkinEnviadoAbreSomenteParaLeitura() throws Exception {
        // Opens an already-sent check-in directly by id, without creating one; it shows fewer tabs
        // and no add button.
        actCheckin lida = abreCheckin(5003, "9BGEA48A0MG100002");
        assertEquals(List.of("Solicitações", "Checklist", "Reposição"), abas(lida));
        assertEquals(View.GONE, lida.findViewById(R.id.btnIncluirSolicitacao).getVisibility());
        View solicitacoes = pagina(lida, "Solicitações", R.id.slSolicitacoes);
        assertEquals("Troca de pastilhas de freio", rotulo(solicitacoes, R.id.lblSolicitacao));
        assertEquals("R$ 439,00", rotulo(solicitacoes, R.id.lblParcela));
        toca(solicitacoes.findViewById(R.id.slAbrirPdf));
        // peek waits without consuming the intent; getNextStartedActivity then takes it for the
        // checks.
        espera(() -> shadowOf(lida).peekNextStartedActivity() != null, "o PDF abrir");
        Intent pdf = shadowOf(lida).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertTrue(pdf.getDataString().endsWith(".pdf"));
        View estepe = linhaCom(texto(pagina(lida, "Checklist", R.id.slItens), "Estepe"), R.id.rgOpcoes);
        RadioButton ok = (RadioButton) ((RadioGroup) estepe.findViewById(R.id.rgOpcoes)).getChildAt(0);
        assertTrue(ok.isChecked());
        // The saved answer is shown checked but cannot be changed.
        assertFalse(ok.isEnabled());

        // a sent budget has no checklist: its pages are the requests and the replacements
        Geral.TBuscaDadosCheckinResultado orcamento = app.BuscaDadosCheckin(1, 0, 8800, "C", "9BGKS48U0LG100001", 9001, "", "O", 2);
        assertFalse(orcamento.MensagemErro, orcamento.Erro);
        Geral.TAtualizaCheckin envio = new Geral.TAtualizaCheckin();
        envio.Operacao = "A";
        envio.IdCheckin = orcamento.IdCheckin;
        envio.KmAtual = 40000;
        Geral.TAtualizaCheckinResultado enviado = app.AtualizaCheckin(envio);
        assertFalse(enviado.MensagemErro, enviado.Erro);
        actCheckin orcamentoLido = abreCheckin(orcamento.IdCheckin, "9BGKS48U0LG100001");
        assertEquals(List.of("Solicitações", "Reposição"), abas(orcamentoLido));
        pagina(orcamentoLido, "Reposição", R.id.slItens);
    }

    @Test
    public void revisaoMarcadaComoRealizadaNoCheckin() throws Exception {
        actCheckin tela = abreCheckin(2, 70005, "9BGTT08L0PB100005", 9001);
        // The Revisões page's list fills asynchronously, so both its visibility and a first row
        // are awaited.
        View revisoes = pagina(tela, "Revisões", R.id.listaPeriodicos);
        ListView lista = revisoes.findViewById(R.id.listaPeriodicos);
        espera(() -> lista.getVisibility() == View.VISIBLE && lista.getChildCount() > 0, "as revisões");
        View linha = lista.getChildAt(0);
        assertEquals("Prevista", rotulo(linha, R.id.lblStatus));

        // a swipe to the left marks the review done
        float y = linha.getTop() + linha.getHeight() / 2f, x = lista.getWidth() * 0.8f, fim = x - lista.getWidth() * 0.35f;
        long t = SystemClock.uptimeMillis();
        // Down, two moves and up, 20 ms apart, all built on the same down time; the 1 s idle
        // afterwards lets the delayed work of the swipe run.
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 30, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, fim, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, fim, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        espera(() -> rotulo(lista.getChildAt(0), R.id.lblStatus).equals("Realizada"), "a revisão ser marcada");

        // CalculaPeriodicosDMS fills the table for the chassis; its first row must now read STATUS
        // "R" at 10000 km.
        ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
        assertTrue(new Aplicacao(tela, Geral.TModuloApp.Geral).CalculaPeriodicosDMS(dt, 0, "9BGTT08L0PB100005", 0, 0, "", true));
        assertEquals("R", dt.get(0).AsString("STATUS"));
        assertEquals(Integer.valueOf(10000), dt.get(0).AsInteger("KILOMETRAGEM"));
    }

    // ---------------------------------------------------------------- new-appointment menu

    private static actCardapioAgendamento abreCardapio(boolean kmObrigatoria) {
        // The extras name customer, chassis, company and store, plus KM_OBRIGATORIA, which decides
        // whether btnPular is shown.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), actCardapioAgendamento.class);
        i.putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal());
        i.putExtra("CLIENTE", 9001L);
        i.putExtra("CHASSI", "9BGKS48U0LG100001");
        i.putExtra("ID_EMPRESA_GRUPO", 1);
        i.putExtra("KM_OBRIGATORIA", kmObrigatoria);
        i.putExtra("ID_EMPRESA", 1);
        return Robolectric.buildActivity(actCardapioAgendamento.class, i).setup().get();
    }

    /** The card of the menu with that description, scrolled into view. */
    private static View cartao(RecyclerView lista, String descricao) throws InterruptedException {
        // Each position is scrolled to and bound before searching, since RecyclerView only holds
        // views for rows on screen; the text found is then climbed to the list's direct child,
        // which is the card.
        for (int p = 0; p < lista.getAdapter().getItemCount(); p++) {
            lista.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            List<TextView> achados = textos(lista, descricao, new ArrayList<>());
            if (achados.isEmpty()) continue;
            View v = achados.get(0);
            while (v.getParent() != lista) v = (View) v.getParent();
            return v;
        }
        throw new AssertionError("cartão " + descricao);
    }

    @Test
    public void cardapioExigeQuilometragem() throws Exception {
        // With the km required there is no skip button; an empty km and then 0 are refused, and
        // scheduling with no service chosen is refused too.
        actCardapioAgendamento tela = abreCardapio(true);
        assertEquals(View.GONE, tela.findViewById(R.id.btnPular).getVisibility());
        toca(tela.findViewById(R.id.btnAtualizarKm));
        assertEquals("Informe a quilometragem para continuar.", aviso(null));
        Dialog antes = ShadowDialog.getLatestDialog();
        ((ExtendedInput) tela.findViewById(R.id.edtKm)).setText("0");
        toca(tela.findViewById(R.id.btnAtualizarKm));
        assertEquals("Quilometragem inválida.", aviso(antes));
        antes = ShadowDialog.getLatestDialog();
        toca(tela.findViewById(R.id.slAgendar));
        assertEquals("Selecione um serviço para continuar.", aviso(antes));

        // when the km may be skipped, the services are those of the vehicle's own km (42.000)
        actCardapioAgendamento pulando = abreCardapio(false);
        toca(pulando.findViewById(R.id.btnPular));
        RecyclerView lista = pulando.findViewById(R.id.recycler);
        espera(() -> lista.getAdapter() != null, "os serviços");
        assertEquals("Próxima revisão do plano", rotulo(cartao(lista, "Revisão de 50.000 km"), R.id.lblSubTitulo));
    }

    @Test
    public void cardapioOfereceServicosEAgendaHorario() throws Exception {
        actCardapioAgendamento tela = abreCardapio(false);
        assertEquals("Loja Centro", rotulo(tela.getWindow().getDecorView(), R.id.lblLoja));
        ((ExtendedInput) tela.findViewById(R.id.edtKm)).setText("45000");
        toca(tela.findViewById(R.id.btnAtualizarKm));
        RecyclerView lista = tela.findViewById(R.id.recycler);
        espera(() -> lista.getAdapter() != null, "os serviços");
        assertEquals("Onix 1.0 LT", rotulo(tela.getWindow().getDecorView(), R.id.lblDesModelo));

        // the store: Loja Norte, the services offered again there
        toca(tela.findViewById(R.id.slLoja));
        PopupWindow lojas = popupNovo(null);
        espera(() -> !textos(lojas.getContentView(), "Loja Norte", new ArrayList<>()).isEmpty(), "as lojas");
        // The tap goes to the parent of the row holding slLojaItem, found from the store's name.
        toca((View) linhaCom(texto(lojas.getContentView(), "Loja Norte"), R.id.slLojaItem).getParent());
        // The current adapter is kept so the reload for the other store can be detected by a
        // different adapter.
        RecyclerView.Adapter<?> antes = lista.getAdapter();
        toca(lojas.getContentView().findViewById(R.id.btnConfirmar));
        espera(() -> lista.getAdapter() != antes, "os serviços da outra loja");
        assertEquals("Loja Norte", rotulo(tela.getWindow().getDecorView(), R.id.lblLoja));

        // the review due at 45.000 km, with its two kits
        View revisao = cartao(lista, "Revisão de 50.000 km");
        assertEquals("50.000 Km", rotulo(revisao, R.id.lblKm));
        toca(revisao.findViewById(R.id.parent));
        BottomSheetDialog item = folha(null);
        espera(() -> !textos(item.getWindow().getDecorView(), "Completa", new ArrayList<>()).isEmpty(), "os kits");
        View essencial = linhaCom(texto(item.getWindow().getDecorView(), "Essencial"), R.id.lblPreco);
        View completa = linhaCom(texto(item.getWindow().getDecorView(), "Completa"), R.id.lblPreco);
        assertEquals("R$ 570,10", rotulo(essencial, R.id.lblPreco));
        assertEquals("R$ 741,60", rotulo(completa, R.id.lblPreco));
        // 6 × 123,60 = 741,60, the Completa price.
        assertEquals("6x de R$ 123,60", rotulo(completa, R.id.lblParcelas));
        Dialog antesAviso = ShadowDialog.getLatestDialog();
        toca(item.findViewById(R.id.btnConfirmar));
        assertEquals("Selecione um pacote para continuar.", aviso(antesAviso));
        // Confirming with no package refused; the Completa card is then chosen and confirmed.
        toca(completa.findViewById(R.id.slCard));
        toca(item.findViewById(R.id.btnConfirmar));
        espera(() -> !item.isShowing(), "o serviço ser escolhido");

        // a service with a required question
        toca(cartao(lista, "Luz acesa no painel").findViewById(R.id.parent));
        // item is passed as anterior so the first service's sheet is not taken for this one.
        BottomSheetDialog luz = folha(item);
        antesAviso = ShadowDialog.getLatestDialog();
        toca(luz.findViewById(R.id.btnConfirmar));
        assertEquals("O preenchimento da coluna <Qual luz acendeu?> é obrigatório para continuar.", aviso(antesAviso));
        ExtendedInput resposta = null;
        ViewGroup edits = luz.findViewById(R.id.slEdits);
        // The loop keeps the last ExtendedInput in slEdits; with none, resposta stays null and the
        // next line fails.
        for (int i = 0; i < edits.getChildCount(); i++) if (edits.getChildAt(i) instanceof ExtendedInput) resposta = (ExtendedInput) edits.getChildAt(i);
        resposta.setText("INJECAO");
        toca(luz.findViewById(R.id.btnConfirmar));
        espera(() -> !luz.isShowing(), "o serviço ser escolhido");
        // The counter now reads 2, one per chosen service.
        assertEquals("Agendar serviço (2)", rotulo(tela.getWindow().getDecorView(), R.id.lblAgendarServico));

        // the summary, then the two questions
        toca(tela.findViewById(R.id.slAgendar));
        BottomSheetDialog resumo = folha(luz);
        texto(resumo.getWindow().getDecorView(), "Revisão de 50.000 km");
        texto(resumo.getWindow().getDecorView(), "Luz acesa no painel");
        toca(resumo.findViewById(R.id.btnComplemento));
        espera(() -> tela.findViewById(R.id.slDadosComplementares).getVisibility() == View.VISIBLE, "as perguntas");
        antesAviso = ShadowDialog.getLatestDialog();
        toca(tela.findViewById(R.id.btnComplemento));
        // The two questions are checked in order: evaluation first, then waiting at the store.
        assertEquals("Informe se deseja uma avaliação do seu veículo.", aviso(antesAviso));
        ((RadioButton) tela.findViewById(R.id.edtClienteAvaliaNao)).setChecked(true);
        antesAviso = ShadowDialog.getLatestDialog();
        toca(tela.findViewById(R.id.btnComplemento));
        assertEquals("Informe se deseja aguardar pela conclusão dos serviços na concessionária.", aviso(antesAviso));
        ((RadioButton) tela.findViewById(R.id.edtClienteAguardaNao)).setChecked(true);
        toca(tela.findViewById(R.id.btnComplemento));

        // tomorrow, the first free time of the store's consultant
        PopupWindow datas = popupNovo(null);
        ListView dias = datas.getContentView().findViewById(R.id.laySelecaoDatalistView);
        espera(() -> dias.getChildCount() > 1, "os dias");
        // The 2 s idle lets the day list settle before row 1, the day after today, is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dias.performItemClick(dias.getChildAt(1), 1, 1);
        PopupWindow horarios = popupNovo(datas);
        List<View> livres = new ArrayList<>();
        // Free times are the views tagged with a TMobBlocoHorario; the first one must start at
        // 08:00.
        espera(() -> !blocos(horarios.getContentView(), livres).isEmpty(), "os horários");
        Geral.TMobBlocoHorario bloco = (Geral.TMobBlocoHorario) livres.get(0).getTag();
        assertEquals("08:00:00", bloco.HoraIni);
        toca(livres.get(0));
        PopupWindow confirma = popupNovo(horarios);
        assertEquals("Confirma o agendamento para as 08:00h?", rotulo(confirma.getContentView(), R.id.layTelaPergunta02Mensagem));
        antesAviso = ShadowDialog.getLatestDialog();
        toca(confirma.getContentView().findViewById(R.id.btnConfirmar));
        final Dialog[] ok = new Dialog[1];
        // antesAviso is reassigned above, so a final copy is needed for the lambda.
        Dialog anterior = antesAviso;
        espera(() -> (ok[0] = ShadowDialog.getLatestDialog()) != anterior && ok[0] instanceof AlertDialog, "a confirmação");
        Date amanha = app.ut.AddDays(app.ut.DataAtual(), 1);
        String dia = app.ut.dateToString(amanha, "dd/MM/yyyy");
        assertEquals("Agendamento confirmado para " + dia + " às 08:00 com Marcos Lima na Loja Norte.",
                ((TextView) ok[0].findViewById(android.R.id.message)).getText().toString());
        // Accepting the confirmation finishes the menu and starts actDadosAtendimento with the
        // booked contact and store 2.
        toca(((AlertDialog) ok[0]).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(tela.isFinishing());
        Intent detalhe = shadowOf(tela).getNextStartedActivity();
        assertEquals(actDadosAtendimento.class.getName(), detalhe.getComponent().getClassName());
        long contato = detalhe.getLongExtra("CONTATO", 0);
        assertEquals(2, detalhe.getIntExtra("REVENDA", 0));

        // the service booked holds the two requests, and the time is no longer offered
        Aplicacao outra = new Aplicacao(tela, Geral.TModuloApp.Geral);
        // Both chosen services come back as requests: the first from the review with its kit, the
        // second ending with the answer typed.
        Geral.TBuscaDadosAtendimentoResultado atendimento = outra.BuscaDadosAtendimento(0, 1, 2, contato, 0, 0, true, false, false, null, false);
        assertFalse(atendimento.MensagemErro, atendimento.Erro);
        Geral.TSolicitacao[] sols = atendimento.DadosAtendimento.OficinaDMS.Solicitacoes;
        assertEquals(2, sols.length);
        assertTrue(sols[0].Descricao.startsWith("REVISÃO DE 50.000 KM"));
        assertEquals(11, sols[0].Itens[0].Kit);
        assertTrue(sols[1].Descricao.endsWith("INJECAO"));
        // The agenda of store 2 for tomorrow no longer offers the booked 08:00 slot to its first
        // consultant.
        Geral.TBuscaAgendamentosDMSResultado agenda = outra.BuscaAgendamentosDMS(2, amanha, true, 0, false, 0, false);
        for (Geral.TMobBlocoHorario b : agenda.Consultores[0].HorariosDisponivel) assertFalse("08:00:00".equals(b.HoraIni));
    }

    /** The free times (their views, tagged with the block) under v. */
    private static List<View> blocos(View v, List<View> achados) {
        // Same depth-first walk as textos, but matching by the tag's type instead of by text.
        if (v.getTag() instanceof Geral.TMobBlocoHorario) achados.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) blocos(((ViewGroup) v).getChildAt(i), achados);
        return achados;
    }
}
