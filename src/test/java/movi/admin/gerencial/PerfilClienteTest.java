/*
 * Robolectric tests for the customer profile screen and the screens it launches, run against a
 * local web service started once per class and repointed before each test. Each test logs in
 * through entra with the user it needs, builds the profile for a customer id, waits for both the
 * load overlay and the DMS counters, then taps controls and builds each launched activity from its
 * captured Intent. The helpers poll the main looper in 20 ms rounds with 200-round limits, and new
 * dialogs and popups are told apart from earlier ones by passing the previous instance. Tests that
 * change data check it by querying the service afresh through their Aplicacao.
 */
package movi.admin.gerencial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import movi.admin.R;
import movi.admin.leads.actLeadsPrincipal;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.agenda.actAgendamentos;
import movi.componentes.oficina.actDadosAtendimento;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.cliente.actContatos;
import movi.componentes.inicializacao;
import movi.componentes.objetos.actGradeModelo1;
import movi.componentes.telas.actNovoAtendimento;
import movi.componentes.veiculo.actHistoricoServico;
import movi.componentes.veiculo.actVeiculo;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer's profile and the screens it opens (jobs J37, J39-J44) against the web service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PerfilClienteTest {
    /**
     * One server for the whole class, started in iniciaServico and stopped in paraServico.
     */
    private static ServidorWS ws;

    @BeforeClass
    public static void iniciaServico() throws Exception {
        ws = ServidorWS.inicia(0);
    }

    @AfterClass
    public static void paraServico() {
        ws.para();
    }

    @Before
    public void apontaServico() {
        // No login here: each test logs in through entra with its own user, since gerente and
        // vendedor have different permissions.
        Iniciar.apontaServico(ws.url());
    }

    /**
     * Returns the session so the test can query the service directly; a later entra changes the
     * user that screens opened afterwards run under.
     */
    private static Aplicacao entra(String usuario, String senha) {
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        assertTrue(app.EfetuaLogin(usuario, app.ut.CriptografaSenha(senha), ""));
        return app;
    }

    /**
     * One round sleeps 20 ms so worker threads progress, then runs what they posted to the main
     * looper; every wait below counts in these rounds.
     */
    private static void espera(int vezes) throws InterruptedException {
        for (int i = 0; i < vezes; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The overlay id is a parameter because screens from the componentes module use their own R
     * class.
     */
    private static void esperaFimDaOperacao(Activity tela, int progressoId) throws InterruptedException {
        View progresso = tela.findViewById(progressoId);
        for (int i = 0; i < 200; i++) {
            espera(1);
            if (progresso.getVisibility() != View.VISIBLE) return;
        }
        throw new AssertionError("a operação não terminou");
    }

    /** The profile of the customer, loaded with its DMS counters. */
    private static actPerfilCliente perfil(long idCliente) throws InterruptedException {
        actPerfilCliente tela = Robolectric.buildActivity(actPerfilCliente.class, new Intent().putExtra("ID_CLIENTE", idCliente)).setup().get();
        esperaFimDaOperacao(tela, R.id.layProgressOverlay);
        // The overlay can hide before the DMS counters arrive, so up to 100 more rounds wait for
        // the vehicle count to show; it returns without failing if it never does.
        for (int i = 0; i < 100 && tela.findViewById(R.id.layPerfilClientelblQtdVeiculos).getVisibility() != View.VISIBLE; i++) espera(1);
        return tela;
    }

    private static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static String texto(Activity tela, int id) {
        // Searches the whole decor view so the View overload serves activities too.
        return texto(tela.getWindow().getDecorView(), id);
    }

    /** Taps a control of the screen (after the 1 s that ValidClick asks between taps). */
    private static void toca(Activity tela, int id) {
        // Two seconds leave margin over that gap even when toca calls follow each other with no
        // real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(id).performClick();
    }

    private static Intent proximaTela(Activity tela) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            espera(1);
            Intent seguinte = shadowOf(tela).getNextStartedActivity();
            if (seguinte != null) return seguinte;
        }
        throw new AssertionError("nenhuma tela abriu");
    }

    /** The text of the warning shown after the one given. */
    private static String aviso(Dialog anterior) throws InterruptedException {
        // Unlike the loop, the assertion also requires an AlertDialog, so another kind of dialog
        // fails with "nenhum aviso" instead of a cast error.
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog() == anterior); i++) espera(1);
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertTrue("nenhum aviso", aviso instanceof AlertDialog && aviso != anterior);
        return ((TextView) aviso.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A popup equal to anterior is ignored, so a stale one still showing is never returned as the
     * new one.
     */
    private static PopupWindow popupNovo(PopupWindow anterior) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (p != null && p != anterior && p.isShowing()) return p;
            Thread.sleep(20);
        }
        throw new AssertionError("o popup não abriu");
    }

    private static <T extends Activity> T abre(Class<T> classe, Intent intent) {
        // The target class is checked before building, so a wrong screen fails here with both
        // class names shown.
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    private static void mede(View v) {
        // Lists lay out no rows until measured and laid out, so a fixed 720 x 2560 px frame is
        // used.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 2560);
    }

    /** Swipes the list's first row to the left, as the user does to unlink its account. */
    private static void arrastaParaEsquerda(RecyclerView lista) {
        // Press near the right edge at x=650, then 17 moves from 640 down to 0 in 40 px steps,
        // each 10 ms later with the looper advanced to match, so the list sees a timed drag.
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 650, 40, 0));
        for (int x = 640; x >= 0; x -= 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            t += 10;
            lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 40, 0));
        }
        lista.dispatchTouchEvent(MotionEvent.obtain(t + 10, t + 10, MotionEvent.ACTION_UP, 0, 40, 0));
        // One second lets the swipe settle and the action it triggers start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** How far the first row's card is moved sideways, as the list draws it. */
    private static float deslocamentoDaPrimeiraLinha(RecyclerView lista) {
        // The list is drawn once into an off-screen bitmap so any offset applied while drawing
        // takes effect before the translation is read; 0 means the card is back in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mede(lista);
        lista.draw(new Canvas(Bitmap.createBitmap(720, 2560, Bitmap.Config.ARGB_8888)));
        return ((ContasAdapter.ViewHolder) lista.findViewHolderForAdapterPosition(0)).viewForeground.getTranslationX();
    }

    @Test
    public void perfilMostraDadosEContadores() throws Exception {
        entra("gerente", "movi123");
        actPerfilCliente tela = perfil(501);
        assertEquals("Paulo Ramos", texto(tela, R.id.layPerfilClientelblLinha1));
        assertEquals("Loja Centro", texto(tela, R.id.layPerfilClientelblLinha2));
        assertEquals("Família", texto(tela, R.id.layPerfilClientelblLinha3));
        assertEquals("123.456.789-09", texto(tela, R.id.layPerfilClientelblCPF));
        assertEquals("paulo.ramos@cliente.example", texto(tela, R.id.layPerfilClientelblEmail));
        assertEquals("(41) 99876-1001", texto(tela, R.id.layPerfilClientelblCelular));
        // A second Aplicacao is used only for its date utilities, so the expected date is built
        // the same way: today minus 40 days as dd/MM/yyyy.
        Aplicacao app = new Aplicacao(tela, Geral.TModuloApp.Geral);
        assertEquals(app.ut.dateToString(app.ut.AddDays(app.ut.DataAtual(), -40), "dd/MM/yyyy"), texto(tela, R.id.layPerfilClientelblDataCadastro));
        // Only the date is fixed; the text after " - " depends on today and is not compared.
        assertTrue(texto(tela, R.id.layPerfilClientelblDataNascimento).startsWith("12/05/1985 - "));
        assertEquals("9001", texto(tela, R.id.layPerfilClientelblCodigoDMS));
        assertEquals("501", texto(tela, R.id.layPerfilClientelblIdCliente));
        assertEquals("5.2.1", texto(tela, R.id.layPerfilClientelblVersao));
        assertEquals("3", texto(tela, R.id.layPerfilClientelblQtdAcessos));
        assertEquals("1/3", texto(tela, R.id.layPerfilClientelblQtdLeads));
        assertEquals("9", texto(tela, R.id.layPerfilClientelblQtdLinhaTempo));
        assertEquals("2", texto(tela, R.id.layPerfilClientelblQtdVeiculos));
        assertEquals("1", texto(tela, R.id.layPerfilClientelblQtdAgendamentos));
        assertEquals("3", texto(tela, R.id.layPerfilClientelblQtdOs));
        assertEquals("2", texto(tela, R.id.layPerfilClientelblQtdContas));

        toca(tela, R.id.layPerfilClienteimgPerfil);
        assertTrue("a foto não abriu em tela cheia", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        toca(tela, R.id.layPerfilClientellWhats);
        // Both contact Intents are built from the phone shown in lblCelular, reduced to digits.
        assertEquals("https://wa.me/5541998761001", shadowOf(tela).getNextStartedActivity().getDataString());
        toca(tela, R.id.layPerfilClientellLigar);
        assertEquals("tel:41998761001", shadowOf(tela).getNextStartedActivity().getDataString());
        toca(tela, R.id.layPerfilClientellhistoricochat);
        // The chat history opens the leads screen for the same ID_CLIENTE.
        assertEquals(501L, abre(actLeadsPrincipal.class, proximaTela(tela)).getIntent().getLongExtra("ID_CLIENTE", 0));
    }

    @Test
    public void veiculosAgendamentosEHistoricoDaOficina() throws Exception {
        entra("gerente", "movi123");
        actPerfilCliente tela = perfil(501);
        toca(tela, R.id.layPerfilClientellveiculos);
        Intent veiculos = proximaTela(tela);
        assertEquals(actVeiculo.class.getName(), veiculos.getComponent().getClassName());
        // Vehicles are looked up by DMS code, 9001 as lblCodigoDMS shows, and by the store's group
        // id, not by the app's customer id.
        assertEquals(9001L, veiculos.getLongExtra("ID_CLIENTE_DMS", 0));
        assertEquals(1, veiculos.getIntExtra("ID_EMPRESA_GRUPO", 0));

        toca(tela, R.id.layPerfilClientellagendamentos);
        actAgendamentos agenda = abre(actAgendamentos.class, proximaTela(tela));
        esperaFimDaOperacao(agenda, componentes.R.id.layProgressOverlay);
        ListView lista = agenda.findViewById(componentes.R.id.layAgendamentosLista);
        assertEquals(1, lista.getAdapter().getCount());
        // The row is taken straight from the adapter, so the ListView never needs a layout pass.
        View linha = lista.getAdapter().getView(0, null, lista);
        assertTrue(texto(linha, componentes.R.id.layAgendamentosedtVeiculo).contains("Onix"));
        // The appointment opens as the workshop's service it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        linha.findViewById(componentes.R.id.parent).performClick();
        Intent servico = proximaTela(agenda);
        assertEquals(actDadosAtendimento.class.getName(), servico.getComponent().getClassName());
        // The appointment opens the service screen keyed by the CONTATO extra.
        assertEquals(70001L, servico.getLongExtra("CONTATO", 0));
        toca(agenda, componentes.R.id.layAgendamentosBtnNovo);
        Intent agendar = proximaTela(agenda);
        assertEquals(actVeiculo.class.getName(), agendar.getComponent().getClassName());
        // The new-appointment button reopens the vehicle screen in appointment mode, flagged by
        // TIPO_AGENDAMENTO.
        assertTrue(agendar.getBooleanExtra("TIPO_AGENDAMENTO", false));

        toca(tela, R.id.layPerfilClientellhistoricooficina);
        actHistoricoServico historico = abre(actHistoricoServico.class, proximaTela(tela));
        esperaFimDaOperacao(historico, componentes.R.id.layProgressOverlay);
        // Orders are added as children of a LinearLayout, so getChildCount gives their count: 3,
        // the same as lblQtdOs in the first test.
        LinearLayout ordens = historico.findViewById(componentes.R.id.slHistorico);
        // The orders of the S10 he drives too, as the profile counts them.
        assertEquals(3, ordens.getChildCount());
        assertTrue(texto(ordens.getChildAt(0), componentes.R.id.lblTitulo).startsWith("OS 44980"));
    }

    @Test
    public void linhaDoTempoEAcessosAbremNaGrade() throws Exception {
        entra("gerente", "movi123");
        actPerfilCliente tela = perfil(501);
        // The grid screen takes its rows from the application object, so the table is checked
        // there rather than on the screen.
        inicializacao aplicacao = (inicializacao) RuntimeEnvironment.getApplication();

        toca(tela, R.id.layPerfilClientelleventos);
        actGradeModelo1 linhaDoTempo = abre(actGradeModelo1.class, proximaTela(tela));
        assertEquals("Linha do Tempo", texto(linhaDoTempo, R.id.layPanelTopotxtTitulo));
        ERPDataTable eventos = aplicacao.getDataTable();
        // 9 events, the same number as lblQtdLinhaTempo.
        assertEquals(9, eventos.Count());
        assertEquals("Agendamento oficina", eventos.get(0).AsString("EVENTO"));

        toca(tela, R.id.layPerfilClientellacessos);
        actGradeModelo1 acessos = abre(actGradeModelo1.class, proximaTela(tela));
        assertEquals("Lista de Acessos", texto(acessos, R.id.layPanelTopotxtTitulo));
        // The second grid replaces the table held by the application: 3 rows, matching
        // lblQtdAcessos.
        assertEquals(3, aplicacao.getDataTable().Count());
        assertEquals("Android 14 - Motorola moto g52", aplicacao.getDataTable().get(0).AsString("DISPOSITIVO"));
    }

    @Test
    public void desconectarContaFicaNoServico() throws Exception {
        Aplicacao app = entra("gerente", "movi123");
        actPerfilCliente perfil = perfil(502);
        toca(perfil, R.id.layPerfilClientellcontas);
        Intent contas = proximaTela(perfil);
        actContasConectadas tela = abre(actContasConectadas.class, contas);
        esperaFimDaOperacao(tela, R.id.layProgressOverlay);
        RecyclerView lista = tela.findViewById(R.id.layContasConectadaslista);
        // Measured first so the single row exists as a child to read.
        mede(lista);
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals("Costa e Filhos Comércio ME", texto(lista.getChildAt(0), R.id.layContasConectadasItemtxtNome));
        assertEquals("23.456.789/0001-01", texto(lista.getChildAt(0), R.id.layContasConectadasItemtxtCNPJ));

        // The swipe alone unlinks the account, with no confirmation; the overlay wait covers the
        // service call it starts.
        arrastaParaEsquerda(lista);
        esperaFimDaOperacao(tela, R.id.layProgressOverlay);
        // The empty-list panel shows once the only row is gone.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.layContasConectadasRlSemRegistros).getVisibility());
        ERPDataTable noServico = new ERPDataTable(app.ctx, app.Modulo);
        // The unlink is checked on the service itself: query 5 for CLIENTE 9002 now returns no
        // rows.
        assertTrue(app.BuscaDadosAuxiliares(noServico, 5, new Geral.TParametro[]{new Geral.TParametro("CLIENTE", "9002")}));
        assertEquals(0, noServico.Count());

        // Without the requests permission nothing is asked of the service and the row comes back.
        entra("vendedor", "venda456");
        // Reuses the accounts Intent with ID set to 9001, whose accounts were not touched above.
        actContasConectadas semPermissao = abre(actContasConectadas.class, new Intent(contas).putExtra("ID", 9001L));
        esperaFimDaOperacao(semPermissao, R.id.layProgressOverlay);
        RecyclerView outra = semPermissao.findViewById(R.id.layContasConectadaslista);
        mede(outra);
        arrastaParaEsquerda(outra);
        assertEquals("É necessário liberar a permissão de solicitações para continuar.", aviso(null));
        // After the refusal the swiped card springs back to a translation of 0.
        assertEquals(0f, deslocamentoDaPrimeiraLinha(outra), 0f);
        assertTrue(app.BuscaDadosAuxiliares(noServico, 5, new Geral.TParametro[]{new Geral.TParametro("CLIENTE", "9001")}));
        // Both accounts of CLIENTE 9001 are still on the service, so nothing was sent.
        assertEquals(2, noServico.Count());
    }

    @Test
    public void novoAtendimentoAbreAConversa() throws Exception {
        Aplicacao app = entra("gerente", "movi123");
        actPerfilCliente tela = perfil(501);
        toca(tela, R.id.layPerfilClientebtnAtendimento);
        // Paulo has an attendance in progress: the screen asks first.
        PopupWindow pergunta = popupNovo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The confirm button is tapped only after two seconds, like every other tap, so it is not
        // ignored.
        pergunta.getContentView().findViewById(componentes.R.id.btnConfirmar).performClick();
        actNovoAtendimento novo = abre(actNovoAtendimento.class, proximaTela(tela));
        assertEquals("Loja Centro", texto(novo, componentes.R.id.layNovoAtendimentolblLoja));

        toca(novo, componentes.R.id.layNovoAtendimentobtnIniciar);
        // An empty subject is refused before anything is sent.
        assertEquals("Informe o assunto do atendimento.", aviso(null));

        ((EditText) novo.findViewById(componentes.R.id.layNovoAtendimentoedtAssunto)).setText("Revisão dos 50.000 km");
        ((EditText) novo.findViewById(componentes.R.id.layNovoAtendimentoedtMensagem)).setText("Podemos agendar para sábado?");
        toca(novo, componentes.R.id.layNovoAtendimentobtnIniciar);
        Intent conversa = proximaTela(novo);
        // Compared by class name string rather than by class.
        assertEquals("movi.admin.leads.actLeadConversa", conversa.getComponent().getClassName());
        long idChat = conversa.getLongExtra("ID_CHAT", 0);
        // The new chat id must be positive and differ from 7001, the lead the customer already
        // had.
        assertTrue(idChat > 0 && idChat != 7001);
        // The form closes itself once the conversation opens.
        assertTrue(novo.isFinishing());
        // The customer's lead history lists the new lead, with the typed subject and message, beside the old one.
        ERPDataTable historico = new ERPDataTable(app.ctx, app.Modulo);
        // Queried afresh for customer 501, so the check is against what the service stored.
        assertTrue(app.BuscaLeads(historico, false, false, "", "", 501, ""));
        ERPDataTable.ERPDataRow nova = null, antiga = null;
        for (ERPDataTable.ERPDataRow r : historico.Rows) {
            if (r.AsLong("ID") == idChat) nova = r;
            if (r.AsLong("ID") == 7001) antiga = r;
        }
        assertNotNull(antiga);
        assertEquals("Revisão dos 50.000 km", nova.AsString("ASSUNTO"));
        assertEquals("Podemos agendar para sábado?", nova.AsString("ULTIMA_MENSAGEM"));

        // João never installed the app: the service refuses the conversation.
        actNovoAtendimento semApp = abre(actNovoAtendimento.class, new Intent(novo.getIntent()).putExtra("ID_CLIENTE", 503L));
        ((EditText) semApp.findViewById(componentes.R.id.layNovoAtendimentoedtAssunto)).setText("Orçamento");
        // Kept so aviso waits for the service's refusal rather than returning the earlier subject
        // warning.
        Dialog anterior = ShadowDialog.getLatestDialog();
        toca(semApp, componentes.R.id.layNovoAtendimentobtnIniciar);
        assertEquals("Cliente sem cadastro no aplicativo.", aviso(anterior));
    }

    @Test
    public void semCadastroNoDmsOuSemPermissaoAvisa() throws Exception {
        entra("vendedor", "venda456");
        // Customer 551 has no DMS code, so the label reads Sem cadastro.
        actPerfilCliente tela = perfil(551);
        assertEquals("Lucas Ferreira", texto(tela, R.id.layPerfilClientelblLinha1));
        assertEquals("Sem cadastro", texto(tela, R.id.layPerfilClientelblCodigoDMS));
        Dialog anterior = null;
        for (int id : new int[]{R.id.layPerfilClientellveiculos, R.id.layPerfilClientellagendamentos, R.id.layPerfilClientellhistoricooficina, R.id.layPerfilClientellcontas}) {
            // Each of the four DMS-based entries refuses with the same message; anterior moves on
            // after each, so every tap must raise its own dialog.
            toca(tela, id);
            assertEquals("Cliente sem cadastro no DMS.", aviso(anterior));
            anterior = ShadowDialog.getLatestDialog();
        }
        toca(tela, R.id.layPerfilClientellhistoricochat);
        // The chat history is refused for vendedor with its own message.
        assertEquals("Histórico de leads não habilitado para o seu usuário.", aviso(anterior));
        anterior = ShadowDialog.getLatestDialog();

        // Id 999 is not found: the screen shows a toast and finishes instead of opening a dialog,
        // so the wait polls isFinishing.
        actPerfilCliente inexistente = Robolectric.buildActivity(actPerfilCliente.class, new Intent().putExtra("ID_CLIENTE", 999L)).setup().get();
        for (int i = 0; i < 200 && !inexistente.isFinishing(); i++) espera(1);
        assertTrue(inexistente.isFinishing());
        assertEquals("Cadastro não localizado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contatosAbremOPerfil() throws Exception {
        entra("gerente", "movi123");
        // TIPO_MODULO is passed as the enum's ordinal.
        actContatos tela = Robolectric.buildActivity(actContatos.class, new Intent().putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal())).setup().get();
        esperaFimDaOperacao(tela, componentes.R.id.layProgressOverlay);
        ((EditText) tela.findViewById(componentes.R.id.edtSearch)).setText("mariana");
        ListView lista = tela.findViewById(componentes.R.id.lstContatos);
        // Setting the search text narrows the adapter to one contact without any wait.
        assertEquals(1, lista.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // performItemClick with a null view and position 0 is enough to run the list's item
        // listener.
        lista.performItemClick(null, 0, 0);
        Intent perfil = proximaTela(tela);
        assertEquals(actPerfilCliente.class.getName(), perfil.getComponent().getClassName());
        // The contact opens the profile through the same ID_CLIENTE extra the other tests pass.
        assertEquals(504L, perfil.getLongExtra("ID_CLIENTE", 0));
    }
}
