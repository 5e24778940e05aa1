/*
 * Runs the app's home screen. It shows menu tiles according to the user's permissions, a greeting
 * with the profile photo and rating, and a pending-lead count read from the local SQLite database.
 * Every ten seconds a main-looper timer starts a background lead sync. When the sync reports
 * changes it broadcasts CHAT_LIST, and the chat receiver handles that by recounting and redrawing.
 * A second one-second timer fades the badges in and out. The flags executando, ignorarRefresh and
 * telaAtiva gate the sync and the redraw. onCreate builds views and starts the sync timer;
 * onResume reloads tiles, registers the chat receiver and starts the blink timer; onPause undoes
 * the last two.
 */
package movi.admin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Date;

import movi.admin.entrega.actAgendaEntrega;
import movi.admin.entrega.actAgendaEntregaDetalhe;
import movi.admin.estoque.actBuscaVeiculo;
import movi.admin.gerencial.actEstatistica;
import movi.admin.gerencial.actPropostas;
import movi.admin.inicio.actCadastro;
import movi.admin.inicio.actWelcome;
import movi.admin.leads.PainelLeads;
import movi.admin.leads.actLeadConversa;
import movi.admin.leads.actLeadsPrincipal;
import movi.admin.oficina.actAgendaOficina;
import movi.admin.oficina.actBuscaFicha;
import movi.admin.oficina.actListaOrdemServico;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.agenda.SelecaoData;
import movi.componentes.agenda.actAgendaConsultor;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.PowerManagement;
import movi.componentes.cliente.actContatos;
import movi.componentes.correio.actCorreio;
import movi.componentes.correio.actMensagem;
import movi.componentes.estoque.actEstoque;
import movi.componentes.inicializacao;
import movi.componentes.objetos.actNavegador;
import movi.componentes.telas.UpdateDisponivel;

public class actMain extends ExtendedActivity {
	/**
	 * Application helper built in onCreate; every listener and background thread reaches context,
	 * configuration and utilities through it.
	 */
	private Aplicacao app;

	// objetos graficos
	private RelativeLayout rlAtualizacao, rlEstatistica,
			rlAgendaEntrega, rlAgendaOficina, rlCadastroVeiculo, slContato, rlQuadroAgendamentos,
			rlQuadroAgendamentos2, slEstoque, slFichaSeguimento, slPropostas, slOrdemServico;
	private View slQtdMensagens, slOfertas, slClientes, slCampanhas, slEstoqueWeb;
	private RelativeLayout slChat;
	private TextView txtUpdate, lblCodigo, lblNome, lblSemMenu, lblqtdLeads, lblQtdMensagens;
	private ImageView imgPerfil;
	private PainelLeads painelLeads;
	private View progress;

	/**
	 * Stays true until the first onResume finishes, so power-saver setup, version-change analysis
	 * and the launch-extras screens run once.
	 */
	private boolean criandoTela = true;

	/**
	 * Blink timer on the main looper, posted in onResume and removed in onPause.
	 */
	private Handler timerHandler;
	private Runnable timerRunnable;
	/**
	 * Lead sync timer, started in onCreate and cleared only in onDestroy, so it keeps firing while
	 * the screen is paused.
	 */
	private Handler timerLeadsHandler;

	/**
	 * Set on the main thread before a sync thread starts and cleared by the runnable that thread
	 * posts back, so at most one sync is in flight.
	 */
	private boolean executando = false;
	/**
	 * Polling period: 10 * 1000 = 10000 ms between sync attempts.
	 */
	private int tempoBusca = 10 * 1000; // milissegundos

	/**
	 * Written by the version-check thread and read in the runnable it posts to the main looper.
	 */
	private String appVersion;
	private boolean operacaook = false;
	/**
	 * Result of the last AtualizaLeadsCapa call, set on the sync thread and read on the main
	 * thread to decide whether to broadcast CHAT_LIST.
	 */
	private boolean atualizouLeads = false;
	/**
	 * True between onResume and onPause; AtualizaQtdLeadPendente does nothing while it is false.
	 */
	private boolean telaAtiva = true;
	/**
	 * True while the date selection dialog is open; AtualizaDados returns at once until the
	 * dialog's close callback resets it.
	 */
	private boolean ignorarRefresh = false;
	/**
	 * Kept as a field because NavegarMoviAdmin's posted callback appends the auth part to the base
	 * set before the thread starts.
	 */
	private String urlBase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before setContentView inflates the layout, or the inflated views
		// would not use it.
		setTheme(R.style.AppTheme_NoActionBar);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_main);

		// aplicacao
		this.app = new Aplicacao(this, Geral.TModuloApp.Geral);

		// abre banco de dados
		DataBase.getInstance(this, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();

		// instancia objetos graficos
		imgPerfil = (ImageView) findViewById(R.id.layMainimgPerfil);
		imgPerfil.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("imgperfil");
				// When ValidClick rejects the click for this key, the handler does nothing; every
				// listener below uses the same guard with its own key.
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actCadastro.class);
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});
		lblCodigo = findViewById(R.id.layMainlblCodigo);
		lblNome = findViewById(R.id.layMainlblNome);
		lblSemMenu = findViewById(R.id.layMainlblSemMenu);
		slChat = findViewById(R.id.layMainslChat);
		lblqtdLeads = findViewById(R.id.layMainlblqtdLeads);
		rlAtualizacao = findViewById(R.id.layMainslAtualizacao);
		txtUpdate = findViewById(R.id.layMaintxtUpdate);
		rlEstatistica = findViewById(R.id.layMainrlEstatistica);
		rlAgendaEntrega = findViewById(R.id.layMainrlAgendaEntrega);
		rlAgendaOficina = findViewById(R.id.layMainrlAgendaOficina);
		rlCadastroVeiculo = findViewById(R.id.layMainrlCadastroVeiculo);
		slContato = findViewById(R.id.slContato);
		rlQuadroAgendamentos = findViewById(R.id.layMainrlQuadroAgendamentos);
		rlQuadroAgendamentos2 = findViewById(R.id.layMainrlQuadroAgendamentos2);
		slEstoque = findViewById(R.id.layMainslEstoque);
		slFichaSeguimento = findViewById(R.id.layMainslFichaSeguimento);
		slPropostas = findViewById(R.id.slPropostas);
		slOrdemServico = findViewById(R.id.slOrdemServico);
		lblQtdMensagens = findViewById(R.id.lblQtdMensagens);
		slOfertas = findViewById(R.id.slOfertas);
		slClientes = findViewById(R.id.slClientes);
		slCampanhas = findViewById(R.id.slCampanhas);
		slEstoqueWeb = findViewById(R.id.slEstoqueWeb);

		// status bar
		int statusBarHeight = app.ut.getStatusBarHeight();
		// Grows the top area by the status bar height and pads it by the same amount. With a 60 px
		// status bar and 50 dp equal to 150 px, the area is 210 px tall and its content starts 60
		// px down.
		if (statusBarHeight > 0) {
			// tamanho do top area
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight+app.ut.UnitDPtoInt(50));
			RelativeLayout topArea = findViewById(R.id.topArea);
			topArea.setLayoutParams(lp);
			topArea.setPadding(0, statusBarHeight, 0, 0);
			topArea.setGravity(Gravity.CENTER_VERTICAL);
		}

		slQtdMensagens = findViewById(R.id.slQtdMensagens);
		// Stays hidden until AtualizaQtdLeadPendente finds pending alerts.
		slQtdMensagens.setVisibility(View.GONE);

		// progressbar
		progress = findViewById(R.id.layProgressOverlay);
		// Overlay shown only while NavegarMoviAdmin waits for a temporary token.
		progress.setVisibility(View.GONE);

		// instancia controles adicionais
		RelativeLayout gridParent = findViewById(R.id.gridParent);
		LinearLayout slItens = findViewById(R.id.slItens);
		// Appends the leads panel's content view to the item list at full width and wrapped
		// height; AtualizaQtdLeadPendente refreshes it.
		painelLeads = new PainelLeads(app, gridParent);
		slItens.addView(painelLeads.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// versao do app
		TextView lblVersao = findViewById(R.id.layMainlblVersao);
		try {
			String version = app.ctx.getPackageManager().getPackageInfo(app.ctx.getPackageName(), 0).versionName;
			// If the package lookup fails, the label keeps whatever text the layout gave it.
			lblVersao.setText("Versão " + version);
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
		}

		// Every tile starts hidden; CarregaDados shows the permitted ones on each resume.
		lblSemMenu.setVisibility(View.GONE);
		slChat.setVisibility(View.GONE);
		lblqtdLeads.setVisibility(View.GONE);
		rlAtualizacao.setVisibility(View.GONE);
		rlEstatistica.setVisibility(View.GONE);
		rlAgendaEntrega.setVisibility(View.GONE);
		rlAgendaOficina.setVisibility(View.GONE);
		rlCadastroVeiculo.setVisibility(View.GONE);
		slContato.setVisibility(View.GONE);
		rlQuadroAgendamentos.setVisibility(View.GONE);
		rlQuadroAgendamentos2.setVisibility(View.GONE);
		slEstoque.setVisibility(View.GONE);
		slEstoqueWeb.setVisibility(View.GONE);
		slFichaSeguimento.setVisibility(View.GONE);
		slPropostas.setVisibility(View.GONE);
		slOrdemServico.setVisibility(View.GONE);
		slOfertas.setVisibility(View.GONE);
		slClientes.setVisibility(View.GONE);
		slCampanhas.setVisibility(View.GONE);

		// eventos
		rlAtualizacao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("rlatualizacao");
				if (!clickValido)
					return;

				// The market scheme asks a store app for this package's listing; the
				// resolveActivity check skips startActivity when no app can handle it.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
				if (myAppLinkToMarket.resolveActivity(getPackageManager()) != null) {
					startActivity(myAppLinkToMarket);
				}
			}
		});

		// The bottom panel opens the mail screen for the current module.
		findViewById(R.id.pnlBottom).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("toparea");
				if (!clickValido)
					return;

				// abre tela de notificacoes
				AbreTelaNotificacoes();
			}
		});

		slChat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slchat");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actLeadsPrincipal.class);
				in.putExtra("ID_CLIENTE", (int) 0);
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		rlEstatistica.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("rlestatistica");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actEstatistica.class);
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		rlAgendaEntrega.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("rlagendaentrega");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actAgendaEntrega.class);
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		rlAgendaOficina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("rlagendaoficina");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actAgendaOficina.class);
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		rlCadastroVeiculo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("rlcadastroveiculo");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actBuscaVeiculo.class);
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		slContato.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slContato");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actContatos.class);
				in.putExtra("TIPO_MODULO", app.Modulo.ordinal());
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		rlQuadroAgendamentos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("rlquadroagendamentos");
				if (!clickValido)
					return;

				// ignora refresh
				ignorarRefresh = true;

				// seleciona empresa
				SelecaoData selecaoData = new SelecaoData(app, true, app.Configuracoes.IdEmpresaPreferencia, true);
				// Runs when the dialog closes with or without a choice and turns polling back on.
				selecaoData.closedListener = new Constantes.OnBtnOk() {
					@Override
					public void onSelected(Object sender, String tag) {
						// ativa refresh
						ignorarRefresh = false;
					}
				};
				selecaoData.listener = new Constantes.DateSelectedListener() {
					@Override
					public void onSelected(String dataStr, int idEmpresa, int empresaDms, int revendaDms) {
						// abre tela
						Intent in = new Intent(app.ctx, actAgendaConsultor.class);
						in.putExtra("ID_EMPRESA", idEmpresa);
						in.putExtra("ID_EMPRESA_GRUPO", app.Configuracoes.IdEmpresaGrupo);
						in.putExtra("TIPO_MODULO", (int) app.Modulo.ordinal());
						in.putExtra("EMPRESA_DMS", (int) empresaDms);
						in.putExtra("REVENDA_DMS", (int) revendaDms);
						in.putExtra("DATA_STR", dataStr);
						startActivityForResult(in, 1019);
					}
				};
				selecaoData.Show();
			}
		});

		rlQuadroAgendamentos2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("rlquadroagendamentos");
				if (!clickValido)
					return;

				// Opens the "agendamentos" web page in the in-app browser through
				// NavegarMoviAdmin.
				NavegarMoviAdmin("agendamentos");
			}
		});

		slOfertas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slofertas");
				if (!clickValido)
					return;

				NavegarMoviAdmin("ofertas");
			}
		});

		slClientes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slclientes");
				if (!clickValido)
					return;

				NavegarMoviAdmin("clientes");
			}
		});

		slCampanhas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slcampanhas");
				if (!clickValido)
					return;

				NavegarMoviAdmin("campanhas");
			}
		});

		slPropostas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slPropostas");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actPropostas.class);
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		slOrdemServico.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slOrdemServico");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actListaOrdemServico.class);
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		slEstoque.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slestoque");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actEstoque.class);
				in.putExtra("TIPO_MODULO", app.Modulo.ordinal());
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		slEstoqueWeb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slestoque");
				if (!clickValido)
					return;

				// This web stock tile shares the "slestoque" click key and the permission of the
				// native stock tile.
				NavegarMoviAdmin("estoque");
			}
		});

		slFichaSeguimento.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slfichaseguimento");
				if (!clickValido)
					return;

				Intent in = new Intent(app.ctx, actBuscaFicha.class);
				((Activity) app.ctx).startActivityForResult(in, 1004);
			}
		});

		// timer dos campos adicionais
		timerHandler = new Handler(Looper.getMainLooper());
		// Each second it reads lblqtdLeads' alpha and fades all three views to the opposite state
		// over 250 ms. They show for one second and hide the next, and the fade finishes well
		// before the next tick reads the alpha again.
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				if (lblqtdLeads.getAlpha() == 0) {
					lblqtdLeads.animate().alpha(1f).setDuration(250);
					txtUpdate.animate().alpha(1f).setDuration(250);
					slQtdMensagens.animate().alpha(1f).setDuration(250);
				} else {
					lblqtdLeads.animate().alpha(0f).setDuration(250);
					txtUpdate.animate().alpha(0f).setDuration(250);
					slQtdMensagens.animate().alpha(0f).setDuration(250);
				}
				// Reschedules itself; the chain stops only when onPause removes the callback.
				timerHandler.postDelayed(this, 1000);
			}
		};

		// timer dos dados
		timerLeadsHandler = new Handler(Looper.getMainLooper());
		// Skips the sync while the application reports it is not awake but reschedules anyway, so
		// polling resumes on the next tick without a restart.
		Runnable timerLeadsRunnable = new Runnable() {
			@Override
			public void run() {
				// se app esta acordado
				inicializacao customApp = (inicializacao) getApplicationContext();
				if (customApp.getAppAwake()) {
					// atualiza leads
					AtualizaDados(false);
				}
				timerLeadsHandler.postDelayed(this, tempoBusca);
			}
		};
		// The first sync attempt comes 10 s after creation; onResume forces an earlier one.
		timerLeadsHandler.postDelayed(timerLeadsRunnable, tempoBusca);

		findViewById(R.id.slTitulo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valida click
				boolean clickValido = app.ValidClick("slTitulo");
				if (!clickValido)
					return;

				app.ut.MensagemAviso("Média das avaliações de clientes nos últimos 60 dias.");
			}
		});

		// listeners
		IntentFilter filter = new IntentFilter(Aplicacao.getAppSignature(this) + "LEADS_REFRESH");
		ContextCompat.registerReceiver(this, this.mLeadRefreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// With no session, opens the welcome/login screen; on return, onActivityResult closes this
		// screen if still not connected.
		if (!app.Conectado()) {
			// abre tela de login
			Intent in = new Intent(this, actWelcome.class);
			startActivityForResult(in, 1018);
		}
	}

	/**
	 * Builds the URL for a web route and opens it in actNavegador. If a token is flagged as
	 * already made, base B and route "ofertas" with user 7 give B + "ofertas?userId=7" at once.
	 * Otherwise a temporary token T is fetched off the main thread and the URL becomes B +
	 * "auth/?to=ofertas&auth=" + T.
	 */
	private void NavegarMoviAdmin(String to) {
		// base controller aspnet
		urlBase = app.Configuracoes.UrlServicosWeb;

		if (app.Configuracoes.TempTokenGerado4) {
			// token ja gerado
			urlBase = urlBase + to + "?userId=" + app.Configuracoes.IdUsuario;

			// abre tela com navegador
			Intent in = new Intent(app.ctx, actNavegador.class);
			in.putExtra("URL", urlBase);
			in.putExtra("STATUS_BAR_COLOR", "W");
			startActivityForResult(in, 1004);

			return;
		}

		// mostra barra de progresso
		progress.setVisibility(View.VISIBLE);

		// busca tempToken
		new Thread(new Runnable() {
			public void run() {

				// busca token
				Geral.TTokenTempResultado resultado = app.TokenTemp();

				Handler mainHandler = new Handler(getMainLooper());
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						// se activity esta sendo fechada
						if (app.ut.IsFinishing())
							return;

						// esconde progress
						progress.setVisibility(View.GONE);

						// se deu erro
						if (resultado.Erro) {
							app.ut.MensagemAviso(resultado.MensagemErro);
						} else { // token gerado
							// abre tela com navegador
							urlBase += "auth/?to=" + to + "&auth=" + resultado.TempToken;
							Intent in = new Intent(app.ctx, actNavegador.class);
							in.putExtra("URL", urlBase);
							in.putExtra("STATUS_BAR_COLOR", "W");
							startActivityForResult(in, 1004);
						}
					}
				};
				mainHandler.post(myRunnable);
			}
		}).start();

	}

	/**
	 * Reads the store version on a worker thread and compares it with the installed versionName by
	 * plain string equality, so any difference shows the update banner. The update dialog is shown
	 * too when no last-update time is stored or when that time is at least 1440 minutes (24 hours)
	 * old.
	 */
	private void VerificaVersaoNova() {
		// verifica nova versao do app
		Handler handler = new Handler(Looper.getMainLooper());

		// Cria um loop para executar em outra thread
		new Thread(new Runnable() {
			public void run() {
				// busca versao
				appVersion = app.ut.GetStoreAppVersion("https://play.google.com/store/apps/details?id=" + app.ctx.getPackageName());

				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						// se activity esta sendo fechada
						if (app.ut.IsFinishing())
							return;

						// An empty store version leaves the banner and dialog as they were.
						if (!Utils.StringEmpty(appVersion)) {
							String versionNow = "";
							// Acessando a versão do próprio app
							try {
								versionNow = app.ctx.getPackageManager().getPackageInfo(app.ctx.getPackageName(), 0).versionName;
							} catch (PackageManager.NameNotFoundException nameNotFoundException) {
							}

							// SE A VERSÃO RETORNADA FOR DIFERENTE DA ATUAL
							if (!appVersion.equals(versionNow)) {
								rlAtualizacao.setVisibility(View.VISIBLE);

								// busca se ja alertou hoje
								boolean mostrarUpdateDisponivel = false;
								if (Utils.StringEmpty(app.Configuracoes.DataHoraUltimoUpdate)) {
									mostrarUpdateDisponivel = true;
								} else {
									Date dataUltimo = app.ut.StringToDate(app.Configuracoes.DataHoraUltimoUpdate, "dd/MM/yyyy HH:mm:ss");
									int minutos = app.ut.MinutosEntreDatas(dataUltimo, app.ut.DataHoraAtual());

									// For example, 1439 minutes since the stored time skips the
									// dialog and 1440 shows it.
									if (minutos >= 1440)
										mostrarUpdateDisponivel = true;
								}

								// mostra mensagem
								if (mostrarUpdateDisponivel) {
									UpdateDisponivel updateDisponivel = new UpdateDisponivel(app);
									updateDisponivel.Show();
								}
							}
						}
					}
				};
				handler.post(myRunnable);
			}
		}).start();
	}

	/**
	 * Opens the mail screen with the module ordinal so it loads that module's messages.
	 */
	private void AbreTelaNotificacoes() {
		// abre tela de correio
		Intent in = new Intent(app.ctx, actCorreio.class);
		in.putExtra("TIPO_MODULO", (int) app.Modulo.ordinal());
		startActivityForResult(in, 1004);
	}

	/**
	 * Counts pending leads with the SQL from MontaComandoLeads on the local database, on the main
	 * thread. It then refreshes the leads panel, reloads configuration, and updates the alert
	 * badge and rating. It runs when slChat is visible, which means the lead permission was
	 * granted in CarregaDados, and only while the screen is active. Callers are
	 * PadraoRecarregaControles and each CHAT_LIST broadcast.
	 */
	private void AtualizaQtdLeadPendente() {
		// ocultar leads
		if (slChat.getVisibility() == View.GONE)
			return;

		// se tela nao esta ativa
		if (!telaAtiva)
			return;

		// abre banco de dados
		SQLiteDatabase db = DataBase.getInstance(this, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();

		// executa comando
		DBLocalOperacoes dbOperacoes = new DBLocalOperacoes(db);
		String comandoSQL = app.MontaComandoLeads(true, dbOperacoes);
		int qtdLeads = dbOperacoes.ExecutaSQLInteger(comandoSQL);

		lblqtdLeads.setText(qtdLeads + "");
		// A zero count hides the badge instead of showing "0".
		if (qtdLeads > 0)
			lblqtdLeads.setVisibility(View.VISIBLE);
		else
			lblqtdLeads.setVisibility(View.GONE);

		// atualiza leads
		painelLeads.AtualizaLeads();

		// recarrega configuracoes
		app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);

		// pega configuracao de alerta
		if (app.Configuracoes.QtdAlertaPendente > 0) {
			slQtdMensagens.setVisibility(View.VISIBLE);
			lblQtdMensagens.setText(app.Configuracoes.QtdAlertaPendente + "");
		} else {
			slQtdMensagens.setVisibility(View.GONE);
		}

		// atualiza avaliacao
		AtualizaAvaliacao();
	}

	/**
	 * Drops the last character of the formatted average. If FormatCurrency returns "4,50", the
	 * label reads "4,5 / 5,0"; a zero or negative average shows "Não avaliado".
	 */
	private void AtualizaAvaliacao() {
		// se tiver avaliacao
		if (app.Configuracoes.MediaAvaliacao > 0) {
			String media = app.ut.FormatCurrency(app.Configuracoes.MediaAvaliacao);
			lblCodigo.setText(media.substring(0, media.length() - 1) + " / 5,0");
		} else {
			lblCodigo.setText("Não avaliado");
		}
	}

	/**
	 * Starts a background lead sync. forceRefresh skips the active-screen check; otherwise the
	 * sync runs only when the application's active activity is this one or actLeadsPrincipal.
	 * Polling passes false, while onResume and LEADS_REFRESH pass true. ignorarRefresh and
	 * executando apply in all cases.
	 */
	private void AtualizaDados(boolean forceRefresh) {
		// se refresh esta ignorado
		if (ignorarRefresh)
			return;

		// carrega refresh ativo
		String activityAtual = getClass().getSimpleName();
		inicializacao customApp = (inicializacao) getApplicationContext();
		// se os nomes sao diferentes
		if (!forceRefresh && !app.ut.IsEqual(activityAtual, customApp.getActiveActivity())) {
			// se nao é a tela de leads
			if (!app.ut.IsEqual("actLeadsPrincipal", customApp.getActiveActivity())) {
				return;
			}
		}

		// verifica se esta procurando mensagens
		if (executando)
			return;

		// atualiza status
		executando = true;
		// Reset before each run, so a run made while disconnected reports no update and sends no
		// broadcast.
		atualizouLeads = false;

		Handler handlerDados = new Handler(Looper.getMainLooper());

		// Cria um loop para executar em outra thread
		new Thread(new Runnable() {
			public void run() {
				// se esta conectado
				if (app.Conectado()) {
					// atualiza leads
					atualizouLeads = app.AtualizaLeadsCapa();
				}

				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						// se activity esta sendo fechada
						if (app.ut.IsFinishing())
							return;

						// carrega lista de leads
						if (atualizouLeads) {
							// CHAT_LIST goes out with an empty "data" extra; mChatReceiver
							// recounts on it while this screen is resumed, and other registered
							// screens receive it too.
							Intent intent = new Intent(Aplicacao.getAppSignature(app.ctx) + "CHAT_LIST");
							intent.putExtra("data", "");
							app.ctx.sendBroadcast(intent);
						}
						// fim da varredura
						executando = false;
					}
				};
				handlerDados.post(myRunnable);
			}
		}).start();
	}

	/**
	 * Shows each tile whose permission check passes and hides the rest, so lost permissions take
	 * effect on the next resume. temMenu records whether any tile is shown and drives the
	 * empty-menu label. Afterwards the first GER_USUARIO row fills the photo, greeting and rating.
	 */
	private void CarregaDados() {
		// configuracao permissao
		boolean temMenu = false;

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuLead, false)) {
			slChat.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			slChat.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuEstatistica, false)) {
			rlEstatistica.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			rlEstatistica.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuAgendaEntrega, false)) {
			rlAgendaEntrega.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			rlAgendaEntrega.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuAgendaOficina, false)) {
			rlAgendaOficina.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			rlAgendaOficina.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuCadastroVeiculo, false)) {
			rlCadastroVeiculo.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			rlCadastroVeiculo.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuQuadroAgendamentosOficina, false)) {
			rlQuadroAgendamentos.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			rlQuadroAgendamentos.setVisibility(View.GONE);
		}

		// Both board tiles follow the same MenuQuadroAgendamentosOficina permission.
		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuQuadroAgendamentosOficina, false)) {
			rlQuadroAgendamentos2.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			rlQuadroAgendamentos2.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuPropostas, false)) {
			slPropostas.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			slPropostas.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuOrdemServico, false)) {
			slOrdemServico.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			slOrdemServico.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuOfertas, false)) {
			slOfertas.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			slOfertas.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuClientes, false)) {
			slClientes.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			slClientes.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuCrm, false)) {
			slCampanhas.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			slCampanhas.setVisibility(View.GONE);
		}

		// One permission controls both the native and the web stock tiles.
		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuEstoqueVeiculos, false)) {
			slEstoque.setVisibility(View.VISIBLE);
			slEstoqueWeb.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			slEstoque.setVisibility(View.GONE);
			slEstoqueWeb.setVisibility(View.GONE);
		}

		if (app.PermissaoFuncao(Geral.TDicFuncao.MenuFichaSeguimento, false)) {
			slFichaSeguimento.setVisibility(View.VISIBLE);
			temMenu = true;
		} else {
			slFichaSeguimento.setVisibility(View.GONE);
		}

		if (!temMenu)
			lblSemMenu.setVisibility(View.VISIBLE);
		else
			lblSemMenu.setVisibility(View.GONE);

		// abre banco de dados
		SQLiteDatabase db = DataBase.getInstance(this, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
		DBLocalOperacoes dbOperacoes = new DBLocalOperacoes(db);

		// perfil
		ERPDataTable usuarios = dbOperacoes.BuscaDados(this, "GER_USUARIO", null);

		// se tem dados
		if (usuarios.Count() >= 1) {
			if (!usuarios.Rows.get(0).IsNull("ARQUIVO_URL")) {
				// Glide center-crops the image at 300x300 and shows the loading drawable, sized
				// the same, as a thumbnail until the URL loads.
				RequestOptions requestOptions = new RequestOptions().centerCrop().override(300, 300);
				Glide.with(app.ctx).load(usuarios.Rows.get(0).AsString("ARQUIVO_URL")).thumbnail(Glide.with(app.ctx).load(R.drawable.loading).override(300, 300).centerCrop()).apply(requestOptions).into(imgPerfil);
			}
			// The greeting uses only the first word of NOME, with its first letter in upper case.
			String primeiroNome = app.ut.PrimeiraPalavra(usuarios.Rows.get(0).AsString("NOME"));
			primeiroNome = app.ut.PrimeiraLetraMaiuscula(primeiroNome);
			lblNome.setText("Olá, " + primeiroNome);

			// atualiza avaliacao
			AtualizaAvaliacao();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request code, so logging out from any child screen closes this one on
		// return.
		super.onActivityResult(requestCode, resultCode, data);

		// se nao esta conectado
		if (!app.Conectado())
			// fecha app
			finish();
	}

	/**
	 * Does nothing before login, so no database reads or store checks happen without a session.
	 * CarregaDados must run before AtualizaQtdLeadPendente because it sets the slChat visibility
	 * that the count checks.
	 */
	private void PadraoRecarregaControles() {
		// se nao esta conectado
		if (!app.Conectado())
			return;

		CarregaDados();

		// atualiza leads pendentes
		AtualizaQtdLeadPendente();
		VerificaVersaoNova();
	}

	/**
	 * Each resume forces a sync, re-registers the chat receiver, restarts the blink and reloads
	 * tiles; one-time work follows on the first resume only.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		telaAtiva = true;

		// atualiza dados
		AtualizaDados(true);

		// listeners
		ContextCompat.registerReceiver(this, mChatReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "CHAT_LIST"), ContextCompat.RECEIVER_NOT_EXPORTED);

		// iniciar timers
		timerHandler.postDelayed(timerRunnable, 0);

		// recarrega base
		PadraoRecarregaControles();

		// se esta sendo criado pela primeira vez
		if (criandoTela) {
			// encerra flag
			criandoTela = false;

			// disable power saver
			try {
				// Any exception from the power-saver request is swallowed so the screen still
				// opens.
				PowerManagement powerManagement = new PowerManagement();
				powerManagement.startPowerSaverIntent(this, app);
			} catch (Exception ex) {
			}

			// verifica se mudou a versao do app
			new Thread(new Runnable() {
				public void run() {
					app.AnalisaMudancaVersaoApp();
				}
			}).start();

			// abre telas conforme extras recebidos
			if (getIntent().getExtras() != null) {
				Bundle bundle = getIntent().getExtras();
				if (bundle.getBoolean("CHAT", false)) {
					// se nao esta logado
					if (!app.Conectado())
						return;

					// abre tela de chat
					long chatId = bundle.getLong("ID");
					Intent in = new Intent(app.ctx, actLeadConversa.class);
					in.putExtra("ID_CHAT", (long) chatId);
					((Activity) app.ctx).startActivityForResult(in, 1004);
				}
				if (bundle.getBoolean("AGENDA_ENTREGA", false)) {
					// se nao esta logado
					if (!app.Conectado())
						return;

					// abre detalhe da agenda de entrega
					Intent in = new Intent(app.ctx, actAgendaEntregaDetalhe.class);
					in.putExtra("ID", (long) bundle.getLong("ID"));
					in.putExtra("ID_EMPRESA", (int) bundle.getInt("ID_EMPRESA"));
					startActivityForResult(in, 1004);
				}
				if (bundle.getBoolean("CORREIO", false)) {
					// se nao esta logado
					if (!app.Conectado())
						return;

					Intent in = new Intent(app.ctx, actMensagem.class);
					in.putExtra("TIPO_MODULO", app.Modulo.ordinal());
					in.putExtra("ID_MENSAGEM", bundle.getLong("ID"));
					startActivityForResult(in, 1004);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the screen inactive so late CHAT_LIST handling and counts are skipped.
		telaAtiva = false;

		// listeners
		unregisterReceiver(mChatReceiver);

		// para timers
		timerHandler.removeCallbacks(timerRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The lead-refresh receiver was registered in onCreate, so it is removed here and not in
		// onPause.
		unregisterReceiver(mLeadRefreshReceiver);

		// para timer dos dados
		timerLeadsHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Recounts pending leads whenever CHAT_LIST arrives, including the broadcasts sent by
	 * AtualizaDados.
	 */
	private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AtualizaQtdLeadPendente();
		}
	};

	/**
	 * A LEADS_REFRESH broadcast forces a sync even when another screen is active; ignorarRefresh
	 * and executando can still skip it.
	 */
	private BroadcastReceiver mLeadRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AtualizaDados(true);
		}
	};

}
