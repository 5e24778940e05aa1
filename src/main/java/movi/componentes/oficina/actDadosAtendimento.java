/*
 * Shows one workshop appointment, keyed by the company, dealer and contact numbers from the
 * launching Intent. Data is fetched off the main thread by BuscaDados into the shared field
 * resultado, then AlimentaDados draws the timeline, vehicle, customers, chats, totals from the
 * local SQLite tables and scheduled services. Timeline buttons and panel taps go to handler
 * methods that check permissions and ask for confirmation, then send named parameters through
 * AtualizaAtendimento, which either redraws from the returned data or starts a fresh BuscaDados.
 * Almost every handler reads resultado and Clientes[0], so they depend on a finished load. Two
 * receivers trigger work: a refresh broadcast registered between onResume and onPause, and a
 * download-complete receiver registered for the activity's lifetime that shares the downloaded
 * checklist PDF.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.agenda.SelecaoData;
import movi.componentes.agenda.SelecaoHorarioVendedor;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.cliente.BuscaClienteDMS;
import movi.componentes.cliente.ChatAndamentoItem;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.objetos.ExtendedLayout;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;
import movi.componentes.objetos.actNavegador;
import movi.componentes.telas.ActionSheet;
import movi.componentes.telas.TelaPergunta;

public class actDadosAtendimento extends ExtendedActivity {

	/**
	 * Together with revenda and contato this is the appointment key read from the Intent extras;
	 * it drives the remote fetches, the local SQLite queries and the match in the refresh
	 * receiver.
	 */
	private int empresa;
	private int revenda;
	private long contato;
	/**
	 * Customer code of the vehicle owner, recomputed on every AlimentaDados: it starts as
	 * resultado.IdClienteDMS and is replaced by the first client whose Origem is "P"; it is passed
	 * to DadosContato and to IncluiSocioCondutor.
	 */
	private long clienteProprietario;
	/**
	 * Sum of the eight part and service totals, rebuilt by AlimentaTotalOS; in the Concessionaria
	 * module a value above zero makes AlimentaDados treat the order as closed.
	 */
	private double totalGeralOS;

	/**
	 * Parts totals per TIPO_SERVICO_OS group, reset to zero at the start of every AlimentaTotalOS;
	 * the "E" pair is the amount offered in registraPagamento.
	 */
	private double totalPecasE;
	private double totalPecasI;
	private double totalPecasG;
	private double totalPecasR;

	/**
	 * Service totals per TIPO_SERVICO_OS group; any item whose TIPO is not "P" is counted here by
	 * AlimentaTotalOS.
	 */
	private double totalServicosE;
	private double totalServicosI;
	private double totalServicosG;
	private double totalServicosR;

	private ImageView imgCliente;
	private TextView lblNomeCliente, lblTipoCliente, lblStatusCadastro, lblAcessarPerfil;

	private ScrollView scroll;
	private HorizontalScrollView scrollContatos;
	private LinearLayout slSolicitacoes2;
	private LinearLayout slContatos;
	private LinearLayout slChatItens;

	private View panelChat;
	private View slQtdMensagemPendente;
	private ImageView imgVeiculo;
	private ImageView imgTipoCliente;
	private TextView lblUltimaMensagem;
	/**
	 * Id of the open chat whose IdCliente equals the first client's; reset to 0 on every render,
	 * and when above zero AbreConversaLead opens that chat instead of creating one.
	 */
	private long idLeadPrincipal = 0;
	
	private ExtendedImageView imgStatus;
	private ExtendedLayout pnlAgendaColor;
	private ExtendedLayout pnlAgendaColor2;
	private ExtendedImageView imgStatusCadastro;
	private RelativeLayout gridContent;
	private View semRegistrosTotal;
	private View slTotalE;
	private View slTotalI;
	private View slTotalG;
	private View slTotalOs;
	private View slTotalR;

	private TextView lblTotalPecasE;
	private TextView lblTotalServicosE;
	private TextView lblTotalE;

	private TextView lblTotalPecasI;
	private TextView lblTotalServicosI;
	private TextView lblTotalI;

	private TextView lblTotalPecasG;
	private TextView lblTotalServicosG;
	private TextView lblTotalG;

	private TextView lblTotalPecasR;
	private TextView lblTotalServicosR;
	private TextView lblTotalR;
	
	private TextView lblSituacaoStr;
	private TextView lblDesModelo;
	private TextView lblChassi;
	private TextView lblPlaca;
	private TextView lblSolicitacoesAtendimento;
	private LinearLayout pnlCronologia;
	
	private LinearLayout pnlServicosAgendados;
	private LinearLayout pnlServicos;
	private RequestManager glide;
	private View btnCancelarAgendamento;
	private View btnIncluirProvidencia;
	/**
	 * Distinct mobile numbers exactly 15 characters long, rebuilt on each render; the share panel
	 * sends to the single entry directly or offers a picker when there are more.
	 */
	private ArrayList<String> listaTelefones = new ArrayList<>();
	private View btnSolicitarPagamento;
	
	private Aplicacao app;
	/**
	 * Latest full appointment data; it is replaced by BuscaDados, by the result of
	 * AtualizaAtendimento and by the IncluiProvidencia callback, and nearly all click handlers
	 * dereference it without a null check.
	 */
	private Geral.TBuscaDadosAtendimentoResultado resultado;
	private Geral.TAtualizaAtendimentoResultado resultadoAtualiza;
	private Geral.TEnviaArquivoResultado resultadoEnvio;
	/**
	 * Appointment list fetched by BuscaDadosAtualizados; registraRecebimento and
	 * registraEncerramento read only its first entry after getAgendamentoValido confirms it is not
	 * empty.
	 */
	private Geral.TBuscaListaAgendamentosResultado resultadoTemp;
	private View progress;
	/**
	 * The reschedule flow keeps the date screen, the chosen date and the hour screen in fields so
	 * the hour callback can close both screens and ReagendarServico can format dataSel later.
	 */
	private SelecaoData selData;
	private Date dataSel;
	private SelecaoHorarioVendedor telaHorario;
	/**
	 * Written by the worker threads for rescheduling, cancelling and notifying, and read back in
	 * the runnable they post to the main looper.
	 */
	private boolean operacaook;
	/**
	 * Guard that keeps one BuscaDados request in flight; a call made while it is true returns at
	 * once and is not queued, and the posted callback clears it.
	 */
	private boolean buscando = false;
	/**
	 * True until the first onResume, which is skipped because onCreate already started the first
	 * load.
	 */
	private boolean criandoTela = true;
	/**
	 * Set just before finish() so the onResume that can follow does not start a new fetch.
	 */
	private boolean ignorarUpdate = false;
	private Geral.TChatNovoResultado resultadoChat;
	/**
	 * True while the IncluiProvidencia screen is open, set after Show and cleared by its close
	 * callback, so onResume does not reload under it.
	 */
	private boolean incluindoProvidencia = false;
	private SwipeRefreshLayout swipeRefresh;
	private Geral.TBuscaDadosCheckinResultado resultadoCheckin;
	/**
	 * Payment page URL, assigned only when the first payment has Situacao "P"; handle_pagarOS does
	 * nothing while it is empty.
	 */
	private String urlPagto;

	/**
	 * Refreshes when the "data" extra equals "Empresa,Revenda,Contato" of the loaded appointment,
	 * compared with IsEqual; for example company 1, dealer 2 and contact 345 match only the text
	 * "1,2,345".
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {

			String msg = intent.getStringExtra("data");
			// A broadcast arriving before the first successful load has nothing to compare with,
			// so it is dropped.
			if (resultado == null) return;
			if (resultado.DadosAtendimento == null) return;

			String txt = resultado.DadosAtendimento.Empresa + "," + resultado.DadosAtendimento.Revenda + "," + resultado.DadosAtendimento.Contato;
			if (!app.ut.IsEqual(txt,msg)) return;

			// Goes through the buscando guard, so a broadcast during a running fetch causes no
			// second request.
			BuscaDados(true, false);
		}
	};	
	private RelativeLayout gridParent;

	/**
	 * Builds the screen from the extras, wires every button to its handler, starts the first load
	 * and registers the download receiver that onDestroy unregisters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    		setContentView(R.layout.lay_dados_atendimento);

		Bundle extras = getIntent().getExtras();
		// TIPO_MODULO is an ordinal of Geral.TModuloApp, the same form the checklist and vehicle
		// screens receive from app.Modulo.ordinal(); the launching Intent has to carry these
		// extras.
		int tipo = extras.getInt("TIPO_MODULO");
		app = new Aplicacao(this, Geral.TModuloApp.values()[tipo]);

		PanelTopo topo = new PanelTopo(this,"Dados do Atendimento", app);
		// The top bar close action just finishes the activity.
		topo.closeListener = new Constantes.OnBtnCancel() {public void onSelected(Object obj,String valor) {finish();}};

		topo.btnSettings.setVisibility(View.VISIBLE);
		// The settings button is used as a manual refresh; ValidClick gates repeated taps by key
		// before the reload.
		topo.btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!app.ValidClick("btnsettings")) return;
				app.ut.ToqueFeedback();
				BuscaDados(true, false);
			}
		});

		topo.imgSettings.setImageResource(R.drawable.ic_update_2);

		// These three values stay fixed for the activity's lifetime; a reload always asks for this
		// same appointment.
		empresa   = extras.getInt("EMPRESA");
		revenda   = extras.getInt("REVENDA");
		contato   = extras.getLong("CONTATO");

		imgStatus				= (ExtendedImageView) findViewById(R.id.imgStatus);
		lblSituacaoStr 			= (TextView) findViewById(R.id.lblSituacaoStr);
		lblNomeCliente 			= (TextView) findViewById(R.id.lblNomeCliente);
		lblDesModelo 			= (TextView) findViewById(R.id.lblDesModelo);
		lblChassi 				= (TextView) findViewById(R.id.lblChassi);
		lblPlaca 				= (TextView) findViewById(R.id.lblPlaca);
		panelChat 				= findViewById(R.id.panelChat);
		slContatos 				= (LinearLayout) findViewById(R.id.slContatos);
		scrollContatos 			= (HorizontalScrollView) findViewById(R.id.scrollContatos);
		slSolicitacoes2 		= (LinearLayout) findViewById(R.id.slSolicitacoes2);
		slChatItens 			= (LinearLayout) findViewById(R.id.slChatItens);
		scroll 					= (ScrollView) findViewById(R.id.scroll);

		lblTipoCliente 			= (TextView) findViewById(R.id.lblTipoCliente);
		imgCliente 				= (ImageView) findViewById(R.id.imgCliente);
		lblStatusCadastro 		= (TextView) findViewById(R.id.lblStatusCadastro);
		imgStatusCadastro		= (ExtendedImageView) findViewById(R.id.imgStatusCadastro);
		lblAcessarPerfil 		= (TextView) findViewById(R.id.lblAcessaPerfil);
		slQtdMensagemPendente 	= findViewById(R.id.slQtdMensagemPendente);
		lblUltimaMensagem 		= (TextView) findViewById(R.id.lblUltimaMensagem);
		imgTipoCliente 			= (ImageView) findViewById(R.id.imgTipoCliente);
		
		semRegistrosTotal 		= findViewById(R.id.semRegistrosTotal);
		slTotalE 				= findViewById(R.id.slTotalE);
		lblTotalPecasE 			= (TextView) findViewById(R.id.lblTotalPecasE);
		lblTotalServicosE 		= (TextView) findViewById(R.id.lblTotalServicosE);
		lblTotalE 				= (TextView) findViewById(R.id.lblTotalE);

		slTotalI 				= findViewById(R.id.slTotalI);
		lblTotalPecasI 			= (TextView) findViewById(R.id.lblTotalPecasI);
		lblTotalServicosI 		= (TextView) findViewById(R.id.lblTotalServicosI);
		lblTotalI 				= (TextView) findViewById(R.id.lblTotalI);

		slTotalG 				= findViewById(R.id.slTotalG);
		lblTotalPecasG 			= (TextView) findViewById(R.id.lblTotalPecasG);
		lblTotalServicosG 		= (TextView) findViewById(R.id.lblTotalServicosG);
		lblTotalG 				= (TextView) findViewById(R.id.lblTotalG);

		slTotalR 				= findViewById(R.id.slTotalR);
		lblTotalPecasR 			= (TextView) findViewById(R.id.lblTotalPecasR);
		lblTotalServicosR 		= (TextView) findViewById(R.id.lblTotalServicosR);
		lblTotalR 				= (TextView) findViewById(R.id.lblTotalR);

		imgVeiculo 				= (ImageView) findViewById(R.id.imgVeiculo);

		slTotalOs 				= findViewById(R.id.slTotalOs);
		lblSolicitacoesAtendimento = (TextView) findViewById(R.id.lblSolicitacoesAtendimento);

		pnlCronologia 			= (LinearLayout) findViewById(R.id.pnlCronologia);
		pnlServicosAgendados 	= (LinearLayout) findViewById(R.id.pnlServicosAgendados);
		pnlServicos 			= (LinearLayout) findViewById(R.id.pnlServicos);

		// One request manager is shared by all timeline items built in AlimentaDados.
		glide = Glide.with(app.ctx);

		View slPerfilCliente 	= findViewById(R.id.slPerfilCliente);
		View btnNotificarCliente 	= findViewById(R.id.btnNotificarCliente);
		View opcoesVeiculo 		= findViewById(R.id.opcoesVeiculo);
		View slVeiculo 			= findViewById(R.id.slVeiculo);
		View imgArrowVeiculo 	= findViewById(R.id.imgArrowVeiculo);

		// In the Geral module the notify, profile, vehicle options and contacts areas are shown;
		// every other module hides them and instead makes the vehicle row open the vehicle record.
		if (app.Modulo == Geral.TModuloApp.Geral) {

			btnNotificarCliente.setVisibility(View.VISIBLE);
			btnNotificarCliente.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!app.ValidClick("notificar")) return;
					// The permission is checked before the confirmation dialog, so a user without
					// it never sees the question.
					if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoIncluirAgendamentoOficina,false)) {
						app.ut.MensagemAviso("É necessário ter a permissão de inclusão de agendamento para notificar cliente.\n- Código Admin: 75");
						return;
					}

					TelaPergunta tela;
					tela = new TelaPergunta(app, "Enviar push de atualização do atendimento?");
					tela.btnOklistener = new Constantes.OnBtnOk() {
						@Override
						public void onSelected(Object sender, String valor) {
							EnviarNotificacaoCliente();
						}
					};
					tela.Show();
				}
			});

			slPerfilCliente.setVisibility(View.VISIBLE);
			slPerfilCliente.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!app.ValidClick("slPerfilCliente")) return;
					// Reads Clientes[0], so it depends on a completed load with at least one
					// client; unregistered clients (IdCliente 0 or less) do nothing.
					if (resultado.Clientes[0].IdCliente <= 0) return;
					if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaPerfilCliente,false)) {
						app.ut.MensagemAviso("Função para visualizar perfil do cliente não liberada.\n- Código Admin: 82");
						return;
					}
					Intent act = new Intent(Intent.ACTION_MAIN);
					// The profile screen is started by class name inside this app's package;
					// request code 1004 is not handled in onActivityResult, so its result only
					// leads to the normal onResume refresh.
					act.setComponent(new ComponentName(getApplicationContext().getPackageName(), "movi.admin.gerencial.actPerfilCliente"));
                	act.putExtra("ID_CLIENTE", resultado.Clientes[0].IdCliente);
                	((Activity) app.ctx).startActivityForResult(act, 1004);
				}
			});

			opcoesVeiculo.setVisibility(View.VISIBLE);
			scrollContatos.setVisibility(View.VISIBLE);
			imgArrowVeiculo.setVisibility(View.GONE);

		} else {

			btnNotificarCliente.setVisibility(View.GONE);
			slPerfilCliente.setVisibility(View.GONE);
			opcoesVeiculo.setVisibility(View.GONE);
			scrollContatos.setVisibility(View.GONE);
			imgArrowVeiculo.setVisibility(View.VISIBLE);

			slVeiculo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!app.ValidClick("slveiculo")) return;
					Handle_veiculoTapped();
				}
			});

		}

		// Starts hidden; AlimentaDados decides on each render whether it is shown.
		btnSolicitarPagamento = findViewById(R.id.btnSolicitarPagamento);
		btnSolicitarPagamento.setVisibility(View.GONE);
		btnSolicitarPagamento.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			if (!app.ValidClick("btnpagamento")) return;
			Handle_solicitaPagamentoClick();
		}});

		gridContent 			= (RelativeLayout) findViewById(R.id.gridContent);
		// The content stays hidden until BuscaDados renders a successful result.
		gridContent.setVisibility(View.GONE);

		pnlAgendaColor = (ExtendedLayout) findViewById(R.id.pnlAgendaColor);
		pnlAgendaColor2 = (ExtendedLayout) findViewById(R.id.pnlAgendaColor2);
		pnlAgendaColor.setVisibility(View.VISIBLE);

		btnCancelarAgendamento = findViewById(R.id.btnCancelarAgendamento);
		btnCancelarAgendamento.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			if (!app.ValidClick("opcao")) return;
			handle_cancelarAgendamento();
		}});

		// Shared overlay shown by every background operation and hidden in its posted callback.
		progress = findViewById(R.id.layProgressOverlay);
		progress.setVisibility(View.GONE);

		gridParent = (RelativeLayout) findViewById(R.id.gridParent);

		View panelshare = findViewById(R.id.panelshare);
		panelshare.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			if (!app.ValidClick("share")) return;

			// An empty list only warns; one number goes straight to WhatsApp with the app download
			// link, several open the picker built by mostraMenuContextoTelefone.
			if (listaTelefones.size() == 0) {
				app.ut.MensagemAviso("Nenhum telefone válido está cadastrado.");
				return;
			}

			String body = "Segue o link para download do app " + resultado.ParametrosApp.NomeApp + ": " + resultado.ParametrosApp.AppLink;
			if (listaTelefones.size() == 1) {
				app.ut.ChamarWhats(listaTelefones.get(0), body);
			} else {
				mostraMenuContextoTelefone();
			}
		}});

		View slImageAdd = findViewById(R.id.slImageAdd);
		slImageAdd.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			if (!app.ValidClick("slimageadd")) return;

			// Adding a driver needs a chassis, because HandleNovoCondutor links the chosen
			// customer to this vehicle.
			if (Utils.StringEmpty(resultado.DadosAtendimento.Veiculo.Chassi)) {
				app.ut.MensagemAviso("Chassi não informado.\nNão é possível continuar.");
				return;
			}

	    	app.ut.ToqueFeedback();

			// The search screen returns the chosen customer code, which HandleNovoCondutor sends
			// with the owner code and the chassis.
			BuscaClienteDMS tela = new BuscaClienteDMS(app, "CONDUTOR");
			tela.listener = new Constantes.DataSelectedListener() {
				public void onSelected(long cliente, String condutor) {
					HandleNovoCondutor(cliente);
				}
			};
			tela.Show(gridParent);
		}});

		View txtFichaVeiculo = findViewById(R.id.panelFichaVeiculo);
		txtFichaVeiculo.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			if (!app.ValidClick("panelfichaveiculo")) return;
			Handle_veiculoTapped();
		}});

		View txtManutencaoFicha = findViewById(R.id.panelManutencaoFicha);
		txtManutencaoFicha.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			if (!app.ValidClick("panelmanutencaoficha")) return;

			// The maintenance sheet is keyed by chassis, so an appointment without a vehicle stops
			// here before the permission check.
			if (Utils.StringEmpty(resultado.DadosAtendimento.Veiculo.Chassi)) {
				app.ut.MensagemAviso("Este agendamento não possui veículo associado.");
				return;
			}

			if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarFichaSeguimento,false)) {
				app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
				return;
			}

			// Any change saved on the maintenance sheet triggers a full reload through
			// updatedListener.
			FichaSeguimentoManutencao tela = new FichaSeguimentoManutencao(app,resultado.DadosAtendimento.Veiculo.Chassi, gridParent,0,0,0);
			tela.updatedListener = new Constantes.DataRefreshedListener() {
				public void onDataRefreshed(int dadosAlterados, String controleRetorno) {
					BuscaDados(true, false);
				}
			};
			tela.Show();
		}});

		View panelAlterarVeiculo = findViewById(R.id.panelAlterarVeiculo);
		panelAlterarVeiculo.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			if (!app.ValidClick("alterarveiculo")) return;

			// Lists the customer's vehicles; the chassis picked comes back in objetoRetorno and,
			// after confirmation, is sent as OFICINA_CHASSI_AGENDAMENTO through
			// AtualizaAtendimento.
			VeiculosCliente tela = new VeiculosCliente(
					app,
					resultado.IdClienteDMS,
					gridParent,
					resultado.DadosAtendimento.Empresa,
					resultado.DadosAtendimento.Revenda,
					resultado.ParametrosApp.IdEmpresaGrupo,
					""
			);
			tela.listener = new Constantes.DataRefreshedListener() {
				public void onDataRefreshed(int registrosAlterados, String objetoRetorno) {
					// Copied into a final local so the inner confirmation listener can capture it.
					final String chassi = objetoRetorno;
					TelaPergunta tela = new TelaPergunta(app, "Alterar o agendamento para o veículo de chassi " + objetoRetorno + "?");
					tela.btnOklistener = new Constantes.OnBtnOk() {
						@Override
						public void onSelected(Object sender, String valor) {
							Geral.TParametro parametro = new Geral.TParametro();
							parametro.Nome = "OFICINA_CHASSI_AGENDAMENTO";
							parametro.Valor = chassi;
							AtualizaAtendimento(new Geral.TParametro[]{parametro});
						}
					};
					tela.Show();
				}
			};
			tela.Show();
		}});

		View btnConversar = findViewById(R.id.btnConversar);
		btnConversar.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			if (!app.ValidClick("btnConvesar")) return;
			HandleConversaClick();
		}});

		//Providência
		btnIncluirProvidencia = findViewById(R.id.btnIncluirProvidencia);
		// Hidden by default; AlimentaDados shows it only in the Geral module and only while the
		// appointment is not Fechado.
		btnIncluirProvidencia.setVisibility(View.GONE);
		btnIncluirProvidencia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!app.ValidClick("providenciaTapped")) return;

				if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoIncluirProvidenciaAtendimento, false)) {
					app.ut.MensagemAviso("Usuário não possui permissão para incluir providências (67 Admin).");
					return;
				}

				// The origin is wrapped in commas, so an Origem of "X" is passed as ",X,".
				IncluiProvidencia tela = new IncluiProvidencia(app, "," + resultado.DadosAtendimento.Origem + ",", empresa, revenda, contato);
				tela.OnProvidenciaCriada = new Constantes.DataSelectedObject() {
					@Override
					public void onSelected(Object sender, String controleRetorno) {
						// The screen returns a complete appointment result, which replaces the
						// field and is redrawn without a network fetch.
						resultado = (Geral.TBuscaDadosAtendimentoResultado) sender;
						AlimentaDados(false);
					}
				};
				tela.OnTelaFechada = new Constantes.OnBtnOk() {
					@Override
					public void onSelected(Object sender, String valor) {
						incluindoProvidencia = false;
					}
				};
				tela.Show();
				// Set after Show; OnTelaFechada clears it, which lets onResume reload again.
				incluindoProvidencia = true;
			}
		});

		// Pull to refresh reloads from the top; the spinner is stopped in the BuscaDados callback.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				app.ut.ToqueFeedback();
				BuscaDados(true,false);
			}
		});

		// First load; because criandoTela is still true, the onResume that follows does not fetch
		// again.
		BuscaDados(true,false);
		// The download manager is another app: its broadcast needs an exported receiver (Android 14 asks for the flag).
		ContextCompat.registerReceiver(this, onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
	}

	/**
	 * Opens the in-app browser only when a pending payment URL was found in the last render;
	 * otherwise the tap does nothing.
	 */
	private void handle_pagarOS() {
		if (!Utils.StringEmpty(urlPagto)) {
			Intent i = new Intent(app.ctx, actNavegador.class);
			i.putExtra("URL",urlPagto);
			i.putExtra("TITULO","Pagar Ordem de Serviço");
			startActivityForResult(i, 1004);
		}
	}

	/**
	 * Reschedule flow: the date picker calls SelData_OnDataSelecionada, whose hour picker then
	 * calls ReagendarServico with the chosen block.
	 */
	private void handle_reagendar() {
		selData = new SelecaoData(app,false,0,true);
		selData.listener = new Constantes.DateSelectedListener() {
			@Override
			public void onSelected(String dataSelecionada, int diaSemanaISO, int qtdeAgendaAtual, int qtdeAgendaTrasfer) {
				SelData_OnDataSelecionada(dataSelecionada);
			}
		};
		selData.Show();
	}

	private void SelData_OnDataSelecionada(String dataSelecionada) {
		// The picker returns the date as "dd/MM/yyyy" text; the parsed Date is kept in dataSel for
		// the request.
		dataSel = app.ut.StringToDate(dataSelecionada, "dd/MM/yyyy");
		telaHorario = new SelecaoHorarioVendedor(app, resultado.ParametrosApp.IdEmpresa, dataSel, 0, resultado.DadosAtendimento.Contato,false);
		telaHorario.OnHorarioSelecionado = new Constantes.DataSelectedObject() {
			public void onSelected(Object objeto, String controleRetorno) {
				// Both picker screens are removed before the request starts so the user returns to
				// this screen.
				telaHorario.RemoverTela();
				selData.RemoverTela();
				Geral.TMobBlocoHorario horaSel = (Geral.TMobBlocoHorario) objeto;
				ReagendarServico(horaSel);
			}
		};

		telaHorario.Show();
	}

	/**
	 * Sends the reschedule as start and end texts made of the chosen date in "dd/MM/yyyy", a
	 * space, and the block's HoraIni or HoraFim; the block's CodigoCliente is narrowed to int.
	 */
	private void ReagendarServico(final Geral.TMobBlocoHorario horaSel) {
		progress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
            public void run() {
				String data = app.ut.dateToString(dataSel, "dd/MM/yyyy");
        		String horaIni = data  + " " + horaSel.HoraIni;
				String horaFim = data  + " " + horaSel.HoraFim;
				operacaook = app.ReagendarServico(resultado.DadosAtendimento.Empresa,resultado.DadosAtendimento.Revenda,resultado.DadosAtendimento.Contato,horaIni,horaFim, (int) horaSel.CodigoCliente);
            	new Handler(getMainLooper()).post(new Runnable(){
		              public void run() {
		            	  // Every posted callback in this class first checks IsFinishing so
		            	  // nothing touches views after the activity is closing.
		            	  if (app.ut.IsFinishing()) return;
						  progress.setVisibility(View.GONE);
		            	  if (!operacaook) {
		            		  app.ut.MensagemAviso(app.getMensagemErro());
		            	  } else {
		            		  app.ut.MensagemConfirmacao("Agendamento atualizado com sucesso!");
		            		  // On success the screen reloads so the timeline shows the new slot.
		            		  BuscaDados(true, false);
		            	  }
		              }
					});
            }}).start();	
		
	}

	/**
	 * Opens the vehicle record by chassis with request code 1021; when that screen returns
	 * RESULT_OK, onActivityResult closes this one.
	 */
	private void Handle_veiculoTapped() {
        if (Utils.StringEmpty(resultado.DadosAtendimento.Veiculo.Chassi)) {
			app.ut.MensagemAviso("Este agendamento não possui veículo associado.");
        	return;
        }

        // Only the Geral module needs the record menu permission; other modules open it directly.
        if (app.Modulo == Geral.TModuloApp.Geral) {
			if (!app.PermissaoFuncao(Geral.TDicFuncao.MenuFichaSeguimento, false)) {
				app.ut.MensagemAviso("Menu da ficha de seguimento não liberado.");
				return;
			}
		}

		Intent act = new Intent(app.ctx, actFichaSeguimento.class);
		act.putExtra("TIPO_MODULO",app.Modulo.ordinal());
		act.putExtra("CHASSI",resultado.DadosAtendimento.Veiculo.Chassi);
		startActivityForResult(act, 1021);
	}
	
	/**
	 * Runs the same checks as closing the order, then reloads with solicitaPagamento true so
	 * registraPagamento works on fresh data and fresh totals.
	 */
	private void Handle_solicitaPagamentoClick() {

		if (app.Configuracoes.CodigoDMS <= 0) {
			app.ut.MensagemAviso("Código de usuário não identificado.");
			return;
		}

		if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoSolicitarPagamento,false)) {
			app.ut.MensagemAviso("Usuário não possui permissão para solicitar pagamento.");
			return;
		}

		if (resultado.DadosAtendimento.OsDMS.Nro <= 0) {
			app.ut.MensagemAviso("O.S. pendente de abertura.");
			return;
		}
		
		// A SituacaoOs of "9" is treated as an already closed order, matching the warning text.
		if (app.ut.IsEqual(resultado.DadosAtendimento.OsDMS.SituacaoOs,"9")) {
			app.ut.MensagemAviso("O.S. já encerrada.");
			return;
		}

		BuscaDados(false,true);
		
	}
	
	/**
	 * Completion toggle: after the checks it fetches the appointment list again, and
	 * registraEncerramento picks the direction from DataConclusao.
	 */
	void Handle_encerramentoTapped() {

		if (app.Configuracoes.CodigoDMS <= 0) {
			app.ut.MensagemAviso("Código de usuário não identificado.");
			return;
		}

		if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditaRecebimentoVeiculoOficina,false)) {
			app.ut.MensagemAviso("Usuário não possui permissão para receber o veículo.");
			return;
		}

		if (resultado.DadosAtendimento.OsDMS.Nro <= 0) {
			app.ut.MensagemAviso("O.S. pendente de abertura.");
			return;
		}
		
		if (app.ut.IsEqual(resultado.DadosAtendimento.OsDMS.SituacaoOs,"9")) {
			app.ut.MensagemAviso("O.S. já encerrada.");
			return;
		}

		BuscaDadosAtualizados(false,true);
		
	}
	
	/**
	 * Receiving toggle is allowed only before a service order number exists; once Nro is above
	 * zero the tap silently does nothing.
	 */
	void Handle_recebimentoTapped() {

		if (app.Configuracoes.CodigoDMS <= 0) {
			app.ut.MensagemAviso("Código de usuário não identificado.");
			return;
		}

		if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditaRecebimentoVeiculoOficina,false)) {
			app.ut.MensagemAviso("Usuário não possui permissão para receber o veículo.");
			return;
		}

		if (resultado.DadosAtendimento.OsDMS.Nro > 0) return;
		
		BuscaDadosAtualizados(true,false);
	}

	/**
	 * A registered first client opens or creates a lead chat; an unregistered one needs a mobile
	 * number and gets WhatsApp or phone options.
	 */
	private void HandleConversaClick() {

		if (!app.PermissaoFuncao(Geral.TDicFuncao.MenuLead, false)) {
			app.ut.MensagemAviso("Geração de leads não habilitada para este usuário.");
			return;
		}

		if (resultado.Clientes[0].IdCliente > 0) {
			AbreConversaLead();
		} else {

			if (Utils.StringEmpty(resultado.Clientes[0].TelCelular)) {
				app.ut.MensagemAviso("Celular não cadastrado.");
				return;
			}

			AbreOpcoesContato();
		}

	}

	private void AbreOpcoesContato() {

		final String telefone =  resultado.Clientes[0].TelCelular;
		ArrayList<Geral.TBotao> opcoes = new ArrayList<Geral.TBotao>();
		// The double-brace block is an anonymous subclass whose initializer sets the button
		// fields.
		opcoes.add(new Geral.TBotao() {{
			Texto = "WhatsApp";
			CorTexto = "#FFFFFF";
			CorFundo = "#2d8d41";
			CorBorda = "";
			IconeInt = R.drawable.ic_what;
			CornerRadious = 5;
			IconTintColor = "#FFFFFF";
		}});

		opcoes.add(new Geral.TBotao() {{
			Texto = "Telefone";
			CorTexto = "#000000";
			CorFundo = "#ffffff";
			CorBorda = "";
			IconeInt = R.drawable.ic_phone_2;
			CornerRadious = 5;
		}});

		ActionSheet sheet = new ActionSheet(app, telefone, opcoes, "Cancelar", false);
		sheet.listener = new Constantes.DataSelectedInteger() {
			@Override
			public void onSelected(int opcao,String texto) {
				// Index 0 is the WhatsApp button and index 1 the phone button, in the order they
				// were added; any other index does nothing.
				if (opcao == 0) app.ut.ChamarWhats(telefone,"");
				if (opcao == 1) app.ut.Discar(telefone);
			}
		};
		sheet.Show();

	}

	/**
	 * Reuses the chat found during the last render; otherwise creates one through ChatNovo with
	 * subject "Passagem Oficina" and opens the id it returns.
	 */
	private void AbreConversaLead() {

		if (idLeadPrincipal > 0) {
			AbreLead(idLeadPrincipal);
			return;
		}

		progress.setVisibility(View.VISIBLE);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				resultadoChat  = app.ChatNovo(0,resultado.ParametrosApp.IdEmpresa,"Passagem Oficina",app.Configuracoes.IdUsuario,1,0,resultado.Clientes[0].IdCliente,null,false,0,"",0,0,0,0);
				handler.post(new Runnable() {
					public void run() {
						if (app.ut.IsFinishing()) return;
						progress.setVisibility(View.GONE);
						if (resultadoChat.Erro) {
							app.ut.MensagemAviso(resultadoChat.MensagemErro);
						} else {
							AbreLead(resultadoChat.IdChat);
						}
					}
				});
			}
		}).start();

	}

	private void AbreLead(long idChat) {
		Intent act = new Intent(Intent.ACTION_MAIN);
		// The conversation screen lives in a separate, fixed package name, so it is addressed by
		// ComponentName instead of a class reference.
		act.setComponent(new ComponentName("br.com.movisis.moviadmin", "movi.admin.leads.actLeadConversa"));
		act.putExtra("ID_CHAT", idChat);
		((Activity) app.ctx).startActivityForResult(act, 1004);
	}

	/**
	 * An existing checklist on the appointment is reopened (the first in Checkins); otherwise the
	 * user picks the document type and IncluiCheckin creates one.
	 */
	private void IniciaOrcamentoChecklist(final int idCheckinCapa) {

		if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoRegistrarChecklistVeiculo,false)) {
			app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
			return;
		}

		if (Utils.StringEmpty(resultado.DadosAtendimento.Veiculo.Chassi)) {
			app.ut.MensagemAviso("Chassi não informado.\nNão é possível continuar.");
			return;
		}

		if (resultado.DadosAtendimento.Checkins != null) {
			if (resultado.DadosAtendimento.Checkins.length > 0) {
				//Abre checkin existente.
				AbreCheckin(resultado.DadosAtendimento.Checkins[0].Id);
				return;
			}
		}

		ArrayList<Geral.TBotao> botoes = new ArrayList<Geral.TBotao>();
		botoes.add(new Geral.TBotao() {{
			Texto = "Cliente";
			CorTexto = "#000000";
			CorFundo = "#ffffff";
			CorBorda = "";
			IconeInt = 0;
			CornerRadious = 5;
		}});

		botoes.add(new Geral.TBotao() {{
			Texto = "Interno";
			CorTexto = "#000000";
			CorFundo = "#ffffff";
			CorBorda = "";
			IconeInt = 0;
			CornerRadious = 5;
		}});

		ActionSheet sheet = new ActionSheet(app, "Tipo de Documento", botoes, "Cancelar", false);
		sheet.listener = new Constantes.DataSelectedInteger() {
			public void onSelected(int opcao,String texto) {
				// Index 1 ("Interno") maps to "I"; every other index the listener receives,
				// including 0 for "Cliente", maps to "A".
				final String tipo = opcao == 1 ? "I" : "A";
				IncluiCheckin(idCheckinCapa,tipo);
			}
		};
		sheet.Show();

	}

	/**
	 * Creates or fetches a checklist through BuscaDadosCheckin with mode "C" and opens it when the
	 * returned IdCheckin is above zero; a zero id ends silently.
	 */
	private void IncluiCheckin(final int idCheckinCapa, final String tipo) {
		progress.setVisibility(View.VISIBLE);
		final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				resultadoCheckin  = app.BuscaDadosCheckin(resultado.ParametrosApp.IdEmpresa,0,resultado.DadosAtendimento.Contato,"C",resultado.DadosAtendimento.Veiculo.Chassi,resultado.IdClienteDMS,resultado.DadosAtendimento.NomeClienteAtendimento,tipo,idCheckinCapa);
				handler.post(new Runnable() {
					public void run() {
						if (app.ut.IsFinishing()) return;
						progress.setVisibility(View.GONE);
						if (resultadoCheckin.Erro) {
							app.ut.MensagemAviso(resultadoCheckin.MensagemErro);
						} else {
							if (resultadoCheckin.IdCheckin > 0) {
								AbreCheckin(resultadoCheckin.IdCheckin);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Downloads the first checklist's PDF into a file named "Checklist.pdf" and opens it with the
	 * app's document viewer.
	 */
	private void Handle_abrirPDFTapped() {

		progress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				String arquivoNome = "Checklist.pdf";
				// The local resultado hides the field, so the field is reached through
				// actDadosAtendimento.this.
				Geral.TBuscaPdfCheckinResultado resultado = app.BuscaPdfCheckin(actDadosAtendimento.this.resultado.DadosAtendimento.Checkins[0].Id);
				// Created up front so the error path has an object to carry the message into the
				// main-thread callback.
				resultadoEnvio = new Geral.TEnviaArquivoResultado();
				if (resultado.Erro) {
					resultadoEnvio.Erro = true;
					resultadoEnvio.MensagemErro = resultado.MensagemErro;
				} else {
					resultadoEnvio = app.DownloadFile(resultado.Url, arquivoNome);
				}

				new Handler(getMainLooper()).post(new Runnable(){
						public void run() {
						if (app.ut.IsFinishing()) return;
						progress.setVisibility(View.GONE);
						if (resultadoEnvio.Erro) {
							app.ut.MensagemAviso(resultadoEnvio.MensagemErro);
						} else {
							app.VisualizarDocumento(arquivoNome,new File(resultadoEnvio.ArquivoUrl));
						}
						}
					});
			}}).start();

	}

	/**
	 * The checklist screen receives the module, the chassis, the checklist id and a flag to show
	 * the previous checklist.
	 */
	private void AbreCheckin(final long idCheckin) {
		Intent act = new Intent(app.ctx, actCheckin.class);
		act.putExtra("TIPO_MODULO",app.Modulo.ordinal());
		act.putExtra("CHASSI",resultado.DadosAtendimento.Veiculo.Chassi);
		act.putExtra("ID_CHECKIN",idCheckin);
		act.putExtra("EXIBIR_CHECKIN_ANTERIOR",true);
		startActivityForResult(act, 1004);
	}

	/**
	 * Sends the app download link, built from ParametrosApp, to one number by WhatsApp.
	 */
	private void shareWhats(String telefone) {
		String body = "Segue o link para download do app " + resultado.ParametrosApp.NomeApp + ": " + resultado.ParametrosApp.AppLink;
		app.ut.ChamarWhats(telefone, body);
	}


	/**
	 * One button per collected number, in list order, so the chosen index maps straight back into
	 * listaTelefones.
	 */
	private void mostraMenuContextoTelefone() {

		ArrayList<Geral.TBotao> opcoes = new ArrayList<Geral.TBotao>();
		for (final String telefone : listaTelefones) {
			opcoes.add(new Geral.TBotao() {{
				Texto = telefone;
				CorTexto = "#000000";
				CorFundo = "#ffffff";
				CorBorda = "";
				IconeInt = 0;
				CornerRadious = 5;
			}});
		}

		ActionSheet sheet = new ActionSheet(app, "Compartilhar", opcoes, "Cancelar", false);
		sheet.listener = new Constantes.DataSelectedInteger() {
			@Override
			public void onSelected(int opcao,String texto) {
				shareWhats(listaTelefones.get(opcao));
			}
		};
		sheet.Show();

	}
	
	/**
	 * Loads the appointment on a worker thread; posicionaScrollInicio is passed to AlimentaDados
	 * and solicitaPagamento is sent to the server and, after rendering, opens the payment request
	 * flow.
	 */
	private void BuscaDados(final boolean posicionaScrollInicio, final boolean solicitaPagamento) {
		if (buscando) return;

		progress.setVisibility(View.VISIBLE);
		buscando = true;
		final Handler handlerBusca = new Handler(Looper.getMainLooper());

		Thread thread = new Thread(new Runnable() {
	            public void run() {
					// The result is written to the shared field from the worker thread and read
					// only in the posted runnable.
					resultado = app.BuscaDadosAtendimento(0,empresa,revenda,contato,0,0,true, false,false,null, solicitaPagamento);
	            	handlerBusca.post(new Runnable() {
			              public void run() {
				              if (app.ut.IsFinishing()) return;

			            	  // The guard is cleared before the error check so a later refresh can
			            	  // run even after a failure.
			            	  buscando = false;
			            	  swipeRefresh.setRefreshing(false);
	            			  // A failed load shows a toast and closes the screen, since the rest
	            			  // of the class expects resultado to hold data.
	            			  if (resultado.Erro == true) {
	            				  progress.setVisibility(View.GONE);
				            	  app.ut.MensagemToast(resultado.MensagemErro,false);
				            	  finish();
				            	  return;
				              }
	            			  AlimentaDados(posicionaScrollInicio);
		  					  gridContent.setVisibility(View.VISIBLE);

		  					  // Runs after AlimentaDados so the "E" totals used for the charge
		  					  // come from this load.
		  					  if (solicitaPagamento) registraPagamento();
	            			  progress.setVisibility(View.GONE);
			              }
					});
	             }
	        });
	        thread.start(); 		
	}

	/**
	 * Checks the order state and the "E" total, lists payment conditions from the first field
	 * group, and after confirmation sends SOLICITA_PAGAMENTO "1" with the chosen CODIGO; with
	 * parts 150.00 and services 80.00 the question shows R$ 230.00.
	 */
	private void registraPagamento() {

		if (!(resultado.DadosAtendimento.OsDMS.Nro > 0)) {
			app.ut.MensagemAviso("Não é possível solicitar cobrança para este atendimento.");
			return;
		}

		 if (app.ut.IsEqual(resultado.DadosAtendimento.OsDMS.SituacaoOs,"9")) {
			 app.ut.MensagemAviso("Não é possível solicitar cobrança para este atendimento.");
			 return;
		 }

		if ((totalPecasE + totalServicosE) == 0) {
			app.ut.MensagemAviso("Não existem peças ou serviços, do tipo externo, disponíveis para cobrança.");
			return;
		}

		if (resultado.CondicoesPagamento == null || resultado.CondicoesPagamento.GrupoCampos == null || resultado.CondicoesPagamento.GrupoCampos.length == 0) {
			app.ut.MensagemAviso("Nenhuma condição de pagamento localizada.");
			return;
		}

		final ERPDataTable dtCondicoes = new ERPDataTable(app.ctx, app.Modulo);
		app.ut.AlimentaDataTable(dtCondicoes, resultado.CondicoesPagamento.GrupoCampos[0], resultado.CondicoesPagamento.ListaDados[0]);
		if (dtCondicoes.Count() == 0) {
			app.ut.MensagemAviso("Nenhuma condição de pagamento localizada.");
			return;
		}

		// Starts at -1 so the first increment writes index 0.
		int count = -1;
		String lista[] = new String[dtCondicoes.Count()];
		for (ERPDataTable.ERPDataRow row : dtCondicoes.Rows) {
			count++;
			lista[count] = row.AsString("DESCRICAO");
		}

		SelRegistro tela = new SelRegistro(app,"Selecione a condição",null,lista,null,null,"","","",false,"",false);
		tela.listener = new SelRegistroAdapter.SelRegistroListener() {
			public void onSelected(String valor) {
				// SelRegistro returns the row index as text, which selects the same row for the
				// description and the CODIGO.
				final int opcaoSel = Integer.valueOf(valor);

				TelaPergunta tela = new TelaPergunta(app,"Confirma o envio da cobrança de R$ " + app.ut.FormatCurrency(totalPecasE + totalServicosE) + "?\n\n" + dtCondicoes.get(opcaoSel).AsString("DESCRICAO"));
				tela.btnOklistener = new Constantes.OnBtnOk() {@Override public void onSelected(Object objeto,String valor) {
					Geral.TParametro paraSolicitacao = new Geral.TParametro();
					paraSolicitacao.Nome = "SOLICITA_PAGAMENTO";
					paraSolicitacao.Valor = "1";

					Geral.TParametro paraCondicao = new Geral.TParametro();
					paraCondicao.Nome = "CONDICAO_PAGAMENTO";
					paraCondicao.Valor = dtCondicoes.get(opcaoSel).AsString("CODIGO");
					AtualizaAtendimento(new Geral.TParametro[]{paraSolicitacao,paraCondicao});
				}};
				tela.Show();
			}
		};
		tela.Show();

	}

	/**
	 * Redraws everything from resultado; each dynamic container is emptied first so repeated
	 * renders do not duplicate views.
	 */
	private void AlimentaDados(boolean posicionaScrollInicio) {

		if (app.Modulo == Geral.TModuloApp.Geral) {
			if (resultado.DadosAtendimento.Fechado) {
				btnIncluirProvidencia.setVisibility(View.GONE);
			} else {
				btnIncluirProvidencia.setVisibility(View.VISIBLE);
			}
		}

		pnlCronologia.removeAllViews();
        if (resultado.Registros != null) {
			if (resultado.Registros.length > 0) {
				for (Geral.TBuscaDadosAtendimentoResultadoRegistro registro : resultado.Registros) {
					DadosAtendimentoItem item = new DadosAtendimentoItem(app, registro, glide);
					item.OnBtnok = new Constantes.OnBtnOk() {
						@Override
						public void onSelected(Object sender, String valor) {

							// The button's Acao text picks the handler; ORCAMENTO and CHECKLIST
							// share one path and unknown actions are ignored.
							Geral.TBotao botao = (Geral.TBotao) sender;
							final String acao = botao.Acao;

							if (acao.equals("CONFIRMA_AGENDAMENTO")) handle_confirmaAgendamento();

							if (acao.equals("RECEBIMENTO")) Handle_recebimentoTapped();
							if (acao.equals("ORCAMENTO")) IniciaOrcamentoChecklist(botao.IdRegistro);
							if (acao.equals("CHECKLIST")) IniciaOrcamentoChecklist(botao.IdRegistro);

							if (acao.equals("PDF_CHECKLIST_ABRE")) Handle_abrirPDFTapped();
							if (acao.equals("PDF_CHECKLIST_SHARE")) Handle_sharePdTapped();

							if (acao.equals("PAGAR_AGORA")) handle_pagarOS();
							if (acao.equals("REAGENDAR")) handle_reagendar();
							if (acao.equals("NAO_COMPARECEU")) handle_naoCompareceu();
							if (acao.equals("REABRIR_AGENDAMENTO")) handle_reabrirAgendamento();
						}
					};
					pnlCronologia.addView(item.content);
				}
			}
		}

		// The first client with Origem "P" overrides the default owner code; later matches are
		// skipped by the break.
		clienteProprietario = resultado.IdClienteDMS;
		if (resultado.Clientes != null) {
			for (Geral.TCliente cliente : resultado.Clientes) {
				if (cliente.Origem.equals("P")) {
					clienteProprietario = cliente.CodigoCliente;
					break;
				}
			}
		}

		// Only the exact text "#000000" gives a black icon; any other color gives white.
		if (resultado.DadosAtendimento.SituacaoCorTexto.equals("#000000")) {
			imgStatus.setTintColor(Color.BLACK);
		} else {
			imgStatus.setTintColor(Color.WHITE);
		}

		lblSituacaoStr.setText(resultado.DadosAtendimento.SituacaoStr);
		// The color strings come from the server and go through Color.parseColor, which throws on
		// text it cannot parse.
		lblSituacaoStr.setTextColor(Color.parseColor(resultado.DadosAtendimento.SituacaoCorTexto));
		pnlAgendaColor2.setColorsList(resultado.DadosAtendimento.SituacaoPanelColor);
		
		if (Utils.StringEmpty(resultado.DadosAtendimento.Veiculo.Chassi)) {
			lblChassi.setText("Veículo não informado");
			lblChassi.setTextColor(Color.parseColor("#b20000"));
		} else {
			String chassi = resultado.DadosAtendimento.Veiculo.Chassi;
			// In the Concessionaria module the chassis is passed through OfuscarString with false
			// and 2 before display.
			if (app.Modulo == Geral.TModuloApp.Concessionaria) chassi = app.ut.OfuscarString(chassi,false,2);
			lblChassi.setText(chassi);
			lblChassi.setTextColor(Color.BLACK);
		}

		if (Utils.StringEmpty(resultado.DadosAtendimento.Veiculo.DescricaoModelo)) {
			lblDesModelo.setText("Modelo não informado");
		} else {
			lblDesModelo.setText(resultado.DadosAtendimento.Veiculo.DescricaoModelo);
		}

		if (Utils.StringEmpty(resultado.DadosAtendimento.Veiculo.ArquivoUrl)) {
			imgVeiculo.setVisibility(View.GONE);
		} else {
			imgVeiculo.setVisibility(View.VISIBLE);
			// The photo is center-cropped to 600 by 384 with the loading drawable as a thumbnail
			// of the same size.
			RequestOptions requestOptions = new RequestOptions().centerCrop().override(600, 384);
			Glide.with(app.ctx)
					.load(resultado.DadosAtendimento.Veiculo.ArquivoUrl)
					.thumbnail(Glide.with(app.ctx).load(R.drawable.loading).override(600, 384).centerCrop())
					.apply(requestOptions)
					.into(imgVeiculo);
		}
	    
        // Cancelling is offered only while the appointment has no service order number.
        if (resultado.DadosAtendimento.OsDMS.Nro <= 0) btnCancelarAgendamento.setVisibility(View.VISIBLE);
        else                                           btnCancelarAgendamento.setVisibility(View.GONE);
        
        // The plate falls back to "S/P" through Coalesce before formatting.
        lblPlaca.setText(app.ut.FormataPlaca(app.ut.Coalesce(new String[] {resultado.DadosAtendimento.Veiculo.Placa,"S/P"})));

		slContatos.removeAllViews();
		listaTelefones.clear();

		int 	iconRes;
		String 	lblTipo;
		// The label and icon describe only the first client: Principal means driver, otherwise
		// owner.
		if (resultado.Clientes[0].Principal) {
			iconRes = R.drawable.ic_condutor_ok;
			lblTipo = "Condutor";
		} else {
			iconRes = R.drawable.ic_placa_ok;
			lblTipo = "Proprietário";
		}

		lblNomeCliente.setText(resultado.Clientes[0].Nome);
		lblTipoCliente.setText(lblTipo);
		imgTipoCliente.setImageResource(iconRes);
		if (!Utils.StringEmpty(resultado.Clientes[0].UrlImagem)) {
			RequestOptions requestOptions = new RequestOptions().centerCrop().override(300, 300);
			Glide.with(app.ctx)
					.load(resultado.Clientes[0].UrlImagem)
					.thumbnail(Glide.with(app.ctx).load(R.drawable.loading).override(300, 300).centerCrop())
					.apply(requestOptions)
					.into(imgCliente);
		} else {
			imgCliente.setImageResource(R.drawable.ic_user_2);
		}

		// An IdCliente above zero marks a registered customer and shows the profile link.
		if (resultado.Clientes[0].IdCliente > 0) {
			lblStatusCadastro.setText("Cadastrado");
			imgStatusCadastro.setTintColor(Color.parseColor("#007300"));
			lblAcessarPerfil.setVisibility(View.VISIBLE);
		} else {
			lblStatusCadastro.setText("Não Cadastrado");
			imgStatusCadastro.setTintColor(Color.parseColor("#b29600"));
			lblAcessarPerfil.setVisibility(View.GONE);
		}

		for (Geral.TCliente cliente : resultado.Clientes) {
			String telefone = cliente.TelCelular;
			if (!Utils.StringEmpty(telefone)) {
				// Only numbers of exactly 15 characters are collected, and a repeat is skipped;
				// every client still gets a contact card.
				if (telefone.length() == 15) {
					if (!listaTelefones.contains(telefone)) {
						listaTelefones.add(telefone);
					}
				}
			}
			// Each card gets the owner code and chassis; its listener either closes this screen
			// without the onResume reload or starts a fresh load.
			DadosContato item = new DadosContato(
					app,
					cliente.Nome,
					cliente.TelCelular,
					cliente.EnderecoEmail,
					cliente.Origem,
					cliente.CodigoCliente,
					cliente.IdUsuario,
					cliente.IdCliente,
					cliente.Principal,
					gridParent,
					progress,
					resultado.ParametrosApp.IdEmpresa,
					resultado.ParametrosApp.IdEmpresaGrupo,
					resultado.DadosAtendimento.Veiculo.Chassi,
					clienteProprietario,
					false);

			item.listener = new DadosContato.OnAtualizaListener() {
				@Override
				public void onUpdated(boolean fecharTela) {
					if (fecharTela) {
						ignorarUpdate = true;
						finish();
					} else {
						BuscaDados(true,false);
					}
				}
			};
			slContatos.addView(item.content);
		}

		if (posicionaScrollInicio) {
			scrollContatos.scrollTo(0,0);
		}

		//Chat
		slChatItens.removeAllViews();

		boolean temChatAtivo = false;
		boolean temPendente = false;
		String ultimaMensagem = "";
		idLeadPrincipal = 0;

		// Chats are shown only in the Geral module: the first client's chat feeds the pending
		// badge and last message, while chats of other clients are listed.
		if (app.Modulo == Geral.TModuloApp.Geral) {
			if (resultado.ChatsAndamento != null) {
				if (resultado.ChatsAndamento.length > 0) {
					for (final Geral.TDadosChat item : resultado.ChatsAndamento) {

						if (item.IdCliente == resultado.Clientes[0].IdCliente) {

							idLeadPrincipal = item.Id;
							if (item.MensagemPendente) temPendente = true;
							if (!Utils.StringEmpty(item.UltimaMensagem)) {
								// The message time is parsed as "dd/MM/yyyy HH:mm:ss" and
								// converted to local time before being shortened.
								Date data = app.ConverteHoraLocal(app.ut.StringToDate(item.DataUltimaMensagem,"dd/MM/yyyy HH:mm:ss"));
								ultimaMensagem  = app.ut.SimplificaDataHora(data) + " - " + item.UltimaMensagem;
							}

						} else {

							ChatAndamentoItem x = new ChatAndamentoItem(
									app,
									item.Id,
									item.NomeCliente,
									item.Assunto,
									item.UrlImagem,
									item.DataUltimaMensagem,
									item.UltimaMensagem,
									item.MensagemPendente);
							slChatItens.addView(x.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
							temChatAtivo = true;
						}

					}
				}
			}
		}

		if (temChatAtivo) {
			panelChat.setVisibility(View.VISIBLE);
		} else {
			panelChat.setVisibility(View.GONE);
		}

		if (temPendente) {
			slQtdMensagemPendente.setVisibility(View.VISIBLE);
		} else {
			slQtdMensagemPendente.setVisibility(View.GONE);
		}

		if (!Utils.StringEmpty(ultimaMensagem)) {
			lblUltimaMensagem.setText(ultimaMensagem);
			lblUltimaMensagem.setVisibility(View.VISIBLE);
		} else {
			lblUltimaMensagem.setVisibility(View.GONE);
		}

		//Solicitações
		SQLiteDatabase sqlite = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
		DBLocalOperacoes ops = new DBLocalOperacoes(sqlite);

		ERPDataTable dtSolicitacao;
		String strSQLBusca = "";

		strSQLBusca   = "select * from OFI_SOLICITACAO ";
		strSQLBusca  += " where EMPRESA = " + empresa ;
		strSQLBusca  += "  and REVENDA = " + revenda ;
		strSQLBusca  += "  and CONTATO = " + contato    ;
		strSQLBusca  += " order by ID";

		dtSolicitacao = ops.BuscaDados(app.ctx,strSQLBusca);

        // One row per TIPO_SERVICO_OS and TIPO pair with the sum of VAL_TOTAL, which
        // AlimentaTotalOS spreads into the eight totals.
        strSQLBusca  = "select A.TIPO_SERVICO_OS, B.TIPO, sum(B.VAL_TOTAL) VAL_TOTAL ";
        strSQLBusca += " from OFI_SOLICITACAO A, OFI_SOLICITACAO_ITEM B ";
        strSQLBusca += "  where B.ID_SOLICITACAO = A.ID ";
        strSQLBusca += "    and A.EMPRESA = " + empresa;
        strSQLBusca += "    and A.REVENDA = " + revenda ;
        strSQLBusca += "    and A.CONTATO = " + contato;
        strSQLBusca += "  group by A.TIPO_SERVICO_OS, B.TIPO ";

		AlimentaTotalOS(ops.BuscaDados(app.ctx,strSQLBusca));

		// Every module other than Concessionaria counts as closed; there, a positive grand total
		// or situation "9" does, so a zero total with another situation leaves it open.
		boolean osEncerrada = app.Modulo != Geral.TModuloApp.Concessionaria;

		if (app.Modulo == Geral.TModuloApp.Concessionaria) {
			if (totalGeralOS > 0) osEncerrada = true;
			if (app.ut.IsEqual(resultado.DadosAtendimento.OsDMS.SituacaoOs,"9")) osEncerrada = true;
		}

		if (app.Modulo == Geral.TModuloApp.Concessionaria) {
			// In the Concessionaria module, opening the appointment removes notifications tagged
			// with the contact number.
			app.RemoveNotificacao(new String[]{contato+""});
		}

		// The payment button needs PagamentoRemoto, an order number, a situation other than "9"
		// and the Geral module; a first payment not in Situacao "P" hides it again.
		btnSolicitarPagamento.setVisibility(View.GONE);

		if (resultado.ParametrosApp.PagamentoRemoto) {
			if ((resultado.DadosAtendimento.OsDMS.Nro > 0) && !app.ut.IsEqual(resultado.DadosAtendimento.OsDMS.SituacaoOs, "9")) {
				if (app.Modulo == Geral.TModuloApp.Geral) {
					btnSolicitarPagamento.setVisibility(View.VISIBLE);
				}
			}
		}

		if (resultado.DadosAtendimento.Pagamentos != null && resultado.DadosAtendimento.Pagamentos.length > 0) {
			if (resultado.DadosAtendimento.Pagamentos[0].Situacao.equals("P")) {
				urlPagto = resultado.DadosAtendimento.Pagamentos[0].UrlPagto;
			} else {
				btnSolicitarPagamento.setVisibility(View.GONE);
			}
		}

		slSolicitacoes2.removeAllViews();
		boolean temSolicitacao = false;

    	SolicitacaoDados itemSolicitacao;

		// The Geral module always shows values; other modules follow the parameter unless the
		// fallback below applies.
		boolean exibirValores = resultado.ParametrosApp.MostrarValoresOSAndamento;
		if (app.Modulo == Geral.TModuloApp.Geral) exibirValores = true;

		if (!exibirValores) {
			//Exibe os valores se houver pagamento ou O.S. encerrada
			if ((resultado.DadosAtendimento.Pagamentos != null && resultado.DadosAtendimento.Pagamentos.length > 0) || (resultado.DadosAtendimento.OsDMS.Nro > 0 && app.ut.IsEqual(resultado.DadosAtendimento.OsDMS.SituacaoOs,"9"))) {
				exibirValores = true;
			}
		}

		// The totals block appears only when values are shown and the order counts as closed.
		slTotalOs.setVisibility(View.GONE);

		if (exibirValores) {

			if (osEncerrada) {
				slTotalOs.setVisibility(View.VISIBLE);
			}

			for (ERPDataTable.ERPDataRow row : dtSolicitacao.Rows) {
				temSolicitacao = true;
				// Request cards are added only when values are shown, so temSolicitacao and the
				// section title stay off otherwise.
				itemSolicitacao = new SolicitacaoDados(app, gridParent, empresa, revenda, contato, row, false, 5, false, true, osEncerrada,resultado.DadosAtendimento.Veiculo.Chassi, false);
				slSolicitacoes2.addView(itemSolicitacao.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

		}

		if (temSolicitacao) {
			lblSolicitacoesAtendimento.setVisibility(View.VISIBLE);
		} else {
			lblSolicitacoesAtendimento.setVisibility(View.GONE);
		}

		//Serviços agendados
		if (resultado.DadosAtendimento.OficinaDMS.ServicosAgendados != null && resultado.DadosAtendimento.OficinaDMS.ServicosAgendados.length > 0) {
			// The list is cleared only in this branch; with no scheduled services the whole panel
			// is hidden.
			pnlServicosAgendados.removeAllViews();
			pnlServicos.setVisibility(View.VISIBLE);

			for (Geral.TServicoAgendado registro : resultado.DadosAtendimento.OficinaDMS.ServicosAgendados) {
				ServicoAgendadoItem a = new ServicoAgendadoItem(
						app,
						registro.DataAgendamentoIni,
						registro.DataAgendamentoFim,
						registro.SituacaoStr,
						registro.NomeMecanico,
						registro.DesResumida,
						registro.MaoDeObra,
						registro.Tempo
				);
				pnlServicosAgendados.addView(a.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		} else {
			pnlServicos.setVisibility(View.GONE);
		}

		// Waits 100 ms on a worker thread, then scrolls the page to the top on the main thread
		// after the new views are laid out; this runs on every render, as posicionaScrollInicio
		// only affects the contacts row.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				SystemClock.sleep(100);;
				handler.post(new Runnable() {public void run() {
					if (app.ut.IsFinishing()) return;
					scroll.scrollTo(0,0);
				}});
			}
		}).start();

	}
	
	/**
	 * Consumer access skips the permission check; after confirmation the cancel runs in the
	 * background and a success message closes the screen on OK, leaving the overlay visible until
	 * then.
	 */
	private void handle_cancelarAgendamento() {

    	if (!app.Configuracoes.AcessoConsumidor) {
    		if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoCancelarAgendaOficina,false)) {
    			app.ut.MensagemAviso("Usuário não possui permissão para cancelar agendamentos.\n- Código Admin: 78");
    			return;
    		}
    	}
    	
    	TelaPergunta tela = new TelaPergunta(app,"Confirma o cancelamento deste agendamento?","Confirmação",true);
		tela.btnOklistener = new Constantes.OnBtnOk() {@Override public void onSelected(Object objeto,String valor) {

	    		progress.setVisibility(View.VISIBLE);
		    	final Handler handler = new Handler(Looper.getMainLooper());
		    	new Thread(new Runnable() {
	            public void run() {
	            	
	            	operacaook = app.CancelaAgendamentoDMS(resultado.ParametrosApp.IdEmpresa,resultado.DadosAtendimento.Empresa,resultado.DadosAtendimento.Revenda,resultado.DadosAtendimento.Contato,resultado.DadosAtendimento.Veiculo.Chassi,resultado.DadosAtendimento.Veiculo.Placa);
	            	
	            	handler.post(new Runnable() {public void run() {
	            		if (app.ut.IsFinishing()) return;
	            		if (operacaook == false) {
	            			progress.setVisibility(View.GONE);
	            			app.ut.MensagemAviso(app.getMensagemErro());
	            		} else {
	            			Constantes.OnBtnOk ok = new Constantes.OnBtnOk() {public void onSelected(Object obj,String result) {
	    		            	finish();
            				}};
            				
	            			app.ut.MensagemConfirmacao("Agendamento cancelado com sucesso.", ok);
	            		}
	            		
	            	}});
	             }}).start();	    		
	    		
	    	}};
		tela.Show();
	}
	
	/**
	 * Shows a panel for each TIPO_SERVICO_OS group present; each row assigns its group's value,
	 * relying on the grouped query: rows (E,P,100), (E,S,40) and (I,P,25) give E 140, I 25 and a
	 * grand total of 165.
	 */
	private void AlimentaTotalOS(ERPDataTable dt) {

		slTotalE.setVisibility(View.GONE);
		slTotalI.setVisibility(View.GONE);
		slTotalG.setVisibility(View.GONE);
		slTotalR.setVisibility(View.GONE);
		semRegistrosTotal.setVisibility(View.VISIBLE);

		//Reset
		totalPecasE = 0;
		totalPecasI = 0;
		totalPecasG = 0;
		totalPecasR = 0;
		
		totalServicosE = 0;
		totalServicosI = 0;
		totalServicosG = 0;
		totalServicosR = 0;

		if (dt.Count() > 0) {
			semRegistrosTotal.setVisibility(View.GONE);
		} else {
			// With no rows the grand total is zeroed and the method returns before the labels are
			// rewritten; their panels are already hidden.
			totalGeralOS = 0;
			return;
		}

		for (ERPDataTable.ERPDataRow row : dt.Rows) {
			if (row.AsString("TIPO_SERVICO_OS").equals("E")) {
				slTotalE.setVisibility(View.VISIBLE);
				if (row.AsString("TIPO").equals("P")) {
					// Rows whose TIPO_SERVICO_OS is not E, I, G or R are skipped by all four
					// checks.
					totalPecasE = row.AsFloat("VAL_TOTAL");
				} else {
					totalServicosE = row.AsFloat("VAL_TOTAL");
				}
			}

			if (row.AsString("TIPO_SERVICO_OS").equals("I")) {
				slTotalI.setVisibility(View.VISIBLE);
				if (row.AsString("TIPO").equals("P")) {
					totalPecasI = row.AsFloat("VAL_TOTAL");
				} else {
					totalServicosI = row.AsFloat("VAL_TOTAL");
				}
			}

			if (row.AsString("TIPO_SERVICO_OS").equals("G")) {
				slTotalG.setVisibility(View.VISIBLE);
				if (row.AsString("TIPO").equals("P")) {
					totalPecasG = row.AsFloat("VAL_TOTAL");
				} else {
					totalServicosG = row.AsFloat("VAL_TOTAL");
				}
			}

			if (row.AsString("TIPO_SERVICO_OS").equals("R")) {
				slTotalR.setVisibility(View.VISIBLE);
				if (row.AsString("TIPO").equals("P")) {
					totalPecasR = row.AsFloat("VAL_TOTAL");
				} else {
					totalServicosR = row.AsFloat("VAL_TOTAL");
				}
			}
		}

		lblTotalPecasE.setText("R$ " + app.ut.FormatCurrency(totalPecasE));
		lblTotalServicosE.setText("R$ " + app.ut.FormatCurrency(totalServicosE));
		lblTotalE.setText("R$ " + app.ut.FormatCurrency(totalPecasE + totalServicosE));

		lblTotalPecasI.setText("R$ " + app.ut.FormatCurrency(totalPecasI));
		lblTotalServicosI.setText("R$ " + app.ut.FormatCurrency(totalServicosI));
		lblTotalI.setText("R$ " + app.ut.FormatCurrency(totalPecasI + totalServicosI));

		lblTotalPecasG.setText("R$ " + app.ut.FormatCurrency(totalPecasG));
		lblTotalServicosG.setText("R$ " + app.ut.FormatCurrency(totalServicosG));
		lblTotalG.setText("R$ " + app.ut.FormatCurrency(totalPecasG + totalServicosG));

		lblTotalPecasR.setText("R$ " + app.ut.FormatCurrency(totalPecasR));
		lblTotalServicosR.setText("R$ " + app.ut.FormatCurrency(totalServicosR));
		lblTotalR.setText("R$ " + app.ut.FormatCurrency(totalPecasR + totalServicosR));

		// Rebuilt from zero after the loop so it always matches the eight totals just read.
		totalGeralOS = 0;
		totalGeralOS += (totalPecasE + totalServicosE);
		totalGeralOS += (totalPecasI + totalServicosI);
		totalGeralOS += (totalPecasG + totalServicosG);
		totalGeralOS += (totalPecasR + totalServicosR);
	}
	
	/**
	 * Sends the named parameters with the appointment key and order number; on success the
	 * returned data replaces resultado, and AtualizarDados decides between a local redraw and a
	 * fresh BuscaDados.
	 */
	private void AtualizaAtendimento(final Geral.TParametro[] parametros) {
		progress.setVisibility(View.VISIBLE);
		final Handler handlerAtualiza = new Handler(Looper.getMainLooper());

		Thread thread = new Thread(new Runnable() {
	            public void run() {
					resultadoAtualiza = app.AtualizaAtendimento(resultado.DadosAtendimento.IdAtendimento,resultado.DadosAtendimento.Empresa,resultado.DadosAtendimento.Revenda,resultado.DadosAtendimento.Contato,resultado.DadosAtendimento.OsDMS.Nro,parametros,false);
	            	handlerAtualiza.post(new Runnable() {
			              public void run() {
			            	  if (app.ut.IsFinishing()) return;
	            			  if (resultadoAtualiza.Erro == true) {
	            				  progress.setVisibility(View.GONE);
				            	  app.ut.MensagemAviso(resultadoAtualiza.MensagemErro);
				              } else {
				            	  resultado = resultadoAtualiza.DadosAtendimento;
				            	  // When no reload is requested the screen redraws here and hides
				            	  // the overlay itself; a parameter named
				            	  // STATUS_CONFIRMA_AGENDAMENTO gets a confirmation dialog,
				            	  // anything else a toast.
				            	  if (!resultadoAtualiza.AtualizarDados) {
									  AlimentaDados(true);

									  boolean confirmouAgendamento = false;
									  for (Geral.TParametro p : parametros) {
										  if (p.Nome.equals("STATUS_CONFIRMA_AGENDAMENTO")) {
											  confirmouAgendamento = true;
											  break;
										  }
									  }

									  if (confirmouAgendamento) {
										  app.ut.MensagemConfirmacao("Horário confirmado com sucesso!");
									  } else {
										  app.ut.MensagemToast("Operação realizada com sucesso.",true);
									  }

									  progress.setVisibility(View.GONE);

				            	  } else {
									  app.ut.MensagemToast("Operação realizada com sucesso.",true);
									  // In the reload branch the overlay is hidden by the
									  // BuscaDados callback.
									  BuscaDados(false,false);
				            	  }
				            	  
				              }
			            	  
			              }
					});
	             }
	        });
	        thread.start(); 		
	}
	
	/**
	 * Fetches the current appointment list for this key so receiving and completion act on
	 * up-to-date dates rather than on the rendered data.
	 */
	private void BuscaDadosAtualizados(final boolean recebimento, final boolean encerramento) {
		progress.setVisibility(View.VISIBLE);
		final Handler handler2 = new Handler(Looper.getMainLooper());

		Thread thrdBusca = new Thread(new Runnable() {
	            public void run() {
					resultadoTemp = app.BuscaListaAgendamentos("","","","",empresa,revenda,contato,false);
	            	handler2.post(new Runnable() {
			              public void run() {
			            	  if (app.ut.IsFinishing()) return;
	            			  progress.setVisibility(View.GONE);
	            			  if (resultadoTemp.Erro == true) {
				            	  app.ut.MensagemAviso(resultadoTemp.MensagemErro);
				            	  
				              } else {
				            	  if (recebimento) registraRecebimento();
				            	  if (encerramento) registraEncerramento();
				              }
			            	  
			              }
					});
	             }
	        });
	        thrdBusca.start(); 			
	}

	/**
	 * Toggles completion: an empty DataConclusao sends OFICINA_STATUS_CONCLUSAO "1", otherwise "0"
	 * to move the services back to in progress.
	 */
	private void registraEncerramento() {

		if (!getAgendamentoValido()) return;

		if (Utils.StringEmpty(resultadoTemp.Agendamentos[0].DataConclusao)) {
			TelaPergunta tela = new TelaPergunta(app,"Confirma a conclusão dos serviços?");
			tela.btnOklistener = new Constantes.OnBtnOk() {@Override public void onSelected(Object objeto,String valor) {
				Geral.TParametro parametro = new Geral.TParametro();
				parametro.Nome = "OFICINA_STATUS_CONCLUSAO";
				parametro.Valor = "1";
				AtualizaAtendimento(new Geral.TParametro[]{parametro});
			}};
			tela.Show();
		} else {
			TelaPergunta tela = new TelaPergunta(app,"Marcar os serviços como andamento?");
			tela.btnOklistener = new Constantes.OnBtnOk() {@Override public void onSelected(Object objeto,String valor) {
				Geral.TParametro parametro = new Geral.TParametro();
				parametro.Nome = "OFICINA_STATUS_CONCLUSAO";
				parametro.Valor = "0";
				AtualizaAtendimento(new Geral.TParametro[]{parametro});
			}};
			tela.Show();
		}
	}

	/**
	 * Asks the server to push the appointment status to the customer; the result is reported
	 * through the shared operacaook flag.
	 */
	private void EnviarNotificacaoCliente() {
		progress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				operacaook = app.NotificarStatusAtendimento(resultado.ParametrosApp.IdEmpresa, resultado.DadosAtendimento.Contato);
				new Handler(getMainLooper()).post(new Runnable() {
					public void run() {
						if (app.ut.IsFinishing()) return;
						progress.setVisibility(View.GONE);
						if (!operacaook) {
							app.ut.MensagemAviso(app.getMensagemErro());
						} else {
							app.ut.MensagemToast("Status enviado com sucesso!", true);
						}
					}});
			}}).start();
	}
	
	/**
	 * Only the Geral module requires a user code; confirming sends
	 * OFICINA_STATUS_HORARIO_CONFIRMADO "1".
	 */
	private void handle_confirmaAgendamento() {

		if (app.Modulo == Geral.TModuloApp.Geral) {
			if (app.Configuracoes.CodigoDMS <= 0) {
				app.ut.MensagemAviso("Código de usuário não identificado.");
				return;
			}
		}

		TelaPergunta tela = new TelaPergunta(app,"Confirma o horário agendado?");
		tela.btnOklistener = new Constantes.OnBtnOk() {@Override public void onSelected(Object objeto,String valor) {
			Geral.TParametro parametro = new Geral.TParametro();
			parametro.Nome = "OFICINA_STATUS_HORARIO_CONFIRMADO";
			parametro.Valor = "1";
			AtualizaAtendimento(new Geral.TParametro[]{parametro});
		}};
		tela.Show();
	}

	/**
	 * Gets the first checklist's PDF URL and queues it with the system DownloadManager into the
	 * app's external pictures folder under a generated name; onDownloadComplete shares the file
	 * when it arrives.
	 */
	private void Handle_sharePdTapped() {
		progress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				Geral.TBuscaPdfCheckinResultado resultado = app.BuscaPdfCheckin(actDadosAtendimento.this.resultado.DadosAtendimento.Checkins[0].Id);
				new Handler(getMainLooper()).post(new Runnable(){
					public void run() {
						if (app.ut.IsFinishing()) return;
						progress.setVisibility(View.GONE);
						if (resultado.Erro) {
							app.ut.MensagemAviso(resultado.MensagemErro);
						} else {

							File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
							// DownloadManager takes a file URI as its destination, and the same
							// path is reused later to build the FileProvider URI.
							LocalFileName = Uri.parse("file://" + dir + "/" + app.ut.GerenateUID() + ".pdf");

							Uri download_uri = Uri.parse(resultado.Url);
							DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
							DownloadManager.Request request = new DownloadManager.Request(download_uri);
							request.setTitle("Recebimento do Véiculo");
							request.setDescription("Baixando...");
							request.setAllowedOverMetered(true);
							request.setAllowedOverRoaming(true);
							// setRequiresCharging exists only from API level 24, hence the version
							// check.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								request.setRequiresCharging(false);
							}
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
							request.setVisibleInDownloadsUi(false);

							request.setDestinationUri(LocalFileName);
							// Only the id of the latest queued download is kept, so earlier
							// downloads finishing later do not open the share sheet.
							downloadID = dm.enqueue(request);

						}
					}});
			}}).start();
	}

	private Uri LocalFileName;
	private long downloadID;
	/**
	 * Opens a share chooser only for the download id queued last; the file is exposed through a
	 * FileProvider whose authority is the PACKAGE_NAME string, with read permission granted to the
	 * receiver.
	 */
	private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			long intentID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadID == intentID) {
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.setType("application/pdf");
				share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctxt, getString(R.string.PACKAGE_NAME), new File(LocalFileName.getPath())));
				share.putExtra(Intent.EXTRA_SUBJECT, "Recebimento do Veículo...");
				share.putExtra(Intent.EXTRA_TEXT, "PDF do recebimento...");
				startActivity(Intent.createChooser(share, "Compartilhar"));
			}
		}
	};

	/**
	 * Marks the appointment as a no-show with OFICINA_NC "1"; handle_reabrirAgendamento sends the
	 * same parameter with "0".
	 */
	private void handle_naoCompareceu() {

		if(app.Configuracoes.CodigoDMS <= 0){
			app.ut.MensagemAviso("Código de usuário não identificado.");
			return;
		}

		TelaPergunta tela = new TelaPergunta(app,"Atualizar o agendamento como <Não Compareceu>?");
		tela.btnOklistener = new Constantes.OnBtnOk() {@Override public void onSelected(Object objeto,String valor) {
			Geral.TParametro parametro = new Geral.TParametro();
			parametro.Nome = "OFICINA_NC";
			parametro.Valor = "1";
			AtualizaAtendimento(new Geral.TParametro[]{parametro});
		}};
		tela.Show();
	}

	private void handle_reabrirAgendamento() {

		if(app.Configuracoes.CodigoDMS <= 0){
			app.ut.MensagemAviso("Código de usuário não identificado.");
			return;
		}

		TelaPergunta tela = new TelaPergunta(app,"Confirma a reabertura do agendamento?");
		tela.btnOklistener = new Constantes.OnBtnOk() {@Override public void onSelected(Object objeto,String valor) {
			Geral.TParametro parametro = new Geral.TParametro();
			parametro.Nome = "OFICINA_NC";
			parametro.Valor = "0";
			AtualizaAtendimento(new Geral.TParametro[]{parametro});
		}};
		tela.Show();
	}

	/**
	 * True when the refetched list has at least one appointment; otherwise warns and finishes this
	 * screen when the warning is dismissed.
	 */
	private boolean getAgendamentoValido() {
		if (resultadoTemp.Agendamentos != null && resultadoTemp.Agendamentos.length > 0) return true;
		Constantes.OnBtnOk ok = new Constantes.OnBtnOk() {@Override public void onSelected(Object obj,String valor) {
			finish();
		}};
		app.ut.MensagemAviso("Este agendamento não está mais disponível para interação.",ok );
		return false;
	}

	/**
	 * Toggles receiving: an empty DataRecebimento sends OFICINA_STATUS_RECEBIMENTO_VEICULO "1",
	 * otherwise "0" to undo it.
	 */
	private void registraRecebimento() {

		if (!getAgendamentoValido()) return;

		if (Utils.StringEmpty(resultadoTemp.Agendamentos[0].DataRecebimento)) {
			TelaPergunta tela = new TelaPergunta(app,"Confirma o recebimento do veículo?");
			tela.btnOklistener = new Constantes.OnBtnOk() {@Override public void onSelected(Object objeto,String valor) {
				Geral.TParametro parametro = new Geral.TParametro();
				parametro.Nome = "OFICINA_STATUS_RECEBIMENTO_VEICULO";
				parametro.Valor = "1";
				AtualizaAtendimento(new Geral.TParametro[]{parametro});
			}};
			tela.Show();
		} else {
			TelaPergunta tela = new TelaPergunta(app,"Desmarcar o recebimento do veículo?");
			tela.btnOklistener = new Constantes.OnBtnOk() {@Override public void onSelected(Object objeto,String valor) {
				Geral.TParametro parametro = new Geral.TParametro();
				parametro.Nome = "OFICINA_STATUS_RECEBIMENTO_VEICULO";
				parametro.Valor = "0";
				AtualizaAtendimento(new Geral.TParametro[]{parametro});
			}};
			tela.Show();
		}

	}

	/**
	 * Links the chosen customer to the vehicle with modes "C" and "I", the owner code and the
	 * chassis; the server may ask to close the screen instead of reloading.
	 */
	private void HandleNovoCondutor(final long cliente) {
		progress.setVisibility(View.VISIBLE);
		final Handler handlerCondutor = new Handler(Looper.getMainLooper());

		Thread thread = new Thread(new Runnable() {
			public void run() {
				final Geral.TIncluiSocioCondutorResultado resultado = app.IncluiSocioCondutor("C", "I", clienteProprietario, cliente, actDadosAtendimento.this.resultado.DadosAtendimento.Veiculo.Chassi,true);
				handlerCondutor.post(new Runnable() {
					public void run() {
						if (app.ut.IsFinishing()) return;
						if (resultado.Erro) {
							progress.setVisibility(View.GONE);
							app.ut.MensagemAviso(resultado.MensagemErro);
						} else {
							if (resultado.FecharTela) {
								finish();
							} else {
								BuscaDados(true,false);
							}
							// The toast is shown after the close or reload has started, so it
							// appears in both cases.
							app.ut.MensagemToast("Operação realizada com sucesso.",true);
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Only a RESULT_OK (-1) from the vehicle record, request 1021, closes this screen, with
	 * ignorarUpdate skipping the onResume reload; other results fall through to the normal
	 * refresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1021) {
			if (resultCode == -1) {
				ignorarUpdate = true;
				finish();
			}
		}
	}

	/**
	 * Registers the refresh receiver on every resume for the app-signature action, not exported,
	 * matching the unregister in onPause; then skips the reload on first creation, right after a
	 * close request, or while the action screen is open.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(actDadosAtendimento.this) + "BROADCAST_AGENDA_OFICINA"), ContextCompat.RECEIVER_NOT_EXPORTED);
		if (criandoTela) {
			criandoTela = false;
			return;
		}

		if (ignorarUpdate) {
			ignorarUpdate = false;
			return;
		}

		if (incluindoProvidencia) return;

		BuscaDados(false,false);
	}

	/**
	 * Unregistering here balances the registration made in each onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Removes the download receiver registered once in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onDownloadComplete );
	}

}
