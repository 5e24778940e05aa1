/*
 * Runs the login screen: it checks that user and password are filled in, then performs the login
 * on a worker thread and handles the result back on the main thread. A progress overlay is shown
 * while the attempt runs. On success the activity closes; on failure an error message is shown.
 * The worker and the main-thread callback share the operacaoOK flag, which is reset before each
 * attempt. Side links open the privacy page in a browser and this app's store page.
 */
package movi.admin.inicio;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.StatusBarColorStack;

public class actLogin extends ExtendedActivity {
    private EditText edtLogin, edtSenha;
    private Aplicacao app;
    private View progress;
    private Handler handler;
    /**
     * Written by the worker thread and read by the runnable it posts to the main thread. It is
     * reset to false before every attempt.
     */
    private boolean operacaoOK = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_login);
        setStatusBarColor(StatusBarColorStack.WhiteTitle);
        // Supplies the helpers (app.ut), the ValidClick gate and the login call used by the rest
        // of the screen.
        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        TextView lblVersao = findViewById(R.id.lblVersao);
        // If the package lookup fails, the exception is swallowed and the label keeps its text
        // from the layout.
        try {
            PackageInfo pInfo = app.ctx.getPackageManager().getPackageInfo(app.ctx.getPackageName(), 0);
            String version = pInfo.versionName;
            lblVersao.setText("Versão " + version);
        } catch (PackageManager.NameNotFoundException e) {
        }

        findViewById(R.id.layLogintxtPolitica).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ValidClick is keyed by a per-control name; when it returns false the click is
                // dropped.
                if (!app.ValidClick("txtpolitica")) return;

                app.ut.OpenUrl("https://empresa.example/privacy.html");
            }
        });

        findViewById(R.id.lblAtualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("atualizar")) return;

                final String appPackageName = getPackageName();

                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                if (goToMarket.resolveActivity(getPackageManager()) != null) {
                    startActivity(goToMarket);
                }

            }
        });

        edtLogin = findViewById(R.id.layLoginedtLogin);
        edtSenha = findViewById(R.id.layLoginedtSenha);
        edtSenha.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key on the password keyboard hides the keyboard and submits through the
                // same path as the button. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(edtSenha);
                    efetuaLogin();
                    return true;
                }
                return false;
            }
        });

        Button btnConectar = findViewById(R.id.layLoginbtnConectar);
        btnConectar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                efetuaLogin();
            }
        });
    }

    /**
     * Validates the fields, then runs the login off the main thread and reports the result through
     * a handler on the main looper.
     */
    private void efetuaLogin() {
        if (!app.ValidClick("btnconectar")) return;

        // The user field is checked first, so when both fields are empty only the user field gets
        // focus and an error.
        if (Utils.StringEmpty(edtLogin.getText().toString())) {
            edtLogin.requestFocus();
            edtLogin.setError("Preencha seu usuário");
            return;
        }

        if (Utils.StringEmpty(edtSenha.getText().toString())) {
            edtSenha.requestFocus();
            edtSenha.setError("Preencha sua senha");
            return;
        }

        operacaoOK = false;
        progress.setVisibility(View.VISIBLE);

        // Bound to the main looper so the posted result can touch views from the worker thread.
        handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker sleeps for 2000 ms before logging in, so the overlay stays up for at
                // least two seconds.
                SystemClock.sleep(2000);
                app.LimpaDefault();
                // The login is lowercased and trimmed (" Joao " becomes "joao"). The password is
                // not trimmed and is passed through CriptografaSenha. The third argument is an
                // empty string.
                operacaoOK = app.EfetuaLogin(edtLogin.getText().toString().toLowerCase().trim(), app.ut.CriptografaSenha(edtSenha.getText().toString()), "");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity closed during the attempt, the callback returns without
                        // touching views.
                        if(isFinishing()){
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        if(operacaoOK){
                            finish();
                        }else{
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                    }
                });
            }
        }).start();
    }

}
