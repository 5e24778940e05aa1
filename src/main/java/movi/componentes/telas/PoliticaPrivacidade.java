/*
 * Builds a privacy-policy screen that loads a web page into a WebView while a Progress2 overlay
 * covers it, then shows the agree button once loading reaches 100%. When the user agrees while
 * online, approval and a fresh login run on a background thread and the result is posted back to
 * the main thread. Progress2's OnAnimationFinished then either confirms through OnConfirmar or
 * fades the overlay away so the user can retry. The boolean operacaook carries the outcome from
 * the posted runnable to that animation callback. The caller must assign OnAjustaCor, OnConfirmar
 * and OnVoltar before any of them can fire, because they are invoked without null checks.
 */
package movi.componentes.telas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.classes.Progress2;
import movi.componentes.objetos.ExtendedButton;
import movi.componentes.objetos.ExtendedWebView;
import movi.componentes.objetos.PanelTopo;

public class PoliticaPrivacidade
{
    public  Aplicacao                app;
    private Progress2                progress2;
    public  View                     content;
    private ExtendedWebView          webView;
    private ExtendedButton           btnConcordar;
    private RelativeLayout           gridProgress;

    /**
     * Called with tag "D" when the overlay is shown, on failure and before confirming, and with
     * tag "B" once the overlay has faded out in EscondeProgresso.
     */
    public  Constantes.OnBtnOk       OnAjustaCor;
    /**
     * Signals that agreement is complete: after a successful approval animation, or straight from
     * the click when there is no connection.
     */
    public  Constantes.OnBtnOk       OnConfirmar;
    /**
     * Fired by the top panel's close button and by Callback when the page fails to load.
     */
    public  Constantes.OnBtnOk       OnVoltar;

    /**
     * Written and read on the main thread, both in the posted runnable and in
     * OnAnimationFinished to pick between confirming and hiding the progress.
     */
    private boolean operacaook = false;

    public PoliticaPrivacidade(Aplicacao app)
    {
        this.app = app;

        content = ((Activity) this.app.ctx).getLayoutInflater().inflate(R.layout.lay_politica_privacidade, null);
        content.setFocusableInTouchMode(true);
        content.requestFocus();

        PanelTopo topo = new PanelTopo(content, "", this.app);
        // Closing the top panel forwards to OnVoltar with a null sender and an empty tag.
        topo.closeListener = new Constantes.OnBtnCancel() { public void onSelected(Object sender, String tag) { OnVoltar.onSelected(null, ""); } };
        topo.AlterarCores(Color.parseColor("#000000"), 0);

        try
        {
            // The icon is looked up by name in the package named by R.string.PACKAGE_NAME; any
            // exception, such as an unknown package or an id of 0, is swallowed and leaves
            // imgIcon2 unchanged.
            Resources foreignResources = this.app.ctx.getPackageManager().getResourcesForApplication(this.app.ctx.getString(R.string.PACKAGE_NAME));
            Drawable drawable;
            int id = foreignResources.getIdentifier("icon2", "drawable", this.app.ctx.getString(R.string.PACKAGE_NAME));
            drawable = ContextCompat.getDrawable(this.app.ctx, id);
            topo.imgIcon2.setImageDrawable(drawable);
            topo.imgIcon2.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
        }

        btnConcordar = (ExtendedButton) content.findViewById(R.id.btnConcordar);
        btnConcordar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!PoliticaPrivacidade.this.app.ValidClick("btnconcordar")) return;

                PoliticaPrivacidade.this.app.ut.ToqueFeedback();

                // Offline, the server approval is skipped and the screen confirms at once.
                if (PoliticaPrivacidade.this.app.Conectado()) {
                    OnAjustaCor.onSelected("", "D");
                    progress2.AtualizaEstagio(0, "Atualizando política de privacidade....");
                    // The overlay starts one content width off to the right and slides back to 0;
                    // alpha is reset to 1 because an earlier EscondeProgresso may have faded it to
                    // 0.
                    gridProgress.setTranslationX(content.getWidth());
                    gridProgress.setAlpha(1);
                    gridProgress.setVisibility(View.VISIBLE);
                    gridProgress.animate().translationX(0);

                    // The approval and login calls run off the main thread, and only their
                    // combined boolean result is handed back.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-login runs only after approval succeeds. The session is closed
                            // first so that EfetuaLogin starts fresh, and its result is the
                            // final outcome stored in operacaook.
                            boolean ok = PoliticaPrivacidade.this.app.AprovarPoliticaPrivacidade();
                            if (ok) {
                                PoliticaPrivacidade.this.app.FecharSessao(true, false);
                                ok = PoliticaPrivacidade.this.app.EfetuaLogin("", "", "");
                            }
                            final boolean resultado = ok;

                            // View updates and operacaook must happen on the main looper, so the
                            // result is posted there.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    if (PoliticaPrivacidade.this.app.ut.IsFinishing()) return;
                                    // operacaook is set before AtualizaEstagio so that any
                                    // OnAnimationFinished that follows reads this attempt's
                                    // result.
                                    operacaook = resultado;
                                    if (operacaook) {
                                        progress2.AtualizaEstagio(1, "Política atualizada com sucesso...");
                                    } else {
                                        progress2.AtualizaEstagio(2, app.getMensagemErro());
                                        OnAjustaCor.onSelected("", "D");
                                    }
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    OnAjustaCor.onSelected("", "D");
                    OnConfirmar.onSelected(null, "");
                }
            }
        });
        // Hidden until EscondeProgresso reveals it after the page has loaded.
        btnConcordar.setVisibility(View.GONE);

        progress2 = new Progress2(this.app);
        progress2.OnAnimationFinished = new Constantes.OnBtnOk()
        {
            @Override
            public void onSelected(Object sender, String tag)
            {
                // Success leads to confirmation; failure fades the overlay and shows the agree
                // button again so the user can retry.
                if (operacaook)
                {
                    OnAjustaCor.onSelected("", "D");
                    OnConfirmar.onSelected(null, "");
                } else {
                    EscondeProgresso();
                }
            }
        };

        gridProgress = (RelativeLayout) content.findViewById(R.id.gridProgress);
        // -1, -1 is MATCH_PARENT in both directions, so the progress view fills the overlay.
        gridProgress.addView(progress2.content, new RelativeLayout.LayoutParams(-1,-1));
        gridProgress.setVisibility(View.VISIBLE);
        // Top padding is the status bar height plus 20 dp converted to pixels.
        gridProgress.setPadding(0, PoliticaPrivacidade.this.app.ut.getStatusBarHeight() + PoliticaPrivacidade.this.app.ut.UnitDPtoInt(20), 0, 0);

        // Waits 100 ms on a worker thread, then sets the loading stage on the main thread unless
        // the activity is finishing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(100);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (PoliticaPrivacidade.this.app.ut.IsFinishing()) return;
                        progress2.AtualizaEstagio(0, "Carregando política de privacidade....");
                    }
                });
            }
        }).start();



        webView = (ExtendedWebView) content.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Callback handles page load errors by leaving the screen.
        webView.setWebViewClient(new Callback());
        webView.loadUrl("https://app.example/termos/" + this.app.configApp.DominioIdEmpresaGrupo);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Only a full 100 reading hides the overlay; intermediate progress values are
                // ignored.
                if (progress == 100)
                {
                    EscondeProgresso();
                }
            }
        });


    }


    /**
     * Fades the overlay to alpha 0, and only when that fade ends hides it, reveals the agree
     * button and reports tag "B".
     */
    private void EscondeProgresso()
    {
        gridProgress.animate().alpha(0).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // ViewPropertyAnimator keeps its listener for later animations, so without
                // clearing it the next slide-in on gridProgress would hide the overlay again when
                // it ends.
                gridProgress.animate().setListener(null);
                gridProgress.setVisibility(View.GONE);
                btnConcordar.setVisibility(View.VISIBLE);
                OnAjustaCor.onSelected("", "B");
            }
        });
    }

    public class Callback extends WebViewClient
    {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Leaves the screen first, then shows a warning that the policy could not be loaded.
            OnVoltar.onSelected("", "");
            app.ut.MensagemAviso("Não foi possível carregar a política de privacidade.");
        }
    }

}
