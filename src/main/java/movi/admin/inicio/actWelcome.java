/*
 * Runs the welcome screen. A start button fades in a terms overlay; confirming it closes this
 * activity and opens actLogin. Cancelling it or pressing back fades the overlay out again. The
 * status bar color is switched together with the overlay, and the top logo is pushed below the
 * status bar when that bar has a measured height.
 */
package movi.admin.inicio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.StatusBarColorStack;

public class actWelcome extends ExtendedActivity {
    private Aplicacao app;
    /**
     * The terms overlay. It stays GONE until SolicitaAceite makes it visible, and EsconderAceite
     * hides it again.
     */
    private View telaTermos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_welcome);
        setStatusBarColor(StatusBarColorStack.WhiteTitle);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        Button btnComecar = findViewById(R.id.layWelcomebtnComecar);
        btnComecar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btncomecar")) return;

                SolicitaAceite();
            }
        });

        int statusbarheight = app.ut.getStatusBarHeight();


        // The logo is repositioned only when the status bar height is positive; otherwise the
        // layout's own placement is kept.
        if (statusbarheight > 0) {
            RelativeLayout.LayoutParams paramImagem = new RelativeLayout.LayoutParams(app.ut.UnitDPtoInt(90), app.ut.UnitDPtoInt(90));
            paramImagem.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Top margin = status bar height + UnitDPtoInt(20). For example, a 72 px bar plus 60
            // gives 132.
            paramImagem.setMargins(0, statusbarheight + app.ut.UnitDPtoInt(20), 0, 0);
            ImageView imgTop = findViewById(R.id.imgTop);
            imgTop.setLayoutParams(paramImagem);
        }

        telaTermos = findViewById(R.id.telaTermos);
        telaTermos.setVisibility(View.GONE);
        // The overlay must be focusable in touch mode so that requestFocus in SolicitaAceite gives
        // it key focus and the back key reaches this listener.
        telaTermos.setFocusableInTouchMode(true);
        telaTermos.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled only on key-up and consumed, so it hides the overlay instead of
                // leaving the screen. Other keys fall through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    EsconderAceite();
                    return true;
                }
                return false;
            }
        });

        Button btnConfirmar = findViewById(R.id.btnConfirmar);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!app.ValidClick("confirmar")) return;

                // The welcome screen is closed first, then actLogin is started with request code
                // 1018 through app.ctx cast to an Activity.
                finish();
                Intent i;
                i = new Intent(app.ctx, actLogin.class);
                ((Activity) app.ctx).startActivityForResult(i, 1018);
            }
        });

        View llLblPolitica = findViewById(R.id.llPolitica);
        llLblPolitica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("lblpolitica")) return;

                app.ut.OpenUrl("https://empresa.example/privacy.html");

            }
        });

        findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("cancelar")) return;
                EsconderAceite();
            }
        });

        TextView lblPolitica = findViewById(R.id.lblPolitica);
        // The underline flag is OR-ed into the existing paint flags so the other flags are kept.
        lblPolitica.setPaintFlags(lblPolitica.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Sets alpha to 0 before making the overlay visible so it fades in over 250 ms rather than
     * flashing. It takes focus for the back key and switches the status bar to the default color.
     */
    private void SolicitaAceite() {
        telaTermos.setAlpha(0);
        telaTermos.setVisibility(View.VISIBLE);
        telaTermos.requestFocus();
        telaTermos.animate().alpha(1).setDuration(250);
        Utils.AlteraCorStatusDefault(this, getWindow());
    }

    /**
     * Fades the overlay out over 250 ms. A worker sleeps for the same 250 ms and then sets it GONE
     * on the main thread, so the overlay keeps covering the screen until the fade ends. If the
     * activity is finishing by then, the last step is skipped.
     */
    private void EsconderAceite() {
        Utils.AlteraCorStatusWhite(this, getWindow());
        telaTermos.animate().alpha(0).setDuration(250);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(250);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;

                        telaTermos.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

}
