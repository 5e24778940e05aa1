/*
 * Robolectric tests that start a local web service once for the class, log the manager in before
 * each test, and then drive the statistics dashboard, its drill-down list and the proposals screen
 * through real taps and popups. Each waiting helper polls in 20 ms rounds, up to 200 rounds (about
 * four seconds), until a progress overlay hides, an activity is started, a popup shows or a new
 * dialog appears, and otherwise fails with an AssertionError. Charts are read back from the
 * TextViews of their GridLayout, so the assertions rely on each chart laying out its title and
 * then name and total pairs. Within a test, later steps reuse the same dashboard or the same
 * edited local database, so the steps must run in their written order.
 */
package movi.admin.gerencial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridLayout;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import movi.admin.R;
import movi.admin.actMain;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.bdconcessionaria.DataBase;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics dashboard, its drill-down and the proposals screen (jobs J9-J11) against the web service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EstatisticaTest {
    /**
     * One server for every test of the class, started in iniciaServico and stopped in paraServico,
     * so all tests see the same data.
     */
    private static ServidorWS ws;
    /**
     * Session of the manager, rebuilt before each test; semLojaOuSemSessaoAvisa also uses it to
     * clear the login and to reach the local database.
     */
    private Aplicacao app;

    @BeforeClass
    public static void iniciaServico() throws Exception {
        ws = ServidorWS.inicia(0);
    }

    @AfterClass
    public static void paraServico() {
        ws.para();
    }

    @Before
    public void conecta() {
        // The service address is set first so that the login below reaches this class's server.
        Iniciar.apontaServico(ws.url());
        app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // The password is hashed with the app's own utility, in the form EfetuaLogin receives it;
        // a refused login stops the test here rather than in a later screen.
        assertTrue(app.EfetuaLogin("gerente", app.ut.CriptografaSenha("movi123"), ""));
    }

    /**
     * Each round sleeps 20 ms so worker threads can progress, then drains the main looper so the
     * UI updates they posted are applied.
     */
    private static void esperaFimDaOperacao(Activity tela) throws InterruptedException {
        View progresso = tela.findViewById(R.id.layProgressOverlay);
        for (int i = 0; i < 200; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // An overlay that was never shown also counts as finished, so in that case this
            // returns after the first round.
            if (progresso.getVisibility() != View.VISIBLE) return;
        }
        throw new AssertionError("a operação não terminou");
    }

    private static actEstatistica abreEstatistica() throws InterruptedException {
        // setup() takes the activity through create, start and resume, where it starts loading, so
        // the wait comes right after.
        actEstatistica tela = Robolectric.buildActivity(actEstatistica.class).setup().get();
        esperaFimDaOperacao(tela);
        return tela;
    }

    /** The chart's bars as "category=total", in their order (the chart's title comes first, then name and total of each bar). */
    private static List<String> barras(Activity tela, int grafico) {
        GridLayout g = tela.findViewById(grafico);
        List<String> textos = new ArrayList<>();
        // Child 0 is skipped as the title, and non-TextView children such as the bars themselves
        // are ignored.
        for (int i = 1; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof TextView) textos.add(((TextView) g.getChildAt(i)).getText().toString());
        List<String> barras = new ArrayList<>();
        // Texts are paired name then total: texts [Hoje, 1, Ontem, 0] give Hoje=1 and Ontem=0; a
        // trailing unpaired text is dropped by the i + 1 bound.
        for (int i = 0; i + 1 < textos.size(); i += 2) barras.add(textos.get(i) + "=" + textos.get(i + 1));
        return barras;
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Taps the bar of that category, as the user does on the row over it. */
    private static void tocaBarra(Activity tela, int grafico, String categoria) {
        List<String> barras = barras(tela, grafico);
        int indice = -1;
        // The "=" suffix keeps a category from matching a longer name that starts with it; if two
        // bars match, the last index wins.
        for (int i = 0; i < barras.size(); i++) if (barras.get(i).startsWith(categoria + "=")) indice = i;
        assertTrue("sem a barra " + categoria, indice >= 0);
        GridLayout g = tela.findViewById(grafico);
        // Advances the clock two seconds so this tap is not ignored as too soon after an earlier
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Bars are found by an Integer tag equal to their position; a child without a tag compares
        // unequal, so only the tagged view for that position is clicked.
        for (int i = 0; i < g.getChildCount(); i++)
            if (Integer.valueOf(indice).equals(g.getChildAt(i).getTag())) g.getChildAt(i).performClick();
    }

    /**
     * getNextStartedActivity also removes the Intent from the shadow's queue, so each started
     * Intent is returned only once.
     */
    private static Intent proximaTela(Activity tela) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent seguinte = shadowOf(tela).getNextStartedActivity();
            if (seguinte != null) return seguinte;
        }
        throw new AssertionError("nenhuma tela abriu");
    }

    /**
     * Popups are tracked on the application, not the activity; the check runs before sleeping, so
     * a popup already showing is returned at once.
     */
    private static PopupWindow esperaPopup() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (p != null && p.isShowing()) return p;
            Thread.sleep(20);
        }
        throw new AssertionError("o popup não abriu");
    }

    /** The text of the warning shown after the one given. */
    private static String aviso(Dialog anterior) throws InterruptedException {
        // Keeps waiting while there is no dialog or the latest is still the given one; passing
        // null accepts any dialog.
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog() == anterior); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message is read from the platform's android.R.id.message view, which only an
        // AlertDialog is checked to have.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("nenhum aviso", aviso != null && aviso != anterior);
        return ((TextView) aviso.findViewById(android.R.id.message)).getText().toString();
    }

    /** The drill-down's rows: name of each customer. */
    private static List<String> clientes(actEstatisticaDetalhe detalhe) {
        // RecyclerView creates no rows until measured and laid out, so it is forced into a 720 x
        // 2560 px frame; only rows fitting that height are returned.
        RecyclerView lista = detalhe.findViewById(R.id.layEstatisticaDetalherecycler);
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 2560);
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++)
            nomes.add(((TextView) lista.getChildAt(i).findViewById(R.id.layEstatisticaDetalheItemtexto2)).getText().toString());
        return nomes;
    }

    @Test
    public void graficosSeguemAsLojasEscolhidas() throws Exception {
        actEstatistica tela = abreEstatistica();
        assertEquals("1.1", texto(tela, R.id.lblLoja));
        assertEquals("Hoje=1", barras(tela, R.id.layEstatisticagridGraficoInstalacoes).get(0));
        assertEquals("Hoje=1", barras(tela, R.id.gridGraficoNovoAcesso).get(0));
        assertEquals(Arrays.asList("Aplicativo=0", "Site=1", "Telefone=0", "WhatsApp=1"), barras(tela, R.id.layEstatisticagridGraficoHoje));
        assertEquals(Arrays.asList("Executivo=1", "Família=1", "Jovem=1"), barras(tela, R.id.layEstatisticagridGraficoCategorias));
        List<String> acessos = barras(tela, R.id.layEstatisticagridGraficoAcessos);
        assertEquals("Hoje=2", acessos.get(0));
        assertEquals("Últimos 30 Dias=3", acessos.get(2));
        assertEquals(Arrays.asList("5 Estrelas=2", "4 Estrelas=2", "3 Estrelas=0", "2 Estrelas=0", "1 Estrela=1"),
                barras(tela, R.id.layEstatisticagridGraficoLeadAvalia));
        // With one store, 3 of the 6 customers belong to it, giving 3 (50.0%); after both stores
        // are chosen the same total gives 6 (100.0%).
        assertEquals("6", texto(tela, R.id.layEstatisticalblTotalClientes));
        assertEquals("3 (50.0%)", texto(tela, R.id.layEstatisticalblMinhaLoja));

        // Both stores: the picker adds Loja Norte to Loja Centro.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tela.findViewById(R.id.pnlLoja).performClick();
        View seletor = esperaPopup().getContentView();
        // btnTodos ticks every store in the picker and btnOk applies the choice and reloads the
        // charts, hence the overlay wait that follows.
        seletor.findViewById(componentes.R.id.btnTodos).performClick();
        seletor.findViewById(componentes.R.id.btnOk).performClick();
        esperaFimDaOperacao(tela);
        assertEquals("1.1,1.2", texto(tela, R.id.lblLoja));
        assertEquals(Arrays.asList("Aplicativo=0", "Site=1", "Telefone=1", "WhatsApp=1"), barras(tela, R.id.layEstatisticagridGraficoHoje));
        assertEquals(Arrays.asList("Executivo=2", "Família=2", "Jovem=2"), barras(tela, R.id.layEstatisticagridGraficoCategorias));
        assertEquals("Últimos 30 Dias=5", barras(tela, R.id.layEstatisticagridGraficoAcessos).get(2));
        assertEquals("6", texto(tela, R.id.layEstatisticalblTotalClientes));
        assertEquals("6 (100.0%)", texto(tela, R.id.layEstatisticalblMinhaLoja));

        // The choice is kept for the next opening.
        assertEquals("1.1,1.2", texto(abreEstatistica(), R.id.lblLoja));
    }

    @Test
    public void mergulhoAbreOsClientesDaBarra() throws Exception {
        actEstatistica tela = abreEstatistica();
        // The tap only sends an Intent; the test builds the drill-down itself from it, since
        // Robolectric does not launch it.
        tocaBarra(tela, R.id.layEstatisticagridGraficoAcessos, "Hoje");
        Intent detalhe = proximaTela(tela);
        assertEquals(actEstatisticaDetalhe.class.getName(), detalhe.getComponent().getClassName());
        actEstatisticaDetalhe lista = Robolectric.buildActivity(actEstatisticaDetalhe.class, detalhe).setup().get();
        // Quantidade 2 matches the Hoje=2 bar of the access chart.
        assertEquals("Quantidade 2", texto(lista, R.id.layEstatisticaDetalhelblQuantidade));
        assertEquals(Arrays.asList("Ana Costa", "Lucas Ferreira"), clientes(lista));

        // The same dashboard is reused; proximaTela returns only this tap's Intent because the
        // previous one was already taken from the queue.
        tocaBarra(tela, R.id.layEstatisticagridGraficoCategorias, "Jovem");
        actEstatisticaDetalhe jovens = Robolectric.buildActivity(actEstatisticaDetalhe.class, proximaTela(tela)).setup().get();
        assertEquals(Arrays.asList("Lucas Ferreira"), clientes(jovens));

        // A lead chart opens the leads behind the bar by itself.
        tocaBarra(tela, R.id.layEstatisticagridGraficoHoje, "WhatsApp");
        Intent whats = proximaTela(tela);
        // A lead drill-down carries the tapped category as its TITULO extra.
        assertEquals("WhatsApp", whats.getStringExtra("TITULO"));
        actEstatisticaDetalhe leads = Robolectric.buildActivity(actEstatisticaDetalhe.class, whats).setup().get();
        assertEquals(Arrays.asList("Paulo Ramos"), clientes(leads));

        // A customer of the list opens the profile.
        RecyclerView linhas = leads.findViewById(R.id.layEstatisticaDetalherecycler);
        linhas.getChildAt(0).findViewById(R.id.layEstatisticaDetalheItemParent).performClick();
        Intent perfil = shadowOf(leads).getNextStartedActivity();
        assertEquals(actPerfilCliente.class.getName(), perfil.getComponent().getClassName());
        // The profile receives the customer through the ID_CLIENTE extra.
        assertEquals(501L, perfil.getLongExtra("ID_CLIENTE", 0));

        // Without the profile permission the list refuses (code 82).
        Aplicacao vendedor = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        assertTrue(vendedor.EfetuaLogin("vendedor", vendedor.ut.CriptografaSenha("venda456"), ""));
        actEstatisticaDetalhe semPermissao = Robolectric.buildActivity(actEstatisticaDetalhe.class, whats).setup().get();
        // Called only so the list is laid out and its first row exists to be clicked.
        clientes(semPermissao);
        ((RecyclerView) semPermissao.findViewById(R.id.layEstatisticaDetalherecycler)).getChildAt(0)
                .findViewById(R.id.layEstatisticaDetalheItemParent).performClick();
        assertEquals("Função para visualizar perfil do cliente não liberada.\n- Código Admin: 82", aviso(null));
    }

    @Test
    public void barrasSemMergulho() throws Exception {
        actEstatistica tela = abreEstatistica();
        // This bar has total 0, as the first test shows, so there is nothing to open.
        tocaBarra(tela, R.id.layEstatisticagridGraficoLeadAvalia, "3 Estrelas");
        assertEquals("Não existem dados para mergulho.", aviso(null));
        // Kept so the next aviso waits for a different dialog instead of returning this one again.
        Dialog vazia = ShadowDialog.getLatestDialog();
        tocaBarra(tela, R.id.gridGraficoSemCadastro, "Hoje");
        assertEquals("Esta coluna não permite mergulho.", aviso(vazia));
    }

    @Test
    public void semLojaOuSemSessaoAvisa() throws Exception {
        // With the login cleared, the server rejects the session on the next opening.
        app.LimpaLogin();
        abreEstatistica();
        assertEquals(ServidorWS.MENSAGEM_SESSAO_INVALIDA, aviso(null));
        Dialog semSessao = ShadowDialog.getLatestDialog();

        // A user whose stores are all hidden from the customers.
        DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase()
                .execSQL("update GER_EMPRESA set VISIVEL_CLIENTE = 0");
        // The login is still cleared; this opening stops on the empty store list, a different
        // warning that aviso tells apart by receiving semSessao.
        abreEstatistica();
        assertEquals("Nenhuma loja liberada para consulta.", aviso(semSessao));
    }

    @Test
    public void lojaEscolhidaQueDeixaDeSerLiberadaVoltaParaAPrimeira() throws Exception {
        actEstatistica tela = abreEstatistica();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The picker's check boxes are tagged with the store codes; unticking 1.1 and ticking 1.2
        // below leaves only the second store.
        tela.findViewById(R.id.pnlLoja).performClick();
        View seletor = esperaPopup().getContentView();
        ((CompoundButton) seletor.findViewWithTag("1.1")).setChecked(false);
        ((CompoundButton) seletor.findViewWithTag("1.2")).setChecked(true);
        seletor.findViewById(componentes.R.id.btnOk).performClick();
        esperaFimDaOperacao(tela);
        assertEquals("1.2", texto(tela, R.id.lblLoja));
        // The second store alone holds Telefone=1, the one lead that joining both stores added in
        // the first test.
        assertEquals(Arrays.asList("Aplicativo=0", "Site=0", "Telefone=1", "WhatsApp=0"), barras(tela, R.id.layEstatisticagridGraficoHoje));

        // At the next login Loja Norte is no longer shown to the customers.
        DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase()
                .execSQL("update GER_EMPRESA set VISIVEL_CLIENTE = 0 where ID = 2");
        // With ID 2 hidden the saved choice no longer matches a released store, so the screen
        // falls back to 1.1 and its one-store category counts.
        actEstatistica outra = abreEstatistica();
        assertEquals("1.1", texto(outra, R.id.lblLoja));
        assertEquals(Arrays.asList("Executivo=1", "Família=1", "Jovem=1"), barras(outra, R.id.layEstatisticagridGraficoCategorias));
    }

    @Test
    public void propostasAbreDaTelaInicial() throws Exception {
        actMain inicio = Robolectric.buildActivity(actMain.class).setup().get();
        // Twenty rounds of 20 ms let the start screen finish its own loading before its queued
        // Intents are drained.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(inicio).getNextStartedActivity() != null) ;
        // The started-Intent queue was just emptied, so proximaTela can only return the Intent
        // sent by the Propostas tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        inicio.findViewById(R.id.slPropostas).performClick();
        Intent propostas = proximaTela(inicio);
        assertEquals(actPropostas.class.getName(), propostas.getComponent().getClassName());
        actPropostas tela = Robolectric.buildActivity(actPropostas.class, propostas).setup().get();
        assertEquals("Propostas", texto(tela, R.id.layPanelTopotxtTitulo));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The top panel acts as the back control: the tap finishes the screen, seen through
        // isFinishing.
        tela.findViewById(R.id.pnlTopo).performClick();
        assertTrue(tela.isFinishing());
    }
}
