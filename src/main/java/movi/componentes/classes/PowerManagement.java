package movi.componentes.classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import movi.componentes.Aplicacao;

/**
 * Asks the user, once, to exempt the app from battery optimisation, so that the home screen's lead
 * polling and the push messages keep working while the phone saves battery.
 */
public class PowerManagement {
    private static final String CHAVE_SOLICITADO = "POWER_SAVER_SOLICITADO";

    /**
     * Opens the system's request only for a connected user whose app is not exempt yet, and only
     * the first time: the answer is the user's, so it is never asked again.
     */
    public void startPowerSaverIntent(Context ctx, Aplicacao app) {
        // Battery optimisation exemptions only exist from Android 6 (M) on, and a user who is not
        // connected is never asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !app.Conectado()) return;

        SharedPreferences pref = ctx.getSharedPreferences(Aplicacao.PREFERENCIAS, Context.MODE_PRIVATE);
        // Once the flag is set the request never comes back, whatever the user answered.
        if (pref.getBoolean(CHAVE_SOLICITADO, false)) return;

        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) return;

        Intent in = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + ctx.getPackageName()));
        // Devices without that request get the list of apps' battery settings instead.
        if (in.resolveActivity(ctx.getPackageManager()) == null)
            in = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // When neither screen exists nothing opens and the flag stays unset, so the next call
        // checks again.
        if (in.resolveActivity(ctx.getPackageManager()) == null) return;

        // The flag is saved before the screen opens, so even a closed or denied request counts as
        // asked.
        pref.edit().putBoolean(CHAVE_SOLICITADO, true).apply();
        ctx.startActivity(in);
    }
}
