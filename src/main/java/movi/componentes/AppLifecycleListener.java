package movi.componentes;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Watches the whole process (ProcessLifecycleOwner): the app is awake while any of its screens is
 * in the foreground, which the periodic refreshes check before they call the web service.
 */
public class AppLifecycleListener implements DefaultLifecycleObserver {
    private final Context ctx;

    public AppLifecycleListener(Context context) {
        ctx = context;
    }

    /**
     * Runs when the first screen of the process starts; the application object must be an
     * inicializacao, or this cast throws.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        ((inicializacao) ctx.getApplicationContext()).setAppAwake(true);
    }

    /**
     * Runs only after the last screen has stopped, so moving from one screen to another does not
     * clear the flag.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        ((inicializacao) ctx.getApplicationContext()).setAppAwake(false);
    }
}
