/*
 * Account settings screen that shows the locally stored user record and company list, and offers
 * silencing, password change, disconnect, full resynchronisation, photo change and per-company
 * stock updates. Each long operation follows one pattern: show the progress overlay, run the call
 * on a new Thread, and store its success in the shared operacaoOK field. It then posts back to the
 * main looper to hide the overlay and either show app.getMensagemErro() or refresh.
 * BuscaDadosCadastro is the one method that fills the views, and the screen finishes itself when
 * it finds no user record.
 */
package movi.admin.inicio;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.switchmaterial.SwitchMaterial;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.ImportaImagem;
import movi.componentes.objetos.InputBox2;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.TelaPergunta;

public class actCadastro  extends ExtendedActivity {
	private Aplicacao app;
	private LinearLayout slLojas;
	private TextView lblNome;
	private TextView lblEmail;
	private ImageView imgPerfil;
	/**
	 * Written on worker threads and read in the posted Runnables; each operation overwrites it, so
	 * all operations share this one flag.
	 */
	private boolean operacaoOK;
	private View progress;
	/**
	 * Holds the last read of GER_USUARIO; its first row feeds the name, the silence switch and the
	 * photo.
	 */
	private ERPDataTable dtUsuarioLocal;
	private SwitchMaterial chkSilenciar;
	private Handler handlerLogOff;
	private Handler handlerSincroniza;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.lay_cadastro);

    	// Created before any listener is attached, because every handler below goes through app.
    	app = new Aplicacao(this, Geral.TModuloApp.Geral);

		PanelTopo panel = new PanelTopo( this, "Configurações", app);
		panel.closeListener = new Constantes.OnBtnCancel() {
			@Override
			public void onSelected(Object Sender, String extraValue) {
				finish();
			}
		};

		progress = findViewById( R.id.layProgressOverlay);
		progress.setVisibility( View.GONE);

		chkSilenciar = findViewById( R.id.layCadastrochkSilenciar);
		chkSilenciar.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( ! app.ValidClick(  "chkSilenciar")) return;
				// The switch has already toggled when the click arrives, so AtualizaCadastro reads
				// the new state from isChecked.
				AtualizaCadastro( true);
			}
		});

    	View btnChangePass = findViewById( R.id.layCadastrollAlterarSenha);
    	btnChangePass.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( ! app.ValidClick(  "llalterarsenha")) return;
				SolicitaSenha();
			}
		});

    	View btnDesconectar = findViewById(R.id.layCadastrollDesconectar);
		btnDesconectar.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( ! app.ValidClick(  "lldesconectar")) return;
				Handle_desconectar();
			}
		});

		View btnSincronizar = findViewById(R.id.layCadastrollSincronizar);
		btnSincronizar.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( ! app.ValidClick(  "llsincronizar")) return;
				progress.setVisibility( View.VISIBLE);
				handlerSincroniza = new Handler(Looper.getMainLooper());
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Closes the session and clears the stored login before calling
						// app.EfetuaLogin with empty arguments; its result decides whether the
						// data is reloaded or the error is shown.
						app.FecharSessao( false, true);
						app.LimpaLogin();
						operacaoOK = app.EfetuaLogin( "", "", "");
						handlerSincroniza.post( new Runnable() {
							@Override
							public void run() {
								// The activity may have closed while the thread ran; in that case
								// its views are left untouched.
								if ( isFinishing()) return;
								progress.setVisibility( View.GONE);
								if ( ! operacaoOK) {
									app.ut.MensagemAviso( app.getMensagemErro());
								} else {
									BuscaDadosCadastro();
									app.ut.MensagemToast( "Dados sincronizados com sucesso.", false);
								}
							}
						});
					}
				}).start();
			}
		});

		lblNome = findViewById(R.id.layCadastrolblNome);
		lblEmail = findViewById(R.id.layCadastrolblEmail);
		slLojas = findViewById(R.id.slLojas);
		imgPerfil = findViewById( R.id.layCadastroimgPerfil);
		imgPerfil.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( ! app.ValidClick(  "imgperfil")) return;
				Handle_Imagem();
			}
		});

		// Fills the screen once on creation; later calls come only after successful operations.
		BuscaDadosCadastro();
    }

	/**
	 * Reads the single local user row and the company list into the views. It makes up to four
	 * reads of GER_USUARIO, and each empty read sleeps 1.5 seconds on the calling thread, so four
	 * empty reads wait 6 seconds in total before the loop ends.
	 */
	private void BuscaDadosCadastro() {
    	int tentativa = 0;
		while ( tentativa < 4) {
			tentativa = tentativa + 1;
			DataBase dbh = DataBase.getInstance(actCadastro.this, app.configApp.DominioLogin, app.Modulo);
			SQLiteDatabase sqlDb = dbh.getWritableDatabase();
			DBLocalOperacoes op = new DBLocalOperacoes( sqlDb);
			dtUsuarioLocal = op.BuscaDados( actCadastro.this, "GER_USUARIO", null);
			if ( dtUsuarioLocal.Count() < 1) {
				SystemClock.sleep( 1500);
				continue;
			}
			lblNome.setText( dtUsuarioLocal.Rows.get(0).AsString( "NOME"));
			// The email label shows the login from app.Configuracoes, not a column of the local
			// record.
			lblEmail.setText( app.Configuracoes.Login);
			// Only the value 1 turns the switch on; any other value, including 0, leaves it off.
			chkSilenciar.setChecked( dtUsuarioLocal.Rows.get(0).AsInteger( "SILENCIAR_FORA_EXPEDIENTE") == 1);
			// Without an ARQUIVO_URL the image view keeps whatever it showed before.
			if ( ! dtUsuarioLocal.Rows.get(0).IsNull( "ARQUIVO_URL")) {
				RequestOptions options = new RequestOptions().centerCrop().override(300, 300);

				Glide.with(app.ctx)
						.load(dtUsuarioLocal.Rows.get(0).AsString("ARQUIVO_URL"))
						.thumbnail( Glide.with(app.ctx).load(R.drawable.loading).override(300, 300).centerCrop())
						.apply( options)
						.into( imgPerfil);
			}

	    	// Cleared first so that repeated calls replace the rows instead of appending
	    	// duplicates.
	    	slLojas.removeAllViews();
	    	// Companies are ordered by EMPRESA_DMS then REVENDA_DMS; a row with EMPRESA_DMS 1,
	    	// REVENDA_DMS 2 and NOME Centro is shown as "1.2 - Centro".
	    	ERPDataTable dtLojas = op.BuscaDados( app.ctx, "select * from GER_EMPRESA order by EMPRESA_DMS, REVENDA_DMS");
	        for ( ERPDataTable.ERPDataRow row : dtLojas.Rows) {
	        	CadastroLoja loja = new CadastroLoja( app,
	                    row.AsString( "EMPRESA_DMS") + "." + row.AsString( "REVENDA_DMS") + " - " + row.AsString( "NOME"),
						row.AsInteger( "VISUALIZA_ATENDIMENTOS") == 1,
						row.AsInteger( "CONSULTA_ESTOQUE") == 1,
						app.PermissaoFuncao( Geral.TDicFuncao.FuncaoAtualizaEstoqueApp, false),
						row.AsInteger( "ID_ARQUIVO"));
	            // Tapping a row asks for confirmation first; only the OK button starts the stock
	            // update.
	            loja.OnSincroniza = new Constantes.DataSelectedInteger() {
	                @Override
	                public void onSelected(int idEmpresa, String extraValue) {
	                    TelaPergunta tPergunta = new TelaPergunta( app, "Atualizar o estoque do app?");
	                    tPergunta.btnOklistener = new Constantes.OnBtnOk() {
	                        @Override
	                        public void onSelected(Object Sender, String extraValue) {
	                            AtualizaEstoque( idEmpresa);
	                        }
	                    };
	                    tPergunta.Show();
	                }

	            };
	        	slLojas.addView( loja.content);
	        }
			// Leaves after the first non-empty read, so the sleep and retry apply only to empty
			// results.
			break;
		}

		// After four empty reads the screen closes, since there is no user to show.
		if ( dtUsuarioLocal.Count() <= 0) finish();
	}

	/**
	 * Updates vehicle stock for one company on a worker thread, passing the id as a decimal string
	 * (12 becomes "12"), and reloads the screen on success.
	 */
	private void AtualizaEstoque( int idEmpresa) {
		progress.setVisibility( View.VISIBLE);
		Handler handler = new Handler(getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				operacaoOK = app.AtualizaEstoqueVeiculo( idEmpresa+"");
				handler.post( new Runnable() {
					@Override
					public void run() {
						if ( app.ut.IsFinishing()) return;
						progress.setVisibility( View.GONE);
						if ( ! operacaoOK) {
							app.ut.MensagemAviso( app.getMensagemErro());
						} else {
							BuscaDadosCadastro();
							app.ut.MensagemToast( "Estoque atualizado com sucesso.", false);
						}
					}
				});
			}
		}).start();

	}

	/**
	 * Sends the user record through app.SincronizaUsuario and, on success, replaces the local
	 * GER_USUARIO contents with the first row it returned. With the flag true it sends one
	 * parameter, SILENCIAR_FORA_EXPEDIENTE, set to "1" or "0" from the switch; with false the
	 * parameter array stays null, as after a photo upload.
	 */
	private void AtualizaCadastro( boolean ATUALIZASILENCIAR) {
		progress.setVisibility( View.VISIBLE);
		Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geral.TParametro[] Parametros = null;
				if ( ATUALIZASILENCIAR) {
					Parametros = new Geral.TParametro[1];
					Parametros[0] = new Geral.TParametro();
					Parametros[0].Nome = "SILENCIAR_FORA_EXPEDIENTE";
					if ( chkSilenciar.isChecked()) {
						Parametros[0].Valor = "1";
					} else {
						Parametros[0].Valor = "0";
					}
				}
				ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
				operacaoOK = app.SincronizaUsuario( dt, Parametros);
				if ( operacaoOK) {
					DataBase dbh = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo);
					SQLiteDatabase sqlDb = dbh.getWritableDatabase();
					DBLocalOperacoes op = new DBLocalOperacoes( sqlDb);
					// The table is emptied before the insert so it keeps exactly one row; this
					// relies on dt holding at least one row whenever the call succeeds.
					sqlDb.execSQL( "delete from GER_USUARIO"); //Só tem um registro
					op.Insert( dt.Rows.get(0), dt.Columns, "GER_USUARIO", app.ctx);
				}
				handler.post( new Runnable() {
					@Override
					public void run() {
						if ( app.ut.IsFinishing()) return;
						progress.setVisibility( View.GONE);
						if ( operacaoOK) {
							BuscaDadosCadastro();
						} else {
							app.ut.MensagemAviso( app.getMensagemErro());
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Opens the image importer bound to the GER_USUARIO photo column of the current user. After an
	 * upload the record is resynchronised without parameters, so the refreshed row and its
	 * ARQUIVO_URL are reloaded.
	 */
	private void Handle_Imagem() {
		final ImportaImagem import_image = new ImportaImagem( app, true, "T", false, 0L,
            	Geral.TEnviaArquivoTabela.GER_USUARIO, Geral.TEnviaArquivoColuna.ID_ARQUIVO_FOTO, app.Configuracoes.IdUsuario,
				false, false, true);
		import_image.OnUploaded =  new Constantes.OnFileUploaded() {
			@Override
			public void Data(long fileId, long headerId, String description, Uri imgUri) {
				AtualizaCadastro( false);
			}

		};
		import_image.Show();
	}

	/**
	 * Asks for the current password, then for the new one in a second box. Text1 keeps the first
	 * answer for the inner listener, and both values pass through app.ut.CriptografaSenha before
	 * conclui_alterasenha.
	 */
	private void SolicitaSenha() {
		Geral.TMobInputBox msg = new Geral.TMobInputBox();
		msg.Titulo = "Autenticação Necessária";
        msg.Mensagem = "Informe sua senha atual";
		msg.TipoSenha = true;
        msg.EditCaption = "Senha Atual";
        msg.IconSourceInt = R.drawable.ic_edit;
        InputBox2 inputBox = new InputBox2( app, msg);
        inputBox.listener = new InputBox2.InputBoxOkListener() {
			@Override
			public void onBtnOk(String text, double value) {

				final String Text1 =  text;
				Geral.TMobInputBox msg = new Geral.TMobInputBox();
				msg.Titulo = "Autenticação Necessária";
		        msg.Mensagem = "Informe sua nova senha.";
				msg.TipoSenha = true;
				// Only the second box sets Length, to 6.
				msg.Length = 6;
		       	msg.EditCaption = "Nova Senha";
		        msg.IconSourceInt = R.drawable.ic_edit;
		        InputBox2 inputBox = new InputBox2( app, msg);
		        inputBox.listener = new InputBox2.InputBoxOkListener() {
					@Override
					public void onBtnOk(String text, double value) {

						conclui_alterasenha(app.ut.CriptografaSenha( Text1), app.ut.CriptografaSenha( text));
					}
				};
				inputBox.Show();
			}
		};
		inputBox.Show();
	}

	private void Handle_desconectar() {
		TelaPergunta msg = new TelaPergunta( app, "Deseja desconectar de sua conta?");
		msg.btnOklistener = new Constantes.OnBtnOk() {
			@Override
			public void onSelected(Object Sender, String extraValue) {
				// Disconnecting only happens after the user confirms.
				conclui_Desconectar();
			}
		};
		msg.Show();
	}

	private void conclui_Desconectar() {
		progress.setVisibility( View.VISIBLE);
		handlerLogOff = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Closes the session, then resets all settings to a fresh TConfigMobile that
				// carries over only TokenId, and saves it before finishing the screen.
				app.FecharSessao( false, true);
				// Read before the reset, because the new settings object would otherwise lose it.
				String TokenPush = app.Configuracoes.TokenId;
				app.Configuracoes = new Geral.TConfigMobile();
				app.Configuracoes.TokenId = TokenPush;
				app.CarregaGravaConfiguracoes( Geral.TTipoConfiguracao.GRAVAR);
				handlerLogOff.post( new Runnable() {
					@Override
					public void run() {
						if ( app.ut.IsFinishing()) return;
						finish();
					}
				});
			}
		}).start();
	}

	private void conclui_alterasenha(final String CurrentPass, final String NewPass) {
		progress.setVisibility( View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				operacaoOK = app.AlteraSenha( CurrentPass, NewPass, app.Configuracoes.Login, "",  app.Configuracoes.IdUsuario);
				// The handler is created on the worker thread but bound to the main looper, so the
				// posted code still runs on the UI thread.
				Handler mainHandler = new Handler(getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if ( app.ut.IsFinishing()) return;
						progress.setVisibility( View.GONE);
						if ( operacaoOK) {
							// Success shows a toast; failure shows the error message kept by app.
							app.ut.MensagemToast( "Senha alterada com sucesso!", true);
						} else {
							app.ut.MensagemAviso( app.getMensagemErro());
						}
					}
				});
			}
		}).start();
	}
}
