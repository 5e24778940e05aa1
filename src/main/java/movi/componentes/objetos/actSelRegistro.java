/*
 * Shows a record-selection screen. onCreate takes the rows, title and broadcast name from the
 * launching intent's extras, builds a SelRegistro from them and shows it. The activity closes when
 * that selector's finish listener fires, or when this app broadcasts the app-signature-prefixed
 * "SelRegistroFinish" action. onDestroy unregisters the receiver that listens for that broadcast.
 */
package movi.componentes.objetos;

import androidx.core.content.ContextCompat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.RelativeLayout;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.inicializacao;

public class actSelRegistro extends ExtendedActivity {

    private Aplicacao app;

    private String broadcastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_sel_registro);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        RelativeLayout parent = (RelativeLayout) findViewById(R.id.gridParent);

        // The receiver is registered ahead of the early return below, so onDestroy's unconditional
        // unregister always has a matching registration. RECEIVER_NOT_EXPORTED limits it to
        // broadcasts from this app.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "SelRegistroFinish"), ContextCompat.RECEIVER_NOT_EXPORTED);

        if (!((inicializacao) getApplicationContext()).getAppAtivo()) {
            finish();
            return;
        }

        Bundle bParam = getIntent().getExtras();

        String[] aRows = bParam.getStringArray("ROWS");

        broadcastName = bParam.getString("BROADCAST_NAME", "");

        String Titulo = bParam.getString("TITULO");

        // The broadcast name read above is handed to the selector, while the finish listener
        // closes this activity.
        SelRegistro selRegistro = new SelRegistro(app, Titulo, null, aRows, null, null, null, null, null, false, broadcastName, false);
        selRegistro.finishListener = new SelRegistro.SelRegistroFinishListener() {
            @Override
            public void onFinished() {
                finish();
            }
        };
        selRegistro.Show();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

}
