/*
 * Robolectric tests that drive the appointment detail screen against a local web service and check
 * both what the screen shows and what the service then stores. The service is started once for the
 * class, and before each test the app is pointed at its URL. Each test logs in through abre, which
 * also replaces the shared Aplicacao session, waits for the screen's first load and taps controls
 * through toca. Popups, confirmations and dialogs are found with popupNovo, confirma and aviso.
 * The helpers agendamento and detalhe then query the service through that same session, so they
 * only work after abre has run.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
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

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import componentes.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.actNavegador;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The appointment / service-order detail, its actions, follow-ups and contacts (jobs J20, J21) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DadosAtendimentoTest {
    /**
     * Shared by every test in the class: created before the first test and stopped after the last
     * one.
     */
    private static ServidorWS ws;
    /**
     * Session of the most recent abre; a second abre inside one test replaces it, so later
     * agendamento and detalhe calls use the newer login.
     */
    private Aplicacao servico;
    /**
     * The popup that popupNovo last returned, so the next call waits for a different one; the
     * providência test also reads it to see the popup close.
     */
    private final PopupWindow[] ultimoPopup = new PopupWindow[1];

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
        // Runs before each test so the app built by abre sends its requests to this server's URL.
        Iniciar.apontaServico(ws.url());
    }

    // ---------------------------------------------------------------- helpers

    /** The detail of a service of store 1.revenda, for a user who logged in. */
    private actDadosAtendimento abre(String usuario, String senha, int revenda, long contato) throws InterruptedException {
        servico = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // The password goes through the app's own CriptografaSenha before login, and the assert
        // stops the test at once if the login is refused.
        assertTrue(servico.EfetuaLogin(usuario, servico.ut.CriptografaSenha(senha), ""));
        // EMPRESA is always 1 here; REVENDA and CONTATO select which service the screen loads.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), actDadosAtendimento.class).putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal())
                .putExtra("EMPRESA", 1).putExtra("REVENDA", revenda).putExtra("CONTATO", contato);
        // setup() takes the activity through create, start and resume, which starts its first
        // load.
        actDadosAtendimento tela = Robolectric.buildActivity(actDadosAtendimento.class, i).setup().get();
        // Waits out that first load; for an unknown service the wait ends instead because the
        // screen finishes.
        esperaFim(tela);
        return tela;
    }

    private actDadosAtendimento abre(long contato) throws InterruptedException {
        // Contacts 70005 and 70008 belong to store 2 and every other contact to store 1, e.g.
        // abre(70008) logs in as gerente and opens revenda 2.
        return abre("gerente", "movi123", contato == 70005 || contato == 70008 ? 2 : 1, contato);
    }

    /**
     * Polls at most 250 times: each round runs what is queued on the paused main looper, tests the
     * condition, then sleeps 20 ms. That gives roughly five seconds of real time to work that does
     * not run on the main looper before the AssertionError with the given message.
     */
    private static void esperaAte(BooleanSupplier condicao, String falha) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError(falha);
    }

    /** Waits for the screen's own progress overlay (a child of gridParent; the request cards have theirs) to hide. */
    private static void esperaFim(actDadosAtendimento tela) throws InterruptedException {
        // Starts from the grid itself, so if no child carries layProgressOverlay the wait falls
        // back to the grid's own visibility.
        ViewGroup grade = tela.findViewById(R.id.gridParent);
        View progresso = grade;
        // Only direct children are checked, which keeps overlays nested deeper in the layout out
        // of the search.
        for (int i = 0; i < grade.getChildCount(); i++) if (grade.getChildAt(i).getId() == R.id.layProgressOverlay) progresso = grade.getChildAt(i);
        // Copied into a variable that is never reassigned so the lambda may capture it; progresso
        // itself changes inside the loop.
        View overlay = progresso;
        // Ending on isFinishing lets the wait return for screens that close instead of finishing a
        // load.
        esperaAte(() -> tela.isFinishing() || overlay.getVisibility() == View.GONE, "a operação não terminou");
    }

    /** Taps a control after the debounce of ValidClick has passed. */
    private static void toca(View v) {
        // Moves the paused main-looper clock two seconds forward before the click; the idle after
        // it runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View popupNovo() throws InterruptedException {
        // A popup counts only if it is showing and is not the one returned last time, so a stale
        // window cannot satisfy the wait.
        esperaAte(() -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p != ultimoPopup[0] && p.isShowing();
        }, "o popup não abriu");
        // Remembered so that the next call waits for a newer window.
        ultimoPopup[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ultimoPopup[0].getContentView();
    }

    /** Confirms the question (TelaPergunta) that opens and gives back its text. */
    private String confirma() throws InterruptedException {
        View pergunta = popupNovo();
        toca(pergunta.findViewById(R.id.btnConfirmar));
        // The message is read after the tap, from the view reference kept before the popup closed.
        return ((TextView) pergunta.findViewById(R.id.layTelaPergunta02Mensagem)).getText().toString();
    }

    /** Taps the timeline's button of the action given. */
    private static void acao(actDadosAtendimento tela, String acao) {
        // Searches the whole timeline panel, so the button may sit at any depth inside a row.
        View b = comTag(tela.findViewById(R.id.pnlCronologia), acao);
        assertNotNull("a linha do tempo não tem " + acao, b);
        toca(b);
    }

    private static View comTag(View v, String acao) {
        // Depth-first, first match wins; null when no button carries the action, which tests use
        // to prove an action is gone.
        if (v.getTag() instanceof Geral.TBotao && acao.equals(((Geral.TBotao) v.getTag()).Acao)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = comTag(((ViewGroup) v).getChildAt(i), acao);
                if (achado != null) return achado;
            }
        return null;
    }

    private static List<String> titulos(actDadosAtendimento tela) {
        List<String> r = new ArrayList<>();
        ViewGroup cronologia = tela.findViewById(R.id.pnlCronologia);
        // Keeps only the part of each row title before the first " · ", so a title "A · B" is
        // listed as "A".
        for (int i = 0; i < cronologia.getChildCount(); i++) r.add(texto(cronologia.getChildAt(i), R.id.lblTitulo).split(" · ")[0]);
        return r;
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static String aviso() {
        // Gives null when no dialog has been shown yet; otherwise it returns the message of the
        // latest AlertDialog, even if that dialog was raised earlier.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static RecyclerView linhas(RecyclerView lista) {
        // A RecyclerView creates its row views only after measure and layout; an exact 720 by 8000
        // pixel size leaves room for every row, so getChildAt can reach them.
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 8000);
        return lista;
    }

    /** The service as the stand-in keeps it, asked through the app's own call. */
    private Geral.TDadosAgendamento agendamento(int revenda, long contato) {
        // Empty filters with empresa 1 plus the revenda and contato pick the single service; an
        // empty result returns null, which the cancellation test expects.
        Geral.TDadosAgendamento[] r = servico.BuscaListaAgendamentos("", "", "", "", 1, revenda, contato, false).Agendamentos;
        return r.length == 0 ? null : r[0];
    }

    private Geral.TBuscaDadosAtendimentoResultado detalhe(int revenda, long contato) {
        // The same query, when given a TOperacaoProvidencia instead of null, also records a
        // providência, as the agenda-notice test does.
        return servico.BuscaDadosAtendimento(0, 1, revenda, contato, 0, 0, true, false, false, null, false);
    }

    // ---------------------------------------------------------------- the detail (J20)

    @Test
    public void detalheMostraLinhaDoTempoServicosETotais() throws Exception {
        // Contact 70003 at store 1 already has an open service order.
        actDadosAtendimento tela = abre(70003);
        assertEquals("O.S. 1201 em andamento", texto(tela.findViewById(R.id.gridContent), R.id.lblSituacaoStr));
        assertEquals("João Pereira", texto(tela.findViewById(R.id.gridContent), R.id.lblNomeCliente));
        assertEquals("Proprietário", texto(tela.findViewById(R.id.gridContent), R.id.lblTipoCliente));
        assertEquals("CDE3F45", texto(tela.findViewById(R.id.gridContent), R.id.lblPlaca));
        // containsAll checks only that these steps are present, not their order or whether other
        // steps also appear.
        assertTrue(titulos(tela).containsAll(List.of("Agendamento", "Confirmação do horário", "Recebimento do veículo", "Checklist e orçamento",
                "Ordem de serviço", "Serviços concluídos", "Contato com o cliente")));
        ViewGroup servicos = tela.findViewById(R.id.pnlServicosAgendados);
        // The service list must hold exactly two rows, and the first row is checked for its code,
        // description and status.
        assertEquals(2, servicos.getChildCount());
        assertEquals("MO-SUSP - Troca das bandejas dianteiras", texto(servicos.getChildAt(0), R.id.lblCodigoDescricao));
        assertEquals("Em andamento: Carlos Nunes", texto(servicos.getChildAt(0), R.id.lblSituacao));
        // The total uses the Brazilian currency format with a thousands dot and a decimal comma.
        assertEquals("R$ 1.059,80", texto(tela.findViewById(R.id.gridContent), R.id.lblTotalE));
        // For this service the cancel button must be hidden.
        assertEquals(View.GONE, tela.findViewById(R.id.btnCancelarAgendamento).getVisibility());
    }

    @Test
    public void checklistEPdfDoChecklistAbrem() throws Exception {
        actDadosAtendimento tela = abre(70003);
        acao(tela, "CHECKLIST");
        Intent checklist = shadowOf(tela).getNextStartedActivity();
        assertEquals(actCheckin.class.getName(), checklist.getComponent().getClassName());
        // The check-in id expected in the intent is read back from the service's own detail, not
        // written into the test.
        assertEquals(detalhe(1, 70003).DadosAtendimento.Checkins[0].Id, checklist.getLongExtra("ID_CHECKIN", 0));
        assertEquals("9BGJB69R0NB100003", checklist.getStringExtra("CHASSI"));

        // Must run before the PDF action, because building its content URI goes through
        // FileProvider.
        esqueceRaizesDoFileProvider();
        acao(tela, "PDF_CHECKLIST_ABRE");
        // The PDF is produced under the progress overlay, so the intent exists only after the
        // wait.
        esperaFim(tela);
        Intent pdf = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("content://br.com.movisis.moviadmin/cache/Checklist.pdf", pdf.getData().toString());
    }

    /** Robolectric gives each test a new data directory, while FileProvider keeps the roots it met first in a static cache. */
    private static void esqueceRaizesDoFileProvider() throws ReflectiveOperationException {
        // Reaches the private static field sCache of androidx FileProvider by reflection; clearing
        // it forces the roots to be read again for this test's directories. A rename of that field
        // in the library makes this throw NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void cartoesDeContatoCondutorChatECadastro() throws Exception {
        actDadosAtendimento tela = abre(70003);
        ViewGroup contatos = tela.findViewById(R.id.slContatos);
        // Two cards: the owner comes first and has no chat button, and the conductor comes second.
        assertEquals(2, contatos.getChildCount());
        assertEquals("Proprietário", texto(contatos.getChildAt(0), R.id.lblContatoTipo));
        assertEquals(View.GONE, contatos.getChildAt(0).findViewById(R.id.slChat).getVisibility());
        View condutor = contatos.getChildAt(1);
        assertEquals("Paulo Ramos", texto(condutor, R.id.lblNome));
        assertEquals("Condutor", texto(condutor, R.id.lblContatoTipo));
        assertEquals("Principal", texto(condutor, R.id.lblCondutor));

        // Tapping the conductor label asks first; after confirming, the service stores Principal
        // as false and the card shows the secondary label.
        toca(condutor.findViewById(R.id.slCondutor));
        assertEquals("Marcar como condutor secundário?", confirma());
        esperaFim(tela);
        assertFalse(detalhe(1, 70003).Clientes[1].Principal);
        assertEquals("Secundário", texto(contatos.getChildAt(1), R.id.lblCondutor));

        toca(contatos.getChildAt(1).findViewById(R.id.slChat));
        assertEquals("Confirma abertura de chat?", confirma());
        esperaFim(tela);
        // Opening the chat starts the lead conversation screen; its ID_CHAT is kept to compare
        // with the chat list opened from the top button.
        Intent conversa = shadowOf(tela).getNextStartedActivity();
        assertEquals("movi.admin.leads.actLeadConversa", conversa.getComponent().getClassName());
        long idChat = conversa.getLongExtra("ID_CHAT", 0);
        // The top button reloads and shows panelChat with the chats in progress; tapping the first
        // one must start the same chat.
        toca(tela.findViewById(R.id.layPanelTopobtnsettings));
        esperaFim(tela);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.panelChat).getVisibility());
        View chat = ((ViewGroup) tela.findViewById(R.id.slChatItens)).getChildAt(0);
        assertEquals("Paulo Ramos", texto(chat, R.id.lblNomeCliente));
        toca(chat.findViewById(R.id.slChat));
        assertEquals(idChat, shadowOf(tela).getNextStartedActivity().getLongExtra("ID_CHAT", 0));

        // The edit form loads its fields asynchronously, so typing waits until the name field
        // holds the owner's name.
        toca(contatos.getChildAt(0).findViewById(R.id.slEditar));
        EditText email = tela.findViewById(R.id.edtEmail);
        esperaAte(() -> ((TextView) tela.findViewById(R.id.edtNome)).getText().toString().equals("João Pereira"), "o cadastro não carregou");
        // A malformed address is refused with a dialog as soon as Gravar is tapped.
        email.setText("joao@");
        toca(tela.findViewById(R.id.btnGravar));
        assertEquals("E-mail inválido.", aviso());
        email.setText("joao.pereira@exemplo.com.br");
        toca(tela.findViewById(R.id.btnGravar));
        // A valid address ends with a toast and then the overlay hides; only after that is the
        // stored address read back.
        esperaAte(() -> "Cadastro atualizado com sucesso.".equals(ShadowToast.getTextOfLatestToast()), "o cadastro não foi gravado");
        esperaFim(tela);
        assertEquals("joao.pereira@exemplo.com.br", detalhe(1, 70003).Clientes[0].EnderecoEmail);
    }

    @Test
    public void conversaPerfilEFichaDoVeiculoAbrem() throws Exception {
        actDadosAtendimento tela = abre(70001);
        toca(tela.findViewById(R.id.btnConversar));
        esperaFim(tela);
        Intent conversa = shadowOf(tela).getNextStartedActivity();
        assertEquals("movi.admin.leads.actLeadConversa", conversa.getComponent().getClassName());
        boolean aberto = false;
        // Accumulates over all chats in progress, so the check passes if any one belongs to client
        // 501 with the started chat's id.
        for (Geral.TDadosChat c : detalhe(1, 70001).ChatsAndamento) aberto |= c.IdCliente == 501 && c.Id == conversa.getLongExtra("ID_CHAT", 0);
        assertTrue(aberto);

        // Paulo has no lead in progress at store 2: the button opens one there, which the lead screens then read.
        actDadosAtendimento loja2 = abre(70005);
        assertEquals(0, detalhe(2, 70005).ChatsAndamento.length);
        toca(loja2.findViewById(R.id.btnConversar));
        esperaFim(loja2);
        // The new chat's id must be readable as a lead through BuscaDadosLead and must be the
        // first chat in progress at store 2.
        long novo = shadowOf(loja2).getNextStartedActivity().getLongExtra("ID_CHAT", 0);
        assertTrue(servico.BuscaDadosLead(new ERPDataTable(servico.ctx, servico.Modulo), novo));
        assertEquals(novo, detalhe(2, 70005).ChatsAndamento[0].Id);

        // Back on the first screen, which is still alive: the profile intent carries the client id
        // 501.
        toca(tela.findViewById(R.id.slPerfilCliente));
        Intent perfil = shadowOf(tela).getNextStartedActivity();
        assertEquals("movi.admin.gerencial.actPerfilCliente", perfil.getComponent().getClassName());
        assertEquals(501L, perfil.getLongExtra("ID_CLIENTE", 0));

        toca(tela.findViewById(R.id.panelFichaVeiculo));
        Intent ficha = shadowOf(tela).getNextStartedActivity();
        assertEquals(actFichaSeguimento.class.getName(), ficha.getComponent().getClassName());
        assertEquals("9BGKS48U0LG100001", ficha.getStringExtra("CHASSI"));
        // Delivering RESULT_OK from the vehicle record reaches the screen's result handling, which
        // then closes it.
        shadowOf(tela).receiveResult(ficha, Activity.RESULT_OK, null);
        assertTrue("a ficha que volta com OK fecha o atendimento", tela.isFinishing());
    }

    @Test
    public void semAppConversaECompartilhaPeloWhatsApp() throws Exception {
        actDadosAtendimento tela = abre(70003);
        toca(tela.findViewById(R.id.btnConversar));
        // Without the app, Conversar offers a popup of buttons; the first one starts a WhatsApp
        // web intent for the phone.
        toca(((ViewGroup) popupNovo().findViewById(R.id.slBotoes)).getChildAt(0));
        assertEquals("https://wa.me/5541998761003", shadowOf(tela).getNextStartedActivity().getData().toString());

        toca(tela.findViewById(R.id.panelshare));
        // Sharing lists one button per phone; the second one starts a WhatsApp intent with a
        // prefilled download message.
        ViewGroup telefones = popupNovo().findViewById(R.id.slBotoes);
        assertEquals(2, telefones.getChildCount());
        toca(telefones.getChildAt(1));
        String whats = shadowOf(tela).getNextStartedActivity().getData().toString();
        assertTrue(whats, whats.startsWith("https://wa.me/5541998761001?text=Segue%20o%20link%20para%20download%20do%20app%20Movi%20Concession"));
    }

    @Test
    public void confirmarHorarioEReceberVeiculoFicamNoServico() throws Exception {
        actDadosAtendimento tela = abre(70001);
        // The confirmation date starts empty, so the later non-null value proves the action wrote
        // it.
        assertNull(agendamento(1, 70001).DataConfirmacaoAgendamento);
        acao(tela, "CONFIRMA_AGENDAMENTO");
        assertEquals("Confirma o horário agendado?", confirma());
        esperaFim(tela);
        assertNotNull(agendamento(1, 70001).DataConfirmacaoAgendamento);
        assertEquals("Horário confirmado", texto(tela.findViewById(R.id.gridContent), R.id.lblSituacaoStr));

        acao(tela, "RECEBIMENTO");
        assertEquals("Confirma o recebimento do veículo?", confirma());
        esperaFim(tela);
        assertNotNull(agendamento(1, 70001).DataRecebimento);
        assertEquals("Veículo recebido", texto(tela.findViewById(R.id.gridContent), R.id.lblSituacaoStr));
        // Once the vehicle is received, the timeline no longer offers rescheduling.
        assertNull("recebido, não se reagenda mais", comTag(tela.findViewById(R.id.pnlCronologia), "REAGENDAR"));

        // The same action a second time asks to undo the receipt and clears DataRecebimento.
        acao(tela, "RECEBIMENTO");
        assertEquals("Desmarcar o recebimento do veículo?", confirma());
        esperaFim(tela);
        assertNull(agendamento(1, 70001).DataRecebimento);
    }

    @Test
    public void reagendarGravaANovaData() throws Exception {
        actDadosAtendimento tela = abre(70002);
        acao(tela, "REAGENDAR");
        ((ListView) popupNovo().findViewById(R.id.laySelecaoDatalistView)).performItemClick(null, 2, 2);
        View horarios = popupNovo();
        // Time blocks arrive asynchronously, so the wait polls until the first tagged block
        // exists.
        esperaAte(() -> horario(horarios) != null, "os horários não apareceram");
        View escolhido = horario(horarios);
        // Keeps the first five characters of HoraIni, e.g. 14:30 from 14:30:00, to match the
        // stored time.
        String hora = ((Geral.TMobBlocoHorario) escolhido.getTag()).HoraIni.substring(0, 5);
        toca(escolhido);
        // The confirmation's text is not checked here, only that it is accepted.
        confirma();
        esperaFim(tela);
        assertEquals("Agendamento atualizado com sucesso!", aviso());

        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DAY_OF_MONTH, 2);
        // Date format is dd/MM/yyyy plus a space plus HH:mm: 10 + 1 + 5 characters, which is why
        // the stored value is cut to 16.
        String esperado = new SimpleDateFormat("dd/MM/yyyy").format(dia.getTime()) + " " + hora;
        assertEquals(esperado, agendamento(1, 70002).DataAgendamento.substring(0, 16));
        // Rescheduling must also clear the earlier confirmation of the time.
        assertNull("o reagendamento desfaz a confirmação", agendamento(1, 70002).DataConfirmacaoAgendamento);
    }

    /** The first free time in the time picker. */
    private static View horario(View v) {
        // Depth-first; returns null while no time block is shown, which is what the wait above
        // polls on.
        if (v.getTag() instanceof Geral.TMobBlocoHorario) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = horario(((ViewGroup) v).getChildAt(i));
                if (achado != null) return achado;
            }
        return null;
    }

    @Test
    public void naoCompareceuEReabrir() throws Exception {
        // Contact 70005 is at store 2, so the status is read with revenda 2.
        actDadosAtendimento tela = abre(70005);
        acao(tela, "NAO_COMPARECEU");
        assertEquals("Atualizar o agendamento como <Não Compareceu>?", confirma());
        esperaFim(tela);
        assertEquals("NC", agendamento(2, 70005).StatusAgendamento);
        // After the no-show mark the button for adding a providência is hidden.
        assertEquals(View.GONE, tela.findViewById(R.id.btnIncluirProvidencia).getVisibility());

        acao(tela, "REABRIR_AGENDAMENTO");
        assertEquals("Confirma a reabertura do agendamento?", confirma());
        esperaFim(tela);
        assertEquals("A", agendamento(2, 70005).StatusAgendamento);
        // Reopening sets the status back to "A" and brings back the confirm-time action on the
        // timeline.
        assertNotNull(comTag(tela.findViewById(R.id.pnlCronologia), "CONFIRMA_AGENDAMENTO"));
    }

    @Test
    public void notificarClienteFicaNoHistorico() throws Exception {
        actDadosAtendimento tela = abre(70004);
        toca(tela.findViewById(R.id.btnNotificarCliente));
        assertEquals("Enviar push de atualização do atendimento?", confirma());
        esperaFim(tela);
        assertEquals("Status enviado com sucesso!", ShadowToast.getTextOfLatestToast());
        boolean notificado = false;
        // Accumulates over every history record, so any title starting with "Cliente notificado"
        // satisfies the check.
        for (Geral.TBuscaDadosAtendimentoResultadoRegistro r : detalhe(1, 70004).Registros) notificado |= r.Titulo.startsWith("Cliente notificado");
        assertTrue(notificado);

        // Contact 70003 has no app installed, so the same push ends in a warning dialog instead of
        // a toast.
        actDadosAtendimento semApp = abre(70003);
        toca(semApp.findViewById(R.id.btnNotificarCliente));
        confirma();
        esperaFim(semApp);
        assertEquals("O cliente não tem o aplicativo instalado.", aviso());
    }

    @Test
    public void solicitarPagamentoGeraCobrancaEPagarAgoraAbreAPagina() throws Exception {
        actDadosAtendimento tela = abre(70003);
        toca(tela.findViewById(R.id.btnSolicitarPagamento));
        View condicoes = popupNovo();
        RecyclerView lista = linhas(condicoes.findViewById(R.id.listaSelRegistro));
        // The popup must list exactly three payment conditions; the first one is chosen.
        assertEquals(3, lista.getAdapter().getItemCount());
        toca(lista.getChildAt(0));
        // The question repeats the service total and the chosen condition after a blank line.
        assertEquals("Confirma o envio da cobrança de R$ 1.059,80?\n\nPIX à vista", confirma());
        esperaFim(tela);
        Geral.TDadoPagtoItem pagamento = detalhe(1, 70003).DadosAtendimento.Pagamentos[0];
        assertEquals("P", pagamento.Situacao);
        // The stored payment has situation "P" and the full total, compared within 0.001.
        assertEquals(1059.80, pagamento.ValPagto, 0.001);

        acao(tela, "PAGAR_AGORA");
        Intent pagina = shadowOf(tela).getNextStartedActivity();
        assertEquals(actNavegador.class.getName(), pagina.getComponent().getClassName());
        // Pagar agora opens the in-app browser on the payment URL that the service stored.
        assertEquals(pagamento.UrlPagto, pagina.getStringExtra("URL"));
        assertEquals("Pagar Ordem de Serviço", pagina.getStringExtra("TITULO"));

        actDadosAtendimento semExternos = abre(70008);
        toca(semExternos.findViewById(R.id.btnSolicitarPagamento));
        // Contact 70008 at store 2 has no external items, so after the check a warning appears and
        // no condition popup opens.
        esperaFim(semExternos);
        assertEquals("Não existem peças ou serviços, do tipo externo, disponíveis para cobrança.", aviso());
    }

    @Test
    public void cancelarAgendamentoRemoveDoServicoEFecha() throws Exception {
        actDadosAtendimento tela = abre(70007);
        toca(tela.findViewById(R.id.btnCancelarAgendamento));
        assertEquals("Confirma o cancelamento deste agendamento?", confirma());
        // Success is reported in a dialog, and the screen closes only when its positive button is
        // tapped.
        esperaAte(() -> "Agendamento cancelado com sucesso.".equals(aviso()), "o cancelamento não foi confirmado");
        toca(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(tela.isFinishing());
        // A cancelled appointment no longer comes back from the list query, so the helper returns
        // null.
        assertNull(agendamento(1, 70007));
    }

    @Test
    public void avisoDaAgendaRecarregaEMostraAsFotosDaProvidencia() throws Exception {
        actDadosAtendimento tela = abre(70009);
        assertFalse(titulos(tela).contains("Veículo pronto para retirada"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed to PNG and sent as Base64 without line breaks gives a small
        // valid image for the upload.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Geral.TEnviaArquivoResultado foto = servico.EnviaArquivo(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), 0, 1, "image/png", "lavagem.png", "D",
                true, Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, false);
        Geral.TOperacaoProvidencia providencia = new Geral.TOperacaoProvidencia();
        providencia.TipoOperacao = "I";
        providencia.IdTipoProvidencia = 5;
        providencia.Descricao = "Cliente avisado pela recepção.";
        providencia.IdArquivoPacote = foto.IdArquivoPacote;
        // Records providência type 5 with the uploaded package directly on the service; the open
        // screen does not know about it yet.
        assertFalse(servico.BuscaDadosAtendimento(0, 1, 1, 70009, 0, 0, true, true, false, providencia, false).Erro);

        // The broadcast action is the app signature followed by this suffix; setPackage keeps
        // delivery inside the app.
        String acao = Aplicacao.getAppSignature(tela) + "BROADCAST_AGENDA_OFICINA";
        // This first payload names a different contact from the open screen, and the timeline must
        // stay without the new step.
        tela.sendBroadcast(new Intent(acao).setPackage(tela.getPackageName()).putExtra("data", "1,1,70001"));
        esperaFim(tela);
        assertFalse(titulos(tela).contains("Veículo pronto para retirada"));
        // This payload matches the screen's EMPRESA, REVENDA and CONTATO extras, and the screen
        // must reload and show the new step.
        tela.sendBroadcast(new Intent(acao).setPackage(tela.getPackageName()).putExtra("data", "1,1,70009"));
        esperaAte(() -> titulos(tela).contains("Veículo pronto para retirada"), "o aviso não recarregou o atendimento");

        ViewGroup cronologia = tela.findViewById(R.id.pnlCronologia);
        // Finds the row by its title's position and lays out its file list so that the single
        // photo row exists.
        RecyclerView fotos = linhas(cronologia.getChildAt(titulos(tela).indexOf("Veículo pronto para retirada")).findViewById(R.id.listaArquivos));
        assertEquals(1, fotos.getAdapter().getItemCount());
        toca(fotos.getChildAt(0));
        // Tapping the photo must show a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---------------------------------------------------------------- follow-up actions (J21)

    @Test
    public void incluirProvidenciaExigeTipoEFicaNoHistorico() throws Exception {
        actDadosAtendimento tela = abre(70008);
        toca(tela.findViewById(R.id.btnIncluirProvidencia));
        View popup = popupNovo();
        ViewGroup tipos = popup.findViewById(R.id.slTipos);
        // Five providência types are offered; saving with none selected is refused.
        assertEquals(5, tipos.getChildCount());
        toca(popup.findViewById(R.id.btnGravar));
        assertEquals("Selecione um tipo para continuar.", aviso());

        // Choosing the second type and saving reveals the data section instead of saving.
        toca(tipos.getChildAt(1));
        toca(popup.findViewById(R.id.btnGravar));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.slDados).getVisibility());
        ((EditText) popup.findViewById(R.id.edtDescricao)).setText("Orçamento da embreagem enviado por WhatsApp.");
        toca(popup.findViewById(R.id.btnGravar));
        assertEquals("Selecione o tipo de providência para continuar.", aviso());

        // Without a public or private choice the save is refused; a plain performClick picks
        // public, since a radio button needs no debounce wait.
        popup.findViewById(R.id.rbPublico).performClick();
        toca(popup.findViewById(R.id.btnGravar));
        // A successful save closes the popup, and the new step becomes the last timeline row.
        esperaAte(() -> !ultimoPopup[0].isShowing(), "o popup não fechou ao gravar");
        assertEquals("Orçamento enviado", titulos(tela).get(titulos(tela).size() - 1));

        Geral.TBuscaDadosAtendimentoResultadoRegistro ultimo = null;
        // Keeps the last record with type id 2, the one the second button is expected to create,
        // and checks that its text is stored as public.
        for (Geral.TBuscaDadosAtendimentoResultadoRegistro r : detalhe(2, 70008).Registros) if (r.IdTipoProvidencia == 2) ultimo = r;
        assertNotNull(ultimo);
        assertEquals("Orçamento da embreagem enviado por WhatsApp.", ultimo.ObservacaoPublica);
    }

    // ---------------------------------------------------------------- vehicle and conductors

    @Test
    public void alterarVeiculoGravaOChassi() throws Exception {
        actDadosAtendimento tela = abre(70010);
        toca(tela.findViewById(R.id.panelAlterarVeiculo));
        RecyclerView veiculos = tela.findViewById(R.id.listaVeiculos);
        // The vehicle list gets its adapter only once the client's vehicles load.
        esperaAte(() -> veiculos.getAdapter() != null, "os veículos do cliente não carregaram");
        linhas(veiculos);
        assertEquals(2, veiculos.getAdapter().getItemCount());
        // Rows may come in either order, so the row is picked by its chassis label.
        View montana = veiculos.getChildAt(texto(veiculos.getChildAt(0), R.id.lblChassi).equals("9BGTT08L0PB100005") ? 0 : 1);
        toca(montana.findViewById(R.id.parent));
        assertEquals("Alterar o agendamento para o veículo de chassi 9BGTT08L0PB100005?", confirma());
        esperaFim(tela);
        // The new chassis must be stored on the appointment and shown on the screen.
        assertEquals("9BGTT08L0PB100005", agendamento(1, 70010).Chassi);
        assertEquals("9BGTT08L0PB100005", texto(tela.findViewById(R.id.gridContent), R.id.lblChassi));
    }

    @Test
    public void incluirCondutorPelaBuscaDeClientes() throws Exception {
        actDadosAtendimento tela = abre(70001);
        toca(tela.findViewById(R.id.slImageAdd));
        View busca = ultimaBusca(tela);
        ((EditText) busca.findViewById(R.id.edtBusca)).setText("an");
        toca(busca.findViewById(R.id.btnBuscar));
        assertEquals("Informe ao menos 3 caracteres para buscar.", aviso());

        ((EditText) busca.findViewById(R.id.edtBusca)).setText("paulo");
        toca(busca.findViewById(R.id.btnBuscar));
        ViewGroup clientes = busca.findViewById(R.id.slClientes);
        // This search finds only the vehicle's owner, who cannot be added as a conductor, and a
        // warning appears.
        esperaAte(() -> clientes.getChildCount() == 1, "a busca não achou o proprietário");
        toca(clientes.getChildAt(0).findViewById(R.id.slCliente));
        esperaFim(tela);
        assertEquals("Paulo Ramos é o proprietário do veículo.", aviso());

        // A second search overlay opens, and ultimaBusca picks it over the earlier one.
        toca(tela.findViewById(R.id.slImageAdd));
        View outra = ultimaBusca(tela);
        ((EditText) outra.findViewById(R.id.edtBusca)).setText("costa");
        toca(outra.findViewById(R.id.btnBuscar));
        ViewGroup achados = outra.findViewById(R.id.slClientes);
        esperaAte(() -> achados.getChildCount() == 1, "a busca não achou Ana Costa");
        toca(achados.getChildAt(0).findViewById(R.id.slCliente));
        esperaAte(() -> ((ViewGroup) tela.findViewById(R.id.slContatos)).getChildCount() == 3, "o condutor não apareceu nos contatos");

        boolean gravado = false;
        // The added conductor is stored with origin "U" and marked as principal.
        for (Geral.TCliente c : detalhe(1, 70001).Clientes) gravado |= c.Nome.equals("Ana Costa") && c.Origem.equals("U") && c.Principal;
        assertTrue(gravado);

        View ana = ((ViewGroup) tela.findViewById(R.id.slContatos)).getChildAt(2);
        assertEquals("Ana Costa", texto(ana, R.id.lblNome));
        toca(ana.findViewById(R.id.slExcluirCondutor));
        assertEquals("Excluir o condutor do veículo?", confirma());
        // Removing the conductor takes the card away and leaves two clients on the service.
        esperaAte(() -> ((ViewGroup) tela.findViewById(R.id.slContatos)).getChildCount() == 2, "o condutor não saiu dos contatos");
        assertEquals(2, detalhe(1, 70001).Clientes.length);
    }

    /** The customer search opened last over the detail. */
    private static View ultimaBusca(actDadosAtendimento tela) {
        ViewGroup grade = tela.findViewById(R.id.gridParent);
        // Walks the grid's children from last to first, so the most recently attached search
        // overlay is the one returned.
        for (int i = grade.getChildCount() - 1; i >= 0; i--)
            if (grade.getChildAt(i).findViewById(R.id.edtBusca) != null) return grade.getChildAt(i);
        throw new AssertionError("a busca de clientes não abriu");
    }

    // ---------------------------------------------------------------- refusals

    @Test
    public void semPermissaoAsAcoesSaoRecusadas() throws Exception {
        // A user without the needed permissions: each action below must stop at a refusal dialog.
        actDadosAtendimento tela = abre("vendedor", "venda456", 1, 70001);
        toca(tela.findViewById(R.id.btnNotificarCliente));
        assertEquals("É necessário ter a permissão de inclusão de agendamento para notificar cliente.\n- Código Admin: 75", aviso());
        toca(tela.findViewById(R.id.btnCancelarAgendamento));
        assertEquals("Usuário não possui permissão para cancelar agendamentos.\n- Código Admin: 78", aviso());
        toca(tela.findViewById(R.id.btnIncluirProvidencia));
        assertEquals("Usuário não possui permissão para incluir providências (67 Admin).", aviso());
        acao(tela, "RECEBIMENTO");
        assertEquals("Usuário não possui permissão para receber o veículo.", aviso());
        acao(tela, "CHECKLIST");
        assertEquals("Usuário não possui permissão para esta operação.", aviso());
        // Because every action was refused, the vehicle is still not received.
        assertNull(agendamento(1, 70001).DataRecebimento);

        actDadosAtendimento inexistente = abre("gerente", "movi123", 1, 99999);
        // An unknown service closes the screen at once with a toast naming empresa, revenda and
        // contact.
        assertTrue(inexistente.isFinishing());
        assertEquals("Atendimento 1.1/99999 não encontrado.", ShadowToast.getTextOfLatestToast());
    }
}
