/*
 * Builds the top bar, then puts a Navegador view filling gridNavegador and loads the URL.
 * Navegador reports back through two callbacks: full-screen changes hide or show the bar, and each
 * load may set the bar's title. Pausing the screen pauses the page's videos.
 */
package movi.componentes.objetos;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.navegador.Navegador;

/**
 * Full-screen browser for the extra URL (required; without it the screen closes). Extras TITULO
 * (the bar's title; without it the page's own title is shown) and STATUS_BAR_COLOR ("W" = white
 * status bar). Back goes back in the page history, then closes. No result.
 */
public class actNavegador extends ExtendedActivity {

    private Aplicacao app;
    private Navegador navegador;
    private PanelTopo panelTopo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_act_navegador);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        Bundle extras = getIntent().getExtras();
        String url = extras == null ? "" : extras.getString("URL", "");
        String titulo = extras == null ? "" : extras.getString("TITULO", "");
        // The status bar is white only for exactly W; any other value leaves the default.
        if (extras != null && "W".equals(extras.getString("STATUS_BAR_COLOR", "")))
            setStatusBarColor(StatusBarColorStack.WhiteTitle);

        // The bar is built before the URL check, and its close button finishes the screen.
        panelTopo = new PanelTopo(this, titulo, app);
        panelTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String output) {
                finish();
            }
        };

        if (Utils.StringEmpty(url)) {
            finish();
            return;
        }

        navegador = new Navegador(app, false, "");
        navegador.OnFullScreen = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object valor, String texto) {
                // valor is a Boolean: true hides the bar for full screen, false shows it again.
                findViewById(R.id.panelTopoParent).setVisibility((Boolean) valor ? View.GONE : View.VISIBLE);
            }
        };
        navegador.OnLoaded = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object valor, String tituloPagina) {
                // The page title replaces the bar title only when no TITULO was given, and it does
                // so on every load.
                if (Utils.StringEmpty(titulo)) panelTopo.lblTitulo.setText(tituloPagina);
            }
        };
        ((FrameLayout) findViewById(R.id.gridNavegador)).addView(navegador.content, new FrameLayout.LayoutParams(-1, -1));
        navegador.Navegar(url);
    }

    @Override
    public void onBackPressed() {
        // When Voltar returns true the press is consumed; otherwise the default back behaviour
        // closes the screen.
        if (navegador != null && navegador.Voltar()) return;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // navegador is null when the screen closed for lack of a URL.
        if (navegador != null) navegador.PauseVideos();
    }
}
