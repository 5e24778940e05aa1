/*
 * Builds and drives the vehicle record screen for one chassis. The constructor inflates the layout
 * and wires the click handlers, and AlimentaDados fills the labels, the photo carousel and the
 * contact strip from the public resultado field, which the caller must assign first. Every edit
 * (plate, mileage, owner change, driver link, photo add, delete, cover or visibility) runs a
 * server call on a new Thread. It then posts back to the main looper, hides the progress overlay
 * and, on success, fires updatedlistener so the owner can reload. Between an edit and the next
 * AlimentaDados call, posicionaUltima, posicaoMostrarFoto and zerarScroll carry the carousel
 * position and scroll reset, while acessoAutenticado decides whether chassis and Renavam are
 * masked.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.cliente.BuscaClienteDMS;
import movi.componentes.gallery.FotoCarouselItem;
import movi.componentes.gallery.FotosCarousel;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.objetos.ImageSlider;
import movi.componentes.objetos.ImportaImagem;
import movi.componentes.objetos.InputBox2;
import movi.componentes.telas.ActionSheet;
import movi.componentes.telas.AutenticacaoBiometrica;
import movi.componentes.telas.TelaPergunta;
import movi.componentes.veiculo.actExcluiVeiculo;

/**
 * Holds one inflated view plus the state shared between its click handlers, worker threads and
 * AlimentaDados; the module in app.Modulo decides which actions appear and which permission checks
 * run.
 */
public class FichaSeguimentoDados {

    /**
     * Application object through which every server call, permission check, message and the
     * Activity context (app.ctx) are reached.
     */
    private Aplicacao app;
    /**
     * Root view inflated in the constructor; the host attaches it to its own layout.
     */
    public View content;
    /**
     * Parent layout handed on to the dialogs opened here (BuscaClienteDMS,
     * FichaSeguimentoManutencao) and to each DadosContato.
     */
    private RelativeLayout gridParent;
    /**
     * Index into resultado.Dados.Fotos of the photo last tapped in the carousel; set just before
     * mostraMenuContexto and read by FotoCapa, ExcluirImagem and AtualizaVisibilidadeFoto.
     */
    private int posicaoSelecionada = 0;
    /**
     * -1 means no override; AtualizaVisibilidadeFoto stores the edited index here so the next
     * AlimentaDados reopens the carousel on that photo, and AlimentaDados resets it to -1 once
     * used.
     */
    private int posicaoMostrarFoto = -1;
    /**
     * One-shot flags read and cleared by the next AlimentaDados: posicionaUltima (set after an
     * upload) moves the carousel to the last photo, zerarScroll (set after linking a driver)
     * scrolls the contact strip back to its start.
     */
    private boolean posicionaUltima = false, zerarScroll = false;
    /**
     * imagemPrivada is chosen in IncluirImagem and read later by the upload thread; operacaook is
     * written by each worker thread and read by the runnable it posts; acessoAutenticado controls
     * masking and the lock icon.
     */
    private boolean imagemPrivada, operacaook, acessoAutenticado = false;
    //CONTROLES
    private String chassi;
    /**
     * Overlay shown while a background call runs and hidden on the main thread when it returns;
     * the same view is passed to each DadosContato.
     */
    private View progress;
    /**
     * Optional callback; success paths check it for null and call it with code 0 and either "" or
     * "S", the latter passed when the server result asks for the record to be closed.
     */
    public Constantes.DataRefreshedListener updatedlistener;
    private ScrollView scroll;
    private RelativeLayout gridContent;
    private LinearLayout slCarouselFotos, slContatos;
    private ImageView imgPrincipal;
    private HorizontalScrollView scrollContatos;
    private TextView lblDesModelo, lblPlaca, lblKmAtual, lblChassi, lblAnoModelo, lblDesCor, lblTipoPintura, lblCombustivel,
            lblTipoVeiculo, lblDetalheEngenharia, lblRenavam, lblPrimeiraVenda, lblNomeProprietario, lblUltimaAtualizacaoKm;
    /**
     * slCadastroDesbloquear is the lock toggle, visible only in the Concessionaria module;
     * slChassi is the chassis row, shown or hidden from MostrarChassi.
     */
    private View slCadastroDesbloquear, slChassi;
    private ExtendedImageView imgLock;
    /**
     * Never assigned in this class; the caller must set it before AlimentaDados or any tap, since
     * every handler reads resultado.Dados without a null check.
     */
    public Geral.TBuscaDadosChassiResultado resultado;

    /**
     * Stores the arguments, inflates lay_ficha_seguimento_dados, binds the views and registers the
     * listeners; it reads no data, so nothing is displayed until the caller sets resultado and
     * calls AlimentaDados.
     */
    public FichaSeguimentoDados(Aplicacao appBase, String _chassi, RelativeLayout parent) {

        //CONSTRUTOR
        this.app = appBase;
        this.chassi = _chassi;
        this.gridParent = parent;

        //CONSTROI A TELA
        content = ((Activity)app.ctx).getLayoutInflater().inflate(R.layout.lay_ficha_seguimento_dados, null);
        // Mileage button; its colours may be swapped just below to suit the theme strings.
        Button btnAtualizaKm = content.findViewById(R.id.btnAtualizaKm);
        // When the themed action-button background string is white, the black drawable is used
        // instead, and if the themed text is also black it is turned white so the label stays
        // readable on the dark background.
        if (app.ctx.getResources().getString(R.string.botao_acao_background_colorS).equals("#FFFFFF")) {
            btnAtualizaKm.setBackgroundResource(R.drawable.botao_acao_black);
            if (app.ctx.getResources().getString(R.string.botao_acao_text_colorS).equals("#000000"))
                btnAtualizaKm.setTextColor(Color.parseColor("#FFFFFF"));
        }

        //INSTANCIA OS OBJETOS
        scrollContatos = content.findViewById(R.id.scrollContatos);
        slContatos = content.findViewById(R.id.slContatos);
        lblDesModelo = content.findViewById(R.id.lblDesModelo);
        lblPlaca = content.findViewById(R.id.lblPlaca);
        lblKmAtual = content.findViewById(R.id.lblKmAtual);
        lblChassi = content.findViewById(R.id.lblChassi);
        lblAnoModelo = content.findViewById(R.id.lblAnoModelo);
        lblDesCor = content.findViewById(R.id.lblDesCor);
        lblTipoPintura = content.findViewById(R.id.lblTipoPintura);
        lblCombustivel = content.findViewById(R.id.lblCombustivel);
        lblTipoVeiculo = content.findViewById(R.id.lblTipoVeiculo);
        lblDetalheEngenharia = content.findViewById(R.id.lblDetalheEngenharia);
        lblRenavam = content.findViewById(R.id.lblRenavam);
        lblPrimeiraVenda = content.findViewById(R.id.lblPrimeiraVenda);
        lblNomeProprietario = content.findViewById(R.id.lblNomeProprietario);
        lblUltimaAtualizacaoKm = content.findViewById(R.id.lblUltimaAtualizacaoKm);
        gridContent = content.findViewById(R.id.gridContent);
        scroll = content.findViewById(R.id.scroll);
        slCadastroDesbloquear = content.findViewById(R.id.slCadastroDesbloquear);
        imgLock = content.findViewById(R.id.imgLock);
        slCarouselFotos = content.findViewById(R.id.slCarouselFotos);
        slChassi = content.findViewById(R.id.slChassi);

        // Posted so it runs after layout, when content.getWidth() returns the measured width
        // rather than 0; the carousel height is then derived from that width by
        // CalculaAlturaAjustada and applied with full width.
        content.post(new Runnable() {
            @Override
            public void run() {
                int largura = content.getWidth();
                int calculo = (int) app.ut.CalculaAlturaAjustada(450, 288, 0, largura);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        calculo
                );
                slCarouselFotos.setLayoutParams(params);
            }
        });

        imgPrincipal = content.findViewById(R.id.imgPrincipal);

        //LISTENERS
        imgPrincipal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each control passes its own key to ValidClick; when it returns false the tap is
                // dropped.
                if (!app.ValidClick("imgprincipal")) return;

                //SE NÃO TEM FOTOS
                if (resultado.Dados.Fotos == null || resultado.Dados.Fotos.length == 0) {
                    IncluirImagem();
                    return;
                }

                //MONTA A LISTA DE IMAGENS
                ArrayList<String> items = new ArrayList<>();
                // URLs are collected in stored order and the slider opens at index 0, the same
                // photo the main image shows.
                for (Geral.TBuscaDadosChassiResultadoItemFoto imagem: resultado.Dados.Fotos) {
                    items.add(imagem.Url);
                }

                //SHOW
                new ImageSlider(app, items, 0, true).Show();

            }
        });

        // The button and the whole panelKm area share the ValidClick key "btnatualizakm" and open
        // the same mileage input.
        btnAtualizaKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnatualizakm")) return;
                HandleAtualizaKm();
            }
        });

        content.findViewById(R.id.panelKm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnatualizakm")) return;
                HandleAtualizaKm();
            }
        });

        // The button id is btnVeiculoVendido; its label becomes "Moto Vendida" when
        // TipoConcessionaria is "M".
        Button btnVeiculoExcluido = content.findViewById(R.id.btnVeiculoVendido);
        if (app.ut.IsEqual(app.Configuracoes.TipoConcessionaria,"M"))
            btnVeiculoExcluido.setText("Moto Vendida");

        btnVeiculoExcluido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!app.ValidClick("btnveiculoexcluido")) return;

                // In the Concessionaria module the vehicle data goes to actExcluiVeiculo and the
                // result comes back to the host activity with request code 1017; other modules
                // need FuncaoAlterarProprietarioVeiculo and a confirmation, then call
                // AtualizaFichaVeiculo with "V" on a worker thread.
                if (app.Modulo == Geral.TModuloApp.Concessionaria) {
                    Intent intent = new Intent(app.ctx, actExcluiVeiculo.class);
                    intent.putExtra("ID_CLIENTE_DMS", resultado.Dados.Cliente);
                    intent.putExtra("CHASSI", resultado.Dados.Chassi);
                    intent.putExtra("PLACA", resultado.Dados.Placa);
                    intent.putExtra("DES_MODELO", resultado.Dados.DesModelo);
                    intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                    ((Activity) app.ctx).startActivityForResult(intent, 1017);
                } else {

                    if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoAlterarProprietarioVeiculo, false)) {
                        app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                        return;
                    }

                    TelaPergunta tela = new TelaPergunta(app, "Confirma a alteração do proprietário?");
                    tela.btnOklistener = new Constantes.OnBtnOk() {
                        @Override
                        public void onSelected(Object dado, String idtela) {

                            //OBJETOS CONTROLE
                            progress.setVisibility(View.VISIBLE);
                            // Bound to the main looper so the result runnable can touch views from
                            // the UI thread.
                            final Handler handlerCondutor = new Handler(Looper.getMainLooper());

                            //THREAD
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    //CHAMA A FUNÇÃO
                                    operacaook = app.AtualizaFichaVeiculo("V", resultado.Dados.Chassi, 0, 0, "", "", "", "", "", "", "", "", "", 0, 0, 0);

                                    //VOLTA
                                    handlerCondutor.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            //SE FOR FINISH, SAI FORA
                                            if (app.ut.IsFinishing()) return;

                                            //ESCONDE O PROGRESS
                                            progress.setVisibility(View.GONE);

                                            //SE ERRO, AVISA
                                            if (!operacaook) {
                                                app.ut.MensagemAviso(app.getMensagemErro());
                                            } else {
                                                //SUCESSO
                                                if (updatedlistener != null) updatedlistener.onDataRefreshed(0,"");
                                                app.ut.MensagemToast("Operação realizada com sucesso.",true);
                                            }

                                        }
                                    });
                                }
                            });

                            //INICIA A THREAD
                            thread.start();

                        }
                    };
                    tela.Show();

                }

            }
        });

        // Needs a chassis; it opens a client search tagged "CONDUTOR", and the chosen client id
        // goes to HandleNovoCondutor to be linked to this vehicle.
        content.findViewById(R.id.slImageAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!app.ValidClick("slimageadd")) return;

                //CHECA O CHASSI
                if (Utils.StringEmpty(resultado.Dados.Chassi)) {
                    app.ut.MensagemAviso("Chassi não informado.\nNão é possível continuar.");
                    return;
                }

                //MOBILE - VAI BUSCAR O CLIENTE/CONDUTOR DO VEÍCULO
                BuscaClienteDMS dlg = new BuscaClienteDMS(app, "CONDUTOR");
                dlg.listener = new Constantes.DataSelectedListener() {
                    @Override
                    public void onSelected(long idDado, String idtela) {
                        HandleNovoCondutor(idDado);
                    }
                };
                dlg.Show(gridParent);

            }
        });

        //PROGRESSO
        progress = content.findViewById(R.id.layProgressOverlay);
        // Assigned after the listeners above are registered, which works because those listeners
        // only read progress when tapped, by which time the constructor has finished.
        progress.setVisibility(View.GONE);

        // The Concessionaria module hides the edit panel and starts with masked data behind the
        // lock toggle; any other module starts unmasked and hides the toggle.
        if (app.Modulo == Geral.TModuloApp.Concessionaria) {
            content.findViewById(R.id.slEditarFicha).setVisibility(View.GONE);
            acessoAutenticado = false;
            slCadastroDesbloquear.setVisibility(View.VISIBLE);
        } else {
            acessoAutenticado = true;
            slCadastroDesbloquear.setVisibility(View.GONE);
        }

        //REGISTRA O LISTENER
        slCadastroDesbloquear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("bloqueiaDesbloqueia")) return;
                BloqueiaDesbloqueia();
            }
        });

        //DADOS
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!app.ValidClick("manutencaochassi")) return;

                if (app.Modulo == Geral.TModuloApp.Concessionaria) return;

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarFichaSeguimento, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                FichaSeguimentoManutencao dlg = new FichaSeguimentoManutencao(app, chassi, gridParent, 0,0,0);
                dlg.updatedListener = new Constantes.DataRefreshedListener() {
                    @Override
                    public void onDataRefreshed(int codigo, String resposta) {
                        if (updatedlistener != null) updatedlistener.onDataRefreshed(0, "");
                    }
                };
                dlg.Show();

            }
        };

        //REGISTRA OS EVENTOS
        content.findViewById(R.id.slModelo).setOnClickListener(ocl);
        content.findViewById(R.id.slDadosVeiculo).setOnClickListener(ocl);
        content.findViewById(R.id.slPrimeiraVenda).setOnClickListener(ocl);

        //REGISTRA O EVENTO
        content.findViewById(R.id.panelAddImagem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("paneladdimagem")) return;
                IncluirImagem();
            }
        });

        //REGISTRA EVENTO
        lblPlaca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!app.ValidClick("lblplaca")) return;
                // Acts only while no plate is stored; once a plate exists the tap on the label
                // does nothing.
                if (!Utils.StringEmpty(resultado.Dados.Placa)) return;

                Geral.TMobInputBox inputBox = new Geral.TMobInputBox();
                inputBox.Titulo = "Cadastrar Placa";
                inputBox.Mensagem = "Informe a placa do seu veículo.";
                inputBox.TipoString = true;
                // Input is forced to upper case with mask "###-####" and at most 7 characters; the
                // confirmed value goes to AtualizaPlaca.
                inputBox.Mascara = "###-####";
                inputBox.Length = 7;
                inputBox.IgnorarSugestaoTexto = true;
                inputBox.ApenasMaiusculas = true;
                inputBox.EditCaption = "Placa";
                inputBox.IconSourceInt = R.drawable.ic_placa_emp;
                inputBox.IconTint = "#000000";

                InputBox2 input = new InputBox2(app, inputBox);
                input.listener = new InputBox2.InputBoxOkListener() {
                    @Override
                    public void onBtnOk(String valor, double casas) {
                        AtualizaPlaca(valor);
                    }
                };
                input.Show();

            }
        });

    }

    /**
     * Toggles masking. When unlocked it locks at once and redraws masked; when locked it builds a
     * biometric prompt whose callback unlocks and redraws only when the code is "S", so any other
     * result leaves the data masked.
     */
    private void BloqueiaDesbloqueia() {

        //CHECA SE ESTÁ AUTENTICADO
        if (acessoAutenticado) {
            acessoAutenticado = false;
            AlimentaDados();
            return;
        }

        //AUTENTICAÇÃO BIOMÉTRICA
        AutenticacaoBiometrica bio = new AutenticacaoBiometrica(app,
                "Verificação de Identidade", "Acesso completo aos dados.");
        bio.OnAuthResult = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object objeto, String code) {
                if (code.equals("S")) {
                    acessoAutenticado = true;
                    AlimentaDados();
                    app.ut.MensagemToast("Acesso autorizado", true);
                }
            }
        };

    }

    /**
     * Sends the new plate with operation "P" and the vehicle chassis, all other fields empty or
     * zero, on a worker thread; on success it notifies updatedlistener and shows a toast, on
     * failure it shows app.getMensagemErro().
     */
    private void AtualizaPlaca(String placa) {

        //OBJETOS CONTROLE
        progress.setVisibility(View.VISIBLE);
        final Handler handlerCondutor = new Handler(Looper.getMainLooper());

        //THREAD
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                //CHAMA A FUNÇÃO
                operacaook = app.AtualizaFichaVeiculo("P", resultado.Dados.Chassi, 0, 0, "", "", "", "", placa, "", "", "", "", 0, 0, 0);

                //VOLTA
                handlerCondutor.post(new Runnable() {
                    @Override
                    public void run() {

                        //SE FOR FINISH, SAI FORA
                        if (app.ut.IsFinishing()) return;

                        //ESCONDE O PROGRESS
                        progress.setVisibility(View.GONE);

                        //SE ERRO, AVISA
                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            //SUCESSO
                            if (updatedlistener != null) updatedlistener.onDataRefreshed(0,"");
                            app.ut.MensagemToast("Operação realizada com sucesso.",true);
                        }

                    }
                });
            }
        });

        //INICIA A THREAD
        thread.start();

    }

    /**
     * Calls IncluiSocioCondutor on a worker thread with the vehicle owner (Dados.Cliente), the
     * selected client and the chassis, then handles the returned result object rather than the
     * shared operacaook flag.
     */
    private void HandleNovoCondutor(final long clienteUsuario) {

        //OBJETOS CONTROLE
        progress.setVisibility(View.VISIBLE);
        final Handler handlerCondutor = new Handler(Looper.getMainLooper());

        //THREAD
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                //ASSUME QUE O VINCULO É SEMPRE COM CONDUTOR E NÃO SÓCIO
                Geral.TIncluiSocioCondutorResultado resultadoCondutor = app.IncluiSocioCondutor("C", "I",
                    resultado.Dados.Cliente, clienteUsuario, resultado.Dados.Chassi, true);

                //VOLTA
                handlerCondutor.post(new Runnable() {
                    @Override
                    public void run() {

                        //SE FOR FINISH, SAI FORA
                        if (app.ut.IsFinishing()) return;

                        //SE ERRO, AVISA
                        if (resultadoCondutor.Erro) {
                            progress.setVisibility(View.GONE);
                            app.ut.MensagemAviso(resultadoCondutor.MensagemErro);
                        } else {
                            //SUCESSO
                            if (updatedlistener != null) {
                                // FecharTela true becomes "S" for the listener; zerarScroll is set
                                // only when a listener exists, so the redraw it triggers starts
                                // the contact strip from its first entry.
                                String fechar = resultadoCondutor.FecharTela?"S":"";
                                zerarScroll = true;
                                updatedlistener.onDataRefreshed(0,fechar);
                            }
                            app.ut.MensagemToast("Operação realizada com sucesso.",true);
                        }

                    }
                });
            }
        });

        //INICIA A THREAD
        thread.start();

    }

    /**
     * In the Geral module it needs FuncaoEditaFotoFicha and asks whether the new image is public
     * or private; every other module uploads it as public without asking.
     */
    private void IncluirImagem() {

        if (app.Modulo == Geral.TModuloApp.Geral) {

            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditaFotoFicha, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para editar as fotos da ficha.");
                return;
            }

            //MONTA OS BOTÕES
            ArrayList<Geral.TBotao> buttons = new ArrayList<>();
            buttons.add(new Geral.TBotao() {
                {
                    Texto = "Imagem Pública";
                    CorTexto = "#000000";
                    CorFundo = "#ffffff";
                    CorBorda = "";
                    IconeSrc = "";
                    CornerRadious = 5;
                }
            });
            buttons.add(new Geral.TBotao() {
                {
                    Texto = "Imagem Privada";
                    CorTexto = "#000000";
                    CorFundo = "#ffffff";
                    CorBorda = "";
                    IconeSrc = "";
                    CornerRadious = 5;
                }
            });

            //ALIMENTA O ACTION SHEET
            ActionSheet sheet = new ActionSheet(app, "Adicionar Imagem", buttons, "Cancelar", false);

            //REGISTRA O LISTENER
            sheet.listener = new Constantes.DataSelectedInteger() {
                @Override
                public void onSelected(int opcao, String id) {
                    // Indices follow the button order, 0 public and 1 private; any other value,
                    // such as cancelling, adds nothing.
                    if (opcao == 0) {
                        imagemPrivada = false;
                        ProcessaInclusaoImagem();
                    }
                    if (opcao == 1) {
                        imagemPrivada = true;
                        ProcessaInclusaoImagem();
                    }
                }
            };

            //MOSTRA
            sheet.Show();

        } else {

            //SOMENTE PÚBLICO
            imagemPrivada = false;
            ProcessaInclusaoImagem();

        }

    }

    /**
     * ImportaImagem handles picking and uploading the file; its OnUploaded callback supplies the
     * new file id, which a worker thread then attaches to the record IdFicha with operation "I"
     * and the imagemPrivada value chosen beforehand.
     */
    private void ProcessaInclusaoImagem() {

        ImportaImagem imagem = new ImportaImagem(app, false, "D", true, 0,
                Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, false, false,true);
        imagem.OnUploaded = new Constantes.OnFileUploaded() {
            @Override
            public void Data(long idarquivo, long idobjeto2, String usuario, Uri foto) {

                //OBJETOS CONTROLE
                progress.setVisibility(View.VISIBLE);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        //ENVIA PARA O DOS
                        operacaook = app.OperacaoFichaFoto(resultado.Dados.IdFicha,
                                new long[] {idarquivo},  "I", imagemPrivada);

                        //VOLTA PARA A THREAD PRINCIPAL
                        Handler handlerCondutor = new Handler(Looper.getMainLooper());
                        handlerCondutor.post(new Runnable() {
                            @Override
                            public void run() {

                                //SE FOR FINISH, SAI FORA
                                if (app.ut.IsFinishing()) return;

                                //ESCONDE O PROGRESSO
                                progress.setVisibility(View.GONE);

                                if (!operacaook) {
                                    app.ut.MensagemAviso(app.getMensagemErro());
                                } else {
                                    if (updatedlistener != null) {
                                        // Set only when a listener exists, so the refresh it
                                        // triggers shows the last photo in the list and scrolls to
                                        // the top.
                                        posicionaUltima = true;
                                        updatedlistener.onDataRefreshed(0,"");
                                    }
                                }

                            }
                        });

                    }
                });

                //INICIA A THREAD
                thread.start();

            }
        };
        imagem.Show();

    }

    /**
     * Opened after a carousel tap has set posicaoSelecionada; the permission check applies only in
     * the Geral module.
     */
    private void mostraMenuContexto() {

        if (app.Modulo == Geral.TModuloApp.Geral) {
            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditaFotoFicha, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para editar as fotos da ficha.");
                return;
            }
        }

        //MONTA OS BOTÕES
        ArrayList<Geral.TBotao> buttons = new ArrayList<>();
        buttons.add(new Geral.TBotao() {
            {
                Texto = "Excluir";
                CorTexto = "#FF0000";
                CorFundo = "#ffffff";
                CorBorda = "";
                IconeInt = 0;
                CornerRadious = 5;
            }
        });
        buttons.add(new Geral.TBotao() {
            {
                Texto = "Imagem de Capa";
                CorTexto = "#000000";
                CorFundo = "#ffffff";
                CorBorda = "";
                IconeInt = 0;
                CornerRadious = 5;
            }
        });
        // The visibility options are added only in the Geral module, so other modules see just
        // delete and cover.
        if (app.Modulo == Geral.TModuloApp.Geral) {
            buttons.add(new Geral.TBotao() {
                {
                    Texto = "Imagem Pública";
                    CorTexto = "#000000";
                    CorFundo = "#ffffff";
                    CorBorda = "";
                    IconeSrc = "";
                    CornerRadious = 5;
                }
            });
            buttons.add(new Geral.TBotao() {
                {
                    Texto = "Imagem Privada";
                    CorTexto = "#000000";
                    CorFundo = "#ffffff";
                    CorBorda = "";
                    IconeSrc = "";
                    CornerRadious = 5;
                }
            });
        }

        //ALIMENTA O ACTION SHEET
        ActionSheet sheet = new ActionSheet(app, "Editar Imagem", buttons, "Cancelar", false);

        //REGISTRA O LISTENER
        sheet.listener = new Constantes.DataSelectedInteger() {
            @Override
            public void onSelected(int opcao, String id) {
                // Indices follow the button order: 0 delete, 1 cover, 2 public, 3 private; indices
                // 2 and 3 only exist when the Geral buttons were added.
                if (opcao == 0) ExcluirImagem();
                if (opcao == 1) FotoCapa();
                if (opcao == 2) AtualizaVisibilidadeFoto(true);
                if (opcao == 3) AtualizaVisibilidadeFoto(false);

            }
        };

        //MOSTRA
        sheet.Show();

    }

    /**
     * Sends the full photo order with operation "O", putting the selected photo first; per the
     * existing comment, position zero becomes the cover.
     */
    private void FotoCapa() {

        //OBJETOS CONTROLE
        progress.setVisibility(View.VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                //COLOCA ESTA EM PRIMEIRO. OBS: A POSIÇÃO ZERO SERÁ A FOTO DE CAPA
                long[] filesIds = new long[resultado.Dados.Fotos.length];
                filesIds[0] = resultado.Dados.Fotos[posicaoSelecionada].IdArquivo;

                //CONSTROI A LISTA
                int index = -1;
                int realindex = 0;
                for (Geral.TBuscaDadosChassiResultadoItemFoto foto : resultado.Dados.Fotos) {

                    index++;

                    // Skipping the selected index keeps realindex from reaching the array length,
                    // since one slot was already used for the cover.
                    if (index == posicaoSelecionada) continue;

                    realindex++;
                    filesIds[realindex] = foto.IdArquivo;

                }

                //ENVIA PARA O DOS
                operacaook = app.OperacaoFichaFoto(resultado.Dados.IdFicha,
                        filesIds,  "O", false);

                //VOLTA PARA A THREAD PRINCIPAL
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        //SE FOR FINISH, SAI FORA
                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            // The success toast here is shown only when a listener exists.
                            if (updatedlistener != null) {
                                updatedlistener.onDataRefreshed(0,"");
                                app.ut.MensagemToast("Operação realizada com sucesso", true);
                            }
                        }

                    }
                });
            }
        });

        //INICIA A THREAD
        thread.start();

    }

    /**
     * Sends only the selected photo id with operation "E"; the refresh and toast follow only on
     * success with a listener.
     */
    private void ExcluirImagem() {

        //OBJETOS CONTROLE
        progress.setVisibility(View.VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                //ENVIA PARA O DOS
                operacaook = app.OperacaoFichaFoto(resultado.Dados.IdFicha,
                        new long[] {resultado.Dados.Fotos[posicaoSelecionada].IdArquivo},  "E", false);

                //VOLTA PARA A THREAD PRINCIPAL
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        //SE FOR FINISH, SAI FORA
                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);
                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            if (updatedlistener != null) {
                                updatedlistener.onDataRefreshed(0,"");
                                app.ut.MensagemToast("Operação realizada com sucesso", true);
                            }
                        }

                    }
                });
            }
        });

        //INICIA A THREAD
        thread.start();

    }

    /**
     * Sends the selected photo id with "PUB" when apublico is true and "PRI" otherwise; menu
     * option 2 passes true and option 3 passes false.
     */
    private void AtualizaVisibilidadeFoto(final boolean apublico) {

        //OBJETOS CONTROLE
        progress.setVisibility(View.VISIBLE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                //ENVIA PARA O DOS
                String option = apublico?"PUB":"PRI";
                operacaook = app.OperacaoFichaFoto(resultado.Dados.IdFicha,
                        new long[] {resultado.Dados.Fotos[posicaoSelecionada].IdArquivo},  option, false);

                //VOLTA PARA A THREAD PRINCIPAL
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        //SE FOR FINISH, SAI FORA
                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);
                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            if (updatedlistener != null) {
                                // Keeps the edited index so the refreshed carousel reopens on the
                                // same photo instead of the first.
                                posicaoMostrarFoto = posicaoSelecionada;
                                updatedlistener.onDataRefreshed(0,"");
                                app.ut.MensagemToast("Operação realizada com sucesso", true);
                            }
                        }

                    }
                });
            }
        });

        //INICIA A THREAD
        thread.start();

    }

    /**
     * Numeric input with thousand separators; the message names a motorcycle when
     * TipoConcessionaria is "M". The confirmed text goes to HandleAtualizaKmOk.
     */
    private void HandleAtualizaKm() {
        //MONTA O INPUTBOX
        Geral.TMobInputBox inputBox = new Geral.TMobInputBox();
        inputBox.Titulo = "Atualização de KM";
        inputBox.Mensagem = "Informe a quilometragem atual do veículo.";
        if (app.ut.IsEqual(app.Configuracoes.TipoConcessionaria,"M"))
            inputBox.Mensagem = "Informe a quilometragem atual da moto.";
        inputBox.TipoNumerico = true;
        inputBox.ComSeparadorMilhar = true;
        inputBox.EditCaption = "KM";
        inputBox.IconSourceInt = R.drawable.ic_speed_2;

        InputBox2 input = new InputBox2(app, inputBox);
        input.listener = new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(String valor, double casas) {
                HandleAtualizaKmOk(valor);
            }
        };
        input.Show();

    }

    /**
     * Turns the typed text into an int: the input mask is stripped, commas are removed, and the
     * rest is parsed with the default-locale NumberFormat, so a result of "12345" gives 12345.
     */
    private void HandleAtualizaKmOk(String valor) {

        String _km = Utils.RemoveMascara(valor);
        _km = _km.replaceAll(",","");
        Number number = Integer.valueOf(0);
        try {
            number = NumberFormat.getInstance().parse(_km);
        } catch (ParseException pe) {

        }
        int km = number.intValue();

        // Only positive mileage is sent; zero, negative or unparsable input silently does nothing.
        if (km > 0) CalculaPeriodicos(km);

    }

    /**
     * Public so callers can also trigger it; it runs CalculaPeriodicosDMS on a worker thread with
     * a fresh ERPDataTable, the record id, the chassis and the new mileage, then reports the
     * result on the main thread.
     */
    public void CalculaPeriodicos(final int km) {

        final Handler updateBarHandler = new Handler(Looper.getMainLooper());
        progress.setVisibility(View.VISIBLE);

        //THREAD
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                ERPDataTable dataTable = new ERPDataTable(app.ctx, app.Modulo);
                operacaook = app.CalculaPeriodicosDMS(dataTable, resultado.Dados.IdFicha, resultado.Dados.Chassi, km, 0, "", false);

                //VOLTA
                updateBarHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        //SE FOR FINISH, SAI FORA
                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);
                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            if (updatedlistener != null) updatedlistener.onDataRefreshed(0,"");
                            app.ut.MensagemToast("Operação realizada com sucesso.",true);
                        }

                    }
                });
            }
        });

        //INICIA A THREAD
        thread.start();

    }

    /**
     * Redraws everything from resultado.Dados and consumes the one-shot position flags; it can run
     * repeatedly because the carousel and contact containers are cleared before being rebuilt.
     */
    public void AlimentaDados() {

        progress.setVisibility(View.GONE);
        // The eye icon mirrors acessoAutenticado: visible when unlocked, crossed out when masked.
        if (acessoAutenticado)
            imgLock.setImageResource(R.drawable.ic_visible);
        else
            imgLock.setImageResource(R.drawable.ic_invisible);

        //GERA AS INFORMAÇÕES
        lblDesModelo.setText(resultado.Dados.DesModelo);
        lblKmAtual.setText(app.ut.FormatThousandSeparator(resultado.Dados.KmAtual));

        //SEGURANÇA - OFUSCAÇÃO DOS CAMPOS SE NECESSÁRIO
        String chassi = resultado.Dados.Chassi;
        String renavam = resultado.Dados.Renavam;
        if (!acessoAutenticado) {
            chassi = app.ut.OfuscarString(chassi, false, 2);
            renavam = app.ut.OfuscarString(renavam, false, 2);
        }
        lblChassi.setText(chassi);
        // Row visibility comes from the server flag MostrarChassi and is independent of masking.
        if (resultado.Dados.MostrarChassi) {
            slChassi.setVisibility(View.VISIBLE);
        } else {
            slChassi.setVisibility(View.GONE);
        }

        // Shown as manufacture year, slash, model year, e.g. 2020 and 2021 give "2020 / 2021".
        lblAnoModelo.setText(resultado.Dados.AnoFabricacao + " / " + resultado.Dados.AnoModelo);
        lblDesCor.setText(resultado.Dados.DesCor);
        lblTipoPintura.setText(resultado.Dados.TipoPinturaDescricao);
        lblCombustivel.setText(resultado.Dados.DesCombustivel);
        lblTipoVeiculo.setText(resultado.Dados.TipoVeiculoDescricao);
        lblDetalheEngenharia.setText(resultado.Dados.DetalhamentoEngenhariaDescricao);
        lblRenavam.setText(renavam);

        //DADOS BÁSICOS
        if (Utils.StringEmpty(resultado.Dados.NomeProprietario)) {
            lblNomeProprietario.setText("Não informado");
        } else {
            lblNomeProprietario.setText(app.ut.PrimeiraLetraPalavraMaiuscula(resultado.Dados.NomeProprietario));
        }
        if (Utils.StringEmpty(resultado.Dados.DataVenda)) {
            lblPrimeiraVenda.setText("Não informado");
        } else {
            // Shows the first ten characters of DataVenda, so a non-empty value must be at least
            // ten characters long.
            lblPrimeiraVenda.setText(resultado.Dados.DataVenda.substring(0,10));
        }
        if (!Utils.StringEmpty(resultado.Dados.Placa)) {
            lblPlaca.setText(app.ut.FormataPlaca(resultado.Dados.Placa));
        } else {
            lblPlaca.setText("CADASTRAR PLACA");
        }
        if (!Utils.StringEmpty(resultado.Dados.DataAtualizacaoKm)) {
            lblUltimaAtualizacaoKm.setText("Atualizado em " + resultado.Dados.DataAtualizacaoKm);
        } else {
            lblUltimaAtualizacaoKm.setText("Nunca atualizado");
        }

        //MONTA AS IMAGENS
        if (resultado.Dados.Fotos == null) {
            slCarouselFotos.setVisibility(View.GONE);
            imgPrincipal.setImageResource(R.drawable.ic_camera_circle);
        } else {
            if (resultado.Dados.Fotos.length > 0) {

                slCarouselFotos.setVisibility(View.VISIBLE);
                boolean rolarTopo = false;
                int posicao = 0;

                // Start position is 0; posicionaUltima moves it to the last index and
                // posicaoMostrarFoto, checked second, overrides that. Example: 5 photos with both
                // flags set and posicaoMostrarFoto 2 gives position 2, and both flags are cleared.
                if (posicionaUltima) {
                    posicionaUltima = false;
                    rolarTopo = true;
                    posicao = resultado.Dados.Fotos.length - 1;
                }

                if (posicaoMostrarFoto >= 0) {
                    rolarTopo = true;
                    posicao = posicaoMostrarFoto;
                    posicaoMostrarFoto = -1;
                }

                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .override(300,300);
                // The main image always loads Fotos[0], whatever position the carousel opens on,
                // with a loading thumbnail and a 300x300 centre crop.
                Glide.with(app.ctx).load(resultado.Dados.Fotos[0].Url)
                        .thumbnail(Glide.with(app.ctx).load(R.drawable.loading).override(300, 300).centerCrop())
                        .apply(options)
                        .into(imgPrincipal);

                //CARROSSEL
                slCarouselFotos.removeAllViews();

                //CRIA A LISTA
                ArrayList<FotoCarouselItem> lista = new ArrayList<>();
                // Each item's Position is its index in Fotos, which the tap listener below
                // receives back as posicaoSelecionada.
                int index = -1;
                for (Geral.TBuscaDadosChassiResultadoItemFoto foto : resultado.Dados.Fotos) {
                    index++;
                    FotoCarouselItem item = new FotoCarouselItem();
                    item.Caption = foto.Caption;
                    item.Url = foto.Url;
                    item.Position = index;
                    lista.add(item);
                }

                Constantes.OnBtnOk listener = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object dado, String idtela) {
                        // The carousel hands back the tapped item's Position as an Object, unboxed
                        // here to the int index used by the photo operations.
                        posicaoSelecionada = (int)dado;
                        mostraMenuContexto();
                    }
                };

                FotosCarousel carousel = new FotosCarousel(app, lista, listener);
                // The carousel fills the container whose height was set from the width in the
                // constructor.
                slCarouselFotos.addView(carousel.content, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


                //POSICIONA CORRETAMENTE
                carousel.AtualizaPosicao(posicao);

                //SCROLL PARA O TOPO
                if (rolarTopo) scroll.scrollTo(0,0);

            } else {
                // An empty array is treated like null: no carousel, camera icon.
                slCarouselFotos.setVisibility(View.GONE);
                imgPrincipal.setImageResource(R.drawable.ic_camera_circle);
            }
        }

        //ADICIONA O CONDUTOR E OS SÓCIOS
        boolean _podeEditar = app.Modulo == Geral.TModuloApp.Concessionaria?true:false;
        // Cleared so each redraw rebuilds the strip without duplicates.
        slContatos.removeAllViews();
        // Only clients whose Origem is "U" get a DadosContato; every other entry is skipped.
        for (Geral.TCliente cliente : resultado.Dados.Clientes) {

            //SOMENTE O USUÁRIO
            if (!cliente.Origem.equals("U")) continue;

            // Each contact view gets the shared overlay, the default and group company ids from
            // the configuration, and the vehicle chassis and owner, so it can run its own server
            // calls.
            DadosContato control = new DadosContato(app, cliente.Nome, cliente.TelCelular, cliente.EnderecoEmail, cliente.Origem,
                    cliente.CodigoCliente, cliente.IdUsuario, cliente.IdCliente, cliente.Principal,
                    gridParent, progress, app.Configuracoes.IdEmpresaPadrao, app.Configuracoes.IdEmpresaGrupo,
                    resultado.Dados.Chassi, resultado.Dados.Cliente, _podeEditar);

            //REGISTRA O LISTENER
            control.listener = new DadosContato.OnAtualizaListener() {
                @Override
                public void onUpdated(boolean fecharFicha) {
                    if (updatedlistener != null) {
                        // A contact update that asks to close the record is passed on as "S",
                        // otherwise as "".
                        String fechar = fecharFicha?"S":"";
                        updatedlistener.onDataRefreshed(0,fechar);
                    }
                }
            };

            //ADICIONA AO CONTENT
            slContatos.addView(control.content);

        }
        // Consumed after the strip is rebuilt so the reset applies to the new contents, then
        // cleared so later redraws keep the user's scroll position.
        if (zerarScroll) {
            zerarScroll = false;
            scrollContatos.scrollTo(0,0);
        }

    }


}
