/*
 * Robolectric tests that drive the vehicle follow-up sheet activity and the screens around it
 * (plate or chassis search, vehicle exclusion, a customer's vehicle list) against a local
 * web-service stub. The stub is started once for the class and shared by every test. Before each
 * test the app is pointed at the stub and logged in. A test opens an activity from Intent extras,
 * taps views through toca, and reads dialogs, toasts and popups through Robolectric shadows,
 * polling the main looper with espera until the screen settles. What the screen shows is then
 * checked against what the service stores, fetched again through a fresh Aplicacao in guardado.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import componentes.R;
import movi.admin.oficina.actBuscaFicha;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.veiculo.actExcluiVeiculo;
import movi.componentes.veiculo.actVeiculo;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vehicle follow-up sheet (jobs J24-J26, J38): search, sheet, history, checklists and a customer's vehicles. */
@RunWith(RobolectricTestRunner.class)
public class FichaSeguimentoTest {
    /**
     * Ordinals of the module enum, because the activities take TIPO_MODULO as an int extra and the
     * search test compares getIntExtra against them.
     */
    private static final int GERAL = Geral.TModuloApp.Geral.ordinal(), CONCESSIONARIA = Geral.TModuloApp.Concessionaria.ordinal();
    /**
     * Seventeen-character chassis strings that the service's data answers to; the plates, customer
     * codes and names asserted below belong to these vehicles.
     */
    private static final String ONIX = "9BGKS48U0LG100001", TRACKER = "9BGEA48A0MG100002", S10 = "9BGJB69R0NB100003",
            SPIN = "9BGKH69T0PB100004", MONTANA = "9BGTT08L0PB100005";
    /**
     * Shared by every test. It is set in iniciaServico before the first test and stopped in
     * paraServico after the last.
     */
    private static ServidorWS ws;

    @BeforeClass
    public static void iniciaServico() throws Exception {
        // Port argument 0; the address actually in use is read back through url() in conecta, so
        // no port is fixed in the test.
        ws = ServidorWS.inicia(0);
    }

    @AfterClass
    public static void paraServico() {
        ws.para();
    }

    @Before
    public void conecta() {
        // Runs before every test, so each one starts logged in as the manager;
        // semPermissaoNaoAlteraAFicha logs in again as another user on top of this.
        Iniciar.apontaServico(ws.url());
        entra("gerente", "movi123");
    }

    private static void entra(String usuario, String senha) {
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        // The password goes through CriptografaSenha before EfetuaLogin, and the assertion fails
        // the test at once if the login is refused.
        assertTrue(app.EfetuaLogin(usuario, app.ut.CriptografaSenha(senha), ""));
    }

    /** The sheet as the service keeps it, asked through a second Aplicacao. */
    private static Geral.TBuscaDadosChassiResultadoItem guardado(String chassi) {
        // A separate Aplicacao is built so the value comes from a new query to the service rather
        // than from anything the activity under test has on screen.
        Geral.TBuscaDadosChassiResultado res = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral)
                .BuscaDadosChassiDMS(chassi, "", false, "", false);
        // Shows the service's error text as the failure message when the query fails, before the
        // caller touches Dados.
        assertFalse(res.MensagemErro, res.Erro);
        return res.Dados;
    }

    /**
     * Polls up to 400 rounds, each draining the main looper and then sleeping 20 ms, so a check
     * gets about 8 s of sleep plus idle time before it fails with oQue. The sleep gives work off
     * the main thread time to finish, and the idle then runs whatever it posted back.
     */
    private static void espera(BooleanSupplier pronto, String oQue) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pronto.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError(oQue);
    }

    /** Lets the 1 s guard against double taps pass. */
    private static void avancaRelogio() {
        // Two seconds, more than the guard needs, so back-to-back toca calls never fall inside it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void toca(View v) {
        // The clock moves forward first, so a click that follows another one is not swallowed by
        // the double-tap guard.
        avancaRelogio();
        v.performClick();
        // Idling after the click runs the handlers the click posted before the caller inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the warning now showing, which is then closed. */
    private static String aviso() throws InterruptedException {
        // Waits instead of checking once, because the warning can come after a service call
        // returns.
        espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "nenhum aviso");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cast fails if the latest dialog is not an AlertDialog; the text is read from the
        // platform's standard message view.
        String texto = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // Dismissing matters: a later aviso or semAviso would otherwise see this same dialog still
        // showing.
        d.dismiss();
        return texto;
    }

    private static void semAviso() {
        // Checks only at this instant and does not wait, so it catches only a dialog that is
        // already up.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            throw new AssertionError("aviso inesperado: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    private static void toast(String esperado) throws InterruptedException {
        // Matches only the latest toast's text. An older toast with the same text would satisfy it
        // at once, which is why menuDaFoto resets the toasts after each wait.
        espera(() -> esperado.equals(ShadowToast.getTextOfLatestToast()), "sem a mensagem " + esperado + " (" + ShadowToast.getTextOfLatestToast() + ")");
    }

    private static PopupWindow popupNovo(PopupWindow anterior) throws InterruptedException {
        // A one-element array, so the lambda can hand the popup it found back to this method.
        PopupWindow[] p = new PopupWindow[1];
        espera(() -> {
            p[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Requiring a popup other than anterior keeps the previous box, which may still be the
            // latest one, from being returned before the new one shows.
            return p[0] != null && p[0] != anterior && p[0].isShowing();
        }, "o popup não abriu");
        return p[0];
    }

    /** Types into the InputBox2 that is open and confirms it. */
    private static void responde(PopupWindow box, String texto) {
        ((ExtendedInput) box.getContentView().findViewById(R.id.edit)).entry.setText(texto);
        // Goes through toca, so the confirm tap also waits out the double-tap guard and runs what
        // it posts. The box can be reused after a rejected answer, as the km and plate tests do.
        toca(box.getContentView().findViewById(R.id.btnConfirmar));
    }

    private static String texto(View raiz, int id) {
        // Throws if the id is missing under raiz or the view is not a TextView, so a wrong id
        // fails loudly rather than returning empty text.
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** Every text under v, in order. */
    private static List<String> textos(View v, List<String> achados) {
        // A TextView is skipped when it is not VISIBLE, yet its ViewGroup siblings are still
        // searched whatever their visibility. Button labels are collected too, since buttons are
        // TextViews.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) achados.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), achados);
        return achados;
    }

    /** The first view of the type under v, or null. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T primeiro(View v, Class<T> tipo) {
        // Pre-order, depth first: v itself is returned when it matches, before any child is looked
        // at.
        if (tipo.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T achado = primeiro(((ViewGroup) v).getChildAt(i), tipo);
                if (achado != null) return achado;
            }
        return null;
    }

    private static String diasAtras(int dias) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls back across months and years, so going past the first of a month
        // gives the right day of the month before.
        c.add(Calendar.DAY_OF_MONTH, -dias);
        // Same dd/MM/yyyy layout the screens print, which lets the expected date lines be built
        // relative to the day the test runs.
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    private static void mede(View v) {
        // RecyclerView and ViewPager create their item views only on layout, so getChildAt returns
        // null until a measure and layout pass like this one. The 720 by 1280 size just has to be
        // large enough to lay the items out.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
    }

    private static actFichaSeguimento abreFicha(int modulo, String extra, String valor) throws InterruptedException {
        // The extra is either CHASSI or PLACA, so the sheet can be opened by either key.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), actFichaSeguimento.class).putExtra("TIPO_MODULO", modulo).putExtra(extra, valor);
        // setup() takes the activity through create, start, resume and visible before the test
        // reads it.
        actFichaSeguimento tela = Robolectric.buildActivity(actFichaSeguimento.class, it).setup().get();
        ViewPager pager = tela.findViewById(R.id.visualizadorPaginas);
        // The pager's adapter is only set once the sheet has loaded, so its presence marks the end
        // of the load.
        espera(() -> pager.getAdapter() != null, "a ficha não carregou");
        mede(pager);
        return tela;
    }

    /** The sheet's page that holds the view idUnico (the pages: data, history, reviews, checklists). */
    private static View pagina(Activity tela, int idUnico) {
        ViewPager pager = tela.findViewById(R.id.visualizadorPaginas);
        // Only the pager's current child views are searched. The checklist test taps R.id.page3
        // before it looks that page up.
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i).findViewById(idUnico) != null) return pager.getChildAt(i);
        throw new AssertionError("página não encontrada");
    }

    /** The sheet's data page, once its operation and the reload that follows are done. */
    private static View dados(Activity tela) throws InterruptedException {
        View dados = pagina(tela, R.id.panelKm);
        // Both overlays must be hidden: the page's own progress overlay and the activity-wide
        // gridProgress. Waiting on only one could let a test read fields that are still reloading.
        espera(() -> dados.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE
                && tela.findViewById(R.id.gridProgress).getVisibility() != View.VISIBLE, "a operação não terminou");
        return dados;
    }

    private static ListView listaRevisoes(Activity tela) {
        return pagina(tela, R.id.listaPeriodicos).findViewById(R.id.listaPeriodicos);
    }

    /** The periodic reviews' rows as "description: status". */
    private static List<String> revisoes(Activity tela) {
        ListView lista = listaRevisoes(tela);
        List<String> linhas = new ArrayList<>();
        // The adapter is checked again on each round, so before the list loads the result is just
        // empty and an espera on contains keeps polling.
        for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so rows can be read
            // without measuring the ListView. A tap on such a row's button still reaches the
            // adapter's handler for that position.
            View linha = lista.getAdapter().getView(i, null, lista);
            linhas.add(texto(linha, R.id.lblDescricao) + ": " + texto(linha, R.id.lblStatus));
        }
        return linhas;
    }

    @Test
    public void buscaPorPlacaOuChassiAbreAFicha() throws Exception {
        actBuscaFicha tela = Robolectric.buildActivity(actBuscaFicha.class).setup().get();
        EditText busca = tela.findViewById(movi.admin.R.id.edtBusca);
        View buscar = tela.findViewById(movi.admin.R.id.btnBuscar);
        // An empty field gives the first warning, and three characters give the four-digit
        // warning, before any search runs.
        toca(buscar);
        assertEquals("Preencha o campo de pesquisa para continuar.", aviso());
        busca.setText("br2");
        toca(buscar);
        assertEquals("Informe ao menos 4 dígitos para continuar.", aviso());

        busca.setText("bra2");
        // The field upper-cases what is typed.
        assertEquals("BRA2", busca.getText().toString());
        // The keyboard's done action starts the same search as the button. Here one vehicle
        // matches, so the sheet opens directly.
        busca.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        ShadowActivity sombra = shadowOf(tela);
        espera(() -> sombra.peekNextStartedActivity() != null, "a ficha única não abriu");
        // getNextStartedActivity consumes the intent, so the null check after the next search sees
        // only activities started by that search.
        Intent ficha = sombra.getNextStartedActivity();
        assertEquals(actFichaSeguimento.class.getName(), ficha.getComponent().getClassName());
        assertEquals(TRACKER, ficha.getStringExtra("CHASSI"));
        assertEquals(GERAL, ficha.getIntExtra("TIPO_MODULO", -1));

        busca.setText("PB10000");
        toca(buscar);
        RecyclerView[] grade = new RecyclerView[1];
        espera(() -> (grade[0] = primeiro(tela.getWindow().getDecorView(), RecyclerView.class)) != null
                && grade[0].getAdapter() != null && grade[0].getAdapter().getItemCount() == 2, "a grade não mostrou os dois veículos");
        // Two matches show a grid instead of opening a sheet, so no activity must have started.
        assertNull(sombra.getNextStartedActivity());
        mede(grade[0]);
        // The tap on the second grid row opens that row's chassis, not the first one found.
        toca(grade[0].getChildAt(1));
        assertEquals(MONTANA, sombra.getNextStartedActivity().getStringExtra("CHASSI"));
    }

    @Test
    public void fichaMostraDadosFotosECondutores() throws Exception {
        View dados = dados(abreFicha(GERAL, "CHASSI", ONIX));
        assertEquals("Onix 1.0 LT", texto(dados, R.id.lblDesModelo));
        assertEquals("ABC1D23", texto(dados, R.id.lblPlaca));
        // The km is printed with a dot as thousands separator.
        assertEquals("42.000", texto(dados, R.id.lblKmAtual));
        assertEquals(ONIX, texto(dados, R.id.lblChassi));
        assertEquals("01234567890", texto(dados, R.id.lblRenavam));
        assertEquals("Flex", texto(dados, R.id.lblCombustivel));
        assertEquals("Paulo Ramos", texto(dados, R.id.lblNomeProprietario));
        assertEquals(View.VISIBLE, dados.findViewById(R.id.slCarouselFotos).getVisibility());
        // The unlock panel is hidden in the general module; the dealer-module test expects it
        // shown.
        assertEquals(View.GONE, dados.findViewById(R.id.slCadastroDesbloquear).getVisibility());
        ViewGroup contatos = dados.findViewById(R.id.slContatos);
        // Exactly one contact row, identified by the name among its texts.
        assertEquals(1, contatos.getChildCount());
        assertTrue(textos(contatos, new ArrayList<>()).contains("Mariana Lopes"));
        // Guards against an error dialog that appeared while the fields still loaded.
        semAviso();
    }

    @Test
    public void fichaDeVeiculoDesconhecidoAvisaEFecha() throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), actFichaSeguimento.class).putExtra("CHASSI", "9BGZZ99Z0ZZ999999");
        actFichaSeguimento tela = Robolectric.buildActivity(actFichaSeguimento.class, it).setup().get();
        espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "sem o aviso");
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Veículo não localizado.", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        // The unknown-chassis warning is up, but the activity stays open until its positive button
        // is pressed.
        assertFalse(tela.isFinishing());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
    }

    /** Taps the photo at pos in the sheet's carousel and the action sheet's button of that index; the action sheet. */
    private static PopupWindow menuDaFoto(actFichaSeguimento tela, int pos, int botao, PopupWindow anterior) throws InterruptedException {
        // Waits for the data page first, so the carousel is read only after any earlier photo
        // action has finished reloading the sheet.
        ViewPager fotos = dados(tela).findViewById(R.id.layFotosCarouselpager);
        mede(fotos);
        toca(fotos.getChildAt(pos));
        PopupWindow menu = popupNovo(anterior);
        // The action buttons carry Integer tags, and findViewWithTag compares with equals, so the
        // int index finds its button.
        toca(menu.getContentView().findViewWithTag(botao));
        toast("Operação realizada com sucesso");
        // Reset so the next call's toast wait is not satisfied by this toast.
        ShadowToast.reset();
        return menu;
    }

    @Test
    public void fotosDaFichaCapaVisibilidadeEExclusao() throws Exception {
        actFichaSeguimento tela = abreFicha(GERAL, "CHASSI", ONIX);
        // Three photos are stored before the test changes anything.
        assertEquals(3, guardado(ONIX).Fotos.length);
        // Button 1 on the second photo moves it to the front: the two captions change places in
        // the stored order.
        PopupWindow menu = menuDaFoto(tela, 1, 1, null);
        Geral.TBuscaDadosChassiResultadoItemFoto[] fotos = guardado(ONIX).Fotos;
        assertEquals("Traseira · Pública", fotos[0].Caption);
        assertEquals("Frente · Pública", fotos[1].Caption);

        // Button 3 on the first photo changes only its visibility part of the caption, from public
        // to private.
        menu = menuDaFoto(tela, 0, 3, menu);
        assertEquals("Traseira · Privada", guardado(ONIX).Fotos[0].Caption);

        // Button 0 deletes the first photo, leaving two, with the former second photo now first.
        menuDaFoto(tela, 0, 0, menu);
        fotos = guardado(ONIX).Fotos;
        assertEquals(2, fotos.length);
        assertEquals("Frente · Pública", fotos[0].Caption);
    }

    @Test
    public void fichaAbertaPelaPlacaMostraHistoricoEChecklists() throws Exception {
        actFichaSeguimento tela = abreFicha(GERAL, "PLACA", "ABC1D23");
        ViewGroup historico = pagina(tela, R.id.slHistorico).findViewById(R.id.slHistorico);
        // Stops waiting on either rows or a dialog, so that semAviso fails with the dialog's
        // message instead of a timeout.
        espera(() -> historico.getChildCount() > 0 || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()),
                "o histórico não carregou");
        semAviso();
        assertEquals(2, historico.getChildCount());
        // Newest service order first.
        assertEquals("OS 44980 · Revisão", texto(historico.getChildAt(0), R.id.lblTitulo));
        assertEquals("OS 43110 · Revisão", texto(historico.getChildAt(1), R.id.lblTitulo));
        View recente = historico.getChildAt(0);
        // The service's dates are relative to today (60 and 59 days back), so the expected line is
        // built with diasAtras.
        assertEquals("Aberta em " + diasAtras(60) + " · encerrada em " + diasAtras(59), texto(recente, R.id.lblData));
        assertEquals("38.500 km", texto(recente, R.id.lblKm));
        // Money is printed in Brazilian format, with a dot for thousands and a comma for cents.
        assertEquals("R$ 1.240,50", texto(recente, R.id.lblValor));
        assertTrue(texto(recente, R.id.lblServicos).contains("• Pastilhas de freio dianteiras"));

        // Brings the checklist page into the pager before it is looked up.
        toca(tela.findViewById(R.id.page3));
        RecyclerView lista = pagina(tela, R.id.listaChecklist).findViewById(R.id.listaChecklist);
        espera(() -> lista.getAdapter() != null, "os checklists não carregaram");
        assertEquals(1, lista.getAdapter().getItemCount());
        mede(lista);
        assertEquals("Checklist", texto(lista.getChildAt(0), R.id.lblTitulo));
        assertEquals("38.500 Km", texto(lista.getChildAt(0), R.id.lblKmAtual));
        toca(lista.getChildAt(0).findViewById(R.id.parent));
        Intent checkin = shadowOf(tela).getNextStartedActivity();
        assertEquals(actCheckin.class.getName(), checkin.getComponent().getClassName());
        // The checklist row opens actCheckin with its id as a long extra.
        assertEquals(8801L, checkin.getLongExtra("ID_CHECKIN", 0));
    }

    @Test
    public void kmAtualizadaFicaGuardadaEAsRevisoesAcompanham() throws Exception {
        actFichaSeguimento tela = abreFicha(GERAL, "CHASSI", TRACKER);
        // The 20.000 km maintenance row first reads Prevista while the stored km is 18500.
        espera(() -> revisoes(tela).contains("Revisão de 20.000 km: Prevista"), "as revisões não carregaram");
        View dados = dados(tela);
        toca(dados.findViewById(R.id.btnAtualizaKm));
        PopupWindow box = popupNovo(null);
        responde(box, "");
        // An empty answer is refused with the generic fill warning, and the same box stays open
        // for the next answer.
        assertEquals("Preencha os dados solicitados para continuar.", aviso());
        responde(box, "15000");
        // 15000 is below the current 18500, so it is refused and the stored km stays 18500.
        assertEquals("A quilometragem informada (15000 km) é menor que a atual (18500 km).", aviso());
        assertEquals(18500, guardado(TRACKER).KmAtual);

        toca(dados.findViewById(R.id.btnAtualizaKm));
        // popupNovo(box) makes sure a new km box is used, not the one already answered.
        responde(popupNovo(box), "21000");
        toast("Operação realizada com sucesso.");
        espera(() -> texto(dados, R.id.lblKmAtual).equals("21.000"), "a km não mudou na ficha");
        // A successful update also stamps today as the date of the last km update.
        assertEquals("Atualizado em " + diasAtras(0), texto(dados, R.id.lblUltimaAtualizacaoKm));
        assertEquals(21000, guardado(TRACKER).KmAtual);
        // Once the stored km (21000) has passed the row's 20000 mark, the row is expected to read
        // Pendente.
        espera(() -> revisoes(tela).contains("Revisão de 20.000 km: Pendente"), "as revisões não acompanharam a km");

        ListView lista = listaRevisoes(tela);
        int i = revisoes(tela).indexOf("Revisão de 20.000 km: Pendente");
        // The row's action button marks that maintenance as done, and the list reloads with it as
        // Realizada.
        toca(lista.getAdapter().getView(i, null, lista).findViewById(R.id.btnAcao));
        espera(() -> revisoes(tela).contains("Revisão de 20.000 km: Realizada"), "a revisão não foi marcada");
    }

    @Test
    public void placaCadastradaFicaGuardada() throws Exception {
        String chassi = "9BGEA48A0RG100098";
        // The vehicle is created through the service with a customer code and blank text fields,
        // so the sheet opens with no plate.
        assertTrue(new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral)
                .AtualizaFichaVeiculo("I", chassi, 1, 1, "Tracker LT", "", "", "", "", "", "", "", "", 9002, 2024, 2024));
        View dados = dados(abreFicha(GERAL, "CHASSI", chassi));
        TextView placa = dados.findViewById(R.id.lblPlaca);
        // A vehicle with no plate shows this prompt in place of the plate, and the prompt is the
        // tap target.
        assertEquals("CADASTRAR PLACA", placa.getText().toString());

        toca(placa);
        PopupWindow box = popupNovo(null);
        // Four characters are refused as incomplete, an empty answer with the generic fill
        // warning, and a plate already in use names the chassis that holds it.
        responde(box, "FIC1");
        assertEquals("Complete o campo para continuar.", aviso());
        responde(box, "");
        assertEquals("Preencha os dados solicitados para continuar.", aviso());
        responde(box, "ABC1D23");
        assertEquals("A placa ABC1D23 já pertence ao chassi " + ONIX + ".", aviso());

        toca(placa);
        // Lower-case input is accepted; the next lines expect it upper-cased both on screen and in
        // the service.
        responde(popupNovo(box), "fic1a23");
        toast("Operação realizada com sucesso.");
        espera(() -> placa.getText().toString().equals("FIC1A23"), "a placa não apareceu na ficha");
        assertEquals("FIC1A23", guardado(chassi).Placa);
    }

    @Test
    public void veiculoVendidoPerdeProprietarioECondutores() throws Exception {
        // The vehicle starts with owner code 9004.
        assertEquals(9004, guardado(SPIN).Cliente);
        actFichaSeguimento tela = abreFicha(GERAL, "CHASSI", SPIN);
        View dados = dados(tela);
        toca(dados.findViewById(R.id.btnVeiculoVendido));
        PopupWindow pergunta = popupNovo(null);
        // The sold button first asks for confirmation in a popup, and nothing changes before it is
        // confirmed.
        assertTrue(textos(pergunta.getContentView(), new ArrayList<>()).contains("Confirma a alteração do proprietário?"));
        toca(pergunta.getContentView().findViewById(R.id.btnConfirmar));
        toast("Operação realizada com sucesso.");
        espera(() -> texto(dados, R.id.lblNomeProprietario).equals("Não informado"), "o proprietário continuou na ficha");

        Geral.TBuscaDadosChassiResultadoItem d = guardado(SPIN);
        // Selling clears the owner code to 0 and leaves no customer whose Origem is "U".
        assertEquals(0, d.Cliente);
        for (Geral.TCliente c : d.Clientes) assertNotEquals("U", c.Origem);

        toca(dados(tela).findViewById(R.id.btnVeiculoVendido));
        toca(popupNovo(pergunta).getContentView().findViewById(R.id.btnConfirmar));
        // A second sale finds no owner and is refused. The overlay is hidden again after the
        // failure, so the sheet is not left blocked.
        assertEquals("O veículo não tem proprietário.", aviso());
        assertEquals(View.GONE, dados.findViewById(R.id.layProgressOverlay).getVisibility());
    }

    /** Opens the conductor search of the sheet, searches the text and picks the only customer found. */
    private static void escolheCondutor(Activity tela, View dados, String texto) throws InterruptedException {
        toca(dados.findViewById(R.id.slImageAdd));
        ViewGroup pai = tela.findViewById(R.id.gridParent);
        // The customer search view is added as the last child of gridParent, so the newest child
        // is taken.
        View busca = pai.getChildAt(pai.getChildCount() - 1);
        ((EditText) busca.findViewById(R.id.edtBusca)).setText(texto);
        toca(busca.findViewById(R.id.btnBuscar));
        ViewGroup clientes = busca.findViewById(R.id.slClientes);
        // Exactly one result must appear; a search that matches several customers would time out
        // here.
        espera(() -> clientes.getChildCount() == 1, "o cliente não foi encontrado");
        toca(clientes.getChildAt(0).findViewById(R.id.slCliente));
    }

    @Test
    public void condutorIncluidoFicaNaFicha() throws Exception {
        actFichaSeguimento tela = abreFicha(GERAL, "CHASSI", MONTANA);
        View dados = dados(tela);
        ViewGroup contatos = dados.findViewById(R.id.slContatos);
        // This vehicle starts with no contacts.
        assertEquals(0, contatos.getChildCount());

        escolheCondutor(tela, dados, "Paulo");
        // The owner cannot be added as a conductor.
        assertEquals("Paulo Ramos é o proprietário do veículo.", aviso());
        escolheCondutor(tela, dados, "Ana Costa");
        toast("Operação realizada com sucesso.");
        espera(() -> contatos.getChildCount() == 1, "o condutor não apareceu na ficha");
        assertTrue(textos(contatos, new ArrayList<>()).contains("Ana Costa"));

        boolean condutor = false;
        // The new conductor is stored with Origem "U" and customer code 9002.
        for (Geral.TCliente c : guardado(MONTANA).Clientes) condutor |= "U".equals(c.Origem) && c.CodigoCliente == 9002;
        assertTrue(condutor);
    }

    @Test
    public void manutencaoDaFichaGuardaOsDados() throws Exception {
        actFichaSeguimento tela = abreFicha(GERAL, "CHASSI", TRACKER);
        View dados = dados(tela);
        // Tapping the model opens the edit form inside the same activity, so its fields are found
        // on tela.
        toca(dados.findViewById(R.id.slModelo));
        ExtendedInput modelo = tela.findViewById(R.id.edtModelo);
        // Waits for the form to be filled from the sheet before it is edited.
        espera(() -> "Tracker Premier".equals(modelo.getText()), "a manutenção não carregou a ficha");
        assertEquals("BRA2E19", ((ExtendedInput) tela.findViewById(R.id.edtPlaca)).getText());

        modelo.setText("");
        toca(tela.findViewById(R.id.btnSalvar));
        // An empty model is refused before anything is saved.
        assertEquals("Preencha os dados solicitados para continuar.", aviso());
        modelo.setText("Tracker Premier");
        ExtendedInput venda = tela.findViewById(R.id.edtData1Venda);
        assertEquals(diasAtras(700), venda.getText());
        // A two-digit year is refused, and the message quotes the date as typed.
        venda.setText("01/02/20");
        toca(tela.findViewById(R.id.btnSalvar));
        assertEquals("Data da primeira venda inválida: 01/02/20", aviso());
        // The valid date is restored, so only the colour differs from the stored sheet when it is
        // saved.
        venda.setText(diasAtras(700));
        ((ExtendedInput) tela.findViewById(R.id.edtCor)).setText("Branco Summit");
        toca(tela.findViewById(R.id.btnSalvar));
        toast("Ficha gravada com sucesso.");
        espera(() -> texto(dados, R.id.lblDesCor).equals("Branco Summit"), "a cor não mudou na ficha");
        assertEquals("Branco Summit", guardado(TRACKER).DesCor);
        // The plate stays as it was after a save that changed only the colour.
        assertEquals("BRA2E19", guardado(TRACKER).Placa);
    }

    @Test
    public void semPermissaoNaoAlteraAFicha() throws Exception {
        // Replaces the manager login from conecta for this test only.
        entra("vendedor", "venda456");
        actFichaSeguimento tela = abreFicha(GERAL, "CHASSI", ONIX);
        View dados = dados(tela);
        toca(dados.findViewById(R.id.btnVeiculoVendido));
        // The sold action, the edit form and the photo panel each refuse with a permission
        // warning, and nothing is sent.
        assertEquals("Usuário não possui permissão para esta operação.", aviso());
        toca(dados.findViewById(R.id.slModelo));
        assertEquals("Usuário não possui permissão para esta operação.", aviso());
        toca(dados.findViewById(R.id.panelAddImagem));
        assertEquals("Usuário não possui permissão para editar as fotos da ficha.", aviso());

        espera(() -> !revisoes(tela).isEmpty(), "as revisões não carregaram");
        ListView lista = listaRevisoes(tela);
        // Without permission the maintenance row's action button is GONE, and the owner code stays
        // 9001.
        assertEquals(View.GONE, lista.getAdapter().getView(0, null, lista).findViewById(R.id.btnAcao).getVisibility());
        assertEquals(9001, guardado(ONIX).Cliente);
    }

    @Test
    public void clienteExcluiVeiculoIndicandoONovoProprietario() throws Exception {
        actFichaSeguimento ficha = abreFicha(CONCESSIONARIA, "CHASSI", S10);
        View dados = dados(ficha);
        // In the dealer module the chassis is masked to its last two characters.
        assertEquals("***************03", texto(dados, R.id.lblChassi));
        assertEquals(View.VISIBLE, dados.findViewById(R.id.slCadastroDesbloquear).getVisibility());
        assertEquals(View.GONE, dados.findViewById(R.id.slEditarFicha).getVisibility());
        toca(dados.findViewById(R.id.slCadastroDesbloquear));
        // The masked text is unchanged after the unlock tap.
        assertEquals("***************03", texto(dados, R.id.lblChassi));

        // In this module the sold button starts actExcluiVeiculo for a result, with request code
        // 1017, instead of editing the sheet itself.
        toca(dados.findViewById(R.id.btnVeiculoVendido));
        ShadowActivity.IntentForResult pedido = shadowOf(ficha).getNextStartedActivityForResult();
        assertEquals(1017, pedido.requestCode);
        assertEquals(actExcluiVeiculo.class.getName(), pedido.intent.getComponent().getClassName());

        // The dealer lets the customer name the new owner (the stand-in's login leaves it off).
        Aplicacao config = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Concessionaria);
        config.Configuracoes.PermiteIndicarCliente = true;
        // Saved before the exclusion screen is built on the next line.
        config.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        actExcluiVeiculo tela = Robolectric.buildActivity(actExcluiVeiculo.class, pedido.intent).setup().get();
        assertEquals("S10 LTZ", texto(tela.getWindow().getDecorView(), R.id.layExcluiVeiculolblModelo));
        assertEquals("CDE3F45", texto(tela.getWindow().getDecorView(), R.id.layExcluiVeiculolblPlaca));
        ExtendedInput nome = tela.findViewById(R.id.edtNome), celular = tela.findViewById(R.id.edtCelular);
        // Raw digits typed into the entry come back from getText formatted with the area code and
        // a hyphen.
        celular.entry.setText("41999990000");
        assertEquals("(41) 99999-0000", celular.getText());
        toca(tela.findViewById(R.id.layExcluiVeiculobtnExcluir));
        assertEquals("Preencha o nome do proprietário para continuar.", aviso());
        // A missing owner name is refused before the service is asked, so the owner code stays
        // 9003.
        assertEquals(9003, guardado(S10).Cliente);

        nome.setText("Rafael Souza");
        toca(tela.findViewById(R.id.layExcluiVeiculobtnExcluir));
        // On success the screen finishes by itself, with RESULT_OK.
        espera(tela::isFinishing, "a exclusão não terminou");
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        Geral.TBuscaDadosChassiResultadoItem d = guardado(S10);
        assertEquals(0, d.Cliente);
        // The stored owner name is the typed name followed by the formatted phone.
        assertEquals("Rafael Souza (41) 99999-0000", d.NomeProprietario);

        // A second screen built from the same intent now finds the vehicle no longer tied to this
        // customer. It shows the warning, stays open, and hides its overlay again.
        actExcluiVeiculo outra = Robolectric.buildActivity(actExcluiVeiculo.class, pedido.intent).setup().get();
        toca(outra.findViewById(R.id.layExcluiVeiculobtnExcluir));
        assertEquals("O veículo não pertence a este cliente.", aviso());
        assertFalse(outra.isFinishing());
        assertEquals(View.GONE, outra.findViewById(R.id.layProgressOverlay).getVisibility());

        // Feeding RESULT_OK back to the sheet makes it show the success dialog; pressing OK then
        // closes the sheet with RESULT_OK too.
        shadowOf(ficha).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent());
        espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "sem a confirmação");
        AlertDialog ok = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Veículo excluído com sucesso.", ((TextView) ok.findViewById(android.R.id.message)).getText().toString());
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ficha.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ficha).getResultCode());
    }

    @Test
    public void veiculosDoClienteAbremAFichaEIncluemVeiculo() throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), actVeiculo.class)
                .putExtra("TIPO_MODULO", GERAL).putExtra("ID_CLIENTE_DMS", 9001L).putExtra("ID_EMPRESA_GRUPO", 1);
        actVeiculo tela = Robolectric.buildActivity(actVeiculo.class, it).setup().get();
        RecyclerView lista = tela.findViewById(R.id.listaVeiculos);
        espera(() -> lista.getAdapter() != null && tela.findViewById(R.id.layProgressOverlay).getVisibility() != View.VISIBLE, "a lista não carregou");
        assertEquals(2, lista.getAdapter().getItemCount());
        // The title carries the vehicle count.
        assertTrue(textos(tela.getWindow().getDecorView(), new ArrayList<>()).contains("Veículos do Cliente (2)"));
        mede(lista);
        assertEquals("Onix 1.0 LT", texto(lista.getChildAt(0), R.id.lblModelo));
        assertEquals("Montana LT", texto(lista.getChildAt(1), R.id.lblModelo));
        toca(lista.getChildAt(0).findViewById(R.id.parent));
        ShadowActivity.IntentForResult ficha = shadowOf(tela).getNextStartedActivityForResult();
        // A vehicle row opens its sheet for a result, with request code 1021.
        assertEquals(1021, ficha.requestCode);
        assertEquals(ONIX, ficha.intent.getStringExtra("CHASSI"));

        toca(tela.findViewById(R.id.slAddVeiculo));
        ExtendedInput chassi = tela.findViewById(R.id.edtChassi);
        // The add tap shows the new-vehicle form in the same activity.
        assertEquals(View.VISIBLE, chassi.getVisibility());
        chassi.setText("9BGKS48U0RG100099");
        ((ExtendedInput) tela.findViewById(R.id.edtAnoFabricacao)).setText("2024");
        ((ExtendedInput) tela.findViewById(R.id.edtAnoModelo)).setText("2024");
        toca(tela.findViewById(R.id.btnSalvar));
        // Chassis and years alone are not enough; the save is refused until a model is given.
        assertEquals("Preencha os dados solicitados para continuar.", aviso());
        ((ExtendedInput) tela.findViewById(R.id.edtModelo)).setText("Onix Plus");
        toca(tela.findViewById(R.id.btnSalvar));
        toast("Ficha gravada com sucesso.");
        // After the save the new vehicle's sheet is started for a result, and the service stores
        // it under the listed customer 9001.
        espera(() -> shadowOf(tela).peekNextStartedActivityForResult() != null, "a ficha nova não abriu");
        assertEquals("9BGKS48U0RG100099", shadowOf(tela).getNextStartedActivityForResult().intent.getStringExtra("CHASSI"));
        assertEquals("Onix Plus", guardado("9BGKS48U0RG100099").DesModelo);
        assertEquals(9001, guardado("9BGKS48U0RG100099").Cliente);
    }
}
