/*
 * Robolectric tests for the lead screens: actLeadsPrincipal, the list with its filters and search;
 * actLeadConversa, the chat with its lead panel; and actSelecaoUsuario, used to forward a lead.
 * Each test starts its own ServidorWS and logs in through entra, which also fills the local lead
 * cover. The tests then build activities from the same intents the app sends and drive them by
 * clicking views and pumping the main looper. espera is the single polling loop behind most waits.
 * Results are checked on screen and, through mensagensNoServico and leadNoServico, by reading the
 * service back with a separate Aplicacao.
 */
package movi.admin.leads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import movi.admin.R;
import movi.admin.actMain;
import movi.admin.gerencial.actSelecaoUsuario;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.estoque.actEstoque;
import movi.componentes.inicializacao;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lead list, the lead conversation and the consultant picker (jobs J7, J8, J48) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {
    /** A stand-in of its own per test, as the tests change its leads. */
    private ServidorWS ws;

    /**
     * A new service before each test, so a lead closed, forwarded or sent a message in one test
     * starts fresh in the next.
     */
    @Before
    public void iniciaServico() throws Exception {
        ws = ServidorWS.inicia(0);
        // The URL goes through Iniciar.apontaServico before any Aplicacao is built in the test.
        Iniciar.apontaServico(ws.url());
    }

    @After
    public void paraServico() {
        // Stopped after every test, since each test has started its own.
        ws.para();
    }

    /** Logs in and, as the home screen does, brings the leads in progress to the local LEAD_CAPA. */
    private static Aplicacao entra(String usuario, String senha) {
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        assertTrue(app.EfetuaLogin(usuario, app.ut.CriptografaSenha(senha), ""));
        // Fails the test at once if the leads cannot be brought in, rather than leaving an empty
        // list to time out later.
        assertTrue(app.AtualizaLeadsCapa());
        return app;
    }

    /**
     * Up to 300 rounds, 20 ms apart (about 6 s). The main looper is idled before each check so
     * results posted by background work are applied first. On timeout, oQue names what was
     * awaited.
     */
    private static void espera(String oQue, BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError(oQue + ": não aconteceu");
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static String titulo(Activity tela) {
        return texto(tela, componentes.R.id.layPanelTopotxtTitulo);
    }

    /** Waits for the screen's title to read so. */
    private static void esperaTitulo(Activity tela, String esperado) throws InterruptedException {
        // The failure message is built when espera is called, so "era" shows the title at the
        // start of the wait, not at the timeout.
        espera("título " + esperado + " (era " + titulo(tela) + ")", () -> titulo(tela).equals(esperado));
    }

    private static PopupWindow popupNovo(PopupWindow anterior) throws InterruptedException {
        // The lambda can only capture effectively final locals, so a one-element array carries out
        // the popup that passed the check.
        PopupWindow[] achado = new PopupWindow[1];
        espera("popup", () -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            achado[0] = p;
            return p != null && p != anterior && p.isShowing();
        });
        // espera returns only after a check passed, so this holds the popup that passed.
        return achado[0];
    }

    private static String mensagemDoAviso() {
        // Takes the most recent dialog, so a test must read it before another one opens.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("nenhum aviso", aviso);
        return ((TextView) aviso.findViewById(android.R.id.message)).getText().toString();
    }

    /** Lays a recycler out so that its rows exist as views. */
    private static RecyclerView dispoe(RecyclerView lista) {
        // Robolectric does not lay views out on its own. Measuring at exactly 720 × 4000 px makes
        // the recycler create rows for that area, and getChildAt then counts only those rows.
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 4000);
        return lista;
    }

    private static List<View> comTexto(View v, String texto, List<View> achados) {
        // Walks the tree depth-first, adding each TextView whose whole text equals the one given.
        // Callers take get(0), the first match in that order.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) achados.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) comTexto(((ViewGroup) v).getChildAt(i), texto, achados);
        return achados;
    }

    private static actLeadsPrincipal abreLista() throws InterruptedException {
        // As the home tile opens it.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), actLeadsPrincipal.class).putExtra("ID_CLIENTE", (int) 0);
        actLeadsPrincipal tela = Robolectric.buildActivity(actLeadsPrincipal.class, in).setup().get();
        // Lets the first load posted during setup start.
        shadowOf(Looper.getMainLooper()).idle();
        return tela;
    }

    /** Opens the filter panel, lets the change act on it and taps "Atualizar". */
    private static void filtra(actLeadsPrincipal tela, Runnable mudanca) {
        // Moves the looper clock two seconds ahead before the settings tap, running anything
        // posted with a shorter delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(componentes.R.id.layPanelTopobtnsettings).performClick();
        mudanca.run();
        // The filter changes only apply when Atualizar is tapped.
        tela.findViewById(R.id.layLeadsPrincipallblAtualizar).performClick();
    }

    private static void marca(actLeadsPrincipal tela, String loja) {
        ((MaterialCheckBox) comTexto(tela.findViewById(R.id.slLojas), loja, new ArrayList<>()).get(0)).setChecked(true);
    }

    private static actLeadConversa abreConversa(long idChat) throws InterruptedException {
        // The lead is chosen by the long ID_CHAT extra.
        actLeadConversa tela = Robolectric.buildActivity(actLeadConversa.class,
                new Intent(RuntimeEnvironment.getApplication(), actLeadConversa.class).putExtra("ID_CHAT", idChat)).setup().get();
        // Done when the screen finishes (lead not found, failed load) or the message list has its
        // adapter. Callers check isFinishing to tell the two apart.
        espera("conversa " + idChat + " carregada", () -> tela.isFinishing() || (tela.findViewById(R.id.layLeadConversalista) != null
                && ((RecyclerView) tela.findViewById(R.id.layLeadConversalista)).getAdapter() != null));
        return tela;
    }

    /** The texts of the chat's messages, as the screen lists them. */
    private static List<String> mensagens(actLeadConversa tela) {
        // Only rows laid out by dispoe are read, in the order the screen shows them.
        RecyclerView lista = dispoe(tela.findViewById(R.id.layLeadConversalista));
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++)
            textos.add(((TextView) lista.getChildAt(i).findViewById(R.id.layChatConversaMensagemtxtConteudo)).getText().toString());
        return textos;
    }

    /** The chat's messages as the stand-in has them, read by another session's own call. */
    private static List<String> mensagensNoServico(long idChat) {
        Aplicacao outra = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // Another Aplicacao, built after the login, asks the service for the chat's messages with
        // an empty outgoing message.
        Geral.TOperacaoChatResultado res = outra.OperacaoChat(idChat, new Geral.TOperacaoChatMensagem(), 0, 0, null, true, false);
        // A failed call fails the test with the service's own message.
        assertFalse(res.MensagemErro, res.Erro);
        ERPDataTable dt = new ERPDataTable(outra.ctx, outra.Modulo);
        // The reply's first field group and first data list make up the message table.
        outra.ut.AlimentaDataTable(dt, res.DtNovasMensagens.GrupoCampos[0], res.DtNovasMensagens.ListaDados[0]);
        List<String> textos = new ArrayList<>();
        for (ERPDataTable.ERPDataRow r : dt.Rows) textos.add(r.AsString("MENSAGEM"));
        return textos;
    }

    private static ERPDataTable.ERPDataRow leadNoServico(long idChat) {
        Aplicacao outra = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        ERPDataTable dt = new ERPDataTable(outra.ctx, outra.Modulo);
        // Fails with the service's message if the lead cannot be read; otherwise returns the
        // lead's single row.
        assertTrue(outra.getMensagemErro(), outra.BuscaDadosLead(dt, idChat));
        return dt.get(0);
    }

    @Test
    public void listaAbertaPelaHomeMostraOsLeadsAtivosEABuscaFiltra() throws Exception {
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // No AtualizaLeadsCapa here: the home screen brings the leads itself, and the count label
        // shows once it has.
        assertTrue(app.EfetuaLogin("gerente", app.ut.CriptografaSenha("movi123"), ""));
        actMain home = Robolectric.buildActivity(actMain.class).setup().get();
        espera("leads trazidos", () -> home.findViewById(R.id.layMainlblqtdLeads).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.layMainslChat).performClick();
        // The list is built from the intent the home tile recorded. The controller is kept so the
        // screen can later be paused and resumed.
        ActivityController<actLeadsPrincipal> controle = Robolectric.buildActivity(actLeadsPrincipal.class, shadowOf(home).getNextStartedActivity()).setup();
        actLeadsPrincipal tela = controle.get();
        esperaTitulo(tela, "Leads (6)");

        EditText busca = tela.findViewById(R.id.edtSearch);
        busca.setText("REVISÃO tracker");
        // The search runs on the keyboard's Done action; typing alone does not trigger it.
        busca.onEditorAction(EditorInfo.IME_ACTION_DONE);
        esperaTitulo(tela, "Leads (1)");
        RecyclerView lista = dispoe(tela.findViewById(R.id.layLeadsPrincipallistView));
        assertEquals("Ana Costa", ((TextView) lista.getChildAt(0).findViewById(R.id.layLeadsPrincipalItemlblNome)).getText().toString());
        // The consultant column of this lead reads PENDENTE.
        assertEquals("PENDENTE", ((TextView) lista.getChildAt(0).findViewById(R.id.layLeadsPrincipalItemlblConsultor)).getText().toString());

        lista.getChildAt(0).findViewById(R.id.layDadosPrincipalItemll).performClick();
        Intent conversa = shadowOf(tela).getNextStartedActivity();
        assertEquals(actLeadConversa.class.getName(), conversa.getComponent().getClassName());
        // Tapping the row opens the chat with the lead's ID_CHAT as a long.
        assertEquals(7002L, conversa.getLongExtra("ID_CHAT", 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Cancelling the search lists the six active leads again.
        tela.findViewById(R.id.llCancel).performClick();
        esperaTitulo(tela, "Leads (6)");

        // A lead closed elsewhere leaves the list when it comes back to the front: it asks the
        // home screen to bring the leads again.
        Geral.TOperacaoChatMensagem encerra = new Geral.TOperacaoChatMensagem();
        // Status 1 together with ComandoTermino closes lead 7008 through the service, outside the
        // list screen.
        encerra.Status = 1;
        encerra.ComandoTermino = true;
        assertFalse(app.OperacaoChat(7008, encerra, 0, 0, null, false, false).Erro);
        // Pausing and resuming makes the list load again, so the closed lead drops out: 6 become
        // 5.
        controle.pause().resume();
        esperaTitulo(tela, "Leads (5)");
    }

    @Test
    public void historicoDoClienteTrazTodosOsLeadsDeleOuFechaNoErro() throws Exception {
        entra("gerente", "movi123");
        // A long ID_CLIENTE switches the list to one client's history, where the filter button is
        // hidden.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), actLeadsPrincipal.class).putExtra("ID_CLIENTE", 501L);
        actLeadsPrincipal tela = Robolectric.buildActivity(actLeadsPrincipal.class, in).setup().get();
        assertEquals(View.GONE, tela.findViewById(componentes.R.id.layPanelTopobtnsettings).getVisibility());
        // The one in progress and the one closed.
        esperaTitulo(tela, "Leads (2)");

        // A failed search closes the screen with the service's message.
        new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral).FecharSessao(false, true);
        actLeadsPrincipal outra = Robolectric.buildActivity(actLeadsPrincipal.class, in).setup().get();
        espera("tela fechada", outra::isFinishing);
        // The screen finishes with the service's invalid-session text in a toast.
        assertEquals(ServidorWS.MENSAGEM_SESSAO_INVALIDA, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filtrosDeLojaDonoOrigemEPeriodo() throws Exception {
        entra("gerente", "movi123");
        actLeadsPrincipal tela = abreLista();
        esperaTitulo(tela, "Leads (6)");

        // Only the leads in progress of Loja Norte.
        filtra(tela, () -> marca(tela, "1.2 Loja Norte"));
        esperaTitulo(tela, "Leads (2)");

        // Of those, only the user's and only those that came with a dealer-system service.
        filtra(tela, () -> {
            ((SwitchMaterial) tela.findViewById(R.id.layLeadsPrincipalchkApenasMeus)).setChecked(true);
            // The store checkbox stays checked between filtra calls, so these filters narrow the 2
            // down to 1.
            tela.findViewById(R.id.rgOrigemLeadComAtendimento).performClick();
        });
        esperaTitulo(tela, "Leads (1)");

        // Not only the active ones: the leads of the store started in the last 7 days, from the service.
        filtra(tela, () -> {
            ((SwitchMaterial) tela.findViewById(R.id.layLeadsPrincipalchkApenasMeus)).setChecked(false);
            tela.findViewById(R.id.rgOrigemLeadTodos).performClick();
            // Clicking chkAtivo drops the "active only" limit, so the search goes to the service
            // for the period, and Loja Norte has none in it.
            tela.findViewById(R.id.layLeadsPrincipalchkAtivo).performClick();
        });
        esperaTitulo(tela, "Leads (0)");
        filtra(tela, () -> {
            ((MaterialCheckBox) comTexto(tela.findViewById(R.id.slLojas), "1.2 Loja Norte", new ArrayList<>()).get(0)).setChecked(false);
            marca(tela, "1.1 Loja Centro");
        });
        esperaTitulo(tela, "Leads (3)");
    }

    @Test
    public void periodoMaiorQue60DiasVoltaParaHoje() throws Exception {
        Aplicacao app = entra("gerente", "movi123");
        actLeadsPrincipal tela = abreLista();
        esperaTitulo(tela, "Leads (6)");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(componentes.R.id.layPanelTopobtnsettings).performClick();
        // While only the active leads are listed the period is not offered.
        tela.findViewById(R.id.panelData).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Whatever popup was last seen is kept so popupNovo can wait for a different one.
        PopupWindow antes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(antes == null || !antes.isShowing());

        // Turning "active only" off makes the period selectable.
        tela.findViewById(R.id.layLeadsPrincipalchkAtivo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(R.id.panelData).performClick();
        View calendario = popupNovo(antes).getContentView();
        // From the 1st of three months ago to the 1st of this month.
        for (int i = 0; i < 3; i++) calendario.findViewById(componentes.R.id.calendarioBtnAnterior).performClick();
        toca(calendario, "1");
        for (int i = 0; i < 3; i++) calendario.findViewById(componentes.R.id.calendarioBtnProximo).performClick();
        toca(calendario, "1");
        calendario.findViewById(componentes.R.id.calendarioBtnConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start and end dates differ, so both taps took effect.
        assertFalse(texto(tela, R.id.lblDataIni).equals(texto(tela, R.id.lblDataFim)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(R.id.layLeadsPrincipallblAtualizar).performClick();
        // The limit is checked on the tap itself, so the dialog is already there with no wait.
        assertEquals("O período não pode ser maior que 60 dias.", mensagemDoAviso());
        String hoje = app.ut.dateToString(app.ut.DataAtual(), "dd/MM/yyyy");
        // Both dates are reset to today.
        assertEquals(hoje, texto(tela, R.id.lblDataIni));
        assertEquals(hoje, texto(tela, R.id.lblDataFim));
        // The refresh still runs, with today's range.
        espera("lista de hoje", () -> tela.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE);
        assertFalse(tela.isFinishing());
    }

    /** Taps the day of the month shown in the calendar. */
    private static void toca(View calendario, String dia) {
        // Takes the first cell with that exact text in depth-first order and clicks its parent,
        // not the text view itself.
        View celula = comTexto(calendario.findViewById(componentes.R.id.calendarioDias), dia, new ArrayList<>()).get(0);
        ((View) celula.getParent()).performClick();
    }

    @Test
    public void conversaMostraMensagensEEnviaUmaNova() throws Exception {
        Aplicacao app = entra("gerente", "movi123");
        actLeadConversa tela = abreConversa(7001);
        List<String> antes = mensagens(tela);
        // The last message shown is the newest one from the seeded chat.
        assertEquals("Vocês aceitam meu Onix 2021 na troca?", antes.get(antes.size() - 1));
        RecyclerView lista = tela.findViewById(R.id.layLeadConversalista);
        // Its time stamp is yesterday's date plus the time of day, in dd/MM/yyyy HH:mm form.
        assertEquals(app.ut.dateToString(app.ut.AddDays(app.ut.DataAtual(), -1), "dd/MM/yyyy") + " 10:42",
                ((TextView) lista.getChildAt(lista.getChildCount() - 1).findViewById(R.id.layChatConversaMensagemdataHora)).getText().toString());
        assertEquals("Paulo Ramos", texto(tela, R.id.layLeadConversaTitulo));

        ((EditText) tela.findViewById(R.id.layLeadConversaedtMensagem)).setText("  Aceitamos sim, Paulo! Traga o carro para avaliação.  ");
        tela.findViewById(R.id.layLeadConversaLLbuttonSend).performClick();
        espera("mensagem enviada", () -> mensagensNoServico(7001).contains("Aceitamos sim, Paulo! Traga o carro para avaliação."));
        // The list grows by exactly one row for the sent message.
        espera("mensagem na lista", () -> mensagens(tela).size() == antes.size() + 1);
        assertEquals("Aceitamos sim, Paulo! Traga o carro para avaliação.", mensagens(tela).get(antes.size()));
        // The input is cleared after a send.
        assertEquals("", ((EditText) tela.findViewById(R.id.layLeadConversaedtMensagem)).getText().toString());

        // A text longer than 1000 characters goes out cut to 999.
        StringBuilder longa = new StringBuilder();
        while (longa.length() < 1500) longa.append("Condições especiais. ");
        // Moves the clock two seconds ahead before the next send tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((EditText) tela.findViewById(R.id.layLeadConversaedtMensagem)).setText(longa.toString());
        tela.findViewById(R.id.layLeadConversaLLbuttonSend).performClick();
        // The service count starts at the screen's count, so +2 means the long text arrived.
        espera("mensagem longa enviada", () -> mensagensNoServico(7001).size() == antes.size() + 2);
        List<String> noServico = mensagensNoServico(7001);
        // Only the first 999 characters of the 1512 reach the service.
        assertEquals(longa.substring(0, 999), noServico.get(noServico.size() - 1));
    }

    @Test
    public void mensagemParaLeadEncerradoEmOutroLugarERecusada() throws Exception {
        Aplicacao app = entra("gerente", "movi123");
        actLeadConversa tela = abreConversa(7004);
        Geral.TOperacaoChatMensagem encerra = new Geral.TOperacaoChatMensagem();
        encerra.Status = 1;
        encerra.ComandoTermino = true;
        // The lead is closed through the service while its chat is open on the screen.
        assertFalse(app.OperacaoChat(7004, encerra, 0, 0, null, false, false).Erro);

        ((EditText) tela.findViewById(R.id.layLeadConversaedtMensagem)).setText("Mariana, conseguimos um desconto extra!");
        tela.findViewById(R.id.layLeadConversaLLbuttonSend).performClick();
        // The send is refused with a toast, and the text never reaches the service.
        espera("recusa", () -> "Este lead já foi encerrado.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mensagensNoServico(7004).contains("Mariana, conseguimos um desconto extra!"));
        // The next sync finds it closed: no input bar nor forward and close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        espera("lead encerrado na tela", () -> tela.findViewById(R.id.layLeadConversapnlBotton).getVisibility() == View.GONE);
        // The lead action panel is hidden along with the input bar.
        assertEquals(View.GONE, tela.findViewById(R.id.layLeadConversaTela2pnlAcao).getVisibility());
    }

    /** Taps the button of the ActionSheet open with that text. */
    private static void escolhe(String botao) throws InterruptedException {
        // The text is found inside the newest popup. The loop then climbs to the first ancestor
        // whose tag is an Integer, and that view takes the click.
        View v = comTexto(popupNovo(null).getContentView(), botao, new ArrayList<>()).get(0);
        while (!(v.getTag() instanceof Integer)) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void anexoPdfChegaAoServicoEAbreAoTocar() throws Exception {
        entra("gerente", "movi123");
        actLeadConversa tela = abreConversa(7001);

        // "Veículo" opens the stock to share an ad into this chat.
        tela.findViewById(R.id.slAdd).performClick();
        escolhe("Veículo");
        Intent estoque = shadowOf(tela).getNextStartedActivity();
        assertEquals(actEstoque.class.getName(), estoque.getComponent().getClassName());
        // The stock screen gets this chat's ID_CHAT as a long, so the chosen ad goes to it.
        assertEquals(7001L, estoque.getLongExtra("ID_CHAT", 0));

        File pdf = new File(tela.getFilesDir(), "contrato.pdf");
        // A minimal PDF written to the app's files dir, so a file Uri can be returned from the
        // picker.
        Files.write(pdf.toPath(), "%PDF-1.4\n%proposta Onix Plus\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(R.id.slAdd).performClick();
        escolhe("Arquivo PDF");
        ShadowActivity.IntentForResult seletor = shadowOf(tela).getNextStartedActivityForResult();
        // The PDF picker is started for a result with request code 1031.
        assertEquals(1031, seletor.requestCode);
        // The picked file is handed back as if the document picker had returned it.
        shadowOf(tela).receiveResult(seletor.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // The service stores the file's name as the message text.
        espera("PDF no serviço", () -> mensagensNoServico(7001).contains("contrato.pdf"));

        RecyclerView lista = tela.findViewById(R.id.layLeadConversalista);
        espera("PDF na conversa", () -> {
            ERPDataTable dt = ((adpLeadConversa) lista.getAdapter()).dt;
            // The adapter's last row must be of TIPO 3 with ARQUIVO_URL filled, since only then
            // can the row be opened.
            return dt.Count() > 0 && dt.get(dt.Count() - 1).AsInteger("TIPO") == 3 && !dt.get(dt.Count() - 1).IsNull("ARQUIVO_URL");
        });
        dispoe(lista);
        while (shadowOf(tela).getNextStartedActivity() != null) ;
        lista.getChildAt(lista.getChildCount() - 1).findViewById(R.id.layChatConversaMensagemllfundo).performClick();
        // peekNextStartedActivity looks without consuming the intent, which is read on the next
        // line.
        espera("PDF aberto", () -> shadowOf(tela).peekNextStartedActivity() != null);
        Intent visualizar = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visualizar.getAction());
        assertEquals("application/pdf", visualizar.getType());
        assertEquals("contrato.pdf", visualizar.getData().getLastPathSegment());
        // The viewer opens a copy in the cache dir with the same bytes as the file sent.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(tela.getCacheDir(), "contrato.pdf").toPath()));
    }

    @Test
    public void semTextoOEnvioMandaUmaFotoDaGaleria() throws Exception {
        entra("gerente", "movi123");
        actLeadConversa tela = abreConversa(7001);
        File foto = new File(tela.getFilesDir(), "onix.png");
        // A 64 × 48 solid blue PNG is enough for the gallery path.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(foto)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // With the input empty, the send button opens the media popup instead of sending text.
        tela.findViewById(R.id.layLeadConversaLLbuttonSend).performClick();
        popupNovo(null).getContentView().findViewById(componentes.R.id.btnGaleria).performClick();
        ShadowActivity.IntentForResult galeria = shadowOf(tela).getNextStartedActivityForResult();
        // The gallery is asked for with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.intent.getAction());
        shadowOf(tela).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        // The service records the image as a message whose text is "Imagem Recebida".
        espera("foto no serviço", () -> mensagensNoServico(7001).contains("Imagem Recebida"));
    }

    @Test
    public void dadosDoLeadMostramClienteConsultorEUltimaCompra() throws Exception {
        Aplicacao app = entra("gerente", "movi123");
        actLeadConversa tela = abreConversa(7001);
        // The last-purchase block loads after the rest and shows "Indisponível" until then.
        espera("última compra", () -> !texto(tela, R.id.lblUltimoVendedor).equals("Indisponível"));
        assertEquals("Paulo Ramos", texto(tela, R.id.layLeadConversaTela2txtNomeCliente));
        assertEquals("Interesse no Onix Plus LTZ", texto(tela, R.id.layLeadConversaTela2txtAssunto));
        // The department line joins the lead code and the department name.
        assertEquals("Código:  7001 - 1.1 Vendas Novos", texto(tela, R.id.layLeadConversaTela2txtDepartamento));
        assertEquals("Loja Centro", texto(tela, R.id.layLeadConversaTela2txtNomeLoja));
        assertEquals("Bruno Alves (Site)", texto(tela, R.id.layLeadConversaTela2txtNomeConsultor));
        assertEquals("CHEVROLET Montana LT 2024/2024 - JKL5M67", texto(tela, R.id.lblUltimoVeiculo));
        assertEquals("Bruno Alves", texto(tela, R.id.lblUltimoVendedor));
        // The last purchase date is 30 days before today.
        assertEquals(app.ut.dateToString(app.ut.AddDays(app.ut.DataAtual(), -30), "dd/MM/yyyy"), texto(tela, R.id.lblUltimaData));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.layLeadConversaTela2pnlAcao).getVisibility());

        // A finished lead: its rating and closing date, and no input bar nor forward and close.
        actLeadConversa encerrado = abreConversa(7005);
        // The closing date of a finished lead fills in asynchronously.
        espera("capa do lead encerrado", () -> !texto(encerrado, R.id.layLeadConversaTela2txtFechamento).isEmpty());
        assertEquals(View.VISIBLE, encerrado.findViewById(R.id.slAvaliacao).getVisibility());
        assertEquals("\"Atendimento excelente, muito rápido!\"", texto(encerrado, R.id.lblAvaliacaoCliente));
        // A finished lead shows its rating but neither the action panel nor the input bar.
        assertEquals(View.GONE, encerrado.findViewById(R.id.layLeadConversaTela2pnlAcao).getVisibility());
        assertEquals(View.GONE, encerrado.findViewById(R.id.layLeadConversapnlBotton).getVisibility());
    }

    @Test
    public void encaminharPeloSeletorChegaAoServico() throws Exception {
        entra("gerente", "movi123");
        actLeadConversa tela = abreConversa(7002);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Forwarding opens actSelecaoUsuario for a result.
        tela.findViewById(R.id.layLeadConversaTela2btnEncaminhar).performClick();
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(actSelecaoUsuario.class.getName(), pedido.getComponent().getClassName());

        // The picker is built from the very intent the chat screen sent, extras included.
        actSelecaoUsuario seletor = Robolectric.buildActivity(actSelecaoUsuario.class, pedido).setup().get();
        esperaTitulo(seletor, "Selecione o Consultor (2)");
        ((EditText) seletor.findViewById(R.id.edtSearch)).setText("bruno");
        esperaTitulo(seletor, "Selecione o Consultor (1)");
        dispoe(seletor.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.laySelecaoUsuarioItemParent).performClick();
        // Picking a row finishes the picker with RESULT_OK and the chosen user in its result
        // intent.
        assertTrue(seletor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(seletor).getResultCode());

        // The picker's result is handed back to the chat screen, which then asks for confirmation.
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, shadowOf(seletor).getResultIntent());
        View pergunta = popupNovo(null).getContentView();
        assertEquals("Confirma o encaminhamento do lead para o consultor(a) Bruno Alves?",
                ((TextView) pergunta.findViewById(componentes.R.id.layTelaPergunta02Mensagem)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pergunta.findViewById(componentes.R.id.btnConfirmar).performClick();
        // After confirming, the chat screen closes.
        espera("tela fechada", tela::isFinishing);
        assertEquals("Lead encaminhado com sucesso.", ShadowToast.getTextOfLatestToast());
        // The service now has the new consultant on lead 7002.
        assertEquals("Bruno Alves", leadNoServico(7002).AsString("NOME_USUARIO"));
    }

    @Test
    public void encaminharParaQuemNaoAtendeALojaERecusado() throws Exception {
        entra("gerente", "movi123");
        actLeadConversa tela = abreConversa(7003);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(R.id.layLeadConversaTela2btnEncaminhar).performClick();
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;

        // Without the app marked active the picker closes at once.
        ((inicializacao) RuntimeEnvironment.getApplication()).setAppAtivo(false);
        assertTrue(Robolectric.buildActivity(actSelecaoUsuario.class, pedido).setup().get().isFinishing());
        ((inicializacao) RuntimeEnvironment.getApplication()).setAppAtivo(true);

        // The app's broadcast closes it.
        actSelecaoUsuario fechado = Robolectric.buildActivity(actSelecaoUsuario.class, pedido).setup().get();
        // The broadcast action is the app signature followed by "actSelecaoUsuarioFinish".
        fechado.sendBroadcast(new Intent(Aplicacao.getAppSignature(fechado) + "actSelecaoUsuarioFinish"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fechado.isFinishing());

        // Loja Norte's consultants; "todas" lists every store's.
        actSelecaoUsuario seletor = Robolectric.buildActivity(actSelecaoUsuario.class, pedido).setup().get();
        // At first, only the consultants of the lead's store are listed: 1.
        esperaTitulo(seletor, "Selecione o Consultor (1)");
        // rgTipo2 lists every store's consultants: 2.
        seletor.findViewById(R.id.rgTipo2).performClick();
        esperaTitulo(seletor, "Selecione o Consultor (2)");
        ((EditText) seletor.findViewById(R.id.edtSearch)).setText("vendedor");
        esperaTitulo(seletor, "Selecione o Consultor (1)");
        dispoe(seletor.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.laySelecaoUsuarioItemParent).performClick();

        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, shadowOf(seletor).getResultIntent());
        View pergunta = popupNovo(null).getContentView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pergunta.findViewById(componentes.R.id.btnConfirmar).performClick();
        // The refusal arrives in a dialog after the service call.
        espera("recusa", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("O usuário escolhido não atende leads desta loja.", mensagemDoAviso());
        assertFalse(tela.isFinishing());
        // The lead keeps its previous consultant, and the screen stays open.
        assertEquals("Carla Mendes", leadNoServico(7003).AsString("NOME_USUARIO"));
    }

    @Test
    public void encerrarFechaOLeadNoServico() throws Exception {
        entra("gerente", "movi123");
        actLeadConversa tela = abreConversa(7008);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(R.id.layLeadConversaTela2btnEncerrar).performClick();
        View pergunta = popupNovo(null).getContentView();
        // The close asks for confirmation in a popup first.
        assertEquals("Confirma o encerramento do lead?", ((TextView) pergunta.findViewById(componentes.R.id.layTelaPergunta02Mensagem)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pergunta.findViewById(componentes.R.id.btnConfirmar).performClick();
        espera("tela fechada", tela::isFinishing);

        ERPDataTable.ERPDataRow lead = leadNoServico(7008);
        // On the service, the lead is no longer in progress and has a closing date.
        assertFalse(lead.AsBoolean("ANDAMENTO"));
        assertFalse(lead.IsNull("DTA_TERMINO"));
        List<String> noServico = mensagensNoServico(7008);
        // Closing adds a final message naming the user who closed the lead.
        assertEquals("Atendimento encerrado por Carla Mendes.", noServico.get(noServico.size() - 1));
    }

    @Test
    public void vendedorNaoVeLeadDeOutraLojaNemOPerfilDoCliente() throws Exception {
        entra("vendedor", "venda456");
        actLeadConversa outraLoja = abreConversa(7003);
        espera("tela fechada", outraLoja::isFinishing);
        // A lead from another store is not found for this user, so the chat closes with a toast.
        assertEquals("Lead 7003 não encontrado.", ShadowToast.getTextOfLatestToast());

        actLeadConversa tela = abreConversa(7007);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(R.id.layLeadConversaTela2btnPerfil).performClick();
        // The profile button is blocked for this user with a message carrying the admin code.
        assertEquals("Função para visualizar perfil do cliente não liberada.\n- Código Admin: 82", mensagemDoAviso());
        // No profile screen was started.
        assertNull(shadowOf(tela).getNextStartedActivity());
    }
}
