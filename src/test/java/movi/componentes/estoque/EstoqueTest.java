/*
 * Robolectric tests drive the vehicle search, vehicle record, cost, stock list and ad detail
 * screens against a local web service that is started once for the class and pointed to before
 * each test. Each test logs in through Aplicacao and then opens an activity with intent extras. It
 * then polls the main looper with espera until background loads settle, and asserts on labels,
 * dialogs, toasts, popups and the next started intent. It also reads the service's stored data
 * back through a second Aplicacao. Login must come before opening a screen, because the permission
 * tests show that the logged-in user decides what each screen allows.
 */
package movi.componentes.estoque;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.guilhe.views.SeekBarRangedView;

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
import java.util.List;
import java.util.function.BooleanSupplier;

import componentes.R;
import movi.admin.entrega.actAgendaEntregaDetalhe;
import movi.admin.estoque.actBuscaVeiculo;
import movi.admin.estoque.actCadastroVeiculo;
import movi.admin.estoque.actCusteioVeiculo;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.cxGridForm;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vehicle records, costs, the stock list, ads and their sharing (jobs J27-J33) against the web service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EstoqueTest {
    /**
     * Shared by every test in the class; it is static so the class-level start and stop methods
     * can reach it.
     */
    private static ServidorWS ws;

    @BeforeClass
    public static void iniciaServico() throws Exception {
        // Tests never need the port number, since apontaServico reads the service's address back
        // through ws.url().
        ws = ServidorWS.inicia(0);
    }

    @AfterClass
    public static void paraServico() {
        // Runs once after all tests, so the service's stored data carries over from one test to
        // the next.
        ws.para();
    }

    @Before
    public void apontaServico() {
        // Runs before each test, so every Aplicacao created in a test, including the logins in
        // entra, talks to this service.
        Iniciar.apontaServico(ws.url());
    }

    // ------------------------------------------------------------------ helpers

    private static Aplicacao entra(String usuario, String senha) {
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // The password goes through CriptografaSenha before EfetuaLogin, and a failed login fails
        // the test at once instead of letting a screen open without a session.
        assertTrue(app.EfetuaLogin(usuario, app.ut.CriptografaSenha(senha), ""));
        // Tests keep the returned instance only when they later call service operations directly,
        // such as OperacaoReserva or OperacaoChat.
        return app;
    }

    /**
     * Polls up to 300 times, each time running pending main-looper tasks before testing the
     * condition and sleeping 20 ms when it is false; this gives background work about 6 s of real
     * time to post its results before the test fails.
     */
    private static void espera(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("a operação não terminou");
    }

    /** Waits until the label shows the text; fails showing what it shows. */
    private static void esperaTexto(Activity tela, int id, String esperado) throws InterruptedException {
        try {
            // The timeout is caught so that the assertEquals below reports the expected text next
            // to what the label really shows, instead of the bare timeout message.
            espera(() -> texto(tela, id).equals(esperado));
        } catch (AssertionError e) {
            assertEquals(esperado, texto(tela, id));
        }
    }

    /** Lets the 1 s double-tap guard (ValidClick) pass before the next tap. */
    private static void avancaRelogio() {
        // Besides moving the clock, idleFor also runs any main-looper tasks scheduled within those
        // 2 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String aviso() {
        // getLatestDialog keeps returning the last dialog shown, even after it is dismissed, so
        // tests that expect a new message wait for the exact text instead of reading this once.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null only when no dialog has been shown yet; the cast means the latest dialog
        // must be an AlertDialog with a standard message view.
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static PopupWindow popupNovo(PopupWindow anterior) throws InterruptedException {
        // A one-element array lets the lambda store the popup it found, because lambdas can only
        // capture effectively final locals.
        PopupWindow[] p = new PopupWindow[1];
        espera(() -> {
            p[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // getLatestPopupWindow keeps returning the previous popup, so the previous one is
            // passed in and skipped; otherwise a chain such as question then note would match the
            // old popup at once.
            return p[0] != null && p[0] != anterior && p[0].isShowing();
        });
        return p[0];
    }

    /** Confirms the TelaPergunta or InputBox2 popup. */
    private static void confirma(PopupWindow popup) {
        // The clock is advanced first so that the confirm tap, which comes right after the tap
        // that opened the popup, is not dropped by the double-tap guard.
        avancaRelogio();
        popup.getContentView().findViewById(R.id.btnConfirmar).performClick();
    }

    private static List<View> comTexto(View v, String texto, List<View> achados) {
        // Walks the tree depth-first in child order and adds every TextView whose whole text
        // equals the search text, so the first match is the topmost one in layout order.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) achados.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) comTexto(((ViewGroup) v).getChildAt(i), texto, achados);
        return achados;
    }

    /** Taps the view showing the text (or its nearest clickable parent). */
    private static void toca(View raiz, String texto) {
        List<View> achados = comTexto(raiz, texto, new ArrayList<>());
        // Fails with the missing text in the message when nothing matches.
        assertFalse("sem \"" + texto + "\"", achados.isEmpty());
        View v = achados.get(0);
        while (!v.hasOnClickListeners() && !v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static RecyclerView dispoe(RecyclerView lista) {
        // A RecyclerView only creates its rows after measure and layout; forcing an exact
        // 1080×4000 pixel size binds as many rows as fit, so getChildAt and the text search can
        // find the cards.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 4000);
        return lista;
    }

    private static RecyclerView primeiraLista(View v) {
        // Returns the first RecyclerView found depth-first, or null when the tree has none.
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = primeiraLista(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    private static ERPDataTable tabela(Aplicacao app, Geral.TDataTable dados) {
        ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
        // Fills a new table from the field group and data list of a service result (DtInteresse or
        // DtNovasMensagens here), and asserts that the parse succeeded.
        assertTrue(app.BuscaDadosFinaliza(dados.GrupoCampos, new ERPDataTable[]{dt}, dados.ListaDados));
        return dt;
    }

    private static <T extends Activity> T abre(Class<T> classe, Intent extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), classe);
        // A null extras argument simply opens the screen without extras.
        if (extras != null) i.putExtras(extras);
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(classe, i).setup().get();
    }

    private static Intent veiculo(int empresa, String codigo) {
        // Uses the same EMPRESA and VEICULO keys that the search test asserts on the intent
        // started by actBuscaVeiculo.
        return new Intent().putExtra("EMPRESA", empresa).putExtra("VEICULO", codigo);
    }

    private static actCadastroVeiculo cadastro(int empresa, String codigo) throws InterruptedException {
        return cadastro(veiculo(empresa, codigo));
    }

    private static actCadastroVeiculo cadastro(Intent extras) throws InterruptedException {
        actCadastroVeiculo tela = abre(actCadastroVeiculo.class, extras);
        View progresso = tela.findViewById(movi.admin.R.id.progress);
        // Finishing counts as done so that a screen that closes on a failed load can be checked;
        // otherwise it waits until the spinner is hidden and the scroll content is shown.
        espera(() -> tela.isFinishing() || (progresso.getVisibility() != View.VISIBLE && tela.findViewById(movi.admin.R.id.scroll).getVisibility() == View.VISIBLE));
        return tela;
    }

    private static actEstoque listaEstoque(long idChat) throws InterruptedException {
        // Tests pass 0 where no chat is involved and a chat id such as 7003 where a share or an
        // opened record must carry it along.
        actEstoque tela = abre(actEstoque.class, new Intent().putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal()).putExtra("ID_CHAT", idChat));
        espera(() -> tela.isFinishing() || tela.findViewById(R.id.gridContent).getVisibility() == View.VISIBLE);
        return tela;
    }

    /** The stock list's filter header (EstoqueFiltro), whose ids the cards repeat. */
    private static View filtro(actEstoque tela) {
        ViewGroup conteudo = tela.findViewById(R.id.gridContent);
        // The cards reuse ids such as slFavorito, so a findViewById on the whole activity could
        // hit a card; taking the last child of gridContent reaches the header directly.
        return conteudo.getChildAt(conteudo.getChildCount() - 1);
    }

    private static Intent proximaTela(Activity tela) throws InterruptedException {
        // peek waits without consuming the intent; getNext then consumes it, so the next call to
        // proximaTela sees only a later start.
        espera(() -> shadowOf(tela).peekNextStartedActivity() != null);
        return shadowOf(tela).getNextStartedActivity();
    }

    // ------------------------------------------------------------------ J27 search

    @Test
    public void buscaPorCodigoAbreOCadastroOuAGrade() throws Exception {
        entra("gerente", "movi123");
        actBuscaVeiculo tela = abre(actBuscaVeiculo.class, null);
        EditText busca = tela.findViewById(movi.admin.R.id.edtBusca);
        View buscar = tela.findViewById(movi.admin.R.id.btnBuscar);
        View progresso = tela.findViewById(movi.admin.R.id.progress);

        // With the field empty, the first tap gets the empty-code message.
        buscar.performClick();
        assertEquals("Informe o código para continuar.", aviso());
        busca.setText("abc");
        // Each later tap on the same button needs the clock moved, or the guard would swallow it.
        avancaRelogio();
        buscar.performClick();
        // Three characters are below the minimum, so the search is refused before any service
        // call.
        assertEquals("Informe ao menos 4 dígitos para continuar.", aviso());

        busca.setText("30101");
        // The keyboard's Done action starts the search just like the button; a code matching
        // exactly one vehicle skips the grid and opens the record with company 1.
        busca.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent aberto = proximaTela(tela);
        assertEquals(actCadastroVeiculo.class.getName(), aberto.getComponent().getClassName());
        assertEquals(1, aberto.getIntExtra("EMPRESA", 0));
        assertEquals("30101", aberto.getStringExtra("VEICULO"));

        busca.setText("xyz9");
        avancaRelogio();
        buscar.performClick();
        // The no-result dialog is checked only after the spinner is gone, because it appears once
        // the search returns.
        espera(() -> progresso.getVisibility() == View.GONE);
        assertEquals("Nenhum registro encontrado para os parâmetros informados.", aviso());

        busca.setText("onix");
        avancaRelogio();
        buscar.performClick();
        // A term matching several vehicles opens the result grid instead of a record.
        Intent grade = proximaTela(tela);
        assertEquals(cxGridForm.class.getName(), grade.getComponent().getClassName());
        assertEquals("Lista de Veículos", grade.getStringExtra("TITULO"));

        // The row picked in the grid comes back by broadcast and opens that vehicle.
        cxGridForm lista = Robolectric.buildActivity(cxGridForm.class, grade).setup().get();
        // The grid's list needs a forced layout before its rows exist, and tapping the row's code
        // text picks that row.
        toca(dispoe(primeiraLista(lista.findViewById(R.id.gridContent))), "30201");
        // The record is started by the search screen, not by the grid, so the intent is read from
        // tela.
        Intent escolhido = proximaTela(tela);
        assertEquals(actCadastroVeiculo.class.getName(), escolhido.getComponent().getClassName());
        assertEquals("30201", escolhido.getStringExtra("VEICULO"));
    }

    // ------------------------------------------------------------------ J28 record

    @Test
    public void reservaECancelamentoFicamNoServico() throws Exception {
        entra("gerente", "movi123");
        actCadastroVeiculo tela = cadastro(1, "30101");
        // These labels are filled from the loaded record and show the vehicle in its initial
        // unreserved state.
        assertEquals("ONIX LT 1.0 TURBO", texto(tela, movi.admin.R.id.lblDescricaoModelo));
        assertEquals("R$ 99.990,00", texto(tela, movi.admin.R.id.lblValorVenda));
        assertEquals("Custo Cont. 75.000,00", texto(tela, movi.admin.R.id.lblCustoContabil));
        assertEquals("Sem Reserva", texto(tela, movi.admin.R.id.lblStatusReserva));

        // Tapping the status of an unreserved vehicle asks for a reservation note in an
        // ExtendedInput popup.
        tela.findViewById(movi.admin.R.id.slStatusReserva).performClick();
        PopupWindow nota = popupNovo(null);
        ((ExtendedInput) nota.getContentView().findViewById(R.id.edit)).entry.setText("cliente vem amanhã");
        confirma(nota);
        // The note is typed in lower case but shown and stored in upper case; the customer line
        // stays empty because none was given.
        esperaTexto(tela, movi.admin.R.id.lblStatusReserva, "VENDEDOR: Carla Mendes\nCLIENTE: \nCLIENTE VEM AMANHÃ");

        Aplicacao outra = new Aplicacao(tela, Geral.TModuloApp.Geral);
        // A separate Aplicacao reads the record straight from the service, which proves the
        // reservation was saved there and not only on screen.
        Geral.TBuscaCadastroVeiculoResultado gravado = outra.BuscaCadastroVeiculo(1, "30101", "");
        assertTrue(gravado.Reservado);
        assertEquals(301, gravado.UsuarioVendedorReserva);
        assertEquals("CLIENTE VEM AMANHÃ", gravado.ObservacaoReserva);

        // The second tap on the same view needs the guard window to pass first.
        avancaRelogio();
        tela.findViewById(movi.admin.R.id.slStatusReserva).performClick();
        // A reserved vehicle asks a yes/no question to cancel; nota is passed so that only this
        // new popup is accepted.
        PopupWindow pergunta = popupNovo(nota);
        confirma(pergunta);
        esperaTexto(tela, movi.admin.R.id.lblStatusReserva, "Sem Reserva");
        assertFalse(outra.BuscaCadastroVeiculo(1, "30101", "").Reservado);

        // Reserved meanwhile elsewhere: the service's message, then the screen reloads.
        assertFalse(outra.OperacaoReserva(1, 1, "30101", "I", "sinal pago").Erro);
        avancaRelogio();
        tela.findViewById(movi.admin.R.id.slStatusReserva).performClick();
        PopupWindow outraNota = popupNovo(pergunta);
        confirma(outraNota);
        // Saving fails with the service's message naming the current holder, and the screen then
        // reloads to show that other reservation's note.
        espera(() -> "Veículo já reservado por CARLA MENDES.".equals(aviso()));
        esperaTexto(tela, movi.admin.R.id.lblStatusReserva, "VENDEDOR: Carla Mendes\nCLIENTE: \nSINAL PAGO");
    }

    @Test
    public void avariaLocalizacaoDespachanteEFavoritoFicamNoServico() throws Exception {
        entra("gerente", "movi123");
        actCadastroVeiculo tela = cadastro(1, "30203");
        Aplicacao outra = new Aplicacao(tela, Geral.TModuloApp.Geral);

        tela.findViewById(movi.admin.R.id.slAvaria).performClick();
        PopupWindow pergunta = popupNovo(null);
        // Confirming the question switches the damage flag, and the label and the service's
        // ComAvalias both follow.
        confirma(pergunta);
        espera(() -> texto(tela, movi.admin.R.id.lblAvaria).equals("Com\nAvaria"));
        assertTrue(outra.BuscaCadastroVeiculo(1, "30203", "").ComAvalias);

        tela.findViewById(movi.admin.R.id.slStatusLocalizacao).performClick();
        PopupWindow locais = popupNovo(pergunta);
        // The location list is laid out before the location is picked by its text; picking it
        // opens a confirmation popup that is chained from the list popup.
        toca(dispoe(locais.getContentView().findViewById(R.id.listaSelRegistro)), "Lavagem");
        PopupWindow confirmaLocal = popupNovo(locais);
        confirma(confirmaLocal);
        espera(() -> texto(tela, movi.admin.R.id.lblDesLocalizacao).equals("Lavagem"));
        assertEquals("Lavagem", outra.BuscaCadastroVeiculo(1, "30203", "").DesLocalizacao);

        // The dispatcher panel is part of the activity layout rather than a popup, so its
        // checkbox, note and button are found on the screen itself.
        tela.findViewById(movi.admin.R.id.slStatusDespachante).performClick();
        ((android.widget.CheckBox) tela.findViewById(movi.admin.R.id.chkMarcar)).setChecked(true);
        ((EditText) tela.findViewById(movi.admin.R.id.edtObservacao)).setText("Multa em aberto");
        tela.findViewById(movi.admin.R.id.btnConfirmar).performClick();
        // Marking a restriction shows it together with the note and sets DespachanteRestricao on
        // the service.
        espera(() -> texto(tela, movi.admin.R.id.lblStatusDespachante).equals("Com Restrição\nMulta em aberto"));
        assertTrue(outra.BuscaCadastroVeiculo(1, "30203", "").DespachanteRestricao);

        tela.findViewById(movi.admin.R.id.slFavorito).performClick();
        // The favourite is stored in the record's interest table under the key company.vehicle, so
        // company 1 and vehicle 30203 give "1.30203"; the wait covers the write that runs in the
        // background.
        espera(() -> tabela(outra, outra.BuscaCadastroVeiculo(1, "30203", "").DtInteresse).Contains(new String[]{"CHAVE"}, new String[]{"1.30203"}));

        avancaRelogio();
        // The cost button opens the cost screen for the same vehicle.
        tela.findViewById(movi.admin.R.id.btnCusteio).performClick();
        Intent custeio = proximaTela(tela);
        assertEquals(actCusteioVeiculo.class.getName(), custeio.getComponent().getClassName());
        assertEquals("30203", custeio.getStringExtra("VEICULO"));
    }

    @Test
    public void vendaListaAsNegociacoesEAbreAEntrega() throws Exception {
        entra("gerente", "movi123");
        actCadastroVeiculo tela = cadastro(1, "20101");
        // This vehicle has a proposal, so the record lists its deliveries.
        assertEquals("Com Proposta", texto(tela, movi.admin.R.id.lblStatusProposta));
        ViewGroup entregas = tela.findViewById(movi.admin.R.id.slEntregasDetalhe);
        assertTrue(entregas.getChildCount() > 0);
        // Tapping a delivery entry opens the delivery detail, and the company id travels along as
        // ID_EMPRESA.
        entregas.getChildAt(1).performClick();
        Intent entrega = proximaTela(tela);
        assertEquals(actAgendaEntregaDetalhe.class.getName(), entrega.getComponent().getClassName());
        assertEquals(1, entrega.getIntExtra("ID_EMPRESA", 0));
    }

    @Test
    public void cadastroRecusaQuemNaoTemPermissao() throws Exception {
        // Carla reserves 30107; Bruno (vendedor) may neither reserve nor cancel hers.
        Aplicacao gerente = entra("gerente", "movi123");
        // The manager's session reserves the vehicle first, so the seller later meets a
        // reservation made by another user.
        assertFalse(gerente.OperacaoReserva(1, 1, "30107", "I", "").Erro);

        // The new login replaces the session, and every screen opened after it runs as the seller.
        entra("vendedor", "venda456");
        actCadastroVeiculo tela = cadastro(1, "30107");
        // For this user the cost button and the deliveries section are hidden.
        assertEquals(View.GONE, tela.findViewById(movi.admin.R.id.btnCusteio).getVisibility());
        assertEquals(View.GONE, tela.findViewById(movi.admin.R.id.slEntregas).getVisibility());
        // Each refusal shows its dialog as soon as the view is tapped, so it is read without
        // waiting.
        tela.findViewById(movi.admin.R.id.slStatusReserva).performClick();
        assertEquals("Usuário não possui permissão para cancelar reserva do veículo.\n- Código Admin: 71", aviso());
        tela.findViewById(movi.admin.R.id.btnFicha).performClick();
        assertEquals("Menu da ficha de seguimento não liberado.", aviso());
        tela.findViewById(movi.admin.R.id.slStatusLocalizacao).performClick();
        assertEquals("Usuário não possui permissão para esta operação.", aviso());

        actCadastroVeiculo livre = cadastro(1, "30104");
        // On a vehicle with no reservation, the seller is refused the reservation itself.
        livre.findViewById(movi.admin.R.id.slStatusReserva).performClick();
        assertEquals("Usuário não possui permissão para reservar o veículo.", aviso());

        // A vehicle of a store the user does not see: the load fails and the screen closes.
        actCadastroVeiculo outraLoja = cadastro(1, "30202");
        // cadastro returns through its finishing branch here, and the reason is shown as a toast
        // rather than a dialog.
        assertTrue(outraLoja.isFinishing());
        assertEquals("Veículo não encontrado.", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ J29 costs

    @Test
    public void custeioMostraOsTotaisESemPermissaoFecha() throws Exception {
        entra("gerente", "movi123");
        actCusteioVeiculo tela = abre(actCusteioVeiculo.class, veiculo(1, "30101"));
        // This screen uses its own overlay as the loading indicator, not the record's progress
        // view.
        View progresso = tela.findViewById(movi.admin.R.id.layProgressOverlay);
        espera(() -> progresso.getVisibility() == View.GONE);
        // The historic total equals the 75.000,00 accounting cost shown on the record in the
        // reservation test, and the present total is 760,50 above it.
        assertEquals("75.000,00", texto(tela, movi.admin.R.id.lblHistorico));
        assertEquals("75.760,50", texto(tela, movi.admin.R.id.lblPresente));

        // Logging in again as the seller turns the same screen into a refusal that closes it.
        entra("vendedor", "venda456");
        actCusteioVeiculo negado = abre(actCusteioVeiculo.class, veiculo(1, "30101"));
        espera(negado::isFinishing);
        assertEquals("Usuário não possui permissão para visualizar o custo do veículo.", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ J30 stock

    @Test
    public void estoqueFiltraPorBuscaFaixasOrdemEFavoritos() throws Exception {
        entra("gerente", "movi123");
        actEstoque tela = listaEstoque(0);
        // Store 1.1 (the user's default), DMS stock only: 8 of its 9 vehicles.
        assertEquals("8 anúncios encontrados", texto(tela, R.id.lblQtdAnuncios));

        EditText busca = tela.findViewById(R.id.edtSearch);
        // The search text filters the list as it is typed; two vehicles match and clearing the
        // text brings back all eight.
        busca.setText("onix");
        esperaTexto(tela, R.id.lblQtdAnuncios, "2 anúncios encontrados");
        busca.setText("");
        esperaTexto(tela, R.id.lblQtdAnuncios, "8 anúncios encontrados");

        // Price: the right thumb dragged to the middle of 0..290.000 keeps the cheaper half.
        tela.findViewById(R.id.slFiltrar).performClick();
        SeekBarRangedView preco = (SeekBarRangedView) ((ViewGroup) tela.findViewById(R.id.slPreco)).getChildAt(0);
        assertEquals(290000f, preco.getMaxValue(), 0);
        arrastaMaximoAoMeio(preco);
        // The slider covers 0 to 290.000, so moving the thumb to the middle of a 1000 px track
        // selects 290.000 / 2 = 145.000.
        assertEquals(145000f, preco.getSelectedMaxValue(), 0);
        assertEquals("145.000", texto(tela, R.id.lblPrecoAte));
        esperaTexto(tela, R.id.lblQtdAnuncios, "5 anúncios encontrados");
        // The filter counter counts active filters, one for the price range.
        assertEquals("1", texto(tela, R.id.lblQtdFiltro));

        // Year: from the oldest model year (2020) up to 2025 with the "+" button.
        SeekBarRangedView ano = (SeekBarRangedView) ((ViewGroup) tela.findViewById(R.id.slAno)).getChildAt(0);
        assertEquals(2020f, ano.getMinValue(), 0);
        // Each tap raises the minimum year by one: 2020 plus five taps gives 2025, and the counter
        // rises to 2.
        for (int i = 0; i < 5; i++) tela.findViewById(R.id.btnAnoMinInc).performClick();
        assertEquals("2025", texto(tela, R.id.lblAnoDe));
        esperaTexto(tela, R.id.lblQtdAnuncios, "3 anúncios encontrados");
        assertEquals("2", texto(tela, R.id.lblQtdFiltro));

        // Cancelling both sliders removes both filters and restores the full count of eight.
        tela.findViewById(R.id.btnCancelaPrecoSlider).performClick();
        tela.findViewById(R.id.btnCancelaAnoSlider).performClick();
        esperaTexto(tela, R.id.lblQtdAnuncios, "8 anúncios encontrados");

        // Sort: lowest price first.
        tela.findViewById(R.id.slOrdenar).performClick();
        PopupWindow ordem = popupNovo(null);
        toca(ordem.getContentView(), "Menor Preço");
        RecyclerView cartoes = tela.findViewById(R.id.recyclerListaEstoque);
        // The list is laid out again on every poll because the sorted adapter rebinds its rows;
        // the first card must show the lowest price.
        espera(() -> {
            View primeiro = dispoe(cartoes).getChildAt(0);
            return primeiro != null && ((TextView) primeiro.findViewById(R.id.layEstoqueItemPreco)).getText().toString().equals("R$ 62.900,00");
        });

        // The cheapest (30105) joins the seeded favourite 1.30104, here and at the stand-in.
        assertEquals("1", texto(tela, R.id.lblQtdFavorito));
        // After sorting, the first card is the cheapest vehicle, and marking it adds a second
        // favourite.
        cartoes.getChildAt(0).findViewById(R.id.slFavorito).performClick();
        esperaTexto(tela, R.id.lblQtdFavorito, "2");
        Aplicacao outra = new Aplicacao(tela, Geral.TModuloApp.Geral);
        espera(() -> tabela(outra, outra.BuscaCadastroVeiculo(1, "30105", "").DtInteresse).Contains(new String[]{"CHAVE"}, new String[]{"1.30105"}));

        // The header's favourite toggle shows only the favourites, the seeded one plus the one
        // just added.
        filtro(tela).findViewById(R.id.slFavorito).performClick();
        esperaTexto(tela, R.id.lblQtdAnuncios, "2 anúncios encontrados");
    }

    /** Drags the right thumb from the slider's end to its middle (the track is centred in the view). */
    private static void arrastaMaximoAoMeio(SeekBarRangedView slider) {
        // A fixed 1000 px width makes the touch positions map onto the track; the height may be at
        // most 200 px, and layout uses the measured height.
        slider.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        slider.layout(0, 0, 1000, slider.getMeasuredHeight());
        long t = SystemClock.uptimeMillis();
        // All three events share the downTime t and step their event time by 10 ms; the press at x
        // = 1000 lands on the right thumb, which starts at the end of the full range.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 10, 0));
        // The move to x = 500 carries the right thumb to the middle of the track, and the release
        // below keeps it there.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500, 10, 0));
    }

    @Test
    public void opcoesDoEstoqueFiltramNoServicoEMostramAGrade() throws Exception {
        entra("gerente", "movi123");
        actEstoque tela = listaEstoque(0);
        // The guard window must pass before the settings tap, since the list load may have just
        // used a click.
        avancaRelogio();
        tela.findViewById(R.id.btnSettings).performClick();
        View opcoes = tela.findViewById(R.id.opcoesFiltro);
        ((RadioGroup) opcoes.findViewById(R.id.rgNovoUsado)).check(R.id.rbUsados);
        ((RadioGroup) opcoes.findViewById(R.id.rgVisao)).check(R.id.rbVisaoGrade);
        ((android.widget.CheckBox) ((ViewGroup) opcoes.findViewById(R.id.slLojas)).getChildAt(1)).setChecked(true);
        opcoes.findViewById(R.id.rlSituacoes).performClick();
        View situacoes = popupNovo(null).getContentView();
        // Picking the situation and pressing OK leaves only the code before the dot on the summary
        // label.
        toca(situacoes, "D.DISPONÍVEL");
        situacoes.findViewById(R.id.btnOk).performClick();
        assertEquals("D", texto(tela, R.id.lblSituacoes));
        // Atualizar reloads the list from the service with these options instead of filtering it
        // locally.
        opcoes.findViewById(R.id.btnAtualizar).performClick();

        // Used, available, in both stores: 30104 and 30203, in the grid.
        esperaTexto(tela, R.id.lblQtdAnuncios, "2 anúncios encontrados");
        assertEquals(View.VISIBLE, tela.findViewById(R.id.gridGrid).getVisibility());
        // In grid view the rows live in a list inside gridGrid, which has to be laid out before a
        // vehicle code can be tapped.
        toca(dispoe(primeiraLista(tela.findViewById(R.id.gridGrid))), "30203");
        Intent aberto = proximaTela(tela);
        assertEquals("movi.admin.estoque.actCadastroVeiculo", aberto.getComponent().getClassName());
        assertEquals("30203", aberto.getStringExtra("VEICULO"));
    }

    @Test
    public void tocarNoCartaoAbreOCadastroComOChat() throws Exception {
        entra("gerente", "movi123");
        actEstoque tela = listaEstoque(7003);
        // In the default order the first card is vehicle 30101, and tapping its body opens the
        // record.
        dispoe(tela.findViewById(R.id.recyclerListaEstoque)).getChildAt(0).findViewById(R.id.layEstoqueItemLinearLaout).performClick();
        Intent aberto = proximaTela(tela);
        assertEquals("movi.admin.estoque.actCadastroVeiculo", aberto.getComponent().getClassName());
        assertEquals("30101", aberto.getStringExtra("VEICULO"));
        // The chat id from the list's extras is forwarded to the record as a long.
        assertEquals(7003L, aberto.getLongExtra("ID_CHAT", 0));
    }

    @Test
    public void estoqueRecusaOVendedorEFechaSemSessao() throws Exception {
        // The session is kept so the test can end it below while the screen is still open.
        Aplicacao app = entra("vendedor", "venda456");
        actEstoque tela = listaEstoque(0);
        dispoe(tela.findViewById(R.id.recyclerListaEstoque)).getChildAt(0).findViewById(R.id.layEstoqueItemLinearLaout).performClick();
        // The seller can load the list, but opening a record is refused with admin code 51.
        assertEquals("Usuário não possui permissão para abrir o cadastro do veículo.\n- Código Admin: 51", aviso());

        // The session ends elsewhere: the next load fails, says why and closes the screen.
        app.FecharSessao(true, false);
        // The clock is moved so that the settings tap is not swallowed by the guard.
        avancaRelogio();
        tela.findViewById(R.id.btnSettings).performClick();
        tela.findViewById(R.id.opcoesFiltro).findViewById(R.id.btnAtualizar).performClick();
        espera(tela::isFinishing);
        // The failed reload shows the service's invalid-session message as a toast and closes the
        // list.
        assertEquals(ServidorWS.MENSAGEM_SESSAO_INVALIDA, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anexarVeiculoAoChatPostaOAnuncio() throws Exception {
        Aplicacao app = entra("gerente", "movi123");
        actEstoque tela = listaEstoque(7003);
        // The model text is taken from the card so the posted message can be matched against it.
        View cartao = dispoe(tela.findViewById(R.id.recyclerListaEstoque)).getChildAt(0);
        String modelo = ((TextView) cartao.findViewById(R.id.layEstoqueItemDesModelo)).getText().toString();
        cartao.findViewById(R.id.slShare).performClick();
        PopupWindow compartilhar = popupNovo(null);
        avancaRelogio();
        compartilhar.getContentView().findViewById(R.id.btnShare).performClick();
        // Success is reported by a toast, so the test waits for that exact text.
        espera(() -> "Anúncio compartilhado com sucesso".equals(ShadowToast.getTextOfLatestToast()));

        // With 0 as the starting id, the chat's messages are read back from the service, and the
        // newest one is the ad just posted.
        ERPDataTable mensagens = tabela(app, app.OperacaoChat(7003, null, 0, 0, null, true, false).DtNovasMensagens);
        ERPDataTable.ERPDataRow ultima = mensagens.get(mensagens.Count() - 1);
        assertEquals(Integer.valueOf(5), ultima.AsInteger("TIPO"));
        assertTrue(ultima.AsString("MENSAGEM").contains(modelo));
        // A positive ID_LINK shows that sharing created an ad link.
        assertTrue(ultima.AsLong("ID_LINK") > 0);

        // The record opened from that list shares into the same chat.
        ShadowToast.reset();
        actCadastroVeiculo cadastro = cadastro(veiculo(1, "30103").putExtra("ID_CHAT", 7003L));
        cadastro.findViewById(movi.admin.R.id.slShare).performClick();
        PopupWindow doCadastro = popupNovo(compartilhar);
        avancaRelogio();
        doCadastro.getContentView().findViewById(R.id.btnShare).performClick();
        espera(() -> "Anúncio compartilhado com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        // This time the id of the previously newest message is passed where the first read used 0,
        // and the count of 1 shows that only the newer message comes back.
        mensagens = tabela(app, app.OperacaoChat(7003, null, 0, ultima.AsLong("ID"), null, true, false).DtNovasMensagens);
        assertEquals(1, mensagens.Count());
        assertTrue(mensagens.get(0).AsString("MENSAGEM").startsWith("CHEVROLET S10 HIGH COUNTRY"));

        // A closed lead refuses the ad.
        actEstoque encerrado = listaEstoque(7005);
        dispoe(encerrado.findViewById(R.id.recyclerListaEstoque)).getChildAt(0).findViewById(R.id.slShare).performClick();
        PopupWindow outro = popupNovo(doCadastro);
        avancaRelogio();
        outro.getContentView().findViewById(R.id.btnShare).performClick();
        espera(() -> "O atendimento já foi encerrado.".equals(aviso()));
    }

    // ------------------------------------------------------------------ J31 ad detail, J32 sharing

    @Test
    public void detalheDoAnuncioMostraVeiculoLojaEVendedor() throws Exception {
        entra("gerente", "movi123");
        // The ad is opened by its link id, and OCULTAR_BOTOES hides the button row, as the slBotao
        // check confirms.
        Intent extras = new Intent().putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal()).putExtra("ID_LINK", 4001L).putExtra("OCULTAR_BOTOES", true);
        actEstoqueDetalhe tela = abre(actEstoqueDetalhe.class, extras);
        espera(() -> tela.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        assertEquals("ONIX LT 1.0 TURBO", texto(tela, R.id.lblDescricaoModelo));
        assertEquals("R$ 98.990,00", texto(tela, R.id.lblValorVenda));
        // The ad shows its current price next to the earlier one.
        assertEquals("R$ 99.990,00", texto(tela, R.id.lblPrecoAnterior));
        assertEquals("Loja Centro", texto(tela, R.id.lblLojaNome));
        assertEquals("Carla Mendes", texto(tela, R.id.lblNomeVendedor));
        assertTrue(texto(tela, R.id.lblInfoAdicional).startsWith("Condição válida até "));
        assertEquals(View.GONE, tela.findViewById(R.id.slBotao).getVisibility());

        // Tapping the store opens a view intent with a geo: URI, which lets a map app show the
        // store.
        tela.findViewById(R.id.slLoja).performClick();
        Intent mapa = proximaTela(tela);
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        assertTrue(mapa.getDataString().startsWith("geo:"));

        Intent inexistente = new Intent().putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal()).putExtra("ID_LINK", 999L);
        actEstoqueDetalhe erro = abre(actEstoqueDetalhe.class, inexistente);
        // An unknown link shows a dialog, and pressing its OK button closes the screen once the
        // looper has run.
        espera(() -> "Anúncio não encontrado.".equals(aviso()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(erro.isFinishing());
    }

    @Test
    public void compartilharAnuncioComOutraLojaEPreco() throws Exception {
        Aplicacao app = entra("gerente", "movi123");
        // This time the detail is opened by vehicle id instead of link id.
        Intent extras = new Intent().putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal()).putExtra("ID_VEICULO", 930104L);
        actEstoqueDetalhe tela = abre(actEstoqueDetalhe.class, extras);
        espera(() -> tela.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        tela.findViewById(R.id.layPanelTopobtnsettings).performClick();
        PopupWindow popup = popupNovo(null);
        View conteudo = popup.getContentView();
        RadioGroup lojas = conteudo.findViewById(R.id.rgLoja);

        // With no store checked, sharing is refused before anything is built.
        lojas.clearCheck();
        avancaRelogio();
        conteudo.findViewById(R.id.btnShare).performClick();
        assertEquals("Selecione uma loja para continuar.", aviso());

        toca(lojas, "1.2 - Loja Norte");
        ((ExtendedInput) conteudo.findViewById(R.id.edtPreco)).setText("109.500,00");
        avancaRelogio();
        conteudo.findViewById(R.id.btnShare).performClick();
        Intent escolha = proximaTela(tela);
        // Sharing opens the system chooser, and the text to share is inside the intent it wraps.
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        String texto = ((Intent) escolha.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(texto.contains("R$ 109.500,00"));
        assertTrue(texto.contains("Loja Norte"));

        // The link id is the text after the last slash, so a text ending in "/123" gives 123.
        long idLink = Long.parseLong(texto.substring(texto.lastIndexOf('/') + 1));
        Geral.TBuscaDadosAnuncioResultado anuncio = app.BuscaDadosAnuncio(0, idLink);
        assertEquals("Loja Norte", anuncio.Loja.NomeLoja);
        // "109.500,00" as typed is stored as 109500.0, and the chosen store is saved with the ad.
        assertEquals(109500.0, anuncio.Veiculo.Preco, 0.001);
    }
}
