/*
 * Runs Robolectric tests of the delivery agenda: the actAgendaEntrega dashboard, the
 * actListaEntrega list, and the actAgendaEntregaDetalhe detail with its popups. Each test logs in
 * with entra, opens a screen, taps with toca past the click guard, and waits with espera, which
 * polls a condition. Writes are checked on screen and also by reading the negotiation back through
 * noServico. popupNovo finds popups through the application shadow's latest popup window, waiting
 * for one other than the popup already open.
 */
package movi.admin.entrega;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import movi.admin.R;
import movi.admin.gerencial.actSelecaoUsuario;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.inicializacao;
import movi.componentes.objetos.actSelRegistro;
import movi.componentes.objetos.cxGridForm;
import movi.host.Iniciar;
import movi.stubs.ws.ServidorWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The delivery agenda (jobs J12-J16): dashboard, list, detail, movements and scheduling against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AgendaEntregaTest {
    /**
     * The warning every write button must show to a user without permission.
     */
    private static final String SEM_PERMISSAO = "Usuário não possui permissão para esta operação.";
    // One stand-in for the class: each test that writes has its own negotiation (7006 financial,
    // 7001 schedule, 7010 location, 7008 plate and unschedule), and the dashboard counts only what
    // those writes leave as it was.
    private static ServidorWS ws;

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
        // Each test points the app at the class's service before logging in.
        Iniciar.apontaServico(ws.url());
    }

    // ---------------------------------------------------------------- helpers

    private static void entra(String usuario, String senha) {
        // Login goes through Aplicacao directly, so screens open with a session; calling it again
        // switches the user.
        Aplicacao app = new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral);
        assertTrue(app.EfetuaLogin(usuario, app.ut.CriptografaSenha(senha), ""));
    }

    private static void espera(BooleanSupplier pronto, String oque) throws InterruptedException {
        // The main looper is drained before each check, so a condition set by a posted runnable is
        // seen. After 250 tries, about 5 s of sleep, it fails with oque as the message.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pronto.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError(oque);
    }

    /** Waits for the screen's progress overlay to go. */
    private static void esperaCarregar(Activity tela) throws InterruptedException {
        View progresso = tela.findViewById(R.id.layProgressOverlay);
        // Any state but VISIBLE counts as done, so both GONE and INVISIBLE end the wait.
        espera(() -> progresso.getVisibility() != View.VISIBLE, "a operação não terminou");
    }

    /** A tap, past the 1 s double-tap guard. */
    private static void toca(View v) {
        // Moving the clock two seconds first keeps consecutive taps from being dropped by the
        // guard. The idle afterwards runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow popupNovo(PopupWindow anterior) throws InterruptedException {
        // A one-element array lets the lambda hand back the popup it found.
        PopupWindow[] p = new PopupWindow[1];
        espera(() -> {
            p[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Passing the popup already open as anterior makes the wait hold out for a newer one;
            // null accepts any showing popup.
            return p[0] != null && p[0] != anterior && p[0].isShowing();
        }, "o popup não abriu");
        return p[0];
    }

    private static String aviso() {
        // Only the latest dialog is read, so a warning left from an earlier step can still be
        // returned; the permission loop resets ShadowDialog for that reason.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** The first TextView under v showing the text, or null. */
    private static TextView comTexto(View v, String texto) {
        // Depth-first: the view itself is checked before its children, in child order, and the
        // first match wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = comTexto(((ViewGroup) v).getChildAt(i), texto);
                if (t != null) return t;
            }
        return null;
    }

    /** Lays a recycler out so its rows exist, and taps the row's view. */
    private static void tocaLinha(RecyclerView lista, int posicao, int idParent) {
        // Without a measure and layout pass the recycler binds no rows, and
        // findViewHolderForAdapterPosition finds none. 720 by 1280 pixels is enough for the rows
        // used here.
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 1280);
        View linha = lista.findViewHolderForAdapterPosition(posicao).itemView;
        // idParent 0 taps the whole row; otherwise the tap goes to the child with that id inside
        // it.
        toca(idParent == 0 ? linha : linha.findViewById(idParent));
    }

    private static Intent proximaTela(Activity tela, Class<?> classe) throws InterruptedException {
        Intent[] it = new Intent[1];
        espera(() -> {
            // Intents for other classes are consumed and skipped until one of the wanted class
            // appears.
            Intent i = shadowOf(tela).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(classe.getName())) it[0] = i;
            return it[0] != null;
        }, classe.getSimpleName() + " não abriu");
        return it[0];
    }

    private static String dia(int dias, String formato) {
        // Counts from the current date when the test runs, so dia(2, "dd/MM") is the day and month
        // two days ahead.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat(formato).format(c.getTime());
    }

    // dashboard

    private static actAgendaEntrega abrePainel() throws InterruptedException {
        actAgendaEntrega tela = Robolectric.buildActivity(actAgendaEntrega.class).setup().get();
        esperaCarregar(tela);
        return tela;
    }

    private interface Ajuste {
        void aplica() throws Exception;
    }

    /** Opens the filter panel, adjusts it and taps "Atualizar". */
    private static void filtra(actAgendaEntrega tela, Ajuste ajuste) throws Exception {
        toca(tela.findViewById(R.id.layAgendaEntregabtnSettings));
        ajuste.aplica();
        toca(tela.findViewById(R.id.layAgendaEntregalblAtualizar));
        esperaCarregar(tela);
    }

    private static void marca(Activity tela, int id, boolean marcado) {
        ((CompoundButton) tela.findViewById(id)).setChecked(marcado);
    }

    private static String pendentes(actAgendaEntrega tela) {
        return texto(tela, R.id.layAgendaEntregalblTotalPendentes);
    }

    /** The count of the dashboard row (date or reason) with that key, or null. */
    private static String linhaPainel(actAgendaEntrega tela, int lista, String chave) {
        // Rows are tagged with their date bucket or reason text, and the count is the row's last
        // child.
        ViewGroup linha = tela.findViewById(lista).findViewWithTag(chave);
        return linha == null ? null : ((TextView) linha.getChildAt(linha.getChildCount() - 1)).getText().toString();
    }

    /**
     * Picks the days on the calendar the screen opened: it shows the month of today, so the months
     * are walked from there.
     */
    private static void escolhePeriodo(actAgendaEntrega tela, int diasIni, int diasFim) throws Exception {
        toca(tela.findViewById(R.id.panelData));
        View calendario = popupNovo(null).getContentView();
        // Starts from today's month, where the calendar opens.
        Calendar mostrado = Calendar.getInstance();
        for (int dias : new int[]{diasIni, diasFim}) {
            Calendar alvo = Calendar.getInstance();
            alvo.add(Calendar.DAY_OF_MONTH, dias);
            // Counts months across years. For example, from December to the next January gives 1 *
            // 12 + 0 - 11 = 1 step forward.
            int passos = (alvo.get(Calendar.YEAR) - mostrado.get(Calendar.YEAR)) * 12 + alvo.get(Calendar.MONTH) - mostrado.get(Calendar.MONTH);
            for (int i = 0; i < Math.abs(passos); i++)
                calendario.findViewById(passos > 0 ? componentes.R.id.calendarioBtnProximo : componentes.R.id.calendarioBtnAnterior).performClick();
            // The second pick walks from the first pick's month, where the calendar now stands.
            // The day is then tapped through the parent of the first text in calendarioDias that
            // shows its number.
            mostrado = alvo;
            ((View) comTexto(calendario.findViewById(componentes.R.id.calendarioDias), String.valueOf(alvo.get(Calendar.DAY_OF_MONTH))).getParent()).performClick();
        }
        // toca adds the guard wait before confirming.
        toca(calendario.findViewById(componentes.R.id.calendarioBtnConfirmar));
    }

    // detail

    private static actAgendaEntregaDetalhe abreDetalhe(long id, int idEmpresa) throws InterruptedException {
        // Built like the list's intent: ID as a long extra and ID_EMPRESA as an int.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), actAgendaEntregaDetalhe.class).putExtra("ID", id).putExtra("ID_EMPRESA", idEmpresa);
        actAgendaEntregaDetalhe tela = Robolectric.buildActivity(actAgendaEntregaDetalhe.class, it).setup().get();
        View conteudo = tela.findViewById(R.id.layAgendaEntregaDetalhecontent);
        // The content's alpha reaching 1 marks the end of the load.
        espera(() -> conteudo.getAlpha() == 1f, "a entrega não carregou");
        return tela;
    }

    /** The negotiation as the stand-in keeps it, read through the app's own call. */
    private static Geral.TBuscaAgendaEntregaResultadoItem noServico(Activity tela, long id) {
        // A fresh Aplicacao searches by id alone, with every other filter empty or zero. The first
        // item is taken, so the id must exist.
        Geral.TBuscaAgendaEntregaResultado r = new Aplicacao(tela, Geral.TModuloApp.Geral)
                .BuscaAgendaEntrega("", null, null, "", "", "", 0, id, 0, "", "", "", "", "");
        assertFalse(r.MensagemErro, r.Erro);
        return r.Itens[0];
    }

    /** Fills the movement popup (actAgendaEntregaMov) and confirms it. */
    private static void confirmaMovimento(PopupWindow popup, String pergunta, String observacao, boolean alertar) {
        View mov = popup.getContentView();
        // The question text is checked before filling, so a popup for the wrong movement fails
        // here.
        assertEquals(pergunta, ((TextView) mov.findViewById(R.id.lblInformacoes)).getText().toString());
        ((TextView) mov.findViewById(R.id.edtObservacao)).setText(observacao);
        // performClick toggles the box, so alertar true assumes it starts unchecked.
        if (alertar) mov.findViewById(R.id.chkAlertar).performClick();
        toca(mov.findViewById(R.id.btnConfirmar));
    }

    /**
     * Picks a photo in the ImportaImagem popup that is open: the gallery's answer comes back as the
     * activity result the screen relays to it, and the upload closes the popup.
     */
    private static void escolheFoto(Activity tela, PopupWindow anterior) throws Exception {
        PopupWindow importa = popupNovo(anterior);
        // Tapping the gallery button starts an activity for result, which is fetched and answered
        // below.
        toca(importa.getContentView().findViewById(componentes.R.id.btnGaleria));
        File foto = new File(tela.getCacheDir(), "foto.png");
        // A 40 by 30 red PNG written to the cache directory serves as the chosen photo.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(foto)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery request is answered with RESULT_OK and the file's URI as data.
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        // The popup closing marks the end of the upload.
        espera(() -> !importa.isShowing(), "a foto não foi enviada");
    }

    // ---------------------------------------------------------------- J12

    @Test
    public void painelContaAsEntregasDoFiltro() throws Exception {
        entra("gerente", "movi123");
        actAgendaEntrega tela = abrePainel();
        // Pending, new, invoiced, at 1.1: 7001 (no date), 7002 (tomorrow), 7003 (late); 7005 is
        // delivered without a plate.
        assertEquals("3", pendentes(tela));
        // Only the leading count is checked; the rest of the label is not fixed here.
        assertTrue(texto(tela, R.id.layAgendaEntregalblPendentesComApp).startsWith("2 ("));
        assertEquals("Placa Pendente: 1", texto(tela, R.id.layAgendaEntregalblQtdPlacaPendente));
        // Dashboard counts are shown with two digits, so one late delivery reads 01.
        assertEquals("01", linhaPainel(tela, R.id.layAgendaEntregaslListaAgendamentos, "Atrasados"));
        assertEquals("01", linhaPainel(tela, R.id.layAgendaEntregaslMotivosDetalhe, "Cliente pediu outra data"));

        toca(tela.findViewById(R.id.pnlLoja));
        View lojas = popupNovo(null).getContentView();
        // btnTodos selects every store and btnOk applies them, which reloads the dashboard.
        lojas.findViewById(componentes.R.id.btnTodos).performClick();
        lojas.findViewById(componentes.R.id.btnOk).performClick();
        esperaCarregar(tela);
        // The label lists the chosen store codes joined by commas.
        assertEquals("1.1,1.2", texto(tela, R.id.lblLoja));
        assertEquals("6", pendentes(tela));

        // Unchecking normal sale leaves only direct sales.
        filtra(tela, () -> marca(tela, R.id.layAgendaEntregachkVendaNormal, false));
        assertEquals("1", pendentes(tela)); // 7007, the only direct sale invoiced

        filtra(tela, () -> {
            marca(tela, R.id.layAgendaEntregachkVendaNormal, true);
            marca(tela, R.id.layAgendaEntregachkSeminovos, true);
            // edtTipoData1 filters on the expected delivery date within the chosen period; normal
            // sales and used vehicles are turned back on.
            marca(tela, R.id.edtTipoData1, true);
            escolhePeriodo(tela, -3, 1);
        });
        assertEquals("4", pendentes(tela)); // expected from 3 days ago to tomorrow: 7002, 7003, 7005, 7009

        filtra(tela, () -> {
            // The date type moves to edtTipoData0 and new vehicles are unchecked, leaving only
            // used ones.
            marca(tela, R.id.edtTipoData0, true);
            marca(tela, R.id.layAgendaEntregachkNovos, false);
        });
        assertEquals("2", pendentes(tela)); // used: 7004, 7010

        filtra(tela, () -> {
            toca(tela.findViewById(R.id.rlDepartamentos));
            View deptos = popupNovo(null).getContentView();
            ((EditText) deptos.findViewById(componentes.R.id.laySelRegistroedtSearch)).setText("seminovos");
            // Running the looper applies the search text, so btnTodos then selects only the
            // departments that match it.
            shadowOf(Looper.getMainLooper()).idle();
            deptos.findViewById(componentes.R.id.btnTodos).performClick();
            deptos.findViewById(componentes.R.id.btnOk).performClick();
        });
        // The department label shows the chosen code.
        assertEquals("11", texto(tela, R.id.lblDepartamento));
        assertEquals("1", pendentes(tela));
    }

    @Test
    public void filtroInvalidoNaoBusca() throws Exception {
        entra("gerente", "movi123");
        actAgendaEntrega tela = abrePainel();

        // Each invalid filter shows its warning without fetching, so the count keeps the first
        // load's value.
        filtra(tela, () -> marca(tela, R.id.layAgendaEntregachkNovos, false));
        assertEquals("Marque um tipo de veículo para continuar (Novo/Usado).", aviso());

        filtra(tela, () -> {
            marca(tela, R.id.layAgendaEntregachkVendaNormal, false);
            marca(tela, R.id.layAgendaEntregachkVendaDireta, false);
        });
        assertEquals("Marque um tipo de venda para continuar.", aviso());

        filtra(tela, () -> {
            marca(tela, R.id.edtTipoData1, true);
            // A span of 70 days breaks the 60-day limit. The start date label stays at today, as
            // the next asserts show.
            escolhePeriodo(tela, -70, 0);
        });
        assertEquals("O período não pode ser maior que 60 dias.", aviso());
        assertEquals(dia(0, "dd/MM/yyyy"), texto(tela, R.id.lblDataIni));
        assertEquals("3", pendentes(tela)); // the first load's, not fetched again
    }

    // ---------------------------------------------------------------- J13, J14 (opening)

    @Test
    public void mergulhoListaBuscaEAbreODetalhe() throws Exception {
        entra("gerente", "movi123");
        actAgendaEntrega painel = abrePainel();
        // Tapping the pending chart opens the list of the pending negotiations.
        toca(painel.findViewById(R.id.layAgendaEntregachartPendentes));
        Intent it = proximaTela(painel, actListaEntrega.class);
        actListaEntrega lista = Robolectric.buildActivity(actListaEntrega.class, it).setup().get();
        View titulo = lista.findViewById(componentes.R.id.layPanelTopotxtTitulo);
        // The list's title carries the number of rows it shows.
        espera(() -> ((TextView) titulo).getText().toString().equals("Negociações (3)"), "lista do mergulho");

        ((EditText) lista.findViewById(R.id.layListaEntregaedtSearch)).setText("joao");
        // The search applies as the text changes, narrowing three rows to one without a tap.
        espera(() -> ((TextView) titulo).getText().toString().equals("Negociações (1)"), "busca pelo cliente");
        tocaLinha(lista.findViewById(R.id.layListaEntregarecycler), 0, R.id.layListaEntregaItemParent);
        Intent detalhe = proximaTela(lista, actAgendaEntregaDetalhe.class);
        assertEquals(7003L, detalhe.getLongExtra("ID", 0));

        actAgendaEntregaDetalhe tela = abreDetalhe(7003, detalhe.getIntExtra("ID_EMPRESA", 0));
        assertEquals("João Pereira", texto(tela, R.id.layAgendaEntregaDetalheNomeCliente));
        assertEquals("Montana Premier", texto(tela, R.id.layAgendaEntregaDetalheDescricaoModelo));
        assertEquals("Risco na porta traseira direita.", texto(tela, R.id.layAgendaEntregaDetalhelblSituacaoVeiculo));
        // The detail shows three movement rows for this negotiation.
        assertEquals(3, ((ViewGroup) tela.findViewById(R.id.slMovItens)).getChildCount());

        // A reason row opens the list with the ids of its negotiations, which the list fetches.
        toca(painel.findViewById(R.id.layAgendaEntregaslMotivosDetalhe).findViewWithTag("Cliente pediu outra data"));
        Intent porMotivo = proximaTela(painel, actListaEntrega.class);
        // ITENS carries the negotiation ids as strings.
        assertEquals(Arrays.asList("7002"), Arrays.asList(porMotivo.getStringArrayExtra("ITENS")));
        actListaEntrega lista2 = Robolectric.buildActivity(actListaEntrega.class, porMotivo).setup().get();
        espera(() -> ((TextView) lista2.findViewById(componentes.R.id.layPanelTopotxtTitulo)).getText().toString().equals("Negociações (1)"), "lista do motivo");

        // A bar of the steps chart lists its negotiations; an empty one says so. The bars keep the
        // dashboard's order: 5 is "Financeiro|Pendente", 10 "Despachante|Emplacado".
        ViewGroup passos = painel.findViewById(R.id.layAgendaEntregagridGraficoPendentes);
        // Bars are tagged with their position in the step order.
        toca(passos.findViewWithTag(5));
        proximaTela(painel, actListaEntrega.class);
        // This drill-down hands its items through the application object rather than the intent.
        ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itens = ((inicializacao) RuntimeEnvironment.getApplication()).getItensAgendaEntrega();
        assertEquals(1, itens.size());
        assertEquals(7001L, itens.get(0).Id);
        toca(passos.findViewWithTag(10));
        // An empty bar opens nothing and only shows the warning.
        espera(() -> "Não existem dados para mergulho.".equals(aviso()), "aviso do mergulho vazio");
    }

    @Test
    public void falhaAoCarregarFechaATela() throws Exception {
        // For the seller, negotiation 7010 at store 2 is reported not found; the detail shows that
        // as a toast and finishes.
        entra("vendedor", "venda456");
        Intent outraLoja = new Intent(RuntimeEnvironment.getApplication(), actAgendaEntregaDetalhe.class).putExtra("ID", 7010L).putExtra("ID_EMPRESA", 2);
        actAgendaEntregaDetalhe detalhe = Robolectric.buildActivity(actAgendaEntregaDetalhe.class, outraLoja).setup().get();
        espera(detalhe::isFinishing, "o detalhe não fechou");
        assertEquals("Agendamento de entrega 7010 não encontrado.", ShadowToast.getTextOfLatestToast());

        // With the session closed, the dashboard's load is refused and the dashboard finishes with
        // the invalid-session message.
        new Aplicacao(RuntimeEnvironment.getApplication(), Geral.TModuloApp.Geral).FecharSessao(true, false);
        actAgendaEntrega painel = Robolectric.buildActivity(actAgendaEntrega.class).setup().get();
        espera(painel::isFinishing, "o painel não fechou");
        assertEquals(ServidorWS.MENSAGEM_SESSAO_INVALIDA, ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- J14 + J16

    @Test
    public void mudancaDeStatusPeloPopupFicaNoServico() throws Exception {
        entra("gerente", "movi123");
        // Negotiation 7006 opens with its financial status pending.
        actAgendaEntregaDetalhe tela = abreDetalhe(7006, 1);
        assertEquals("FINANCEIRO PENDENTE", texto(tela, R.id.layAgendaEntregaDetalhelblStatusFinanceiro));

        // Cancelling deletes the photo already sent and changes nothing.
        toca(tela.findViewById(R.id.layAgendaEntregaDetalhebtnFinanceiro));
        PopupWindow cancelado = popupNovo(null);
        // slImageAdd opens the image import popup that escolheFoto answers.
        toca(cancelado.getContentView().findViewById(R.id.slImageAdd));
        escolheFoto(tela, cancelado);
        // One thumbnail shows the photo uploaded before cancelling.
        assertEquals(1, ((ViewGroup) cancelado.getContentView().findViewById(R.id.slImagens)).getChildCount());
        toca(cancelado.getContentView().findViewById(R.id.btnCancelar));
        espera(() -> !cancelado.isShowing(), "o popup não fechou");
        // Read back from the service, the negotiation is still not financially approved.
        assertFalse(noServico(tela, 7006).FinanceiroAprovado);

        toca(tela.findViewById(R.id.layAgendaEntregaDetalhebtnFinanceiro));
        // The cancelled popup is passed, so only a newly opened movement popup is accepted.
        PopupWindow mov = popupNovo(cancelado);
        toca(mov.getContentView().findViewById(R.id.slImageAdd));
        escolheFoto(tela, mov);
        confirmaMovimento(mov, "Confirma aprovação financeira?", "Aprovado pelo banco.", true);
        esperaCarregar(tela);

        Geral.TBuscaAgendaEntregaResultadoItem item = noServico(tela, 7006);
        assertTrue(item.FinanceiroAprovado);
        // The newest movement comes first in the list.
        Geral.TBuscaAgendaEntregaResultadoItemMov feito = item.Movimentacoes[0];
        assertEquals(Geral.TTipoMovimentoEntrega.MOVENT_FINANCEIRO_OK.ordinal(), feito.Tipo);
        assertEquals("Aprovado pelo banco.", feito.ObservacaoUsuario);
        assertTrue(feito.AlertarEquipe);
        assertEquals(1, feito.ListaArquivosUrl.length);
        // The stored photo's URL must download without error.
        assertFalse(new Aplicacao(tela, Geral.TModuloApp.Geral).DownloadFile(feito.ListaArquivosUrl[0], "foto.jpg").Erro);
        assertEquals("FINANCEIRO APROVADO", texto(tela, R.id.layAgendaEntregaDetalhelblStatusFinanceiro));
    }

    @Test
    public void localizacaoMudaPeloPopup() throws Exception {
        entra("gerente", "movi123");
        actAgendaEntregaDetalhe tela = abreDetalhe(7010, 2);
        // The location row opens a selection list.
        toca(tela.findViewById(R.id.layAgendaEntregaDetalhellLocalizacao));
        PopupWindow locais = popupNovo(null);
        View sel = locais.getContentView();
        ((EditText) sel.findViewById(componentes.R.id.laySelRegistroedtSearch)).setText("lavagem");
        // Running the looper applies the search, so the first row is the washing location.
        shadowOf(Looper.getMainLooper()).idle();
        tocaLinha(sel.findViewById(componentes.R.id.listaSelRegistro), 0, 0);
        // Picking a location opens the movement popup, confirmed with no observation and no alert.
        confirmaMovimento(popupNovo(locais), "Alterar a localização para Lavagem?", "", false);
        esperaCarregar(tela);

        Geral.TBuscaAgendaEntregaResultadoItem item = noServico(tela, 7010);
        assertEquals("Lavagem", item.DesLocalizacao);
        // The movement names the new location in TituloAlternativo.
        assertEquals("Lavagem", item.Movimentacoes[0].TituloAlternativo);
        assertEquals("Lavagem", texto(tela, R.id.layAgendaEntregaDetalheDesLocalizacao));
    }

    @Test
    public void placaERenavamSaoConferidosEGravados() throws Exception {
        entra("gerente", "movi123");
        actAgendaEntregaDetalhe tela = abreDetalhe(7008, 2);
        toca(tela.findViewById(R.id.layAgendaEntregaDetalhebtnDocumento));
        // The document button reveals the plate and renavam fields.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.layAgendaEntregaDetalheOpcoesPlaca).getVisibility());
        EditText placa = tela.findViewById(R.id.layAgendaEntregaDetalheedtPlaca);
        EditText renavam = tela.findViewById(R.id.layAgendaEntregaDetalheedtRenavam);
        View gravar = tela.findViewById(R.id.layAgendaEntregaDetalhebtnAtualizarPlaca);

        // The taps meet the checks in order: empty plate, short plate, empty renavam. Only the
        // last tap, with both fields filled, writes.
        toca(gravar);
        assertEquals("Preencha a placa para continuar.", aviso());
        placa.setText("rva2b4");
        toca(gravar);
        assertEquals("Preencha a placa completa para continuar.", aviso());
        placa.setText("rva2b45");
        // Input is masked to upper case with a hyphen after the letters, while the service keeps
        // the plate without it.
        assertEquals("RVA-2B45", placa.getText().toString());
        toca(gravar);
        assertEquals("Preencha o renavam para continuar.", aviso());
        renavam.setText("55667788990");
        toca(gravar);
        esperaCarregar(tela);

        Geral.TBuscaAgendaEntregaResultadoItem item = noServico(tela, 7008);
        assertEquals("RVA2B45", item.Placa);
        assertEquals("55667788990", item.Renavam);
        // The write moves StatusDocumentacao to 1.
        assertEquals(1, item.StatusDocumentacao);
        assertEquals("RVA2B45", texto(tela, R.id.layAgendaEntregaDetalhePlaca));
        assertEquals("55667788990", texto(tela, R.id.layAgendaEntregaDetalheRenavam));
    }

    @Test
    public void passosForaDeOrdemESemPermissaoSaoRecusados() throws Exception {
        entra("gerente", "movi123");
        // Even for the manager, steps out of order are refused with a warning.
        actAgendaEntregaDetalhe semData = abreDetalhe(7006, 1);
        toca(semData.findViewById(R.id.layAgendaEntregaDetalhebtnPronto));
        assertEquals("Agende a entrega antes de continuar.", aviso());
        toca(semData.findViewById(R.id.layAgendaEntregaDetalhebtnConfirmarEntrega));
        assertEquals("Agende a entrega antes de confirmar.", aviso());
        actAgendaEntregaDetalhe semConfirmar = abreDetalhe(7002, 1);
        toca(semConfirmar.findViewById(R.id.layAgendaEntregaDetalhebtnConfirmarEntrega));
        assertEquals("Confirme o horário de entrega para continuar.", aviso());
        actAgendaEntregaDetalhe entregue = abreDetalhe(7005, 1);
        toca(entregue.findViewById(R.id.layAgendaEntregaDetalhebtnConfirmarEntrega));
        assertEquals("Veículo já entregue.", aviso());

        // Logging in as the seller replaces the session; from here every write button must show
        // the permission warning.
        entra("vendedor", "venda456");
        actAgendaEntregaDetalhe tela = abreDetalhe(7002, 1);
        int movimentos = noServico(tela, 7002).Movimentacoes.length;
        for (int botao : new int[]{R.id.layAgendaEntregaDetalhebtnFinanceiro, R.id.layAgendaEntregaDetalhebtnPronto, R.id.layAgendaEntregaDetalhebtnAgendamento,
                R.id.layAgendaEntregaDetalhellLocalizacao, R.id.layAgendaEntregaDetalhebtnDocumento, R.id.layAgendaEntregaDetalhellObservacao}) {
            // Resetting makes aviso read this button's own dialog rather than the previous one.
            ShadowDialog.reset();
            toca(tela.findViewById(botao));
            assertEquals(SEM_PERMISSAO, aviso());
        }
        // No popup opened for any button, and the number of movements is unchanged.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(movimentos, noServico(tela, 7002).Movimentacoes.length);
    }

    @Test
    public void reagendarEExcluirPedemMotivo() throws Exception {
        entra("gerente", "movi123");
        actAgendaEntregaDetalhe tela = abreDetalhe(7008, 2);
        // A scheduled delivery asks first, then for the reason, and only then for the new day.
        toca(tela.findViewById(R.id.layAgendaEntregaDetalhebtnAgendamento));
        PopupWindow pergunta = popupNovo(null);
        // The question's text shows the reschedule path was taken.
        assertEquals("Confirma o reagendamento?", ((TextView) pergunta.getContentView().findViewById(componentes.R.id.layTelaPergunta02Mensagem)).getText().toString());
        toca(pergunta.getContentView().findViewById(componentes.R.id.btnConfirmar));
        PopupWindow motivos = popupNovo(pergunta);
        RecyclerView lista = motivos.getContentView().findViewById(componentes.R.id.listaSelRegistro);
        // Four reasons are offered.
        assertEquals(4, lista.getAdapter().getItemCount());
        tocaLinha(lista, 0, 0);
        PopupWindow selData = popupNovo(motivos);
        // After the reason, the date selection popup opens.
        assertTrue(selData.getContentView().findViewById(componentes.R.id.laySelecaoDatalistView) != null);

        // Removing the schedule: the reasons come sorted by name, the second is "Documentação pendente".
        toca(tela.findViewById(R.id.layAgendaEntregaDetalhebtnExcluirAgenda));
        // The date popup is passed so the reason list that opens next is the one waited for.
        // Tapping a reason writes the removal at once.
        PopupWindow exclusao = popupNovo(selData);
        tocaLinha(exclusao.getContentView().findViewById(componentes.R.id.listaSelRegistro), 1, 0);
        esperaCarregar(tela);
        Geral.TBuscaAgendaEntregaResultadoItem item = noServico(tela, 7008);
        // The expected date is cleared, and the newest movement is the removal, with its reason at
        // the end of its description.
        assertNull(item.DataEntregaPrevista);
        assertEquals(Geral.TTipoMovimentoEntrega.MOVENT_AGENDA_EXCLUIDO.ordinal(), item.Movimentacoes[0].Tipo);
        assertTrue(item.Movimentacoes[0].Descricao.endsWith("Motivo: Documentação pendente."));
        assertEquals("AGENDA PENDENTE", texto(tela, R.id.layAgendaEntregaDetalhelblStatusDataEntregaPrevista));
    }

    // ---------------------------------------------------------------- J15

    @Test
    public void agendamentoEscolheDiaConsultorEHorarioLivre() throws Exception {
        entra("gerente", "movi123");
        actAgendaEntregaDetalhe tela = abreDetalhe(7001, 1);
        assertEquals("AGENDA PENDENTE", texto(tela, R.id.layAgendaEntregaDetalhelblStatusDataEntregaPrevista));

        // 1. Day and store: the store of the delivery comes picked.
        toca(tela.findViewById(R.id.layAgendaEntregaDetalhebtnAgendamento));
        PopupWindow selData = popupNovo(null);
        View datas = selData.getContentView();
        // The stores fill in after loading, so the test waits for one store's name.
        espera(() -> comTexto(datas, "Loja Centro") != null, "lojas da seleção de data");
        // The clock moves past the guard before the item click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ListView) datas.findViewById(componentes.R.id.laySelecaoDatalistView)).performItemClick(null, 2, 2);

        // 2. The day's grid (report 10): 7004 is due at 09:00 that day, at the same store.
        Intent grade = proximaTela(tela, cxGridForm.class);
        assertEquals("Data - " + dia(2, "dd/MM"), grade.getStringExtra("TITULO"));
        inicializacao estado = (inicializacao) RuntimeEnvironment.getApplication();
        // The grid's data is handed through the application object and holds the single delivery
        // due that day.
        assertEquals(1, estado.getDataTable().Count());
        assertEquals("Mariana Lopes", estado.getDataTable().get(0).AsString("NOME_CLIENTE"));
        cxGridForm telaGrade = Robolectric.buildActivity(cxGridForm.class, grade).setup().get();
        // Confirming the grid moves on to choosing the consultant.
        toca(telaGrade.findViewById(componentes.R.id.layCxGridFormbtnConfirmar));

        // 3. The consultant: the user himself comes first.
        Intent consultores = proximaTela(tela, actSelecaoUsuario.class);
        // The consultant pick comes back as a broadcast under this name.
        assertEquals("agendaentregadetalheusuario", consultores.getStringExtra("BROADCAST_NAME"));
        actSelecaoUsuario telaConsultor = Robolectric.buildActivity(actSelecaoUsuario.class, consultores).setup().get();
        RecyclerView lista = telaConsultor.findViewById(R.id.recycler);
        espera(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0, "consultores");
        // Tapping the first row's parent picks that consultant and moves on to the free times.
        tocaLinha(lista, 0, R.id.laySelecaoUsuarioItemParent);

        // 4-5. The free times of the consultant (09:00 is 7004's) in the time picker.
        Intent horarios = proximaTela(tela, actSelRegistro.class);
        // ROWS holds the consultant's free times, in the order the picker lists them.
        String[] livres = horarios.getStringArrayExtra("ROWS");
        assertEquals("10:00", livres[0]);
        assertFalse(Arrays.asList(livres).contains("09:00"));
        // actSelRegistro shows its list in a popup from onCreate, which never shows under
        // Robolectric: the pick is sent as the broadcast its list sends and the detail waits for.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Aplicacao.getAppSignature(tela) + "selregistrodata").putExtra("position", 0));
        // Running the looper delivers the broadcast. The detail then closes the date popup and
        // finishes the grid and consultant screens.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(selData.isShowing());
        assertTrue(telaGrade.isFinishing());
        assertTrue(telaConsultor.isFinishing());

        // 6. The movement popup confirms, and the stand-in keeps the date, consultant and store.
        String quando = dia(2, "dd/MM/yyyy") + " 10:00";
        // The question carries the chosen date and time.
        confirmaMovimento(popupNovo(selData), "Confirma o agendamento para dia " + quando + "?", "Cliente pediu manhã.", false);
        esperaCarregar(tela);
        Geral.TBuscaAgendaEntregaResultadoItem item = noServico(tela, 7001);
        // The service stores the time with seconds appended.
        assertEquals(quando + ":00", item.DataEntregaPrevista);
        assertEquals("Carla Mendes", item.NomeUsuarioEntrega);
        // The delivery is booked at the store that came picked in step 1, id 1.
        assertEquals(1, item.IdEmpresaEntrega);
        assertEquals(Geral.TTipoMovimentoEntrega.MOVENT_AGENDA_OK.ordinal(), item.Movimentacoes[0].Tipo);
        assertEquals("Cliente pediu manhã.", item.Movimentacoes[0].ObservacaoUsuario);
        assertEquals(quando, texto(tela, R.id.layAgendaEntregaDetalhelblStatusDataEntregaPrevista));
    }
}
