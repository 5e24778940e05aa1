/*
 * Robolectric tests for the first two screens: actWelcome, with its terms panel, and actLogin.
 * Logins go against a ServidorWS web service started once for the class, whose URL is rewritten
 * into the shared preferences before each test. The conecta helper fills both login fields, taps
 * Conectar and pumps the main looper until the progress overlay hides. The tests then check
 * whether the screen finished, which dialog or field error it shows, and whether a new Aplicacao
 * sees a connection.
 */
package movi.admin.inicio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Welcome and login (jobs J1, J2) through the real screens, against the web service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    /**
     * Shared by all tests; they only read users from it, so test order does not matter.
     */
    private static ServidorWS ws;

    @BeforeClass
    public static void iniciaServico() throws Exception {
        // Started once, before the first test.
        ws = ServidorWS.inicia(0);
    }

    @AfterClass
    public static void paraServico() {
        ws.para();
    }

    @Before
    public void apontaServico() {
        // Each test gets a fresh application, so the URL is written again; commit() makes it
        // visible before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(Aplicacao.PREFERENCIAS, Context.MODE_PRIVATE).edit()
                .putString(Aplicacao.CHAVE_URL_BASE, ws.url()).commit();
    }

    @Test
    public void comecarEConfirmarAbremLogin() {
        actWelcome tela = Robolectric.buildActivity(actWelcome.class).setup().get();
        View termos = tela.findViewById(R.id.telaTermos);
        // The terms panel starts hidden.
        assertEquals(View.GONE, termos.getVisibility());

        tela.findViewById(R.id.layWelcomebtnComecar).performClick();
        assertEquals(View.VISIBLE, termos.getVisibility());

        // Confirming the terms must both start actLogin and finish the welcome screen.
        tela.findViewById(R.id.btnConfirmar).performClick();
        // getNextStartedActivity consumes the intent the activity recorded when it called
        // startActivity.
        Intent seguinte = shadowOf(tela).getNextStartedActivity();
        assertEquals(actLogin.class.getName(), seguinte.getComponent().getClassName());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void usuarioESenhaDoCadastroConectam() throws Exception {
        // The user is typed with a capital letter and a trailing space and is still accepted.
        actLogin tela = conecta("Gerente ", "movi123");
        assertTrue(tela.isFinishing());
        assertTrue(new Aplicacao(tela, Geral.TModuloApp.Geral).Conectado());
    }

    @Test
    public void senhaErradaMostraMensagemDoServico() throws Exception {
        // A wrong password leaves the login screen open with the service's message in a dialog,
        // and no session.
        actLogin tela = conecta("gerente", "errada");
        assertFalse(tela.isFinishing());
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(aviso);
        assertEquals(ServidorWS.MENSAGEM_LOGIN_INVALIDO, ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertFalse(new Aplicacao(tela, Geral.TModuloApp.Geral).Conectado());
    }

    @Test
    public void usuarioVazioPedePreenchimento() {
        actLogin tela = Robolectric.buildActivity(actLogin.class).setup().get();
        ((EditText) tela.findViewById(R.id.layLoginedtSenha)).setText("movi123");
        tela.findViewById(R.id.layLoginbtnConectar).performClick();
        // With an empty user, the error shows on the login field itself.
        assertEquals("Preencha seu usuário", ((EditText) tela.findViewById(R.id.layLoginedtLogin)).getError().toString());
        // The overlay stays GONE, so no login call was started.
        assertEquals(View.GONE, tela.findViewById(R.id.layProgressOverlay).getVisibility());
    }

    /** Types the user and password, taps Conectar and waits for the login's answer on the screen. */
    private static actLogin conecta(String usuario, String senha) throws InterruptedException {
        // Each call builds a new login activity, so tests do not share field contents.
        actLogin tela = Robolectric.buildActivity(actLogin.class).setup().get();
        ((EditText) tela.findViewById(R.id.layLoginedtLogin)).setText(usuario);
        ((EditText) tela.findViewById(R.id.layLoginedtSenha)).setText(senha);
        tela.findViewById(R.id.layLoginbtnConectar).performClick();
        View progresso = tela.findViewById(R.id.layProgressOverlay);
        // Checks the overlay before each sleep, so the loop ends at once if it never showed.
        // Otherwise it waits up to 200 × 50 ms (about 10 s), idling the main looper so the login
        // result is handled.
        for (int i = 0; i < 200 && progresso.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The overlay must end GONE, not just INVISIBLE, or the test fails here.
        assertEquals(View.GONE, progresso.getVisibility());
        return tela;
    }
}
