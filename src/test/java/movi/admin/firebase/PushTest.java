/*
 * Robolectric tests drive the admin app's home screen, its messaging service, the lead chat and
 * the web-module tiles against a local web-service instance started fresh for each test. Each test
 * logs in through Aplicacao, then either opens screens or feeds pushes straight into
 * MessagingService.onMessageReceived. It then checks posted notifications, broadcasts and started
 * activities through Robolectric shadows. Much of the app's work reaches the service off the main
 * thread, so the helper espera pumps the main looper and polls until the expected state appears.
 * The service must be running and Iniciar pointed at its address before any login, which the
 * @Before method guarantees.
 */
package movi.admin.firebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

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
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import movi.admin.R;
import movi.admin.actMain;
import movi.admin.entrega.actAgendaEntregaDetalhe;
import movi.admin.inicio.actCadastro;
import movi.admin.leads.actLeadConversa;
import movi.admin.leads.actLeadsPrincipal;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.correio.actCorreio;
import movi.componentes.correio.actMensagem;
import movi.componentes.objetos.actNavegador;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the inline reply and the home screen's counter, panel, web modules and update prompt (J3-J6, J45, J46). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** A stand-in of its own per test, as the tests change its leads. */
    private ServidorWS ws;

    @Before
    public void iniciaServico() throws Exception {
        ws = ServidorWS.inicia(0);
        // The address is read from the running instance, so pointing Iniciar must follow the
        // start; every Aplicacao created later in the test talks to this instance.
        Iniciar.apontaServico(ws.url());
    }

    @After
    public void paraServico() {
        // Stopping it per test means the next test's new instance starts without the leads and
        // sessions this test changed.
        ws.para();
    }

    /**
     * Logs in with the password passed through CriptografaSenha and fails the test at once if the
     * login is refused. The returned instance keeps that session, which novoTokenRefazOLogin uses
     * to check that an older session is rejected.
     */
    private static Aplicacao entra(String usuario, String senha) {
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        assertTrue(app.EfetuaLogin(usuario, app.ut.CriptografaSenha(senha), ""));
        return app;
    }

    /**
     * Up to 300 rounds of idling the main looper, checking, then sleeping 20 ms, so roughly six
     * seconds before failing with the given label. The sleep lets background calls to the service
     * finish, and the idle runs the callbacks they post to the main thread.
     */
    private static void espera(String oQue, BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError(oQue + ": não aconteceu");
    }

    /**
     * Tests look posted notifications up by the id the app gave them and count them through this
     * shadow.
     */
    private static ShadowNotificationManager notificacoes() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The broadcasts the app sent with that action (after its signature). */
    private static List<Intent> avisos(String acao) {
        // The app prefixes its broadcast actions with its signature, so the match compares against
        // signature plus action. The order follows the shadow's list of sent broadcasts, so index
        // 0 is the earliest one.
        List<Intent> achados = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ((Aplicacao.getAppSignature(RuntimeEnvironment.getApplication()) + acao).equals(i.getAction())) achados.add(i);
        return achados;
    }

    /** A push as the messaging service receives it. */
    private static void recebe(String tipoPush, Geral.TPushNotificacao push) {
        // A new service per push, built through Robolectric so its onCreate runs as on a device.
        MessagingService servico = Robolectric.buildService(MessagingService.class).create().get();
        // Serializing with the app's own ToJson gives the payload the shape the service parses
        // from the "json" field.
        String json = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral).ut.ToJson(push);
        servico.onMessageReceived(new RemoteMessage.Builder("moviadmin@fcm.googleapis.com").addData("tipoPush", tipoPush).addData("json", json).build());
        // Idling runs what the service posted to the main thread, such as broadcasts reaching
        // screens that are open.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only id, title and text are set; tests fill Id2, MensagemTipo, IdEmpresa or
     * CodigoRelacionado afterwards when a case needs them.
     */
    private static Geral.TPushNotificacao push(long id, String titulo, String mensagem) {
        Geral.TPushNotificacao p = new Geral.TPushNotificacao();
        p.Id = id;
        p.Titulo = titulo;
        p.Mensagem = mensagem;
        return p;
    }

    /** The screen the home screen opens when started by that notification. */
    private static Intent abertaPelaNotificacao(Notification n) throws InterruptedException {
        // getSavedIntent reads the intent the tap would deliver without sending it, so the test
        // can hand it to a home screen of its own.
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The home screen is built with the tapped intent, and espera waits because it starts the
        // target screen only after its own asynchronous work.
        actMain home = Robolectric.buildActivity(actMain.class, toque).setup().get();
        espera("tela aberta", () -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Types the answer in the notification's "Responder" and sends it. */
    private static void respondePelaNotificacao(Notification n, String texto) throws PendingIntent.CanceledException {
        // The reply action is expected to be the first action on the notification; the title check
        // fails loudly if another action comes first.
        Notification.Action responder = n.actions[0];
        assertEquals("Responder", responder.title.toString());
        Intent resposta = new Intent();
        Bundle digitado = new Bundle();
        // addResultsToIntent looks each RemoteInput's result key up in this bundle, so the key
        // must match the action's input or the reply arrives empty.
        digitado.putCharSequence("REPLY_KEY", texto);
        RemoteInput.addResultsToIntent(responder.getRemoteInputs(), resposta, digitado);
        // Sending the action's pending intent with the filled intent merges the typed text in, the
        // way the system does for a reply typed in the notification shade.
        responder.actionIntent.send(RuntimeEnvironment.getApplication(), 0, resposta);
    }

    /** A consultant's answer to a lead, sent by another session of the user. */
    private static void responde(long idChat, String texto) {
        // Status 1 with a text makes an outgoing chat message. It is posted through a separate
        // Aplicacao, so the app under test learns of it only by its poll or by a push.
        Geral.TOperacaoChatMensagem m = new Geral.TOperacaoChatMensagem();
        m.Status = 1;
        m.Mensagem = texto;
        Aplicacao outra = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        assertFalse(outra.OperacaoChat(idChat, m, 0, 0, null, false, false).Erro);
    }

    /**
     * Calls OperacaoChat with an empty message and the fetch flag set, then loads the returned
     * fields and data into an ERPDataTable to read each row's MENSAGEM column.
     */
    private static List<String> mensagensNoServico(long idChat) {
        Aplicacao outra = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        Geral.TOperacaoChatResultado res = outra.OperacaoChat(idChat, new Geral.TOperacaoChatMensagem(), 0, 0, null, true, false);
        assertFalse(res.MensagemErro, res.Erro);
        ERPDataTable dt = new ERPDataTable(outra.ctx, outra.Modulo);
        // Only the first field group and the first data block of the result are read.
        outra.ut.AlimentaDataTable(dt, res.DtNovasMensagens.GrupoCampos[0], res.DtNovasMensagens.ListaDados[0]);
        List<String> textos = new ArrayList<>();
        for (ERPDataTable.ERPDataRow r : dt.Rows) textos.add(r.AsString("MENSAGEM"));
        return textos;
    }

    /**
     * Depth-first search that includes the root itself; it collects every TextView whose text
     * equals the given one exactly, so partial matches are not found.
     */
    private static List<View> comTexto(View v, String texto, List<View> achados) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) achados.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) comTexto(((ViewGroup) v).getChildAt(i), texto, achados);
        return achados;
    }

    /** The card of the leads panel with that title. */
    private static View cartao(Activity tela, String titulo) {
        // Exactly one view may carry the title, so a duplicated or missing card fails here rather
        // than later.
        List<View> achados = comTexto(tela.getWindow().getDecorView(), titulo, new ArrayList<>());
        assertEquals("cartões " + titulo, 1, achados.size());
        View v = achados.get(0);
        while (v.findViewById(R.id.slaguardando) == null) v = (View) v.getParent();
        return v;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String texto(Activity tela, int id) {
        return texto(tela.getWindow().getDecorView(), id);
    }

    private static actMain abreHome() throws InterruptedException {
        actMain tela = Robolectric.buildActivity(actMain.class).setup().get();
        // The lead counter becomes visible only once the leads have arrived, which is the signal
        // that the home screen finished loading.
        espera("leads trazidos", () -> tela.findViewById(R.id.layMainlblqtdLeads).getVisibility() == View.VISIBLE);
        return tela;
    }

    @Test
    public void contadorEPainelPorLojaSeguemOsLeads() throws Exception {
        entra("gerente", "movi123");
        actMain tela = abreHome();
        // Two of the manager's leads are waiting for an answer.
        assertEquals("2", texto(tela, R.id.layMainlblqtdLeads));
        // Ratings of the last 60 days in the user's stores: 5 and 3.
        assertEquals("4,0 / 5,0", texto(tela, R.id.layMainlblCodigo));
        // The alert badge counts the user's unread mail: four of seven.
        assertEquals("4", texto(tela, R.id.lblQtdMensagens));

        View centro = cartao(tela, "Leads 1.1");
        // The card figures arrive after the counter, hence the wait on the in-progress total
        // before reading the other buckets.
        espera("cartões", () -> texto(centro, R.id.lblTotalAndamento).equals("4"));
        assertEquals("2", texto(centro, R.id.lblPendente));
        assertEquals("1", texto(centro, R.id.lblNaoRespondido));
        View norte = cartao(tela, "Leads 1.2");
        assertEquals("2", texto(norte, R.id.lblTotalAndamento));
        assertEquals("0", texto(norte, R.id.lblPendente));
        assertEquals("1", texto(norte, R.id.lblEncerramento));
        assertEquals("1", texto(norte, R.id.lblMais30));

        // A bucket opens the list of its leads; an empty one does nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        norte.findViewById(R.id.slaguardando).performClick();
        // The waiting bucket of this card is 0, so the click starts nothing.
        assertNull(shadowOf(tela).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        centro.findViewById(R.id.slaguardando).performClick();
        Intent lista = shadowOf(tela).getNextStartedActivity();
        assertEquals(actLeadsPrincipal.class.getName(), lista.getComponent().getClassName());
        // The list screen receives the ids of the two waiting leads, joined by a comma, and shows
        // only those.
        assertEquals("7002,7008", lista.getStringExtra("FIXO_LISTA_ID"));
        Activity leads = Robolectric.buildActivity(actLeadsPrincipal.class, lista).setup().get();
        espera("lista fixa", () -> texto(leads, componentes.R.id.layPanelTopotxtTitulo).equals("Leads (2)"));
        // The settings button is hidden while the list is restricted to fixed ids.
        assertEquals(View.GONE, leads.findViewById(componentes.R.id.layPanelTopobtnsettings).getVisibility());

        // Another session answers lead 7008: the home screen's poll, every 10 s, brings the change.
        responde(7008, "Olá, João! Agendamos o recall para segunda às 8h.");
        // Advancing ten seconds of looper time fires the home screen's periodic query; espera then
        // waits for its reply to land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        espera("contador pela consulta periódica", () -> texto(tela, R.id.layMainlblqtdLeads).equals("1"));

        // And lead 7002, with the service's push of the list: none is left waiting.
        responde(7002, "Olá, Ana! Podemos agendar para amanhã às 8h.");
        recebe("4", push(7002, "Leads", "Lead assumido por Carla Mendes"));
        // The type-4 push makes the app rebroadcast its chat-list action, which the home screen
        // acts on without waiting for the next poll.
        assertFalse(avisos("CHAT_LIST").isEmpty());
        espera("contador pelo push", () -> texto(tela, R.id.layMainlblqtdLeads).equals("0"));
        // At zero the counter is hidden, not shown as "0".
        assertEquals(View.GONE, tela.findViewById(R.id.layMainlblqtdLeads).getVisibility());
        // The push is still posted as a notification under the lead's id.
        assertNotNull(notificacoes().getNotification(7002));
    }

    @Test
    public void vendedorVeSoOsLeadsComPainelPorDepartamento() throws Exception {
        entra("vendedor", "venda456");
        actMain tela = abreHome();
        // A seller sees the chat block, while every other block listed below is hidden.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.layMainslChat).getVisibility());
        for (int id : new int[]{R.id.layMainrlEstatistica, R.id.layMainrlAgendaEntrega, R.id.layMainslEstoque, R.id.slOfertas, R.id.slClientes, R.id.slContato})
            assertEquals(View.GONE, tela.findViewById(id).getVisibility());
        // For this user the cards are split by department, so their titles carry the department
        // name after the store's name.
        espera("cartões", () -> comTexto(tela.getWindow().getDecorView(), "Leads 1.1 - Vendas Novos", new ArrayList<>()).size() == 1);
        assertEquals("2", texto(cartao(tela, "Leads 1.1 - Vendas Novos"), R.id.lblTotalAndamento));
        assertNotNull(cartao(tela, "Leads 1.1 - Oficina Mecânica"));
        assertTrue(comTexto(tela.getWindow().getDecorView(), "Leads 1.2", new ArrayList<>()).isEmpty());

        // The photo opens the settings, the bottom panel the notifications.
        while (shadowOf(tela).getNextStartedActivity() != null) ;
        // With earlier starts drained by the loop above, each click can be matched to the single
        // activity it starts.
        tela.findViewById(R.id.layMainimgPerfil).performClick();
        assertEquals(actCadastro.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        tela.findViewById(R.id.pnlBottom).performClick();
        assertEquals(actCorreio.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void semSessaoVoltarDoLoginFechaAHome() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The launcher entry of the package is the home screen itself, so it must cope with having
        // no session.
        assertEquals(actMain.class.getName(), ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).getComponent().getClassName());
        actMain tela = Robolectric.buildActivity(actMain.class).setup().get();
        // Without a session the home screen first starts another screen for a result, under
        // request code 1018.
        ShadowActivity.IntentForResult boasVindas = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(1018, boasVindas.requestCode);
        // Cancelling that screen closes the home screen instead of leaving it empty.
        shadowOf(tela).receiveResult(boasVindas.intent, Activity.RESULT_CANCELED, null);
        assertTrue(tela.isFinishing());
    }

    @Test
    public void economiaDeBateriaEPedidaUmaVez() throws Exception {
        // Robolectric's package manager resolves nothing by default, so the request is registered
        // with a handler for the app's own package and the app can find an activity to start.
        Intent pedido = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "RequestIgnoreBatteryOptimizations";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(pedido).setData(android.net.Uri.parse("package:" + RuntimeEnvironment.getApplication().getPackageName())), ri);
        entra("gerente", "movi123");

        actMain primeira = Robolectric.buildActivity(actMain.class).setup().get();
        // The first home screen asks for the exemption.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(primeira).getNextStartedActivity().getAction());
        actMain segunda = Robolectric.buildActivity(actMain.class).setup().get();
        // A second home screen asks nothing, so the fact that it already asked is kept beyond a
        // single activity.
        assertNull(shadowOf(segunda).getNextStartedActivity());
    }

    @Test
    public void novoTokenRefazOLogin() throws Exception {
        Aplicacao antes = entra("gerente", "movi123");
        // A new messaging token makes the service log in again with it.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("fcm-token-novo");
        Aplicacao depois = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // A new Aplicacao reads the stored settings, so this shows the token was saved and not
        // just held in memory.
        assertEquals("fcm-token-novo", depois.Configuracoes.TokenId);
        assertTrue(depois.AtualizaLeadsCapa());
        // The older instance's session is no longer accepted, and its error text is the service's
        // invalid-session message.
        assertFalse(antes.SincronizaUsuario(new ERPDataTable(antes.ctx, antes.Modulo), null));
        assertEquals(ServidorWS.MENSAGEM_SESSAO_INVALIDA, antes.getMensagemErro());
    }

    @Test
    public void pushDeChatNotificaERespostaChegaAoServico() throws Exception {
        entra("gerente", "movi123");
        Geral.TPushNotificacao p = push(7003, "João Pereira", "Posso levar meu irmão no test drive?");
        // Id2 carries the message's own id, kept apart from the chat id in Id.
        p.Id2 = 990001;
        Context ctx = RuntimeEnvironment.getApplication();
        // The manifest must register MessagingService for the messaging event action, or real
        // pushes would never reach it.
        assertEquals(MessagingService.class.getName(), ctx.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(ctx.getPackageName()), 0).get(0).serviceInfo.name);
        recebe("2", p);
        // The chat broadcast carries the chat id in its "data" extra.
        assertEquals(7003L, avisos("CHAT_MENSAGEM").get(0).getLongExtra("data", 0));
        Notification n = notificacoes().getNotification(7003);
        assertNotNull(n);
        assertEquals("João Pereira", n.extras.getString(Notification.EXTRA_TITLE));

        // Tapping it opens the home screen, which opens the chat.
        Intent chat = abertaPelaNotificacao(n);
        assertEquals(actLeadConversa.class.getName(), chat.getComponent().getClassName());
        assertEquals(7003L, chat.getLongExtra("ID_CHAT", 0));

        // The reply goes through the notification's action, not through the chat screen.
        respondePelaNotificacao(n, "Claro, João! Sábado às 10h.");
        // On success the notification is withdrawn, the text is stored on the service, and open
        // chats get a second broadcast.
        espera("notificação retirada", () -> notificacoes().getNotification(7003) == null);
        assertTrue(mensagensNoServico(7003).contains("Claro, João! Sábado às 10h."));
        espera("conversa avisada", () -> avisos("CHAT_MENSAGEM").size() == 2);
    }

    @Test
    public void respostaRecusadaViraAvisoQueAbreAConversa() throws Exception {
        entra("gerente", "movi123");
        // The service refuses replies to this lead, so this test exercises the failure path.
        recebe("2", push(7005, "Paulo Ramos", "Obrigado pelo atendimento!"));
        respondePelaNotificacao(notificacoes().getNotification(7005), "Nós que agradecemos!");
        // The failure replaces the notification under the same id, on channel "1", which is how
        // the wait tells it apart from the original.
        espera("aviso de falha", () -> notificacoes().getNotification(7005) != null
                && "1".equals(notificacoes().getNotification(7005).getChannelId()));
        Notification falha = notificacoes().getNotification(7005);
        assertEquals("Não foi possível enviar. Toque para acessar a conversa.", falha.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the failure notice also leads to the chat of the same lead.
        assertEquals(7005L, abertaPelaNotificacao(falha).getLongExtra("ID_CHAT", 0));
    }

    @Test
    public void chatAbertoOuMensagemJaRecebidaNaoNotifica() throws Exception {
        entra("gerente", "movi123");
        // The open chat brings its messages (11-13) to the local LEAD_ITEM.
        ActivityController<actLeadConversa> conversa = Robolectric.buildActivity(actLeadConversa.class,
                new Intent(RuntimeEnvironment.getApplication(), actLeadConversa.class).putExtra("ID_CHAT", 7001L)).setup();
        // The list's adapter is set once the chat has fetched its messages.
        espera("mensagens trazidas", () -> ((RecyclerView) conversa.get().findViewById(R.id.layLeadConversalista)).getAdapter() != null);

        // A message sent from elsewhere: the push brings it to the open chat, with no notification.
        responde(7001, "Paulo, temos horário às 15h.");
        Geral.TPushNotificacao p = push(7001, "Carla Mendes", "Paulo, temos horário às 15h.");
        p.Id2 = 990002;
        recebe("2", p);
        // While the chat is in front the push is not announced, but it is still broadcast so the
        // open screen can pick it up.
        assertNull(notificacoes().getNotification(7001));
        assertEquals(1, avisos("CHAT_MENSAGEM").size());
        RecyclerView lista = conversa.get().findViewById(R.id.layLeadConversalista);
        // Four items: the three messages already stored plus the new one.
        espera("mensagem na conversa", () -> lista.getAdapter().getItemCount() == 4);

        // After pausing, the chat no longer counts as open for the service.
        conversa.pause();
        // Id2 13 is one of the messages already stored locally, so this push is dropped without a
        // notification.
        p.Id2 = 13;
        recebe("2", p);
        assertNull(notificacoes().getNotification(7001));
        p.Id2 = 990002;
        // An unknown message id with the chat paused is announced.
        recebe("2", p);
        assertNotNull(notificacoes().getNotification(7001));
        // Each of the three pushes was broadcast, whether it was announced or not.
        assertEquals(3, avisos("CHAT_MENSAGEM").size());
    }

    @Test
    public void pushDeCorreioAtualizaACaixaENotifica() throws Exception {
        Aplicacao app = entra("gerente", "movi123");
        Geral.TPushNotificacao mensagem = push(880001, "Nova avaliação", "Paulo Ramos avaliou o atendimento.");
        recebe("8", mensagem);
        // A mail push refreshes the inbox through one broadcast.
        assertEquals(1, avisos("ATUALIZA_CORREIO").size());
        Intent correio = abertaPelaNotificacao(notificacoes().getNotification(880001));
        assertEquals(actMensagem.class.getName(), correio.getComponent().getClassName());
        assertEquals(880001L, correio.getLongExtra("ID_MENSAGEM", 0));

        // Type 11: a delivery's message, which also refreshes the delivery agenda.
        Geral.TPushNotificacao entrega = push(880002, "Entrega agendada", "Entrega do Onix Plus amanhã às 9h.");
        // With type "11", CodigoRelacionado holds two parts: the first becomes the company id (1)
        // and the second the delivery id (42). The delivery id also serves as the notification id
        // and the agenda broadcast's data.
        entrega.MensagemTipo = "11";
        entrega.CodigoRelacionado = "1,42";
        recebe("8", entrega);
        assertEquals(42L, avisos("ATUALIZA_AGENDA_ENTREGA").get(0).getLongExtra("data", 0));
        Intent detalhe = abertaPelaNotificacao(notificacoes().getNotification(42));
        assertEquals(actAgendaEntregaDetalhe.class.getName(), detalhe.getComponent().getClassName());
        assertEquals(1, detalhe.getIntExtra("ID_EMPRESA", 0));

        // A message the inbox already brought is not announced again.
        Geral.TBuscaCorreioResultado caixa = app.BuscaCorreio(0, false);
        assertFalse(caixa.MensagemErro, caixa.Erro);
        long jaRecebida = caixa.Itens[0].Id;
        recebe("8", push(jaRecebida, "Repetida", "Repetida"));
        // The repeat still refreshes the inbox, making two broadcasts, but posts no notification.
        assertEquals(2, avisos("ATUALIZA_CORREIO").size());
        assertNull(notificacoes().getNotification((int) jaRecebida));
    }

    @Test
    public void pushDeEntregaEAvisoGeralNotificam() throws Exception {
        entra("gerente", "movi123");
        Geral.TPushNotificacao entrega = push(43, "Veículo pronto para entrega", "O Tracker de Ana Costa está pronto.");
        // The company id travels to the detail screen unchanged.
        entrega.IdEmpresa = 2;
        recebe("6", entrega);
        Intent detalhe = abertaPelaNotificacao(notificacoes().getNotification(43));
        assertEquals(actAgendaEntregaDetalhe.class.getName(), detalhe.getComponent().getClassName());
        assertEquals(43L, detalhe.getLongExtra("ID", 0));
        assertEquals(2, detalhe.getIntExtra("ID_EMPRESA", 0));

        // A general notice with id 0 is posted under notification id 0 and sent as its own
        // broadcast.
        recebe("1", push(0, "Movi Admin", "Nova versão do painel web disponível."));
        assertEquals("Movi Admin", notificacoes().getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, avisos("BROADCAST_NOTIFICACAO").size());

        // A plain notification message, without the app's data, is ignored.
        Robolectric.buildService(MessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("moviadmin@fcm.googleapis.com").build());
        // The count stays at two: the delivery notification and the general notice.
        assertEquals(2, notificacoes().size());
    }

    private static String pagina(String endereco) throws Exception {
        // The returned address is fetched directly with HttpURLConnection to check what the
        // browser screen would show. Anything but 200 fails, and the body is read as UTF-8.
        HttpURLConnection con = (HttpURLConnection) new URL(endereco).openConnection();
        assertEquals(endereco, 200, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps a web module's tile and returns the browser screen's address. */
    private static Intent abreModulo(actMain tela, int tile) throws InterruptedException {
        // Idles two seconds, drains earlier starts, clicks, then waits for the progress overlay to
        // hide. It returns the next started activity, or null when the click opened nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        while (shadowOf(tela).getNextStartedActivity() != null) ;
        tela.findViewById(tile).performClick();
        espera("fim da busca do token", () -> tela.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE);
        return shadowOf(tela).getNextStartedActivity();
    }

    @Test
    public void moduloWebAbreONavegadorComOTokenTemporario() throws Exception {
        entra("gerente", "movi123");
        actMain tela = abreHome();

        // A session the service no longer knows gets no token: the message, and nothing opens.
        new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral).FecharSessao(false, true);
        // Nothing opens; the user gets the service's message in a dialog instead.
        assertNull(abreModulo(tela, R.id.slOfertas));
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ServidorWS.MENSAGEM_SESSAO_INVALIDA, ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());

        entra("gerente", "movi123");
        tela = abreHome();
        Intent navegador = abreModulo(tela, R.id.slOfertas);
        assertEquals(actNavegador.class.getName(), navegador.getComponent().getClassName());
        String endereco = navegador.getStringExtra("URL");
        // The first module goes through the auth address with the temporary token in the auth
        // parameter, and that page serves the module's content.
        assertTrue(endereco, endereco.startsWith(ws.url() + "web/auth/?to=ofertas&auth="));
        assertTrue(pagina(endereco).contains("Onix Plus LTZ 0 km"));

        // Once signed in, the web admin keeps its session: the next module goes by the user's id.
        endereco = abreModulo(tela, R.id.slCampanhas).getStringExtra("URL");
        // The next module skips the token and passes the user's id, 7 here, directly in the query.
        assertEquals(ws.url() + "web/campanhas?userId=7", endereco);
        assertTrue(pagina(endereco).contains("Revisão de aniversário"));
    }

    @Test
    public void versaoNovaNaLojaMostraOAvisoUmaVezPorDia() throws Exception {
        entra("gerente", "movi123");
        // A store version newer than the installed one triggers the banner and the prompt.
        ws.versaoNaLoja = "2.1";
        actMain tela = abreHome();
        espera("banner de atualização", () -> tela.findViewById(R.id.layMainslAtualizacao).getVisibility() == View.VISIBLE);
        espera("aviso de atualização", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow aviso = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View botao = aviso.getContentView().findViewById(componentes.R.id.btnAcao);
        assertNotNull(botao);
        while (shadowOf(tela).getNextStartedActivity() != null) ;
        botao.performClick();
        // The prompt's button opens the app's own store page.
        assertEquals("market://details?id=" + tela.getPackageName(), shadowOf(tela).getNextStartedActivity().getData().toString());

        // Within a day the banner stays, the prompt does not come back.
        actMain outra = abreHome();
        espera("banner de atualização", () -> outra.findViewById(R.id.layMainslAtualizacao).getVisibility() == View.VISIBLE);
        // The latest popup is still the same object, so the second home screen opened no new
        // prompt.
        assertEquals(aviso, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // With the store version at 2.0 no update is expected.
        ws.versaoNaLoja = "2.0";
        actMain atual = abreHome();
        // There is no state change to wait for here, so a fixed pause followed by an idle lets the
        // version check finish before the banner is checked as hidden.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, atual.findViewById(R.id.layMainslAtualizacao).getVisibility());
    }
}
