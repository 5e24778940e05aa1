package movi.componentes.objetos;

import androidx.core.content.ContextCompat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.classes.ExtendedActivity;

/**
 * Wait screen over the caller while it works in the background; the caller closes it with the
 * broadcast "actProgressFinish". The back key still closes it, so it can never be left stuck.
 */
public class actProgress extends ExtendedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_progress_overlay);
        // The action starts with the app's signature and the receiver is not exported, so only
        // this app's own "actProgressFinish" broadcast closes the screen.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "actProgressFinish"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // onCreate always registers the receiver, so there is always one to unregister here.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
