/*
 * Shows one content item as a screen: an embedded Navegador page, an optional title panel and an
 * optional action button. The constructor builds the views and starts BuscaDados, which fetches
 * the content on a worker thread (unless a result was passed in) and then navigates to its URL on
 * the main thread. When the page reports it has loaded, AtualizaDados sizes and labels the button.
 * The button, or an action from the page, runs BtnAcao_Clicked, which routes by interactivity type
 * to scheduling, a chat lead or an external link. Show wraps the view in a popup, and RemoverTela
 * dismisses it.
 */
package movi.componentes.telas;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.agenda.actAgendamentos;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.PreLoadingLinearLayoutManager;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.navegador.Navegador;
import movi.componentes.objetos.ExtendedImageButton;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.PanelTopo;

public class Conteudo {
    private Aplicacao app;
    private long idConteudo;
    /**
     * May be null when built; BuscaDados then fills it from idConteudo before any UI step reads
     * it.
     */
    private Geral.TBuscaConteudoResultado resultado;
    private Constantes.OnBtnOk onButtonClick;
    private boolean exibirBotao;

    public View content;
    private RelativeLayout gridParent;
    private ExtendedImageButton btnAcao;
    public Navegador navegador;
    private View progress;
    private RecyclerView listaConteudo;
    private PreLoadingLinearLayoutManager layoutManager;
    /**
     * Stays null until Show runs; RemoverTela checks it to decide whether to close now, retry or
     * do nothing.
     */
    private ExtendedPopupWindow popupWindow;

    private PanelTopo pnlTopo;
    /**
     * Records whether the title panel belongs on screen, so leaving full screen restores it only
     * when it was shown before.
     */
    private boolean pnlTopoVisible = false;
    private LinearLayout parentBotao;
    /**
     * Set only once AtualizaDados shows the button; the full-screen handler uses it to restore the
     * button on exit.
     */
    private boolean botaoVisivel;
    /**
     * OnAbreCadastro is called without a null check on the anonymous-access paths of
     * BtnAcao_Clicked; OnFullScreen is optional and receives the full-screen flag.
     */
    public Constantes.OnBtnOk OnAbreCadastro, OnFullScreen;
    private String captionBotao = "";

    public Conteudo(Aplicacao app, String titulo, long idConteudo, Geral.TBuscaConteudoResultado resultado, Constantes.OnBtnOk onButtonClick, String captionBotao, boolean exibirBotao) {
        this.app = app;
        this.idConteudo = idConteudo;
        this.resultado = resultado;
        this.onButtonClick = onButtonClick;
        this.captionBotao = captionBotao;
        this.exibirBotao = exibirBotao;

        // Inflated without a parent; it is made focusable and focused so the key listener below
        // can receive the back key.
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_conteudo, null);
        content.setFocusableInTouchMode(true);
        content.requestFocus();

        // The back key closes the screen only when a title was given; untitled screens leave the
        // key to other handlers.
        if (!Utils.StringEmpty(titulo)) {
            content.setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey( View v, int keyCode, KeyEvent event ) {
                    if( keyCode == KeyEvent.KEYCODE_BACK ) {
                        // Acting on ACTION_UP alone keeps one press from closing twice; returning
                        // true consumes the event.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            RemoverTela();
                            return true;
                        }
                    }
                    return false;
                }
            } );
        }

        gridParent = (RelativeLayout) content.findViewById(R.id.gridParent);
        btnAcao = (ExtendedImageButton) content.findViewById(R.id.btnAcao);
        parentBotao = (LinearLayout) content.findViewById(R.id.parentBotao);
        // The button stays hidden until the page has loaded and AtualizaDados decides whether it
        // is shown.
        parentBotao.setVisibility(View.GONE);
        botaoVisivel = false;

        pnlTopo = new PanelTopo(content, titulo, this.app);
        if (Utils.StringEmpty(titulo)) {
            pnlTopo.content.setVisibility(View.GONE);
        } else {
            pnlTopoVisible = true;

            // The panel's colours flip for dark mode; any failure while setting them is ignored so
            // the screen is still built.
            try {
                if (Utils.IsDarkMode(this.app.ctx)) {
                    pnlTopo.AlterarCores(Color.parseColor("#ffffff"), Color.BLACK, 0.5f);
                } else {
                    pnlTopo.AlterarCores(Color.parseColor("#000000"), Color.WHITE, 0.5f);
                }
            } catch (Exception e) { }

            pnlTopo.closeListener = new Constantes.OnBtnCancel() {
                @Override
                public void onSelected(Object Valor, String Mensagem) {
                    RemoverTela();
                }
            };
        }

        progress = (View) content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        listaConteudo = (RecyclerView) content.findViewById(R.id.listaConteudo);
        listaConteudo.setVisibility(View.GONE);

        navegador = new Navegador(this.app, false, "");
        // Kept false until the bottom padding is known, either at once when no button is shown or
        // after the button has been measured.
        navegador.margemAtualizada = false;
        navegador.OnFullScreen = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object Valor, String Mensagem) {
                // Valor is a Boolean that is true when the page enters full screen; then the
                // button and title are hidden whatever their flags say.
                boolean exibiu = (boolean)Valor;
                if (exibiu) {
                    parentBotao.setVisibility(View.GONE);
                    pnlTopo.content.setVisibility(View.GONE);
                } else {
                    if (botaoVisivel) {
                        parentBotao.setVisibility(View.VISIBLE);
                    }
                    if (pnlTopoVisible) {
                        pnlTopo.content.setVisibility(View.VISIBLE);
                    }
                }
                if (OnFullScreen != null) {
                    OnFullScreen.onSelected(exibiu, "");
                }
            }
        };
        navegador.OnLoaded = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object Valor, String Mensagem) {
                // The load callback only styles the button when content data exists; BuscaDados
                // sets resultado before it navigates.
                if (resultado == null) {
                    return;
                }

                AtualizaDados();
            }
        };
        navegador.OnAppAction = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object Valor, String Mensagem) {
                // Actions triggered from the page go through the button logic only while the
                // button is actually visible.
                if (parentBotao.getVisibility() != View.VISIBLE) {
                    return;
                }
                BtnAcao_Clicked();
            }
        };

        LinearLayout parent = (LinearLayout)content.findViewById(R.id.gridWeb);
        parent.addView(navegador.content, new LinearLayout.LayoutParams(-1, -1));

        // Each layout pass copies the title panel's height into the browser's top padding, so page
        // content starts below the panel.
        gridParent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (pnlTopoVisible) {
                    navegador.paddingTop = pnlTopo.content.getHeight();
                }
            }
        });

        // The fetch starts here in the constructor, so loading can finish before Show has created
        // the popup.
        BuscaDados();
    }

    private void BuscaDados() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no result passed in, the content is fetched by id; with a result, the id is
                // taken from it instead.
                if (resultado == null) {
                    resultado = app.BuscaConteudo(idConteudo);
                } else {
                    idConteudo = resultado.Id;
                }
                // View work is posted to the main looper because this code runs on the worker
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, the result is dropped and nothing is
                        // touched.
                        if (app.ut.IsFinishing()) { return; }

                        // A failed fetch closes the screen and shows the error as a toast.
                        if (resultado.Erro) {
                            RemoverTela();
                            app.ut.MensagemToast(resultado.MensagemErro, false);
                            return;
                        }

                        navegador.Navegar(resultado.UrlConteudo);
                        if (resultado.TipoInteratividade > 0) {
                            if (app.Modulo == Geral.TModuloApp.Concessionaria) {
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private void AtualizaDados() {

        // With no button, the margin is marked ready at once and the bottom padding is left
        // unchanged.
        if (!exibirBotao) {
            navegador.margemAtualizada = true;
            return;
        }

        botaoVisivel = true;
        parentBotao.setVisibility(View.VISIBLE);
        // Posting waits for the layout pass, so getHeight returns the measured button height,
        // which becomes the browser's bottom padding.
        parentBotao.post(new Runnable() {
            @Override
            public void run() {
                navegador.paddingBottom = parentBotao.getHeight();
                navegador.margemAtualizada = true;
            }
        });

        btnAcao.setTextColor(app.ctx.getResources().getColor(R.color.botao_acao_text_color));
        btnAcao.setIconTintColor(app.ctx.getResources().getColor(R.color.botao_acao_text_color));
        btnAcao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click passes through app.ValidClick under the "btnacao" key; playing videos
                // are paused before the action runs.
                if (!app.ValidClick("btnacao")) { return; }

                navegador.PauseVideos();
                BtnAcao_Clicked();
            }
        });

        // A custom caption takes precedence and always uses the OK icon; otherwise text and icon
        // follow the interactivity type, and other types leave the button text unchanged.
        if (!Utils.StringEmpty(captionBotao)) {
            btnAcao.setText(captionBotao);
            btnAcao.setIconSource(R.drawable.ic_status_ok);
        } else {
            // The numeric TipoInteratividade is used as an ordinal index into the enum's values.
            Geral.TTipoInteratividade interatividade = Geral.TTipoInteratividade.values()[resultado.TipoInteratividade];

            if (interatividade == Geral.TTipoInteratividade.ATENDIMENTO_CHAT) {
                btnAcao.setText("Saiba mais");
                btnAcao.setIconSource(R.drawable.ic_chat_white);
            }
            if (interatividade == Geral.TTipoInteratividade.AGENDAMENTO_OFICINA) {
                btnAcao.setText("Agendar Serviço");
                btnAcao.setIconSource(R.drawable.ic_calendar_4);
            }
            if (interatividade == Geral.TTipoInteratividade.LINK_URL) {
                btnAcao.setText(resultado.NomeBotao);
                btnAcao.setIconSource(R.drawable.ic_link);
            }
        }
    }

    /**
     * Reloading the page is how the scroll position is reset.
     */
    public void ZerarScroll() {
        navegador.Reload();
    }

    private void BtnAcao_Clicked() {
        // In the Concessionaria module, when SolicitaPolitica returns true the action stops here.
        if (app.Modulo == Geral.TModuloApp.Concessionaria) {
            if (app.SolicitaPolitica()) {
                return;
            }
        }

        // A callback passed to the constructor replaces all type-based handling.
        if (onButtonClick != null) {
            onButtonClick.onSelected("", "");
            return;
        }

        Geral.TTipoInteratividade interatividade = Geral.TTipoInteratividade.values()[resultado.TipoInteratividade];

        // The three type checks are independent ifs, but since interatividade has one value, at
        // most one of them runs.
        if (interatividade == Geral.TTipoInteratividade.AGENDAMENTO_OFICINA) {
            if (app.Modulo != Geral.TModuloApp.Concessionaria) {
                return;
            }

            // Settings are reloaded before checking the CPF, so the check uses the values
            // currently stored.
            app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
            // Without a registered CPF, anonymous users go to registration and others get the CPF
            // screen; scheduling opens only once a CPF exists.
            if (!app.PossuiCPFCadastrado()) {
                if (app.Configuracoes.AcessoAnonimo) {
                    OnAbreCadastro.onSelected("", "");
                } else {
                    new FirebaseCPF(app, true, false,false).Show();
                }
                return;
            }
            // The scheduling activity receives the company group, the DMS client id and the module
            // ordinal, and is started with request code 1004.
            Intent i = new Intent(app.ctx, actAgendamentos.class);
            i.putExtra("ID_EMPRESA_GRUPO", app.Configuracoes.IdEmpresaGrupo );
            i.putExtra("ID_CLIENTE_DMS", app.Configuracoes.IdClienteDMS);
            i.putExtra("TIPO_MODULO", app.Modulo.ordinal());
            ((Activity)app.ctx).startActivityForResult(i, 1004);
        }

        if (interatividade == Geral.TTipoInteratividade.ATENDIMENTO_CHAT) {
            if (app.Modulo != Geral.TModuloApp.Concessionaria) {
                return;
            }

            app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
            // Chat requires an identified user: anonymous access goes to registration, and missing
            // required lead fields open the CPF screen.
            if (app.Configuracoes.AcessoAnonimo) {
                OnAbreCadastro.onSelected("", "");
                return;
            }

            if (!app.ValidaCamposObrigatoriosLead()) {
                new FirebaseCPF(app, true, true,false).Show();
                return;
            }

            // The lead is written only after the user confirms the question.
            TelaPergunta pergunta = new TelaPergunta(app, "Confirma abertura de atendimento?");
            pergunta.btnOklistener = new Constantes.OnBtnOk() {
                @Override
                public void onSelected(Object Valor, String Mensagem) {
                    HandleGravaLead();
                }
            };
            pergunta.Show();
        }

        if (interatividade == Geral.TTipoInteratividade.LINK_URL) {
            // An empty link is ignored instead of being opened.
            if (!Utils.StringEmpty(resultado.Link)) {
                app.ut.OpenUrl(resultado.Link);
            }
        }
    }

    /**
     * The progress overlay stays visible while the DMS data is built and ChatNovo runs on a worker
     * thread; it is hidden on the main thread before the outcome is handled.
     */
    public void HandleGravaLead() {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geral.TIncluiAtendimentoDMS atendimentoDMS = getAtendimentoDMS();

                // Positional arguments include the preferred company, the content description and
                // department type, the client user id, the DMS data (which may be null) and
                // idConteudo.
                Geral.TChatNovoResultado resultadoChat = app.ChatNovo(0, app.Configuracoes.IdEmpresaPreferencia, resultado.Descricao, -1, resultado.TipoDepartamento, 0, app.Configuracoes.IdClienteUsuario, atendimentoDMS, false, 0, "", 0, 0, idConteudo, 0);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, the result is dropped, so the overlay
                        // stays as it is.
                        if (app.ut.IsFinishing()) { return; }

                        progress.setVisibility(View.GONE);
                        if (resultadoChat.Erro) {
                            app.ut.MensagemAviso(resultadoChat.MensagemErro);
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        // The chat activity is addressed by class name within the app's own
                        // package instead of by a class reference, and is started with request
                        // code 1004 and the new chat's id.
                        intent.setComponent(new ComponentName(app.ctx.getApplicationContext().getPackageName(), "movi.concessionaria.chat.actChatConversa"));
                        intent.putExtra("ID_CHAT", resultadoChat.IdChat);
                        ((Activity) app.ctx).startActivityForResult(intent, 1004);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns DMS service data only for department types 2 (new) and 3 (pre-owned), and only when
     * the preferred company has a row in GER_EMPRESA; otherwise it returns null.
     */
    private Geral.TIncluiAtendimentoDMS getAtendimentoDMS() {
        Geral.TIncluiAtendimentoDMS atendimentoDMS = null;

        if (resultado.TipoDepartamento == 2 || resultado.TipoDepartamento == 3) {
            SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
            DBLocalOperacoes dbLocal = new DBLocalOperacoes(db);
            // The local GER_EMPRESA table is queried by ID_ARQUIVO, built from the preferred
            // company id.
            ERPDataTable tabela = dbLocal.BuscaDados(app.ctx, "select * from GER_EMPRESA where ID_ARQUIVO = " + app.Configuracoes.IdEmpresaPreferencia);

            if (tabela.Count() > 0) {
                atendimentoDMS = new Geral.TIncluiAtendimentoDMS();

                // For type 2 with Codigo C and Descricao D, the text becomes "Veículo Selecionado:
                // \n- Modelo: C/D - Novo." and NovoUsado becomes "N"; type 3 appends " -
                // Seminovo." and sets "U".
                String descricaoContato = "Veículo Selecionado: \n" + "- Modelo: " + resultado.Codigo + "/" + resultado.Descricao;
                String novoUsado = "";

                if (resultado.TipoDepartamento == 2) {
                    descricaoContato += " - Novo.";
                    novoUsado = "N";
                }
                if (resultado.TipoDepartamento == 3) {
                    descricaoContato += " - Seminovo.";
                    novoUsado = "U";
                }

                // Only the first matching row is used, for the DMS company and dealer numbers.
                ERPDataTable.ERPDataRow linha = tabela.get(0);

                atendimentoDMS.Empresa = linha.AsInteger("EMPRESA_DMS");
                atendimentoDMS.Revenda = linha.AsInteger("REVENDA_DMS");
                atendimentoDMS.Cliente = app.Configuracoes.IdClienteDMS;
                // The contact type, origin, price, vehicle and plate are fixed values; the model,
                // brand and descriptions come from the content result.
                atendimentoDMS.AtivoPassivo = "P";
                atendimentoDMS.DescricaoContato = "ATENDIMENTO VEÍCULOS VIA APP - " + descricaoContato;
                atendimentoDMS.Modelo = resultado.Codigo;
                atendimentoDMS.NovoUsado = novoUsado;
                atendimentoDMS.OrigemContato = "V";
                atendimentoDMS.OrigemIntegracao = false;
                atendimentoDMS.Preco = 0.00;
                atendimentoDMS.Veiculo = "";
                atendimentoDMS.DesModelo = resultado.Descricao;
                atendimentoDMS.Placa = "";
                atendimentoDMS.IdUsuario = app.Configuracoes.IdUsuario;
                atendimentoDMS.NomeMarca = resultado.NomeMarca;
                atendimentoDMS.Marca = resultado.Marca;
            }
        }

        return atendimentoDMS;
    }

    /**
     * Closing does nothing until Show has created the popup. A popup still waiting for its screen
     * (a load error can come first) is closed once it shows.
     */
    public void RemoverTela() {
        if (popupWindow != null && popupWindow.popup == null) {
            content.post(this::RemoverTela);
        } else if (popupWindow != null) {
            popupWindow.Dismiss();
        }
    }

    public void Show() {
        // The keyboard is hidden before the popup covers the screen.
        app.ut.HideSoftKeyBoard();

        inicializacao application = (inicializacao) app.ctx.getApplicationContext();
        // The popup wraps content, uses the application's current status-bar colour and is tagged
        // "Conteudo"; storing it here is what lets RemoverTela act.
        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.DefaultTheme, application.getStatusColor(), false, PopupFadeSpeed.RightBottom, "Conteudo", null, false);
    }
}
