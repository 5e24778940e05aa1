/*
 * Runs Robolectric tests of the home screen actMain against one ServidorWS service for the class,
 * pointed at before every test. Each test builds actMain and follows the intents it starts with
 * abreSeguinte, which checks the target class and builds that activity from the intent. volta
 * brings control back to the home by replaying a cancelled result for the first request between
 * pause and resume. espera polls the main looper while background work completes.
 */
package movi.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import movi.admin.inicio.actCadastro;
import movi.admin.inicio.actLogin;
import movi.admin.inicio.actWelcome;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen (job J3): without a session, welcome and login lead back to it; Desconectar in its
 * settings closes it; after login each tile opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Shared by all tests: started in iniciaServico and stopped in paraServico.
     */
    private static ServidorWS ws;

    /** The home screen's tiles, as actMain finds them. */
    private static final int[] TILES = {R.id.layMainslChat, R.id.layMainrlEstatistica, R.id.layMainrlAgendaEntrega, R.id.layMainrlAgendaOficina,
            R.id.layMainrlCadastroVeiculo, R.id.layMainrlQuadroAgendamentos, R.id.layMainrlQuadroAgendamentos2, R.id.layMainslEstoque,
            R.id.layMainslFichaSeguimento, R.id.slPropostas, R.id.slOrdemServico, R.id.slOfertas, R.id.slClientes, R.id.slCampanhas, R.id.slEstoqueWeb};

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
        // Runs before each test, so every Aplicacao built in it talks to this class's service at
        // ws.url().
        Iniciar.apontaServico(ws.url());
    }

    /**
     * Each round sleeps 20 ms so worker threads can progress, then runs what they posted to the
     * main looper; espera(20) waits about 400 ms of sleep.
     */
    private static void espera(int vezes) throws InterruptedException {
        for (int i = 0; i < vezes; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen that origem started, built from its intent. */
    private static <T extends Activity> T abreSeguinte(Activity origem, Class<T> classe) {
        // getNextStartedActivity consumes the intent, so a second call sees the one started after
        // it.
        Intent seguinte = shadowOf(origem).getNextStartedActivity();
        assertEquals(classe.getName(), seguinte.getComponent().getClassName());
        // setup drives the new activity through create, start and resume.
        return Robolectric.buildActivity(classe, seguinte).setup().get();
    }

    /** Back on the home from the screen it started with pedido, as Android returns to it. */
    private static void volta(ActivityController<actMain> inicio, Intent pedido) {
        // The result is delivered while the home is paused and matched to the request by the
        // intent pedido, then the home resumes.
        inicio.pause();
        shadowOf(inicio.get()).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        inicio.resume();
    }

    @Test
    public void semSessaoBoasVindasELoginVoltamAoInicio() throws Exception {
        ActivityController<actMain> inicio = Robolectric.buildActivity(actMain.class).setup();
        actMain tela = inicio.get();
        // peek leaves the intent queued so abreSeguinte can still take it. It is kept as the
        // request that volta answers later.
        Intent pedido = shadowOf(tela).peekNextStartedActivity();
        actWelcome boasVindas = abreSeguinte(tela, actWelcome.class);
        boasVindas.findViewById(R.id.layWelcomebtnComecar).performClick();
        boasVindas.findViewById(R.id.btnConfirmar).performClick();
        actLogin login = abreSeguinte(boasVindas, actLogin.class);
        ((EditText) login.findViewById(R.id.layLoginedtLogin)).setText("gerente");
        ((EditText) login.findViewById(R.id.layLoginedtSenha)).setText("movi123");
        login.findViewById(R.id.layLoginbtnConectar).performClick();
        // Polls for up to 200 rounds, about 4 s of sleep, until the login screen finishes.
        for (int i = 0; i < 200 && !login.isFinishing(); i++) espera(1);
        assertTrue(login.isFinishing());

        volta(inicio, pedido);
        // With a session in place, the returned result leaves the home open and shows the chat
        // tile.
        assertFalse(tela.isFinishing());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.layMainslChat).getVisibility());
    }

    @Test
    public void desconectarNasConfiguracoesFechaOInicio() throws Exception {
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // Logs in through Aplicacao directly, so actMain starts with a session.
        assertTrue(app.EfetuaLogin("gerente", app.ut.CriptografaSenha("movi123"), ""));
        ActivityController<actMain> inicio = Robolectric.buildActivity(actMain.class).setup();
        actMain tela = inicio.get();
        tela.findViewById(R.id.layMainimgPerfil).performClick();
        Intent pedido = shadowOf(tela).peekNextStartedActivity();
        actCadastro configuracoes = abreSeguinte(tela, actCadastro.class);
        configuracoes.findViewById(R.id.layCadastrollDesconectar).performClick();
        PopupWindow pergunta = null;
        // The confirmation popup appears after background work, so the loop keeps reading the
        // latest popup until one is showing.
        for (int i = 0; i < 200 && (pergunta == null || !pergunta.isShowing()); i++) {
            espera(1);
            pergunta = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        // Moves the clock two seconds before the confirm tap, past the double-tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pergunta.getContentView().findViewById(componentes.R.id.btnConfirmar).performClick();
        for (int i = 0; i < 200 && !configuracoes.isFinishing(); i++) espera(1);
        assertTrue(configuracoes.isFinishing());

        volta(inicio, pedido);
        // After disconnecting, coming back to the home finishes it.
        assertTrue(tela.isFinishing());
    }

    @Test
    public void cadaBlocoAbreSuaTela() throws Exception {
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        assertTrue(app.EfetuaLogin("gerente", app.ut.CriptografaSenha("movi123"), ""));
        actMain tela = Robolectric.buildActivity(actMain.class).setup().get();
        // Gives the home time to settle which tiles are visible.
        espera(20);
        int abertos = 0;
        for (int id : TILES) {
            View bloco = tela.findViewById(id);
            // Hidden tiles are skipped, yet 15 must be counted at the end, so every tile in TILES
            // must be visible for this user.
            if (bloco.getVisibility() != View.VISIBLE) continue;
            while (shadowOf(tela).getNextStartedActivity() != null) ;
            // Earlier intents were drained just above. The clock moves past the click guard, and
            // the current popup is remembered so that only a newer one counts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            PopupWindow antes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            bloco.performClick();
            Intent seguinte = null;
            for (int i = 0; i < 100 && seguinte == null; i++) {
                espera(1);
                seguinte = shadowOf(tela).getNextStartedActivity();
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                // A new popup showing in place of an intent ends the wait early.
                if (seguinte == null && popup != null && popup != antes && popup.isShowing()) break;
            }
            if (seguinte == null) {
                // The appointments board asks for the date and store first, in a popup.
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                assertNotNull("o bloco " + tela.getResources().getResourceEntryName(id) + " não abriu nada", popup);
                popup.dismiss();
                abertos++;
                continue;
            }
            // The class is loaded by name from the intent, so any target screen can be built.
            Class<? extends Activity> classe = Class.forName(seguinte.getComponent().getClassName()).asSubclass(Activity.class);
            Activity aberta = Robolectric.buildActivity(classe, seguinte).setup().get();
            espera(25);
            // A screen that destroys itself while loading fails the test.
            assertFalse(tela.getResources().getResourceEntryName(id) + " fechou ao abrir", aberta.isDestroyed());
            abertos++;
        }
        // 15 is the number of ids in TILES, so every tile had to open something.
        assertEquals(15, abertos);
    }
}
