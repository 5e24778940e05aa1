/*
 * Shows a popup where the user enters a discount for parts and one for services, each as either a
 * percentage or an amount. The constructor inflates the layout and wires its listeners. It also
 * reads the parts and services totals of the matching requests from the local database. Show must
 * be called afterwards to create the popup. On confirm, the four typed values go to
 * app.OperacaoPecaServico on a worker thread, and the outcome is handled back on the main thread.
 * That handler either shows the error or dismisses the popup and calls OnConfirma.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;

public class DescontoPecaServico {
    /**
     * Called with ("", "") only after the operation succeeds and the popup has been dismissed; may
     * be left null.
     */
    public Constantes.OnBtnOk OnConfirma;
    private View content;
    private View progress;
    private ExtendedPopupWindow popupWindow;
    private TextView lblTotalPecas, lblTotalServicos, edtPctPeca, edtVlrPeca, edtPctServico, edtVlrServico;
    private Aplicacao app;
    /**
     * atualizando is true while one watcher clears its partner field, so the partner's watcher
     * returns at once. operacaook is written by the worker thread and read in the runnable posted
     * to the main thread.
     */
    private boolean atualizando = false, operacaook;
    private long contato;
    private int empresa, revenda, nroSolicitacao;
    /**
     * Filled from the four fields when the user confirms, then passed unchanged to the operation.
     */
    private double pctPeca, vlrPeca, pctServico, vlrServico;

    public DescontoPecaServico(Aplicacao app, int Empresa, int Revenda, long Contato, int NroSolicitacao) {
        this.app = app;
        this.empresa = Empresa;
        this.revenda = Revenda;
        this.contato = Contato;
        this.nroSolicitacao = NroSolicitacao;

        // app.ctx must be an Activity, because it is cast to one to get the inflater.
        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_desconto_peca_servico, null);
        // Focus on the root lets its key listener receive the back key while no edit field has
        // focus.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Acting only on ACTION_UP closes the popup once per press; returning true
                // consumes the event so it does not go further.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        });

        // The overlay covers the form only while the operation runs.
        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        lblTotalPecas = (TextView) content.findViewById(R.id.lblTotalPecas);
        lblTotalServicos = (TextView) content.findViewById(R.id.lblTotalServicos);

        content.findViewById(R.id.slFundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("fundo"))
                    return;
                RemoverTela();
            }
        });

        edtPctPeca = (TextView) content.findViewById(R.id.edtPctPeca);
        // Each edit field repeats the back handler because key events go to the view that has
        // focus.
        edtPctPeca.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        });
        edtPctPeca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing "10" in the percentage clears the amount. That setText("") fires the
                // amount's watcher, which sees atualizando set and returns, so "10" is kept.
                // Without the flag it would clear the percentage too.
                if (atualizando)
                    return;
                atualizando = true;

                // Within a pair, the field last edited is the only one left with text.
                edtVlrPeca.setText("");

                atualizando = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edtVlrPeca = (TextView) content.findViewById(R.id.edtVlrPeca);
        edtVlrPeca.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        });
        edtVlrPeca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (atualizando)
                    return;
                atualizando = true;

                edtPctPeca.setText("");

                atualizando = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edtPctServico = (TextView) content.findViewById(R.id.edtPctServico);
        edtPctServico.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        });
        edtPctServico.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (atualizando)
                    return;
                atualizando = true;

                edtVlrServico.setText("");

                atualizando = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edtVlrServico = (TextView) content.findViewById(R.id.edtVlrServico);
        edtVlrServico.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        });
        edtVlrServico.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (atualizando)
                    return;
                atualizando = true;

                edtPctServico.setText("");

                atualizando = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        content.findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("btncancelar"))
                    return;
                RemoverTela();
            }
        });

        content.findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("btnconfirmar"))
                    return;
                BtnConfirmar_Clicked();
            }
        });

        content.findViewById(R.id.slPctPeca).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("slpctpeca"))
                    return;
                app.ut.ShowKeyboardFromView(edtPctPeca);
            }
        });
        content.findViewById(R.id.slVlrPeca).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("slVlrPeca"))
                    return;
                app.ut.ShowKeyboardFromView(edtVlrPeca);
            }
        });
        content.findViewById(R.id.slPctServico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("slPctServico"))
                    return;
                app.ut.ShowKeyboardFromView(edtPctServico);
            }
        });
        content.findViewById(R.id.slVlrServico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("slVlrServico"))
                    return;
                app.ut.ShowKeyboardFromView(edtVlrServico);
            }
        });

        // The totals are read once when the popup is built and are not refreshed afterwards.
        DataBase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo);
        SQLiteDatabase dbc = db.getWritableDatabase();
        DBLocalOperacoes dbOp = new DBLocalOperacoes(dbc);
        // Inner query selecting the request IDs of this company, dealer and contact. A positive
        // nroSolicitacao narrows it to one request. Zero or a negative number sums every request
        // of the contact.
        String SQL = "select ID from OFI_SOLICITACAO " +
                " where EMPRESA = " + Empresa +
                "   and REVENDA = " + Revenda +
                "   and CONTATO = " + Contato;
        if (nroSolicitacao > 0)
            SQL += " and NRO_SOLICITACAO = " + nroSolicitacao;
        // Sums price times quantity over parts items (TIPO 'P'). For example, items 50.00 × 3 and
        // 50.00 × 1 give 200.00. The next query does the same for services (TIPO 'S').
        double TotalPecas = dbOp.ExecutaSQLDouble("select sum(VAL_UNITARIO * QUANTIDADE) from OFI_SOLICITACAO_ITEM " +
                " where TIPO = 'P' " +
                "   and ID_SOLICITACAO in (" + SQL + ")");
        double TotalServicos = dbOp.ExecutaSQLDouble("select sum(VAL_UNITARIO * QUANTIDADE) from OFI_SOLICITACAO_ITEM " +
                " where TIPO = 'S' " +
                "   and ID_SOLICITACAO in (" + SQL + ")");
        db.close();

        lblTotalPecas.setText("Peças - R$ " + Utils.FormatCurrency(TotalPecas));
        lblTotalServicos.setText("Serviços - R$ " + Utils.FormatCurrency(TotalServicos));
    }

    private void BtnConfirmar_Clicked() {
        // The fields are read here on the main thread, so the worker thread only uses the copied
        // numbers and never touches views.
        pctPeca = app.ut.StrToFloat(edtPctPeca.getText().toString());
        vlrPeca = app.ut.StrToFloat(edtVlrPeca.getText().toString());
        pctServico = app.ut.StrToFloat(edtPctServico.getText().toString());
        vlrServico = app.ut.StrToFloat(edtVlrServico.getText().toString());

        OperacaoPecaServico();
    }

    private void OperacaoPecaServico() {
        // The overlay is shown before the thread starts and hidden in the posted runnable,
        // whatever the outcome.
        progress.setVisibility(View.VISIBLE);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking call made off the main thread. Only the ids and the four discount
                // values vary; the other arguments are fixed.
                operacaook = app.OperacaoPecaServico("A", "D", empresa, revenda, contato, nroSolicitacao, 0,
                        "", 0, 0, "", "", 0, 0, true, vlrPeca, vlrServico, pctPeca, pctServico);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, no view is touched.
                        if (app.ut.IsFinishing())
                            return;

                        progress.setVisibility(View.GONE);

                        // On failure the popup stays open with the error message, so the user can
                        // change the values and confirm again.
                        if (!operacaook)
                            app.ut.MensagemAviso(app.getMensagemErro());
                        else {
                            // The popup is dismissed before OnConfirma runs, so the listener sees
                            // the screen underneath.
                            RemoverTela();
                            if (OnConfirma != null)
                                OnConfirma.onSelected("", "");
                        }// if (!operacaook)
                    }
                });//Handler (atualização da tela)
            }
        });//Thread
        t.start();
    }

    /**
     * Must run before RemoverTela, because popupWindow is assigned only here. The status bar color
     * comes from the application context, which is cast to inicializacao.
     */
    public void Show() {
        inicializacao appInicializacao;
        appInicializacao = (inicializacao) app.ctx.getApplicationContext();

        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.WhiteTitle,
                appInicializacao.getStatusColor(), false, PopupFadeSpeed.Fade100, "DescontoPecaServico", null, false);
    }

    public void RemoverTela() {
        // The keyboard is hidden first, while the popup's fields are still attached.
        app.ut.HideSoftKeyBoard();
        popupWindow.Dismiss();
    }
}
