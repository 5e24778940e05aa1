/*
 * Shows a popup screen that handles sign-in and registration by e-mail and password, Facebook or
 * Google, and a profile panel once a non-anonymous account is connected. The constructor inflates
 * the layout and wires every control. It then calls AtualizaTela, which picks the
 * login/registration form or the profile panel. Show must then be called to create the popup and
 * register the resume receiver. Long operations run on plain threads that write the shared
 * operacaook or mensagemErro fields and post the UI update back to the main looper. Each posted
 * update bails out when the activity is finishing or telaVisivel has been cleared by the popup's
 * dismiss.
 */
package movi.componentes.telas;

import androidx.core.content.ContextCompat;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import componentes.R;

import java.util.ArrayList;
import java.util.Arrays;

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
import movi.componentes.cliente.LojaPreferencia;
import movi.componentes.cliente.ProgramaFidelidade;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedButton;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.ImportaImagem;
import movi.componentes.objetos.InputBox2;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;

/**
 * Keeps the inflated view tree, references to its controls, and flags shared between UI callbacks
 * and worker threads. Workers assign fields such as operacaook, statusApp or the ERPDataTable
 * results, and only the runnables posted to the main looper read them to update views.
 */
public class FirebaseSession {
    private Aplicacao app;
    public View content;
    /**
     * Selects the form shown when no account is connected: true shows the registration form with
     * name field, false shows the login form. AtualizaTela sets it, and validaDados,
     * BtnAcao_Clicked, TapAlternativa_Tapped and the resume receiver read it.
     */
    private boolean cadastro;
    private PanelTopo pnlTopo;
    private ExtendedInput edtNome;
    private ExtendedInput edtEmail;
    private ExtendedInput edtSenha;
    private ExtendedButton btnAcao;
    private ExtendedPopupWindow popupWindow;
    private TextView lblTitulo,lblSubTitulo,lblSenha;
    /**
     * Public, so code outside this class can reach the manager the Facebook SDK uses to route
     * login results to the callback registered in InicializaFacebook.
     */
    public CallbackManager callbackManager;
    private TextView lblAlternativa;
    private View slPular,slPular2,slRedeSocial,slRedeSocial2;
    private Progress2 progress2;
    private RelativeLayout gridProgress,gridPolitica,gridParent;
    private TextView lblMensagem;
    private View slSenha;
    /**
     * Preferred-store row found by AtualizaCadastro in GER_EMPRESA; the dial and navigate handlers
     * return early while it is still null.
     */
    private ERPDataTable.ERPDataRow rowRevenda=null;
    private ImageView imgStatusCelular,imgStatusCPF,imgDotsEmail,imgDotsCPF,
            imgStatusEmail,imgStatusNascimento,imgStatusValHabilitacao,
            imgPerfil,imgLoja,imgLock,imgTipoAutenticacao,imgDotsAutenticacao;
    private TextView lblStatusEmail,lblStatusEmail2,lblNome,lblCPF,lblCelular,lblEmail, lblNascimento,lblTipoAutenticacao,
        lblValHabilitacao,lblDesCategoria,lblLojaNome,lblLojaEndereco,lblLojaCidade,lblLojaTelefone;
    /**
     * Parallel to listaSL: entry i is the label inside row i, so the category click handler can
     * recolour both with one index.
     */
    private TextView[] listaLabel;
    /**
     * One clickable row per server category, rebuilt by MostraCategoriasCliente; each row's tag is
     * its own index in this array.
     */
    private LinearLayout[] listaSL;
    private LinearLayout slItens,slCadastro,slContas,slClube;
    private ProgressBar indicatorContas,indicatorClube;
    private TextView lblSemContas,lblSemClube;
    /**
     * Holds the translated error text set by the catch blocks of worker threads, and the
     * registration error message that CadastrarEmail checks for the "já cadastrado" case.
     */
    private String mensagemErro="";
    private View progress,slLoja,slAtualizar,slClubeFidelidade,slStatusNascimento,slStatusValHabilitacao,slContasConectadas;
    /**
     * Result of BuscaStatusApp; null until that worker returns, which is why TapAlternativa_Tapped
     * checks it before reading SolicitaCategoria.
     */
    private Geral.TBuscaStatusAppResultado statusApp;
    private ScrollView scrollCadastro,scrollLogin;
    private LinearLayout slCategorias;
    private String alternativaAcao;
    /**
     * Google ID token from ProcessaGoogle, passed to IncluiUsuarioConcessionaria together with
     * provider code 2.
     */
    private String idToken ="";
    private ERPDataTable dtClienteLocal,dtRevendas,dtCategorias,dtContasConectadas,dtFidelidade;
    /**
     * While false, AtualizaCadastro masks the profile fields with OfuscarString and shows only the
     * first word of the name. BloqueiaDesbloqueia toggles it, and setting it to true needs a
     * biometric result of "S".
     */
    private boolean acessoAutenticado=false;
    /**
     * Single result flag shared by all background jobs: each worker assigns it and the runnable it
     * posts to the main looper reads it to choose between the success and error message.
     */
    private boolean operacaook;
    public Constantes.OnBtnOk OnDismissListener;
    /**
     * The first two make the resume receiver skip its redraw while the CPF or store-preference
     * screen sits on top. associouConta makes Conectar refresh the profile instead of finishing
     * the login flow. abrindoTela lets BuscaStatusApp run only on the first login-mode layout.
     */
    private boolean telaCPFAberta=false,telaPreferenciaAberta=false,associouConta,abrindoTela;
    public boolean fecharAoConectar;
    /**
     * Cleared in the popup's dismiss listener; posted updates check it so that a worker finishing
     * after the screen closed does not touch detached views.
     */
    public boolean telaVisivel;
    /**
     * idCategoria is the chosen category Id sent at registration, with 0 when none was chosen.
     * idxCategoria is its position in statusApp.Categorias, with -1 meaning none yet; the continue
     * button refuses to proceed while it is -1. tamnho stores the status bar height used for top
     * padding.
     */
    private int idCategoria, idxCategoria, tamnho;

    /**
     * ocultarTelaCadastro becomes the initial value of cadastro, so true opens the registration
     * form. When reconectar is true, Reconectar starts a silent re-login after the layout is
     * built. AjustaCorTela, reached through AtualizaTela, waits for the popup that Show creates,
     * so Show must follow construction.
     */
    public FirebaseSession(Aplicacao app, boolean ocultarTelaCadastro, boolean reconectar) {
        mensagemErro ="";
        alternativaAcao ="";
        this.app = app;
        idToken = "";
        acessoAutenticado = false;
        telaVisivel = true;
        telaCPFAberta = false;
        telaPreferenciaAberta = false;
        associouConta=false;
        fecharAoConectar=false;
        abrindoTela=true;
        idCategoria=0;
        idxCategoria=-1;
        cadastro=ocultarTelaCadastro;

        //Teclado
        View.OnKeyListener keyListener=new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is handled, so one press closes the screen once instead
                // of on both down and up; returning true consumes it.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        };

        // Realiza a leitura dos controles
        LayoutInflater layoutInflater = ((Activity)this.app.ctx).getLayoutInflater();
        content = layoutInflater.inflate(R.layout.lay_firebase_session, null);
        // The root view must be focusable in touch mode and hold focus, or the key listener would
        // never receive the BACK key.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(keyListener);

        this.app.ut.ToqueFeedback();

        //Facebook
        InicializaFacebook();

        edtNome=content.findViewById(R.id.edtNome);
        edtEmail=content.findViewById(R.id.edtEmail);
        lblSenha=content.findViewById(R.id.lblSenha);
        slRedeSocial=content.findViewById(R.id.slRedeSocial);
        slRedeSocial2=content.findViewById(R.id.slRedeSocial2);
        lblSubTitulo=content.findViewById(R.id.lblSubTitulo);
        lblAlternativa=content.findViewById(R.id.lblAlternativa);
        lblTitulo=content.findViewById(R.id.lblTitulo);
        slCadastro=content.findViewById(R.id.slCadastro);
        lblNome=content.findViewById(R.id.lblNome);
        imgPerfil=content.findViewById(R.id.imgPerfil);
        lblCelular=content.findViewById(R.id.lblCelular);
        lblCPF=content.findViewById(R.id.lblCPF);
        imgLock=content.findViewById(R.id.imgLock);
        imgTipoAutenticacao=content.findViewById(R.id.imgTipoAutenticacao);
        lblTipoAutenticacao=content.findViewById(R.id.lblTipoAutenticacao);
        imgStatusEmail=content.findViewById(R.id.imgStatusEmail);
        lblStatusEmail=content.findViewById(R.id.lblStatusEmail);
        lblStatusEmail2=content.findViewById(R.id.lblStatusEmail2);
        lblEmail=content.findViewById(R.id.lblEmail);
        lblLojaEndereco=content.findViewById(R.id.lblLojaEndereco);
        lblLojaNome=content.findViewById(R.id.lblLojaNome);
        lblLojaCidade=content.findViewById(R.id.lblLojaCidade);
        lblLojaTelefone=content.findViewById(R.id.lblLojaTelefone);
        imgLoja=content.findViewById(R.id.imgLoja);
        gridPolitica=content.findViewById(R.id.gridPolitica);
        imgStatusCelular=content.findViewById(R.id.imgStatusCelular);
        imgStatusCPF=content.findViewById(R.id.imgStatusCPF);
        imgDotsAutenticacao=content.findViewById(R.id.imgDotsAutenticacao);
        slItens=content.findViewById(R.id.slItens);
        imgDotsEmail=content.findViewById(R.id.imgDotsEmail);
        lblMensagem=content.findViewById(R.id.lblMensagem);
        imgDotsCPF=content.findViewById(R.id.imgDotsCPF);
        imgStatusNascimento=content.findViewById(R.id.imgStatusNascimento);
        lblNascimento=content.findViewById(R.id.lblNascimento);
        imgStatusValHabilitacao=content.findViewById(R.id.imgStatusValHabilitacao);
        lblValHabilitacao=content.findViewById(R.id.lblValHabilitacao);
        lblDesCategoria=content.findViewById(R.id.lblDesCategoria);
        gridParent=content.findViewById(R.id.gridParent);
        indicatorContas =content.findViewById(R.id.indicatorContas);
        slContas=content.findViewById(R.id.slContas);
        lblSemContas=content.findViewById(R.id.lblSemContas);
        slClubeFidelidade =content.findViewById(R.id.slClubeFidelidade);
        indicatorClube =content.findViewById(R.id.indicatorClube);
        lblSemClube=content.findViewById(R.id.lblSemClube);
        slClube=content.findViewById(R.id.slClube);
        scrollCadastro=content.findViewById(R.id.scrollCadastro);
        // Starting state: the login form is visible and the profile, category list and update
        // banner are hidden until AjustaTela and BuscaStatusApp decide what to show.
        scrollCadastro.setVisibility(View.GONE);
        scrollLogin =content.findViewById(R.id.scrollLogin);
        scrollLogin.setVisibility(View.VISIBLE);
        slCategorias=content.findViewById(R.id.slCategorias);
        slCategorias.setVisibility(View.GONE);
        slAtualizar=content.findViewById(R.id.slAtualizar);
        slAtualizar.setVisibility(View.GONE);
        final LinearLayout slDesbloquear=content.findViewById(R.id.slCadastroDesbloquear);
        slDesbloquear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("bloqueiaDesbloqueia"))
                    return;

                BloqueiaDesbloqueia();
            }
        });
        final LinearLayout slPnlTopo=content.findViewById(R.id.slCadastroPnlTopo);
        slPnlTopo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("pnltopo"))
                    return;

                RemoverTela();
            }
        });
        // When the status bar height is positive, the profile panel, its top bar and its lock
        // button are pushed down by that height. For example, with 72 px and UnitDPtoInt(10)
        // returning 30, the profile gets 102 px of top padding.
        tamnho=this.app.ut.getStatusBarHeight();
        if(tamnho>0){
            slCadastro.setPadding(0,tamnho+this.app.ut.UnitDPtoInt(10),0,this.app.ut.UnitDPtoInt(20));
            slPnlTopo.setPadding(0,tamnho,0,0);
            slDesbloquear.setPadding(0,tamnho,0,0);
        }

        // Título
        pnlTopo=new PanelTopo(content,"",this.app);
        pnlTopo.closeListener=new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String data) {
                RemoverTela();
            }
        };
        // Dark mode gets a white title with the app icon; light mode gets a black title without
        // it. Both use a fully transparent background so the layout's own colour shows.
        if(Utils.IsDarkMode(this.app.ctx)){
            pnlTopo.AlterarCores(Color.parseColor("#ffffff"),Color.parseColor("#00000000"));
            pnlTopo.MostraIconeApp(true);
        } else {
            pnlTopo.AlterarCores(Color.parseColor("#000000"),Color.parseColor("#00000000"));
            pnlTopo.MostraIconeApp(false);
        }

        //Loading
        progress=(View) content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        //Loja
        slLoja=(View) content.findViewById(R.id.slLoja);
        slLoja.setVisibility(View.GONE);

        //Button
        View.OnClickListener btnFacebookOnClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("btnAcao"))
                    return;

                FirebaseSession.this.app.ut.ToqueFeedback();
                TapFacebook_Tapped();
            }
        };
        content.findViewById(R.id.btnFacebook).setOnClickListener(btnFacebookOnClickListener);
        content.findViewById(R.id.btnFacebook2).setOnClickListener(btnFacebookOnClickListener);

        View.OnClickListener btnGoogleOnClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("btnAcao"))
                    return;

                FirebaseSession.this.app.ut.ToqueFeedback();
                TapGoogle_Tapped();
            }
        };
        content.findViewById(R.id.btnGoogle).setOnClickListener(btnGoogleOnClickListener);
        content.findViewById(R.id.btnGoogle2).setOnClickListener(btnGoogleOnClickListener);

        slPular=content.findViewById(R.id.slPular);
        slPular2=content.findViewById(R.id.slPular2);

        // Shared by both skip controls; BuscaStatusApp decides whether they are visible.
        View.OnClickListener onClickListenerPular=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.ValidClick("btnAcao"))
                    return;

                FirebaseSession.this.app.ut.ToqueFeedback();
                TapPular_Tapped();
            }
        };
        slPular.setOnClickListener(onClickListenerPular);
        slPular2.setOnClickListener(onClickListenerPular);
        // Account deletion needs two confirmations, first with the configured exclusion message
        // and then an irreversibility warning; only OK on the second dialog calls
        // TapExcluir_Tapped.
        content.findViewById(R.id.slExcluir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("btnAcao"))
                    return;

                FirebaseSession.this.app.ut.ToqueFeedback();

                //Mostra a pergunta
                TelaPergunta t = new TelaPergunta(app, app.Configuracoes.MensagemExclusaoCadastro,"Confirmação",true);
                t.btnOklistener =new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object sender, String data) {
                        if(!app.ValidClick("btnAcao"))
                            return;

                        FirebaseSession.this.app.ut.ToqueFeedback();
                        TelaPergunta t=new TelaPergunta(app, "Esta operação é irreversível.\n\nDeseja continuar?", "Confirmação",true);
                        t.btnOklistener =new Constantes.OnBtnOk() {
                            @Override
                            public void onSelected(Object sender, String data) {
                                FirebaseSession.this.app.ut.ToqueFeedback();
                                TapExcluir_Tapped();
                            }
                        };
                        t.Show();
                    }
                };
                t.Show();
            }
        });
        content.findViewById(R.id.slAlternativa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("slAlternativa"))
                    return;

                TapAlternativa_Tapped();
            }
        });
        content.findViewById(R.id.slDesconectar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.ValidClick("slDesconectar"))
                    return;

                //Mostra
                TelaPergunta t = new TelaPergunta(app, "Deseja desconectar de sua conta?");
                t.btnOklistener =new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object sender, String data) {
                        Desconectar();
                    }
                };
                t.Show();
            }
        });
        content.findViewById(R.id.btnAtualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.ValidClick("btnAtualizar"))
                    return;

                app.AbreAppNaLoja();
            }
        });
        content.findViewById(R.id.slStatusEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("option"))
                    return;

                // E-mail options are ignored for accounts whose IdAuthProvider is positive, the
                // social sign-ins, where AtualizaCadastro also hides the dots icon.
                if(app.Configuracoes.IdAuthProvider>0)
                    return;

                //Busca o email cadastrado
                SQLiteDatabase db= DataBase.getInstance(app.ctx,app.configApp.DominioLogin,app.Modulo).getWritableDatabase();
                DBLocalOperacoes operacoesLocal=new DBLocalOperacoes(db);
                dtClienteLocal=operacoesLocal.BuscaDados(app.ctx,"FAT_CLIENTE",null);
                // Reads the first FAT_CLIENTE row of the local database, so a connected session is
                // expected to have stored its client row.
                String email = dtClienteLocal.Rows.get(0).AsString("E_MAIL");

                ArrayList<Geral.TBotao> botoes = new ArrayList<>();
                final Geral.TBotao botao=new Geral.TBotao(){{Texto="Alterar E-mail";CorTexto="#000000";CorFundo="#ffffff";CorBorda="";IconeInt=0;CornerRadious=5;}};
                botoes.add(botao);

                // Configuration is reloaded before EmailVerificado is read, so a verification done
                // outside the app is seen. "Verificar E-mail" is added only for an unverified,
                // non-empty address, so index 1 exists only in that case.
                app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
                if (!app.Configuracoes.EmailVerificado && !Utils.StringEmpty(email)) {
                    botoes.add(new Geral.TBotao(){{Texto="Verificar E-mail";CorTexto="#000000";CorFundo="#ffffff";CorBorda="";IconeInt=0;CornerRadious=5;}});
                }

                ActionSheet actionSheet = new ActionSheet(app,"E-mail",botoes,"Cancelar",false);
                actionSheet.listener =new Constantes.DataSelectedInteger() {
                    @Override
                    public void onSelected(int index, String texto) {
                        if (index == 0)
                            AlterarEmail(email);

                        if (index == 1)
                            VerificarEmail();
                    }
                };
                actionSheet.Show();
            }
        });

        // Criação do progress
        progress2 =new Progress2(app);
        // When progress2 finishes its closing animation, the staged overlay is faded out and
        // hidden.
        progress2.OnAnimationFinished =new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String erro) {
                EscondeProgresso();
            }
        };
        gridProgress=content.findViewById(R.id.gridProgress);
        gridProgress.addView(progress2.content,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridProgress.setVisibility(View.GONE);

        // Cria o formulário
        edtSenha=content.findViewById(R.id.edtSenha);
        // The keyboard's Done action on the password field submits the form directly, skipping the
        // ValidClick check and the touch feedback that the button applies.
        edtSenha.entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    BtnAcao_Clicked();
                    handled = true;
                }
                return handled;
            }
        });
        btnAcao=content.findViewById(R.id.btnAcao);
        btnAcao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("btnAcao"))
                    return;

                FirebaseSession.this.app.ut.ToqueFeedback();
                BtnAcao_Clicked();
            }
        });
        content.findViewById(R.id.btnCategoria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.ValidClick("categoria"))
                    return;

                // After a category is picked, the login form slides in from the right edge
                // (translationX from content width to 0) and the category list is hidden once the
                // slide ends. The listener is cleared because the view's animator keeps it for
                // later animations.
                if(idxCategoria<0){
                    app.ut.MensagemAviso("Selecione uma categoria para continuar.");
                    return;
                }

                scrollLogin.setTranslationX(content.getWidth());
                scrollLogin.setVisibility(View.VISIBLE);
                scrollLogin.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        scrollLogin.animate().setListener(null);
                        slCategorias.setVisibility(View.GONE);
                    }
                });
            }
        });

        //Senha
        slSenha=content.findViewById(R.id.slSenha);
        slSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("slSenha"))
                    return;

                // lblSenha is visible only in login mode (see AjustaTela), so tapping this area
                // does nothing on the registration form.
                if(lblSenha.getVisibility()==View.GONE)
                    return;

                //Esqueceu a senha?
                EsquecerSenha();
            }
        });

        //CPF/CNPJ
        content.findViewById(R.id.slStatusCPF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("option"))
                    return;

                // The CPF screen opens only while no CPF is registered; a registered CPF cannot be
                // edited from here.
                if(app.PossuiCPFCadastrado())
                    return;

                AbreCadastroCPF();
            }
        });

        //Alterar Loja
        content.findViewById(R.id.slAlterarLoja).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.ValidClick("altera"))
                    return;

                SolicitaLojaPreferencia(false);
            }
        });

        //Discar
        content.findViewById(R.id.slDiscar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.ValidClick("discar"))
                    return;

                if(rowRevenda==null)
                    return;

                // Opens the dialer without placing the call, with "0" prepended to the store phone
                // after RemoveMascara. If that leaves only digits, "(11) 5555-1234" becomes
                // tel:01155551234.
                if(app.ut.TelefoneHabilitado()) {
                    Uri number = Uri.parse("tel:0"+Utils.RemoveMascara(rowRevenda.AsString("TEL_RESIDENCIAL")));
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                    app.ctx.startActivity(callIntent);
                }
            }
        });

        //Navegar
        content.findViewById(R.id.slNavegar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.ValidClick("navegar"))
                    return;

                if(rowRevenda==null)
                    return;

                // The navigation target is the store address followed by a space and its city
                // name.
                String endereco=rowRevenda.AsString("ENDERECO")+" "+rowRevenda.AsString("NOME_CIDADE");
                app.ut.NavegarGPS(endereco);
            }
        });

        //Imagem de Perfil
        content.findViewById(R.id.slImagem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("btnImagem"))
                    return;

                //Mostra a tela para o usuário optar
                ImportaImagem importaImagem=new ImportaImagem(app,true,"U",false,0L, Geral.TEnviaArquivoTabela.FAT_CLIENTE, Geral.TEnviaArquivoColuna.ID_ARQUIVO_FOTO,
                        app.Configuracoes.IdClienteUsuario,false,false,true);
                importaImagem.OnUploaded =new Constantes.OnFileUploaded() {
                    @Override
                    public void Data(long idEmbalagem, long idLocalArquivo, String urlServidor, Uri fotoURI) {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        // Faça a leitura do cliente para busca da foto
                        BuscaCadastro();
                    }
                };
                importaImagem.Show();
            }
        });

        // Autenticação
        content.findViewById(R.id.slAutenticacao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("btnAuth"))
                    return;

                ArrayList<Geral.TBotao> botoes = new ArrayList<>();
                final Geral.TBotao botao=new Geral.TBotao(){{Texto="Sincronizar Dados";CorTexto="#000000";CorFundo="#ffffff";CorBorda="";IconeInt=0;CornerRadious=5;}};
                botoes.add(botao);

                app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
                // "Alterar Senha" is offered only to e-mail/password accounts (IdAuthProvider not
                // positive), so index 1 maps to a password change only in that case.
                if (app.Configuracoes.IdAuthProvider<=0)
                    botoes.add(new Geral.TBotao(){{Texto="Alterar Senha";CorTexto="#000000";CorFundo="#ffffff";CorBorda="";IconeInt=0;CornerRadious=5;}});

                ActionSheet actionSheet = new ActionSheet(app,"Autenticação",botoes,"Cancelar",false);
                actionSheet.listener =new Constantes.DataSelectedInteger() {
                    @Override
                    public void onSelected(int index, String texto) {
                        // The stored e-mail is read for any choice but used only by the password
                        // change, which passes it as the current e-mail to SolicitaSenha with
                        // alteracaoSenha true.
                        SQLiteDatabase db= DataBase.getInstance(app.ctx,app.configApp.DominioLogin,app.Modulo).getWritableDatabase();
                        DBLocalOperacoes operacoesLocal=new DBLocalOperacoes(db);
                        dtClienteLocal=operacoesLocal.BuscaDados(app.ctx,"FAT_CLIENTE",null);
                        String email = dtClienteLocal.Rows.get(0).AsString("E_MAIL");

                        if(index==0)
                            SincronizarDados();

                        if(index==1)
                            SolicitaSenha(email, "", true);
                    }
                };
                actionSheet.Show();

            }
        });

        //Celular
        content.findViewById(R.id.slStatusCelular).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("option"))
                    return;

                ArrayList<Geral.TBotao> botoes = new ArrayList<>();
                final Geral.TBotao botao=new Geral.TBotao(){{Texto="Atualizar Celular";CorTexto="#000000";CorFundo="#ffffff";CorBorda="";IconeInt=0;CornerRadious=5;}};
                botoes.add(botao);

                ActionSheet actionSheet = new ActionSheet(app,"Celular",botoes,"Cancelar",false);
                actionSheet.listener =new Constantes.DataSelectedInteger() {
                    @Override
                    public void onSelected(int index, String texto) {
                        if(index==0)
                            AtualizarCelular();
                    }
                };
                actionSheet.Show();
            }
        });

        //Data de Nascimento
        slStatusNascimento=content.findViewById(R.id.slStatusNascimento);
        slStatusNascimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("option"))
                    return;

                ArrayList<Geral.TBotao> botoes = new ArrayList<>();
                final Geral.TBotao botao=new Geral.TBotao(){{Texto="Atualizar Data";CorTexto="#000000";CorFundo="#ffffff";CorBorda="";IconeInt=0;CornerRadious=5;}};
                botoes.add(botao);

                ActionSheet actionSheet = new ActionSheet(app,"Data de Nascimento",botoes,"Cancelar",false);
                actionSheet.listener =new Constantes.DataSelectedInteger() {
                    @Override
                    public void onSelected(int index, String texto) {
                        if(index==0)
                            AtualizarDataNascimento();
                    }
                };
                actionSheet.Show();
            }
        });

        //Validade Habilitação
        slStatusValHabilitacao=content.findViewById(R.id.slStatusValHabilitacao);
        slStatusValHabilitacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("option"))
                    return;

                ArrayList<Geral.TBotao> botoes = new ArrayList<>();
                final Geral.TBotao botao=new Geral.TBotao(){{Texto="Atualizar Data";CorTexto="#000000";CorFundo="#ffffff";CorBorda="";IconeInt=0;CornerRadious=5;}};
                botoes.add(botao);

                ActionSheet actionSheet = new ActionSheet(app,"Validade da Habilitação",botoes,"Cancelar",false);
                actionSheet.listener =new Constantes.DataSelectedInteger() {
                    @Override
                    public void onSelected(int index, String texto) {
                        if(index==0)
                            AtualizarValidadeHabilitacao();
                    }
                };
                actionSheet.Show();
            }
        });

        //Categoria do Cliente
        content.findViewById(R.id.slCategoriaCliente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("Sel"))
                    return;

                // The selector's code is parsed as an int and used as a position in
                // dtCategorias.Rows; that row's ID is sent as ID_CATEGORIA. A code that does not
                // parse makes the handler return without changes.
                SelRegistroAdapter.SelRegistroListener listener =new SelRegistroAdapter.SelRegistroListener() {
                    @Override
                    public void onSelected(String codigo) {
                        int intCodigo=-1;
                        try {
                            intCodigo=Integer.valueOf(codigo);
                        } catch (Exception e) {
                            return;
                        }

                        ArrayList<Geral.TParametro> lista = new ArrayList<>();
                        Geral.TParametro dadosAtualizacao=new Geral.TParametro();
                        ERPDataTable.ERPDataRow rowCategoria = dtCategorias.Rows.get(intCodigo);
                        dadosAtualizacao.Nome="ID_CATEGORIA";
                        dadosAtualizacao.Valor=rowCategoria.AsString("ID");
                        lista.add(dadosAtualizacao);
                        AtualizarCadastroCliente(lista);
                    }
                };

                // The selector lists the DES_CATEGORIA column of dtCategorias, which
                // AtualizaCadastro loaded from FAT_CATEGORIA_CLIENTE; tapping the row before that
                // load has run would find dtCategorias null.
                SelRegistro selRegistro = new SelRegistro(app,"Selecione a Categoria",null, dtCategorias.ToStringArray("DES_CATEGORIA",false),new String[]{"ID"},new String[]{"DES_CATEGORIA"},null,null,"",false,null,false);
                selRegistro.listener = listener;
                selRegistro.Show();
            }
        });

        //Contas Conectadas
        slContasConectadas =content.findViewById(R.id.slContasConectadas);
        slContasConectadas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.ValidClick("option"))
                    return;

                //Como Conectar uma Conta Jurídica?
                app.ut.MensagemAviso("Para vincular sua empresa ao seu CPF, abra um atendimento online, e solicite o cadastramento de sócio para o CNPJ desejado.\n\n"+
                        "Envie a documentação comprobatória para finalizar o vínculo.\n\n(Menu: Cliente/Pessoa Jurídica/Sócio)");
            }
        });

        //Programa de Fidelidade
        content.findViewById(R.id.btnFidelidade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("fidelidade"))
                    return;

                //Cliente possui cadastro com CPF?
                if(!app.PossuiCPFCadastrado()){
                    AbreCadastroCPF();
                } else {
                    BuscaCupom buscaCupom = new BuscaCupom(app);
                    buscaCupom.OnDismissListener = new Constantes.OnBtnOk() {
                        @Override
                        public void onSelected(Object sender, String texto) {
                            AtualizaContasConectadas();
                        }
                    };
                    buscaCupom.Show();
                }
            }
        });

        //Mostra o Menu de acordo com a sessão atual
        AtualizaTela(cadastro);

        //Reconectar??
        if(reconectar)
            Reconectar();

    }

    /**
     * Sets telaCPFAberta so the resume receiver leaves the screen alone while the CPF form is
     * open. On dismiss it redraws through AtualizaTela(false), which shows the profile when
     * connected or the login form otherwise.
     */
    private void AbreCadastroCPF() {
        telaCPFAberta=true;

        // Mostra a tela de cadastro do CPF
        FirebaseCPF firebaseCPF = new FirebaseCPF(app, true,false,true);
        firebaseCPF.OnDismissListener =new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String texto) {
                telaCPFAberta=false;

                AtualizaTela(false);
            }
        };
        firebaseCPF.Show();
    }

    private void AtualizaContasConectadas() {
        // Spinners replace both lists and their empty-state labels until the worker's results are
        // posted back.
        indicatorContas.setVisibility(View.VISIBLE);
        slContas.setVisibility(View.GONE);
        lblSemContas.setVisibility(View.GONE);

        indicatorClube.setVisibility(View.VISIBLE);
        slClube.setVisibility(View.GONE);
        lblSemClube.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each request in lista is paired with the result table at the same position in
                // dadosRetorno. Code 15 always fills dtContasConectadas, and code 16 is added only
                // when CupomDisponivelCadastro is set; without it dtFidelidade stays empty and the
                // club list shows its empty label.
                dtContasConectadas = new ERPDataTable(app.ctx, app.Modulo);
                dtFidelidade = new ERPDataTable(app.ctx, app.Modulo);
                ArrayList<Geral.TRelatoriosItem> lista = new ArrayList<>();
                ArrayList<ERPDataTable> dadosRetorno = new ArrayList<>();

                //contas
                Geral.TRelatoriosItem infoRelatorio=new Geral.TRelatoriosItem();
                infoRelatorio.Codigo=15;
                lista.add(infoRelatorio);
                dadosRetorno.add(dtContasConectadas);

                //Fidelidade
                if(app.Configuracoes.CupomDisponivelCadastro) {
                    Geral.TRelatoriosItem infoRelatorioFidelidade = new Geral.TRelatoriosItem();
                    infoRelatorioFidelidade.Codigo = 16;
                    lista.add(infoRelatorioFidelidade);
                    dadosRetorno.add(dtFidelidade);
                }

                // Runs the report requests on this worker thread, so the call may block without
                // freezing the UI.
                app.Relatorios(lista.toArray(new Geral.TRelatoriosItem[0]), dadosRetorno.toArray(new ERPDataTable[0]));

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        // Both containers are emptied before rows are added, so repeated refreshes
                        // (every AtualizaCadastro with a CPF triggers one) do not duplicate
                        // entries.
                        indicatorContas.setVisibility(View.GONE);
                        slContas.removeAllViews();

                        indicatorClube.setVisibility(View.GONE);
                        slClube.removeAllViews();

                        for (ERPDataTable.ERPDataRow row:dtFidelidade.Rows)
                            AddCartaoFidelidade(row);
                        for (ERPDataTable.ERPDataRow row:dtContasConectadas.Rows)
                            AddContaConectada(row);

                        // Zero rows shows the "no accounts" label in place of the list; the club
                        // list follows the same rule through its own count.
                        if(dtContasConectadas.Count()==0) {
                            lblSemContas.setVisibility(View.VISIBLE);
                            slContas.setVisibility(View.GONE);
                        } else {
                            lblSemContas.setVisibility(View.GONE);
                            slContas.setVisibility(View.VISIBLE);
                        }

                        if(dtFidelidade.Count()>0) {
                            lblSemClube.setVisibility(View.GONE);
                            slClube.setVisibility(View.VISIBLE);
                        } else {
                            lblSemClube.setVisibility(View.VISIBLE);
                            slClube.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds one loyalty-program row: an icon, the description and status lines, and a dots icon
     * at the end. The row keeps its data row as its tag so the click handler can read STATUS and
     * ID from the view it receives.
     */
    private void AddCartaoFidelidade(ERPDataTable.ERPDataRow row) {
        //Box
        RelativeLayout slContent=new RelativeLayout(app.ctx);
        slContent.setPadding(app.ut.UnitDPtoInt(12),app.ut.UnitDPtoInt(10),0,app.ut.UnitDPtoInt(10));

        // Ícone
        ImageView ivIcone=new ImageView(app.ctx);
        RelativeLayout.LayoutParams ivIconeLayoutParams=new RelativeLayout.LayoutParams(app.ut.UnitDPtoInt(30),app.ut.UnitDPtoInt(30));
        ivIconeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ivIcone.setImageResource((R.drawable.ic_grupo_socio));
        // The icon reuses an existing id so the text block can use RIGHT_OF against it; the id
        // only has to be unique among this RelativeLayout's children.
        ivIcone.setId(R.id.slContent);
        slContent.addView(ivIcone, ivIconeLayoutParams);

        //Texto
        LinearLayout textos=new LinearLayout(app.ctx);
        RelativeLayout.LayoutParams textosLayoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 35 dp right margin keeps the text clear of the 20 dp dots icon plus its 15 dp end
        // margin (20 + 15 = 35).
        textosLayoutParams.setMargins(app.ut.UnitDPtoInt(5),app.ut.UnitDPtoInt(0),app.ut.UnitDPtoInt(35),app.ut.UnitDPtoInt(0));
        textosLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textos.setOrientation(LinearLayout.VERTICAL);

        TextView lblDescricao=new TextView(app.ctx);
        lblDescricao.setLines(1);
        lblDescricao.setEllipsize(TextUtils.TruncateAt.END);
        lblDescricao.setTextColor(Color.BLACK);
        lblDescricao.setText(row.AsString("DESCRICAO"));
        app.FonteBold(lblDescricao,16);
        textos.addView(lblDescricao);

        //Status
        TextView lblStatus=new TextView(app.ctx);
        lblStatus.setTextColor(Color.BLACK);
        lblStatus.setText(row.AsString("STATUS_STR"));
        app.FonteNormal(lblStatus,16);
        textos.addView(lblStatus);

        textosLayoutParams.addRule(RelativeLayout.RIGHT_OF,ivIcone.getId());
        slContent.addView(textos, textosLayoutParams);

        //Imagem direita 3 pontos
        ImageView ivMais=new ImageView(app.ctx);
        ivMais.setImageResource(R.drawable.ic_3_dots_2);
        RelativeLayout.LayoutParams ivMaisLayoutParams=new RelativeLayout.LayoutParams(app.ut.UnitDPtoInt(20),app.ut.UnitDPtoInt(20));
        ivMaisLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        ivMaisLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ivMaisLayoutParams.setMargins(0,0,app.ut.UnitDPtoInt(15),0);
        slContent.addView(ivMais,ivMaisLayoutParams);

        //Listener
        slContent.setTag(row);
        slContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick(""))
                    return;

                ERPDataTable.ERPDataRow row = (ERPDataTable.ERPDataRow) v.getTag();
                // Status "P" only shows a waiting message; any other status opens
                // ProgramaFidelidade for that row's ID.
                if(row.AsString("STATUS").equals("P")){
                    app.ut.MensagemAviso("Aguarde a aprovação do programa para acessar seu clube de benefícios.");
                    return;
                }

                ProgramaFidelidade fidelidade = new ProgramaFidelidade(app, row.AsInteger("ID"));
                fidelidade.Show();
            }
        });

        slClube.addView(slContent,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds one linked company with its name and CGC. The CGC is formatted with the
     * ##.###.###/####-## mask, so a 14-digit value reads like 12.345.678/0001-90, and it is passed
     * through OfuscarString unless the profile is unlocked.
     */
    private void AddContaConectada(ERPDataTable.ERPDataRow row) {
        int spacing = app.ut.UnitDPtoInt(4);

        //Box
        LinearLayout slContent=new LinearLayout(app.ctx);
        slContent.setOrientation(LinearLayout.VERTICAL);
        slContent.setPadding(0,spacing,0,spacing);

        TextView lblNome=new TextView(app.ctx);
        lblNome.setLines(1);
        lblNome.setEllipsize(TextUtils.TruncateAt.END);
        lblNome.setTextColor(Color.BLACK);
        lblNome.setText(row.AsString("NOME"));

        // Companies with STATUS 0 are drawn in a different colour with a trailing asterisk.
        if(row.AsInteger("STATUS")==0) {
            lblNome.setTextColor(Color.parseColor("#5d0934"));
            lblNome.setText(row.AsString("NOME") + "*");
        }

        app.FonteBold(lblNome,16);
        slContent.addView(lblNome);

        // CGC (CNPJ)
        TextView lblCGC=new TextView(app.ctx);
        lblCGC.setTextColor(Color.BLACK);
        String cgc = app.ut.Mascara(row.AsString("CGC"),"##.###.###/####-##");
        lblCGC.setText(acessoAutenticado ? cgc : app.ut.OfuscarString(cgc,false,2));
        app.FonteNormal(lblCGC,16);
        slContent.addView(lblCGC);

        slContas.addView(slContent);
    }

    /**
     * Asks the server on a worker thread to send a verification e-mail. On success it explains
     * where to find the link; on failure it shows app.getMensagemErro().
     */
    private void VerificarEmail() {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Solicita o envio do e-mail de verificação
                operacaook=app.VerificarEmail();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        progress.setVisibility(View.GONE);
                        if(operacaook){
                            app.ut.MensagemConfirmacao("Link de confirmação enviado para o e-mail cadastrado.\n\n"+
                                    "Favor, verificar sua caixa de entrada, ou lixo eletrônico, e siga o passo-a-passo para confirmação.");
                        } else {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The date text returned by InputBox2 is sent unchanged as DTA_NASCIMENTO through
     * AtualizarCadastroCliente, which syncs it and redraws the profile.
     */
    private void AtualizarDataNascimento() {
        Geral.TMobInputBox inputBoxConfig=new Geral.TMobInputBox();
        inputBoxConfig.Titulo="Atualizar Data de Nascimento";
        inputBoxConfig.Mensagem= "Informe sua data de nascimento.";
        inputBoxConfig.TipoData=true;
        inputBoxConfig.EditCaption ="Data de Nascimento";
        inputBoxConfig.IconSourceInt=R.drawable.ic_calendar_4;
        InputBox2 inputBox2 = new InputBox2(app,inputBoxConfig);
        inputBox2.listener =new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(String value, double doubleValue) {
                //salva data nascimento
                ArrayList<Geral.TParametro> lista = new ArrayList<>();
                Geral.TParametro dadosAtualizacao=new Geral.TParametro();
                dadosAtualizacao.Nome="DTA_NASCIMENTO";
                dadosAtualizacao.Valor=value;
                lista.add(dadosAtualizacao);
                AtualizarCadastroCliente(lista);
            }
        };
        inputBox2.Show();
    }

    /**
     * Same flow as the birth date, writing DTA_VENCIMENTO_HABILITACAO.
     */
    private void AtualizarValidadeHabilitacao() {
        Geral.TMobInputBox inputBoxConfig=new Geral.TMobInputBox();
        inputBoxConfig.Titulo="Validade da Habilitação";
        inputBoxConfig.Mensagem= "Atualize a validade de sua habilitação.";
        inputBoxConfig.TipoData=true;
        inputBoxConfig.EditCaption ="Validade Habilitação";
        inputBoxConfig.IconSourceInt=R.drawable.ic_calendar_4;
        InputBox2 inputBox2 = new InputBox2(app,inputBoxConfig);
        inputBox2.listener =new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(String value, double doubleValue) {
                ArrayList<Geral.TParametro> lista = new ArrayList<>();
                Geral.TParametro dadosAtualizacao=new Geral.TParametro();
                dadosAtualizacao.Nome="DTA_VENCIMENTO_HABILITACAO";
                dadosAtualizacao.Valor=value;
                lista.add(dadosAtualizacao);
                AtualizarCadastroCliente(lista);
            }
        };
        inputBox2.Show();
    }

    private void AtualizarCelular() {
        Geral.TMobInputBox inputBoxConfig=new Geral.TMobInputBox();
        inputBoxConfig.Titulo="Atualizar Celular";
        inputBoxConfig.Mensagem="Informe seu telefone.";
        inputBoxConfig.TipoCelular=true;
        inputBoxConfig.EditCaption="Celular";
        inputBoxConfig.IconSourceInt=R.drawable.ic_phone;

        //Busca o celular cadastrado
        if(acessoAutenticado) {
            SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
            DBLocalOperacoes operacoesLocal = new DBLocalOperacoes(db);
            dtClienteLocal = operacoesLocal.BuscaDados(app.ctx, "FAT_CLIENTE", null);
            String celular = dtClienteLocal.Rows.get(0).AsString("TEL_CELULAR");
            inputBoxConfig.TextoOriginal=celular;
        }

        InputBox2 inputBox2 = new InputBox2(app,inputBoxConfig);
        inputBox2.listener =new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(String value, double doubleValue) {
                ArrayList<Geral.TParametro> lista = new ArrayList<>();
                Geral.TParametro dadosAtualizacao=new Geral.TParametro();
                dadosAtualizacao.Nome="TEL_CELULAR";
                dadosAtualizacao.Valor=value;
                lista.add(dadosAtualizacao);
                AtualizarCadastroCliente(lista);
            }
        };
        inputBox2.Show();
    }

    /**
     * Prefills the current address only when unlocked. The new address is not sent directly:
     * SolicitaSenha first asks for the current password and then calls AlteraUsuarioSenha with
     * only the new e-mail filled.
     */
    private void AlterarEmail(String email) {
        Geral.TMobInputBox inputBoxConfig=new Geral.TMobInputBox();
        inputBoxConfig.Titulo="Alterar E-mail";
        inputBoxConfig.Mensagem="Informe seu novo e-mail.";
        inputBoxConfig.TipoEmail=true;
        inputBoxConfig.EditCaption="E-mail";
        inputBoxConfig.IconSourceInt=R.drawable.ic_mail;
        if(acessoAutenticado)
            inputBoxConfig.TextoOriginal=email;

        InputBox2 inputBox2 = new InputBox2(app,inputBoxConfig);
        inputBox2.listener =new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(String value, double doubleValue) {
                //Solicita a senha atual para confirmar a alteração
                SolicitaSenha("",value,false);
            }
        };
        inputBox2.Show();
    }

    /**
     * Always asks for the current password first. With alteracaoSenha true it then asks for a new
     * password of Length 6 and calls AlteraUsuarioSenha(emailAtual, "", current, new). Otherwise
     * it calls AlteraUsuarioSenha("", novoEmail, current, ""). Both passwords go through
     * CriptografaSenha before leaving this screen, and the fields not being changed are passed as
     * empty strings.
     */
    private void SolicitaSenha(final String emailAtual, final String novoEmail, final boolean alteracaoSenha) {
        // Solicita a senha atual do usuário
        Geral.TMobInputBox inputBoxConfig=new Geral.TMobInputBox();
        inputBoxConfig.Titulo="Autenticação Necessária";
        inputBoxConfig.TipoSenha=true;
        inputBoxConfig.Mensagem="Informe sua senha atual";
        inputBoxConfig.EditCaption="Senha Atual";
        inputBoxConfig.IconSourceInt=R.drawable.ic_edit;
        InputBox2 inputBox2 = new InputBox2(app,inputBoxConfig);

        inputBox2.listener =new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(final String value, double doubleValue) {
                //Alteração de Senha
                if(alteracaoSenha) {
                    Geral.TMobInputBox inputBoxConfig = new Geral.TMobInputBox();
                    inputBoxConfig.Titulo = "Autenticação Necessária";
                    inputBoxConfig.Mensagem = "Informe sua nova senha.";
                    inputBoxConfig.TipoSenha = true;
                    inputBoxConfig.Length=6;
                    inputBoxConfig.Hint="";
                    inputBoxConfig.EditCaption = "Nova Senha";
                    inputBoxConfig.IconSourceInt = R.drawable.ic_edit;
                    InputBox2 inputBox2 = new InputBox2(app, inputBoxConfig);
                    inputBox2.listener =new InputBox2.InputBoxOkListener() {
                        @Override
                        public void onBtnOk(String novaSenha, double doubleValue) {
                            // Altere o email e/ou senha
                            AlteraUsuarioSenha(emailAtual, "",app.ut.CriptografaSenha(value), app.ut.CriptografaSenha(novaSenha));
                        }
                    };
                    inputBox2.Show();
                } else {
                    // Altere o email e/ou senha
                    AlteraUsuarioSenha("", novoEmail,app.ut.CriptografaSenha(value), "");
                }
            }
        };
        inputBox2.Show();
    }

    /**
     * Sends the credential change with the session's IdUsuario on a worker thread. Success shows a
     * toast and redraws the profile from local data; failure shows app.getMensagemErro().
     */
    private void AlteraUsuarioSenha(final String emailAtual, final String novoEmail, final String senhaAtual, final String novaSenha) {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Faça o pedido de alteração de email e senha
                operacaook=app.AlteraSenha(senhaAtual,novaSenha,emailAtual,novoEmail, app.Configuracoes.IdUsuario);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        progress.setVisibility(View.GONE);
                        if(operacaook){
                            app.ut.MensagemToast("Cadastro atualizado com sucesso.",true);
                            AtualizaCadastro();
                        } else {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each TParametro is a column name and value pair such as DTA_NASCIMENTO. The local data
     * refresh runs only when SincronizaClienteDMS succeeded, so AtualizaCadastro reads the updated
     * values. A failure at either step leaves operacaook false and shows the app's error message.
     */
    private void AtualizarCadastroCliente(final ArrayList<Geral.TParametro> parametros) {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ERPDataTable dados = new ERPDataTable(app.ctx, app.Modulo);
                operacaook=app.SincronizaClienteDMS(dados, app.Configuracoes.IdEmpresaGrupo, app.Configuracoes.IdClienteDMS, parametros.toArray(new Geral.TParametro[0]),false);
                if(operacaook){
                    //Atualiza a base local e/ou solicita dados para o servido
                    operacaook=app.AtualizaDadosGeraisConcessionaria();
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        progress.setVisibility(View.GONE);
                        if(operacaook){
                            app.ut.MensagemToast("Cadastro atualizado com sucesso.",true);
                            AtualizaCadastro();
                        } else {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reloads the concession data on a worker thread and redraws the profile; used after a photo
     * upload so the new image URL is read.
     */
    private void BuscaCadastro() {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                operacaook=app.AtualizaDadosGeraisConcessionaria();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        progress.setVisibility(View.GONE);
                        if(operacaook){
                            AtualizaCadastro();
                        } else {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Anonymizes the account on the server. On success the confirmation's OK closes the whole
     * screen, because the data shown no longer exists.
     */
    private void TapExcluir_Tapped() {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                operacaook = app.AnonimizarCadastro();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        //Libera a tela
                        progress.setVisibility(View.GONE);

                        if(operacaook){
                            Constantes.OnBtnOk btnOk=new Constantes.OnBtnOk() {
                                @Override
                                public void onSelected(Object sender, String texto) {
                                    RemoverTela();
                                }
                            };
                            app.ut.MensagemConfirmacao("Cadastro excluído com sucesso!\n\nPara acessar novamente, será necessário um novo cadastro.",btnOk);
                        } else {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Slides the staged progress in from the right and creates a user with empty name, e-mail,
     * password and token, passing true where the e-mail and social flows pass false. Success
     * continues into Conectar with empty credentials and no delay; failure shows the error stage.
     */
    private void TapPular_Tapped() {
        progress2.AtualizaEstagio(0,"Pulando o cadastro...");
        AjustaProgressPadding();
        gridProgress.setTranslationX(content.getWidth());
        gridProgress.setAlpha(1f);
        gridProgress.setVisibility(View.VISIBLE);
        gridProgress.animate().translationX(0);

        // Cria um thread para realizar a gravacao dos dados
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Limpa os valores default
                app.LimpaDefault();
                operacaook = app.IncluiUsuarioConcessionaria(app.configApp.DominioIdEmpresaGrupo, "", "", "", 0, "", null, "", true, 0, "");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        // Efetuado o login
                        if(operacaook)
                            Conectar("","", false);
                        else
                            progress2.AtualizaEstagio(2, app.getMensagemErro());
                    }
                });
            }
        }).start();
    }

    /**
     * Public entry that places the privacy policy over the form inside gridPolitica. Back closes
     * the whole screen. Confirm closes it too when already connected; otherwise the policy slides
     * down by the grid's height and the grid is hidden, revealing the login form. The policy's
     * colour requests go to AjustaCorTela.
     */
    public void MostraPoliticaPrivacidade() {
        final PoliticaPrivacidade politicaPrivacidade = new PoliticaPrivacidade(this.app);
        politicaPrivacidade.OnVoltar =new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String data) {
                RemoverTela();
            }
        };
        politicaPrivacidade.OnConfirmar =new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String data) {
                if (FirebaseSession.this.app.Conectado()) {
                    RemoverTela();
                    return;
                }

                politicaPrivacidade.content.animate().translationY(gridPolitica.getHeight()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        politicaPrivacidade.content.animate().setListener(null);
                        gridPolitica.setVisibility(View.GONE);
                    }
                });
            }
        };
        politicaPrivacidade.OnAjustaCor =new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String data) {
                AjustaCorTela(data);
            }
        };
        gridPolitica.addView(politicaPrivacidade.content,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        gridPolitica.setVisibility(View.VISIBLE);
    }

    /**
     * The staged overlay is pushed below the status bar, by tamnho plus UnitDPtoInt(20), only
     * while the profile panel is shown; the login form uses no padding.
     */
    private void AjustaProgressPadding() {
        //Ajusta o padding
        if(scrollCadastro.getVisibility()==View.GONE) {
            gridProgress.setPadding(0, 0, 0, 0);
        } else {
            gridProgress.setPadding(0, tamnho + this.app.ut.UnitDPtoInt(20), 0, 0);
        }
    }

    /**
     * Locking clears the flag and redraws masked values at once. Unlocking waits for
     * AutenticacaoBiometrica to report "S"; any other result leaves the profile masked.
     */
    private void BloqueiaDesbloqueia() {
        if(acessoAutenticado){
            acessoAutenticado=false;

            AtualizaCadastro();

        } else {
            //Autentica
            AutenticacaoBiometrica biometrica = new AutenticacaoBiometrica(app, "Verificação de Identidade","Acesso completo aos dados.");
            biometrica.OnAuthResult =new Constantes.OnBtnOk() {
                @Override
                public void onSelected(Object sender, String retorno) {
                    if (retorno.equals("S")) {
                        acessoAutenticado=true;

                        AtualizaCadastro();

                        app.ut.MensagemToast("Acesso autorizado", true);
                    }
                }
            };
        }
    }

    /**
     * Applies the same empty and format checks to the e-mail as validaDados, then asks the server
     * to send a reset link to the trimmed address on a worker thread.
     */
    private void EsquecerSenha() {
        //Email
        if(Utils.StringEmpty(edtEmail.getText())){
            app.ut.MensagemAviso("Informe seu endereço de e-mail");
            edtEmail.entry.requestFocus();
            return;
        }
        if(!app.ut.EmailValido(edtEmail.getText().trim())){
            app.ut.MensagemAviso("Endereço de e-mail não é válido");
            edtEmail.entry.requestFocus();
            return;
        }

        //Inicia
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Solicita a redefinição de senha
                operacaook=app.ResetarSenha(edtEmail.getText().trim());

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        progress.setVisibility(View.GONE);
                        if(operacaook){
                            app.ut.MensagemConfirmacao("Link de alteração de senha enviado para o e-mail informado.\n\n"+
                                    "Favor, verificar sua caixa de entrada, ou lixo eletrônico, e siga o passo-a-passo para a alteração.");
                        } else {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Closes the server session, then replaces the configuration with a fresh TConfigMobile that
     * keeps only the previous TokenId, and saves it. An exception stores its translated message in
     * mensagemErro. The screen closes whether or not these steps succeeded.
     */
    private void Desconectar() {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                operacaook = false;
                try {
                    //Tenta fechar a sessão no servidor
                    app.FecharSessao(false,true);

                    //Salva o token
                    String token = app.Configuracoes.TokenId;

                    //Descarrega ajustes
                    app.Configuracoes = new Geral.TConfigMobile();
                    app.Configuracoes.TokenId =token;
                    app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);

                    operacaook = true;
                } catch (Exception e) {
                    mensagemErro=app.ut.TraduzErroFirebase(e.getMessage());
                }

                //Realiza a atualização da tela
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        progress.setVisibility(View.GONE);
                        RemoverTela();
                    }
                });
            }
        }).start();
    }

    /**
     * Fades the staged overlay to zero alpha over 250 ms and then hides it. Every flow that shows
     * it again first resets alpha to 1 because of this fade.
     */
    private void EscondeProgresso() {
        gridProgress.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                gridProgress.animate().setListener(null);
                gridProgress.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Hides the keyboard, validates, and clears associouConta because an e-mail login or
     * registration is never an account link. Then it registers or logs in according to cadastro.
     */
    private void BtnAcao_Clicked() {
        app.ut.HideKeyboardFromView(gridParent);

        // Realiza a validação da senha e email
        if(!validaDados())
            return;

        // Inicializa variáveis
        associouConta=false;

        // Cadastro ou login
        if(cadastro)
            CadastrarEmail();
        else
            LoginComEmail();
    }

    /**
     * Forces login mode, shows the staged progress sliding in from the right, and logs in with the
     * trimmed e-mail and the password encrypted by CriptografaSenha, with a one-second delay.
     */
    private void LoginComEmail() {
        cadastro=false;

        progress2.AtualizaEstagio(0,"Efetuando login...");
        AjustaProgressPadding();
        gridProgress.setTranslationX(content.getWidth());
        gridProgress.setAlpha(1f);
        gridProgress.setVisibility(View.VISIBLE);
        gridProgress.animate().translationX(0);

        // Cria um thread para realizar a operação de efetuar o login
        Conectar(edtEmail.getText().trim(), app.ut.CriptografaSenha(edtSenha.getText()),true);
    }

    /**
     * Logs in on a worker thread; atrasar adds a one-second pause first. On success with
     * associouConta set, a social account was linked while connected, so only the profile is
     * redrawn and the success stage is shown. Otherwise TransacionaConectado decides which screen
     * follows. Failure shows stage 2 with the app's error.
     */
    private void Conectar(final String usuario, final String senha, final boolean atrasar) {
        // Cria um thread para efetuar o login
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Atrasar???
                if(atrasar)
                    SystemClock.sleep(1000);

                // Efetua o login
                operacaook = app.EfetuaLogin(usuario, senha,"",fecharAoConectar);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (app.ut.IsFinishing() || !telaVisivel)
                            return;

                        // Efetuado o login
                        if (operacaook) {
                            if(associouConta) {
                                AtualizaCadastro();
                                progress2.AtualizaEstagio(1, "Conectado com sucesso...");
                            } else {
                                TransacionaConectado();
                            }
                        } else
                            progress2.AtualizaEstagio(2, app.getMensagemErro());
                    }
                });
            }
        }).start();
    }

    private void TransacionaConectado() {
        //Validou a senha
        if(app.Configuracoes.IdEmpresaPreferencia<=0) {
            SolicitaLojaPreferencia(true);
            EscondeProgresso();

        } else {
            // Non-anonymous users without a CPF must fill the CPF form; dismissing it closes this
            // screen as well. Users who already have a CPF, and anonymous users, close the screen
            // at once.
            if(!app.PossuiCPFCadastrado() && !app.Configuracoes.AcessoAnonimo) {
                telaCPFAberta=true;

                // Mostra a tela de cadastro do CPF
                final FirebaseCPF firebaseCPF = new FirebaseCPF(app, false,false,false);
                firebaseCPF.OnDismissListener = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object sender, String texto) {
                        telaCPFAberta = false;
                        scrollCadastro.setVisibility(View.GONE);

                        // Fecha a tela de autenticação por redes sociais
                        Constantes.OnBtnOk onBtnOk = new Constantes.OnBtnOk() {
                            @Override
                            public void onSelected(Object sender, String texto) {
                                RemoverTela();
                            }
                        };
                        // The wrapper is invoked right away, so dismissing the CPF form ends with
                        // RemoverTela.
                        onBtnOk.onSelected(sender, texto);
                    }
                };
                firebaseCPF.Show();
                EscondeProgresso();
                return;
            }

            // Fecha a tela de autenticação por redes sociais
            RemoverTela();
        }
    }

    /**
     * Sets telaPreferenciaAberta so the resume receiver does not redraw underneath. On dismiss,
     * anonymous access closes the screen. Otherwise the configuration is reloaded, and if there is
     * still no preferred store the selector opens again with the same flag, so a non-anonymous
     * user cannot leave without choosing.
     */
    private void SolicitaLojaPreferencia(final boolean solicitouSemPreferencia) {
        telaPreferenciaAberta =true;

        // Mostra a tela de loja de preferência
        final LojaPreferencia lojaPreferencia = new LojaPreferencia(app,FirebaseSession.this.app.Configuracoes.IdEmpresaPreferencia>0,"G",FirebaseSession.this.app.Configuracoes.IdEmpresaPreferencia);
        lojaPreferencia.OnDismissListener =new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String texto) {
                telaPreferenciaAberta=false;

                //Acesso anônimo
                if(app.Configuracoes.AcessoAnonimo){
                    RemoverTela();
                    return;
                }

                //Atualiza as informações de configurações
                app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);

                //Cliente cancelou, não incluiu preferência
                if(app.Configuracoes.IdEmpresaPreferencia<=0){
                    //Solicita novamente
                    SolicitaLojaPreferencia(solicitouSemPreferencia);

                    return;
                }
            }
        };

        lojaPreferencia.OnLojaAtualizada=new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String texto) {
                //Acesso anônimo não solicita CPF
                if(app.Configuracoes.AcessoAnonimo)
                    return;

                // After a first-time store choice (solicitouSemPreferencia true) the CPF form
                // follows and its dismissal closes this screen. A store change started from the
                // profile only redraws the screen after a 300 ms pause.
                if(solicitouSemPreferencia) {
                    telaCPFAberta=true;

                    // Mostra a tela de cadastro do CPF
                    final FirebaseCPF firebaseCPF = new FirebaseCPF(FirebaseSession.this.app, false, false, false);
                    firebaseCPF.OnDismissListener = new Constantes.OnBtnOk() {
                        @Override
                        public void onSelected(Object sender, String texto) {
                            telaCPFAberta = false;
                            scrollCadastro.setVisibility(View.GONE);

                            // Fecha a tela de autenticação por redes sociais
                            Constantes.OnBtnOk onBtnOk = new Constantes.OnBtnOk() {
                                @Override
                                public void onSelected(Object sender, String texto) {
                                    RemoverTela();
                                }
                            };
                            onBtnOk.onSelected(sender, texto);
                        }
                    };
                    firebaseCPF.Show();
                } else {
                    //START UM NOVO THREAD PARA ANIMAÇÃO
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //Aguarda 300 milisegundos
                            SystemClock.sleep(300);

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    if(app.ut.IsFinishing() || !telaVisivel)
                                        return;

                                    AtualizaTela(false);
                                }
                            });
                        }
                    }).start();
                }
            }
        };
        lojaPreferencia.Show();
    }

    /**
     * Checks run in order and stop at the first failure, focusing the offending field.
     * Registration needs a name whose trimmed text contains a space ("Ana" fails, "Ana Lima"
     * passes) and a password of at least 6 characters ("12345" fails). Login only needs a
     * non-empty password. Both modes need a non-empty, valid e-mail.
     */
    private boolean validaDados() {
        //Nome
        if(cadastro) {
            if (Utils.StringEmpty(edtNome.getText())) {
                app.ut.MensagemAviso("Preencha seu nome");
                edtNome.entry.requestFocus();
                return false;
            }
            if (!edtNome.getText().trim().contains(" ")) {
                app.ut.MensagemAviso("Preencha seu nome completo");
                edtNome.entry.requestFocus();
                return false;
            }
        }

        //Email
        if(Utils.StringEmpty(edtEmail.getText())){
            app.ut.MensagemAviso("Informe seu endereço de e-mail");
            edtEmail.entry.requestFocus();
            return false;
        }
        if(!app.ut.EmailValido(edtEmail.getText().trim())){
            app.ut.MensagemAviso("Endereço de e-mail não é válido");
            edtEmail.entry.requestFocus();
            return false;
        }

        //Senha
        if(cadastro) {
            if (Utils.StringEmpty(edtSenha.getText())) {
                app.ut.MensagemAviso("Preencha uma senha");
                edtSenha.entry.requestFocus();
                return false;
            }

            if (edtSenha.getText().length() < 6) {
                app.ut.MensagemAviso("A senha deve ter ao menos 6 dígitos");
                edtSenha.entry.requestFocus();
                return false;
            }
        } else {
            if (Utils.StringEmpty(edtSenha.getText())) {
                app.ut.MensagemAviso("Preencha sua senha");
                edtSenha.entry.requestFocus();
                return false;
            }
        }

        return true;
    }

    private void TapAlternativa_Tapped() {
        // Definição da ação
        if(app.Conectado() && !app.Configuracoes.AcessoAnonimo){
            // Verificação de e-Mail
            if(alternativaAcao.equals("VERIFICACAO_EMAIL"))
                EmailVerification();

        } else {
            // Otherwise the link flips between login and registration. On entering registration,
            // the category list opens when the server asked for categories and none has been
            // chosen yet (idCategoria not positive).
            AtualizaTela(!cadastro);
            if(cadastro)
                if (statusApp!=null && statusApp.SolicitaCategoria)
                    if(idCategoria<=0)
                        MostraCategoriasCliente();
        }
    }

    private void EmailVerification() {
        progress2.AtualizaEstagio(0,"Enviando e-mail...");
        AjustaProgressPadding();
        gridProgress.setTranslationX(content.getWidth());
        gridProgress.setAlpha(1f);
        gridProgress.setVisibility(View.VISIBLE);
        gridProgress.animate().translationX(0);

        // Cria um thread para realizar a gravacao dos dados
        new Thread(new Runnable() {
            @Override
            public void run() {
                operacaook=false;
                try{
                    app.ut.MensagemAviso("COMANDO");
                    operacaook=true;
                } catch (Exception e){
                    mensagemErro=app.ut.TraduzErroFirebase(e.getMessage());
                }

                //Realiza a atualização da tela
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        //Mostra a mensagem
                        if(operacaook)
                            progress2.AtualizaEstagio(1,"Mensagem enviada com sucesso!");
                        else
                            progress2.AtualizaEstagio(2,mensagemErro);
                    }
                });
            }
        }).start();
    }

    /**
     * Public, so callers can switch mode and force a full layout pass; the resume receiver calls
     * it with the current mode.
     */
    public void AtualizaTela(boolean mostraCadastro) {
        cadastro=mostraCadastro;

        // Mostra no formato de login
        AjustaTela();
    }

    /**
     * Every form element is hidden first and then shown again per mode, so switching modes never
     * leaves fields from the previous one visible.
     */
    private void AjustaTela() {
        //Esconde componentes
        edtNome.setVisibility(View.GONE);
        edtNome.setVisibility(View.GONE);
        lblSenha.setVisibility(View.GONE);
        edtEmail.setVisibility(View.GONE);
        edtSenha.setVisibility(View.GONE);
        slRedeSocial.setVisibility(View.GONE);
        lblSubTitulo.setVisibility(View.GONE);

        // Verifica se mostra tela de Cadastro ou de Configuração de usuário logado

        //Possui Conta conectada
        if(app.Conectado() && !app.Configuracoes.AcessoAnonimo){
            // A connected, non-anonymous session gets the white-title status bar, the profile
            // panel without the top bar, and a fresh AtualizaCadastro.
            AjustaCorTela("W");

            scrollCadastro.setVisibility(View.VISIBLE);
            scrollLogin.setVisibility(View.GONE);

            pnlTopo.content.setVisibility(View.GONE);
            AtualizaCadastro();

        } else {
            AjustaCorTela("D");

            edtEmail.setVisibility(View.VISIBLE);
            edtSenha.setVisibility(View.VISIBLE);
            slRedeSocial.setVisibility(View.VISIBLE);
            pnlTopo.content.setVisibility(View.VISIBLE);
            scrollCadastro.setVisibility(View.GONE);
            // The category list belongs only to registration, and while it is visible the login
            // scroll stays hidden so that only one of them shows.
            if(!cadastro)
                slCategorias.setVisibility(View.GONE);
            if(slCategorias.getVisibility()==View.VISIBLE)
                scrollLogin.setVisibility(View.GONE);
            else
                scrollLogin.setVisibility(View.VISIBLE);

            if(cadastro){
                lblTitulo.setText("Realize seu cadastro");

                edtNome.setVisibility(View.VISIBLE);
                btnAcao.setText("Cadastrar");
                lblAlternativa.setText("Já possui login? Acesse aqui");

            } else {
                lblTitulo.setText("Entre com seu login");
                btnAcao.setText("Entrar");
                lblSenha.setVisibility(View.VISIBLE);
                lblAlternativa.setText("Não tem conta? Crie aqui");
            }

            //O primeiro momento buscaremos informações complementares
            if(abrindoTela) {
                abrindoTela=false;

                //Solicita informaçẽos e mostra o percentual progresso
                BuscaStatusApp();
            }
        }
    }

    /**
     * Called from the constructor before Show has created popupWindow, so a worker polls every 10
     * ms, up to 1000 times (about 10 s), until the popup exists. The colour is then applied on the
     * main looper: "W" gives the white title, "B" the black title, and anything else the default
     * theme.
     */
    private void AjustaCorTela(final String cor){

        new Thread(new Runnable() {
            @Override
            public void run() {
                int inc=0;
                while(inc<1000){
                    inc+=1;
                    if(popupWindow!=null && popupWindow.popup!=null)
                        break;
                    SystemClock.sleep(10);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (cor.equals("W"))
                            popupWindow.AjustaCor(StatusBarColorStack.WhiteTitle, content);
                        else if (cor.equals("B"))
                            popupWindow.AjustaCor(StatusBarColorStack.BlackTitle, content);
                        else
                            popupWindow.AjustaCor(StatusBarColorStack.DefaultTheme, content);
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the app status on a worker thread. The branches are checked in order: access
     * allowed, then error, then update required. An error shows the server message and closes the
     * screen on OK. A required update shows the banner with its message.
     */
    private void BuscaStatusApp() {
        //Libera a tela
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Busca o status
                statusApp=app.BuscaStatusApp();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        //Libera a tela
                        progress.setVisibility(View.GONE);

                        //Efetuada a consulta de informações
                        if (statusApp.AcessoPermitido) {
                            //Caso esteja fazendo cadastro
                            if(statusApp.SolicitaCategoria)
                                if(cadastro)
                                    MostraCategoriasCliente();

                            //Permite acesso
                            if(statusApp.PermiteSemCadastro) {
                                //Acesso anônimo tem que se autentica
                                if(app.Configuracoes.AcessoAnonimo) {
                                    slPular.setVisibility(View.GONE);
                                    slPular2.setVisibility(View.GONE);

                                } else {
                                    slPular.setVisibility(View.VISIBLE);
                                    slPular2.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                slPular.setVisibility(View.GONE);
                                slPular2.setVisibility(View.GONE);

                            }
                        }
                    //Erro na consulta
                    else if (statusApp.Erro) {
                            Constantes.OnBtnOk btnOk = new Constantes.OnBtnOk() {
                                @Override
                                public void onSelected(Object sender, String texto) {
                                    RemoverTela();
                                }
                            };
                            app.ut.MensagemAviso(statusApp.MensagemErro, btnOk);
                        }
                        //App precisa ser atualizado
                        else if (statusApp.AtualizarApp) {
                            slAtualizar.setVisibility(View.VISIBLE);
                            lblMensagem.setText(statusApp.MensagemAviso);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Hides the login form, shows the category list and builds one row per server category. With
     * an empty category array the panel is shown but no rows are added.
     */
    private void MostraCategoriasCliente() {
        scrollLogin.setVisibility(View.GONE);
        slCategorias.setVisibility(View.VISIBLE);

        if(statusApp.Categorias.length>0){
            int padding=app.ut.UnitDPtoInt(14);

            View.OnClickListener onClickListener=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the row's position set during building. Tapping the second of
                    // three rows sets idxCategoria to 1, paints that row white with black text,
                    // turns the other two transparent with white text, and takes idCategoria from
                    // Categorias[1].Id.
                    idxCategoria=(int)view.getTag();

                    for (int inc=0;inc<listaSL.length;inc++) {
                        if(inc==idxCategoria){
                            listaSL[inc].setBackgroundColor(Color.WHITE);
                            listaLabel[inc].setTextColor(Color.BLACK);
                        } else {
                            listaSL[inc].setBackgroundColor(Color.TRANSPARENT);
                            listaLabel[inc].setTextColor(Color.WHITE);
                        }
                    }

                    idCategoria=statusApp.Categorias[idxCategoria].Id;
                }
            };

            listaSL = new LinearLayout[statusApp.Categorias.length];
            listaLabel = new TextView[statusApp.Categorias.length];

            int inc=-1;
            slItens.removeAllViews();
            for (Geral.TGenericoCodigoDescricao item:statusApp.Categorias) {
                inc+=1;

                listaSL[inc]=new LinearLayout(app.ctx);
                listaSL[inc].setPadding(padding,padding,padding,padding);
                listaSL[inc].setTag(inc);
                listaSL[inc].setOnClickListener(onClickListener);

                listaLabel[inc]=new TextView(app.ctx);
                listaLabel[inc].setTextColor(Color.WHITE);
                listaLabel[inc].setText(item.Descricao);
                app.FonteBold(listaLabel[inc],18);
                listaSL[inc].addView(listaLabel[inc]);

                slItens.addView(listaSL[inc]);
            }
        }
    }

    /**
     * Rereads FAT_CLIENTE, FAT_CATEGORIA_CLIENTE and the client-visible GER_EMPRESA rows on every
     * call and fills the profile from the first client row. Unless acessoAutenticado is true,
     * values are passed through OfuscarString and only the first word of the name is shown.
     */
    private void AtualizaCadastro() {
        SQLiteDatabase db= DataBase.getInstance(app.ctx,app.configApp.DominioLogin,app.Modulo).getWritableDatabase();
        DBLocalOperacoes operacoesLocal=new DBLocalOperacoes(db);
        dtClienteLocal=operacoesLocal.BuscaDados(app.ctx,"FAT_CLIENTE",null);
        dtCategorias=operacoesLocal.BuscaDados(app.ctx,"FAT_CATEGORIA_CLIENTE",null);
        dtRevendas=operacoesLocal.BuscaDados(app.ctx,"select * from GER_EMPRESA where VISIVEL_CLIENTE = 1");

        // Nome
        lblNome.setText(!acessoAutenticado ? app.ut.PrimeiraPalavra(app.ut.PrimeiraLetraPalavraMaiuscula(dtClienteLocal.Rows.get(0).AsString("NOME"))):app.ut.PrimeiraLetraPalavraMaiuscula(dtClienteLocal.Rows.get(0).AsString("NOME")));

        // Celular
        String celular=dtClienteLocal.Rows.get(0).AsString("TEL_CELULAR");
        // An empty field gets a warning icon and a prompt to register it; a filled one gets the
        // verified icon. The CPF, date and e-mail sections below follow the same pattern.
        if(Utils.StringEmpty(celular)) {
            imgStatusCelular.setImageResource(R.drawable.ic_warning_2);
            lblCelular.setText("Toque para cadastrar");
        } else {
            imgStatusCelular.setImageResource(R.drawable.ic_verified);
            celular = acessoAutenticado ? celular : app.ut.OfuscarString(celular, false, 3);
            lblCelular.setText(celular);
        }

        // Informa se tem Ponto de interrogação (Atualização de senha e e-Mail)
        if(app.Configuracoes.IdAuthProvider>0)
            imgDotsEmail.setVisibility(View.GONE);
        else
            imgDotsEmail.setVisibility(View.VISIBLE);

        // Cadeado bloqueia e desbloqueia
        if(acessoAutenticado)
            imgLock.setImageResource(R.drawable.ic_visible);
        else
            imgLock.setImageResource(R.drawable.ic_invisible);

        // CPF
        String cpf=dtClienteLocal.Rows.get(0).AsString("CPF_CNPJ");
        // Without a CPF the birth date, licence validity and connected-accounts sections are
        // hidden. With one they are shown, and the accounts list is fetched again on each call.
        if(Utils.StringEmpty(cpf)) {
            imgStatusCPF.setImageResource(R.drawable.ic_warning_2);
            imgDotsCPF.setVisibility(View.VISIBLE);
            slStatusNascimento.setVisibility(View.GONE);
            slStatusValHabilitacao.setVisibility(View.GONE);
            slContasConectadas.setVisibility(View.GONE);
            cpf = "Toque para cadastrar";
        } else {
            imgStatusCPF.setImageResource(R.drawable.ic_verified);
            cpf = acessoAutenticado  ? cpf : app.ut.OfuscarString(cpf,true,3);
            imgDotsCPF.setVisibility(View.GONE);

            //Exbir campos de CPF
            slStatusNascimento.setVisibility(View.VISIBLE);
            slStatusValHabilitacao.setVisibility(View.VISIBLE);

            //Mostra contas conectadas
            slContasConectadas.setVisibility(View.VISIBLE);
            AtualizaContasConectadas();
        }
        lblCPF.setText(cpf);

        // Imagem do Usuário
        if(!dtClienteLocal.Rows.get(0).IsNull("ARQUIVO_URL")) {
            RequestOptions requestOptions = new RequestOptions().centerCrop().override(300, 300);
            Glide.with(app.ctx)
                    .load(dtClienteLocal.Rows.get(0).AsString("ARQUIVO_URL"))
                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading).override(300,300).centerCrop())
                    .apply(requestOptions)
                    .into(imgPerfil);
        }

        //Email
        String email=dtClienteLocal.Rows.get(0).AsString("E_MAIL");
        if(Utils.StringEmpty(email)) {
            lblEmail.setVisibility(View.GONE);
            lblStatusEmail.setText("E-mail não informado");
            lblStatusEmail2.setVisibility(View.VISIBLE);
            lblStatusEmail2.setText("Toque para cadastrar");

        } else {
            lblEmail.setVisibility(View.VISIBLE);
            lblEmail.setText(acessoAutenticado ? email:app.ut.OfuscarString(email,true,3));
            if(app.Configuracoes.EmailVerificado) {
                imgStatusEmail.setImageResource(R.drawable.ic_verified);
                lblStatusEmail.setText("E-mail verificado");
                lblStatusEmail2.setVisibility(View.GONE);
            } else {
                imgStatusEmail.setImageResource(R.drawable.ic_warning_2);
                lblStatusEmail.setText("E-mail não verificado");
                lblStatusEmail2.setVisibility(View.VISIBLE);
                lblStatusEmail2.setText("Toque para verificar o endereço");
            }
        }

        // Botões Facebook/Google
        if(app.Configuracoes.IdAuthProvider>0)
            slRedeSocial2.setVisibility(View.GONE);
        else
            slRedeSocial2.setVisibility(View.VISIBLE);

        // Tipo de Autenticação
        switch (app.Configuracoes.IdAuthProvider) {
            case 1:
                //Tipo de Autenticação
                imgTipoAutenticacao.setImageResource(R.drawable.ic_facebook);
                lblTipoAutenticacao.setText("Conectado com Facebook");
                break;

            case 2:
                //Tipo de Autenticação
                imgTipoAutenticacao.setImageResource(R.drawable.ic_google);
                lblTipoAutenticacao.setText("Conectado com Google");
                break;

            case 0:
                //Tipo de Autenticação
                imgTipoAutenticacao.setImageResource(R.drawable.ic_mail_2);
                lblTipoAutenticacao.setText("Conectado com e-mail e senha");
                break;
        }

        // Loja de preferência
        for (ERPDataTable.ERPDataRow row:dtRevendas.Rows) {
            //Não encontrou loja de preferência
            if(!row.AsInteger("ID_ARQUIVO").equals(app.Configuracoes.IdEmpresaPreferencia))
                continue;
            //Loja de preferência
            slLoja.setVisibility(View.VISIBLE);
            rowRevenda=row;

            //Ajusta o layout
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_loja_loading_2)
                    .centerCrop()
                    .override(800, 284);
            Glide.with(app.ctx)
                    .load(row.AsString("ARQUIVO_URL"))
                    .apply(requestOptions)
                    .into(imgLoja);
            lblLojaEndereco.setText(row.AsString("ENDERECO"));
            lblLojaNome.setText(row.AsString("NOME"));
            lblLojaCidade.setText(row.AsString("NOME_CIDADE"));
            lblLojaTelefone.setText(row.AsString("TEL_RESIDENCIAL"));
            break;
        }

        //Data de Nascimento
        if(dtClienteLocal.Rows.get(0).GetValue("DTA_NASCIMENTO")!=null) {
            //Converte a data
            String texto=app.ut.dateToString(dtClienteLocal.Rows.get(0).AsDate("DTA_NASCIMENTO"),"dd/MM/yyyy");
            texto = acessoAutenticado ? texto : app.ut.OfuscarString(texto,false,2);
            lblNascimento.setText(texto);
            imgStatusNascimento.setImageResource(R.drawable.ic_verified);
        } else {
            lblNascimento.setText("Toque para cadastrar");
            imgStatusNascimento.setImageResource(R.drawable.ic_warning_2);
        }

        //Validade Habilitação
        if(dtClienteLocal.Rows.get(0).GetValue("DTA_VENCIMENTO_HABILITACAO")!=null) {
            //Converte a data
            String texto=app.ut.dateToString(dtClienteLocal.Rows.get(0).AsDate("DTA_VENCIMENTO_HABILITACAO"),"dd/MM/yyyy");
            texto = acessoAutenticado ? texto : app.ut.OfuscarString(texto,false,2);
            lblValHabilitacao.setText(texto);
            imgStatusValHabilitacao.setImageResource(R.drawable.ic_verified);
        } else {
            lblValHabilitacao.setText("Toque para cadastrar");
            imgStatusValHabilitacao.setImageResource(R.drawable.ic_warning_2);
        }

        // Categoria
        for (ERPDataTable.ERPDataRow row:dtCategorias.Rows) {
            if(row.AsInteger("ID").equals(dtClienteLocal.Rows.get(0).AsInteger("ID_CATEGORIA"))){
                lblDesCategoria.setText(row.AsString("DES_CATEGORIA"));
                break;
            }
        }

        //Programa de Fidelidade
        if(app.Configuracoes.CupomDisponivelCadastro)
            slClubeFidelidade.setVisibility(View.VISIBLE);
        else
            slClubeFidelidade.setVisibility(View.GONE);
    }

    /**
     * The web client id is read as the string resource "default_web_client_id" from the package
     * named by R.string.PACKAGE_NAME; any failure shows a message and aborts. The client signs out
     * first, ignoring errors, so an earlier Google account is not reused silently. The result
     * returns to the activity under the given request code and must be passed to ProcessaGoogle.
     */
    private void TapGoogle_Tapped() {
        // Menu
        String webId;
        try {
            Resources resources = app.ctx.getPackageManager().getResourcesForApplication(app.ctx.getString(R.string.PACKAGE_NAME));
            int id = resources.getIdentifier("default_web_client_id", "string", app.ctx.getString(R.string.PACKAGE_NAME));
            webId = resources.getString(id);
        } catch (Exception e) {
            app.ut.MensagemAviso("Erro ao buscar token do App.");
            return;
        }

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webId)
                .requestEmail()
                .build();

        // Obtenha o GoogleSigninClient
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(app.ctx, gso);

        // Deslogar
        Task task=mGoogleSignInClient.signOut();
        try {
            //Aguarde
            Tasks.await(task);

        } catch (Exception e){
            //Erro ao deslogar, prossegue para proxima activity
        }

        // Vamos iniciar a atividade de login do google
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ((Activity)app.ctx).startActivityForResult(signInIntent,1030);
    }

    /**
     * Public, so the activity can hand over the Google sign-in result Intent. A failed extraction
     * shows the translated error, when there is one, and stops.
     */
    public void ProcessaGoogle(Intent data) {
        Task<GoogleSignInAccount> task;
        task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // Google Sign In was successful, authenticate with Firebase
            GoogleSignInAccount account = task.getResult(ApiException.class);
            idToken = account.getIdToken();

        } catch (Exception e) {
            // Google Sign In failed, update UI appropriately
            mensagemErro=app.ut.TraduzErroFirebase(e.getMessage());
            if(!Utils.StringEmpty(mensagemErro))
                app.ut.MensagemAviso(mensagemErro);

            return;
        }

        //Está logado?
        associouConta = app.Conectado() && !app.Configuracoes.AcessoAnonimo;

        progress2.AtualizaEstagio(0,"Autenticando com o Google...");
        AjustaProgressPadding();
        gridProgress.setTranslationX(content.getWidth());
        gridProgress.setAlpha(1f);
        gridProgress.setVisibility(View.VISIBLE);
        gridProgress.animate().translationX(0);

        // Cria um thread para realizar a gravacao dos dados
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Limpa os valores default
                app.LimpaDefault();
                // Provider code 2 and the Google ID token create or match the user, with the
                // chosen idCategoria; success continues into Conectar with empty credentials.
                operacaook = app.IncluiUsuarioConcessionaria(app.configApp.DominioIdEmpresaGrupo, "", "", "",idCategoria,"",null,"", false,2,idToken);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        // Efetuado o login
                        if(operacaook)
                            Conectar("","", false);
                        else
                            progress2.AtualizaEstagio(2, app.getMensagemErro());
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the trimmed name upper-cased and the trimmed e-mail lower-cased, so " ana lima "
     * becomes "ANA LIMA". The password is sent as typed, while the login path encrypts it. Success
     * logs in through Conectar.
     */
    private void CadastrarEmail() {
        progress2.AtualizaEstagio(0,"Realizando o cadastro...");
        AjustaProgressPadding();
        gridProgress.setTranslationX(content.getWidth());
        gridProgress.setAlpha(1f);
        gridProgress.setVisibility(View.VISIBLE);
        gridProgress.animate().translationX(0);

        // Cria um thread para realizar a gravacao dos dados
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Limpa os valores default
                app.LimpaDefault();
                operacaook = app.IncluiUsuarioConcessionaria(app.configApp.DominioIdEmpresaGrupo, edtNome.getText().toUpperCase().trim(), edtEmail.getText().toLowerCase().trim(), edtSenha.getText(),idCategoria,"",null,"",false,0,"");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        // Efetuado o login
                        if(operacaook)
                            Conectar("","", false);
                        else {
                            mensagemErro = app.getMensagemErro();
                            // An error containing "já cadastrado" hides the progress and offers
                            // login; OK calls TapAlternativa_Tapped, which switches the
                            // unconnected screen to the login form. Other errors show the error
                            // stage.
                            if(mensagemErro.contains("já cadastrado")) {
                                EscondeProgresso();
                                TelaPergunta pergunta=new TelaPergunta(app,mensagemErro+"\n\nDeseja efetuar login?");
                                pergunta.btnOklistener =new Constantes.OnBtnOk() {
                                    @Override
                                    public void onSelected(Object sender, String texto) {
                                        TapAlternativa_Tapped();
                                    }
                                };
                                pergunta.Show();

                            } else
                                progress2.AtualizaEstagio(2, mensagemErro);
                        }
                    }
                });
            }
        }).start();
    }

    public void ConluiSignInEmailLink(String linkEmail) {
    }

    /**
     * Deletes the local GER_HISTORICO, GER_TEMP and GER_PROMOCOES_APP rows and resyncs the client.
     * Only if that succeeds, it closes the session, clears the login and logs in again with empty
     * credentials. The profile is redrawn only after everything succeeded.
     */
    private void SincronizarDados() {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db= DataBase.getInstance(app.ctx,app.configApp.DominioLogin,app.Modulo).getWritableDatabase();
                DBLocalOperacoes operacoesLocal=new DBLocalOperacoes(db);

                //Limpa informações de Customização
                operacoesLocal.ExecutaComando("delete from GER_HISTORICO");
                operacoesLocal.ExecutaComando("delete from GER_TEMP");
                operacoesLocal.ExecutaComando("delete from GER_PROMOCOES_APP");

                // Sincroniza dados
                ERPDataTable dados = new ERPDataTable(app.ctx, app.Modulo);
                operacaook=app.SincronizaClienteDMS(dados, FirebaseSession.this.app.Configuracoes.IdEmpresaGrupo, FirebaseSession.this.app.Configuracoes.IdClienteDMS,null,false);
                if(operacaook){
                    //Força a saída do app
                    FirebaseSession.this.app.FecharSessao(true,true);

                    // Limpa Login
                    FirebaseSession.this.app.LimpaLogin();

                    // Atualiza informações do usuário
                    operacaook=FirebaseSession.this.app.EfetuaLogin("", "","");
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        //Exibe a mensagem quando não for sucesso
                        progress.setVisibility(View.GONE);
                        if(!operacaook)
                            app.ut.MensagemAviso(app.getMensagemErro());
                        else {
                            AtualizaCadastro();
                            app.ut.MensagemToast("Dados sincronizados com sucesso.",true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Used when the constructor gets reconectar: shows the staged progress, waits one second, logs
     * in again with empty credentials and, on success, relayouts through AjustaTela.
     */
    private void Reconectar() {
        progress2.AtualizaEstagio(0,"Atualizando dados...");
        AjustaProgressPadding();
        gridProgress.setTranslationX(content.getWidth());
        gridProgress.setAlpha(1f);
        gridProgress.setVisibility(View.VISIBLE);
        gridProgress.animate().translationX(0);

        // Cria um thread para realizar a gravacao dos dados
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Atrasar a remoção do Overlay
                SystemClock.sleep(1000);

                // Atualiza informações do usuário
                operacaook=FirebaseSession.this.app.EfetuaLogin("", "","");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        // Efetuado o login
                        if(operacaook){
                            progress2.AtualizaEstagio(1, "Atualizado com sucesso...");
                            AjustaTela();

                        } else
                            progress2.AtualizaEstagio(2, app.getMensagemErro());
                    }
                });
            }
        }).start();
    }

    /**
     * Marks the application-wide flag that this screen is showing and builds the popup. The
     * dismiss listener undoes each step: it clears the flag, sets telaVisivel false, unregisters
     * the receiver and calls OnDismissListener. RemoverTela and AjustaCorTela depend on
     * popupWindow, so this must run once per instance before them.
     */
    public void Show() {
        //MostrandoFS
        inicializacao fs = (inicializacao) app.ctx.getApplicationContext();
        fs.setMostrandoFS(true);

        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.DefaultTheme, fs.getStatusColor(), false, PopupFadeSpeed.MoveTop,"FirebaseSession",null,false);
        popupWindow.OnDismissListener=new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String data) {
                //MostrandoFS
                inicializacao fs = (inicializacao) app.ctx.getApplicationContext();
                fs.setMostrandoFS(false);

                //Atualiza a Visibilidade
                telaVisivel=false;

                //Cancela o recebimento do broadcast
                app.ctx.unregisterReceiver(mMessageReceiver);

                //Tela Fechada
                if(OnDismissListener!=null)
                    OnDismissListener.onSelected(sender,data);
            }
        };
        // The receiver listens for the action formed by the app signature followed by
        // "APP_ON_RESUME"; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching
        // it.
        ContextCompat.registerReceiver(app.ctx, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(app.ctx) + "APP_ON_RESUME"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Registers a callback on the Facebook LoginManager singleton. A success hands the access
     * token to handleFacebookAccessToken, a cancel is ignored, and an error shows the SDK message.
     */
    private void InicializaFacebook() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // App code
                        handleFacebookAccessToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        // App code
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        app.ut.MensagemAviso("Erro ao conectar com Facebook:\n- "+exception.getMessage());
                    }
                });
    }

    private void TapFacebook_Tapped() {
        // Logging out first makes each tap start a fresh Facebook login asking for the email and
        // public_profile permissions.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions((Activity) app.ctx, Arrays.asList("email", "public_profile"));
    }

    /**
     * Same flow as the Google result: associouConta records whether a real account is connected,
     * and the user is created with provider code 1 and the Facebook token string before Conectar
     * runs with empty credentials.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        //Está logado?
        associouConta = app.Conectado() && !app.Configuracoes.AcessoAnonimo;

        progress2.AtualizaEstagio(0,"Autenticando com o Facebook...");
        AjustaProgressPadding();
        gridProgress.setTranslationX(content.getWidth());
        gridProgress.setAlpha(1f);
        gridProgress.setVisibility(View.VISIBLE);
        gridProgress.animate().translationX(0);

        // Cria um thread para realizar a gravacao dos dados
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Limpa os valores default
                app.LimpaDefault();
                operacaook = app.IncluiUsuarioConcessionaria(app.configApp.DominioIdEmpresaGrupo, "", "", "",idCategoria,"",null,"", false,1,token.getToken());

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(app.ut.IsFinishing() || !telaVisivel)
                            return;

                        // Efetuado o login
                        if(operacaook)
                            Conectar("","", false);
                        else
                            progress2.AtualizaEstagio(2, app.getMensagemErro());
                    }
                });
            }
        }).start();
    }

    /**
     * Hides the keyboard and dismisses the popup; the popup's dismiss listener does the rest of
     * the cleanup.
     */
    public void RemoverTela() {
        app.ut.HideKeyboardFromView(gridParent);
        popupWindow.Dismiss();
    }

    /**
     * Redraws the current mode when the app-resume broadcast arrives. It skips the redraw when the
     * activity is finishing, the screen is closed, or a CPF or store-preference screen is on top,
     * which would be covered by the redraw.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(app.ut.IsFinishing() || !telaVisivel)
                return;

            //Não atualiza com telas de CPF ou preferência abertas
            if(telaCPFAberta || telaPreferenciaAberta)
                return;

            //Atualiza a tela ao retornar para o app
            AtualizaTela(cadastro);
        }
    };

}
