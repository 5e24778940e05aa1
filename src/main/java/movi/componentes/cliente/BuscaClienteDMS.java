/*
 * Offers an overlay search of dealer-system customers over a caller's RelativeLayout. Show
 * attaches it and focuses the search box. Buscar sends the text to the service's auxiliary list on
 * a worker thread, and MostraClientes rebuilds the result rows on the main thread. Tapping a row
 * closes the overlay and passes the row's CLIENTE code and the mode to listener. Besides that,
 * modo only sets the panel title ("CONDUTOR" gives "Incluir Condutor").
 */
package movi.componentes.cliente;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.PanelTopo;

/**
 * Searches the dealer system's customers (by name, CPF/CNPJ, mobile, plate or code) over the
 * screen; tapping one reports its DMS code (CLIENTE) with the mode given and closes.
 */
public class BuscaClienteDMS {

    /** The service's auxiliary list that searches the dealer system's customers. */
    public static final int CONSULTA_CLIENTES_DMS = 12;

    /**
     * May stay null; receives the chosen row's CLIENTE code and the modo given to the constructor.
     */
    public Constantes.DataSelectedListener listener;

    private final Aplicacao app;
    private final String modo;
    private final View content, progress;
    private final EditText edtBusca;
    private final LinearLayout slClientes;
    private final TextView lblMensagem;
    private RelativeLayout gridParent;
    private boolean buscando = false;

    public BuscaClienteDMS(Aplicacao app, String modo) {
        this.app = app;
        this.modo = modo;
        // The inflater comes from app.ctx cast to Activity, so an Activity context is required.
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_busca_cliente_dms, null);
        content.setAlpha(0);
        content.setFocusableInTouchMode(true);
        // Handles only ACTION_UP of back. It is set on both content and edtBusca, so back works
        // whichever one has focus.
        View.OnKeyListener voltar = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
                RemoverTela();
                return true;
            }
        };
        content.setOnKeyListener(voltar);

        PanelTopo pnlTopo = new PanelTopo(content, "CONDUTOR".equals(modo) ? "Incluir Condutor" : "Buscar Cliente", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object tag, String texto) {
                RemoverTela();
            }
        };

        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        slClientes = content.findViewById(R.id.slClientes);
        lblMensagem = content.findViewById(R.id.lblMensagem);
        edtBusca = content.findViewById(R.id.edtBusca);
        edtBusca.setOnKeyListener(voltar);
        // The keyboard's search or done key runs the same search as the button; other actions are
        // left to the system.
        edtBusca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) return false;
                Buscar();
                return true;
            }
        });
        content.findViewById(R.id.btnBuscar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ValidClick can block the tap, for example a repeated one.
                if (!BuscaClienteDMS.this.app.ValidClick("buscaclientedms")) return;
                Buscar();
            }
        });
    }

    /** At least 3 characters are needed, so a search never lists the whole customer base. */
    private void Buscar() {
        final String texto = edtBusca.getText().toString().trim();
        // The length is counted after trimming, so "  ab " counts 2 and is refused.
        if (texto.length() < 3) {
            app.ut.MensagemAviso("Informe ao menos 3 caracteres para buscar.");
            return;
        }
        // The length check comes first, so a short text still gets its warning while a search
        // runs.
        if (buscando) return;
        buscando = true;
        app.ut.HideKeyboardFromView(edtBusca);
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
                // Sends the typed text as BUSCA and the configured group company as
                // ID_EMPRESA_GRUPO.
                final boolean ok = app.BuscaDadosAuxiliares(dt, CONSULTA_CLIENTES_DMS, new Geral.TParametro[]{
                        new Geral.TParametro("BUSCA", texto),
                        new Geral.TParametro("ID_EMPRESA_GRUPO", "" + app.Configuracoes.IdEmpresaGrupo)});
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // When the activity is finishing, the result is dropped without touching
                        // views.
                        if (app.ut.IsFinishing()) return;
                        buscando = false;
                        progress.setVisibility(View.GONE);
                        // On failure the previous results stay on screen.
                        if (!ok) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                            return;
                        }
                        MostraClientes(dt);
                    }
                });
            }
        }).start();
    }

    private void MostraClientes(ERPDataTable dt) {
        // Clears earlier rows; the empty-result message shows only when no rows came back.
        slClientes.removeAllViews();
        lblMensagem.setText("Nenhum cliente encontrado.");
        lblMensagem.setVisibility(dt.Count() == 0 ? View.VISIBLE : View.GONE);
        for (final ERPDataTable.ERPDataRow row : dt.Rows) {
            View item = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_busca_cliente_dms_item, slClientes, false);
            ((TextView) item.findViewById(R.id.lblNome)).setText(row.AsString("NOME"));
            // Builds the detail line from the code plus the non-empty CPF/CNPJ, mobile and city,
            // e.g. "Código 4512 · Campinas" when only the city is filled.
            StringBuilder detalhe = new StringBuilder("Código " + row.AsLong("CLIENTE"));
            for (String coluna : new String[]{"CPF_CNPJ", "TEL_CELULAR", "CIDADE"})
                if (!Utils.StringEmpty(row.AsString(coluna))) detalhe.append(" · ").append(row.AsString(coluna));
            ((TextView) item.findViewById(R.id.lblDetalhe)).setText(detalhe.toString());
            item.findViewById(R.id.slCliente).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!app.ValidClick("clientedms")) return;
                    // The overlay closes before the listener runs, so a screen the listener opens
                    // is not covered.
                    RemoverTela();
                    if (listener != null) listener.onSelected(row.AsLong("CLIENTE"), modo);
                }
            });
            slClientes.addView(item);
        }
    }

    public void Show(RelativeLayout gridParent) {
        this.gridParent = gridParent;
        gridParent.addView(content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        content.requestFocus();
        content.animate().alpha(1).setDuration(150);
        // Focus ends on the search box, so typing goes straight to it.
        edtBusca.requestFocus();
    }

    private void RemoverTela() {
        app.ut.HideKeyboardFromView(edtBusca);
        content.animate().alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (gridParent != null) gridParent.removeView(content);
            }
        });
    }
}
