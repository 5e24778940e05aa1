/*
 * Robolectric tests that drive the inbox screen, the message detail screen, content popups and the
 * customer sign-in popups against a ServidorWS started before each test and stopped after it.
 * entra logs in through Aplicacao and leaves that session saved, so later outra instances query
 * the service as the same user and can check what a screen changed there. Screens are built from
 * captured intents, and popups are found as the latest PopupWindow. espera awaits background work
 * by pumping the paused main looper until a condition holds. Taps go through toca or follow tempo,
 * so click guards let them pass.
 */
package movi.componentes.correio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import componentes.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.cliente.ProgramaFidelidade;
import movi.componentes.objetos.ExtendedImageButton;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.telas.BuscaCupom;
import movi.componentes.telas.Conteudo;
import movi.componentes.telas.FirebaseCPF;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications inbox, a message's detail, rich content and the customer sign-in popups (jobs J34-J36, J51). */
@RunWith(RobolectricTestRunner.class)
public class CorreioTest {
    /**
     * Service for the current test; its url is handed to Iniciar.apontaServico so the app's calls
     * reach it.
     */
    private ServidorWS ws;

    @Before
    public void iniciaServico() throws Exception {
        // A fresh stand-in for each test: the tests delete messages and make accounts.
        ws = ServidorWS.inicia(0);
        // This runs before any test code builds an Aplicacao, so every call made during the test
        // goes to this service.
        Iniciar.apontaServico(ws.url());
    }

    @After
    public void paraServico() {
        // Runs after each test, passing or failing, so no service outlives its test.
        ws.para();
    }

    // ---------------------------------------------------------------- helpers

    private static Aplicacao entra(String usuario, String senha) {
        // Builds a new Aplicacao on the test application and sends the password through
        // CriptografaSenha; the test fails at once if the login is refused.
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        assertTrue(app.EfetuaLogin(usuario, app.ut.CriptografaSenha(senha), ""));
        return app;
    }

    /** The saved session, as another screen of the app would ask the stand-in with it. */
    private static Aplicacao outra() {
        return new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
    }

    private static void espera(String oQue, BooleanSupplier condicao) throws InterruptedException {
        // Up to 300 rounds, each advancing the main looper's clock by 50 ms and then sleeping 20
        // ms of real time so background threads can post their results. The condition is checked
        // after each round, so the longest wait is 15 s of looper time and about 6 s of sleep.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condicao.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // The failure message names what was awaited.
        throw new AssertionError("não aconteceu: " + oQue);
    }

    private static void tempo() {
        // Advances the looper clock by two seconds and runs anything scheduled in that span, so
        // time-based guards on taps see a gap since the last tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void escreve(View tela, int id, String texto) {
        ((ExtendedInput) tela.findViewById(id)).entry.setText(texto);
    }

    /** Taps the control, a while after the last tap (ValidClick lets one tap a second through). */
    private static void toca(View tela, int id) {
        tempo();
        tela.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String titulo(Activity tela) {
        // The title text of a screen's top panel, which the inbox uses to show its message count.
        return ((TextView) tela.findViewById(R.id.layPanelTopotxtTitulo)).getText().toString();
    }

    private static String aviso() {
        // Text of the message view of the most recent dialog, where the screens show their
        // warnings.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static PopupWindow popupNovo(PopupWindow anterior) throws InterruptedException {
        // A one-slot array lets the lambda hand back the popup it found.
        PopupWindow[] p = new PopupWindow[1];
        espera("um popup novo", () -> {
            p[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // A popup counts as new only if it is a different object from anterior and is showing;
            // callers pass null when no popup was open before.
            return p[0] != null && p[0] != anterior && p[0].isShowing();
        });
        return p[0];
    }

    private static PopupWindow popupAtual() {
        // The latest popup, which may already be dismissed; callers check isShowing themselves.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Confirms the TelaPergunta that is open, after checking its question. */
    private static void confirma(PopupWindow anterior, String pergunta) throws InterruptedException {
        PopupWindow p = popupNovo(anterior);
        // The question must match exactly before the confirm button is pressed.
        assertEquals(pergunta, ((TextView) p.getContentView().findViewById(R.id.layTelaPergunta02Mensagem)).getText().toString());
        // The wait keeps the confirm tap from falling inside the click guard's interval.
        tempo();
        p.getContentView().findViewById(R.id.btnConfirmar).performClick();
    }

    private static actCorreio abreCorreio() throws InterruptedException {
        // The module is passed as the ordinal of TModuloApp.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), actCorreio.class).putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal());
        actCorreio tela = Robolectric.buildActivity(actCorreio.class, i).setup().get();
        // The progress overlay leaving the screen marks the end of the first load.
        espera("a lista", () -> tela.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE);
        return tela;
    }

    private static long[] ids(Geral.TBuscaCorreioResultado r) {
        // A search error fails the test with the service's message.
        assertFalse(r.MensagemErro, r.Erro);
        long[] ids = new long[r.Itens.length];
        for (int i = 0; i < ids.length; i++) ids[i] = r.Itens[i].Id;
        return ids;
    }

    private static boolean contem(long[] ids, long id) {
        for (long x : ids) if (x == id) return true;
        return false;
    }

    /** The row of the message, laid out on the screen. */
    private static RecyclerView.ViewHolder linha(actCorreio tela, long id) {
        RecyclerView lista = tela.findViewById(R.id.listView);
        adpCorreio adp = (adpCorreio) lista.getAdapter();
        // itens is read directly so that the message id can be mapped to its adapter position.
        for (int i = 0; i < adp.itens.length; i++)
            if (adp.itens[i].Id == id) {
                lista.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                // Measuring and laying out at 480 by 800 pixels binds the scrolled-to rows to
                // holders; findViewHolderForAdapterPosition only returns holders of rows that are
                // laid out.
                lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                lista.layout(0, 0, 480, 800);
                return lista.findViewHolderForAdapterPosition(i);
            }
        throw new AssertionError("mensagem " + id + " fora da lista");
    }

    /** The detail screen the inbox opens for the message. */
    private static actMensagem abreMensagem(actCorreio correio, long id) throws InterruptedException {
        tempo();
        linha(correio, id).itemView.findViewById(R.id.parent).performClick();
        // Robolectric records a started activity instead of launching it, so the test builds
        // actMensagem itself from the captured intent, which keeps the extras the inbox set.
        Intent i = shadowOf(correio).getNextStartedActivity();
        assertEquals(actMensagem.class.getName(), i.getComponent().getClassName());
        actMensagem tela = Robolectric.buildActivity(actMensagem.class, i).setup().get();
        espera("a mensagem", () -> tela.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE);
        return tela;
    }

    /** Posts a notification of the app under each id, as a push would. */
    private static NotificationManager notifica(int... ids) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification uses the channel "correio" and a system icon; only its id matters to
        // the assertions.
        for (int id : ids)
            nm.notify(id, new Notification.Builder(RuntimeEnvironment.getApplication(), "correio").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        return nm;
    }

    private static Object campo(Object dono, Class<?> classe, String nome) throws Exception {
        // getDeclaredField looks only at the given class, so classe must be the class that
        // declares the private field.
        Field f = classe.getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(dono);
    }

    // ---------------------------------------------------------------- J34: inbox

    @Test
    public void caixaListaAtualizaEApagaUmaComDeslize() throws Exception {
        // Notifications are posted for 9101 and 9103 before the inbox opens, so the test can check
        // how the list handles each one.
        entra("gerente", "movi123");
        NotificationManager nm = notifica(9101, 9103);
        actCorreio tela = abreCorreio();

        assertEquals("Notificações (7)", titulo(tela));
        RecyclerView lista = tela.findViewById(R.id.listView);
        // The adapter count matches the number in the title.
        assertEquals(7, lista.getAdapter().getItemCount());
        RecyclerView.ViewHolder primeira = linha(tela, 9101);
        // 9101 is laid out first, at position 0.
        assertEquals(0, primeira.getAdapterPosition());
        assertEquals("Entrega agendada", ((TextView) primeira.itemView.findViewById(R.id.lblAssunto)).getText().toString());
        // An unread message is marked and keeps its notification; a read one's notification is removed.
        assertTrue(primeira.itemView.findViewById(R.id.slStatus).getBackground() instanceof ColorDrawable);
        assertTrue(((ColorDrawable) primeira.itemView.findViewById(R.id.slStatus).getBackground()).getColor() != Color.TRANSPARENT);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) linha(tela, 9103).itemView.findViewById(R.id.slStatus).getBackground()).getColor());
        assertNotNull(shadowOf(nm).getNotification(9101));
        assertEquals(null, shadowOf(nm).getNotification(9103));

        // Pull to refresh shows what changed at the service meanwhile.
        assertTrue(outra().ExcluiMensagem(9104));
        // The private listener is called directly, which is where a pull gesture ends, without
        // performing the gesture itself.
        SwipeRefreshLayout puxar = tela.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) campo(puxar, SwipeRefreshLayout.class, "mListener")).onRefresh();
        espera("a lista atualizada", () -> "Notificações (6)".equals(titulo(tela)));
        // So does the ATUALIZA_CORREIO broadcast (a push).
        assertTrue(outra().ExcluiMensagem(9105));
        // The broadcast action is the app signature followed by ATUALIZA_CORREIO.
        tela.sendBroadcast(new Intent(Aplicacao.getAppSignature(tela) + "ATUALIZA_CORREIO"));
        espera("a lista atualizada pelo aviso", () -> "Notificações (5)".equals(titulo(tela)));

        // Swiping a row deletes that message at the service.
        ItemTouchHelper toque = null;
        // attachToRecyclerView adds an ItemTouchHelper as an item decoration, which is how the
        // test finds it.
        for (int i = 0; i < lista.getItemDecorationCount(); i++)
            if (lista.getItemDecorationAt(i) instanceof ItemTouchHelper) toque = (ItemTouchHelper) lista.getItemDecorationAt(i);
        ItemTouchHelper.Callback deslize = (ItemTouchHelper.Callback) campo(toque, ItemTouchHelper.class, "mCallback");
        // Calling onSwiped directly acts as a completed left swipe on the row of 9107.
        deslize.onSwiped(linha(tela, 9107), ItemTouchHelper.LEFT);
        espera("a exclusão", () -> "Notificações (4)".equals(titulo(tela)));
        // The service now lacks both the swiped message and the one deleted before the refresh.
        long[] restantes = ids(outra().BuscaCorreio(0, false));
        assertEquals(4, restantes.length);
        assertFalse(contem(restantes, 9107));
        assertFalse(contem(restantes, 9104));
    }

    @Test
    public void excluirTodasPedeConfirmacaoEEsvaziaACaixa() throws Exception {
        // This second user starts with three messages.
        entra("vendedor", "venda456");
        actCorreio tela = abreCorreio();
        assertEquals("Notificações (3)", titulo(tela));
        tempo();
        // On the inbox, the top panel's settings button asks to delete every message.
        tela.findViewById(R.id.layPanelTopobtnsettings).performClick();
        confirma(null, "Excluir todas as mensagens?");
        espera("a caixa vazia", () -> "Notificações (0)".equals(titulo(tela)));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.semRegistros).getVisibility());
        assertEquals(0, ids(outra().BuscaCorreio(0, false)).length);
        // The gerente's inbox is untouched.
        entra("gerente", "movi123");
        // The preceding entra replaced the saved session, so this outra queries the service as the
        // gerente.
        assertEquals(7, ids(outra().BuscaCorreio(0, false)).length);
    }

    // ---------------------------------------------------------------- J35: message detail

    @Test
    public void entregaMostraAMensagemEAbreAEntrega() throws Exception {
        entra("gerente", "movi123");
        // The notification is posted so the test can see the detail screen clear it.
        NotificationManager nm = notifica(9101);
        actMensagem tela = abreMensagem(abreCorreio(), 9101);
        // Opening the detail removed the message's notification.
        assertEquals(null, shadowOf(nm).getNotification(9101));
        assertEquals("Entrega agendada", ((TextView) tela.findViewById(R.id.lblAssunto)).getText().toString());
        assertEquals("A entrega da S10 LTZ de Mariana Lopes foi agendada na Loja Norte.", ((TextView) tela.findViewById(R.id.lblMensagem)).getText().toString());
        assertFalse(((TextView) tela.findViewById(R.id.lblDataHora)).getText().toString().isEmpty());
        // The detail shows an image for this message.
        assertNotNull(((android.widget.ImageView) tela.findViewById(R.id.imagem)).getDrawable());
        ExtendedImageButton botao = tela.findViewById(R.id.btnAbrirDados);
        assertEquals(View.VISIBLE, botao.getVisibility());
        assertEquals("Abrir Entrega", botao.label.getText().toString());
        tempo();
        botao.performClick();
        Intent entrega = shadowOf(tela).getNextStartedActivity();
        // The target screen is checked by class name, with the record id and the company in the
        // extras.
        assertEquals("movi.admin.entrega.actAgendaEntregaDetalhe", entrega.getComponent().getClassName());
        assertEquals(7008L, entrega.getLongExtra("ID", 0));
        assertEquals(2, entrega.getIntExtra("ID_EMPRESA", 0));
        // Opening it marked it read at the service.
        for (Geral.TBuscaMensagemResultado m : outra().BuscaCorreio(0, false).Itens)
            if (m.Id == 9101) assertFalse(m.DtaLeitura == null || m.DtaLeitura.isEmpty());
    }

    @Test
    public void cadaTipoAbreOQueLheCabe() throws Exception {
        entra("gerente", "movi123");
        actCorreio correio = abreCorreio();

        // Each message gets its own button label and target screen; this one also shows a rating
        // of 4.
        actMensagem lead = abreMensagem(correio, 9103);
        assertEquals(4f, ((RatingBar) lead.findViewById(R.id.rating)).getRating(), 0.01f);
        tempo();
        lead.findViewById(R.id.btnAbrirDados).performClick();
        Intent conversa = shadowOf(lead).getNextStartedActivity();
        assertEquals("movi.admin.leads.actLeadConversa", conversa.getComponent().getClassName());
        // The chat id travels in the ID_CHAT extra.
        assertEquals(7003L, conversa.getLongExtra("ID_CHAT", 0));

        NotificationManager nm = notifica(70001);
        actMensagem lembrete = abreMensagem(correio, 9104);
        // The reminder's notification is keyed by the appointment's contact.
        assertEquals(null, shadowOf(nm).getNotification(70001));
        assertEquals("Abrir Agendamento", ((ExtendedImageButton) lembrete.findViewById(R.id.btnAbrirDados)).label.getText().toString());
        tempo();
        lembrete.findViewById(R.id.btnAbrirDados).performClick();
        Intent atendimento = shadowOf(lembrete).getNextStartedActivity();
        assertEquals("movi.componentes.oficina.actDadosAtendimento", atendimento.getComponent().getClassName());
        // The same contact id is both the notification removed on opening and the CONTATO extra.
        assertEquals(70001L, atendimento.getLongExtra("CONTATO", 0));

        actMensagem revisao = abreMensagem(correio, 9105);
        assertEquals("Agendar Serviço", ((ExtendedImageButton) revisao.findViewById(R.id.btnAbrirDados)).label.getText().toString());
        tempo();
        revisao.findViewById(R.id.btnAbrirDados).performClick();
        Intent agendamentos = shadowOf(revisao).getNextStartedActivity();
        assertEquals("movi.componentes.agenda.actAgendamentos", agendamentos.getComponent().getClassName());
        // The vehicle's chassis string goes in the "chassi" extra.
        assertEquals("9BGKS48U0LG100001", agendamentos.getStringExtra("chassi"));

        actMensagem aviso = abreMensagem(correio, 9107);
        // A plain notice shows its top area but no action button.
        assertEquals(View.VISIBLE, aviso.findViewById(R.id.gridTop).getVisibility());
        assertEquals(View.GONE, aviso.findViewById(R.id.btnAbrirDados).getVisibility());
    }

    @Test
    public void lixeiraApagaAMensagemEFecha() throws Exception {
        entra("gerente", "movi123");
        actMensagem tela = abreMensagem(abreCorreio(), 9102);
        tempo();
        // On the detail screen, the same top-panel button deletes the message and finishes the
        // screen.
        tela.findViewById(R.id.layPanelTopobtnsettings).performClick();
        espera("a tela fechar", tela::isFinishing);
        assertFalse(contem(ids(outra().BuscaCorreio(0, false)), 9102));

        // A message deleted meanwhile shows the service's message, and OK closes the screen.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), actMensagem.class)
                .putExtra("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal()).putExtra("ID_MENSAGEM", 9102L);
        // Building the screen for the deleted id makes it ask the service for a message it no
        // longer has.
        actMensagem apagada = Robolectric.buildActivity(actMensagem.class, i).setup().get();
        espera("o aviso", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Mensagem não encontrada. Ela pode ter sido excluída.", aviso());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen finishes once OK is pressed.
        assertTrue(apagada.isFinishing());
    }

    // ---------------------------------------------------------------- J36: rich content

    /** The page the content's browser was sent to; the test plays the page's load, which Robolectric never does. */
    private static String carregaPagina(View conteudo) {
        WebView web = conteudo.findViewById(R.id.webNavegador);
        // getLastLoadedUrl is only the URL handed to the WebView. onPageFinished is then called by
        // hand so the screen's end-of-load code runs.
        String url = shadowOf(web).getLastLoadedUrl();
        assertNotNull("o navegador não recebeu endereço", url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    @Test
    public void conteudoDaMensagemMostraAPaginaEOBotaoDoLink() throws Exception {
        entra("vendedor", "venda456");
        actMensagem tela = abreMensagem(abreCorreio(), 9113);
        ViewGroup grid = tela.findViewById(R.id.gridContent);
        // The message's content goes into gridContent as a single child view, and the usual top
        // area is hidden.
        assertEquals(1, grid.getChildCount());
        assertEquals(View.GONE, tela.findViewById(R.id.gridTop).getVisibility());
        espera("a página", () -> shadowOf((WebView) grid.findViewById(R.id.webNavegador)).getLastLoadedUrl() != null);
        // The page is served under the content's id.
        assertTrue(carregaPagina(grid).endsWith("/conteudo_9202.html"));
        ExtendedImageButton botao = grid.findViewById(R.id.btnAcao);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.parentBotao).getVisibility());
        assertEquals("Ver ficha técnica", botao.label.getText().toString());
        tempo();
        botao.performClick();
        Intent link = shadowOf(tela).getNextStartedActivity();
        // The button opens its link with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.chevrolet.com.br/suvs/tracker", link.getDataString());
    }

    @Test
    public void conteudoDoChatBuscaAPaginaOuAvisaQueNaoExiste() throws Exception {
        entra("gerente", "movi123");
        actCorreio tela = abreCorreio();
        // An Aplicacao built on the inbox activity gives Conteudo a screen to show its popup on.
        Aplicacao app = new Aplicacao(tela, Geral.TModuloApp.Geral);
        // As the lead chat opens a content message (TIPO 6): by id, with its title and no button.
        new Conteudo(app, "Feirão de seminovos", 9201, null, null, "", false).Show();
        PopupWindow popup = popupNovo(null);
        View conteudo = popup.getContentView();
        assertEquals("Feirão de seminovos", ((TextView) conteudo.findViewById(R.id.layPanelTopotxtTitulo)).getText().toString());
        espera("a página", () -> shadowOf((WebView) conteudo.findViewById(R.id.webNavegador)).getLastLoadedUrl() != null);
        assertTrue(carregaPagina(conteudo).endsWith("/conteudo_9201.html"));
        assertEquals(View.GONE, conteudo.findViewById(R.id.parentBotao).getVisibility());
        // Tapping the top panel closes the popup.
        toca(conteudo, R.id.pnlTopo);
        assertFalse(popup.isShowing());

        new Conteudo(app, "Sumido", 9999, null, null, "", false).Show();
        // An unknown id ends in a toast carrying the service's text.
        espera("o aviso", () -> "Conteúdo 9999 não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
        // The popup may still be waiting for its screen when the error comes: it must not stay open.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of 20 ms sleeps, with the looper drained each time, give a late popup
            // time to open and close before the check.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(popupAtual().isShowing());
    }

    // ---------------------------------------------------------------- J51: customer sign-in popups

    /** A customer without an account (anonymous access) asks for a service: the sign-up popup opens. */
    private static View abreCadastro() throws Exception {
        entra("gerente", "movi123");
        Aplicacao salva = outra();
        // AcessoAnonimo is set on another instance and written with GRAVAR, so the screens opened
        // next read it from the saved settings.
        salva.Configuracoes.AcessoAnonimo = true;
        salva.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        actMensagem tela = abreMensagem(abreCorreio(), 9105);
        tempo();
        tela.findViewById(R.id.btnAbrirDados).performClick();
        // No activity was started; the button opened a popup instead.
        assertEquals(null, shadowOf(tela).getNextStartedActivity());
        View cadastro = popupNovo(null).getContentView();
        // The categories appear only after they load.
        espera("as categorias", () -> cadastro.findViewById(R.id.slCategorias).getVisibility() == View.VISIBLE);
        return cadastro;
    }

    @Test
    public void cadastroConfereOsDadosECriaAContaComLojaECPF() throws Exception {
        View c = abreCadastro();
        assertEquals("Realize seu cadastro", ((TextView) c.findViewById(R.id.lblTitulo)).getText().toString());
        toca(c, R.id.btnCategoria);
        // Continuing without a category shows a warning and keeps the list on screen.
        assertEquals("Selecione uma categoria para continuar.", aviso());
        ViewGroup categorias = c.findViewById(R.id.slItens);
        assertEquals(3, categorias.getChildCount());
        // The second of three categories is picked; the record later holds ID_CATEGORIA 2.
        categorias.getChildAt(1).performClick();
        toca(c, R.id.btnCategoria);
        espera("o formulário", () -> c.findViewById(R.id.scrollLogin).getVisibility() == View.VISIBLE);

        // Each case lists name, e-mail, password and the expected warning, in the order the form
        // checks them. A single word fails as not a full name, and a three-character password
        // fails as too short.
        String[][] casos = {
                {"", "", "", "Preencha seu nome"},
                {"Maria", "", "", "Preencha seu nome completo"},
                {"Maria Souza", "", "", "Informe seu endereço de e-mail"},
                {"Maria Souza", "maria@", "", "Endereço de e-mail não é válido"},
                {"Maria Souza", "maria@exemplo.com.br", "123", "A senha deve ter ao menos 6 dígitos"}};
        for (String[] caso : casos) {
            escreve(c, R.id.edtNome, caso[0]);
            escreve(c, R.id.edtEmail, caso[1]);
            escreve(c, R.id.edtSenha, caso[2]);
            toca(c, R.id.btnAcao);
            assertEquals(caso[3], aviso());
        }
        // Kept so the store popup can be told apart from the sign-up popup, which stays open until
        // the whole flow ends.
        PopupWindow cadastro = popupAtual();
        escreve(c, R.id.edtSenha, "segredo1");
        toca(c, R.id.btnAcao);

        // Signed up and in: the store of preference comes first.
        View loja = popupNovo(cadastro).getContentView();
        assertEquals("Escolha sua loja de preferência", ((TextView) loja.findViewById(R.id.lblTitulo)).getText().toString());
        toca(loja, R.id.btnConfirmar);
        assertEquals("Selecione uma loja para continuar.", aviso());
        ViewGroup lojas = loja.findViewById(R.id.slContent);
        // The stores load in the background; the first one is chosen.
        espera("as lojas", () -> lojas.getChildCount() > 0);
        lojas.getChildAt(0).performClick();
        PopupWindow janelaLoja = popupAtual();
        toca(loja, R.id.btnConfirmar);

        // Then the CPF.
        View cpf = popupNovo(janelaLoja).getContentView();
        assertEquals("Complete seu Cadastro", ((TextView) cpf.findViewById(R.id.lblTitulo)).getText().toString());
        toca(cpf, R.id.slIdentificado);
        escreve(cpf, R.id.edtNome, "Maria Souza");
        toca(cpf, R.id.btnAcao);
        assertEquals("Informe seu CPF para continuar", aviso());
        escreve(cpf, R.id.edtCPF, "12345678900");
        toca(cpf, R.id.btnAcao);
        // A number that fails the check digits is refused; the next one passes.
        assertEquals("CPF não é válido", aviso());
        escreve(cpf, R.id.edtCPF, "52998224725");
        toca(cpf, R.id.btnAcao);
        // Finishing the CPF step also closes the sign-up popup.
        espera("o fim do cadastro", () -> !cadastro.isShowing());

        // The account logs in with its password and keeps the store and the CPF.
        Aplicacao maria = outra();
        assertTrue(maria.EfetuaLogin("maria@exemplo.com.br", maria.ut.CriptografaSenha("segredo1"), ""));
        ERPDataTable cliente = new ERPDataTable(maria.ctx, maria.Modulo);
        // In the record read back, the name is stored in upper case, the CPF is stored with its
        // punctuation, the store id is above zero and the chosen category is kept.
        assertTrue(maria.SincronizaClienteDMS(cliente, maria.Configuracoes.IdEmpresaGrupo, 0, null, false));
        assertEquals("MARIA SOUZA", cliente.get(0).AsString("NOME"));
        assertEquals("529.982.247-25", cliente.get(0).AsString("CPF_CNPJ"));
        assertTrue(cliente.get(0).AsInteger("ID_EMPRESA_PREFERENCIA") > 0);
        assertEquals(Integer.valueOf(2), cliente.get(0).AsInteger("ID_CATEGORIA"));
    }

    /** The form a lead opens when the customer's record lacks fields: the CPF is asked at the strictest level only. */
    @Test
    public void cpfDoLeadSoEPedidoNoNivelMaisEstrito() throws Exception {
        entra("gerente", "movi123");
        Aplicacao app = new Aplicacao(abreCorreio(), Geral.TModuloApp.Geral);
        // The CPF field is shown at level 3 and hidden at level 2.
        app.Configuracoes.LeadCamposObrigatorios = 3;
        assertEquals(View.VISIBLE, new FirebaseCPF(app, true, true, false).content.findViewById(R.id.edtCPF).getVisibility());
        app.Configuracoes.LeadCamposObrigatorios = 2;
        assertEquals(View.GONE, new FirebaseCPF(app, true, true, false).content.findViewById(R.id.edtCPF).getVisibility());
    }

    @Test
    public void contaExistenteEntraComSenhaGoogleEFacebookParamNoSeuLogin() throws Exception {
        Aplicacao paula = outra();
        // An account is created at the service before the popup opens, so its e-mail is already
        // taken.
        assertTrue(paula.IncluiUsuarioConcessionaria(0, "PAULA REIS", "paula@exemplo.com.br", "segredo2", 1, "", null, "", false, 0, ""));
        View c = abreCadastro();
        ((ViewGroup) c.findViewById(R.id.slItens)).getChildAt(0).performClick();
        toca(c, R.id.btnCategoria);
        PopupWindow janela = popupAtual();

        // Signing up with an e-mail already taken offers the login instead.
        escreve(c, R.id.edtNome, "Paula Reis");
        escreve(c, R.id.edtEmail, "paula@exemplo.com.br");
        escreve(c, R.id.edtSenha, "segredo2");
        toca(c, R.id.btnAcao);
        // Signing up with that e-mail asks whether to log in instead.
        confirma(janela, "E-mail já cadastrado.\n\nDeseja efetuar login?");
        espera("o login", () -> "Entre com seu login".equals(((TextView) c.findViewById(R.id.lblTitulo)).getText().toString()));
        // In login mode the name field is hidden.
        assertEquals(View.GONE, c.findViewById(R.id.edtNome).getVisibility());

        // Forgotten password: the e-mail is checked, then the service sends the link.
        escreve(c, R.id.edtEmail, "paula");
        toca(c, R.id.slSenha);
        // A malformed address is refused first; then the service refuses an unknown address, and a
        // known address gets the link.
        assertEquals("Endereço de e-mail não é válido", aviso());
        escreve(c, R.id.edtEmail, "ninguem@exemplo.com.br");
        toca(c, R.id.slSenha);
        espera("a recusa", () -> "E-mail não cadastrado.".equals(aviso()));
        escreve(c, R.id.edtEmail, "paula@exemplo.com.br");
        toca(c, R.id.slSenha);
        espera("o link", () -> aviso().startsWith("Link de alteração de senha enviado para o e-mail informado."));

        // Google and Facebook hand over to their own screens.
        Activity tela = (Activity) c.getContext();
        toca(c, R.id.btnGoogle);
        // Each provider's button starts that provider's own sign-in activity.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        toca(c, R.id.btnFacebook);
        String facebook = shadowOf(tela).getNextStartedActivity().getComponent().getClassName();
        assertTrue(facebook, facebook.startsWith("com.facebook."));

        // A wrong password is refused; the right one signs in and asks for the store of preference.
        TextView progresso = c.findViewById(R.id.progress2LblMensagem);
        escreve(c, R.id.edtSenha, "errada");
        toca(c, R.id.btnAcao);
        // The service's refusal appears in the progress label, not in a dialog.
        espera("a recusa da senha", () -> ServidorWS.MENSAGEM_LOGIN_INVALIDO.equals(progresso.getText().toString()));
        escreve(c, R.id.edtSenha, "segredo2");
        toca(c, R.id.btnAcao);
        // The correct password moves on to the store choice popup.
        View loja = popupNovo(janela).getContentView();
        assertEquals("Escolha sua loja de preferência", ((TextView) loja.findViewById(R.id.lblTitulo)).getText().toString());
    }

    @Test
    public void cpfPedidoAoClienteConfereOsDados() throws Exception {
        entra("gerente", "movi123");
        Aplicacao salva = outra();
        // AcessoConsumidor is saved so that the detail's button asks for the CPF first.
        salva.Configuracoes.AcessoConsumidor = true;
        salva.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        actMensagem tela = abreMensagem(abreCorreio(), 9104);
        // toca is given the activity's decor view so it can find the button by id.
        toca(tela.getWindow().getDecorView(), R.id.btnAbrirDados);
        assertEquals(null, shadowOf(tela).getNextStartedActivity());
        View cpf = popupNovo(null).getContentView();
        assertEquals("Preencha seu CPF para utilizar a funcionalidade selecionada", ((TextView) cpf.findViewById(R.id.lblTitulo3)).getText().toString());
        // The mobile-number field is hidden in this form.
        assertEquals(View.GONE, cpf.findViewById(R.id.edtCelular).getVisibility());
        toca(cpf, R.id.btnAcao);
        assertEquals("Preencha seu nome", aviso());
        escreve(cpf, R.id.edtNome, "Carla Mendes");
        // A CPF whose digits are all alike is refused, even with punctuation.
        escreve(cpf, R.id.edtCPF, "111.111.111-11");
        toca(cpf, R.id.btnAcao);
        assertEquals("CPF não é válido", aviso());
        // A staff user has no customer record at the dealer: the service's refusal is shown.
        escreve(cpf, R.id.edtCPF, "529.982.247-25");
        toca(cpf, R.id.btnAcao);
        TextView progresso = cpf.findViewById(R.id.progress2LblMensagem);
        // A staff user has no customer record, so the service refuses with the text for customer
        // 0.
        espera("a recusa", () -> "Cliente 0 não encontrado.".equals(progresso.getText().toString()));
    }

    @Test
    public void cupomBuscadoEUsadoEntraNoClube() throws Exception {
        entra("gerente", "movi123");
        actCorreio tela = abreCorreio();
        Aplicacao app = new Aplicacao(tela, Geral.TModuloApp.Geral);
        new BuscaCupom(app).Show();
        PopupWindow janela = popupNovo(null);
        View c = janela.getContentView();

        // Each pair is a code and its expected warning: the empty code and an unknown code are
        // both refused.
        String[][] casos = {{"", "Informe um código para continuar."}, {"NAOEXISTE", "Cupom não encontrado. Confira o código informado."}};
        for (String[] caso : casos) {
            escreve(c, R.id.edtCodigo, caso[0]);
            toca(c, R.id.btnAcao);
            espera(caso[1], () -> caso[1].equals(aviso()));
        }
        escreve(c, R.id.edtCodigo, "VERAO23");
        toca(c, R.id.btnAcao);
        // An expired code is refused with its expiry date.
        espera("o aviso de expirado", () -> aviso().startsWith("Cupom expirado em "));

        // The code is typed in lower case; the later check uses upper case for the same coupon.
        escreve(c, R.id.edtCodigo, "clubemovi");
        toca(c, R.id.btnAcao);
        ViewGroup grid = c.findViewById(R.id.gridContent);
        // A valid coupon shows its content as the single child of gridContent.
        espera("o conteúdo do cupom", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 1);
        espera("a página", () -> shadowOf((WebView) grid.findViewById(R.id.webNavegador)).getLastLoadedUrl() != null);
        assertTrue(carregaPagina(grid).endsWith("/conteudo_9204.html"));
        ExtendedImageButton usar = grid.findViewById(R.id.btnAcao);
        assertEquals("Entrar no clube", usar.label.getText().toString());
        toca(grid, R.id.btnAcao);
        // Using the coupon asks for confirmation in a new popup.
        confirma(janela, "Deseja entrar no Clube Movi?");
        espera("a confirmação", () -> "Bem-vindo ao Clube Movi! Seu cartão já está no seu perfil.".equals(aviso()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK on the success dialog closes the coupon popup.
        assertFalse(janela.isShowing());

        // Used once only; the club's card is now the customer's.
        assertEquals("Você já utilizou este cupom.", outra().OperacaoCupom("B", "CLUBEMOVI", 0).MensagemErro);
        // The loyalty screen opened next must list exactly one card, with its description and a
        // validity text.
        new ProgramaFidelidade(app, 9401).Show();
        View clube = popupNovo(janela).getContentView();
        ViewGroup cartoes = clube.findViewById(R.id.slCartoes);
        espera("o cartão", () -> cartoes.getChildCount() == 1);
        assertEquals("Clube Movi", ((TextView) cartoes.getChildAt(0).findViewById(R.id.lblDescricao)).getText().toString());
        assertTrue(((TextView) cartoes.getChildAt(0).findViewById(R.id.lblValidade)).getText().toString().startsWith("Válido até "));
    }

    @Test
    public void politicaPendenteSoDeixaSeguirDepoisDeAceita() throws Exception {
        entra("gerente", "movi123");
        Aplicacao salva = outra();
        // AtualizarPolitica is saved so that the detail's button shows the policy first.
        salva.Configuracoes.AtualizarPolitica = true;
        salva.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        actMensagem tela = abreMensagem(abreCorreio(), 9101);
        toca(tela.getWindow().getDecorView(), R.id.btnAbrirDados);
        assertEquals(null, shadowOf(tela).getNextStartedActivity());
        PopupWindow janela = popupNovo(null);
        View politica = janela.getContentView();
        View concordar = politica.findViewById(R.id.btnConcordar);
        // The accept button stays hidden until the page has loaded.
        assertEquals(View.GONE, concordar.getVisibility());
        WebView web = politica.findViewById(R.id.webview);
        // The chrome client's progress is driven to 100 by hand, which makes the button appear.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        espera("o botão de aceite", () -> concordar.getVisibility() == View.VISIBLE);
        toca(politica, R.id.btnConcordar);
        espera("a política aceita", () -> !janela.isShowing());

        // After acceptance, the same button opens the delivery screen.
        toca(tela.getWindow().getDecorView(), R.id.btnAbrirDados);
        Intent entrega = shadowOf(tela).getNextStartedActivity();
        assertEquals("movi.admin.entrega.actAgendaEntregaDetalhe", entrega.getComponent().getClassName());
    }
}
