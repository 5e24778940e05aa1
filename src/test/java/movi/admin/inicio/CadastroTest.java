/*
 * Robolectric tests for actCadastro, run after a real login against a ServidorWS web service. The
 * class starts one service for all its tests and stops it at the end. Before each test, its URL is
 * written into the app's shared preferences, so every Aplicacao a test builds talks to it. Each
 * test logs in through abre, taps a row of the screen and then pumps the main looper until the
 * progress overlay hides or a new popup shows. It then checks the toast, the dialog, or what a
 * fresh Aplicacao reads back from the service.
 */
package movi.admin.inicio;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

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
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.ExtendedInput;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (job J47) against the web service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CadastroTest {
    /**
     * One service lives for the whole class, so what a test changes on it, such as a password or
     * the silence flag, is still there for the tests that run after it, in whatever order JUnit
     * picks.
     */
    private static ServidorWS ws;

    @BeforeClass
    public static void iniciaServico() throws Exception {
        // Runs once before any test; the other hooks rely on ws being set here.
        ws = ServidorWS.inicia(0);
    }

    @AfterClass
    public static void paraServico() {
        // Runs once after the last test of the class.
        ws.para();
    }

    @Before
    public void apontaServico() {
        // Robolectric gives each test a fresh application, so the URL has to be written again
        // before every test. commit() writes synchronously, so the preference is in place before
        // abre builds its Aplicacao.
        RuntimeEnvironment.getApplication().getSharedPreferences(Aplicacao.PREFERENCIAS, Context.MODE_PRIVATE).edit()
                .putString(Aplicacao.CHAVE_URL_BASE, ws.url()).commit();
    }

    /** The settings screen of a user who logged in. */
    private static actCadastro abre(String usuario, String senha) {
        // Builds an Aplicacao on the application context, the same context the preference was
        // written to.
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // The login must succeed before the activity is built, so the screen is created with a
        // session already in place. The test fails here if the service refuses the user.
        assertTrue(app.EfetuaLogin(usuario, app.ut.CriptografaSenha(senha), ""));
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        return Robolectric.buildActivity(actCadastro.class).setup().get();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper before each check so
     * the background call's result is handled first. It returns as soon as the overlay is not
     * VISIBLE, which includes the case where it was never shown. If the overlay never hides, it
     * fails with an AssertionError.
     */
    private static void esperaFimDaOperacao(actCadastro tela) throws InterruptedException {
        View progresso = tela.findViewById(R.id.layProgressOverlay);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progresso.getVisibility() != View.VISIBLE) return;
            Thread.sleep(25);
        }
        throw new AssertionError("a operação não terminou");
    }

    /**
     * getLatestPopupWindow can still return a box that was already handled, so a popup counts as
     * new only if it differs from anterior and is showing. Waits about 4 s (200 × 20 ms) at most.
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

    /** Types into the InputBox2 that is open and confirms it. */
    private static PopupWindow responde(PopupWindow anterior, String texto) throws InterruptedException {
        // Waits for a box other than the one passed in, so two boxes opened one after the other
        // are told apart.
        PopupWindow box = popupNovo(anterior);
        ((ExtendedInput) box.getContentView().findViewById(componentes.R.id.edit)).entry.setText(texto);
        // Moves the paused looper's clock two seconds ahead, running anything the box posted with
        // a shorter delay before the confirm tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        box.getContentView().findViewById(componentes.R.id.btnConfirmar).performClick();
        // Runs what the confirm click posted, such as opening the next box or starting the
        // operation.
        shadowOf(Looper.getMainLooper()).idle();
        // The box is returned so the next call can pass it as anterior and skip it.
        return box;
    }

    @Test
    public void sincronizarMostraConfirmacao() throws Exception {
        actCadastro tela = abre("gerente", "movi123");
        // The name label is filled from the logged-in user before any tap.
        assertEquals("Carla Mendes", ((TextView) tela.findViewById(R.id.layCadastrolblNome)).getText().toString());
        tela.findViewById(R.id.layCadastrollSincronizar).performClick();
        esperaFimDaOperacao(tela);
        assertEquals("Dados sincronizados com sucesso.", ShadowToast.getTextOfLatestToast());
        // A new Aplicacao still reports a connection, so the sync kept the session alive.
        assertTrue(new Aplicacao(tela, Geral.TModuloApp.Geral).Conectado());
    }

    @Test
    public void silenciarFicaGuardadoNoServico() throws Exception {
        actCadastro tela = abre("gerente", "movi123");
        SwitchMaterial silenciar = tela.findViewById(R.id.layCadastrochkSilenciar);
        // The switch starts unchecked, so the single click turns the flag on.
        assertFalse(silenciar.isChecked());
        silenciar.performClick();
        esperaFimDaOperacao(tela);

        // A second Aplicacao reads the user back from the service with SincronizaUsuario, so the
        // flag is checked where it is stored, not just on the screen.
        Aplicacao outra = new Aplicacao(tela, Geral.TModuloApp.Geral);
        ERPDataTable dt = new ERPDataTable(outra.ctx, outra.Modulo);
        assertTrue(outra.SincronizaUsuario(dt, null));
        // The service keeps the flag as an integer; 1 is the value the click sets.
        assertEquals(Integer.valueOf(1), dt.get(0).AsInteger("SILENCIAR_FORA_EXPEDIENTE"));
        // After the call returns, the switch is still on, so the screen kept the new state.
        assertTrue(silenciar.isChecked());
    }

    @Test
    public void alterarSenhaValeNoProximoLogin() throws Exception {
        actCadastro tela = abre("vendedor", "venda456");
        tela.findViewById(R.id.layCadastrollAlterarSenha).performClick();
        // The first box asks for the current password and the second for the new one. Passing the
        // first box makes responde wait for the second.
        PopupWindow primeira = responde(null, "venda456");
        responde(primeira, "nova2026");
        esperaFimDaOperacao(tela);
        assertEquals("Senha alterada com sucesso!", ShadowToast.getTextOfLatestToast());

        Aplicacao app = new Aplicacao(tela, Geral.TModuloApp.Geral);
        // The old password now fails and the new one works, so the change reached the user record
        // on the service.
        assertFalse(app.EfetuaLogin("vendedor", app.ut.CriptografaSenha("venda456"), ""));
        assertTrue(app.EfetuaLogin("vendedor", app.ut.CriptografaSenha("nova2026"), ""));
    }

    @Test
    public void novaSenhaCurtaEhRecusada() throws Exception {
        actCadastro tela = abre("gerente", "movi123");
        tela.findViewById(R.id.layCadastrollAlterarSenha).performClick();
        PopupWindow primeira = responde(null, "movi123");
        // "12345" has 5 characters, one short of the 6 required, so the screen refuses it. The
        // dialog is read right after the tap, without waiting for an operation.
        responde(primeira, "12345");
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Complete o campo para continuar (mínimo de 6 dígitos).", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void senhaAtualErradaMostraMensagemDoServico() throws Exception {
        actCadastro tela = abre("gerente", "movi123");
        tela.findViewById(R.id.layCadastrollAlterarSenha).performClick();
        // "errada1" has 7 characters, so it passes the length check and goes to the service. The
        // service's own MENSAGEM_SENHA_ATUAL text is what the dialog shows.
        PopupWindow primeira = responde(null, "errada1");
        responde(primeira, "outra2026");
        esperaFimDaOperacao(tela);
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ServidorWS.MENSAGEM_SENHA_ATUAL, ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void desconectarEncerraASessao() throws Exception {
        actCadastro tela = abre("gerente", "movi123");
        // This Aplicacao is built while the session is still open; it is reused at the end to show
        // that the service no longer accepts that session.
        Aplicacao antes = new Aplicacao(tela, Geral.TModuloApp.Geral);
        tela.findViewById(R.id.layCadastrollDesconectar).performClick();
        // Disconnecting first asks for confirmation in a popup.
        PopupWindow pergunta = popupNovo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pergunta.getContentView().findViewById(componentes.R.id.btnConfirmar).performClick();
        // Up to 200 rounds of 25 ms; the loop stops as soon as the activity is finishing.
        for (int i = 0; i < 200 && !tela.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tela.isFinishing());
        assertFalse(new Aplicacao(tela, Geral.TModuloApp.Geral).Conectado());
        // The sync made with the old session fails with the service's invalid-session message, so
        // logging out ended the session on the service too, not only on the device.
        assertFalse(antes.SincronizaUsuario(new ERPDataTable(antes.ctx, antes.Modulo), null));
        assertEquals(ServidorWS.MENSAGEM_SESSAO_INVALIDA, antes.getMensagemErro());
    }
}
