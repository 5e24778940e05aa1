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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import componentes.R;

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
