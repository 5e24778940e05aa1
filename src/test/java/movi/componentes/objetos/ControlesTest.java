/*
 * Robolectric tests that drive the input masks, ExtendedInput, InputBox2 and Calendario the way a
 * user would, by typing and clicking on the main looper. Each mask test attaches a watcher to an
 * EditText and types through digita, so the text is reformatted after every character. The
 * InputBox2 tests open the box over a live actWelcome screen, wait for its popup, then type and
 * confirm through confirma, which returns the warning shown, if any. The Calendario tests wait for
 * the popup the constructor opens, find day cells by their text and read the dates passed to the
 * listener.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import componentes.R;
import movi.admin.inicio.actWelcome;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.mascaras.Mascara;
import movi.componentes.mascaras.MascaraPlaca;
import movi.componentes.mascaras.MascaraSepMilhar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The input masks, InputBox2's checks and Calendario's limits, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class ControlesTest {

    /**
     * Types one character at a time, so each watcher reformats as it would for a user, and returns
     * the field's text after formatting.
     */
    private static String digita(EditText edit, String texto) {
        // Clearing first makes each call start from an empty field, so successive asserts in one
        // test don't add to each other's text.
        edit.setText("");
        for (char c : texto.toCharArray()) edit.append(String.valueOf(c));
        return edit.getText().toString();
    }

    @Test
    public void mascaraDeCelularCompletaParcialEExcedente() {
        EditText edit = new EditText(Robolectric.buildActivity(Activity.class).get());
        edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        edit.addTextChangedListener(Mascara.create("(##) #####-####", edit, false));
        // Eleven digits fill every '#' slot. The next lines show the mask stopping after the last
        // typed digit, dropping digits beyond the last slot, and dropping typed letters and
        // dashes.
        assertEquals("(11) 98765-4321", digita(edit, "11987654321"));
        assertEquals("(11) 98", digita(edit, "1198"));
        assertEquals("(11) 98765-4321", digita(edit, "119876543219999"));
        assertEquals("(11) 98765-4321", digita(edit, "11a98x765-4321"));
    }

    @Test
    public void mascaraDePlacaEmMaiusculas() {
        EditText edit = new EditText(Robolectric.buildActivity(Activity.class).get());
        edit.addTextChangedListener(MascaraPlaca.create("###-####", edit, false));
        // Lowercase letters come out uppercase, and the dash is inserted after the third
        // character.
        assertEquals("ABC-1D23", digita(edit, "abc1d23"));
        assertEquals("ABC-1", digita(edit, "abc1"));
        // Eight characters typed: the one beyond the seven slots is dropped.
        assertEquals("ABC-1234", digita(edit, "abc12345"));
    }

    @Test
    public void separadorDeMilharLimitaOsDigitos() {
        EditText edit = new EditText(Robolectric.buildActivity(Activity.class).get());
        edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // The argument 9 caps the field at nine digits, with a dot between each group of three.
        edit.addTextChangedListener(MascaraSepMilhar.create(9, edit));
        assertEquals("1.234.567", digita(edit, "1234567"));
        assertEquals("123", digita(edit, "123"));
        // Eleven digits typed: the last two are dropped, leaving "123.456.789".
        assertEquals("123.456.789", digita(edit, "12345678901"));
    }

    /** A money field with a length limit, as a layout declares it: formatting, hint and width. */
    @Test
    public void campoDeMoedaComLimite() {
        Activity tela = Robolectric.buildActivity(actWelcome.class).setup().get();
        ExtendedInput campo = new ExtendedInput(tela, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.eiTipoFloat, "true").addAttribute(R.attr.eiMaxLength, "7").build());
        // Money input keeps two decimal places after a comma: "12345" becomes "123,45".
        assertEquals("123,45", digita(campo.entry, "12345"));
        // With the limit of 7, six digits give "1.234,5", which is exactly seven characters, and
        // the cursor ends at position 7, after the last one.
        assertEquals("1.234,5", digita(campo.entry, "123456"));
        assertEquals(7, campo.entry.getSelectionStart());
        assertEquals("", campo.getHint());

        // Measuring with at most 300 pixels sets the inner view obj01 to that width.
        int largura = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        campo.measure(largura, View.MeasureSpec.UNSPECIFIED);
        assertEquals(300, campo.findViewById(R.id.obj01).getLayoutParams().width);
    }

    /** An InputBox2 as the screens open it, over a screen of the app. */
    private static InputBox2 abreInputBox(Geral.TMobInputBox input, List<String> recebidos) throws Exception {
        // The screen is taken through setup so the Aplicacao wraps a started activity.
        Activity tela = Robolectric.buildActivity(actWelcome.class).setup().get();
        InputBox2 box = new InputBox2(new Aplicacao(tela, Geral.TModuloApp.Geral), input);
        // Only the text is recorded; the number argument is ignored.
        box.listener = (texto, numero) -> recebidos.add(texto);
        box.Show();
        // The popup appears only after the looper runs, so the box is returned once it shows.
        esperaPopup();
        return box;
    }

    /**
     * Polls up to 200 times, running the main looper and sleeping 20 ms between tries, which is
     * about four seconds before failing.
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

    private static String confirma(InputBox2 box, String texto) {
        ExtendedInput edit = box.content.findViewById(R.id.edit);
        digita(edit.entry, texto);
        // The dialog already showing is kept, so an alert left by an earlier confirm isn't read as
        // a new one.
        android.app.Dialog anterior = ShadowDialog.getLatestDialog();
        // Runs any work posted on the main looper in the next two seconds before the confirm
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        box.content.findViewById(R.id.btnConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when no new alert appeared, which is how an accepted entry is told apart.
        return aviso == null || aviso == anterior ? null : ((TextView) aviso.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void inputBox2ConfereCelularEmailEData() throws Exception {
        List<String> recebidos = new ArrayList<>();
        Geral.TMobInputBox celular = new Geral.TMobInputBox();
        celular.TipoCelular = true;
        InputBox2 box = abreInputBox(celular, recebidos);
        // Seven digits don't complete the mask, so confirm warns and the listener is not called.
        assertEquals("Complete o campo para continuar.", confirma(box, "1198765"));
        assertTrue(recebidos.isEmpty());
        // Eleven digits pass, and the listener receives the formatted text rather than the raw
        // digits.
        assertNull(confirma(box, "11987654321"));
        assertEquals("(11) 98765-4321", recebidos.get(0));

        Geral.TMobInputBox email = new Geral.TMobInputBox();
        email.TipoEmail = true;
        // An address with nothing after '@' is rejected.
        assertEquals("Endereço de e-mail não é válido", confirma(abreInputBox(email, recebidos), "carla@"));

        Geral.TMobInputBox data = new Geral.TMobInputBox();
        data.TipoData = true;
        // 31/02/2024 fits the date mask but is not a real day.
        assertEquals("Informe uma data válida", confirma(abreInputBox(data, recebidos), "31022024"));

        Geral.TMobInputBox vazio = new Geral.TMobInputBox();
        vazio.TipoString = true;
        assertEquals("Preencha os dados solicitados para continuar.", confirma(abreInputBox(vazio, recebidos), ""));
        // Only the accepted phone number reached the listener; every rejected entry left the list
        // unchanged.
        assertEquals(1, recebidos.size());
    }

    /** The cell of day n in the month the calendar shows. */
    private static View celulaDoDia(View content, int n) {
        // Walks weeks, then cells, and returns the first cell whose first child's text equals n.
        // Cells with no children are skipped.
        ViewGroup dias = content.findViewById(R.id.calendarioDias);
        for (int s = 0; s < dias.getChildCount(); s++) {
            ViewGroup semana = (ViewGroup) dias.getChildAt(s);
            for (int d = 0; d < semana.getChildCount(); d++) {
                ViewGroup celula = (ViewGroup) semana.getChildAt(d);
                if (celula.getChildCount() > 0 && ((TextView) celula.getChildAt(0)).getText().toString().equals(String.valueOf(n)))
                    return celula;
            }
        }
        throw new AssertionError("dia " + n + " não está no mês");
    }

    private static Date dia(int ano, int mes, int d) {
        Calendar c = Calendar.getInstance();
        // Clearing zeroes the time fields, so two calls for the same day give equal Dates.
        c.clear();
        // Calendar months count from zero, so the month given here is one less than the one passed
        // in.
        c.set(ano, mes - 1, d);
        return c.getTime();
    }

    @Test
    public void calendarioDeUmDiaSoAceitaDiasDoIntervalo() throws Exception {
        Activity tela = Robolectric.buildActivity(actWelcome.class).setup().get();
        Date[] escolha = new Date[2];
        // The range runs from 10 March to 20 April 2026. No Show call is made, because the popup
        // is awaited right after construction.
        Calendario cal = new Calendario(new Aplicacao(tela, Geral.TModuloApp.Geral), dia(2026, 3, 10), dia(2026, 4, 20), false);
        cal.listener = (ini, fim) -> { escolha[0] = ini; escolha[1] = fim; };
        View content = esperaPopup().getContentView();

        // March is the first month of the range, so moving back is disabled, and day 9, before the
        // start, has no click listener.
        assertFalse(content.findViewById(R.id.calendarioBtnAnterior).isEnabled());
        assertFalse(celulaDoDia(content, 9).hasOnClickListeners());
        celulaDoDia(content, 12).performClick();
        // After moving to April, the last month of the range, forward is disabled, and day 21,
        // past the end, can't be clicked.
        content.findViewById(R.id.calendarioBtnProximo).performClick();
        assertFalse(content.findViewById(R.id.calendarioBtnProximo).isEnabled());
        assertFalse(celulaDoDia(content, 21).hasOnClickListeners());
        content.findViewById(R.id.calendarioBtnConfirmar).performClick();
        // The day picked in March is still the choice after moving to April, and both ends of the
        // result are that same day.
        assertEquals(dia(2026, 3, 12), escolha[0]);
        assertEquals(dia(2026, 3, 12), escolha[1]);
    }

    @Test
    public void calendarioDePeriodoOrdenaAsPontas() throws Exception {
        Activity tela = Robolectric.buildActivity(actWelcome.class).setup().get();
        Date[] escolha = new Date[2];
        Calendario cal = new Calendario(new Aplicacao(tela, Geral.TModuloApp.Geral), dia(2026, 5, 1), dia(2026, 5, 31), true);
        cal.listener = (ini, fim) -> { escolha[0] = ini; escolha[1] = fim; };
        View content = esperaPopup().getContentView();

        celulaDoDia(content, 20).performClick();
        // The later day is clicked first; the asserts below show the listener still receives the
        // earlier date as the start.
        celulaDoDia(content, 5).performClick();
        content.findViewById(R.id.calendarioBtnConfirmar).performClick();
        assertEquals(dia(2026, 5, 5), escolha[0]);
        assertEquals(dia(2026, 5, 20), escolha[1]);
    }
}
