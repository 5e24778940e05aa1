/*
 * Shows an overlay form over a caller's RelativeLayout for one dealer-system customer. The
 * constructor builds the form and starts the load at once, Show attaches it and fades it in, and
 * RemoverTela fades it out and detaches it. Loading and saving each call SincronizaClienteDMS on a
 * worker thread and go back to the main thread before touching views. originais keeps the loaded,
 * trimmed values, so Valida and Gravar act only on what the user changed. The carregado and
 * gravando flags keep a save from starting before the data arrives or while another save is
 * running.
 */
package movi.componentes.cliente;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.mascaras.Mascara;
import movi.componentes.objetos.PanelTopo;

/**
 * Reviews and fixes a dealer-system customer's registration over the screen: loads it with
 * SincronizaClienteDMS, sends only the fields changed and calls listener.onUpdated() once saved.
 * With validarObrigatorios (check-in) CPF/CNPJ, mobile and e-mail are required too, and a
 * registration already complete and unchanged counts as saved.
 */
public class AtualizaCadastroCliente {
    /**
     * May stay null. Runs after a successful save, and also after a confirm with nothing changed
     * when validarObrigatorios is set.
     */
    public Constantes.DataUpdatedListener listener;

    /** The fields of the form and the customer's columns (also the names of the changes sent). */
    private static final String[] COLUNAS = {"NOME", "CPF_CNPJ", "TEL_CELULAR", "E_MAIL", "CEP", "ENDERECO", "BAIRRO", "CIDADE", "UF"};
    /**
     * Index i here matches COLUNAS[i], so edits[i] shows that column; the code below uses fixed
     * positions: 0 name, 1 CPF/CNPJ, 2 mobile, 3 e-mail, 4 CEP.
     */
    private static final int[] CAMPOS = {R.id.edtNome, R.id.edtCpfCnpj, R.id.edtCelular, R.id.edtEmail, R.id.edtCep, R.id.edtEndereco,
            R.id.edtBairro, R.id.edtCidade, R.id.edtUf};

    private final Aplicacao app;
    private final int idEmpresaGrupo;
    private final long codigoClienteDMS;
    private final boolean validarObrigatorios;
    private final View content, progress;
    private final EditText[] edits = new EditText[CAMPOS.length];
    /**
     * Loaded value per field, trimmed, with "" for an empty column; Alterado compares the current
     * trimmed text with it.
     */
    private final String[] originais = new String[CAMPOS.length];
    private RelativeLayout gridParent;
    /**
     * carregado turns true only after a successful load; gravando is true while a save is running.
     */
    private boolean carregado = false, gravando = false;

    public AtualizaCadastroCliente(Aplicacao app, int idEmpresaGrupo, long codigoClienteDMS, boolean validarObrigatorios) {
        this.app = app;
        this.idEmpresaGrupo = idEmpresaGrupo;
        this.codigoClienteDMS = codigoClienteDMS;
        this.validarObrigatorios = validarObrigatorios;
        // The inflater is taken from app.ctx cast to Activity, so this screen needs an Activity
        // context.
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_atualiza_cadastro_cliente, null);
        content.setAlpha(0);
        content.setFocusableInTouchMode(true);
        // ACTION_UP alone is handled, so one back press closes the screen once. The listener is
        // set on content and on every field, because the key goes to whichever view has focus.
        View.OnKeyListener voltar = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
                RemoverTela();
                return true;
            }
        };
        content.setOnKeyListener(voltar);
        PanelTopo pnlTopo = new PanelTopo(content, "Cadastro do Cliente", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object tag, String texto) {
                RemoverTela();
            }
        };
        for (int i = 0; i < CAMPOS.length; i++) {
            edits[i] = content.findViewById(CAMPOS[i]);
            edits[i].setOnKeyListener(voltar);
        }
        // A fully typed mobile number has 15 characters, which is the length Valida expects.
        edits[2].addTextChangedListener(Mascara.create("(##) #####-####", edits[2], false));
        edits[4].addTextChangedListener(Mascara.create("#####-###", edits[4], false));
        ((TextView) content.findViewById(R.id.lblCodigo)).setText("Cliente " + codigoClienteDMS);
        if (validarObrigatorios) {
            ((TextView) content.findViewById(R.id.lblCpfCnpj)).setText("CPF / CNPJ *");
            ((TextView) content.findViewById(R.id.lblCelular)).setText("Celular *");
            ((TextView) content.findViewById(R.id.lblEmail)).setText("E-mail *");
        }
        progress = content.findViewById(R.id.layProgressOverlay);
        content.findViewById(R.id.btnGravar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ValidClick can block the tap, for example a repeated one, and then nothing is
                // saved.
                if (!AtualizaCadastroCliente.this.app.ValidClick("gravacadastrocliente")) return;
                Gravar();
            }
        });
        // The load starts before Show, so the data may arrive before the view is on screen.
        Carregar();
    }

    private void Carregar() {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
                // Passing null for the changes is this screen's load; Gravar passes the changed
                // fields in the same position.
                final boolean ok = app.SincronizaClienteDMS(dt, idEmpresaGrupo, codigoClienteDMS, null, validarObrigatorios);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // When the activity is finishing, the result is dropped without touching
                        // views.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        // A successful call with no rows is reported as a customer not found; a
                        // failed call shows the service's error. Either way the screen closes.
                        if (!ok || dt.Count() == 0) {
                            app.ut.MensagemAviso(ok ? "Cliente " + codigoClienteDMS + " não encontrado." : app.getMensagemErro());
                            RemoverTela();
                            return;
                        }
                        for (int i = 0; i < COLUNAS.length; i++) {
                            // Values are trimmed here, as Texto trims, so an untouched field
                            // compares equal.
                            originais[i] = Utils.StringEmpty(dt.get(0).AsString(COLUNAS[i])) ? "" : dt.get(0).AsString(COLUNAS[i]).trim();
                            edits[i].setText(originais[i]);
                        }
                        // Only now can Gravar go ahead.
                        carregado = true;
                    }
                });
            }
        }).start();
    }

    /** The first problem of the form, or "" when it can be sent. */
    private String Valida() {
        // Collects every missing name, not just the first, e.g. "Preencha os campos obrigatórios:
        // CPF/CNPJ, E-mail."
        ArrayList<String> faltando = new ArrayList<>();
        if (Texto(0).isEmpty()) faltando.add("Nome");
        if (validarObrigatorios) {
            if (Texto(1).isEmpty()) faltando.add("CPF/CNPJ");
            if (Texto(2).isEmpty()) faltando.add("Celular");
            if (Texto(3).isEmpty()) faltando.add("E-mail");
        }
        if (!faltando.isEmpty()) return "Preencha os campos obrigatórios: " + android.text.TextUtils.join(", ", faltando) + ".";
        // Only what was typed is checked: a registration that comes from the dealer system with an
        // odd value can still have its other fields fixed.
        String documento = Utils.RemoveMascara(Texto(1));
        // Only an 11-digit document goes through the CPF check digits; a 14-digit one is accepted
        // on its length alone.
        if (Alterado(1) && documento.length() == 11 && !app.ut.CPFValido(documento)) return "CPF inválido.";
        // Any other length, e.g. 12 digits, is refused; an empty document passes unless it is
        // required.
        if (Alterado(1) && !documento.isEmpty() && documento.length() != 11 && documento.length() != 14) return "Informe um CPF (11 dígitos) ou CNPJ (14 dígitos).";
        // Checks length only: 15 is the length of "(##) #####-####" when fully typed.
        if (Alterado(2) && !Texto(2).isEmpty() && Texto(2).length() != 15) return "Celular incompleto.";
        if (Alterado(3) && !Texto(3).isEmpty() && !app.ut.EmailValido(Texto(3))) return "E-mail inválido.";
        return "";
    }

    /**
     * Both sides are trimmed, so adding or removing only surrounding spaces is no change.
     */
    private boolean Alterado(int campo) {
        return !Texto(campo).equals(originais[campo]);
    }

    private String Texto(int campo) {
        return edits[campo].getText().toString().trim();
    }

    private void Gravar() {
        // Guards against saving before the load or during a running save.
        if (!carregado || gravando) return;
        String erro = Valida();
        if (!erro.isEmpty()) {
            app.ut.MensagemAviso(erro);
            return;
        }
        final ArrayList<Geral.TParametro> alteracoes = new ArrayList<>();
        // Builds name/value pairs only for changed fields; a field that was cleared is sent as "".
        for (int i = 0; i < COLUNAS.length; i++)
            if (Alterado(i)) alteracoes.add(new Geral.TParametro(COLUNAS[i], Texto(i)));
        app.ut.HideKeyboardFromView(edits[0]);
        // With nothing changed the screen just closes; in check-in mode the listener still runs,
        // since the registration already passed the required-field check.
        if (alteracoes.isEmpty()) {
            RemoverTela();
            if (validarObrigatorios && listener != null) listener.onUpdated();
            return;
        }
        // Set before the thread starts and cleared on the main thread once the result arrives.
        gravando = true;
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = app.SincronizaClienteDMS(new ERPDataTable(app.ctx, app.Modulo), idEmpresaGrupo, codigoClienteDMS,
                        alteracoes.toArray(new Geral.TParametro[0]), validarObrigatorios);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        gravando = false;
                        progress.setVisibility(View.GONE);
                        // On failure the form stays open with the user's edits, so they can try
                        // again.
                        if (!ok) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                            return;
                        }
                        app.ut.MensagemToast("Cadastro atualizado com sucesso.", true);
                        // The screen closes first, then the listener runs.
                        RemoverTela();
                        if (listener != null) listener.onUpdated();
                    }
                });
            }
        }).start();
    }

    public void Show(RelativeLayout gridParent) {
        this.gridParent = gridParent;
        gridParent.addView(content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Focus on content lets its key listener receive the back key.
        content.requestFocus();
        content.animate().alpha(1).setDuration(150);
    }

    private void RemoverTela() {
        app.ut.HideKeyboardFromView(edits[0]);
        // The view is removed only after the fade; if Show was never called, gridParent is null
        // and nothing is removed.
        content.animate().alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (gridParent != null) gridParent.removeView(content);
            }
        });
    }
}
