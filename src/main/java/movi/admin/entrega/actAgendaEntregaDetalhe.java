/*
 * Shows one vehicle delivery appointment, chosen by the "ID" and "ID_EMPRESA" extras, and lets the
 * user move each delivery step forward: scheduling, time confirmation, finance, paperwork and
 * plate, accessories, connected software, review, insurance, washing, attention flag, location,
 * photos and the final hand-over. BuscaDados loads the record on a worker thread into resultado,
 * and AlimentaDados renders every status from resultado.Itens[0]. Each button checks permissions
 * and delivery state, opens an actAgendaEntregaMov confirmation and, on confirm, calls
 * atualizaAgendaEntrega. That method replaces Itens[0] with the updated item it gets back, renders
 * again and broadcasts a list refresh. Scheduling runs through several screens that report back by
 * broadcasts named with the app signature plus a suffix: date picker, day grid, consultant picker,
 * then time slot.
 */
package movi.admin.entrega;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import movi.admin.R;
import movi.admin.estoque.actCadastroVeiculo;
import movi.admin.gerencial.actPerfilCliente;
import movi.admin.gerencial.actSelecaoUsuario;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.agenda.SelecaoData;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.bdutils.RowValues;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.inicializacao;
import movi.componentes.mascaras.MascaraPlaca;
import movi.componentes.objetos.ImageSlider;
import movi.componentes.objetos.ImportaImagem;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;
import movi.componentes.objetos.actProgress;
import movi.componentes.objetos.actSelRegistro;
import movi.componentes.objetos.cxGridForm;
import movi.componentes.oficina.actFichaSeguimento;
import movi.componentes.telas.TelaPergunta;

/**
 * Every handler reads resultado.Itens[0], so the screen relies on BuscaDados having filled
 * resultado with at least one item before any tap. Until AlimentaDados first runs, content stays
 * at alpha 0, which keeps the data area invisible while the empty views are in place.
 */
public class actAgendaEntregaDetalhe extends ExtendedActivity {


    /**
     * Built first in onCreate with the general module; every later step goes through it for
     * permissions, server calls, the context app.ctx and the app.ut helper.
     */
    private Aplicacao app;
    /**
     * Appointment key read from the "ID" extra. It is passed to BuscaAgendaEntrega on every load,
     * given to RemoveNotificacao as text, and compared with the long "data" extra of the
     * ATUALIZA_AGENDA_ENTREGA broadcast.
     */
    private long idAgendamento;
    /**
     * Company key from the "ID_EMPRESA" extra, sent with idAgendamento on every load.
     * agendarClicked2 declares a local with the same name that hides this field inside that
     * method.
     */
    private int idEmpresa;

    private TextView Id;
    private TextView DescricaoModelo;
    private TextView Chassi;
    private TextView AnoFabModelo;
    private TextView NovoUsado;
    private TextView DesLocalizacao;
    private TextView DataInclusao;
    private TextView DescCor;
    private TextView Placa;
    private TextView Renavam;
    private TextView lblEmpRev;

    private RelativeLayout gridParent;

    private TextView lblSemMovimento;
    private LinearLayout slMovItens;

    private TextView Veiculo;
    private TextView Proposta;
    private TextView Modelo;
    private TextView TipoVenda;
    private TextView DataVendaVeiculo;
    private TextView Status;
    private TextView DataPrevisaoAuto;
    private TextView DataEntregaPrevistaOriginal;
    private TextView QtdDias;
    private TextView SituacaoProposta;

    private TextView lblPagtoAcessorios;
    private TextView lblStatusPronto;
    private TextView lblObservacaoLavagem;

    private TextView DataEntregaPrevista;
    private TextView Observacao;
    private TextView DataEntregaReal;
    private TextView Contato;
    private TextView Combustivel;

    private TextView NomeUsuarioEntrega;
    private TextView NomeCLiente;
    private TextView CodigoCliente;
    private TextView DataEmissaoProposta;
    private TextView NomeVendedor;
    private TextView lblEmpresaEntrega;
    private TextView lblNomeDepartamento;

    /**
     * Status captions, each paired with one of the images below. AlimentaDados sets their text and
     * picks one of the COR_ colours for each on every render.
     */
    private TextView lblStatusEntrega;
    private TextView lblStatusFinanceiro;
    private TextView lblStatusDataEntregaPrevista;
    private TextView lblStatusEmplacamento;
    private TextView lblStatusFatura;
    private TextView lblStatusLavagem;
    private TextView lblStatusRevisao;
    private TextView lblStatusSoftware;
    private TextView lblStatusSeguro;
    private TextView lblStatusAcessorios;
    private TextView lblStatusAtencao;
    private TextView lblAvaliacaoCliente;

    private TextView lblCancelada;
    private TextView lblCancelada2;
    private TextView lblComAvalias;

    private LinearLayout slObservacaoLavagem;


    private ImageView imgStatusEntrega;
    private ImageView imgStatusFinanceiro;
    private ImageView imgStatusAplicativo;
    private ImageView imgStatusEmplacamento;
    private ImageView imgStatusFatura;
    private ImageView imgStatusAgendamento;
    private ImageView imgStatusLavagem;
    private ImageView imgStatusRevisao;
    private ImageView imgStatusSoftware;
    private ImageView imgStatusPronto;
    private ImageView imgAcessorios;
    private ImageView imgPagtoAcessorios;
    private ImageView imgStatusAcessorios;
    private ImageView imgStatusSeguro;
    private ImageView imgSituacaoVeiculo;
    private ImageView imgEntrega;
    private ImageView imgDocumento;
    private ImageView imgUsuarioEntrega;
    private ImageView imgPerfil;

    /**
     * Visible only while the item has a DataEntregaPrevista. AlimentaDados hides it at the start
     * of each render and shows it again only inside the scheduled branch.
     */
    private Button btnExcluirAgendamento;


    private LinearLayout llWhats;
    private LinearLayout llDiscar;
    private LinearLayout slContato;
    private LinearLayout btnDocumento;
    private LinearLayout slCancelada;
    private LinearLayout slAcessorios;
    private LinearLayout slMovimentacoes;
    private LinearLayout slPagamentoAcessorios;
    private LinearLayout slAvaliacao;

    /**
     * Overlay panels for the shared observation editor and for the plate and renavam editor. Both
     * start GONE in onCreate, are shown by their entry points and are hidden again by the save,
     * cancel or background taps.
     */
    private RelativeLayout opcoesObservacao;
    private RelativeLayout opcoesPlaca;

    private EditText edtObservacao;
    private EditText edtPlaca;
    private EditText edtRenavam;

    private RatingBar rating;

    private RelativeLayout gridMain;

    private LinearLayout btnSoftware;
    private LinearLayout btnRevisao;
    private LinearLayout btnAcessorios;
    private LinearLayout btnSeguro;

    /**
     * progress is the busy overlay shown around each worker-thread call. content is set to alpha 0
     * in onCreate and back to 1 only at the very end of AlimentaDados.
     */
    private View progress;
    private View content;

    /**
     * Set by the two observation entry points just before the shared editor opens. GravaObservacao
     * reads it to choose which update to send; any other value sends nothing.
     */
    private int origemObservacao = 0; // 1 = detalhe :: 4 = lavagem
    /**
     * False until the first load that returns items. BuscaDados only flips it on that load, and
     * each later load with items sends the actListaEntregaRefresh broadcast, so opening the screen
     * does not refresh the list but reloads do.
     */
    private boolean refreshLista = false;
    /**
     * Step name from the latest long press. The confirm listener built in HandleLongPressed reads
     * this field when the user confirms, not a copy taken at press time.
     */
    private String ultimoComando;


    /**
     * Main-looper handler created again on each BuscaDados call to post the load result back to
     * the UI thread.
     */
    private Handler handler;
    /**
     * Re-entry guard for BuscaDados. It is set before the worker starts and cleared in the posted
     * callback, so a refresh, resume or broadcast that arrives during a load is ignored.
     */
    private boolean buscando = false;

    /**
     * Last loaded result; Itens[0] is the appointment on screen. atualizaAgendaEntrega overwrites
     * Itens[0] in place with the updated item instead of loading again.
     */
    private Geral.TBuscaAgendaEntregaResultado resultado;
    /**
     * Time slots from BuscaHorarioEntrega. mMessageHorarioSel indexes Horarios with the position
     * returned by the selector screen, so the array must not change between the two steps.
     */
    private Geral.TBuscaHorarioEntregaResultado resultadoData;

    /**
     * Success flag written by the worker threads of BuscaLocalizacao and AtualizaPlaca and read in
     * their posted callbacks. Each of them resets it to false before starting.
     */
    private boolean operacaook = false;

    /**
     * The one confirmation dialog field. Each step assigns a new actAgendaEntregaMov and its
     * listener, replacing whatever was there before.
     */
    private actAgendaEntregaMov telaMov;

    // Agendar modificação
    private enum TOpcao {
        Agendar,
        Excluir
    }
    /**
     * Tells SelecionaMotivo what to do once a reason is picked. Agendar goes on to the date
     * picker; Excluir sends the deletion update at once.
     */
    private TOpcao opcao;


    // Data selecionada
    private SelecaoData selData;
    /**
     * Day picked in SelecaoData, parsed with dd/MM/yyyy. It is the filter for the day grid, the
     * date for the slot query and the date half of the final date-time.
     */
    private Date dataSelecionada;
    /**
     * Full appointment date-time: dataSelecionada formatted as dd/MM/yyyy plus the chosen slot,
     * parsed with dd/MM/yyyy HH:mm and then sent as DataEntregaPrevista.
     */
    private Date dataHoraSelecionada;
    /**
     * Reasons loaded from the local GER_MOTIVO table. The selector returns a row index into this
     * table.
     */
    private ERPDataTable dtMotivos;
    /**
     * ID of the chosen reason. It is reset to 0 before each schedule or delete flow, and
     * atualizaAgendaEntrega forwards it only for exclusion or date updates, sending 0 for every
     * other step.
     */
    private int motividoSelecionado = 0;
    /**
     * Location options filled by BuscaDadosAuxiliares. The picker's returned position indexes
     * these rows.
     */
    private ERPDataTable dtLocalizacoes;

    /**
     * Suffix handed to actSelRegistro as BROADCAST_NAME. mMessageHorarioSel is registered on the
     * app signature followed by this same suffix.
     */
    private static final String BROADCAST_SELECAO = "selregistrodata";
    /**
     * Company and branch returned by SelecaoData. They are used to look up idEmpresaSelecionada
     * and are sent as EmpresaEntrega and RevendaEntrega with the new schedule.
     */
    private int empresaSelecionada = 0;
    private int revendaSelecionada = 0;
    /**
     * ID_ARQUIVO of the GER_EMPRESA row that matches the two fields above. MostraAgendamentosDia
     * sets it on its worker thread, and handleDatasOk later passes it to the consultant picker.
     */
    private int idEmpresaSelecionada = 0;

    /**
     * Suffix for the day grid's reply, received by mMessageVisualizadatas.
     */
    private static final String BROADCAST_VISUALIZA_DATAS = "agendaentregadetalhevisualizadatas";
    /**
     * Suffix for the consultant picker's reply, received by mMessageUsuario.
     */
    private static final String BROADCAST_USUARIO = "agendaentregadetalheusuario";

    /**
     * Consultant chosen in actSelecaoUsuario, taken from CODIGO_DMS, EMPRESA_DMS and REVENDA_DMS.
     * BuscarHorario queries slots for this user, and UsuarioSel is sent as the appointment's user.
     */
    private int UsuarioSel;
    private int EmpresaSel;
    private int RevendaSel;

    /**
     * True while atualizaAgendaEntrega is running. The header refresh button does nothing while it
     * is set.
     */
    private boolean atualizando = false;

    /**
     * Result written by the update worker and read by its posted callback. On success its
     * ItemAtualizado replaces resultado.Itens[0].
     */
    private Geral.TAtualizaAgendaEntregaResultado tempAtualiza;

    /**
     * Text colours by state, as AlimentaDados applies them: COR_OK for done, COR_NA for not
     * applicable, COR_NOK for pending and COR_AGE for scheduled or in progress.
     */
    private static final String COR_OK = "#a5e1bd";
    private static final String COR_NA = "#ffffff";
    private static final String COR_NOK = "#fdf058";
    private static final String COR_AGE = "#00deff";

    /**
     * Image column of VEI_AGENDA_ENTREGA that the next upload targets. It must be set before
     * IniciaProcessoImagem, which reads it when building ImportaImagem and again in the upload
     * callback.
     */
    private Geral.TEnviaArquivoColuna colunaArquivo;
    /**
     * Lets the first onResume skip BuscaDados, because onCreate has already started a load; every
     * later resume loads again.
     */
    private boolean criandoTela = true;

    /**
     * Main-looper handlers, one per operation, each created right before its worker thread starts.
     */
    private Handler handlerAtualizaEntrega;
    private Handler handlerPlaca;
    private Handler handlerLocalizacao;
    private Handler handlerHorario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_agenda_entrega_detalhe);

        // Created before the header panel and every listener below, since all of them go through
        // app.
        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        // Header panel: closing finishes the activity, and the settings button is reused as a
        // refresh button with the ic_update_2 icon.
        PanelTopo painel = new PanelTopo(this, "Dados da Entrega", app);
        painel.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String mode) {
                finish();
            }
        };
        painel.btnSettings.setVisibility(View.VISIBLE);
        painel.imgSettings.setImageResource(R.drawable.ic_update_2);
        painel.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ValidClick with a key per button filters repeated taps. The refresh is also
                // skipped during an update, so it cannot race the update's own render.
                if (!app.ValidClick("btnsettings")) return;
                if (atualizando) return;
                app.ut.ToqueFeedback();
                BuscaDados();
            }
        });


        // The extras are required. getExtras() returns null when none were supplied, and getLong
        // would then throw; a missing "ID" inside a present bundle reads as 0.
        Bundle bundle = getIntent().getExtras();
        idAgendamento = bundle.getLong("ID");
        idEmpresa = bundle.getInt("ID_EMPRESA");

        // The receivers for the scheduling chain live from onCreate to onDestroy, so they still
        // fire while the picker screens are in front. RECEIVER_NOT_EXPORTED accepts only
        // broadcasts from this app.
        ContextCompat.registerReceiver(this, mMessageUsuario, new IntentFilter(Aplicacao.getAppSignature(this) + BROADCAST_USUARIO), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mMessageVisualizadatas, new IntentFilter(Aplicacao.getAppSignature(this) + BROADCAST_VISUALIZA_DATAS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mMessageHorarioSel, new IntentFilter(Aplicacao.getAppSignature(this) + BROADCAST_SELECAO), ContextCompat.RECEIVER_NOT_EXPORTED);


        // A client who uses the app (IdCliente > 0) opens the client profile, if permitted.
        // Otherwise the tap shows or hides the call and message row, which needs a mobile number
        // on the record.
        findViewById(R.id.layAgendaEntregaDetalhepnlCliente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];
                if (item.IdCliente > 0) {

                    if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaPerfilCliente, false)) {
                        app.ut.MensagemAviso("Função para visualizar perfil do cliente não liberada.\n" +
                                "- Código Admin: 82");
                        return;
                    }

                    // Request code 1004 is shared with the vehicle file and vehicle registration
                    // screens. onActivityResult only delegates to super; the reload after
                    // returning comes from onResume.
                    Intent intent = new Intent(app.ctx, actPerfilCliente.class);
                    intent.putExtra("ID_CLIENTE", item.IdCliente);
                    ((Activity) app.ctx).startActivityForResult(intent, 1004);

                } else {

                    if (!Utils.StringEmpty(item.Celular)) {
                        if (slContato.getVisibility() == View.GONE) {
                            slContato.setVisibility(View.VISIBLE);
                        } else {
                            slContato.setVisibility(View.GONE);
                        }
                    } else {
                        app.ut.MensagemAviso("Cliente não cadastrado no aplicativo e celular não cadastrado no DMS.");
                    }
                }

            }
        });


        // All view lookups must finish before BuscaDados runs at the end of onCreate, because
        // AlimentaDados writes to each of these fields.
        lblObservacaoLavagem = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblObservacaoLavagem);

        imgPerfil = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgPerfil);

        NomeCLiente = (TextView) findViewById(R.id.layAgendaEntregaDetalheNomeCliente);
        NomeVendedor = (TextView) findViewById(R.id.layAgendaEntregaDetalheNomeVendedor);
        SituacaoProposta = (TextView) findViewById(R.id.layAgendaEntregaDetalheSituacaoProposta);
        DescricaoModelo = (TextView) findViewById(R.id.layAgendaEntregaDetalheDescricaoModelo);
        Chassi = (TextView) findViewById(R.id.layAgendaEntregaDetalheChassi);
        AnoFabModelo = (TextView) findViewById(R.id.layAgendaEntregaDetalheAnoFabModelo);
        NovoUsado = (TextView) findViewById(R.id.layAgendaEntregaDetalheNovoUsado);
        DescCor = (TextView) findViewById(R.id.layAgendaEntregaDetalheDescCor);
        Placa = (TextView) findViewById(R.id.layAgendaEntregaDetalhePlaca);
        Veiculo = (TextView) findViewById(R.id.layAgendaEntregaDetalheVeiculo);
        Proposta = (TextView) findViewById(R.id.layAgendaEntregaDetalheProposta);
        DataEmissaoProposta = (TextView) findViewById(R.id.layAgendaEntregaDetalheDataEmissaoProposta);
        DataVendaVeiculo = (TextView) findViewById(R.id.layAgendaEntregaDetalheDataVendaVeiculo);
        DataEntregaPrevista = (TextView) findViewById(R.id.layAgendaEntregaDetalheDataEntregaPrevista);
        Observacao = (TextView) findViewById(R.id.layAgendaEntregaDetalheObservacao);
        DataEntregaReal = (TextView) findViewById(R.id.layAgendaEntregaDetalheDataEntregaReal);
        NomeUsuarioEntrega = (TextView) findViewById(R.id.layAgendaEntregaDetalheNomeUsuarioEntrega);
        content = findViewById(R.id.layAgendaEntregaDetalhecontent);
        lblEmpresaEntrega = (TextView) findViewById(R.id.lblEmpresaEntrega);
        Modelo = (TextView) findViewById(R.id.layAgendaEntregaDetalheModelo);

        TipoVenda = (TextView) findViewById(R.id.layAgendaEntregaDetalheTipoVenda);

        lblStatusFinanceiro = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusFinanceiro);

        Status = (TextView) findViewById(R.id.layAgendaEntregaDetalheStatus);
        Id = (TextView) findViewById(R.id.layAgendaEntregaDetalheId);
        DataPrevisaoAuto = (TextView) findViewById(R.id.layAgendaEntregaDetalheDataPrevisaoAuto);
        lblCancelada = (TextView) findViewById(R.id.lblCancelada);
        lblCancelada2 = (TextView) findViewById(R.id.lblCancelada2);
        DataEntregaPrevistaOriginal = (TextView) findViewById(R.id.layAgendaEntregaDetalheDataEntregaPrevistaOriginal);
        QtdDias = (TextView) findViewById(R.id.layAgendaEntregaDetalheQtdDias);
        DesLocalizacao = (TextView) findViewById(R.id.layAgendaEntregaDetalheDesLocalizacao);
        DataInclusao = (TextView) findViewById(R.id.layAgendaEntregaDetalheDataInclusao);
        Contato = (TextView) findViewById(R.id.layAgendaEntregaDetalheContato);
        CodigoCliente = (TextView) findViewById(R.id.layAgendaEntregaDetalheCodigoCliente);
        imgUsuarioEntrega = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgUsuarioEntrega);
        Combustivel = (TextView) findViewById(R.id.layAgendaEntregaDetalheCombustivel);
        slContato = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalheslContato);

        llWhats = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalhellWhats);
        llDiscar = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalhellLigar);

        lblNomeDepartamento = (TextView) findViewById(R.id.lblNomeDepartamento);

        imgStatusAgendamento = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusAgendamento);
        imgStatusAplicativo = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusAplicativo);
        imgStatusEmplacamento = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusEmplacamento);
        imgStatusEntrega = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusEntrega);
        imgStatusFinanceiro = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusFinanceiro);

        lblStatusEmplacamento = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusEmplacamento);
        lblStatusDataEntregaPrevista = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusDataEntregaPrevista);
        lblStatusEntrega = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusEntrega);

        lblStatusFatura = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusFatura);
        imgStatusFatura = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusFatura);

        imgStatusPronto = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusPronto);
        lblStatusPronto = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusPronto);

        btnExcluirAgendamento = (Button) findViewById(R.id.layAgendaEntregaDetalhebtnExcluirAgenda);

        imgStatusRevisao = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusRevisao);
        lblStatusRevisao = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusRevisao);

        imgStatusSoftware = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusSoftware);
        lblStatusSoftware = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusSoftware);
        imgStatusAcessorios = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusAcessorios);
        lblStatusAcessorios = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusAcessorios);
        imgStatusSeguro = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusSeguro);
        lblStatusSeguro = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusSeguro);

        imgAcessorios = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgAcessorios);

        slAcessorios = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalheslAcessorios);

        slPagamentoAcessorios = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalheslPagamentoAcessorios);
        // Stays hidden until AlimentaDados decides from StatusAcessoriosPagto.
        slPagamentoAcessorios.setVisibility(View.GONE);
        imgPagtoAcessorios = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgPagtoAcessorios);
        lblPagtoAcessorios = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblPagtoAcessorios);

        imgSituacaoVeiculo = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgSituacaoVeiculo);
        lblStatusAtencao = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblSituacaoVeiculo);
        imgStatusLavagem = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgStatusLavagem);
        lblStatusLavagem = (TextView) findViewById(R.id.layAgendaEntregaDetalhelblStatusLavagem);
        edtObservacao = (EditText) findViewById(R.id.layAgendaEntregaDetalheedtObservacao);
        Renavam = (TextView) findViewById(R.id.layAgendaEntregaDetalheRenavam);
        lblComAvalias = (TextView) findViewById(R.id.lblComAvalias);
        gridMain = (RelativeLayout) findViewById(R.id.gridMain);
        edtPlaca = (EditText) findViewById(R.id.layAgendaEntregaDetalheedtPlaca);
        edtRenavam = (EditText) findViewById(R.id.layAgendaEntregaDetalheedtRenavam);
        lblAvaliacaoCliente = (TextView) findViewById(R.id.lblAvaliacaoCliente);
        slAvaliacao = (LinearLayout) findViewById(R.id.slAvaliacao);
        gridParent = (RelativeLayout) findViewById(R.id.gridParent);
        lblSemMovimento = (TextView) findViewById(R.id.lblSemMovimento);
        slMovimentacoes = (LinearLayout) findViewById(R.id.slMovItens);
        lblEmpRev = (TextView) findViewById(R.id.lblEmpRev);

        rating = (RatingBar) findViewById(R.id.rating);
        // RatingBar's progress drawable is a LayerDrawable. SRC_ATOP paints the colour only where
        // the layer already has pixels, so the star shape is kept.
        LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.parseColor("#fed029"), PorterDuff.Mode.SRC_ATOP); // for filled stars



        // The ###-#### pattern gives 8 characters with the hyphen. That is why the save handler
        // demands length 8 and AtualizaPlaca strips the hyphen before sending 7.
        TextWatcher maskPlaca = MascaraPlaca.create("###-####", edtPlaca, false);
        edtPlaca.addTextChangedListener(maskPlaca);

        slObservacaoLavagem = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalheslObservacaoLavagem);
        // The washing note has the same gate as washing itself: allowed before delivery, or after
        // it with FuncaoEditarDadosAposEntrega, and in both cases only with
        // FuncaoEditarLavagemEntrega.
        slObservacaoLavagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("observacaolavagem")) return;

                if (app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) || Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
                    if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarLavagemEntrega, false)) {
                        app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                        return;
                    }

                    // Marks the editor as holding the washing note, so GravaObservacao sends the
                    // text through the washing fields.
                    origemObservacao = 4;
                    opcoesObservacao.setVisibility(View.VISIBLE);
                    app.ut.ShowKeyboardFromView(edtObservacao);

                    edtObservacao.setText(resultado.Itens[0].ObservacaoLavagem);
                    // Puts the cursor after the prefilled text.
                    edtObservacao.setSelection(edtObservacao.length());

                } else {
                    app.ut.MensagemAviso("Veículo já entregue.");
                }

            }
        });

        // Hidden by default; AlimentaDados shows it only for a returned vehicle or a proposal with
        // situation "8".
        slCancelada = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalheslCancelada);
        slCancelada.setVisibility(View.GONE);

        opcoesObservacao = (RelativeLayout) findViewById(R.id.layAgendaEntregaDetalheopcoesObservacao);
        opcoesObservacao.setVisibility(View.GONE);
        opcoesPlaca = (RelativeLayout) findViewById(R.id.layAgendaEntregaDetalheOpcoesPlaca);
        opcoesPlaca.setVisibility(View.GONE);


        // Checks run in this order: plate not empty, exactly 8 characters (the full mask), renavam
        // not empty. Only then is the panel closed and the two-call update started.
        findViewById(R.id.layAgendaEntregaDetalhebtnAtualizarPlaca).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("atualizaplaca")) return;

                if (Utils.StringEmpty(edtPlaca.getText().toString().trim())) {
                    app.ut.MensagemAviso("Preencha a placa para continuar.");
                    return;
                }
                if (edtPlaca.getText().toString().trim().length() != 8) {
                    app.ut.MensagemAviso("Preencha a placa completa para continuar.");
                    return;
                }
                if (Utils.StringEmpty(edtRenavam.getText().toString().trim())) {
                    app.ut.MensagemAviso("Preencha o renavam para continuar.");
                    return;
                }

                EscondeOpcoesPlaca();
                AtualizaPlaca(edtPlaca.getText().toString().trim(), edtRenavam.getText().toString().trim());
            }
        });

        // Closes the plate panel without sending anything; the next open clears both fields again.
        findViewById(R.id.layAgendaEntregaDetalhebtnCancelaPlaca).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("cancelaplaca")) return;
                EscondeOpcoesPlaca();
            }
        });


        imgEntrega = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgEntrega);
        // Tapping the delivery photo uploads one when there is none and shows it when there is
        // one; see Handle_ImagemTapped.
        imgEntrega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("imgEntrega")) return;
                Handle_ImagemTapped();
            }
        });

        imgDocumento = (ImageView) findViewById(R.id.layAgendaEntregaDetalheimgDocumento);
        imgDocumento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("imgdocumento")) return;
                Handle_imagemDocTapped();
            }
        });

        // The three update buttons set colunaArquivo and always upload, even over an existing
        // photo. Tapping the image itself uploads only when no photo exists.
        findViewById(R.id.layAgendaEntregadetalhebtnAtualizaImagem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnAtualizaEntrega")) return;

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoIncluirEditarFotoEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                colunaArquivo = Geral.TEnviaArquivoColuna.ID_ARQUIVO_ENTREGA;
                IniciaProcessoImagem();
            }
        });

        // Document photos use the dispatcher permission, the same one that gates the documentation
        // step.
        findViewById(R.id.layAgendaEntregadetalhebtnAtualizaDocumento).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnatualizadocumento")) return;

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDespachanteEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                colunaArquivo = Geral.TEnviaArquivoColuna.ID_ARQUIVO_DOCUMENTO;
                IniciaProcessoImagem();
            }
        });


        // Accessory photos use the accessories permission. IniciaProcessoImagem adds the
        // after-delivery check for this column only, and a finished upload here also marks the
        // step as done.
        findViewById(R.id.layAgendaEntregadetalhebtnAtualizaAcessorios).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnAtualizaAcessorios")) return;

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarAcessoriosEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                colunaArquivo = Geral.TEnviaArquivoColuna.ID_ARQUIVO_ACESSORIOS;
                IniciaProcessoImagem();
            }
        });

        imgAcessorios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("imgAcessorios")) return;
                Handle_fotoAcessoriosTapped();
            }
        });

        // Both contact actions pass the record's Celular as it stands; the row is only offered
        // when Celular is not empty.
        llWhats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llwhats")) return;
                Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];
                app.ut.ChamarWhats(item.Celular, "");
            }
        });

        llDiscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("lldiscar")) return;
                Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];
                app.ut.Discar(item.Celular);
            }
        });


        findViewById(R.id.layAgendaEntregaDetalhebtnAgendamento).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnAgendamento")) return;
                AgendarEntrega();
            }
        });

        // Toggle: approved becomes pending and pending becomes approved. No status string is sent;
        // the change travels only in the movement type of the confirmed movimento.
        findViewById(R.id.layAgendaEntregaDetalhebtnFinanceiro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnfinanceiro")) return;
                // The usual after-delivery gate: with no DataEntregaReal it passes for everyone,
                // and after delivery only FuncaoEditarDadosAposEntrega lets the edit go on.
                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) && !Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
                    app.ut.MensagemAviso("Veículo já entregue.");
                    return;
                }
                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarFinanceiroEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                Geral.TTipoMovimentoEntrega tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;
                String mensagem = "";
                if (resultado.Itens[0].FinanceiroAprovado) {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_FINANCEIRO_NOK;
                    mensagem = "Marcar financeiro como pendente?";
                } else {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_FINANCEIRO_OK;
                    mensagem = "Confirma aprovação financeira?";
                }

                // actAgendaEntregaMov gets the movement type, the new/used flag, the prompt, the
                // initial text and the brand. onConfirmar hands back the movimento to send.
                telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
                telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                    @Override
                    public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                        atualizaAgendaEntrega("", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                    }
                };
                telaMov.Show();

            }
        });


        // Time confirmation needs a scheduled date and FuncaoConfirmarHorarioEntrega, and is a
        // toggle on ProntoEntrega.
        findViewById(R.id.layAgendaEntregaDetalhebtnPronto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnpronto")) return;

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) && !Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
                    app.ut.MensagemAviso("Veículo já entregue.");
                    return;
                }

                if (Utils.StringEmpty(resultado.Itens[0].DataEntregaPrevista)) {
                    app.ut.MensagemAviso("Agende a entrega antes de continuar.");
                    return;
                }

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoConfirmarHorarioEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                Geral.TTipoMovimentoEntrega tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;
                String mensagem = "";
                if (resultado.Itens[0].ProntoEntrega) {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_PRONTO_NOK;
                    mensagem = "Marcar o horário como previsto?";
                } else {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_PRONTO_OK;
                    mensagem = "Confirmou o horário de entrega com o cliente?";
                }
                telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
                telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                    @Override
                    public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                        // RetornoEntrega is "1" when the time is being confirmed and "0" when it
                        // goes back to only planned. AtualizaDMS is true for both.
                        String operacaoConfirmacao = "1";
                        if (movimento.Tipo == Geral.TTipoMovimentoEntrega.MOVENT_PRONTO_NOK) {
                            operacaoConfirmacao = "0";
                        }
                        atualizaAgendaEntrega("", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, operacaoConfirmacao, "", true, null, 0, 0);
                    }
                };
                telaMov.Show();

            }
        });

        // A tap on the dimmed background closes the editor without saving.
        findViewById(R.id.layAgendaEntregaDetalhepnlObservacaofundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("observacaofundo")) return;
                app.ut.HideKeyboardFromView(edtObservacao);
                opcoesObservacao.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.layAgendaEntregaDetalhepnlOpcoesPlacafundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("opcaoplaca")) return;
                EscondeOpcoesPlaca();
            }
        });

        findViewById(R.id.layAgendaEntregaDetalhebtnObservacao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("atualizaobservacao")) return;
                GravaObservacao();
            }
        });

        // The general observation can be edited only once a delivery date exists; with no
        // DataEntregaPrevista the tap returns with no message.
        findViewById(R.id.layAgendaEntregaDetalhellObservacao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llobservacao")) return;

                if (Utils.StringEmpty(resultado.Itens[0].DataEntregaPrevista)) {
                    return;
                }

                if (app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarObservacaoEntrega, false)) {
                    origemObservacao = 1;
                    opcoesObservacao.setVisibility(View.VISIBLE);
                    app.ut.ShowKeyboardFromView(edtObservacao);

                    edtObservacao.setText(resultado.Itens[0].Observacao);
                    edtObservacao.setSelection(edtObservacao.length());

                } else {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                }
            }
        });


        // Hand-over checks in order: not yet delivered, scheduled, time confirmed (ProntoEntrega),
        // then permission. Unlike the other steps, FuncaoEditarDadosAposEntrega does not override
        // the delivered check here.
        findViewById(R.id.layAgendaEntregaDetalhebtnConfirmarEntrega).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnconfirmarentrega")) return;

                if (!Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
                    app.ut.MensagemAviso("Veículo já entregue.");
                    return;
                }
                if (Utils.StringEmpty(resultado.Itens[0].DataEntregaPrevista)) {
                    app.ut.MensagemAviso("Agende a entrega antes de confirmar.");
                    return;
                }

                if (!resultado.Itens[0].ProntoEntrega) {
                    app.ut.MensagemAviso("Confirme o horário de entrega para continuar.");
                    return;
                }

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoAgendarRegistrarEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                // The dialog starts with the current Observacao, so the user edits it rather than
                // retyping it.
                telaMov = new actAgendaEntregaMov(app, Geral.TTipoMovimentoEntrega.MOVENT_ENTREGA_OK, resultado.Itens[0].NovoUsado, "Confirma a entrega do veículo?", resultado.Itens[0].Observacao, resultado.Itens[0].Marca);
                telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                    @Override
                    public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                        // Sends AtualizaObservacao and AtualizaStatusEntrega as true, the user's
                        // text as ObservacaoEntrega, and AtualizaDMS as true.
                        atualizaAgendaEntrega("", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, true, true, false, "", movimento.ObservacaoUsuario, true, null, 0, 0);
                    }
                };
                telaMov.Show();

            }
        });

        // No delivered check here, only the observation permission. A flagged vehicle gets
        // MOVENT_ATENCAO_OK with "0" (back to regular); an unflagged one gets MOVENT_ATENCAO_NOK
        // with "1".
        findViewById(R.id.layAgendaEntregaDetalhellObservacaoAtencao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llObservacaoAtencao")) return;

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarObservacaoEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                Geral.TTipoMovimentoEntrega tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;
                String mensagem = "";

                if (resultado.Itens[0].VeiculoAtencao) {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_ATENCAO_OK;
                    mensagem = "Marcar veículo como regular?";
                } else {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_ATENCAO_NOK;
                    mensagem = "Confirma veículo em atenção?";
                }

                telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
                telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                    @Override
                    public void onConfirmar(Geral.TMovimentoEntrega movimento) {

                        // The VeiculoAtencao slot is the fifth string, and AtualizaVeiculoAtencao
                        // is true so that the user's text is stored as ObservacaoVeiculoAtencao.
                        if (resultado.Itens[0].VeiculoAtencao) {
                            atualizaAgendaEntrega("", "", "", "", "0", "", "", movimento, true, movimento.ObservacaoUsuario, false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        } else {
                            atualizaAgendaEntrega("", "", "", "", "1", "", "", movimento, true, movimento.ObservacaoUsuario, false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        }


                    }
                };
                telaMov.Show();

            }
        });

        // Washed becomes pending with "0" through LAVAGEM_NOK; pending becomes washed with "1"
        // through LAVAGEM_OK.
        findViewById(R.id.layAgendaEntregaDetalhebtnLavagem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnlavagem")) return;

                if (app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) || Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {

                    if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarLavagemEntrega, false)) {
                        app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                        return;
                    }

                } else {
                    app.ut.MensagemAviso("Veículo já entregue.");
                    return;
                }

                Geral.TTipoMovimentoEntrega tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;

                String mensagem = "";
                if (resultado.Itens[0].Lavado) {

                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_LAVAGEM_NOK;
                    mensagem = "Marcar lavagem como pendente?";
                } else {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_LAVAGEM_OK;
                    mensagem = "Confirma lavagem do veículo?";
                }

                telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
                telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                    @Override
                    public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                        if (resultado.Itens[0].Lavado) {

                            atualizaAgendaEntrega("", "", "", "", "", "0", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);

                        } else {
                            // Only the marking branch sets AtualizaVeiculoLavado and sends the
                            // user's text as the washing note; clearing leaves the note alone.
                            atualizaAgendaEntrega("", "", "", "", "", "1", "", movimento, false, "", true, movimento.ObservacaoUsuario, null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        }

                    }
                };
                telaMov.Show();

            }
        });

        // Opens the follow-up file by chassis, passing the module ordinal the same way the other
        // screens receive it.
        findViewById(R.id.btnFichaVeiculo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("fichaveiculo")) return;
                if (!app.PermissaoFuncao(Geral.TDicFuncao.MenuFichaSeguimento, false)) {
                    app.ut.MensagemAviso("Menu da ficha de seguimento não liberado.");
                    return;
                }
                Intent intent = new Intent(app.ctx, actFichaSeguimento.class);
                intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                intent.putExtra("CHASSI", resultado.Itens[0].Chassi);
                startActivityForResult(intent, 1004);
            }
        });

        // Opens vehicle registration with the record's EmpresaDMS and Veiculo.
        findViewById(R.id.btnCadastroVeiculo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("cadastroveiculo")) return;
                if (!app.PermissaoFuncao(Geral.TDicFuncao.MenuCadastroVeiculo, false)) {
                    app.ut.MensagemAviso("Menu de cadastro do veículo não liberado.");
                    return;
                }
                Intent intent = new Intent(app.ctx, actCadastroVeiculo.class);
                intent.putExtra("EMPRESA", resultado.Itens[0].EmpresaDMS);
                intent.putExtra("VEICULO", resultado.Itens[0].Veiculo);
                startActivityForResult(intent, 1004);
            }
        });

        // Deletion always asks for a reason first. With opcao set to Excluir, SelecionaMotivo
        // sends MOVENT_AGENDA_EXCLUIDO with AtualizaExclusaoAgendamento and AtualizaDMS true once
        // a reason is chosen.
        btnExcluirAgendamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnexcluiagenda")) return;

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoExcluirAgendaEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }


                opcao = TOpcao.Excluir;
                motividoSelecionado = 0;
                SelecionaMotivo(3);
            }
        });


        btnDocumento = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalhebtnDocumento);
        // Documentation status on tap: 2 (no dispatcher) goes to 0 through DESPACHANTE_NOK, and 0
        // goes to 3 (forwarded) through DESPACHANTE_AGE. From any other status, an empty plate
        // opens the plate editor, whose save ends in status 1.
        btnDocumento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!app.ValidClick("btndocumento")) return;

                Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDespachanteEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                if (resultado.Itens[0].StatusDocumentacao == 2) {
                    telaMov = new actAgendaEntregaMov(app, Geral.TTipoMovimentoEntrega.MOVENT_DESPACHANTE_NOK, resultado.Itens[0].NovoUsado, "Marcar o despachante como pendente?", "", resultado.Itens[0].Marca);
                    telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                        @Override
                        public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                            atualizaAgendaEntrega("0", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        }
                    };
                    telaMov.Show();
                    return;

                }

                if (resultado.Itens[0].StatusDocumentacao == 0) {
                    telaMov = new actAgendaEntregaMov(app, Geral.TTipoMovimentoEntrega.MOVENT_DESPACHANTE_AGE, resultado.Itens[0].NovoUsado, "Marcar documentação como encaminhada?", "", resultado.Itens[0].Marca);
                    telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                        @Override
                        public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                            atualizaAgendaEntrega("3", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        }
                    };
                    telaMov.Show();
                    return;

                } else {

                    // Opens the plate editor with both fields cleared and the keyboard on the
                    // plate field.
                    if (Utils.StringEmpty(item.Placa)) {

                        edtPlaca.setText("");
                        edtRenavam.setText("");
                        opcoesPlaca.setVisibility(View.VISIBLE);
                        app.ut.ShowKeyboardFromView(edtPlaca);

                    } else {

                        Geral.TTipoMovimentoEntrega tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;
                        String mensagem = "";
                        // With a plate: status 1 on a new car ("N") goes to 4 through
                        // DESPACHANTE_EMP, and status 1 on any other car goes back to 0. Statuses
                        // 3, 4 and any others go to 1 through DESPACHANTE_OK. Example for a new
                        // car that has a plate: 3 → 1 → 4 → 1.
                        if (resultado.Itens[0].StatusDocumentacao == 1) {

                            if (resultado.Itens[0].NovoUsado.equals("N")) {
                                tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_DESPACHANTE_EMP;
                                mensagem = "Confirma o emplacamento do veículo?";
                            } else {
                                tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_DESPACHANTE_NOK;
                                mensagem = "Marcar o despachante como pendente?";
                            }

                        } else {

                            tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_DESPACHANTE_OK;
                            mensagem = "Confirmar o despachante?";
                        }

                        telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
                        telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                            @Override
                            public void onConfirmar(Geral.TMovimentoEntrega movimento) {

                                // Branches again on the status at confirm time, using the same
                                // rules as the prompt above, so the value sent matches the
                                // question shown.
                                if (resultado.Itens[0].StatusDocumentacao == 1) {
                                    if (resultado.Itens[0].NovoUsado.equals("N")) {
                                        atualizaAgendaEntrega("4", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                                    } else {
                                        atualizaAgendaEntrega("0", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                                    }

                                } else {
                                    atualizaAgendaEntrega("1", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                                }
                            }
                        };
                        telaMov.Show();
                    }
                }

            }
        });
        // A long press offers marking the dispatcher step as not applicable; see
        // HandleLongPressed.
        btnDocumento.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return HandleLongPressed("documento");
            }
        });


        // Any status of 1 or more, including 2 (not applicable), is cleared to 0 through
        // SOFTWARE_NOK, and 0 goes to 1 through SOFTWARE_OK.
        btnSoftware = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalhebtnSoftware);
        btnSoftware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsoftware")) return;

                if (app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) || Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {

                    if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarSoftwareEntrega, false)) {
                        app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                        return;
                    }

                } else {
                    app.ut.MensagemAviso("Veículo já entregue.");
                    return;
                }

                Geral.TTipoMovimentoEntrega tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;
                String mensagem = "";

                if (resultado.Itens[0].StatusSoftwareAutomovel >= 1) {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_SOFTWARE_NOK;

                    // The prompt depends on Marca. The second brand check runs after the first and
                    // overrides its text, and any other brand gets the generic wording.
                    mensagem = resultado.Itens[0].Marca.equals("GM") ? "Marcar OnStar como pendente?" : "Marcar serviços conectados como pendentes?";
                    if (resultado.Itens[0].Marca.equals("NISS")) {
                        mensagem = "Marcar cartão garantia como pendente?";
                    }

                } else {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_SOFTWARE_OK;

                    mensagem = resultado.Itens[0].Marca.equals("GM") ? "Confirma ativação do OnStar?" : "Confirma ativação dos serviços conectados?";
                    if (resultado.Itens[0].Marca.equals("NISS")) {
                        mensagem = "Confirma ativação do cartão garantia?";
                    }
                }

                telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
                telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                    @Override
                    public void onConfirmar(Geral.TMovimentoEntrega movimento) {

                        if (resultado.Itens[0].StatusSoftwareAutomovel >= 1) {
                            atualizaAgendaEntrega("", "", "0", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        } else {
                            atualizaAgendaEntrega("", "", "1", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        }

                    }
                };
                telaMov.Show();

            }
        });
        btnSoftware.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return HandleLongPressed("software");
            }
        });


        // Two separate branches by NovoUsado. For "U", 0 goes to 1 and any status of 1 or more
        // goes back to 0. For "N", only status 3 goes to 1 and everything else goes to 0. Any
        // other value does nothing.
        btnRevisao = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalhebtnRevisao);
        btnRevisao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnrevisao")) return;

                if (app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) || Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
                    if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarRevisaoEntrega, false)) {
                        app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                        return;
                    }
                } else {
                    app.ut.MensagemAviso("Veículo já entregue.");
                    return;
                }

                String mensagem;
                Geral.TTipoMovimentoEntrega tipoMovimento;

                if (resultado.Itens[0].NovoUsado.equals("U")) {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;
                    mensagem = "";

                    if (resultado.Itens[0].StatusRevisaoEntrega >= 1) {

                        tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_REVISAO_NOK;
                        mensagem = "Marcar a revisão como pendente?";

                    } else {
                        tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_REVISAO_OK;
                        mensagem = "Confirma a revisão de entrega?";

                    }

                    telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
                    telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                        @Override
                        public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                            if (resultado.Itens[0].StatusRevisaoEntrega >= 1) {
                                atualizaAgendaEntrega("", "", "", "0", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                            } else {
                                atualizaAgendaEntrega("", "", "", "1", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);

                            }
                        }
                    };
                    telaMov.Show();

                }

                if (resultado.Itens[0].NovoUsado.equals("N")) {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;
                    mensagem = "";

                    // Example for a new car: status 3 (review order open) sends "1", while 0, 1
                    // and 2 all send "0".
                    if (resultado.Itens[0].StatusRevisaoEntrega == 3) {
                        tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_REVISAO_OK;
                        mensagem = "Confirma a revisão de entrega?";

                    } else {
                        tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_REVISAO_NOK;
                        mensagem = "Marcar a revisão como pendente?";

                    }

                    telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
                    telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                        @Override
                        public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                            if (resultado.Itens[0].StatusRevisaoEntrega == 3) {
                                atualizaAgendaEntrega("", "", "", "1", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);

                            } else {
                                atualizaAgendaEntrega("", "", "", "0", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                            }
                        }
                    };
                    telaMov.Show();

                }


            }
        });
        btnRevisao.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return HandleLongPressed("revisao");
            }
        });

        // 1 or 2 go to 0 through ACESSORIO_NOK. 3 (scheduled) needs a photo upload, whose callback
        // sets 1. 0 goes to 3 through ACESSORIO_AGE. The three checks read the same unchanged
        // status, so at most one matches.
        btnAcessorios = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalhebtnAcessorios);
        btnAcessorios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnacessorios")) return;

                if (app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) || Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
                    if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarAcessoriosEntrega, false)) {
                        app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                        return;
                    }
                } else {
                    app.ut.MensagemAviso("Veículo já entregue.");
                    return;
                }

                if (resultado.Itens[0].StatusAcessorios == 1 || resultado.Itens[0].StatusAcessorios == 2) {
                    telaMov = new actAgendaEntregaMov(app, Geral.TTipoMovimentoEntrega.MOVENT_ACESSORIO_NOK, resultado.Itens[0].NovoUsado, "Marcar acessórios como pendente?", "", resultado.Itens[0].Marca);
                    telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                        @Override
                        public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                            atualizaAgendaEntrega("", "0", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        }
                    };
                    telaMov.Show();
                }
                // Status 3 is completed only by a photo; IniciaProcessoImagem sends "1" after the
                // upload, not here.
                if (resultado.Itens[0].StatusAcessorios == 3) {
                    colunaArquivo = Geral.TEnviaArquivoColuna.ID_ARQUIVO_ACESSORIOS;
                    IniciaProcessoImagem();
                    return;
                }
                if (resultado.Itens[0].StatusAcessorios == 0) {
                    telaMov = new actAgendaEntregaMov(app, Geral.TTipoMovimentoEntrega.MOVENT_ACESSORIO_AGE, resultado.Itens[0].NovoUsado, "Marcar acessórios como agendado?", "", resultado.Itens[0].Marca);
                    telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                        @Override
                        public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                            atualizaAgendaEntrega("", "3", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        }
                    };
                    telaMov.Show();

                }

            }
        });
        btnAcessorios.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return HandleLongPressed("acessorios");
            }
        });

        btnSeguro = (LinearLayout) findViewById(R.id.layAgendaEntregaDetalhebtnSeguro);
        // No delivered check, only the insurance permission. 1 or 2 go to 0; 0 goes to 3
        // (negotiating); 3 or any other value goes to 1 (validated). Example cycle: 0 → 3 → 1 → 0.
        btnSeguro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnseguro")) return;

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarSeguroEntrega, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                Geral.TTipoMovimentoEntrega tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;

                String mensagem = "";
                if (resultado.Itens[0].StatusSeguro == 1 || resultado.Itens[0].StatusSeguro == 2) {
                    tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_SEGURO_NOK;
                    mensagem = "Marcar negociação do seguro como pendente?";
                } else {

                    if (resultado.Itens[0].StatusSeguro == 0) {
                        tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_SEGURO_AGE;
                        mensagem = "Marcar seguro em negociação?";
                    } else {
                        tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_SEGURO_OK;
                        mensagem = "Confirma o seguro como validado?";
                    }

                }

                telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
                telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                    @Override
                    public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                        // The Seguro slot is the seventh string; the same three branches are read
                        // again at confirm time.
                        if (resultado.Itens[0].StatusSeguro == 1 || resultado.Itens[0].StatusSeguro == 2) {
                            atualizaAgendaEntrega("", "", "", "", "", "", "0", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        } else {

                            if (resultado.Itens[0].StatusSeguro == 0) {
                                atualizaAgendaEntrega("", "", "", "", "", "", "3", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                            } else {
                                atualizaAgendaEntrega("", "", "", "", "", "", "1", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                            }

                        }

                    }
                };
                telaMov.Show();

            }
        });
        btnSeguro.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return HandleLongPressed("seguro");
            }
        });


        // Location changes follow the after-delivery gate, then need
        // FuncaoEditarLocalizacaoVeiculoEntrega before the options are loaded.
        findViewById(R.id.layAgendaEntregaDetalhellLocalizacao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("localizacao")) return;

                if (app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) || Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
                    if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarLocalizacaoVeiculoEntrega, false)) {
                        app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                        return;
                    }
                } else {
                    app.ut.MensagemAviso("Veículo já entregue.");
                    return;
                }

                BuscaLocalizacao();
            }
        });


        // The overlay starts hidden and content transparent; BuscaDados shows the overlay and
        // AlimentaDados makes content opaque.
        progress = findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        content.setAlpha(0);

        BuscaDados();
    }

    /**
     * Marks a step as not applicable (status "2") after confirmation. Returns false when the step
     * is already 2, when review is asked for a new car, or when a permission or delivered check
     * fails. Returns true once the dialog is shown. A false return leaves the long press
     * unconsumed in Android, so the normal tap handler may still run when the finger lifts.
     */
    private boolean HandleLongPressed(String Comando) {

        ultimoComando = Comando;

        // The dispatcher and insurance steps skip the delivered check; the review, software and
        // accessories steps need FuncaoEditarDadosAposEntrega after delivery.
        if (!ultimoComando.equals("documento") && !ultimoComando.equals("seguro")) {
            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) && !Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
                app.ut.MensagemAviso("Veículo já entregue.");
                app.ut.ToqueFeedback();
                return false;
            }
        }

        Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];
        String mensagem = "";
        Geral.TTipoMovimentoEntrega tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_NENHUM;


        // REVISAO
        if (ultimoComando.equals("revisao")) {

            // Already not applicable: nothing to do, and the press is not consumed.
            if (item.StatusRevisaoEntrega == 2) {
                return false;
            }

            // New cars cannot skip the review; the press is not consumed.
            if (item.NovoUsado.equals("N")) {
                return false;
            }

            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarRevisaoEntrega, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                app.ut.ToqueFeedback();
                return false;
            }

            tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_REVISAO_NA;
            mensagem = "Confirma entrega sem revisão?";
        }
        // REVISAO

        // DOCUMENTO
        if (ultimoComando.equals("documento")) {

            if (item.StatusDocumentacao == 2) {
                return false;
            }

            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDespachanteEntrega, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                app.ut.ToqueFeedback();
                return false;
            }

            tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_DESPACHANTE_NA;
            mensagem = "Desconsiderar despachante?";
        }
        // DOCUMENTO

        // SOFTWARE
        if (ultimoComando.equals("software")) {

            if (item.StatusSoftwareAutomovel == 2) {
                return false;
            }

            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarSoftwareEntrega, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                app.ut.ToqueFeedback();
                return false;
            }

            // Same brand-based wording as the software tap, with the second brand check overriding
            // the first.
            mensagem = item.Marca.equals("GM") ? "Desconsiderar ativação do OnStar?" : "Desconsiderar ativação dos serviços conectados?";
            if (item.Marca.equals("NISS")) {
                mensagem = "Desconsiderar cartão garantia?";
            }
            tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_SOFTWARE_NA;

        }
        // SOFTWARE


        // SEGURO
        if (ultimoComando.equals("seguro")) {

            if (item.StatusSeguro == 2) {
                return false;
            }

            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarSeguroEntrega, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                app.ut.ToqueFeedback();
                return false;
            }

            tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_SEGURO_NA;
            mensagem = "Desconsiderar negociação de seguro?";
        }
        // SEGURO


        // ACESSORIOS
        if (ultimoComando.equals("acessorios")) {

            if (item.StatusAcessorios == 2) {
                return false;
            }

            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarAcessoriosEntrega, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                app.ut.ToqueFeedback();
                return false;
            }

            tipoMovimento = Geral.TTipoMovimentoEntrega.MOVENT_ACESSORIO_NA;
            mensagem = "Marcar entrega sem acessórios?";
        }
        // ACESSORIOS

        app.ut.ToqueFeedback();


        // A Comando outside the five handled here reaches this point with MOVENT_NENHUM and an
        // empty prompt, and confirming it sends nothing because no branch below matches.
        telaMov = new actAgendaEntregaMov(app, tipoMovimento, resultado.Itens[0].NovoUsado, mensagem, "", resultado.Itens[0].Marca);
        telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
            @Override
            public void onConfirmar(Geral.TMovimentoEntrega movimento) {

                // Each branch writes "2" into its own slot: Documentacao is the 1st string,
                // Acessorios the 2nd, Software the 3rd, Revisao the 4th and Seguro the 7th.
                if (ultimoComando.equals("revisao")) {
                    atualizaAgendaEntrega("", "", "", "2", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                }

                if (ultimoComando.equals("documento")) {
                    atualizaAgendaEntrega("2", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                }

                if (ultimoComando.equals("software")) {
                    atualizaAgendaEntrega("", "", "2", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                }

                if (ultimoComando.equals("seguro")) {
                    atualizaAgendaEntrega("", "", "", "", "", "", "2", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                }

                if (ultimoComando.equals("acessorios")) {
                    atualizaAgendaEntrega("", "2", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                }

            }
        };
        telaMov.Show();


        return true;
    }

    /**
     * Loads location options with BuscaDadosAuxiliares on a worker thread, lets the user pick one
     * and confirm, then sends an update that carries one SQL statement setting the vehicle's
     * LOCALIZACAO.
     */
    private void BuscaLocalizacao() {

        progress.setVisibility(View.VISIBLE);

        operacaook = false;
        dtLocalizacoes = new ERPDataTable(app.ctx, app.Modulo);
        handlerLocalizacao = new Handler(Looper.getMainLooper());


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fills dtLocalizacoes in place and returns success; code 7 and the null argument
                // are passed as they stand.
                operacaook = app.BuscaDadosAuxiliares(dtLocalizacoes, 7, null);

                handlerLocalizacao.post(new Runnable() {
                    @Override
                    public void run() {

                        // The activity may have closed by the time the worker finishes; both
                        // checks stop the callback from touching views of a finishing or destroyed
                        // activity.
                        if (isFinishing()) return;
                        if (isDestroyed()) return;

                        progress.setVisibility(View.GONE);
                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            // An empty list is reported instead of opening an empty selector.
                            if (dtLocalizacoes.Count() == 0) {
                                app.ut.MensagemAviso("Não há localização para exibição.");
                            } else {

                                SelRegistro sel = new SelRegistro(app, "Selecione a Localização", null, dtLocalizacoes.ToStringArray("DES_LOCALIZACAO", false), null, null, null, null, null, false, null, true);
                                sel.listener = new SelRegistroAdapter.SelRegistroListener() {
                                    @Override
                                    public void onSelected(String item) {

                                        // SelRegistro returns the chosen position as text. It
                                        // indexes dtLocalizacoes in the order ToStringArray
                                        // produced the names.
                                        ERPDataTable.ERPDataRow row = dtLocalizacoes.Rows.get(Integer.valueOf(item));
                                        String nome = row.AsString("DES_LOCALIZACAO");

                                        telaMov = new actAgendaEntregaMov(app, Geral.TTipoMovimentoEntrega.MOVENT_LOCALIZACAO, resultado.Itens[0].NovoUsado, "Alterar a localização para " + nome + "?", "", resultado.Itens[0].Marca);
                                        telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                                            @Override
                                            public void onConfirmar(Geral.TMovimentoEntrega movimento) {
                                                // TituloAlternativo carries the location name, which
                                                // AlimentaDados shows in the history list in place
                                                // of the movement's standard title.
                                                movimento.TituloAlternativo = nome;

                                                Geral.TBuscaAgendaEntregaResultadoItem itemAgenda = resultado.Itens[0];

                                                // Both quoted values go through literalSql, and
                                                // EMPRESA goes in as a number. The statement goes
                                                // through listaSQLComandos in the same
                                                // atualizaAgendaEntrega call as the movement.
                                                String sql = "update VEI_VEICULO  set LOCALIZACAO = '" + literalSql(row.AsString("LOCALIZACAO")) + "' " +
                                                        "where EMPRESA = " + itemAgenda.EmpresaDMS + " " +
                                                        "and VEICULO = '" + literalSql(String.valueOf(itemAgenda.Veiculo)) + "'";
                                                atualizaAgendaEntrega("", "", "", "", "", "", "", movimento, false, "", false, "", null, 0, false, false, false, false, "", "", false, new String[]{sql}, 0, 0);

                                            }
                                        };
                                        telaMov.Show();

                                    }
                                };
                                sel.Show();

                            }
                        }

                    }
                });

            }
        }).start();

    }

    /**
     * Doubles every single quote so the value can sit inside a quoted SQL literal: a'b becomes
     * a''b. Null is returned as null, which string concatenation turns into the text null.
     */
    private static String literalSql(String valor) {
        return valor == null ? null : valor.replace("'", "''");
    }

    /**
     * Hides the plate panel and the keyboard for both of its fields.
     */
    private void EscondeOpcoesPlaca() {
        opcoesPlaca.setVisibility(View.GONE);
        app.ut.HideKeyboardFromView(edtPlaca);
        app.ut.HideKeyboardFromView(edtRenavam);
    }


    // -- Evento Atualiza Agenda Entrega
    private void atualizaAgendaEntrega(
            String Documentacao,
            String Acessorios,
            String Software,
            String Revisao,
            String VeiculoAtencao,
            String Lavado,
            String Seguro,
            Geral.TMovimentoEntrega Movimentacao,
            boolean AtualizaVeiculoAtencao,
            String ObservacaoVeiculoAtencao,
            boolean AtualizaVeiculoLavado,
            String ObservacaoVeiculoLavado,
            Date DataEntregaPrevista,
            int Usuario,
            boolean AtualizaDataEntregaPrevista,
            boolean AtualizaObservacao,
            boolean AtualizaStatusEntrega,
            boolean AtualizaExclusaoAgendamento,
            String RetornoEntrega,
            String ObservacaoEntrega,
            boolean AtualizaDMS,
            String[] listaSQLComandos,
            int EmpresaEntrega,
            int RevendaEntrega
    ) {
        // The one write path for every step. The first seven strings are, in order, Documentacao,
        // Acessorios, Software, Revisao, VeiculoAtencao, Lavado and Seguro, and each caller fills
        // only its own slot and leaves the rest empty. The call runs on a new thread with the
        // shown item's IdEmpresa, Id, DMS company, branch and proposal.
        atualizando = true;
        progress.setVisibility(View.VISIBLE);
        handlerAtualizaEntrega = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // The reason ID travels only with a deletion or a date change; every other update
                // sends 0, even if a reason is still stored.
                int motivoSelAtual = 0;
                if (AtualizaExclusaoAgendamento || AtualizaDataEntregaPrevista) {
                    motivoSelAtual = motividoSelecionado;
                }

                // Keys come from the record on screen when the thread runs, not from anything the
                // caller passes.
                Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];
                tempAtualiza = app.AtualizaAgendaEntrega(item.IdEmpresa, item.Id,
                        Documentacao,
                        Acessorios,
                        Software,
                        Revisao,
                        VeiculoAtencao,
                        Lavado,
                        Seguro,
                        AtualizaVeiculoAtencao,
                        ObservacaoVeiculoAtencao,
                        motivoSelAtual,
                        AtualizaVeiculoLavado,
                        ObservacaoVeiculoLavado,
                        Movimentacao,
                        resultado.Itens[0].EmpresaDMS,
                        resultado.Itens[0].RevendaDMS,
                        resultado.Itens[0].Proposta,
                        Usuario,
                        DataEntregaPrevista,
                        AtualizaDataEntregaPrevista,
                        AtualizaObservacao,
                        AtualizaStatusEntrega,
                        AtualizaExclusaoAgendamento,
                        RetornoEntrega,
                        ObservacaoEntrega,
                        listaSQLComandos,
                        EmpresaEntrega,
                        RevendaEntrega,
                        AtualizaDMS
                );

                handlerAtualizaEntrega.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the callback once the activity is finishing or destroyed, so it
                        // never touches dead views.
                        if (isFinishing()) return;
                        if (isDestroyed()) return;

                        // The busy flag and overlay are cleared before the error check, so failure
                        // and success both end the busy state.
                        atualizando = false;
                        progress.setVisibility(View.GONE);
                        if (tempAtualiza.Erro) {
                            app.ut.MensagemAviso(tempAtualiza.MensagemErro);
                        } else {


                            // On success the returned ItemAtualizado replaces the shown item and
                            // AlimentaDados renders it, with no extra BuscaDados round trip. The
                            // list screen is then told to refresh.
                            resultado.Itens[0] = tempAtualiza.ItemAtualizado;
                            AlimentaDados();

                            Intent broadcastIntent = new Intent(Aplicacao.getAppSignature(app.ctx) + "actListaEntregaRefresh");
                            app.ctx.sendBroadcast(broadcastIntent);
                        }

                    }
                });


            }
        };

        new Thread(runnable).start();

    }
    // -- Evento Atualiza Agenda Entrega

    private void GravaObservacao() {
        // Closes the editor first, then sends according to origemObservacao. With 1 the text goes
        // as ObservacaoEntrega with AtualizaObservacao and AtualizaDMS true; with 4 it goes as the
        // washing note with AtualizaVeiculoLavado true. Both send a null movement.
        app.ut.HideKeyboardFromView(edtObservacao);
        opcoesObservacao.setVisibility(View.GONE);

        if (origemObservacao == 1) {
            atualizaAgendaEntrega("", "", "", "", "", "", "", null, false, "", false, "", null, 0, false, true, false, false, "", edtObservacao.getText().toString(), true, null, 0, 0);
        }
        if (origemObservacao == 4) {
            atualizaAgendaEntrega("", "", "", "", "", "", "", null, false, "", true, edtObservacao.getText().toString(), null, 0, false, false, false, false, "", "", false, null, 0, 0);
        }

    }


    /**
     * Entry to scheduling. A first schedule goes straight to the date picker. An existing
     * DataEntregaPrevista brings up a rescheduling question and then a type 3 reason, after which
     * SelecionaMotivo goes on to agendarClicked2 because opcao is Agendar.
     */
    private void AgendarEntrega() {

        if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) && !Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
            app.ut.MensagemAviso("Veículo já entregue.");
            return;
        }

        if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoAgendarRegistrarEntrega, false)) {
            app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
            return;
        }

        opcao = TOpcao.Agendar;
        // The reset means a first schedule, which skips the reason picker, sends reason 0.
        motividoSelecionado = 0;

        if (Utils.StringEmpty(resultado.Itens[0].DataEntregaPrevista)) {

            agendarClicked2();

        } else {
            TelaPergunta telaPergunta = new TelaPergunta(app, "Confirma o reagendamento?");
            telaPergunta.btnOklistener = new Constantes.OnBtnOk() {
                @Override
                public void onSelected(Object sender, String mode) {
                    SelecionaMotivo(3);
                }
            };
            telaPergunta.Show();


        }
    }

    /**
     * Opens SelecaoData for the delivery company when IdEmpresaEntrega is above 0, otherwise for
     * the record's own company.
     */
    private void agendarClicked2() {

        int idEmpresa = resultado.Itens[0].IdEmpresa;

        int idEmpresaSel = idEmpresa;
        if (resultado.Itens[0].IdEmpresaEntrega > 0) {
            idEmpresaSel = resultado.Itens[0].IdEmpresaEntrega;
        }


        selData = new SelecaoData(app, true, idEmpresaSel, false);
        selData.listener = new Constantes.DateSelectedListener() {
            @Override
            public void onSelected(String mes, int ano, int empresa, int revenda) {
                // The first callback argument is a day string parsed with dd/MM/yyyy. It and the
                // company and branch are stored in fields for the later screens of the chain.
                dataSelecionada = app.ut.StringToDate(mes, "dd/MM/yyyy");

                empresaSelecionada = empresa;
                revendaSelecionada = revenda;

                MostraAgendamentosDia();
            }
        };
        selData.Show();
    }


    /**
     * With no delivery photo URL, the tap starts an upload if FuncaoIncluirEditarFotoEntrega is
     * granted; with one, it opens the viewer on that single image.
     */
    private void Handle_ImagemTapped() {

        Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];

        if (Utils.StringEmpty(item.ArquivoUrlEntrega)) {

            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoIncluirEditarFotoEntrega, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                return;
            }

            colunaArquivo = Geral.TEnviaArquivoColuna.ID_ARQUIVO_ENTREGA;
            IniciaProcessoImagem();

        } else {

            ArrayList<String> imgs = new ArrayList<>();
            imgs.add(item.ArquivoUrlEntrega);

            new ImageSlider(app, imgs, 0, true).Show();

        }


    }

    /**
     * Same pattern for the document photo, gated by the dispatcher permission.
     */
    private void Handle_imagemDocTapped() {

        Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];

        if (Utils.StringEmpty(item.ArquivoUrlDocumento)) {

            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDespachanteEntrega, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                return;
            }

            colunaArquivo = Geral.TEnviaArquivoColuna.ID_ARQUIVO_DOCUMENTO;
            IniciaProcessoImagem();

        } else {

            ArrayList<String> imgs = new ArrayList<>();
            imgs.add(item.ArquivoUrlDocumento);

            new ImageSlider(app, imgs, 0, true).Show();

        }

    }

    /**
     * Same pattern for the accessories photo. An upload from here also completes the accessories
     * step in the upload callback.
     */
    private void Handle_fotoAcessoriosTapped() {

        Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];

        if (Utils.StringEmpty(item.ArquivoUrlAcessorios)) {

            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarAcessoriosEntrega, false)) {
                app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                return;
            }

            colunaArquivo = Geral.TEnviaArquivoColuna.ID_ARQUIVO_ACESSORIOS;
            IniciaProcessoImagem();

        } else {

            ArrayList<String> imgs = new ArrayList<>();
            imgs.add(item.ArquivoUrlAcessorios);

            new ImageSlider(app, imgs, 0, true).Show();

        }


    }

    /**
     * Loads this appointment through app.BuscaAgendaEntrega on a worker thread, filtering only by
     * idEmpresa and idAgendamento, with every other filter empty or null.
     */
    private void BuscaDados() {


        if (buscando) return;
        buscando = true;

        // RemoveNotificacao gets the appointment ID as text, for example 1234 becomes "1234".
        app.RemoveNotificacao(new String[]{idAgendamento + ""});


        // The main grid is hidden and the overlay shown for the whole load.
        gridMain.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        handler = new Handler(Looper.getMainLooper());


        new Thread(new Runnable() {
            @Override
            public void run() {


                resultado = app.BuscaAgendaEntrega(
                        "",
                        null,
                        null,
                        "",
                        "",
                        "",
                        idEmpresa,
                        idAgendamento,
                        0,
                        "",
                        "", "", "", ""
                );


                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (app.ut.IsFinishing()) return;

                        buscando = false;
                        progress.setVisibility(View.GONE);
                        // A failed load closes the screen after a toast, so the handlers never run
                        // without data. A load with zero items shows the grid but skips
                        // AlimentaDados, so content stays transparent.
                        if (resultado.Erro) {
                            app.ut.MensagemToast(resultado.MensagemErro, false);
                            finish();
                        } else {
                            gridMain.setVisibility(View.VISIBLE);
                            if (resultado.Itens.length > 0) {

                                AlimentaDados();
                                if (!refreshLista) {
                                    refreshLista = true;
                                } else {
                                    Intent broadcastIntent = new Intent(Aplicacao.getAppSignature(app.ctx) + "actListaEntregaRefresh");
                                    app.ctx.sendBroadcast(broadcastIntent);
                                }


                            }
                        }

                    }
                });

            }
        }).start();
    }


    /**
     * Starts a photo upload for colunaArquivo. Accessory photos are refused for delivered vehicles
     * without FuncaoEditarDadosAposEntrega; the other columns rely on their callers' checks.
     */
    private void IniciaProcessoImagem() {

        if (colunaArquivo == Geral.TEnviaArquivoColuna.ID_ARQUIVO_ACESSORIOS) {
            if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDadosAposEntrega, false) && !Utils.StringEmpty(resultado.Itens[0].DataEntregaReal)) {
                app.ut.MensagemAviso("Veículo já entregue.");
                return;
            }
        }

        boolean recortarnacamera = false;
        // Targets table VEI_AGENDA_ENTREGA, column colunaArquivo and record Itens[0].Id. The other
        // flags and the "D" code are passed as they stand.
        ImportaImagem importaImagem = new ImportaImagem(
                app,
                false,
                "D",
                true,
                0L,
                Geral.TEnviaArquivoTabela.VEI_AGENDA_ENTREGA,
                colunaArquivo,
                resultado.Itens[0].Id,
                recortarnacamera,
                false,
                false
        );

        importaImagem.OnUploaded = new Constantes.OnFileUploaded() {
            @Override
            public void Data(long idArquivo, long idReferencia, String filename, Uri uri) {


                // An accessories upload also completes the step: it sends status "1" with
                // ACESSORIO_OK in a movement built here, with no dialog. Other uploads only reload
                // the record so the new image URL appears.
                if (colunaArquivo == Geral.TEnviaArquivoColuna.ID_ARQUIVO_ACESSORIOS) {
                    Geral.TMovimentoEntrega telaMov;
                    telaMov = new Geral.TMovimentoEntrega();
                    telaMov.Tipo = Geral.TTipoMovimentoEntrega.MOVENT_ACESSORIO_OK;
                    atualizaAgendaEntrega("", "1", "", "", "", "", "", telaMov, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                } else {
                    BuscaDados();
                }

            }
        };
        importaImagem.Show();

    }

    /**
     * Reads reasons of the given TIPO from the local GER_MOTIVO table, sorted by DESCRICAO, and
     * lets the user pick one. Both callers pass 3.
     */
    private void SelecionaMotivo(int Tipo) {

        SQLiteDatabase sqLiteDatabase = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes ops = new DBLocalOperacoes(sqLiteDatabase);

        String consulta = "select ID, DESCRICAO " +
                "  from GER_MOTIVO " +
                " where TIPO = " + Tipo +
                " order by DESCRICAO";

        dtMotivos = ops.BuscaDados(app.ctx, consulta);
        // With no rows of that type the flow stops here with a message, so neither scheduling nor
        // deletion goes on.
        if (dtMotivos.Count() == 0) {
            app.ut.MensagemAviso("Não foram encontrados dados para seleção.");
        } else {
            SelRegistro sel = new SelRegistro(app, "Selecione o Motivo", null, dtMotivos.ToStringArray("DESCRICAO", false), null, null, null, null, null, false, null, false);
            sel.listener = new SelRegistroAdapter.SelRegistroListener() {
                @Override
                public void onSelected(String item) {
                    // The selector returns a row position as text; the ID column of that row
                    // becomes motividoSelecionado.
                    ERPDataTable.ERPDataRow row = dtMotivos.Rows.get(Integer.valueOf(item));
                    motividoSelecionado = row.AsInteger("ID");

                    if (opcao == TOpcao.Agendar) {
                        agendarClicked2();
                    }

                    // Deletion sends a movement built here with MOVENT_AGENDA_EXCLUIDO,
                    // AtualizaExclusaoAgendamento true and AtualizaDMS true.
                    if (opcao == TOpcao.Excluir) {
                        Geral.TMovimentoEntrega telaMov;
                        telaMov = new Geral.TMovimentoEntrega();
                        telaMov.Tipo = Geral.TTipoMovimentoEntrega.MOVENT_AGENDA_EXCLUIDO;
                        atualizaAgendaEntrega("", "", "", "", "", "", "", telaMov, false, "", false, "", null, 0, false, false, false, true, "", "", true, null, 0, 0);
                    }
                }
            };
            sel.Show();
        }


    }


    /**
     * Adds nothing to the base class; the screens started for result do not change state here, and
     * the reload happens in onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Two AtualizaFichaVeiculo calls by chassis, one after the other: "P" with the plate without
     * its hyphen, then "R" with the renavam only if the first one succeeded. When both succeed,
     * documentation status becomes "1" through DESPACHANTE_OK.
     */
    private void AtualizaPlaca(String PLACA, String RENAVAM) {
        progress.setVisibility(View.VISIBLE);
        handlerPlaca = new Handler(Looper.getMainLooper());
        operacaook = false;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Example: a masked entry ABC-1234 is sent as ABC1234.
                operacaook = app.AtualizaFichaVeiculo(
                        "P",
                        resultado.Itens[0].Chassi,
                        0,
                        0,
                        "",
                        "",
                        "",
                        "",
                        PLACA.replace("-", ""),
                        "",
                        "",
                        "",
                        "",
                        0L,
                        0,
                        0
                );

                if (operacaook) {
                    operacaook = app.AtualizaFichaVeiculo(
                            "R",
                            resultado.Itens[0].Chassi,
                            0,
                            0,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            RENAVAM,
                            0L,
                            0,
                            0
                    );
                }

                handlerPlaca.post(new Runnable() {
                    @Override
                    public void run() {

                        if (isFinishing()) return;

                        // On failure the overlay is hidden here. On success it stays up, because
                        // atualizaAgendaEntrega shows it again and hides it when it is done.
                        if (!operacaook) {
                            progress.setVisibility(View.GONE);
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            Geral.TMovimentoEntrega telaMov;
                            telaMov = new Geral.TMovimentoEntrega();
                            telaMov.Tipo = Geral.TTipoMovimentoEntrega.MOVENT_DESPACHANTE_OK;
                            atualizaAgendaEntrega("1", "", "", "", "", "", "", telaMov, false, "", false, "", null, 0, false, false, false, false, "", "", false, null, 0, 0);
                        }
                    }
                });

            }
        }).start();

    }


    // -- Buscar Usuarios Agenda
    private void BuscarHorario() {

        // actProgress opens as a separate busy screen; the posted callback sends the app-prefixed
        // actProgressFinish broadcast before showing the result.
        Intent intent = new Intent(this, actProgress.class);
        startActivity(intent);

        handlerHorario = new Handler(Looper.getMainLooper());


        new Thread(new Runnable() {
            @Override
            public void run() {

                // Slots are queried for the consultant's company, branch and code on
                // dataSelecionada.
                resultadoData = app.BuscaHorarioEntrega(EmpresaSel, RevendaSel, UsuarioSel, dataSelecionada);

                handlerHorario.post(new Runnable() {
                    @Override
                    public void run() {

                        if (isFinishing()) return;

                        Intent broadcastIntent = new Intent(Aplicacao.getAppSignature(app.ctx) + "actProgressFinish");
                        app.ctx.sendBroadcast(broadcastIntent);

                        if (resultadoData.Erro) {
                            app.ut.MensagemToast(resultadoData.MensagemErro, false);
                        } else {
                            // Slots go to actSelRegistro as ROWS; the pick comes back as the
                            // "position" extra on BROADCAST_SELECAO.
                            Intent intent = new Intent(app.ctx, actSelRegistro.class);
                            intent.putExtra("BROADCAST_NAME", BROADCAST_SELECAO);
                            intent.putExtra("TITULO", "Seleção de Horário");
                            intent.putExtra("ROWS", resultadoData.Horarios);
                            ((inicializacao) getApplicationContext()).setAppAtivo(true);
                            startActivity(intent);
                        }

                    }
                });


            }
        }).start();
    }

    /**
     * Receives the consultant picked in actSelecaoUsuario. The "VALUES" extra must be a RowValues
     * with the three DMS keys; the slot query starts right after.
     */
    private BroadcastReceiver mMessageUsuario = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle data = intent.getExtras();
            RowValues valores = (RowValues) data.get("VALUES");

            EmpresaSel = valores.AsInteger("EMPRESA_DMS");
            RevendaSel = valores.AsInteger("REVENDA_DMS");
            UsuarioSel = valores.AsInteger("CODIGO_DMS");

            BuscarHorario();

        }
    };
    /// -- Buscar Usuarios Agenda


    /// -- Selecao Horario

    private BroadcastReceiver mMessageHorarioSel = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle data = intent.getExtras();

            // Index into resultadoData.Horarios from the last BuscarHorario.
            int pos = data.getInt("position");

            // Joins the chosen day and slot into one string, a dd/MM/yyyy date, a space and an
            // HH:mm slot, and parses it back with dd/MM/yyyy HH:mm. The same string appears in the
            // confirmation prompt.
            String horario = app.ut.dateToString(dataSelecionada, "dd/MM/yyyy") + " " + resultadoData.Horarios[pos];
            dataHoraSelecionada = app.ut.StringToDate(horario, "dd/MM/yyyy HH:mm");


            // Closes the open picker screens by broadcast and removes the date picker, so the
            // confirmation shows over this activity.
            Intent broadcastIntent = new Intent(Aplicacao.getAppSignature(app.ctx) + "actSelecaoUsuarioFinish");
            app.ctx.sendBroadcast(broadcastIntent);

            broadcastIntent = new Intent(Aplicacao.getAppSignature(app.ctx) + "actGridFormFinish");
            app.ctx.sendBroadcast(broadcastIntent);

            selData.RemoverTela();

            broadcastIntent = new Intent(Aplicacao.getAppSignature(app.ctx) + "SelRegistroFinish");
            app.ctx.sendBroadcast(broadcastIntent);


            telaMov = new actAgendaEntregaMov(app, Geral.TTipoMovimentoEntrega.MOVENT_AGENDA_OK, resultado.Itens[0].NovoUsado, "Confirma o agendamento para dia " + horario + "?", "", resultado.Itens[0].Marca);
            telaMov.listener = new actAgendaEntregaMov.TelaEntregaMovListner() {
                @Override
                public void onConfirmar(Geral.TMovimentoEntrega movimento) {

                    // The dialog's type is overwritten: AGENDA_OK for a first schedule,
                    // AGENDA_REAGENDADO when a date already exists.
                    movimento.Tipo = Geral.TTipoMovimentoEntrega.MOVENT_AGENDA_OK;
                    if (!Utils.StringEmpty(resultado.Itens[0].DataEntregaPrevista)) {
                        movimento.Tipo = Geral.TTipoMovimentoEntrega.MOVENT_AGENDA_REAGENDADO;
                    }

                    // Sends the date-time, the consultant, AtualizaDataEntregaPrevista and
                    // AtualizaDMS as true, and the company and branch from SelecaoData.
                    // motividoSelecionado goes along because this is a date update.
                    atualizaAgendaEntrega("", "", "", "", "", "", "", movimento, false, "", false, "", dataHoraSelecionada, UsuarioSel, true, false, false, false, "", "", true, null, empresaSelecionada, revendaSelecionada);
                    // The toast appears as soon as the update thread starts, before its result
                    // comes back.
                    app.ut.MensagemToast("Operação realizada com sucesso", true);

                }
            };
            telaMov.Show();

        }
    };


    /// -- Selecao Horario


    // Recarrega os dados quando o agendamento exibido é atualizado
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            // Only a broadcast whose long extra "data" equals this appointment's ID loads again; a
            // missing extra reads as 0 and does not match a real ID.
            if (data.getLong("data", 0L) == idAgendamento) {
                BuscaDados();
            }
        }
    };


    /// -- Visualiza As Datas

    private BroadcastReceiver mMessageVisualizadatas = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The day grid's reply moves the chain on to the consultant picker.
            handleDatasOk();
        }
    };


    /**
     * Loads the appointments of the chosen day and shows them in cxGridForm before a consultant is
     * chosen. The grid's reply, on BROADCAST_VISUALIZA_DATAS, continues the chain in
     * handleDatasOk.
     */
    private void MostraAgendamentosDia() {

        progress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {


                SQLiteDatabase sqLiteDatabase = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
                DBLocalOperacoes ops = new DBLocalOperacoes(sqLiteDatabase);


                // Finds the ID_ARQUIVO of the company and branch chosen in SelecaoData in the
                // local database and stores it for handleDatasOk.
                String consulta = "select ID_ARQUIVO " +
                        "  from GER_EMPRESA " +
                        " where EMPRESA_DMS = " + empresaSelecionada +
                        "   and REVENDA_DMS = " + revendaSelecionada;
                idEmpresaSelecionada = ops.ExecutaSQLInteger(consulta);


                Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];

                ERPDataTable dataTable = new ERPDataTable(app.ctx, app.Modulo);
                ArrayList<Geral.TParametro> lstParametros = new ArrayList<>();

                // The report is filtered by this proposal and by the chosen day, formatted with
                // time.
                lstParametros.add(new Geral.TParametro("PROPOSTA", item.Proposta + ""));
                lstParametros.add(new Geral.TParametro("DTA_FILTRO", app.ut.dateToString(dataSelecionada, "dd/MM/yyyy HH:mm:ss")));


                // Report code 10 is asked for this one company. Its rows fill dataTable, matched
                // by array position with listaRelatorios.
                Geral.TRelatoriosItem relatorioSolicitacao = new Geral.TRelatoriosItem();
                relatorioSolicitacao.Codigo = 10;
                relatorioSolicitacao.ListaEmpresas = new int[]{idEmpresaSelecionada};
                relatorioSolicitacao.Parametros = lstParametros.toArray(new Geral.TParametro[0]);


                Geral.TRelatoriosItem[] listaRelatorios = new Geral.TRelatoriosItem[]{
                        relatorioSolicitacao
                };


                ERPDataTable[] listaDataTables = new ERPDataTable[]{
                        dataTable
                };

                // This local hides the operacaook field; the posted callback reads the local.
                boolean operacaook = app.Relatorios(listaRelatorios, listaDataTables);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);
                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {


                            // Column order, captions, widths and date formats for the day grid.
                            // The FieldName values must match the report's columns.
                            ArrayList<Geral.TColunaGrid> lstColunas = new ArrayList<>();

                            // Double-brace initialisation: each column is an anonymous subclass
                            // whose initialiser block sets the fields.
                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Data";
                                Formato = Geral.TTipoFormatoDado.DATA;
                                FormatoData = "HH:mm";
                                FieldName = "DTA_ENTREGA_PREVISTA";
                                Largura = 60;
                            }});

                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Responsável";
                                FieldName = "NOME_RESPONSAVEL";
                                Largura = 150;
                            }});

                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Chassi";
                                FieldName = "CHASSI";
                                Largura = 160;
                            }});

                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Veículo";
                                FieldName = "VEICULO";
                                Largura = 100;
                            }});

                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Modelo";
                                FieldName = "DES_MODELO";
                                Largura = 150;
                            }});

                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Data Entrega";
                                FieldName = "DTA_ENTREGA_REAL";
                                Formato = Geral.TTipoFormatoDado.DATA;
                                FormatoData = "dd/MM HH:mm";
                                Largura = 100;
                            }});


                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Localização";
                                FieldName = "DES_LOCALIZACAO";
                                Largura = 150;
                            }});


                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Proposta";
                                FieldName = "PROPOSTA";
                                Largura = 100;
                            }});


                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Nome Cliente";
                                FieldName = "NOME_CLIENTE";
                                Largura = 200;
                            }});

                            lstColunas.add(new Geral.TColunaGrid() {{
                                Caption = "Placa";
                                FieldName = "PLACA";
                                Largura = 90;
                            }});

                            // Columns and data reach cxGridForm through the application object,
                            // not the intent; only the title, filters and names go as extras.
                            inicializacao appState = ((inicializacao) getApplicationContext());
                            appState.setAppAtivo(true);
                            appState.setColunasGrid(lstColunas);
                            appState.setDataTable(dataTable);


                            String titulo = "Data - " + app.ut.dateToString(dataSelecionada, "dd/MM");


                            // Three filter choices on the NOVO_USADO column: all (empty value),
                            // "N" and "U".
                            Geral.TParametroSQL filtroParam0 = new Geral.TParametroSQL();
                            filtroParam0.NomeParametro = "Todos";
                            filtroParam0.ValorStr = "";

                            Geral.TParametroSQL filtroParam1 = new Geral.TParametroSQL();
                            filtroParam1.NomeParametro = "Novos";
                            filtroParam1.ValorStr = "N";

                            Geral.TParametroSQL filtroParam2 = new Geral.TParametroSQL();
                            filtroParam2.NomeParametro = "Usado";
                            filtroParam2.ValorStr = "U";

                            Geral.TBuscaDados buscaDados = new Geral.TBuscaDados();
                            buscaDados.FiltroParametros = new Geral.TParametroSQL[]{
                                    filtroParam0,
                                    filtroParam1,
                                    filtroParam2
                            };


                            Intent intent = new Intent(app.ctx, cxGridForm.class);
                            intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                            intent.putExtra("LOCAL_SERVICOS", Geral.TTipoLocalServicos.LOCAL_PRINCIPAL.ordinal());

                            intent.putExtra("TITULO", titulo);
                            intent.putExtra("BROADCAST_NAME", BROADCAST_VISUALIZA_DATAS);
                            intent.putExtra("PARAMETROS_FILTRO", app.ut.ToJson(buscaDados));
                            intent.putExtra("COLUNA_FILTRO", "NOVO_USADO");
                            intent.putExtra("NOME_DEFAULT", "actAgendaEntregaDetalheVisualizaHorario");
                            ((inicializacao) getApplicationContext()).setAppAtivo(true);
                            startActivity(intent);
                        }

                    }
                });


            }
        }).start();
    }

    /**
     * Opens the consultant picker for idEmpresaSelecionada with the options passed as they stand;
     * its reply on BROADCAST_USUARIO reaches mMessageUsuario.
     */
    private void handleDatasOk() {

        Intent intent = new Intent(app.ctx, actSelecaoUsuario.class);
        intent.putExtra("ID_EMPRESA", idEmpresaSelecionada);
        intent.putExtra("TITULO", "Selecione o Consultor");
        intent.putExtra("FUNCOES", "");
        intent.putExtra("POSSUI_DMS", true);
        intent.putExtra("BROADCAST_NAME", BROADCAST_USUARIO);
        intent.putExtra("APENAS_ATUAL", true);
        intent.putExtra("TIPO_DEPARTAMENTO", "2,3");
        intent.putExtra("PRIMEIRO_O_PROPRIO", true);
        ((inicializacao) getApplicationContext()).setAppAtivo(true);
        startActivity(intent);
    }

    /// -- Visualiza As Datas


    @Override
    protected void onResume() {
        super.onResume();

        // Registered on each resume and unregistered on each pause, so appointment updates are
        // acted on only while this screen is in front.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "ATUALIZA_AGENDA_ENTREGA"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The first resume comes right after onCreate's own load, so only later resumes load
        // again.
        if (criandoTela) {
            criandoTela = false;
            return;
        }
        BuscaDados();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each pause removes what the last resume added.
        unregisterReceiver(mMessageReceiver);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the three registrations in onCreate.
        unregisterReceiver(mMessageUsuario);
        unregisterReceiver(mMessageVisualizadatas);
        unregisterReceiver(mMessageHorarioSel);
    }

    /**
     * Renders resultado.Itens[0] into every view. Each status first gets its pending image, text
     * and colour, then these are overwritten when the item shows progress, so a new render leaves
     * nothing from the previous record state.
     */
    private void AlimentaDados() {

        Geral.TBuscaAgendaEntregaResultadoItem item = resultado.Itens[0];

        String cor = "";
        String texto = "";
        String data;
        String placa = "";
        String novoUsado = "";

        imgStatusAplicativo.setImageResource(R.drawable.ic_mobile2_nok);
        imgStatusFinanceiro.setImageResource(R.drawable.ic_money_nok);

        imgStatusAgendamento.setImageResource(R.drawable.ic_agenda_nok);

        imgStatusEntrega.setImageResource(R.drawable.ic_carkey_nok);


        // Each picture loads with Glide, centre-cropped, with R.drawable.loading as the thumbnail
        // while it loads; an empty URL shows a fixed icon instead.
        if (!Utils.StringEmpty(item.ArquivoUrlCliente)) {
            RequestOptions options = new RequestOptions()
                    .centerCrop();
            Glide.with(app.ctx)
                    .load(item.ArquivoUrlCliente)
                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading))
                    .apply(options)
                    .into(imgPerfil);
        } else {
            imgPerfil.setImageResource(R.drawable.ic_user_2);
        }


        if (!Utils.StringEmpty(item.ArquivoUrlEntregador)) {
            RequestOptions options = new RequestOptions()
                    .centerCrop();
            Glide.with(app.ctx)
                    .load(item.ArquivoUrlEntregador)
                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading))
                    .apply(options)
                    .into(imgUsuarioEntrega);
        } else {
            imgUsuarioEntrega.setImageResource(R.drawable.ic_user_2);
        }


        if (!Utils.StringEmpty(item.ArquivoUrlEntrega)) {
            RequestOptions options = new RequestOptions()
                    .centerCrop();
            Glide.with(app.ctx)
                    .load(item.ArquivoUrlEntrega)
                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading))
                    .apply(options)
                    .into(imgEntrega);
        } else {
            imgEntrega.setImageResource(R.drawable.ic_camera_3);
        }

        if (!Utils.StringEmpty(item.ArquivoUrlAcessorios)) {
            RequestOptions options = new RequestOptions()
                    .centerCrop();
            Glide.with(app.ctx)
                    .load(item.ArquivoUrlAcessorios)
                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading))
                    .apply(options)
                    .into(imgAcessorios);
        } else {
            imgAcessorios.setImageResource(R.drawable.ic_camera_3);
        }

        if (!Utils.StringEmpty(item.ArquivoUrlDocumento)) {
            RequestOptions options = new RequestOptions()
                    .centerCrop();
            Glide.with(app.ctx)
                    .load(item.ArquivoUrlDocumento)
                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading))
                    .apply(options)
                    .into(imgDocumento);
        } else {
            imgDocumento.setImageResource(R.drawable.ic_camera_3);
        }


        // Only "U" reads as Seminovo; any other value, including "N", shows Novo.
        novoUsado = item.NovoUsado.equals("U") ? "Seminovo" : "Novo";
        texto = "";

        // Hand-over line: delivered shows "Entrega Realizada - " plus the date in COR_OK.
        // Scheduled but not delivered shows "ENTREGA PENDENTE" in COR_NOK. With neither, texto
        // stays empty and the line is hidden further down.
        DataEntregaReal.setTextColor(Color.parseColor(COR_OK));
        lblStatusEntrega.setText("ENTREGA PENDENTE");
        lblStatusEntrega.setTextColor(Color.parseColor(COR_NOK));

        if (!Utils.StringEmpty(item.DataEntregaReal)) {
            // substring(0, 16) keeps dd/MM/yyyy HH:mm of a dd/MM/yyyy HH:mm:ss value, dropping the
            // seconds.
            texto = "Entrega Realizada - " + item.DataEntregaReal.substring(0, 16);
            lblStatusEntrega.setText(item.DataEntregaReal.substring(0, 16));
            lblStatusEntrega.setTextColor(Color.parseColor(COR_OK));

            imgStatusEntrega.setImageResource(R.drawable.ic_carkey_ok);
        }


        String dataAgenda = "AGENDAMENTO PENDENTE";
        String corDataAgenda = COR_NOK;

        lblStatusDataEntregaPrevista.setText("AGENDA PENDENTE");

        btnExcluirAgendamento.setVisibility(View.GONE);

        // A scheduled date shows the date to the minute plus the weekday in upper case, and makes
        // the delete button visible.
        if (!Utils.StringEmpty(item.DataEntregaPrevista)) {
            Date d = app.ut.StringToDate(item.DataEntregaPrevista, "dd/MM/yyyy HH:mm:ss");
            dataAgenda = item.DataEntregaPrevista.substring(0, 16) + " - " + app.ut.DataParaDiaSemanaString(d).toUpperCase();


            btnExcluirAgendamento.setVisibility(View.VISIBLE);

            lblStatusDataEntregaPrevista.setText(item.DataEntregaPrevista.substring(0, 16));

            imgStatusAgendamento.setImageResource(R.drawable.ic_agenda_ok);
            corDataAgenda = COR_OK;

            // Scheduled but not delivered: the line turns COR_NOK, overriding the COR_OK set
            // above.
            if (Utils.StringEmpty(item.DataEntregaReal)) {

                DataEntregaReal.setTextColor(Color.parseColor(COR_NOK));

                texto = "ENTREGA PENDENTE";
            }
        }


        if (item.IdCliente > 0) {
            imgStatusAplicativo.setImageResource(R.drawable.ic_mobile2_ok);
        }


        data = "Pendente";
        cor = COR_NOK;
        imgStatusFatura.setImageResource(R.drawable.ic_fatura_nok);
        lblStatusFatura.setText("FATURAMENTO PENDENTE");


        // The first 10 characters of the sale date fill both the sale field and the billing
        // caption; without a sale date both say pending.
        if (!Utils.StringEmpty(item.DataVendaVeiculo)) {
            data = item.DataVendaVeiculo.substring(0, 10);
            imgStatusFatura.setImageResource(R.drawable.ic_fatura_ok);
            cor = COR_OK;
            lblStatusFatura.setText("FATURADO " + item.DataVendaVeiculo.substring(0, 10));
        }

        lblStatusFatura.setTextColor(Color.parseColor(cor));


        // DOCUMENTACAO
        if (item.StatusDocumentacao == 1) {
            // Status 1 is shown as registered for new cars and transferred for used ones, with the
            // document date when there is one.
            String dataDocumento = "";
            if (!Utils.StringEmpty(item.DataDocumento)) {
                // The stored value goes through ConverteStringDataHoraLocal, and only the first 10
                // characters of the result are shown.
                String dataconvertida = app.ConverteStringDataHoraLocal(item.DataDocumento);
                dataDocumento = dataconvertida.substring(0, 10);
            }

            if (item.NovoUsado.equals("N")) {
                lblStatusEmplacamento.setText("REGISTRADO " + dataDocumento);
            } else {
                lblStatusEmplacamento.setText("TRANSFERIDO " + dataDocumento);
            }

            imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_ok);
            lblStatusEmplacamento.setTextColor(Color.parseColor(COR_OK));
        } else if (item.StatusDocumentacao == 2) {
            imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_na);
            lblStatusEmplacamento.setTextColor(Color.parseColor(COR_NA));
            lblStatusEmplacamento.setText("SEM DESPACHANTE");

        } else if (item.StatusDocumentacao == 3) {
            // Status 3 (forwarded) shows the forwarding date in COR_AGE.
            String dataDocumentoEncaminhado = "";
            if (!Utils.StringEmpty(item.DataDocumentoEncaminhado)) {
                String dataconvertida = app.ConverteStringDataHoraLocal(item.DataDocumentoEncaminhado);
                dataDocumentoEncaminhado = dataconvertida.substring(0, 10);
            }

            lblStatusEmplacamento.setText("ENCAMINHADO " + dataDocumentoEncaminhado);

            imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_age);
            lblStatusEmplacamento.setTextColor(Color.parseColor(COR_AGE));

        } else if (item.StatusDocumentacao == 4) {
            // Status 4 shows the plating date with its own icon.
            String dataEmplacamento = "";
            if (!Utils.StringEmpty(item.DataEmplacamento)) {
                String dataconvertida = app.ConverteStringDataHoraLocal(item.DataEmplacamento);
                dataEmplacamento = dataconvertida.substring(0, 10);
            }

            lblStatusEmplacamento.setText("EMPLACADO " + dataEmplacamento);
            imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_emp);
            lblStatusEmplacamento.setTextColor(Color.parseColor(COR_OK));
        } else {
            lblStatusEmplacamento.setText("DESPACHANTE PENDENTE");
            imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_nok);
            lblStatusEmplacamento.setTextColor(Color.parseColor(COR_NOK));
        }
        // DOCUMENTACAO


        placa = "Pendente";
        // The plate field reads "Pendente" until a plate exists; the dispatcher tap uses the same
        // empty check to decide whether to open the plate editor.
        if (!Utils.StringEmpty(item.Placa)) {
            placa = item.Placa;
        }

        if (Utils.StringEmpty(item.NomeUsuarioEntrega)) {
            NomeUsuarioEntrega.setText("AGUARDANDO CONSULTOR");
        } else {
            NomeUsuarioEntrega.setText(item.NomeUsuarioEntrega);
        }


        // The washing note row is visible only for a washed vehicle, with a default text when the
        // note is empty.
        if (item.Lavado) {
            slObservacaoLavagem.setVisibility(View.VISIBLE);

            if (Utils.StringEmpty(item.ObservacaoLavagem)) {
                lblObservacaoLavagem.setText("Sem Observação");
            } else {
                lblObservacaoLavagem.setText(item.ObservacaoLavagem);
            }
        } else {
            slObservacaoLavagem.setVisibility(View.GONE);
        }


        lblEmpRev.setText(item.EmpresaOrigemVeiculo + "." + item.RevendaOrigemVeiculo);

        NomeCLiente.setText(app.ut.PrimeiraLetraPalavraMaiuscula(item.NomeCliente));
        NomeVendedor.setText(app.ut.PrimeiraLetraPalavraMaiuscula(item.NomeVendedor));
        SituacaoProposta.setText(item.SituacaoPropostaString);

        DescricaoModelo.setText(item.DescricaoModelo);
        Chassi.setText(item.Chassi);

        NovoUsado.setText(novoUsado);
        DesLocalizacao.setText(item.DesLocalizacao);

        AnoFabModelo.setText(item.AnoFabricacao + "/" + item.AnoModelo);
        DescCor.setText(item.DesCor);

        Placa.setText(placa);
        if (Utils.StringEmpty(item.Renavam)) {
            Renavam.setText("Não informado");
        } else {
            Renavam.setText(item.Renavam);
        }

        if (item.ComAvalias) {
            lblComAvalias.setText("Sim");
        } else {
            lblComAvalias.setText("Não");
        }

        lblEmpresaEntrega.setText("LOCAL: " + item.NomeEmpresaEntrega);

        // Proposal shown as company.branch.proposal, for example 1.2.345.
        Proposta.setText(item.EmpresaDMS + "." + item.RevendaDMS + "." + item.Proposta);

        // DataEmissaoProposta must have at least 10 characters, since substring(0, 10) throws
        // otherwise.
        DataEmissaoProposta.setText(item.DataEmissaoProposta.substring(0, 10));

        Veiculo.setText(item.Veiculo + "-" + item.SituacaoVeiculo);

        DataVendaVeiculo.setText(data);

        DataEntregaPrevista.setText(dataAgenda);
        lblStatusDataEntregaPrevista.setTextColor(Color.parseColor(corDataAgenda));

        slContato.setVisibility(View.GONE);


        DataEntregaReal.setText(texto);
        if (Utils.StringEmpty(texto)) {
            DataEntregaReal.setVisibility(View.GONE);
        } else {
            DataEntregaReal.setVisibility(View.VISIBLE);
        }

        Observacao.setText(item.Observacao);
        if (Utils.StringEmpty(item.Observacao)) {
            Observacao.setVisibility(View.GONE);
        } else {
            Observacao.setVisibility(View.VISIBLE);
        }


        // If the ID's text form contains ".0", as a floating value such as 1234.0 would, it is
        // removed to get 1234 before Integer.valueOf.
        String ID = (item.Id + "").replace(".0", "");
        Id.setText("ID " + app.ut.FormatThousandSeparator(Integer.valueOf(ID)) + " - " + item.NomeFantasia);

        TipoVenda.setText(item.TipoVendaString);

        lblNomeDepartamento.setText(item.NomeDepartamento);

        Modelo.setText(item.CodigoModelo);
        Combustivel.setText(item.DesCombustivel);

        // Contact number with thousands separators followed by the salesperson code.
        String nomvendedor = app.ut.FormatThousandSeparator(item.Contato) + " - Vendedor: " + item.CodigoVendedor;
        Contato.setText("Contato: " + nomvendedor);
        CodigoCliente.setText("Código Cliente DMS: " + app.ut.FormatThousandSeparator(item.CodigoClienteDMS));
        DataInclusao.setText(app.ConverteStringDataHoraLocal(item.DataInclusao));

        // The software step is shown only when MostrarSoftwareAgendaEntrega allows it for this
        // dealer type and brand.
        btnSoftware.setVisibility(View.VISIBLE);
        if (!app.MostrarSoftwareAgendaEntrega(item.TipoConcessionaria, item.Marca)) {
            btnSoftware.setVisibility(View.GONE);
        }

        // Both banners are reset first. A returned vehicle shows the banner, with the second line
        // only when it still has a schedule.
        slCancelada.setVisibility(View.GONE);
        lblCancelada2.setVisibility(View.GONE);
        if (item.VeiculoDevolvido) {
            slCancelada.setVisibility(View.VISIBLE);
            lblCancelada.setText("VEÍCULO DEVOLVIDO");
            if (!Utils.StringEmpty(item.DataEntregaPrevista)) {
                lblCancelada2.setVisibility(View.VISIBLE);
            }

        }

        // Checked after the returned-vehicle case, so when both hold the banner reads "PROPOSTA
        // CANCELADA".
        if (item.SituacaoProposta.equals("8")) {
            slCancelada.setVisibility(View.VISIBLE);
            lblCancelada.setText("PROPOSTA CANCELADA");
        }


        if (Utils.StringEmpty(item.DataPrevisaoAuto)) {
            DataPrevisaoAuto.setText("Não definida");
        } else {
            DataPrevisaoAuto.setText(item.DataPrevisaoAuto.substring(0, 16));
        }


        // The original date turns COR_NOK when it differs from the current DataEntregaPrevista,
        // that is, when the delivery was rescheduled.
        DataEntregaPrevistaOriginal.setTextColor(Color.parseColor(COR_OK));
        if (Utils.StringEmpty(item.DataEntregaPrevistaOriginal)) {
            DataEntregaPrevistaOriginal.setText("Não definida");
        } else {
            DataEntregaPrevistaOriginal.setText(item.DataEntregaPrevistaOriginal.substring(0, 16));

            if (!item.DataEntregaPrevistaOriginal.equals(item.DataEntregaPrevista)) {
                DataEntregaPrevistaOriginal.setTextColor(Color.parseColor(COR_NOK));
            }
        }

        // For an open item: delivered but without a plate reads "PLACA PENDENTE", anything else
        // "ENTREGA PENDENTE"; a closed item reads "FINALIZADO".
        if (item.Pendente) {

            if (!Utils.StringEmpty(item.DataEntregaReal) && Utils.StringEmpty(item.Placa)) {
                Status.setText("PLACA PENDENTE");
            } else {
                Status.setText("ENTREGA PENDENTE");
            }

        } else {
            Status.setText("FINALIZADO");

        }


        // The finance image was reset to pending at the start, so only the approved branch changes
        // it.
        if (item.FinanceiroAprovado) {
            lblStatusFinanceiro.setText("FINANCEIRO APROVADO");
            lblStatusFinanceiro.setTextColor(Color.parseColor(COR_OK));
            imgStatusFinanceiro.setImageResource(R.drawable.ic_money_ok);
        } else {
            lblStatusFinanceiro.setText("FINANCEIRO PENDENTE");
            lblStatusFinanceiro.setTextColor(Color.parseColor(COR_NOK));
        }


        // STATUS SOFTWARE

        if (item.StatusSoftwareAutomovel == 1) {

            // Software captions and icons depend on the brand code: the first check sets warranty
            // wording, the second its own service wording, and any other brand gets the generic
            // connected-services wording.
            if (item.Marca.equals("NISS")) {
                lblStatusSoftware.setText("GARANTIA REGISTRADA");
                imgStatusSoftware.setImageResource(R.drawable.ic_check_4);
            } else
                if (item.Marca.equals("GM")) {
                lblStatusSoftware.setText("ONSTAR REGISTRADO");
                imgStatusSoftware.setImageResource(R.drawable.ic_onstar_ok);
            } else {
                lblStatusSoftware.setText("SERVIÇOS CONECTADOS");
                imgStatusSoftware.setImageResource(R.drawable.ic_mobile2_ok);
            }
            lblStatusSoftware.setTextColor(Color.parseColor(COR_OK));
        } else if (item.StatusSoftwareAutomovel == 2) {

            if (item.Marca.equals("NISS")) {
                lblStatusSoftware.setText("SEM GARANTIA");
                imgStatusSoftware.setImageResource(R.drawable.ic_folder_white);
            } else {
                lblStatusSoftware.setText("NÃO APLICÁVEL");
                if (item.Marca.equals("GM")) {
                    imgStatusSoftware.setImageResource(R.drawable.ic_onstar_na);
                } else {
                    imgStatusSoftware.setImageResource(R.drawable.ic_mobile2_na);
                }
            }

            lblStatusSoftware.setTextColor(Color.parseColor(COR_NA));
        } else {

            if (item.Marca.equals("NISS")) {
                lblStatusSoftware.setText("GARANTIA PENDENTE");
                imgStatusSoftware.setImageResource(R.drawable.ic_tag_nok);
            } else if (item.Marca.equals("GM")) {
                lblStatusSoftware.setText("ONSTAR PENDENTE");
                imgStatusSoftware.setImageResource(R.drawable.ic_onstar_nok);
            } else {
                lblStatusSoftware.setText("SERVIÇOS PENDENTES");
                imgStatusSoftware.setImageResource(R.drawable.ic_mobile2_nok);
            }
            lblStatusSoftware.setTextColor(Color.parseColor(COR_NOK));
        }
        // STATUS SOFTWARE


        // STATUS SEGURO
        if (item.StatusSeguro == 1) {
            // The stored insurance date is parsed with dd/MM/yyyy HH:mm:ss, converted to local
            // time and shown as dd/MM HH:mm under the caption.
            Date dnegociacao = app.ConverteHoraLocal(app.ut.StringToDate(item.DataNegociacaoSeguro, "dd/MM/yyyy HH:mm:ss"));

            imgStatusSeguro.setImageResource(R.drawable.ic_seguro_ok);
            lblStatusSeguro.setText("SEGURADO\n" + app.ut.dateToString(dnegociacao, "dd/MM HH:mm"));
            lblStatusSeguro.setTextColor(Color.parseColor(COR_OK));
        } else if (item.StatusSeguro == 2) {
            imgStatusSeguro.setImageResource(R.drawable.ic_seguro_na);
            lblStatusSeguro.setTextColor(Color.parseColor(COR_NA));
            lblStatusSeguro.setText("NÃO APLICÁVEL");
        } else if (item.StatusSeguro == 3) {
            imgStatusSeguro.setImageResource(R.drawable.ic_seguro_en);
            lblStatusSeguro.setText("NEGOCIANDO SEGURO");
            lblStatusSeguro.setTextColor(Color.parseColor(COR_AGE));
        } else {
            imgStatusSeguro.setImageResource(R.drawable.ic_seguro_nok);
            lblStatusSeguro.setText("SEGURO PENDENTE");
            lblStatusSeguro.setTextColor(Color.parseColor(COR_NOK));
        }
        // STATUS SEGURO

        // STATUS REVISAO
        if (item.StatusRevisaoEntrega == 1) {
            // Status 3 means a review order is open and is shown in COR_AGE.
            imgStatusRevisao.setImageResource(R.drawable.ic_revisao_ok);
            lblStatusRevisao.setText("REVISÃO REALIZADA");
            lblStatusRevisao.setTextColor(Color.parseColor(COR_OK));
        } else if (item.StatusRevisaoEntrega == 2) {
            imgStatusRevisao.setImageResource(R.drawable.ic_revisao_na);
            lblStatusRevisao.setTextColor(Color.parseColor(COR_NA));
            lblStatusRevisao.setText("NÃO APLICÁVEL");
        } else if (item.StatusRevisaoEntrega == 3) {
            imgStatusRevisao.setImageResource(R.drawable.ic_revisao_age);
            lblStatusRevisao.setText("O.S. REV. ABERTA");
            lblStatusRevisao.setTextColor(Color.parseColor(COR_AGE));
        } else {
            imgStatusRevisao.setImageResource(R.drawable.ic_revisao_nok);
            lblStatusRevisao.setText("REVISÃO PENDENTE");
            lblStatusRevisao.setTextColor(Color.parseColor(COR_NOK));
        }
        // STATUS REVISAO

        if (item.StatusAcessoriosPagto == 2) {
            // Status 2 hides the payment row; 0 shows it as pending and any other value as paid.
            slPagamentoAcessorios.setVisibility(View.GONE);
        } else {

            slPagamentoAcessorios.setVisibility(View.VISIBLE);

            if (item.StatusAcessoriosPagto == 0) {
                lblPagtoAcessorios.setText("Pagamento Acessórios Pendente");
                imgPagtoAcessorios.setImageResource(R.drawable.ic_warning);
            } else {
                lblPagtoAcessorios.setText("Pagamento Acessórios Realizado");
                imgPagtoAcessorios.setImageResource(R.drawable.ic_curtir_face);
            }

        }


        // Reflects the time-confirmation toggle; hand-over is refused until this is true.
        if (item.ProntoEntrega) {
            imgStatusPronto.setImageResource(R.drawable.ic_clock_ok);
            lblStatusPronto.setText("HORÁRIO CONFIRMADO");
            lblStatusPronto.setTextColor(Color.parseColor(COR_OK));
        } else {
            imgStatusPronto.setImageResource(R.drawable.ic_clock_nok);
            lblStatusPronto.setText("HORÁRIO PREVISTO");
            lblStatusPronto.setTextColor(Color.parseColor(COR_NOK));
        }


        // STATUS LAVAGEM
        if (item.Lavado) {
            // The washing date is converted the same way as the insurance date.
            Date dLavagem = app.ConverteHoraLocal(app.ut.StringToDate(item.DataLavagem, "dd/MM/yyyy HH:mm:ss"));

            imgStatusLavagem.setImageResource(R.drawable.ic_car_wash_ok);
            lblStatusLavagem.setText("LAVADO\n" + app.ut.dateToString(dLavagem, "dd/MM HH:mm"));
            lblStatusLavagem.setTextColor(Color.parseColor(COR_OK));
        } else {
            imgStatusLavagem.setImageResource(R.drawable.ic_car_wash_nok);
            lblStatusLavagem.setText("LAVAGEM PENDENTE");
            lblStatusLavagem.setTextColor(Color.parseColor(COR_NOK));
        }
        // STATUS LAVAGEM


        if (Utils.StringEmpty(item.ObservacaoAtencao)) {
            // A non-empty attention note replaces the plain "Em atenção" or "Regular" caption; the
            // icon still follows the flag alone.
            if (item.VeiculoAtencao) {
                lblStatusAtencao.setText("Em atenção");
            } else {
                lblStatusAtencao.setText("Regular");
            }
        } else {
            lblStatusAtencao.setText(item.ObservacaoAtencao);
        }

        if (item.VeiculoAtencao) {
            imgSituacaoVeiculo.setImageResource(R.drawable.ic_warning);
        } else {
            imgSituacaoVeiculo.setImageResource(R.drawable.ic_check_round_white);
        }


        // Status 2 (no accessories) hides the accessories photo row.
        if (item.StatusAcessorios == 2) {
            slAcessorios.setVisibility(View.GONE);
        } else {
            slAcessorios.setVisibility(View.VISIBLE);
        }


        if (item.StatusAcessorios == 1) {
            imgStatusAcessorios.setImageResource(R.drawable.ic_acessorios_ok);
            lblStatusAcessorios.setText("ACESSÓRIOS OK");
            lblStatusAcessorios.setTextColor(Color.parseColor(COR_OK));
        } else if (item.StatusAcessorios == 2) {
            imgStatusAcessorios.setImageResource(R.drawable.ic_acessorios_na);
            lblStatusAcessorios.setTextColor(Color.parseColor(COR_NA));
            lblStatusAcessorios.setText("SEM ACESSÓRIOS");
        } else if (item.StatusAcessorios == 3) {
            imgStatusAcessorios.setImageResource(R.drawable.ic_acessorios_en);
            lblStatusAcessorios.setText("ACESSÓRIOS AGENDADO");
            lblStatusAcessorios.setTextColor(Color.parseColor(COR_AGE));
        } else {
            imgStatusAcessorios.setImageResource(R.drawable.ic_acessorios_nok);
            lblStatusAcessorios.setText("ACESSÓRIOS PENDENTE");
            lblStatusAcessorios.setTextColor(Color.parseColor(COR_NOK));
        }


        // Shown only when both the sale and delivery dates exist; the count is whatever
        // DiasEntreDatas returns for the two parsed dates.
        if (Utils.StringEmpty(item.DataVendaVeiculo) || Utils.StringEmpty(item.DataEntregaReal)) {
            QtdDias.setText("Pendente");
        } else {
            Date dataVenda = app.ut.StringToDate(item.DataVendaVeiculo, "dd/MM/yyyy HH:mm:ss");
            Date dataEntrega = app.ut.StringToDate(item.DataEntregaReal, "dd/MM/yyyy HH:mm:ss");
            int qtdDias = app.ut.DiasEntreDatas(dataVenda, dataEntrega);
            QtdDias.setText(qtdDias + " dias");
        }


        // AvaliacaoCliente is text; Float.valueOf throws NumberFormatException if it is not a
        // number.
        if (!Utils.StringEmpty(item.AvaliacaoCliente)) {
            slAvaliacao.setVisibility(View.VISIBLE);
            rating.setRating(Float.valueOf(item.AvaliacaoCliente));
            if (Utils.StringEmpty(item.ObservacaoCliente)) {
                lblAvaliacaoCliente.setText("Cliente não deixou observação.");
            } else {
                lblAvaliacaoCliente.setText("\"" + item.ObservacaoCliente + "\"");
            }
        } else {
            slAvaliacao.setVisibility(View.GONE);
        }


        // Alimentar Movimentações
        slMovimentacoes.removeAllViews();
        // The "no movements" caption shows when the list is null or empty; each added row clears
        // it.
        boolean mostrarLabel = true;
        if (item.Movimentacoes != null) {
            mostrarLabel = item.Movimentacoes.length == 0;
            for (Geral.TBuscaAgendaEntregaResultadoItemMov movimentacao : item.Movimentacoes) {
                // Tipo is an ordinal into TTipoMovimentoEntrega; a value outside the enum's range
                // throws ArrayIndexOutOfBoundsException.
                Geral.TTipoMovimentoEntrega tipoMovimento = Geral.TTipoMovimentoEntrega.values()[movimentacao.Tipo];
                // Title and icon for the movement come from its type, the new/used flag and the
                // brand.
                Geral.TMovimentoEntregaDet movi = app.ut.getMovimentoEntregaDet(tipoMovimento, item.NovoUsado, resultado.Itens[0].Marca);
                // Inflated with no parent, then added to slMovimentacoes at the end of the loop.
                View childlayout = getLayoutInflater().inflate(R.layout.lay_agenda_detalhe_item, null);

                ImageView imgIcon = (ImageView) childlayout.findViewById(R.id.imgIcon);
                TextView lblTitulo = (TextView) childlayout.findViewById(R.id.lblTitulo);
                TextView lblData = (TextView) childlayout.findViewById(R.id.lblData);
                TextView lblNomeUsuario = (TextView) childlayout.findViewById(R.id.lblNomeUsuario);
                TextView lblDescricao = (TextView) childlayout.findViewById(R.id.lblDescricao);
                TextView lblObservacaoUsuario = (TextView) childlayout.findViewById(R.id.lblObservacaoUsuario);
                LinearLayout slAnexos = (LinearLayout) childlayout.findViewById(R.id.slAnexos);
                // Captured as final so each row's listener keeps its own file list.
                final String[] listaArquivosUrl = movimentacao.ListaArquivosUrl;

                View parent = childlayout.findViewById(R.id.parent);
                parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The row opens the image viewer only when the movement has at least one
                        // file URL.
                        if (!app.ValidClick("detarquivos")) return;

                        if (listaArquivosUrl != null) {
                            if (listaArquivosUrl.length > 0) {

                                ArrayList<String> imgs = new ArrayList<>();
                                imgs.addAll(Arrays.asList(listaArquivosUrl));

                                new ImageSlider(app, imgs, 0, true).Show();
                            }
                        }
                    }
                });


                lblTitulo.setText(movi.Titulo);
                // A non-empty TituloAlternativo, such as the location name stored by
                // BuscaLocalizacao, replaces the standard title.
                if (!Utils.StringEmpty(movimentacao.TituloAlternativo)) {
                    lblTitulo.setText(movimentacao.TituloAlternativo);
                }
                imgIcon.setImageResource(movi.ImagemIdx);


                // Movement dates are parsed with dd/MM/yyyy HH:mm:ss, converted to local time and
                // shown as dd/MM HH:mm.
                Date Data = app.ConverteHoraLocal(app.ut.StringToDate(movimentacao.DataAcao, "dd/MM/yyyy HH:mm:ss"));

                lblData.setText(app.ut.dateToString(Data, "dd/MM HH:mm") + " -");
                lblNomeUsuario.setText(app.ut.PrimeiraLetraPalavraMaiuscula(movimentacao.NomeUsuario));

                if (!Utils.StringEmpty(movimentacao.Descricao)) {
                    lblDescricao.setText(movimentacao.Descricao);
                    lblDescricao.setVisibility(View.VISIBLE);
                } else {
                    lblDescricao.setVisibility(View.GONE);
                }

                if (!Utils.StringEmpty(movimentacao.ObservacaoUsuario)) {
                    lblObservacaoUsuario.setText(movimentacao.ObservacaoUsuario);
                    lblObservacaoUsuario.setVisibility(View.VISIBLE);
                } else {
                    lblObservacaoUsuario.setVisibility(View.GONE);
                }

                // Movements flagged AlertarEquipe get the highlight background #6f2337.
                if (movimentacao.AlertarEquipe) {
                    childlayout.setBackgroundColor(Color.parseColor("#6f2337"));
                }


                // The attachment marker follows ListaArquivos, while the tap handler uses
                // ListaArquivosUrl.
                if (!Utils.StringEmpty(movimentacao.ListaArquivos)) {
                    slAnexos.setVisibility(View.VISIBLE);
                } else {
                    slAnexos.setVisibility(View.GONE);
                }


                slMovimentacoes.addView(childlayout);
                mostrarLabel = false;
            }
        }

        // Shows the caption only when no row was added.
        if (mostrarLabel) {
            lblSemMovimento.setVisibility(View.VISIBLE);
        } else {
            lblSemMovimento.setVisibility(View.GONE);
        }

        // Makes content visible; up to here it has stayed at alpha 0 since onCreate.
        content.setAlpha(1);

    }


}
