/*
 * Shows a full-screen popup that asks the customer for name, CPF and mobile number, or lets them
 * continue without identifying themselves. The constructor inflates the layout and reads any saved
 * name, mobile and CPF from the local FAT_CLIENTE table. It combines them with the lead-generation
 * flag and LeadCamposObrigatorios to decide which inputs are shown. Show must run before
 * RemoverTela, because RemoverTela dismisses the popup window that Show creates. AtualizarCadastro
 * checks the visible inputs, syncs them on a worker thread and posts the result back to the main
 * thread. The progress animation's end callback then reads cadastroConcluido to either close the
 * screen or return to the form.
 */
package movi.componentes.telas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import java.util.ArrayList;
import java.util.List;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.Progress2;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.mascaras.Mascara;
import movi.componentes.objetos.ExtendedButton;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.PanelTopo;

public class FirebaseCPF {
    /**
     * Called with the popup window's dismiss arguments when Show's window closes; may stay null,
     * in which case nothing is forwarded.
     */
    public Constantes.OnBtnOk OnDismissListener;
    public View content;

    private Aplicacao app;
    private RelativeLayout gridParent;

    private TextView lblTitulo;
    private TextView lblTitulo1;
    private TextView lblTitulo2;
    private TextView lblTitulo3;
    private TextView lblConfiguracao;
    private View slNaoIdentificado;
    private View slCadastro;

    private ExtendedInput edtNome;
    private ExtendedInput edtCPF;
    private ExtendedInput edtCelular;

    private RelativeLayout gridProgress;
    private Progress2 progress2;

    private RelativeLayout gridProgress3;
    private Progress2 progress3;

    /**
     * When true the form is visible from the start, and the top panel's close button removes the
     * whole screen instead of only hiding the form.
     */
    private boolean solicitando;
    private boolean geracaoLead;
    /**
     * Set to true on success or on the "not identified" choice; progress2's end callback reads it
     * to decide between closing the screen and fading the progress back out.
     */
    private boolean cadastroConcluido = false;

    private ExtendedPopupWindow popupWindow;
    private ExtendedButton btnAcao;

    /**
     * pPedeCpf only changes the title texts; which inputs appear depends on the saved data, the
     * lead flag and the configuration.
     */
    public FirebaseCPF(Aplicacao papp, boolean pChamadaSolicitada, boolean pGeracaoLead, boolean pPedeCpf){
        app = papp;
        solicitando = pChamadaSolicitada;
        geracaoLead = pGeracaoLead;

        View.OnKeyListener onKeyListener = new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event){
                // Only the key release is consumed, so a single back press closes the screen once;
                // other keys return false and pass through.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                    RemoverTela();
                    return true;
                }

                return false;
            }
        };

        content = ((Activity) papp.ctx).getLayoutInflater().inflate(R.layout.lay_firebase_cpf, null);
        // The root view must be focusable and focused, or the back-key listener set below would
        // never receive key events.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(onKeyListener);

        edtNome = (ExtendedInput) content.findViewById(R.id.edtNome);

        lblTitulo = (TextView) content.findViewById(R.id.lblTitulo);
        lblTitulo1 = (TextView) content.findViewById(R.id.lblTitulo1);
        lblTitulo2 = (TextView) content.findViewById(R.id.lblTitulo2);
        lblTitulo3 = (TextView) content.findViewById(R.id.lblTitulo3);
        slNaoIdentificado = content.findViewById(R.id.slNaoIdentificado);
        lblConfiguracao = (TextView) content.findViewById(R.id.lblConfiguracao);
        gridParent = (RelativeLayout) content.findViewById(R.id.gridParent);

        PanelTopo topo = new PanelTopo(content, "", app);
        topo.closeListener = new Constantes.OnBtnCancel(){
            public void onSelected(Object objeto, String texto){
                // Closing a form that was opened from the choice screen only slides it away and
                // leaves the choice screen visible.
                if(solicitando)
                    RemoverTela();
                else
                    EsconderCadastro();
            }
        };

        // The top panel's text colour follows the system theme: white in dark mode, black
        // otherwise, with a transparent background in both.
        if(Utils.IsDarkMode(papp.ctx)){
            topo.AlterarCores(Color.parseColor("#ffffff"), Color.TRANSPARENT);
            topo.MostraIconeApp(true);
        }else{
            topo.AlterarCores(Color.parseColor("#000000"), Color.TRANSPARENT);
            topo.MostraIconeApp(false);
        }

        slCadastro = content.findViewById(R.id.slCadastro);
        // Without a pending request the choice screen (identified or not) comes first, and
        // MostraCadastro later slides the form in.
        if(solicitando){
            app.ut.ToqueFeedback();
            slCadastro.setVisibility(View.VISIBLE);
        }else
            slCadastro.setVisibility(View.GONE);

        edtCPF = (ExtendedInput) content.findViewById(R.id.edtCPF);
        // The mask formats 11 digits as 14 characters, for example 12345678901 becomes
        // 123.456.789-01.
        TextWatcher mmascaraCPF = Mascara.create("###.###.###-##", edtCPF.entry, false);
        edtCPF.entry.addTextChangedListener(mmascaraCPF);

        // Submits the form on the keyboard's Done action; it is attached only to the last visible
        // input, which is the mobile field when shown and otherwise the CPF.
        TextView.OnEditorActionListener exec = new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textview, int i, KeyEvent keyEvent){
                boolean handled = false;
                if(i == EditorInfo.IME_ACTION_DONE){
                    AtualizarCadastro();
                    handled = true;
                }

                return handled;
            }
        };

        edtCelular = (ExtendedInput) content.findViewById(R.id.edtCelular);
        // This mask yields 15 characters for an 11-digit number, for example "(11) 91234-5678";
        // AtualizarCadastro relies on that length.
        TextWatcher mmascaraCelular = Mascara.create("(##) #####-####", edtCelular.entry, false);
        edtCelular.entry.addTextChangedListener(mmascaraCelular);

        progress2 = new Progress2(papp);
        // On success the screen closes; on failure the progress fades away and the form stays, so
        // the customer can correct the data and retry.
        progress2.OnAnimationFinished = new Constantes.OnBtnOk(){
            public void onSelected(Object objeto, String texto){
                if(cadastroConcluido)
                    RemoverTela();
                else
                    EscondeProgresso();
            }
        };

        gridProgress = (RelativeLayout) content.findViewById(R.id.gridProgress);
        gridProgress.addView(progress2.content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        gridProgress.setVisibility(View.GONE);

        progress3 = new Progress2(papp);
        // Used only by the "not identified" path, so its end always closes the screen.
        progress3.OnAnimationFinished = new Constantes.OnBtnOk(){
            public void onSelected(Object objeto, String texto){
                RemoverTela();
            }
        };

        gridProgress3 = (RelativeLayout) content.findViewById(R.id.gridProgress3);
        gridProgress3.addView(progress3.content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        gridProgress3.setVisibility(View.GONE);
        // Keeps the progress content below the status bar, with a further 20dp gap.
        gridProgress3.setPadding(0, app.ut.getStatusBarHeight() + app.ut.UnitDPtoInt(20), 0, 0);

        slNaoIdentificado.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(!app.ValidClick("naoIdentificado"))
                    return;

                // This path sends no customer data; it marks the registration as done and only
                // notifies the application.
                cadastroConcluido = true;
                progress3.AtualizaEstagio(1, "Cadastro finalizado...");

                // Placing the panel one screen width to the right and animating back to zero
                // slides it in from the right edge.
                gridProgress3.setTranslationX(content.getWidth());
                gridProgress3.setAlpha(1.0f);
                gridProgress3.setVisibility(View.VISIBLE);
                gridProgress3.animate().translationX(0);
                EnviaCadastroConcluido();
            }
        });

        View slIdentificado = content.findViewById(R.id.slIdentificado);
        slIdentificado.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(!app.ValidClick("Identificado"))
                    return;

                MostraCadastro();
            }
        });

        btnAcao = (ExtendedButton) content.findViewById(R.id.btnAcao);
        btnAcao.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(!app.ValidClick("btnAcao"))
                    return;

                AtualizarCadastro();
            }
        });

        // Opens the local database for this login domain and module to read the data already saved
        // for the customer.
        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes local = new DBLocalOperacoes(db);

        String nome = "", telCelular = "", cpfCnpj = "";
        // The admin module's local database has no FAT_CLIENTE: nothing of the customer is known.
        try {
            // If any query throws, the values not yet read stay empty, so those fields are treated
            // as missing and their inputs can appear.
            nome = local.ExecutaSQLString("select NOME from FAT_CLIENTE");
            telCelular = local.ExecutaSQLString("select TEL_CELULAR from FAT_CLIENTE");
            cpfCnpj = local.ExecutaSQLString("select CPF_CNPJ from FAT_CLIENTE");
        } catch (android.database.sqlite.SQLiteException e) {
        }

        boolean temNome = !Utils.StringEmpty(nome);
        boolean temTelCelular = !Utils.StringEmpty(telCelular);
        boolean temCpfCnpj = !Utils.StringEmpty(cpfCnpj);

        // A missing mobile is asked for in lead mode only when LeadCamposObrigatorios is 2 or
        // more: with 1 the input stays hidden, with 2 or 3 it is shown. Outside lead mode it is
        // hidden while a request is pending and shown otherwise.
        if(!temTelCelular){
            if(geracaoLead){
                if(app.Configuracoes.LeadCamposObrigatorios >= 2)
                    temTelCelular = false;
                else
                    temTelCelular = true;
            }else{
                if(solicitando)
                    temTelCelular = true;
            }
        }

        // A missing CPF is asked for in lead mode only when LeadCamposObrigatorios is 3; outside
        // lead mode a missing CPF is always asked for.
        if(!temCpfCnpj){
            if(geracaoLead){
                if(app.Configuracoes.LeadCamposObrigatorios == 3)
                    temCpfCnpj = false;
                else
                    temCpfCnpj = true;
            }
        }

        if(pPedeCpf){
            lblTitulo.setText("Informe seu CPF");
        }else{
            lblTitulo.setText("Complete seu Cadastro");
        }

        // The subtitle appears only for a pending request that does not ask for the CPF. In lead
        // mode its text names the missing data, and the final branch assumes the mobile is
        // missing.
        if(solicitando && !pPedeCpf){
            lblTitulo3.setVisibility(View.VISIBLE);
            if(geracaoLead)
                if(!temCpfCnpj && !temTelCelular)
                    lblTitulo3.setText("Informe seu CPF e seu celular para continuar o atendimento");
                else if(!temCpfCnpj)
                    lblTitulo3.setText("Seu CPF é necessário para continuar o atendimento");
                else
                    lblTitulo3.setText("Seu celular é necessário para continuar o atendimento");
            else
                lblTitulo3.setText("Preencha seu CPF para utilizar a funcionalidade selecionada");
        }else
            lblTitulo3.setVisibility(View.GONE);

        // The name input appears only when no name is saved; AtualizarCadastro uses this
        // visibility to decide whether to check and send the name.
        if(temNome)
            edtNome.setVisibility(View.GONE);
        else
            edtNome.setVisibility(View.VISIBLE);

        if(temTelCelular){
            edtCelular.setVisibility(View.GONE);
        }else{
            edtCelular.setVisibility(View.VISIBLE);
            edtCelular.entry.setOnEditorActionListener(exec);
        }

        if(temCpfCnpj){
            edtCPF.setVisibility(View.GONE);
        }else{
            edtCPF.setVisibility(View.VISIBLE);
            // The CPF input gets the Done action only when the mobile input is hidden, so CPF is
            // the last field.
            if(temTelCelular)
                edtCPF.entry.setOnEditorActionListener(exec);
        }

        ImageView imgVeiculo = (ImageView) content.findViewById(R.id.imgVeiculo);
        TextView lblVeiculo = (TextView) content.findViewById(R.id.lblVeiculo);

        // Only the values "M" and "C" change the vehicle image, and only "M" changes the label;
        // other types keep the layout defaults.
        if(app.ut.IsEqual(app.Configuracoes.TipoConcessionaria, "M")){
            imgVeiculo.setImageResource(R.drawable.ic_capacete);
            lblVeiculo.setText("Cadastro de Motos");
        }
        if(app.ut.IsEqual(app.Configuracoes.TipoConcessionaria, "C"))
            imgVeiculo.setImageResource(R.drawable.ic_truck_2);
    }

    /**
     * Runs app.CadastroConcluido on a new thread so the UI is not held up; nothing waits for it or
     * checks its result.
     */
    private void EnviaCadastroConcluido(){
        Thread thread = new Thread(new Runnable(){
            public void run(){
                app.CadastroConcluido();
            }
        });
        thread.start();
    }

    private void EscondeProgresso(){
        // The listener is cleared at the end because a view's animator keeps its listener for
        // later animate() calls, and the next slide-in would otherwise hide the panel again.
        gridProgress.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation){
                super.onAnimationEnd(animation);
                gridProgress.animate().setListener(null);
                gridProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Checks only the visible inputs in the order name, CPF, mobile; the first failure shows a
     * warning, focuses that input and stops without syncing.
     */
    private void AtualizarCadastro(){
        if(edtNome.getVisibility() == View.VISIBLE){
            if(Utils.StringEmpty(edtNome.getText())){
                app.ut.MensagemAviso("Preencha seu nome");
                edtNome.entry.requestFocus();
                return;
            }else
            if(!edtNome.getText().trim().contains(" ")){
                app.ut.MensagemAviso("Preencha seu nome completo");
                edtNome.entry.requestFocus();
                return;
            }
        }

        if(edtCPF.getVisibility() == View.VISIBLE){
            if(Utils.StringEmpty(edtCPF.getText())){
                app.ut.MensagemAviso("Informe seu CPF para continuar");
                edtCPF.entry.requestFocus();
                return;
            }else
            if(!app.ut.CPFValido(edtCPF.getText())){
                app.ut.MensagemAviso("CPF não é válido");
                edtCPF.entry.requestFocus();
                return;
            }
        }

        if(edtCelular.getVisibility() == View.VISIBLE){
            // An empty mobile is refused only in lead mode with LeadCamposObrigatorios of 2 or
            // more. A partly typed number is always refused: "(11) 91234-567" has 14 characters.
            if(Utils.StringEmpty(edtCelular.getText()) && geracaoLead && app.Configuracoes.LeadCamposObrigatorios >= 2){
                app.ut.MensagemAviso("Informe seu celular para continuar");
                edtCelular.entry.requestFocus();
                return;
            }else
            if(!Utils.StringEmpty(edtCelular.getText()) && (edtCelular.getText().length() < 15)){
                app.ut.MensagemAviso("Complete seu celular para continuar");
                edtCelular.entry.requestFocus();
                return;
            }
        }

        app.ut.HideKeyboardFromView(gridParent);
        progress2.AtualizaEstagio(0, "Atualizando cadastro...");

        // Alpha is set back to 1 because EscondeProgresso leaves the panel at 0 after a failed
        // attempt.
        gridProgress.setTranslationX(content.getWidth());
        gridProgress.setAlpha(1.0f);
        gridProgress.setVisibility(View.VISIBLE);
        gridProgress.animate().translationX(0);

        Thread thread = new Thread(new Runnable(){
            public void run(){
                // Builds the fields to sync: NOME trimmed and upper-cased only when its input is
                // shown, CPF_CNPJ as masked text with PESSOA_JURIDICA "0" whenever a CPF was
                // typed, and TEL_CELULAR whenever a number was typed.
                List<Geral.TParametro> composicao = new ArrayList<Geral.TParametro>();

                if(edtNome.getVisibility() == View.VISIBLE){
                    Geral.TParametro param = new Geral.TParametro();
                    param.Nome = "NOME";
                    param.Valor = edtNome.getText().trim().toUpperCase();
                    composicao.add(param);
                }

                if(!Utils.StringEmpty(edtCPF.getText())){
                    Geral.TParametro paramCPF = new Geral.TParametro();
                    paramCPF.Nome = "CPF_CNPJ";
                    paramCPF.Valor = edtCPF.getText();
                    composicao.add(paramCPF);

                    Geral.TParametro paramCPFTipo = new Geral.TParametro();
                    paramCPFTipo.Nome = "PESSOA_JURIDICA";
                    paramCPFTipo.Valor = "0";
                    composicao.add(paramCPFTipo);
                }

                if(!Utils.StringEmpty(edtCelular.getText())){
                    Geral.TParametro paramCelular = new Geral.TParametro();
                    paramCelular.Nome = "TEL_CELULAR";
                    paramCelular.Valor = edtCelular.getText();
                    composicao.add(paramCelular);
                }

                ERPDataTable data = new ERPDataTable(app.ctx, app.Modulo);

                // The sync and, on success, closing the session and logging in again with empty
                // arguments all run on this worker thread before the UI is updated.
                final boolean operacaook = app.SincronizaClienteDMS(data, app.Configuracoes.IdEmpresaGrupo, app.Configuracoes.IdClienteDMS, composicao.toArray(new Geral.TParametro[0]), false);

                if(operacaook){
                    app.FecharSessao(true, false);
                    app.EfetuaLogin("", "", "");
                }

                // UI changes are posted to the main looper and skipped if the screen is already
                // finishing.
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run(){
                        if(app.ut.IsFinishing())
                            return;

                        // Stage 2 shows the application's error message and stage 1 shows success;
                        // either way progress2's end callback then chooses what happens next.
                        if(!operacaook)
                            progress2.AtualizaEstagio(2, app.getMensagemErro());
                        else{
                            cadastroConcluido = true;
                            progress2.AtualizaEstagio(1, "Cadastro finalizado...");
                            EnviaCadastroConcluido();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Slides the form in from the right and, once the slide ends, opens the keyboard on the name
     * input if it is shown, otherwise on the CPF input.
     */
    private void MostraCadastro(){
        slCadastro.setTranslationX(content.getWidth());
        slCadastro.setAlpha(1.0f);
        slCadastro.setVisibility(View.VISIBLE);
        slCadastro.animate().translationX(0).setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation){
                super.onAnimationEnd(animation);
                slCadastro.animate().setListener(null);
                if(edtNome.getVisibility() == View.VISIBLE)
                    app.ut.ShowKeyboardFromView(edtNome.entry);
                else
                    app.ut.ShowKeyboardFromView(edtCPF.entry);
            }
        });
    }

    private void EsconderCadastro(){
        app.ut.HideKeyboardFromView(gridParent);

        // Fades the form out and then removes it; MostraCadastro sets alpha back to 1, so the form
        // can be shown again.
        slCadastro.animate().alpha(0f).setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation){
                super.onAnimationEnd(animation);
                slCadastro.animate().setListener(null);
                slCadastro.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wraps content in the popup window that slides in from the right bottom; it must be called
     * before RemoverTela, which dismisses this window.
     */
    public void Show(){
        inicializacao main = (inicializacao) app.ctx.getApplicationContext();

        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.DefaultTheme, main.getStatusColor(), false, PopupFadeSpeed.RightBottom, "FirebaseCPF", null, false);
        popupWindow.OnDismissListener = new Constantes.OnBtnOk(){
            public void onSelected(Object objeto, String texto){
                if(OnDismissListener != null)
                    OnDismissListener.onSelected(objeto, texto);
            }
        };
    }

    /**
     * Reached from the back key, from the close button while a request is pending, and from the
     * end of either progress animation after completion.
     */
    public void RemoverTela(){
        app.ut.HideKeyboardFromView(gridParent);
        popupWindow.Dismiss();
    }
}
