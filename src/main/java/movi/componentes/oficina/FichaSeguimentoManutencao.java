/*
 * The constructor inflates the form, wires its close paths and, in edit mode, starts BuscaDados;
 * the caller then calls Show to attach it. BuscaDados and Salvar each run one Aplicacao call on a
 * new thread and post the outcome to the main looper, where the progress overlay is hidden and the
 * fields or messages are updated. Every exit (back key, top close button, load error, successful
 * save) goes through RemoverTela, which fades the view out before detaching it from gridParent.
 * The include or edit mode is not stored but recomputed from whether chassi is empty.
 */
package movi.componentes.oficina;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.mascaras.Mascara;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.PanelTopo;

/**
 * The vehicle record form, shown over gridParent: with a chassis it edits that record ("A"),
 * without one it includes a vehicle of the customer (cliente, a DMS code) at the store
 * empresa/revenda ("I"). Saved, it reports onDataRefreshed(0, chassis) and closes.
 */
public class FichaSeguimentoManutencao {
    /**
     * Set by the caller; called after a successful save with 0 and the saved chassis, and never on
     * failure or cancel.
     */
    public Constantes.DataRefreshedListener updatedListener;

    private final Aplicacao app;
    private final String chassi;
    private final RelativeLayout gridParent;
    private final long cliente;
    private final int empresa, revenda;
    private final View content, progress;
    private final ExtendedInput edtChassi, edtPlaca, edtModelo, edtAnoFabricacao, edtAnoModelo, edtCor, edtCombustivel, edtTipoPintura,
            edtTipoVeiculo, edtEngenharia, edtRenavam, edtData1Venda;

    public FichaSeguimentoManutencao(Aplicacao app, String chassi, RelativeLayout gridParent, long cliente, int empresa, int revenda) {
        this.app = app;
        // Null becomes empty so that StringEmpty alone decides between include and edit mode, here
        // and again in Salvar.
        this.chassi = chassi == null ? "" : chassi;
        this.gridParent = gridParent;
        this.cliente = cliente;
        this.empresa = empresa;
        this.revenda = revenda;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_ficha_seguimento_manutencao, null);
        // Starts invisible; Show fades it in over 150 ms, and RemoverTela fades it back out.
        content.setAlpha(0);
        // Lets the view take focus (Show requests it) so the back key is delivered to the key
        // listener below.
        content.setFocusableInTouchMode(true);
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key closes the form, so one press triggers one
                // fade-out; other keys return false and pass on.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
                RemoverTela();
                return true;
            }
        });
        boolean incluir = Utils.StringEmpty(this.chassi);
        PanelTopo topo = new PanelTopo(content, incluir ? "Incluir Veículo" : "Manutenção da Ficha", app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object tag, String texto) {
                RemoverTela();
            }
        };
        progress = content.findViewById(R.id.layProgressOverlay);
        edtChassi = content.findViewById(R.id.edtChassi);
        edtPlaca = content.findViewById(R.id.edtPlaca);
        edtModelo = content.findViewById(R.id.edtModelo);
        edtAnoFabricacao = content.findViewById(R.id.edtAnoFabricacao);
        edtAnoModelo = content.findViewById(R.id.edtAnoModelo);
        edtCor = content.findViewById(R.id.edtCor);
        edtCombustivel = content.findViewById(R.id.edtCombustivel);
        edtTipoPintura = content.findViewById(R.id.edtTipoPintura);
        edtTipoVeiculo = content.findViewById(R.id.edtTipoVeiculo);
        edtEngenharia = content.findViewById(R.id.edtEngenharia);
        edtRenavam = content.findViewById(R.id.edtRenavam);
        edtData1Venda = content.findViewById(R.id.edtData1Venda);
        // Masks the typed digits into the two, two and four digit pattern on the underlying entry.
        edtData1Venda.entry.addTextChangedListener(Mascara.create("##/##/####", edtData1Venda.entry, false));
        // In edit mode the chassis is fixed by the constructor argument, so its field is hidden.
        edtChassi.setVisibility(incluir ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.btnSalvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save runs only when app.ValidClick accepts the "salvarficha" key.
                if (!FichaSeguimentoManutencao.this.app.ValidClick("salvarficha")) return;
                Salvar();
            }
        });
        // Include mode has nothing to load, so the progress overlay is hidden at once; edit mode
        // leaves it to BuscaDados.
        if (incluir) progress.setVisibility(View.GONE);
        else BuscaDados();
    }

    /** Fills the form with the record as it is. */
    private void BuscaDados() {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looks the chassis up with empty and false for the remaining arguments; this runs
                // off the main thread, and only the posted block touches views.
                final Geral.TBuscaDadosChassiResultado res = app.BuscaDadosChassiDMS(chassi, "", false, "", false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, the result is dropped and the views are
                        // left alone.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        // A failed lookup warns and closes the form, since there is no record to
                        // edit.
                        if (res.Erro) {
                            app.ut.MensagemAviso(res.MensagemErro);
                            RemoverTela();
                            return;
                        }
                        Geral.TBuscaDadosChassiResultadoItem d = res.Dados;
                        edtPlaca.setText(app.ut.FormataPlaca(d.Placa));
                        edtModelo.setText(d.DesModelo);
                        // Years of zero or less show as an empty field rather than "0".
                        edtAnoFabricacao.setText(d.AnoFabricacao > 0 ? "" + d.AnoFabricacao : "");
                        edtAnoModelo.setText(d.AnoModelo > 0 ? "" + d.AnoModelo : "");
                        edtCor.setText(d.DesCor);
                        edtCombustivel.setText(d.DesCombustivel);
                        edtTipoPintura.setText(d.TipoPinturaDescricao);
                        edtTipoVeiculo.setText(d.TipoVeiculoDescricao);
                        edtEngenharia.setText(d.DetalhamentoEngenhariaDescricao);
                        edtRenavam.setText(d.Renavam);
                        // Keeps only the first 10 characters: a 19-character value is cut to its
                        // first 10, and a value shorter than 10 or empty leaves the field blank.
                        edtData1Venda.setText(Utils.StringEmpty(d.DataVenda) || d.DataVenda.length() < 10 ? "" : d.DataVenda.substring(0, 10));
                    }
                });
            }
        }).start();
    }

    private void Salvar() {
        app.ut.HideKeyboardFromView(content);
        final boolean incluir = Utils.StringEmpty(chassi);
        // In include mode the typed chassis is trimmed and upper-cased; in edit mode the
        // constructor's chassis is sent unchanged.
        final String chassiFicha = incluir ? edtChassi.getText().trim().toUpperCase() : chassi;
        // Chassis (include mode only), model and both years are required; if any is empty a
        // warning shows and nothing is sent.
        if ((incluir && Utils.StringEmpty(chassiFicha)) || Utils.StringEmpty(edtModelo.getText().trim())
                || Utils.StringEmpty(edtAnoFabricacao.getText()) || Utils.StringEmpty(edtAnoModelo.getText())) {
            app.ut.MensagemAviso("Preencha os dados solicitados para continuar.");
            return;
        }
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends "I" to include or "A" to alter, with the store, the customer code and the
                // trimmed fields; the two years go through AsInteger.
                final boolean ok = app.AtualizaFichaVeiculo(incluir ? "I" : "A", chassiFicha, empresa, revenda, edtModelo.getText().trim(),
                        edtCombustivel.getText().trim(), edtCor.getText().trim(), edtData1Venda.getText().trim(), edtPlaca.getText().trim(),
                        edtTipoPintura.getText().trim(), edtEngenharia.getText().trim(), edtTipoVeiculo.getText().trim(), edtRenavam.getText().trim(),
                        cliente, edtAnoFabricacao.AsInteger(), edtAnoModelo.AsInteger());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        // On failure the form stays open with its values so the user can try
                        // again.
                        if (!ok) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                            return;
                        }
                        app.ut.MensagemToast("Ficha gravada com sucesso.", true);
                        // Closes before notifying, so the listener runs while the fade-out is
                        // still under way.
                        RemoverTela();
                        if (updatedListener != null) updatedListener.onDataRefreshed(0, chassiFicha);
                    }
                });
            }
        }).start();
    }

    public void Show() {
        // Covers gridParent fully; Android refuses to add a view that already has a parent, so
        // Show is meant for one call per instance.
        gridParent.addView(content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        content.requestFocus();
        content.animate().alpha(1).setDuration(150);
    }

    private void RemoverTela() {
        // The view is detached from gridParent only when the 150 ms fade ends.
        content.animate().alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                gridParent.removeView(content);
            }
        });
    }
}
