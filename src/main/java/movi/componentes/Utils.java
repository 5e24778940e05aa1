package movi.componentes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Patterns;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import componentes.R;
import movi.componentes.bdutils.ERPDataTable;

/**
 * Helpers shared by the screens: units, keyboard, status bar, messages, text and JSON. Reached
 * through app.ut, and statically for the members that need no context.
 */
public class Utils {
    /**
     * Dates travel in this form in the web service's JSON (Aplicacao) and in saved settings.
     */
    public static final String FORMATO_DATA_JSON = "yyyy-MM-dd'T'HH:mm:ss";
    private static final Locale PT_BR = new Locale("pt", "BR");
    /**
     * Dates are read and written in FORMATO_DATA_JSON, with no zone, so they are taken in the
     * device's zone. NaN and Infinity are written as they are, where plain Gson would throw.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat(FORMATO_DATA_JSON).serializeSpecialFloatingPointValues().create();

    /**
     * Dialogs, haptics and hiding the keyboard act only when this is an Activity. Any other
     * context still opens other apps, with FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context ctx;

    public Utils(Context context) {
        ctx = context;
    }

    public static boolean StringEmpty(Object text) {
        // Any object is judged by its text. A text of only spaces counts as empty.
        return text == null || text.toString().trim().isEmpty();
    }

    /**
     * The text without a mask's punctuation and spaces: "123.456-78" gives "12345678" and the
     * plate "ABC-1D23" gives "ABC1D23".
     */
    public static String RemoveMascara(String texto) {
        // Only ASCII letters and digits stay, so accented letters go too: "São" gives "So".
        return texto == null ? "" : texto.replaceAll("[^0-9A-Za-z]", "");
    }

    /**
     * A number as typed or shown: "1234.5", "1.234,56" and "R$ 1.234,56" all read; empty or
     * unreadable text gives 0. With a comma, the dots are thousands separators.
     */
    public static double AsFloat(String valor) {
        if (StringEmpty(valor)) return 0;
        // Only digits, comma, dot and minus stay, so "R$" and spaces go.
        String v = valor.replaceAll("[^0-9,.\\-]", "");
        // Without a comma the dot stays the decimal point, so "1.234" reads as 1.234. With one,
        // "1.234,56" becomes "1234.56".
        if (v.contains(",")) v = v.replace(".", "").replace(",", ".");
        try {
            // A lone "-" or a text with two decimal points fails here and gives 0.
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long AsLong(String texto) {
        // The cast cuts toward zero: "12,9" gives 12 and "-1,5" gives -1.
        return (long) AsFloat(texto);
    }

    public static int AsInteger(String texto) {
        // The cast cuts as in AsLong. Values beyond the int range stop at Integer.MIN_VALUE or
        // MAX_VALUE.
        return (int) AsFloat(texto);
    }

    /**
     * A value in reais with two decimals, as "1.234,56" (the callers put "R$ " before it).
     */
    public static String FormatCurrency(double valor) {
        // DecimalFormat rounds halves to even, so 2.125 gives "2,12" and -1234.5 gives
        // "-1.234,50".
        return new java.text.DecimalFormat("#,##0.00", java.text.DecimalFormatSymbols.getInstance(new Locale("pt", "BR"))).format(valor);
    }

    /**
     * The colour darkened by the given fraction (0 keeps it, 1 gives black); alpha is kept.
     */
    public static int DarkerColor(int cor, float incremento) {
        // The factor is held between 0 and 1: 0.25 turns a red of 200 into 150, a negative
        // fraction keeps the colour and one above 1 gives black.
        float f = Math.max(0f, Math.min(1f, 1f - incremento));
        return Color.argb(Color.alpha(cor), Math.round(Color.red(cor) * f), Math.round(Color.green(cor) * f), Math.round(Color.blue(cor) * f));
    }

    public boolean EmailValido(String email) {
        // The whole text must match, so an address with spaces around it fails.
        return !StringEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Today, at the start of the day.
     */
    public Date DataAtual() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The text read in the given form, or null when it is not a valid date in that form
     * ("31/02/2024" is not).
     */
    public Date StringToDate(String texto, String formato) {
        if (StringEmpty(texto)) return null;
        // Locale.US keeps the reading apart from the device's language. With lenient off, "31/02"
        // is refused instead of rolling into March.
        SimpleDateFormat sdf = new SimpleDateFormat(formato, Locale.US);
        sdf.setLenient(false);
        try {
            // parse reads from the start of the text and ignores whatever follows a complete date.
            return sdf.parse(texto.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole days from inicio to fim, negative when fim comes first.
     */
    public int DiasEntreDatas(Date inicio, Date fim) {
        // Both ends move to midnight so the hours don't count. The result is rounded because a day
        // across a daylight-saving change lasts 23 or 25 hours: 10/03 23:00 to 11/03 01:00 gives
        // 1.
        return (int) Math.round((inicioDoDia(fim).getTime() - inicioDoDia(inicio).getTime()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Whole years from inicio to fim, as an age is counted; negative when fim comes first.
     */
    public int AnosEntreDatas(Date inicio, Date fim) {
        // The count always runs forward; a reversed pair is counted swapped and negated.
        if (fim.before(inicio)) return -AnosEntreDatas(fim, inicio);
        Calendar a = Calendar.getInstance();
        a.setTime(inicio);
        Calendar b = Calendar.getInstance();
        b.setTime(fim);
        int anos = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        // A year counts only once the month and day are reached: from 15/06/2000, 14/06/2024 gives
        // 23. From 29/02, a year that is not leap is completed on 01/03.
        if (b.get(Calendar.MONTH) < a.get(Calendar.MONTH)
                || (b.get(Calendar.MONTH) == a.get(Calendar.MONTH) && b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH)))
            anos--;
        return anos;
    }

    private static Date inicioDoDia(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * A short vibration of the screen, as a touch response.
     */
    public void ToqueFeedback() {
        if (ctx instanceof Activity)
            ((Activity) ctx).getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Hides the keyboard of whatever has the focus on the screen.
     */
    public void HideSoftKeyBoard() {
        if (!(ctx instanceof Activity)) return;
        View foco = ((Activity) ctx).getCurrentFocus();
        // With nothing focused, the decor view's window token still lets the keyboard close.
        HideKeyboardFromView(foco != null ? foco : ((Activity) ctx).getWindow().getDecorView());
    }

    public void ShowKeyboardFromView(View view) {
        // The keyboard opens for the focused view, so focus comes first.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The brand's logo (drawable logo_&lt;marca&gt;) when the app has one, else the app's icon.
     */
    public void SetaImagemLogo(ImageView img, String marca) {
        // Letters and digits stay, lower-cased; anything else becomes "_", accented letters
        // included: "Nova Marca" looks for logo_nova_marca. getIdentifier gives 0 when there is no
        // such drawable.
        int id = StringEmpty(marca) ? 0 : ctx.getResources().getIdentifier("logo_" + marca.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_"), "drawable", ctx.getPackageName());
        img.setImageResource(id != 0 ? id : R.drawable.icon2);
    }

    /**
     * The text without accents ("Ação" gives "Acao"), for searches that ignore them.
     */
    public String RemoveAcentos2(String texto) {
        if (texto == null) return "";
        // NFD splits each accented letter into its letter and marks, and \p{M} drops the marks, so
        // "ç" gives "c".
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Whether both are null, or both show the same text.
     */
    public boolean IsEqual(Object a, Object b) {
        // When only one of them is null they differ.
        if (a == null || b == null) return a == b;
        return a.toString().equals(b.toString());
    }

    /**
     * An integer with pt-BR thousands separators ("12.345").
     */
    public String FormatThousandSeparator(long valor) {
        return NumberFormat.getIntegerInstance(new Locale("pt", "BR")).format(valor);
    }

    /**
     * The date in the given form; an empty text for no date.
     */
    public String dateToString(Date data, String formato) {
        // A new formatter on each call, as SimpleDateFormat cannot be shared between threads.
        // Month and day names come out in Portuguese.
        return data == null ? "" : new SimpleDateFormat(formato, new Locale("pt", "BR")).format(data);
    }

    /**
     * The weekday's name in Portuguese ("Segunda-feira").
     */
    public String DataParaDiaSemanaString(Date data) {
        String[] dias = {"Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sábado"};
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, which gives the indexes 0 to 6.
        return dias[c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    public Date AddDays(Date data, int dias) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        // The time of day is kept and the month rolls over: 31/01 plus 1 gives 01/02.
        c.add(Calendar.DAY_OF_MONTH, dias);
        return c.getTime();
    }

    /**
     * Fills a table with one of the web service's tables: the columns of grupo (those the table
     * lacks are added) and the rows in dados, a JSON array of rows, each an array of the cells in
     * the columns' order (dates as FORMATO_DATA_JSON text, null for no value).
     */
    public void AlimentaDataTable(ERPDataTable dt, Geral.TGrupoCampos grupo, String dados) {
        // With no columns, each row is still added, with no value set.
        Geral.TColuna[] colunas = grupo.Colunas == null ? new Geral.TColuna[0] : grupo.Colunas;
        for (Geral.TColuna c : colunas)
            if (!dt.ContainsColumn(c.Nome)) dt.AddColumn(c.AceitaNull, c.Nome, c.Tamanho, c.Tipo, c.ValorPadrao);
        // The columns are set up even when no rows come.
        if (StringEmpty(dados)) return;
        // dados must be an array of arrays; any other JSON throws IllegalStateException.
        JsonArray linhas = JsonParser.parseString(dados).getAsJsonArray();
        for (JsonElement linha : linhas) {
            JsonArray celulas = linha.getAsJsonArray();
            ERPDataTable.ERPDataRow r = dt.NewRow();
            // Cells beyond the columns are ignored, and columns without a cell are left unset.
            for (int i = 0; i < colunas.length && i < celulas.size(); i++) {
                JsonElement v = celulas.get(i);
                // A null cell is skipped, so the row keeps what NewRow gave it.
                if (v.isJsonNull()) continue;
                // Numbers always go in as Double, whatever the column's type. Text, dates
                // included, goes in as String.
                r.SetValue(colunas[i].Nome, v.getAsJsonPrimitive().isNumber() ? (Object) v.getAsNumber().doubleValue()
                        : v.getAsJsonPrimitive().isBoolean() ? (Object) v.getAsBoolean() : v.getAsString());
            }
            dt.AddRow(r);
        }
    }

    /**
     * A new unique name (a random UUID).
     */
    public String GerenateUID() {
        return java.util.UUID.randomUUID().toString();
    }

    public int UnitDPtoInt(int dp) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 gives 26.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Height of the system status bar in pixels, or 0 when the system does not tell it.
     */
    public int getStatusBarHeight() {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * True when the screen behind this helper is closing, so a late result must leave its views
     * alone. A helper that is not tied to a screen never reports closing.
     */
    public boolean IsFinishing() {
        if (!(ctx instanceof Activity)) return false;
        Activity act = (Activity) ctx;
        // isDestroyed also covers a screen that is already gone.
        return act.isFinishing() || act.isDestroyed();
    }

    public void OpenUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting a screen from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or it throws.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            MensagemAviso("Nenhum aplicativo disponível para abrir o endereço.");
        }
    }

    public void HideKeyboardFromView(View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows a message with an OK button (a toast when the screen is closing).
     */
    public void MensagemAviso(String mensagem) {
        // A screen that is closing cannot hold a dialog: the message still reaches the user.
        if (IsFinishing()) {
            MensagemToast(mensagem, true);
            return;
        }
        new AlertDialog.Builder(ctx)
                .setMessage(mensagem)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shows a message with an OK button; OK runs ok (when given). With ok the message can only be
     * closed by OK, so what follows it always runs.
     */
    public void MensagemAviso(String mensagem, Constantes.OnBtnOk ok) {
        // The dialog can be cancelled only when there is no ok, so a given ok is certain to run on
        // OK.
        MensagemAviso(mensagem, ok, ok == null);
    }

    /**
     * As MensagemAviso(mensagem, ok); cancelavel also lets back or a touch outside close it, and
     * then ok does not run.
     */
    public void MensagemAviso(String mensagem, Constantes.OnBtnOk ok, boolean cancelavel) {
        mensagem(null, mensagem, ok, cancelavel);
    }

    /**
     * Tells that an operation went through, with an OK button.
     */
    public void MensagemConfirmacao(String mensagem) {
        MensagemConfirmacao(mensagem, null);
    }

    /**
     * Tells that an operation went through; OK runs ok (when given), and with ok only OK closes it.
     */
    public void MensagemConfirmacao(String mensagem, Constantes.OnBtnOk ok) {
        mensagem("Confirmação", mensagem, ok, ok == null);
    }

    private void mensagem(String titulo, String mensagem, final Constantes.OnBtnOk ok, boolean cancelavel) {
        // Unlike MensagemAviso(String), a closing screen gets nothing here, and ok does not run.
        if (IsFinishing()) return;
        new AlertDialog.Builder(ctx)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setCancelable(cancelavel)
                .setPositiveButton("OK", ok == null ? null : (d, w) -> ok.onSelected("", ""))
                .show();
    }

    /**
     * A short message that goes away by itself; longa keeps it longer.
     */
    public void MensagemToast(String mensagem, boolean longa) {
        android.widget.Toast.makeText(ctx, mensagem, longa ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * The password as it is stored and sent to the web service: the SHA-256 of its UTF-8 bytes,
     * in lower-case hex. The text is taken as typed, spaces included.
     */
    public String CriptografaSenha(String senha) {
        try {
            // A null senha throws. The result is always 64 hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(senha.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x keeps the leading zero and takes a byte as unsigned: 10 gives "0a" and -1 gives
            // "ff".
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public String ToJson(Object item) {
        return gson.toJson(item);
    }

    public <T> T FromJson(String json, Class<T> classe) {
        // A null or empty json gives null.
        return gson.fromJson(json, classe);
    }

    // ---------------------------------------------------------------- dates

    /**
     * Now, with the time of day.
     */
    public Date DataHoraAtual() {
        return new Date();
    }

    /**
     * The date at the start of its day.
     */
    public Date DateOnly(Date data) {
        return data == null ? null : inicioDoDia(data);
    }

    /**
     * The date at the end of its day (23:59:59.999).
     */
    public Date EndOfDate(Date data) {
        Calendar c = Calendar.getInstance();
        // Built as the next midnight less 1 ms, so a day shortened by daylight saving still ends
        // at 23:59:59.999.
        c.setTime(inicioDoDia(data));
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /**
     * The Sunday that starts the date's week, at 00:00.
     */
    public Date StartOfWeek(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(inicioDoDia(data));
        // SUNDAY is 1, so a Wednesday (4) moves back 3 days. Weeks start on Sunday whatever the
        // device's locale.
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        return c.getTime();
    }

    /**
     * The first day of the date's month, at 00:00.
     */
    public Date BeginOfMonth(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(inicioDoDia(data));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /**
     * The last day of the date's month, at the end of the day.
     */
    public Date EndOfMonth(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(BeginOfMonth(data));
        // Day 1 plus a month never overflows a short month: January gives 01/02, then 31/01
        // 23:59:59.999.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    public Date AddMonths(Date data, int meses) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        // Calendar shortens the day to fit the month: 31/01 plus 1 gives 28/02, or 29/02 in a leap
        // year.
        c.add(Calendar.MONTH, meses);
        return c.getTime();
    }

    public int YearOf(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        return c.get(Calendar.YEAR);
    }

    /**
     * Negative when a comes before b, 0 when equal, positive after; no date comes before any date.
     */
    public int CompareDateTime(Date a, Date b) {
        // Two nulls are equal.
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        return a.compareTo(b);
    }

    /**
     * Whole minutes from inicio to fim (cut, not rounded); 0 when either is missing.
     */
    public int MinutosEntreDatas(Date inicio, Date fim) {
        if (inicio == null || fim == null) return 0;
        // toMinutes cuts toward zero: 90 s gives 1 and -90 s gives -1.
        return (int) TimeUnit.MILLISECONDS.toMinutes(fim.getTime() - inicio.getTime());
    }

    /**
     * Checks a search period: an empty text when it is fine, else the message to show (a date
     * missing, the end before the start, or more than maxDias days between them).
     */
    public String AnalisaDatas(Date inicio, Date fim, int maxDias) {
        if (inicio == null || fim == null) return "Informe as datas inicial e final.";
        // Whole days are compared, so on the same day an end hour before the start hour passes.
        if (inicioDoDia(fim).before(inicioDoDia(inicio))) return "A data final não pode ser anterior à data inicial.";
        // Days are a difference of dates: 01/01 to 31/01 is 30, which maxDias 30 allows.
        if (DiasEntreDatas(inicio, fim) > maxDias) return "O período não pode ser maior que " + maxDias + " dias.";
        return "";
    }

    /**
     * A short form of a message's date: "Hoje 14:05", "Ontem", "05/03" this year, else
     * "05/03/2023"; an empty text for no date.
     */
    public String SimplificaDataHora(Date data) {
        if (data == null) return "";
        Date agora = new Date();
        // Calendar days count, not 24-hour spans: 23:59 yesterday seen at 00:01 reads "Ontem". A
        // future date gives a negative count and falls to the date form.
        int dias = DiasEntreDatas(data, agora);
        if (dias == 0) return "Hoje " + dateToString(data, "HH:mm");
        if (dias == 1) return "Ontem";
        return dateToString(data, YearOf(data) == YearOf(agora) ? "dd/MM" : "dd/MM/yyyy");
    }

    /**
     * The date as an SQL literal for the given database ("null" for no date): quoted
     * 'yyyy-MM-dd HH:mm:ss', the form the local SQLite tables keep dates in.
     */
    public String DataHoraPSQL(Date data, Geral.TTipoBanco banco) {
        if (data == null) return "null";
        // Locale.US keeps ASCII digits. The time is written in the device's zone, with no offset.
        String texto = "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(data) + "'";
        // Only Oracle is wrapped in to_date; any other kind, a null banco included, gets the
        // quoted text.
        return banco == Geral.TTipoBanco.ORACLE ? "to_date(" + texto + ", 'YYYY-MM-DD HH24:MI:SS')" : texto;
    }

    // ---------------------------------------------------------------- text

    /**
     * Whether both texts are the same, a missing text counting as empty.
     */
    public static boolean StringEquals(String a, String b) {
        // A missing text equals "" but not " ".
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    public String Trim(String texto) {
        return texto == null ? "" : texto.trim();
    }

    /**
     * The first of the texts that is not empty, or an empty text.
     */
    public String Coalesce(String... textos) {
        // Texts of only spaces are skipped, but the chosen one comes back untrimmed.
        for (String t : textos) if (!StringEmpty(t)) return t;
        return "";
    }

    /**
     * The text with de replaced by para; an empty text for none.
     */
    public String ReplaceNotNull(String texto, String de, String para) {
        // de and para must not be null.
        return texto == null ? "" : texto.replace(de, para);
    }

    /**
     * The first word of the text ("MARIA DA SILVA" gives "MARIA").
     */
    public String PrimeiraPalavra(String texto) {
        // Trimmed first, so leading spaces cannot give an empty first word.
        return StringEmpty(texto) ? "" : texto.trim().split("\\s+")[0];
    }

    /**
     * The text with its first letter in upper case and the rest in lower case ("MARIA" gives "Maria").
     */
    public String PrimeiraLetraMaiuscula(String texto) {
        if (StringEmpty(texto)) return "";
        // Case follows pt-BR rules; a single letter "a" gives "A".
        String t = texto.trim().toLowerCase(PT_BR);
        return t.substring(0, 1).toUpperCase(PT_BR) + t.substring(1);
    }

    /**
     * Every word with its first letter in upper case and the rest in lower case ("MARIA DA SILVA"
     * gives "Maria Da Silva").
     */
    public String PrimeiraLetraPalavraMaiuscula(String texto) {
        if (StringEmpty(texto)) return "";
        StringBuilder sb = new StringBuilder();
        // Words are joined by single spaces: "  ana   maria " gives "Ana Maria".
        for (String p : texto.trim().split("\\s+")) sb.append(sb.length() > 0 ? " " : "").append(PrimeiraLetraMaiuscula(p));
        return sb.toString();
    }

    /**
     * The value's letters and digits put in the mask, each '#' taking the next one
     * ("12345678000190" with "##.###.###/####-##" gives "12.345.678/0001-90"). A value that does
     * not have exactly as many as the mask has '#' comes back as it is.
     */
    public String Mascara(String valor, String mascara) {
        if (valor == null) return "";
        String v = valor.replaceAll("[^0-9A-Za-z]", "");
        // Only the count is checked: any letters and digits fill the '#'s. mascara must not be
        // null.
        if (v.length() != mascara.replaceAll("[^#]", "").length()) return valor;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (char c : mascara.toCharArray()) sb.append(c == '#' ? v.charAt(i++) : c);
        return sb.toString();
    }

    /**
     * A plate as shown: old ones as "ABC-1234", Mercosul ones ("ABC1D23") as they are; any other
     * text (such as "S/P") comes back as it is.
     */
    public String FormataPlaca(String placa) {
        if (placa == null) return "";
        String p = placa.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        // The input is upper-cased first, so "abc1234" gives "ABC-1234".
        if (p.matches("[A-Z]{3}[0-9]{4}")) return p.substring(0, 3) + "-" + p.substring(3);
        // Mercosul plates come back compact and in upper case: "abc-1d23" gives "ABC1D23".
        if (p.matches("[A-Z]{3}[0-9][A-Z][0-9]{2}")) return p;
        // Anything else keeps its own case and is only trimmed.
        return placa.trim();
    }

    /**
     * The text with its letters and digits hidden by '*' except visiveis of them: the first ones
     * when inicio, else the last ones. Other characters stay, so the shape shows:
     * ("123.456.789-09", false, 2) gives "***.***.***-09".
     */
    public String OfuscarString(String texto, boolean inicio, int visiveis) {
        if (texto == null) return "";
        int total = 0;
        // The count comes first so that the last visiveis can be found in one pass. A visiveis of
        // total or more shows everything, 0 hides all.
        for (char c : texto.toCharArray()) if (Character.isLetterOrDigit(c)) total++;
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (char c : texto.toCharArray()) {
            if (!Character.isLetterOrDigit(c)) {
                sb.append(c);
                continue;
            }
            sb.append((inicio ? n < visiveis : n >= total - visiveis) ? c : '*');
            n++;
        }
        return sb.toString();
    }

    /**
     * Whether the CPF (masked or not) has 11 digits, not all the same, and the right check digits.
     */
    public boolean CPFValido(String cpf) {
        String d = RemoveMascara(cpf);
        // Repeated digits pass the check-digit sums (11111111111 does), so they are refused here.
        if (d.length() != 11 || d.matches("(\\d)\\1{10}")) return false;
        for (int j = 9; j <= 10; j++) {
            int soma = 0;
            // The first check digit weighs the first 9 digits from 10 down to 2, the second the
            // first 10 from 11 down to 2.
            for (int i = 0; i < j; i++) soma += (d.charAt(i) - '0') * (j + 1 - i);
            // A remainder of 10 becomes 0. For 12345678909 the sums are 210 and 255, which give 0
            // and 9.
            if (soma * 10 % 11 % 10 != d.charAt(j) - '0') return false;
        }
        return true;
    }

    /**
     * The file name ending in "." + ext (the case of an existing extension is ignored); "arquivo"
     * when there is no name.
     */
    public String AjustaNomeArquivoExtensao(String nomeArquivo, String ext) {
        String nome = StringEmpty(nomeArquivo) ? "arquivo" : nomeArquivo.trim();
        // "Foto.PDF" with "pdf" stays as it is; "foto" gives "foto.pdf".
        return nome.toLowerCase(Locale.ROOT).endsWith("." + ext.toLowerCase(Locale.ROOT)) ? nome : nome + "." + ext;
    }

    /**
     * Firebase and Google sign-in errors in Portuguese. A cancelled sign-in gives an empty text
     * (nothing to tell); an unknown error keeps its own text.
     */
    public String TraduzErroFirebase(String mensagem) {
        // These prefixes are matched only at the start. The empty result tells the caller to show
        // nothing.
        if (StringEmpty(mensagem) || mensagem.startsWith("12501") || mensagem.startsWith("16:")) return "";
        String[][] erros = {
                {"badly formatted", "O e-mail informado não é válido."},
                {"no user record", "Não há conta cadastrada com este e-mail."},
                {"password is invalid", "Senha incorreta."},
                {"already in use", "Este e-mail já está em uso por outra conta."},
                {"at least 6 characters", "A senha deve ter pelo menos 6 caracteres."},
                {"network error", "Sem conexão com a internet. Tente novamente."},
                {"7:", "Sem conexão com a internet. Tente novamente."},
                {"unusual activity", "Muitas tentativas seguidas. Tente novamente mais tarde."},
                {"has been disabled", "Esta conta foi desativada."},
                {"recent authentication", "Por segurança, entre novamente na sua conta para continuar."},
                {"credential is incorrect", "E-mail ou senha incorretos, ou o acesso expirou."},
                {"already exists with the same email", "Este e-mail já está ligado a outra forma de acesso."},
        };
        // The first match in the table's order wins. Matching is case-sensitive on the English
        // text.
        for (String[] e : erros) if (mensagem.contains(e[0])) return e[1];
        return mensagem;
    }

    /**
     * Title and icon of a delivery movement. The software items depend on the brand: GM has
     * OnStar, NISS a warranty card, the others connected services; a paperwork item done reads
     * "registrado" for a new car (novoUsado "N") and "transferido" for a used one.
     */
    public Geral.TMovimentoEntregaDet getMovimentoEntregaDet(Geral.TTipoMovimentoEntrega tipo, String novoUsado, String marca) {
        // marca is compared exactly, case included; null falls to the third kind.
        boolean gm = "GM".equals(marca), nissan = "NISS".equals(marca);
        String software = gm ? "OnStar" : nissan ? "Cartão garantia" : "Serviços conectados";
        Object[] d;
        // A null tipo falls to the default title.
        switch (tipo == null ? Geral.TTipoMovimentoEntrega.MOVENT_NENHUM : tipo) {
            case MOVENT_FINANCEIRO_NOK: d = new Object[]{R.drawable.ic_money_nok, "Financeiro pendente"}; break;
            case MOVENT_FINANCEIRO_AGE: d = new Object[]{R.drawable.ic_money_nok, "Financeiro em análise"}; break;
            case MOVENT_FINANCEIRO_OK: d = new Object[]{R.drawable.ic_money_ok, "Financeiro aprovado"}; break;
            case MOVENT_FINANCEIRO_REPROVADO: d = new Object[]{R.drawable.ic_money_nok, "Financeiro reprovado"}; break;
            case MOVENT_AGENDA_NOK: d = new Object[]{R.drawable.ic_agenda_nok, "Agendamento pendente"}; break;
            case MOVENT_AGENDA_OK: d = new Object[]{R.drawable.ic_agenda_ok, "Entrega agendada"}; break;
            case MOVENT_AGENDA_EXCLUIDO: d = new Object[]{R.drawable.ic_agenda_nok, "Agendamento excluído"}; break;
            case MOVENT_AGENDA_REAGENDADO: d = new Object[]{R.drawable.ic_agenda_ok, "Entrega reagendada"}; break;
            case MOVENT_DESPACHANTE_NOK: d = new Object[]{R.drawable.ic_placa_nok, "Despachante pendente"}; break;
            case MOVENT_DESPACHANTE_AGE: d = new Object[]{R.drawable.ic_placa_age, "Documentação encaminhada"}; break;
            // Any novoUsado but "N", null included, reads "transferido".
            case MOVENT_DESPACHANTE_OK: d = new Object[]{R.drawable.ic_placa_ok, "N".equals(novoUsado) ? "Veículo registrado" : "Veículo transferido"}; break;
            case MOVENT_DESPACHANTE_NA: d = new Object[]{R.drawable.ic_placa_na, "Sem despachante"}; break;
            case MOVENT_DESPACHANTE_EMP: d = new Object[]{R.drawable.ic_placa_emp, "Veículo emplacado"}; break;
            case MOVENT_SOFTWARE_NOK: d = new Object[]{gm ? R.drawable.ic_onstar_nok : nissan ? R.drawable.ic_tag_nok : R.drawable.ic_mobile2_nok, software + " pendente"}; break;
            case MOVENT_SOFTWARE_AGE: d = new Object[]{gm ? R.drawable.ic_onstar_nok : nissan ? R.drawable.ic_tag_nok : R.drawable.ic_mobile2_nok, software + " agendado"}; break;
            case MOVENT_SOFTWARE_OK: d = new Object[]{gm ? R.drawable.ic_onstar_ok : nissan ? R.drawable.ic_check_4 : R.drawable.ic_mobile2_ok, software + " registrado"}; break;
            case MOVENT_SOFTWARE_NA: d = new Object[]{gm ? R.drawable.ic_onstar_na : nissan ? R.drawable.ic_folder_white : R.drawable.ic_mobile2_na, software + " não aplicável"}; break;
            case MOVENT_SEGURO_NOK: d = new Object[]{R.drawable.ic_seguro_nok, "Seguro pendente"}; break;
            case MOVENT_SEGURO_AGE: d = new Object[]{R.drawable.ic_seguro_en, "Negociando seguro"}; break;
            case MOVENT_SEGURO_OK: d = new Object[]{R.drawable.ic_seguro_ok, "Veículo segurado"}; break;
            case MOVENT_SEGURO_NA: d = new Object[]{R.drawable.ic_seguro_na, "Seguro não aplicável"}; break;
            case MOVENT_ACESSORIO_NOK: d = new Object[]{R.drawable.ic_acessorios_nok, "Acessórios pendentes"}; break;
            case MOVENT_ACESSORIO_AGE: d = new Object[]{R.drawable.ic_acessorios_en, "Acessórios agendados"}; break;
            case MOVENT_ACESSORIO_OK: d = new Object[]{R.drawable.ic_acessorios_ok, "Acessórios instalados"}; break;
            case MOVENT_ACESSORIO_NA: d = new Object[]{R.drawable.ic_acessorios_na, "Sem acessórios"}; break;
            case MOVENT_ATENCAO_NOK: d = new Object[]{R.drawable.ic_warning, "Veículo em atenção"}; break;
            case MOVENT_ATENCAO_OK: d = new Object[]{R.drawable.ic_check_4, "Veículo regular"}; break;
            case MOVENT_REVISAO_NOK: d = new Object[]{R.drawable.ic_revisao_nok, "Revisão pendente"}; break;
            case MOVENT_REVISAO_AGE: d = new Object[]{R.drawable.ic_revisao_age, "O.S. de revisão aberta"}; break;
            case MOVENT_REVISAO_OK: d = new Object[]{R.drawable.ic_revisao_ok, "Revisão realizada"}; break;
            case MOVENT_REVISAO_NA: d = new Object[]{R.drawable.ic_revisao_na, "Revisão não aplicável"}; break;
            case MOVENT_LAVAGEM_NOK: d = new Object[]{R.drawable.ic_car_wash_nok, "Lavagem pendente"}; break;
            case MOVENT_LAVAGEM_OK: d = new Object[]{R.drawable.ic_car_wash_ok, "Veículo lavado"}; break;
            case MOVENT_ENTREGA_NOK: d = new Object[]{R.drawable.ic_carkey_nok, "Entrega pendente"}; break;
            case MOVENT_ENTREGA_OK: d = new Object[]{R.drawable.ic_carkey_ok, "Veículo entregue"}; break;
            case MOVENT_LOCALIZACAO: d = new Object[]{R.drawable.ic_truck, "Localização alterada"}; break;
            case MOVENT_PRONTO_NOK: d = new Object[]{R.drawable.ic_clock_nok, "Horário previsto"}; break;
            case MOVENT_PRONTO_OK: d = new Object[]{R.drawable.ic_clock_ok, "Horário confirmado"}; break;
            default: d = new Object[]{R.drawable.ic_update_2, "Movimentação"};
        }
        Geral.TMovimentoEntregaDet det = new Geral.TMovimentoEntregaDet();
        det.ImagemIdx = (Integer) d[0];
        det.Titulo = (String) d[1];
        return det;
    }

    /**
     * An SQL condition matching the selected rows: selecionados holds entries separated by ",",
     * each with the values of colunas separated by "." ("1.1,1.2" for EMPRESA_DMS and REVENDA_DMS
     * gives "((EMPRESA_DMS = 1 and REVENDA_DMS = 1) or (EMPRESA_DMS = 1 and REVENDA_DMS = 2))").
     * Values go quoted when texto or when they are not numbers; nothing selected matches no row.
     */
    public String MontaSqlComposta(String[] colunas, String selecionados, boolean texto) {
        StringBuilder sb = new StringBuilder();
        // An empty selecionados gives one empty entry, which is skipped.
        for (String item : (selecionados == null ? "" : selecionados).split(",")) {
            String[] valores = item.trim().split("\\.");
            // An entry with a different number of values than colunas is skipped.
            if (StringEmpty(item) || valores.length != colunas.length) continue;
            sb.append(sb.length() > 0 ? " or (" : "(");
            for (int i = 0; i < colunas.length; i++) {
                String v = valores[i].trim();
                // Only whole numbers, negative ones included, go unquoted. Quotes are doubled: a'b
                // becomes 'a''b'.
                if (texto || !v.matches("-?\\d+")) v = "'" + v.replace("'", "''") + "'";
                sb.append(i > 0 ? " and " : "").append(colunas[i]).append(" = ").append(v);
            }
            sb.append(")");
        }
        // (1 = 0) matches no row and keeps the surrounding SQL valid.
        return sb.length() == 0 ? "(1 = 0)" : "(" + sb + ")";
    }

    // ---------------------------------------------------------------- numbers

    /**
     * A value in reais as shown ("R$ 1.234,56", "1.234,56"), read in the pt-BR form: dots are
     * thousands separators and the comma the decimal one. Unreadable text gives 0.
     */
    public static double CurrencyStrToDouble(String valor) {
        if (StringEmpty(valor)) return 0;
        try {
            // Dots are dropped and the comma becomes the point: "R$ 1.234,56" gives 1234.56. Two
            // commas fail and give 0.
            return Double.parseDouble(valor.replaceAll("[^0-9,\\-]", "").replace(",", "."));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A number typed in a field, as AsFloat reads it.
     */
    public double StrToFloat(String texto) {
        return AsFloat(texto);
    }

    public double ToDouble(Double valor) {
        return valor == null ? 0 : valor;
    }

    /**
     * The whole part of the value (the decimals cut off).
     */
    public long TruncValue(double valor) {
        // Cuts toward zero: -2.7 gives -2.
        return (long) valor;
    }

    public String TruncValueStr(double valor) {
        return String.valueOf(TruncValue(valor));
    }

    /**
     * The value rounded to the nearest whole number, halves up (2.5 gives 3).
     */
    public int RoundUpValueInt(double valor) {
        // Math.round adds a half and takes the floor, so -2.5 gives -2.
        return (int) Math.round(valor);
    }

    public String RoundUpValueIntStr(double valor) {
        return String.valueOf(RoundUpValueInt(valor));
    }

    /**
     * An id as text without decimals (123.0 gives "123").
     */
    public String DoubleToIntStr(double valor) {
        // NaN gives "0", and values beyond the long range stop at its limits.
        return String.valueOf((long) valor);
    }

    public int[] ToIntArray(List<Integer> lista) {
        int[] r = new int[lista.size()];
        // Null elements become 0; a null list throws.
        for (int i = 0; i < r.length; i++) r[i] = lista.get(i) == null ? 0 : lista.get(i);
        return r;
    }

    public long[] ToLongArray(List<Long> lista) {
        long[] r = new long[lista.size()];
        for (int i = 0; i < r.length; i++) r[i] = lista.get(i) == null ? 0 : lista.get(i);
        return r;
    }

    /**
     * Instalments for valor: as many as maxParcelas allows while each instalment of the whole bill
     * (valor plus somaAtual, what is already quoted to the customer) stays at or above
     * valorMinimo, and at least one. ValorParcela is valor's share of each. E.g. 300,00 with up
     * to 10 and a minimum of 100,00 gives 3 of 100,00.
     */
    public Geral.TParcela BuscaDadosParcela(int maxParcelas, double valor, double valorMinimo, double somaAtual) {
        // One at least, even when maxParcelas is 0 or negative.
        int qtd = Math.max(1, maxParcelas);
        // The 1e-9 absorbs floating error so that exact multiples count: 0.3 / 0.1 is
        // 2.9999999999999996, which floor alone would cut to 2.
        if (valorMinimo > 0) qtd = Math.max(1, Math.min(qtd, (int) Math.floor((valor + somaAtual) / valorMinimo + 1e-9)));
        Geral.TParcela p = new Geral.TParcela();
        p.Quantidade = qtd;
        // Not rounded to cents: 100,00 in 3 gives 33.333...
        p.ValorParcela = valor / qtd;
        return p;
    }

    /**
     * The height that keeps the proportions of larguraOriginal x alturaOriginal when shown across
     * largura less margem.
     */
    public double CalculaAlturaAjustada(int larguraOriginal, int alturaOriginal, int margem, int largura) {
        // A 1000 x 500 image across 720 less 20 gives 350.
        return larguraOriginal <= 0 ? 0 : (double) alturaOriginal * (largura - margem) / larguraOriginal;
    }

    // ---------------------------------------------------------------- phone, maps, clipboard, sound

    /**
     * Whether the device can make phone calls.
     */
    public boolean TelefoneHabilitado() {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Opens the dialer with the number filled in (the mask is dropped); the user places the call.
     */
    public void Discar(String telefone) {
        String numero = RemoveMascara(telefone);
        if (numero.isEmpty()) {
            MensagemAviso("Telefone não informado.");
            return;
        }
        abre(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numero)), "Nenhum aplicativo disponível para fazer ligações.");
    }

    /**
     * Opens a WhatsApp conversation with the number, with texto ready to send when given. A
     * number without country code (10 or 11 digits) is taken as Brazilian (55).
     */
    public void ChamarWhats(String telefone, String texto) {
        // Leading zeros (a trunk prefix) go before the digits are counted.
        String numero = RemoveMascara(telefone).replaceFirst("^0+", "");
        if (numero.isEmpty()) {
            MensagemAviso("Telefone não informado.");
            return;
        }
        // "11987654321" gives "5511987654321"; 12 digits or more are taken as already holding a
        // country code.
        if (numero.length() <= 11) numero = "55" + numero;
        OpenUrl("https://wa.me/" + numero + (StringEmpty(texto) ? "" : "?text=" + Uri.encode(texto)));
    }

    /**
     * Opens the maps app on the address, for the user to start the route.
     */
    public void NavegarGPS(String endereco) {
        // geo:0,0 with q searches for the address rather than a coordinate.
        abre(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(endereco == null ? "" : endereco.trim()))),
                "Nenhum aplicativo de mapas disponível.");
    }

    private void abre(Intent i, String semAplicativo) {
        try {
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            MensagemAviso(semAplicativo);
        }
    }

    public void CopiaAreaTransferencia(String texto) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("texto", texto == null ? "" : texto));
        MensagemToast("Texto copiado.", false);
    }

    /**
     * Plays a sound from res/raw once. A sound that cannot be played is skipped.
     */
    public void AudioPlay(int somRaw) {
        try {
            MediaPlayer mp = MediaPlayer.create(ctx, somRaw);
            if (mp == null) return;
            // The player frees itself when it ends; no reference to it is kept.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Sends a broadcast inside the app: the action is the app's signature plus acao (as the
     * receivers register it), with dados in the "data" extra.
     */
    public void broadcastMessage(Context context, String acao, String dados) {
        Intent i = new Intent(Aplicacao.getAppSignature(context) + acao);
        // The package limits delivery to this app's own receivers.
        i.setPackage(context.getPackageName());
        i.putExtra("data", dados);
        context.sendBroadcast(i);
    }

    // ---------------------------------------------------------------- files, images, web

    /**
     * All the bytes of the stream, which is then closed.
     */
    public byte[] GetBytes(InputStream in) throws IOException {
        // The caller's stream is closed too, even when reading fails.
        try (InputStream is = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * The name the picked file shows to the user, else the last part of its address.
     */
    public String GetFileNameFromUri(Uri uri) {
        if (uri == null) return "";
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            } catch (RuntimeException ignored) {
            }
        }
        String nome = uri.getLastPathSegment();
        // A decoded last segment can still hold '/': "primary:Download/foto.jpg" gives "foto.jpg".
        return nome == null ? "" : nome.substring(nome.lastIndexOf('/') + 1);
    }

    /**
     * Downloads an image on the calling thread (never the main one); null when it fails.
     */
    public Bitmap BitmapFromUrl(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            try (InputStream in = con.getInputStream()) {
                // decodeStream gives null for data that is not an image.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * The centre square of the image cut as a circle (transparent corners); null for no image.
     */
    public Bitmap CircleCropBitmap(Bitmap img) {
        if (img == null) return null;
        // The side is the smaller dimension: 400 x 300 gives a 300 square, shifted 50 along x.
        int lado = Math.min(img.getWidth(), img.getHeight());
        Bitmap saida = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(img, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setTranslate(-(img.getWidth() - lado) / 2f, -(img.getHeight() - lado) / 2f);
        shader.setLocalMatrix(m);
        p.setShader(shader);
        new Canvas(saida).drawCircle(lado / 2f, lado / 2f, lado / 2f, p);
        return saida;
    }

    /**
     * The version the store page shows for the app, read on the calling thread (never the main
     * one); an empty text when the page cannot be read or shows none.
     */
    public String GetStoreAppVersion(String url) {
        // The setting URL_LOJA (Aplicacao.PREFERENCIAS) points the store's address elsewhere.
        String loja = ctx.getSharedPreferences(Aplicacao.PREFERENCIAS, Context.MODE_PRIVATE).getString(Aplicacao.CHAVE_URL_LOJA, null);
        // Only the exact prefix with its slash is swapped, so loja must end in "/" as well.
        if (loja != null) url = url.replace("https://play.google.com/", loja);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            String pagina = new String(GetBytes(con.getInputStream()), StandardCharsets.UTF_8);
            // The first form is tried first. Versions need two parts or more: "1.2.3" matches, "7"
            // does not.
            for (String padrao : new String[]{"\\[\\[\\[\"(\\d+(?:\\.\\d+)+)\"\\]\\]", "softwareVersion\">\\s*(\\d+(?:\\.\\d+)+)"}) {
                Matcher m = Pattern.compile(padrao).matcher(pagina);
                if (m.find()) return m.group(1);
            }
            return "";
        } catch (IOException | RuntimeException e) {
            return "";
        } finally {
            if (con != null) con.disconnect();
        }
    }

    // ---------------------------------------------------------------- views

    /**
     * Checks the radio button at that position of the group.
     */
    public void SetRadioGroupSelectedIndex(RadioGroup grupo, int index) {
        View v = grupo.getChildAt(index);
        if (v == null) return;
        // check() works by id, so a child without one gets a generated id.
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        grupo.check(v.getId());
    }

    /**
     * Grows the view from no height to its full height, then leaves it wrapping its content.
     */
    public void ExpandView(final View v) {
        // A view not yet laid out has width 0, so its parent's width is used. Without either, the
        // width is left free.
        int largura = v.getWidth() > 0 || !(v.getParent() instanceof View) ? v.getWidth() : ((View) v.getParent()).getWidth();
        v.measure(View.MeasureSpec.makeMeasureSpec(Math.max(largura, 0), largura > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height is measured with no limit at that width, so wrapped lines count.
        final int alvo = v.getMeasuredHeight();
        // A view already showing starts from its current height, so an expand during a collapse
        // does not jump.
        int inicio = v.getVisibility() == View.VISIBLE ? v.getHeight() : 0;
        v.getLayoutParams().height = inicio;
        v.setVisibility(View.VISIBLE);
        animaAltura(v, inicio, alvo, () -> {
            // WRAP_CONTENT again so later content changes resize the view.
            v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            v.requestLayout();
        });
    }

    /**
     * Shrinks the view to no height, then hides it (GONE).
     */
    public void CollapseView(final View v) {
        animaAltura(v, v.getHeight(), 0, () -> {
            v.setVisibility(View.GONE);
            // The height goes back to WRAP_CONTENT so the view shows at full height when made
            // visible again.
            v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        });
    }

    private void animaAltura(final View v, int de, int para, final Runnable fim) {
        ValueAnimator a = ValueAnimator.ofInt(de, para);
        a.setDuration(250);
        a.addUpdateListener(an -> {
            v.getLayoutParams().height = (int) an.getAnimatedValue();
            v.requestLayout();
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs when the animation is cancelled, so fim always runs.
                fim.run();
            }
        });
        a.start();
    }

    public static boolean IsDarkMode(Context ctx) {
        // This follows the current configuration, a night mode forced by the app included.
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * White status bar with dark icons.
     */
    public static void AlteraCorStatusWhite(Context ctx, Window window) {
        AlteraCorStatus(window, Color.WHITE, true);
    }

    /**
     * Black status bar with light icons.
     */
    public static void AlteraCorStatusBlack(Context ctx, Window window) {
        AlteraCorStatus(window, Color.BLACK, false);
    }

    /**
     * The theme's own status bar colour.
     */
    public static void AlteraCorStatusDefault(Context ctx, Window window) {
        AlteraCorStatus(window, ContextCompat.getColor(ctx, R.color.colorPrimaryDark), false);
    }

    private static void AlteraCorStatus(Window window, int cor, boolean iconesEscuros) {
        if (window == null) return;
        window.setStatusBarColor(cor);
        // Dark status bar icons exist only from Android 6 (API 23); before it only the colour
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Only the light-status-bar flag changes; the others are kept.
            flags = iconesEscuros ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }
}
