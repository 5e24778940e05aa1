package movi.componentes.navegador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;

/**
 * Embedded browser (JavaScript and DOM storage on) for web content. The page can ask the app to
 * run its action by calling MoviApp.acao(); full-screen HTML5 video is shown over the page and
 * reported through OnFullScreen (Boolean). paddingTop/paddingBottom (px) become CSS padding of the
 * page's body once the page has loaded and margemAtualizada is true.
 */
public class Navegador {

    public View content;
    /**
     * Starts true, so the paddings go in at the first load unless the host sets this to false
     * first.
     */
    public boolean margemAtualizada = true;
    public int paddingTop, paddingBottom;
    public Constantes.OnBtnOk OnFullScreen;   // onSelected(Boolean entrouEmTelaCheia, "")
    public Constantes.OnBtnOk OnLoaded;       // onSelected(String url, String tituloDaPagina)
    public Constantes.OnBtnOk OnAppAction;    // onSelected("", "")

    private Aplicacao app;
    private WebView webView;
    private FrameLayout slTelaCheia;
    private View progress;
    private View videoTelaCheia;
    private WebChromeClient.CustomViewCallback videoCallback;
    private WebChromeClient chromeClient;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Neither flag nor texto changes anything: every caller passes false and "". */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public Navegador(Aplicacao app, boolean flag, String texto) {
        this.app = app;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_navegador, null, false);
        webView = content.findViewById(R.id.webNavegador);
        slTelaCheia = content.findViewById(R.id.slTelaCheia);
        progress = content.findViewById(R.id.progressNavegador);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Media can start playing without a tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Every page loaded in this WebView sees window.MoviApp.
        webView.addJavascriptInterface(new Ponte(), "MoviApp");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Web addresses stay in here; other schemes (tel:, mailto:, whatsapp:, ...) go to
                // the app that handles them.
                String url = request.getUrl().toString();
                // Returning false lets the WebView load the address itself.
                if (url.startsWith("http://") || url.startsWith("https://")) return false;
                Navegador.this.app.ut.OpenUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // A page without a title is reported with "".
                if (OnLoaded != null) OnLoaded.onSelected(url, view.getTitle() == null ? "" : view.getTitle());
                // Runs after every page load and waits up to 50 checks, about 5 s, for
                // margemAtualizada.
                AplicaMargens(50);
            }
        });

        chromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second full-screen view while one is showing is refused at once through its
                // own callback.
                if (videoTelaCheia != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                videoTelaCheia = view;
                videoCallback = callback;
                // -1 is MATCH_PARENT in both directions.
                slTelaCheia.addView(view, new FrameLayout.LayoutParams(-1, -1));
                slTelaCheia.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE, so the WebView keeps its size behind the video.
                webView.setVisibility(View.INVISIBLE);
                if (OnFullScreen != null) OnFullScreen.onSelected(Boolean.TRUE, "");
            }

            @Override
            public void onHideCustomView() {
                // Also called by Voltar, so it must tolerate having no video.
                if (videoTelaCheia == null) return;
                slTelaCheia.removeView(videoTelaCheia);
                slTelaCheia.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                videoTelaCheia = null;
                // Tells the WebView the full-screen view is gone, so the player leaves full screen
                // too.
                if (videoCallback != null) videoCallback.onCustomViewHidden();
                videoCallback = null;
                if (OnFullScreen != null) OnFullScreen.onSelected(Boolean.FALSE, "");
            }
        };
        webView.setWebChromeClient(chromeClient);
    }

    public void Navegar(String url) {
        webView.loadUrl(url);
    }

    /** Pauses the page's video and audio, and asks embedded (YouTube-style) players to pause. */
    public void PauseVideos() {
        // Each element has its own try/catch, so one failing element does not stop the rest. The
        // iframe message is only acted on by players that listen for that command.
        webView.evaluateJavascript("(function(){document.querySelectorAll('video,audio').forEach(function(v){try{v.pause();}catch(e){}});"
                + "document.querySelectorAll('iframe').forEach(function(f){try{f.contentWindow.postMessage("
                + "'{\"event\":\"command\",\"func\":\"pauseVideo\",\"args\":\"\"}','*');}catch(e){}});})();", null);
    }

    /** Loads the page again, from its top. */
    public void Reload() {
        // Scrolls to the top before reloading, so the page comes back from its top.
        webView.scrollTo(0, 0);
        webView.reload();
    }

    /**
     * Back key: leaves full-screen video, else goes back in the page history. False when there is
     * nothing to go back to, so the host can close.
     */
    public boolean Voltar() {
        if (videoTelaCheia != null) {
            // The same path as the WebView closing the video itself.
            chromeClient.onHideCustomView();
            return true;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Writes the paddings into the page once the host says they are final; until then it looks
     * again every 100 ms, at most the given number of times.
     */
    private void AplicaMargens(int tentativas) {
        if (app.ut.IsFinishing()) return;
        if (!margemAtualizada) {
            // Gives up silently after the last try, and the page keeps no padding.
            if (tentativas > 0) handler.postDelayed(() -> AplicaMargens(tentativas - 1), 100);
            return;
        }
        // Nothing is written when both paddings are 0.
        if (paddingTop == 0 && paddingBottom == 0) return;
        // The paddings are device pixels; the page measures in CSS pixels.
        float densidade = app.ctx.getResources().getDisplayMetrics().density;
        // If the body does not exist yet, the script does nothing.
        webView.evaluateJavascript("(function(){if(!document.body)return;document.body.style.paddingTop='"
                + Math.round(paddingTop / densidade) + "px';document.body.style.paddingBottom='"
                + Math.round(paddingBottom / densidade) + "px';})();", null);
    }

    /** What the page sees as window.MoviApp. Called on a WebView thread, so it posts to the main one. */
    private class Ponte {
        @JavascriptInterface
        public void acao() {
            // Skipped when the host is closing or no action is set.
            handler.post(() -> {
                if (app.ut.IsFinishing() || OnAppAction == null) return;
                OnAppAction.onSelected("", "");
            });
        }
    }
}
