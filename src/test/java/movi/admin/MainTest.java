package movi.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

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

/** The home screen (job J3): welcome first without a session; after login each tile opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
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
        Iniciar.apontaServico(ws.url());
    }

    private static void espera(int vezes) throws InterruptedException {
        for (int i = 0; i < vezes; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void semSessaoAbreBoasVindas() {
        actMain tela = Robolectric.buildActivity(actMain.class).setup().get();
        Intent seguinte = shadowOf(tela).getNextStartedActivity();
        assertEquals(actWelcome.class.getName(), seguinte.getComponent().getClassName());
    }

    @Test
    public void cadaBlocoAbreSuaTela() throws Exception {
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        assertTrue(app.EfetuaLogin("gerente", app.ut.CriptografaSenha("movi123"), ""));
        actMain tela = Robolectric.buildActivity(actMain.class).setup().get();
        espera(20);
        int abertos = 0;
        for (int id : TILES) {
            View bloco = tela.findViewById(id);
            if (bloco.getVisibility() != View.VISIBLE) continue;
            while (shadowOf(tela).getNextStartedActivity() != null) ;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            PopupWindow antes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            bloco.performClick();
            Intent seguinte = null;
            for (int i = 0; i < 100 && seguinte == null; i++) {
                espera(1);
                seguinte = shadowOf(tela).getNextStartedActivity();
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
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
            Class<? extends Activity> classe = Class.forName(seguinte.getComponent().getClassName()).asSubclass(Activity.class);
            Activity aberta = Robolectric.buildActivity(classe, seguinte).setup().get();
            espera(25);
            assertFalse(tela.getResources().getResourceEntryName(id) + " fechou ao abrir", aberta.isDestroyed());
            abertos++;
        }
        assertEquals(15, abertos);
    }
}
