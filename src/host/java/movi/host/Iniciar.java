package movi.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import movi.componentes.Aplicacao;
import movi.stubs.ws.ServidorWS;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as its host would, under Robolectric: the web service's stand-in runs on
 * this machine, the application is created and the launcher activity is opened. The texts the
 * screen shows are printed and the screen is saved as a PNG (first argument).
 * Run: mvn -q test-compile exec:exec@iniciar
 */
public class Iniciar {
    /**
     * args[0], when given, is the path of the PNG. The exit code is 0 only when the test passed.
     */
    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, and url() then names it.
        ServidorWS ws = ServidorWS.inicia(0);
        // These values reach Host as system properties, which Host reads whatever class loader
        // Robolectric runs it in.
        System.setProperty("movi.ws.url", ws.url());
        System.setProperty("movi.png", args.length > 0 ? args[0] : "target/screenshots/inicio.png");
        Result r = JUnitCore.runClasses(Host.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        ws.para();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Points the app's preferences at the stand-in: the service's and the app store's address. */
    public static void apontaServico(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Aplicacao.PREFERENCIAS, Context.MODE_PRIVATE).edit()
                .putString(Aplicacao.CHAVE_URL_BASE, url).putString(Aplicacao.CHAVE_URL_LOJA, url).commit();
    }

    /** The host side: Robolectric's runner gives the Android runtime. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void abreLauncher() throws Exception {
            Context ctx = RuntimeEnvironment.getApplication();
            apontaServico(System.getProperty("movi.ws.url"));

            // This resolves the manifest's launcher activity of this package, the one the home
            // screen would start.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
            List<ResolveInfo> lista = ctx.getPackageManager().queryIntentActivities(launcher, 0);
            // The first match is taken. When there is none, get(0) throws and the test fails.
            Class<? extends Activity> classe = Class.forName(lista.get(0).activityInfo.name).asSubclass(Activity.class);
            Activity tela = Robolectric.buildActivity(classe).setup().get();
            System.out.println("Launcher: " + classe.getName());
            // Runs the work posted to the main thread, so an activity start queued during setup
            // happens now.
            shadowOf(Looper.getMainLooper()).idle();

            // A launcher that hands over at once (to welcome or login) is followed to that screen.
            Intent seguinte = shadowOf(tela).getNextStartedActivity();
            // Only an explicit intent, one that names a component, is followed, and only one step.
            if (seguinte != null && seguinte.getComponent() != null) {
                tela = Robolectric.buildActivity(Class.forName(seguinte.getComponent().getClassName()).asSubclass(Activity.class), seguinte).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }

            View raiz = tela.getWindow().getDecorView();
            System.out.println("Tela: " + tela.getClass().getName());
            imprimeTextos(raiz);

            // The screen is measured and laid out at exactly 720 x 1280 px, the bitmap's size,
            // before it is drawn.
            raiz.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            raiz.layout(0, 0, 720, 1280);
            Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            raiz.draw(new Canvas(bmp));
            File png = new File(System.getProperty("movi.png"));
            // Creates any missing folders on the path.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Imagem: " + png.getAbsolutePath());
        }

        /**
         * Prints each visible text of the tree, depth first and in child order. A view that is not
         * VISIBLE hides its children too.
         */
        private static void imprimeTextos(View v) {
            if (v.getVisibility() != View.VISIBLE) return;
            // Empty texts print nothing.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                System.out.println("  " + ((TextView) v).getText());
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimeTextos(((ViewGroup) v).getChildAt(i));
        }
    }
}
