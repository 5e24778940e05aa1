package movi.componentes;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The application under Robolectric, the host of this app's runs and tests (Robolectric takes
 * "Test" + the manifest's application class by itself). Android creates the manifest's providers
 * before Application.onCreate, and Robolectric does not: Firebase's and androidx.startup's
 * providers are created here first, highest initOrder first.
 */
public class Testinicializacao extends inicializacao {
    /**
     * Providers are created before super.onCreate, so the app's own start finds Firebase and
     * androidx.startup already set up.
     */
    @Override
    public void onCreate() {
        // The Facebook SDK's background work would reach its servers: under the host it runs nowhere.
        com.facebook.FacebookSdk.setExecutor(r -> { });
        // Any failure here, such as a provider class missing from the class path or a package that
        // cannot be read, is rethrown, so the app does not start with only some of its providers.
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            if (providers != null) {
                // comparingInt sorts in ascending order, so reversed puts the highest initOrder
                // first. The sort is stable, so providers with equal orders keep the package
                // manager's order.
                Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
                for (ProviderInfo p : providers) {
                    // Created from the manifest's own entry, so flags and meta-data (FileProvider's
                    // paths and grant permission) come along.
                    Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
