package movi.componentes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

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
    private static final Gson gson = new GsonBuilder().setDateFormat(FORMATO_DATA_JSON).serializeSpecialFloatingPointValues().create();

    private final Context ctx;

    public Utils(Context context) {
        ctx = context;
    }

    public static boolean StringEmpty(Object text) {
        return text == null || text.toString().trim().isEmpty();
    }

    /**
     * Only the digits of a masked text ("123.456-78" gives "12345678").
     */
    public static String RemoveMascara(String texto) {
        return texto == null ? "" : texto.replaceAll("[^0-9]", "");
    }

    /**
     * A number as typed or shown: "1234.5", "1.234,56" and "R$ 1.234,56" all read; empty or
     * unreadable text gives 0. With a comma, the dots are thousands separators.
     */
    public static double AsFloat(String valor) {
        if (StringEmpty(valor)) return 0;
        String v = valor.replaceAll("[^0-9,.\\-]", "");
        if (v.contains(",")) v = v.replace(".", "").replace(",", ".");
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long AsLong(String texto) {
        return (long) AsFloat(texto);
    }

    public static int AsInteger(String texto) {
        return (int) AsFloat(texto);
    }

    /**
     * A value in reais, as "R$ 1.234,56".
     */
    public static String FormatCurrency(double valor) {
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(valor).replace('\u00A0', ' ');
    }

    /**
     * The colour darkened by the given fraction (0 keeps it, 1 gives black); alpha is kept.
     */
    public static int DarkerColor(int cor, float incremento) {
        float f = Math.max(0f, Math.min(1f, 1f - incremento));
        return Color.argb(Color.alpha(cor), Math.round(Color.red(cor) * f), Math.round(Color.green(cor) * f), Math.round(Color.blue(cor) * f));
    }

    public boolean EmailValido(String email) {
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
        SimpleDateFormat sdf = new SimpleDateFormat(formato, Locale.US);
        sdf.setLenient(false);
        try {
            return sdf.parse(texto.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole days from inicio to fim, negative when fim comes first.
     */
    public int DiasEntreDatas(Date inicio, Date fim) {
        return (int) TimeUnit.MILLISECONDS.toDays(inicioDoDia(fim).getTime() - inicioDoDia(inicio).getTime() + TimeUnit.HOURS.toMillis(12));
    }

    /**
     * Whole years from inicio to fim, as an age is counted; negative when fim comes first.
     */
    public int AnosEntreDatas(Date inicio, Date fim) {
        if (fim.before(inicio)) return -AnosEntreDatas(fim, inicio);
        Calendar a = Calendar.getInstance();
        a.setTime(inicio);
        Calendar b = Calendar.getInstance();
        b.setTime(fim);
        int anos = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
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
        HideKeyboardFromView(foco != null ? foco : ((Activity) ctx).getWindow().getDecorView());
    }

    public void ShowKeyboardFromView(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The brand's logo (drawable logo_&lt;marca&gt;) when the app has one, else the app's icon.
     */
    public void SetaImagemLogo(ImageView img, String marca) {
        int id = StringEmpty(marca) ? 0 : ctx.getResources().getIdentifier("logo_" + marca.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_"), "drawable", ctx.getPackageName());
        img.setImageResource(id != 0 ? id : R.drawable.icon2);
    }

    /**
     * The text without accents ("Ação" gives "Acao"), for searches that ignore them.
     */
    public String RemoveAcentos2(String texto) {
        if (texto == null) return "";
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Whether both are null, or both show the same text.
     */
    public boolean IsEqual(Object a, Object b) {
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
        return data == null ? "" : new SimpleDateFormat(formato, new Locale("pt", "BR")).format(data);
    }

    /**
     * The weekday's name in Portuguese ("Segunda-feira").
     */
    public String DataParaDiaSemanaString(Date data) {
        String[] dias = {"Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sábado"};
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        return dias[c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    public Date AddDays(Date data, int dias) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        c.add(Calendar.DAY_OF_MONTH, dias);
        return c.getTime();
    }

    /**
     * Fills a table with one of the web service's tables: the columns of grupo (those the table
     * lacks are added) and the rows in dados, a JSON array of rows, each an array of the cells in
     * the columns' order (dates as FORMATO_DATA_JSON text, null for no value).
     */
    public void AlimentaDataTable(ERPDataTable dt, Geral.TGrupoCampos grupo, String dados) {
        Geral.TColuna[] colunas = grupo.Colunas == null ? new Geral.TColuna[0] : grupo.Colunas;
        for (Geral.TColuna c : colunas)
            if (!dt.ContainsColumn(c.Nome)) dt.AddColumn(c.AceitaNull, c.Nome, c.Tamanho, c.Tipo, c.ValorPadrao);
        if (StringEmpty(dados)) return;
        JsonArray linhas = JsonParser.parseString(dados).getAsJsonArray();
        for (JsonElement linha : linhas) {
            JsonArray celulas = linha.getAsJsonArray();
            ERPDataTable.ERPDataRow r = dt.NewRow();
            for (int i = 0; i < colunas.length && i < celulas.size(); i++) {
                JsonElement v = celulas.get(i);
                if (v.isJsonNull()) continue;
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
        return act.isFinishing() || act.isDestroyed();
    }

    public void OpenUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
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
     * Shows a message with an OK button.
     */
    public void MensagemAviso(String mensagem) {
        if (IsFinishing()) return;
        new AlertDialog.Builder(ctx)
                .setMessage(mensagem)
                .setPositiveButton("OK", null)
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
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(senha.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String ToJson(Object item) {
        return gson.toJson(item);
    }

    public <T> T FromJson(String json, Class<T> classe) {
        return gson.fromJson(json, classe);
    }

    public static boolean IsDarkMode(Context ctx) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = iconesEscuros ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }
}
