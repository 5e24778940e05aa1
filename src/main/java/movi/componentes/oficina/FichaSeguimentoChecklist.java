package movi.componentes.oficina;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.bdutils.ERPDataTable;

/**
 * The checklists page of the sheet: the vehicle's finished (sent, status "E") checklists and
 * estimates, newest first; a row opens it in actCheckin (adpFichaSeguimentoChecklist).
 */
public class FichaSeguimentoChecklist {
    /**
     * Built once and refreshed through BuscaDados; the view is inflated without a parent, so the
     * caller attaches it.
     */
    public View content;

    private final Aplicacao app;
    private final View progress, semRegistros;
    private final RecyclerView listaChecklist;
    private boolean buscando = false;

    public FichaSeguimentoChecklist(Aplicacao app) {
        this.app = app;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_ficha_seguimento_checklist, null);
        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        semRegistros = content.findViewById(R.id.semRegistros);
        semRegistros.setVisibility(View.GONE);
        listaChecklist = content.findViewById(R.id.listaChecklist);
        listaChecklist.setLayoutManager(new LinearLayoutManager(app.ctx));
    }

    /** Loads the list again (each time the tab is shown): those of the sheet idFicha, or of the customer's vehicles when idFicha is 0. */
    public void BuscaDados(final long cliente, final long idFicha) {
        // A call made while a load is still running is ignored, so showing the tab again does not
        // start a second load. The flag is cleared only on the main thread once the result is
        // applied.
        if (buscando) return;
        buscando = true;
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
                final boolean ok = app.BuscaCheckin(dt, cliente, idFicha, "E", "");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the screen is closing, nothing here is touched.
                        if (app.ut.IsFinishing()) return;
                        buscando = false;
                        progress.setVisibility(View.GONE);
                        if (!ok) app.ut.MensagemAviso(app.getMensagemErro());
                        // A failed load also shows the empty message, and the adapter is still
                        // replaced with whatever dt holds.
                        semRegistros.setVisibility(ok && dt.Count() > 0 ? View.GONE : View.VISIBLE);
                        listaChecklist.setAdapter(new adpFichaSeguimentoChecklist(app, dt));
                    }
                });
            }
        }).start();
    }
}
