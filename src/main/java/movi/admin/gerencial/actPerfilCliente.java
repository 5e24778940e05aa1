package movi.admin.gerencial;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import movi.admin.R;
import movi.admin.leads.actLeadsPrincipal;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.agenda.actAgendamentos;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ImageSlider;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.actGradeModelo1;
import movi.componentes.telas.TelaPergunta;
import movi.componentes.telas.actNovoAtendimento;
import movi.componentes.veiculo.actHistoricoServico;
import movi.componentes.veiculo.actVeiculo;

/**
 * Customer profile screen. It loads one customer by the ID_CLIENTE extra, fills the header labels
 * and counters, and opens related screens. Almost every action reads row 0 of dtCliente, so it
 * assumes a load has already finished with at least one row.
 */
public class actPerfilCliente extends ExtendedActivity {
    private Aplicacao app;
    private TextView lblLinha1, lblLinha2, lblLinha3, lblCPF, lblEmail, lblCelular, lblDataCadastro, lblCodigoDMS, lblIdCliente, lblVersao, lblUltimoAcesso, lblDataNascimento;
    private TextView lblQtdAgendamentos, lblQtdVeiculos, lblQtdContas, lblQtdOs, lblQtdLeads, lblQtdLinhaTempo, lblQtdAcessos;
    private View progress;
    /**
     * Written by worker threads and read in the posted UI runnables. Each load or report sets it
     * before posting.
     */
    private boolean operacaook;
    private ERPDataTable dtCliente;
    private Handler handlerDados, handlerDMS;
    private long idCliente;
    private Geral.TBuscaUltimoServicoResultado historico;
    private ImageView imgPerfil;
    private String urlImagemPerfil = "";
    private LinearLayout slExcluido;
    private RelativeLayout gridParent;
    /**
     * True only until the first onResume after creation, which lets onResume skip the load that
     * onCreate already started.
     */
    private boolean criandoTela = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_perfil_cliente);

        this.app = new Aplicacao(this, Geral.TModuloApp.Geral);

        // Crio o objeto da talela
        PanelTopo panelTopo = new PanelTopo(this, "Perfil do Cliente", this.app);
        panelTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String idButton) {
                // Volto para a tela anterior
                actPerfilCliente.this.finish();
            }
        };

        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        slExcluido = findViewById(R.id.slExcluido);
        slExcluido.setVisibility(View.GONE);
        gridParent = findViewById(R.id.gridParent);

        lblLinha1 = findViewById(R.id.layPerfilClientelblLinha1);
        lblLinha2 = findViewById(R.id.layPerfilClientelblLinha2);
        lblLinha3 = findViewById(R.id.layPerfilClientelblLinha3);
        lblCPF = findViewById(R.id.layPerfilClientelblCPF);
        lblIdCliente = findViewById(R.id.layPerfilClientelblIdCliente);
        lblEmail = findViewById(R.id.layPerfilClientelblEmail);
        lblCelular = findViewById(R.id.layPerfilClientelblCelular);
        lblDataCadastro = findViewById(R.id.layPerfilClientelblDataCadastro);
        lblUltimoAcesso = findViewById(R.id.layPerfilClientelblUltimoAcesso);
        lblDataNascimento = findViewById(R.id.layPerfilClientelblDataNascimento);
        lblCodigoDMS = findViewById(R.id.layPerfilClientelblCodigoDMS);
        lblVersao = findViewById(R.id.layPerfilClientelblVersao);
        imgPerfil = findViewById(R.id.layPerfilClienteimgPerfil);
        lblQtdAgendamentos = findViewById(R.id.layPerfilClientelblQtdAgendamentos);
        lblQtdVeiculos = findViewById(R.id.layPerfilClientelblQtdVeiculos);
        lblQtdContas = findViewById(R.id.layPerfilClientelblQtdContas);
        lblQtdOs = findViewById(R.id.layPerfilClientelblQtdOs);
        lblQtdLeads = findViewById(R.id.layPerfilClientelblQtdLeads);
        lblQtdLinhaTempo = findViewById(R.id.layPerfilClientelblQtdLinhaTempo);
        lblQtdAcessos = findViewById(R.id.layPerfilClientelblQtdAcessos);

        // The double-click check runs first, so a repeated tap is ignored even when there is no
        // picture to show.
        imgPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verifico se o clique não foi duplo
                if (!actPerfilCliente.this.app.ValidClick("imgperfil")) return;

                // Se não houver imagem do cliente
                if (Utils.StringEmpty(actPerfilCliente.this.urlImagemPerfil)) return;

                // Preencho a lista
                ArrayList<String> lista = new ArrayList<String>();
                lista.add(actPerfilCliente.this.urlImagemPerfil);

                // Abro a imagem em tela cheia
                ImageSlider slider = new ImageSlider(actPerfilCliente.this.app, lista, 0, true);
                slider.Show();
            }
        });

        // Uses TEL_CELULAR exactly as stored. The "Não informado" placeholder lives only in the
        // label, never in the row.
        findViewById(R.id.layPerfilClientellWhats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verifico se o clique não foi duplo
                if (!actPerfilCliente.this.app.ValidClick("llwhats")) return;

                // Aciono o whats
                actPerfilCliente.this.app.ut.ChamarWhats(actPerfilCliente.this.dtCliente.Rows.get(0).AsString("TEL_CELULAR"), "");
            }
        });

        findViewById(R.id.layPerfilClientellLigar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verifico se o clique não foi duplo
                if (!actPerfilCliente.this.app.ValidClick("llligar")) return;

                // Aciono a ligação
                actPerfilCliente.this.app.ut.Discar(actPerfilCliente.this.dtCliente.Rows.get(0).AsString("TEL_CELULAR"));
            }
        });

        findViewById(R.id.layPerfilClientellveiculos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verifico se o clique não foi duplo
                if (!actPerfilCliente.this.app.ValidClick("llveiculos")) return;

                // Pego a linha atual
                ERPDataTable.ERPDataRow row = actPerfilCliente.this.dtCliente.Rows.get(0);
                // Vehicles, schedules, workshop history and accounts all depend on the DMS
                // customer ID. Without it, a warning is shown and nothing opens.
                if (row.IsNull("ID_CLIENTE_DMS")) {
                    actPerfilCliente.this.app.ut.MensagemAviso("Cliente sem cadastro no DMS.");
                    return;
                }


                // Abro a tela de veiculos
                Intent i = new Intent(actPerfilCliente.this.app.ctx, actVeiculo.class);
                i.putExtra("ID_EMPRESA_GRUPO", row.AsInteger("ID_EMPRESA_GRUPO"));
                i.putExtra("ID_CLIENTE_DMS", row.AsLong("ID_CLIENTE_DMS"));
                i.putExtra("TIPO_MODULO", actPerfilCliente.this.app.Modulo.ordinal());
                actPerfilCliente.this.startActivityForResult(i, 1004);
            }
        });

        findViewById(R.id.layPerfilClientellagendamentos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Valido o clique duplo
                if (!actPerfilCliente.this.app.ValidClick("llagendamentos")) return;

                // Pego a linha atual
                ERPDataTable.ERPDataRow row = actPerfilCliente.this.dtCliente.Rows.get(0);
                if (row.IsNull("ID_CLIENTE_DMS")) {
                    actPerfilCliente.this.app.ut.MensagemAviso("Cliente sem cadastro no DMS.");
                    return;
                }

                // Abro a tela de agendamentos
                Intent i = new Intent(actPerfilCliente.this.app.ctx, actAgendamentos.class);
                i.putExtra("ID_EMPRESA_GRUPO", row.AsInteger("ID_EMPRESA_GRUPO"));
                i.putExtra("ID_CLIENTE_DMS", row.AsLong("ID_CLIENTE_DMS"));
                i.putExtra("TIPO_MODULO", actPerfilCliente.this.app.Modulo.ordinal());
                actPerfilCliente.this.startActivityForResult(i, 1004);
            }
        });

        findViewById(R.id.layPerfilClientellhistoricooficina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Valido o clique duplo
                if (!actPerfilCliente.this.app.ValidClick("llhistoricooficina")) return;

                // Pego a linha atual
                ERPDataTable.ERPDataRow row = actPerfilCliente.this.dtCliente.Rows.get(0);
                if (row.IsNull("ID_CLIENTE_DMS")) {
                    actPerfilCliente.this.app.ut.MensagemAviso("Cliente sem cadastro no DMS.");
                    return;
                }

                // Abro a tela de historico de oficina
                Intent i = new Intent(actPerfilCliente.this.app.ctx, actHistoricoServico.class);
                i.putExtra("ID_CLIENTE_DMS", row.AsLong("ID_CLIENTE_DMS"));
                i.putExtra("TIPO_MODULO", actPerfilCliente.this.app.Modulo.ordinal());
                // Fixed situation filter passed to the service history screen.
                i.putExtra("TIPO_SITUACAO_OS", 2);
                actPerfilCliente.this.startActivityForResult(i, 1004);
            }
        });

        // The report runs on a worker thread. The result reaches the grid screen through the
        // application object, not the Intent, so setDataTable must happen before the grid activity
        // starts.
        findViewById(R.id.layPerfilClientelleventos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Valido o clique duplo
                if (!actPerfilCliente.this.app.ValidClick("lleventos")) return;

                // Empilho a tela de espera
                actPerfilCliente.this.progress.setVisibility(View.VISIBLE);

                // Coloco a parte pesada em uma thread para não travar a UI
                Thread threadPesada = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Pego a linha atual
                        ERPDataTable.ERPDataRow row = actPerfilCliente.this.dtCliente.get(0);

                        // Gero o relatório de eventos do cliente
                        ERPDataTable dt = new ERPDataTable(actPerfilCliente.this.app.ctx, actPerfilCliente.this.app.Modulo);
                        Geral.TRelatoriosItem[] listaRelatorios = new Geral.TRelatoriosItem[1];
                        Geral.TRelatoriosItem rel = new Geral.TRelatoriosItem();
                        rel.Codigo = 9;
                        rel.Parametros = new Geral.TParametro[1];
                        rel.Parametros[0] = new Geral.TParametro("ID_CLIENTE", row.AsString("ID"));
                        listaRelatorios[0] = rel;
                        actPerfilCliente.this.operacaook = actPerfilCliente.this.app.Relatorios(listaRelatorios, new ERPDataTable[] { dt });

                        // Passo o dataTable para a trela que irá processar
                        inicializacao app = (inicializacao) actPerfilCliente.this.app.ctx.getApplicationContext();
                        app.setAppAtivo(true);
                        // Whatever table was stored by an earlier report is replaced here, before
                        // the UI thread opens the grid.
                        app.setDataTable(dt);

                        // Agora que terminei o processamento demorado
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Se a tela está sendo chamada para ser fechada, eu deixo ele sair.
                                if (actPerfilCliente.this.app.ut.IsFinishing()) return;

                                // Desempilho a tela de espera
                                actPerfilCliente.this.progress.setVisibility(View.GONE);

                                // Verifico se a operação foi executada
                                if (!actPerfilCliente.this.operacaook) {
                                    // Se houve erro
                                    actPerfilCliente.this.app.ut.MensagemAviso(actPerfilCliente.this.app.getMensagemErro());
                                } else {
                                    // Abro a tela de grade
                                    Intent i = new Intent(actPerfilCliente.this.app.ctx, actGradeModelo1.class);
                                    i.putExtra("TITULO", "Linha do Tempo");
                                    actPerfilCliente.this.startActivityForResult(i, 1004);
                                }
                            }
                        });
                    }
                });

                // Disparo a thread pesada para execução separado
                threadPesada.start();
            }
        });

        // Same flow as the events report, but keyed by the customer's user ID instead of the
        // customer ID.
        findViewById(R.id.layPerfilClientellacessos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Valido o clique duplo
                if (!actPerfilCliente.this.app.ValidClick("llacessos")) return;

                // Empilho a tela de espera
                actPerfilCliente.this.progress.setVisibility(View.VISIBLE);

                // Coloco a parte pesada em uma thread para não travar a UI
                Thread threadPesada = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Pego a linha atual
                        ERPDataTable.ERPDataRow row = actPerfilCliente.this.dtCliente.get(0);

                        // Gero o relatório de acessos do usuário
                        ERPDataTable dt = new ERPDataTable(actPerfilCliente.this.app.ctx, actPerfilCliente.this.app.Modulo);
                        Geral.TRelatoriosItem[] listaRelatorios = new Geral.TRelatoriosItem[1];
                        Geral.TRelatoriosItem rel = new Geral.TRelatoriosItem();
                        rel.Codigo = 8;
                        rel.Parametros = new Geral.TParametro[1];
                        // This report is keyed by ID_USUARIO, while the events report uses the
                        // customer ID column.
                        rel.Parametros[0] = new Geral.TParametro("ID_USUARIO", row.AsString("ID_USUARIO"));
                        listaRelatorios[0] = rel;
                        actPerfilCliente.this.operacaook = actPerfilCliente.this.app.Relatorios(listaRelatorios, new ERPDataTable[] { dt });

                        // Passo o dataTable para a trela que irá processar
                        inicializacao app = (inicializacao) actPerfilCliente.this.app.ctx.getApplicationContext();
                        app.setAppAtivo(true);
                        app.setDataTable(dt);

                        // Agora que terminei o processamento demorado
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Se a tela está sendo chamada para ser fechada, eu deixo ele sair.
                                if (actPerfilCliente.this.app.ut.IsFinishing()) return;

                                // Desempilho a tela de espera
                                actPerfilCliente.this.progress.setVisibility(View.GONE);

                                // Verifico se a operação foi executada
                                if (!actPerfilCliente.this.operacaook) {
                                    // Se houve erro
                                    actPerfilCliente.this.app.ut.MensagemAviso(actPerfilCliente.this.app.getMensagemErro());
                                } else {
                                    // Abro a tela de grade
                                    Intent i = new Intent(actPerfilCliente.this.app.ctx, actGradeModelo1.class);
                                    i.putExtra("TITULO", "Lista de Acessos");
                                    actPerfilCliente.this.startActivityForResult(i, 1004);
                                }
                            }
                        });
                    }
                });

                // Disparo a thread pesada para execução separado
                threadPesada.start();
            }
        });

        findViewById(R.id.layPerfilClientellcontas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verifico se o clique não foi duplo
                if (!actPerfilCliente.this.app.ValidClick("llcontas")) return;

                // Pego a linha atual
                ERPDataTable.ERPDataRow row = actPerfilCliente.this.dtCliente.Rows.get(0);
                if (row.IsNull("ID_CLIENTE_DMS")) {
                    actPerfilCliente.this.app.ut.MensagemAviso("Cliente sem cadastro no DMS.");
                    return;
                }

                // Abro a tela
                Intent i = new Intent(actPerfilCliente.this.app.ctx, actContasConectadas.class);
                i.putExtra("ID", row.AsLong("ID_CLIENTE_DMS"));
                actPerfilCliente.this.startActivityForResult(i, 1004);
            }
        });

        // Opening lead history needs the function permission for the current user. The DMS ID is
        // not required here.
        findViewById(R.id.layPerfilClientellhistoricochat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verifico se o clique não foi duplo
                if (!actPerfilCliente.this.app.ValidClick("llhistoricochat")) return;

                // Verifico se a função está habilitada
                if (!actPerfilCliente.this.app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaHistoricoLead, false)) {
                    actPerfilCliente.this.app.ut.MensagemAviso("Histórico de leads não habilitado para o seu usuário.");
                    return;
                }

                // Pego a linha atual
                ERPDataTable.ERPDataRow row = actPerfilCliente.this.dtCliente.Rows.get(0);

                // Abro a tela de histórico de leads
                Intent i = new Intent(actPerfilCliente.this.app.ctx, actLeadsPrincipal.class);
                i.putExtra("ID_CLIENTE", row.AsLong("ID"));
                actPerfilCliente.this.startActivityForResult(i, 1004);
            }
        });

        findViewById(R.id.layPerfilClientebtnAtendimento).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verifico se o clique não foi duplo
                if (!actPerfilCliente.this.app.ValidClick("btnAtendimento")) return;

                // Pego a linha atual
                ERPDataTable.ERPDataRow row = actPerfilCliente.this.dtCliente.Rows.get(0);
                // When a service is already in progress, the user must confirm before a second one
                // is opened.
                if (row.AsInteger("QTD_LEADS_ANDAMENTO") > 0) {
                    // Coloco a mensagem na tela
                    TelaPergunta t = new TelaPergunta(actPerfilCliente.this.app, "O cliente já possui atendimento em andamento.\n\nDeseja iniciar nova conversa?");
                    t.btnOklistener = new Constantes.OnBtnOk() {
                        @Override
                        public void onSelected(Object sender, String idButton) {
                            // Abro a tela
                            actPerfilCliente.this.AbreNovoAtendimento();
                        }
                    };
                    t.Show();
                } else {
                    // Abro a tela
                    actPerfilCliente.this.AbreNovoAtendimento();
                }
            }
        });

        // Busca o parametro passado da tela anterior
        Bundle extras = getIntent().getExtras();
        // The caller must pass ID_CLIENTE as a long in the extras. Without extras, this line fails
        // before any loading starts.
        this.idCliente = extras.getLong("ID_CLIENTE");

        // Busco os dados na base
        this.BuscaDados();
    }

    /**
     * Starts a new service with the customer's ID, group and preferred company. It is called
     * either directly or after the user confirms the warning about an open service.
     */
    private void AbreNovoAtendimento() {
        // Pego a linha atual
        ERPDataTable.ERPDataRow row = this.dtCliente.Rows.get(0);

        // Abro a tela
        Intent i = new Intent(this.app.ctx, actNovoAtendimento.class);
        i.putExtra("TIPO_MODULO", this.app.Modulo.ordinal());
        i.putExtra("ID_CLIENTE", row.AsLong("ID"));
        i.putExtra("ID_EMPRESA_GRUPO", row.AsInteger("ID_EMPRESA_GRUPO"));
        i.putExtra("ID_EMPRESA_PREFERENCIA", row.AsInteger("ID_EMPRESA_PREFERENCIA"));
        this.startActivityForResult(i, 1004);
    }

    /**
     * Runs the last-service lookup off the main thread, then posts the counters back on the main
     * looper. It is called only after the main profile load succeeded.
     */
    private void BuscaDadosDMS(final long idClienteDMS) {
        // Crio o handler
        this.handlerDMS = new Handler(Looper.getMainLooper());

        // Crio a thread
        Thread threadDados = new Thread(new Runnable() {
            @Override
            public void run() {
                // Coloco a parte pesada em uma thread para não travar a UI
                actPerfilCliente.this.historico = actPerfilCliente.this.app.BuscaUltimoServico(idClienteDMS, true);

                // Atualiza as informações
                actPerfilCliente.this.handlerDMS.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Se a tela está sendo chamada para ser fechada, eu deixo ele sair.
                        if (actPerfilCliente.this.isFinishing()) return;

                        // Se houve erro
                        if (actPerfilCliente.this.historico.Erro) {
                            actPerfilCliente.this.app.ut.MensagemToast(actPerfilCliente.this.historico.MensagemErro, false);

                        } else {
                            // Mostro os labels
                            actPerfilCliente.this.lblQtdAgendamentos.setVisibility(View.VISIBLE);
                            actPerfilCliente.this.lblQtdVeiculos.setVisibility(View.VISIBLE);
                            actPerfilCliente.this.lblQtdContas.setVisibility(View.VISIBLE);
                            actPerfilCliente.this.lblQtdOs.setVisibility(View.VISIBLE);

                            // Coloco as contagens nos labels
                            actPerfilCliente.this.lblQtdAgendamentos.setText(actPerfilCliente.this.app.ut.FormatThousandSeparator(actPerfilCliente.this.historico.QuantidadeAgendamentos));
                            actPerfilCliente.this.lblQtdVeiculos.setText(actPerfilCliente.this.app.ut.FormatThousandSeparator(actPerfilCliente.this.historico.QuantidadeVeiculos));
                            // The service-order badge adds finished and in-progress orders. For
                            // example, 10 plus 2 shows 12.
                            actPerfilCliente.this.lblQtdOs.setText(actPerfilCliente.this.app.ut.FormatThousandSeparator(actPerfilCliente.this.historico.QuantidadeOs + actPerfilCliente.this.historico.QuantidadeOsAndamento));
                            actPerfilCliente.this.lblQtdContas.setText(actPerfilCliente.this.app.ut.FormatThousandSeparator(actPerfilCliente.this.historico.QuantidadeContas));
                        }

                    }
                });
            }
        });

        // Disparo a thread pesada para execução separado
        threadDados.start();
    }

    private void BuscaDados() {
        // Desativo os labels
        this.lblQtdAgendamentos.setVisibility(View.GONE);
        this.lblQtdVeiculos.setVisibility(View.GONE);
        this.lblQtdContas.setVisibility(View.GONE);
        this.lblQtdOs.setVisibility(View.GONE);
        this.lblQtdLeads.setVisibility(View.GONE);
        this.lblQtdLinhaTempo.setVisibility(View.GONE);
        this.lblQtdAcessos.setVisibility(View.GONE);

        // Empilho a tela de pregress
        this.progress.setVisibility(View.VISIBLE);

        // Prepara o dat atable
        this.operacaook = false;
        this.dtCliente = new ERPDataTable(this.app.ctx, this.app.Modulo);

        // Crio o handler
        this.handlerDados = new Handler(Looper.getMainLooper());

        // Crio a thread de processamento
        Thread threadDados = new Thread(new Runnable() {
            @Override
            public void run() {
                // Coloco a parte pesada em uma thread para não travar a UI
                actPerfilCliente.this.dtCliente = new ERPDataTable(actPerfilCliente.this.app.ctx, Geral.TModuloApp.Geral);
                Geral.TRelatoriosItem[] listaRelatorios = new Geral.TRelatoriosItem[1];
                Geral.TRelatoriosItem rel = new Geral.TRelatoriosItem();
                rel.Codigo = 11;
                rel.Parametros = new Geral.TParametro[1];
                rel.Parametros[0] = new Geral.TParametro("ID_CLIENTE", idCliente + "");
                listaRelatorios[0] = rel;
                actPerfilCliente.this.operacaook = actPerfilCliente.this.app.Relatorios(listaRelatorios, new ERPDataTable[] { dtCliente });

                // Preenche a informação na tabela
                actPerfilCliente.this.handlerDados.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Se a tela está sendo chamada para ser fechada, eu deixo ele sair.
                        if (actPerfilCliente.this.isFinishing()) return;

                        // Desempilho a tela de progress
                        actPerfilCliente.this.progress.setVisibility(View.GONE);

                        // Se tiver dado, eu preencho. Se não, mostro uma mensagem
                        if (!actPerfilCliente.this.operacaook) {
                            // Se houver erro, mostro a msg e saio
                            actPerfilCliente.this.finish();
                            actPerfilCliente.this.app.ut.MensagemAviso(actPerfilCliente.this.app.getMensagemErro());
                        } else if (actPerfilCliente.this.dtCliente.Count() == 0) {
                            // Fecho a tela
                            actPerfilCliente.this.finish();

                            // Se não veio dados, mostro a mensagem
                            actPerfilCliente.this.app.ut.MensagemAviso("Cadastro não localizado.");
                        } else {
                            // Pego a linha atual
                            ERPDataTable.ERPDataRow row = actPerfilCliente.this.dtCliente.Rows.get(0);

                            // Preenche os labels
                            actPerfilCliente.this.lblLinha1.setText(actPerfilCliente.this.app.ut.PrimeiraLetraPalavraMaiuscula(row.AsString("NOME")));
                            actPerfilCliente.this.lblLinha2.setText(actPerfilCliente.this.app.ut.PrimeiraLetraPalavraMaiuscula(row.AsString("NOME_EMPRESA")));
                            actPerfilCliente.this.lblLinha3.setText(row.AsString("DES_CATEGORIA"));

                            // CPF - Se não estiver preenchido, eu coloco um sem informação para facilitar
                            String texto = row.AsString("CPF_CNPJ");
                            if (Utils.StringEmpty(texto)) texto = "Não informado";
                            actPerfilCliente.this.lblCPF.setText(texto);

                            actPerfilCliente.this.lblEmail.setText(row.AsString("E_MAIL"));

                            // Celular - Se não estiver preenchido, eu coloco um sem informação para facilitar
                            texto = row.AsString("TEL_CELULAR");
                            if (Utils.StringEmpty(texto))
                                actPerfilCliente.this.lblCelular.setText("Não informado");
                            else
                                actPerfilCliente.this.lblCelular.setText(texto);

                            // Data de cadastro
                            actPerfilCliente.this.lblDataCadastro.setText(actPerfilCliente.this.app.ut.dateToString(row.AsDateTime("DTA_CADASTRO"), "dd/MM/yyyy"));

                            // Último login
                            actPerfilCliente.this.lblUltimoAcesso.setText(actPerfilCliente.this.app.ut.dateToString(row.AsDateTime("DTA_ULTIMO_LOGIN"), "dd/MM/yyyy HH:mm:ss"));

                            // Data de nascimento - Se não estiver preenchido, eu coloco um sem informação para facilitar
                            if (!row.IsNull("DTA_NASCIMENTO"))
                                actPerfilCliente.this.lblDataNascimento.setText(actPerfilCliente.this.app.ut.dateToString(row.AsDate("DTA_NASCIMENTO"), "dd/MM/yyyy") + " - " + actPerfilCliente.this.app.ut.AnosEntreDatas(row.AsDate("DTA_NASCIMENTO"), actPerfilCliente.this.app.ut.DataAtual()) + " anos");
                            else
                                actPerfilCliente.this.lblDataNascimento.setText("Não informado");

                            // DMS
                            texto = row.AsString("ID_CLIENTE_DMS");
                            if (Utils.StringEmpty(texto)) texto = "Sem cadastro";
                            actPerfilCliente.this.lblCodigoDMS.setText(texto);

                            // Versão
                            actPerfilCliente.this.lblVersao.setText(row.AsString("CODIGO_VERSAO_APP"));

                            // ID do cliente
                            texto = ("" + actPerfilCliente.this.idCliente).replace(".0", "");
                            actPerfilCliente.this.lblIdCliente.setText(texto);

                            // Linha do tempo
                            actPerfilCliente.this.lblQtdLinhaTempo.setVisibility(View.VISIBLE);
                            actPerfilCliente.this.lblQtdLinhaTempo.setText(row.AsIntegerThousandSeparator("QTD_EVENTOS"));

                            // Acessos
                            actPerfilCliente.this.lblQtdAcessos.setVisibility(View.VISIBLE);
                            actPerfilCliente.this.lblQtdAcessos.setText(row.AsIntegerThousandSeparator("QTD_ACESSOS"));

                            // Atendimentos
                            actPerfilCliente.this.lblQtdLeads.setVisibility(View.VISIBLE);
                            // Shown as "in progress/total". For example, 2 open out of 15 displays
                            // as "2/15", formatted with thousand separators.
                            actPerfilCliente.this.lblQtdLeads.setText(row.AsIntegerThousandSeparator("QTD_LEADS_ANDAMENTO") + "/" + row.AsIntegerThousandSeparator("QTD_LEADS"));
                            // Any lead in progress turns the badge red with white text. Otherwise
                            // it is white with dark text. Both branches set both colours, so a
                            // reload after the last lead closes clears the red.
                            if (row.AsInteger("QTD_LEADS_ANDAMENTO") > 0) {
                                actPerfilCliente.this.lblQtdLeads.setBackgroundColor(ContextCompat.getColor(actPerfilCliente.this.app.ctx, R.color.red01));
                                actPerfilCliente.this.lblQtdLeads.setTextColor(ContextCompat.getColor(actPerfilCliente.this.app.ctx, R.color.colorWhite));
                            } else {
                                actPerfilCliente.this.lblQtdLeads.setBackgroundColor(ContextCompat.getColor(actPerfilCliente.this.app.ctx, R.color.colorWhite));
                                actPerfilCliente.this.lblQtdLeads.setTextColor(ContextCompat.getColor(actPerfilCliente.this.app.ctx, R.color.colorPrimaryDark));
                            }

                            // Se existe integração com DMS
                            if (actPerfilCliente.this.app.Configuracoes.IntegracaoExterna) {
                                // Busco as informações do DMS
                                actPerfilCliente.this.BuscaDadosDMS(row.AsLong("ID_CLIENTE_DMS"));
                            }

                            // Desinstalou
                            if (row.AsBoolean("DESINSTALOU"))
                                actPerfilCliente.this.slExcluido.setVisibility(View.VISIBLE);
                            else
                                actPerfilCliente.this.slExcluido.setVisibility(View.GONE);

                            // Se não houver imagem do cliente
                            if (row.IsNull("ARQUIVO_URL")) return;

                            // Capturo os dados e coloco na tela
                            actPerfilCliente.this.urlImagemPerfil = row.AsString("ARQUIVO_URL");

                            // Exibe a imagem com o Glide
                            RequestOptions requestOptions = new RequestOptions().centerCrop().override(300, 300);
                            Glide.with(actPerfilCliente.this.app.ctx)
                                    .load(actPerfilCliente.this.urlImagemPerfil)
                                    .thumbnail((RequestBuilder) ((RequestBuilder) Glide.with(actPerfilCliente.this.app.ctx).load(Integer.valueOf(R.drawable.loading)).override(300, 300)).centerCrop())
                                    .apply(requestOptions)
                                    .into(actPerfilCliente.this.imgPerfil);
                        }

                    }
                });
            }
        });

        // Disparo a thread para execução separado
        threadDados.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Se estou na cração da tela
        if (this.criandoTela) {
            // Indico que a tela já foi criada
            this.criandoTela = false;
            return;
        }

        // Busco os dados novamente
        this.BuscaDados();
    }
}
