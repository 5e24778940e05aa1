/*
 * Adds nothing to WebView beyond its two standard constructors; the (Context, AttributeSet) one is
 * the one XML inflation calls.
 */
package movi.componentes.objetos;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView usada nos layouts do app (lay_politica_privacidade).
 */
public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
