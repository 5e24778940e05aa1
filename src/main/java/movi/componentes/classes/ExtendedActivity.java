/*
 * Base activity that reports its lifecycle to the rest of the app. It sends broadcasts whose
 * action is the app signature plus a suffix, on resume, on pause, on permission results and for
 * two request codes in onActivityResult. On resume it records itself as the active activity and
 * context in the application object, and it reapplies the status bar color unless a popup is open.
 * onCreate resets statusBarColor to DefaultTheme, so a subclass must set its color after calling
 * super.onCreate. Crashlytics gets a log line when each screen is created or destroyed.
 */
package movi.componentes.classes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import movi.componentes.Aplicacao;
import movi.componentes.Utils;
import movi.componentes.inicializacao;

public class ExtendedActivity extends AppCompatActivity {

    /**
     * True while the window is attached, which is a longer span than resumed to paused.
     */
    private boolean activityActive = false;
    /**
     * Read in onResume to pick the status bar color.
     */
    private StatusBarColorStack statusBarColor;

    public boolean getActivityActive() {
        return activityActive;
    }
    public void setActivityActive(boolean activityActive) {
        this.activityActive = activityActive;
    }

    public StatusBarColorStack getStatusBarColor() { return this.statusBarColor; }
    public void setStatusBarColor(StatusBarColorStack statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default title bar color
        setStatusBarColor(StatusBarColorStack.DefaultTheme);

        ((inicializacao)getApplicationContext()).setQtdPopupActive(0, true);

        FirebaseCrashlytics.getInstance().log("Criou a tela: " + getComponentName().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        Context context = getApplicationContext();
        // Sent from the application context with an empty "data" extra; receivers match on the
        // signature-prefixed action.
        Intent i = new Intent(Aplicacao.getAppSignature(context)  + "APP_ON_RESUME");
        i.putExtra("data", "");
        context.sendBroadcast(i);

        // The cast requires the application class to be inicializacao; any other class throws
        // ClassCastException here.
        inicializacao melterApp = (inicializacao)context;
        melterApp.setActiveActivity(getClass().getSimpleName());
        melterApp.setActiveContext(this);

        // When there is a popup is opened, do not exect code
        if (melterApp.getQtdPopupActive() > 0)
            return;

        // Changes the title bar to black
        if (getStatusBarColor() == StatusBarColorStack.BlackTitle)
            Utils.AlteraCorStatusBlack(context, getWindow());
        // Changes the title bar to white
        else if (getStatusBarColor() == StatusBarColorStack.WhiteTitle)
            Utils.AlteraCorStatusWhite(context, getWindow());
        // Changes the title bar to original
        else
            Utils.AlteraCorStatusDefault(this, getWindow());
    }

    @Override
    protected void onPause() {
        super.onPause();

        Context context = getApplicationContext();
        Intent i = new Intent(Aplicacao.getAppSignature(context)  + "APP_ON_PAUSE");
        i.putExtra("data", "");
        context.sendBroadcast(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FirebaseCrashlytics.getInstance().log("Destruiu a tela: " + getComponentName().toString());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setActivityActive(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setActivityActive(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the request code, permission names and grant results on to any receiver as
        // extras.
        Intent intentOnRequestPermissionsResult = new Intent(Aplicacao.getAppSignature(this)  + "onRequestPermissionsResult");
        intentOnRequestPermissionsResult.putExtra("REQUEST_CODE", requestCode);
        intentOnRequestPermissionsResult.putExtra("PERMISSIONS", permissions);
        intentOnRequestPermissionsResult.putExtra("GRANT_RESULTS", grantResults);
        sendBroadcast(intentOnRequestPermissionsResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For 1011 with RESULT_OK, the Uri from data.getData() is broadcast as "DATA" under
        // "onMediaGalleryOk".
        if (requestCode == 1011) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(Aplicacao.getAppSignature(this) + "onMediaGalleryOk");
                intent.putExtra("DATA", data.getData());
                sendBroadcast(intent);
            }
        }
        else if (requestCode == 1031) {
            //TODO: Verificar se quando cancela retorna null
            if (resultCode == RESULT_OK) {
                // The 1031 result is broadcast from the main thread about 50 ms after
                // onActivityResult returns, because the background thread sleeps and then posts to
                // the main looper.
                new java.lang.Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(50);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Aplicacao.getAppSignature(getApplicationContext()) + "onPromptPDFOk");
                                intent.putExtra("DATA", data.getData());
                                sendBroadcast(intent);
                            }
                        });
                    }
                }).start();
            }
        }
    }
}
