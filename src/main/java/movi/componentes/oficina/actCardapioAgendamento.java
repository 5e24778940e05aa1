/*
 * Lets a customer pick workshop services for one vehicle and book them. After a mileage is
 * entered, or skipped when it is not required, a background call fetches the offered services into
 * resultado. They are listed as group headers, each followed by its items. Choices build up in a
 * list held on the application object, shared by the adapter, the ResumoCardapio popup and the
 * booking button. Booking runs as a chain: ResumoCardapio, optional extra questions, date picker,
 * time-slot picker, then a background call that records the appointment and opens
 * actDadosAtendimento. Worker threads post UI updates back to the main looper and drop them if the
 * activity is finishing.
 */
package movi.componentes.oficina;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import componentes.R;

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
import movi.componentes.classes.HeaderItemDecoration;
import movi.componentes.classes.Progress2;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.cliente.LojaPreferencia;
import movi.componentes.inicializacao;
import movi.componentes.mascaras.MascaraSepMilhar;
import movi.componentes.objetos.ExtendedButton;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.PanelTopo;

@SuppressWarnings("FieldCanBeLocal")

public class actCardapioAgendamento extends ExtendedActivity {


   // region //--OBJETOS E VARIÁVEIS

   private SelecaoData selData;
   /**
    * Kept as a field so the slot-picked callback can close this picker together with the date
    * picker.
    */
   private SelecaoHorarioVendedor telaHorario;
   /**
    * Customer id from the intent, sent unchanged with the appointment.
    */
   private long cliente;
   /**
    * Last validated mileage. It is reset only when a mileage update is requested, so a later skip
    * or store change reuses the previous value, or 0 if none was ever given.
    */
   private long kmAtualizacao;
   /**
    * When true the skip button is hidden, so BuscaDados can only be reached with a validated
    * mileage.
    */
   private boolean kmObrigatoria;
   /**
    * Selected store. It starts from the intent and is replaced when the user picks another store,
    * which triggers a new search.
    */
   private int idEmpresaSel;
   private int idEmpresaGrupo;
   /**
    * Day chosen in the date picker, read later by GravaAgendamento to build the slot start and end
    * times.
    */
   private Date dataSel;
   private String chassi;
   /**
    * Lets onResume open the keyboard only on the first resume.
    */
   private boolean criandoTela = true;


   private PanelTopo pnlTopo;
   private View progress;
   private ExtendedInput edtKm;
   private TextView lblDesModelo;
   private TextView lblChassi;
   private TextView lblPlaca;
   private TextView lblLoja;
   private HorizontalScrollView scroll;
   private LinearLayout slScrollContent;

   private RelativeLayout slAtualizaKm;

   private RecyclerView recycler;
   private GridLayoutManager gridLayoutManager;
   private Aplicacao app;

   /**
    * Set only by the worker thread in BuscaDados. Every booking step reads its flags and vehicle
    * data, so none of them should run before a search has finished.
    */
   private Geral.TBuscaServicosDisponiveisResultado resultado;

   private Progress2 progress2;
   private RelativeLayout gridProgress;
   private RelativeLayout gridParent;
   private ImageView imgArrow;
   private LinearLayout slAgendar;
   private TextView lblAgendarServico;
   private RelativeLayout slDadosComplementares;

   private TextView lblClienteAguarda;
   private RadioGroup edtClienteAguarda;
   private TextView lblClienteAvalia;
   private RadioGroup edtClienteAvalia;
   private View slClienteAguarda;
   private View slClienteAvalia;
   private LinearLayout slColpase;

   /**
    * Recreated by AtualizaPacotes on each search. AtualizaSolicitacoes writes into it, so it needs
    * a search to have completed first.
    */
   private adpCardapioAgendamento adapter;
   private HeaderItemDecoration headerDecoration;


   // endregion

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.lay_cardapio_agendamento);
      setStatusBarColor(StatusBarColorStack.BlackTitle);

      //--PARÂMETROS DE ENTRADA
      Bundle extras = getIntent().getExtras();
      // Ordinal of the module enum, turned back into the constant below. The same ordinal is
      // passed on to actDadosAtendimento.
      int tipoModulo = extras.getInt("TIPO_MODULO");
      app = new Aplicacao(actCardapioAgendamento.this, Geral.TModuloApp.values()[tipoModulo]);
      cliente = extras.getLong("CLIENTE");
      idEmpresaGrupo = extras.getInt("ID_EMPRESA_GRUPO");
      chassi = extras.getString("CHASSI");
      kmObrigatoria = extras.getBoolean("KM_OBRIGATORIA", false);
      idEmpresaSel = extras.getInt("ID_EMPRESA");


      //--RECUPERA OBJETOS
      gridParent = findViewById(R.id.gridParent);

      //--PAINEL TOPO 1
      pnlTopo = new PanelTopo(gridParent, "Seleção de Serviços", app);
      // Closing the top panel leaves the screen without setting a result.
      pnlTopo.closeListener = new Constantes.OnBtnCancel() {
         @Override
         public void onSelected(Object source, String id) {
            finish();
         }
      };


      pnlTopo.AlterarCores(Color.BLACK, 0);
      pnlTopo.btnSettings.setVisibility(View.VISIBLE);
      // Toggles the collapsible vehicle area, using colapsado to know which way to go.
      pnlTopo.btnSettings.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            app.ut.ToqueFeedback();
            Colapsar(!colapsado);
         }
      });
      pnlTopo.imgSettings.setImageResource(R.drawable.ic_arrow_black);
      pnlTopo.imgSettings.setRotation(0);


      //--PAINEL TOPO 2
      View pnlTopo2 = findViewById(R.id.pnlTopo2);

      slAtualizaKm = findViewById(R.id.slAtualizaKM);
      // The mileage panel starts visible on top of the service list. It slides away only after a
      // successful search.
      slAtualizaKm.setVisibility(View.VISIBLE);


      PanelTopo pnlTopoAtualizaKm = new PanelTopo(pnlTopo2, slAtualizaKm, "", app);
      pnlTopoAtualizaKm.closeListener = new Constantes.OnBtnCancel() {
         @Override
         public void onSelected(Object source, String id) {
            finish();
         }
      };
      pnlTopoAtualizaKm.AlterarCores(Color.BLACK, 0);


      //--PAINEL TOPO 3
      View pnlTopo3 = findViewById(R.id.pnlTopo3);
      slDadosComplementares = findViewById(R.id.slDadosComplementares);
      slDadosComplementares.setVisibility(View.GONE);

      // Handles the back key while this panel has focus, which IniciarAgendamento requests when
      // showing it. onBackPressed covers the other case.
      slDadosComplementares.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
               EscondeDadosComplementares();
               return true;
            }
            return false;
         }
      });


      // Closing this panel only hides the extra questions and leaves the screen open.
      PanelTopo pnlTopo3a = new PanelTopo(pnlTopo3, slDadosComplementares, "", app);
      pnlTopo3a.closeListener = new Constantes.OnBtnCancel() {
         @Override
         public void onSelected(Object source, String id) {
            EscondeDadosComplementares();
         }
      };

      pnlTopo3a.MostraIconeApp(false);
      pnlTopo3a.AlterarCores(Color.BLACK, 0);

      lblDesModelo = findViewById(R.id.lblDesModelo);
      lblChassi = findViewById(R.id.lblChassi);
      lblPlaca = findViewById(R.id.lblPlaca);
      lblAgendarServico = findViewById(R.id.lblAgendarServico);
      lblLoja = findViewById(R.id.lblLoja);
      edtClienteAguarda = findViewById(R.id.edtClienteAgurda);
      edtClienteAvalia = findViewById(R.id.edtClienteAvalia);
      lblClienteAguarda = findViewById(R.id.lblClienteAguarda);
      lblClienteAvalia = findViewById(R.id.lblClienteAvalia);
      slClienteAguarda = findViewById(R.id.slClienteAguarda);
      slClienteAvalia = findViewById(R.id.slClienteAvalia);
      slColpase = findViewById(R.id.slColapse);

      TextView lblSubTile = findViewById(R.id.lblSubTitulo);
      lblSubTile.setText("Informe a quilometragem e encontre os melhores serviços para o seu veículo");

      // A store type of "M" switches the subtitle to motorcycle wording.
      if (app.ut.IsEqual(app.Configuracoes.TipoConcessionaria, "M"))
         lblSubTile.setText("Informe a quilometragem e encontre os melhores serviços para a sua moto");


      edtKm = findViewById(R.id.edtKm);
      // The entry is masked with thousand separators, so BuscaDados removes the mask before
      // parsing.
      TextWatcher maskDouble = MascaraSepMilhar.create(9, edtKm.entry);
      edtKm.entry.addTextChangedListener(maskDouble);

      // The keyboard's Done action works the same as the update button: it searches with the typed
      // mileage.
      edtKm.entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
               BuscaDados(true);
               return true;
            }
            return false;
         }
      });

      findViewById(R.id.btnAtualizarKm).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // ValidClick keyed by a name guards the button, so a second tap it rejects does
            // nothing.
            if (!app.ValidClick("btnAtualizar")) return;
            BuscaDados(true);
         }
      });

      progress2 = new Progress2(app);
      // Runs when the progress animation ends. On success the mileage panel slides down by its own
      // height and is then hidden, uncovering the list. On error only the progress layer fades
      // out, leaving the mileage panel for another try.
      progress2.OnAnimationFinished = new Constantes.OnBtnOk() {
         @Override
         public void onSelected(Object source, String id) {
            if (!resultado.Erro) {
               slAtualizaKm.animate().translationY(slAtualizaKm.getHeight()).setListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                     super.onAnimationEnd(animation);
                     // A ViewPropertyAnimator keeps its listener for later animations, so it is
                     // cleared here to stop this end action firing again when the panel is
                     // animated back.
                     slAtualizaKm.animate().setListener(null);
                     slAtualizaKm.setVisibility(View.GONE);
                  }
               });
            } else EscondeProgresso();
         }
      };


      gridProgress = findViewById(R.id.gridProgress);
      // Adds the progress view to fill its container. The -1 values are the match-parent size.
      gridProgress.addView(progress2.content, new RelativeLayout.LayoutParams(-1, -1));
      gridProgress.setVisibility(View.GONE);


      progress2.AlteraCores(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"));

      //--VERIFICA SE A QUILOMETRAGEM É OBRIGATÓRIA
      ExtendedButton btnPular = findViewById(R.id.btnPular);
      // Skipping searches with the stored mileage, which is 0 if none was ever validated.
      if (!kmObrigatoria) {
         btnPular.setVisibility(View.VISIBLE);
         btnPular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (!app.ValidClick("btnPular")) return;
               BuscaDados(false);
            }
         });
      } else
         btnPular.setVisibility(View.GONE);


      //--LISTA DE SELECIONADOS
      inicializacao aa = (inicializacao) getApplicationContext();
      // Starts every visit to this screen with an empty selection list on the application object.
      aa.setCardapioAgendamento(new ArrayList<Geral.TSolicitacao>());
      imgArrow = findViewById(R.id.imgArrow);
      imgArrow.setVisibility(View.GONE);

      slAgendar = findViewById(R.id.slAgendar);
      // Gray means nothing is selected. AtualizaSolicitacoes switches this to green once there are
      // items.
      slAgendar.setBackgroundColor(Color.parseColor("#666666"));
      slAgendar.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            if (!app.ValidClick("slagendar")) return;

            inicializacao aa = (inicializacao) getApplicationContext();
            // A booking needs at least one selected service. IniciarAgendamento repeats this check
            // because it can also be reached from an item selection.
            if (aa.getCardapioAgendamento().size() == 0) {
               app.ut.MensagemAviso("Selecione um serviço para continuar.");
               return;
            }
            ResumoCardapio montaCardapio = new ResumoCardapio(app);
            montaCardapio.OnConfirmar = new Constantes.OnBtnOk() {
               @Override
               public void onSelected(Object source, String id) {
                  IniciarAgendamento();
               }
            };
            montaCardapio.Show();
            // After the popup closes, the grid returns to full size and the button and rows are
            // refreshed from the shared list.
            montaCardapio.popupWindow.OnDismissListener = new Constantes.OnBtnOk() {
               @Override
               public void onSelected(Object source, String id) {
                  gridParent.animate().scaleX(1);
                  gridParent.animate().scaleY(1);

                  AtualizaSolicitacoes();
               }
            };

            // Shrinks the grid to 90% behind the popup. The dismiss listener above restores it.
            gridParent.animate().scaleX(0.9f);
            gridParent.animate().scaleY(0.9f);


         }
      });

      // Tapping the vehicle area leaves the screen.
      findViewById(R.id.slVeiculo).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (!app.ValidClick("slSair")) return;
            finish();
         }
      });

      findViewById(R.id.slLoja).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (!app.ValidClick("loja")) return;

            LojaPreferencia l = new LojaPreferencia(app, true, "O", idEmpresaSel);
            l.OnLojaAtualizada = new Constantes.OnBtnOk() {
               @Override
               public void onSelected(Object source, String id) {
                  // The picker reports the new store id as an object, which is converted through
                  // its text form.
                  idEmpresaSel = Integer.valueOf("" + source);
                  AtualizaNomeRevenda();
                  slAtualizaKm.setVisibility(View.VISIBLE);
                  // Brings the mileage panel back to the top, since it was slid down after an
                  // earlier search. The new search reuses the stored mileage.
                  slAtualizaKm.setY(0);
                  BuscaDados(false);
               }
            };
            l.Show();

         }
      });


      findViewById(R.id.btnComplemento).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (!app.ValidClick("btnComplemento")) return;
            if (resultado.PerguntarAvaliacaoVeiculo) {
               // With no radio button checked, the checked-id lookup finds no view and the index
               // is negative. This makes the prompt appear.
               int s = edtClienteAvalia.indexOfChild(findViewById(edtClienteAvalia.getCheckedRadioButtonId()));
               if (s < 0) {
                  app.ut.MensagemAviso("Informe se deseja uma avaliação do seu veículo.");
                  return;
               }
            }
            if (resultado.PerguntarClienteAguarda) {
               int s = edtClienteAguarda.indexOfChild(findViewById(edtClienteAguarda.getCheckedRadioButtonId()));
               if (s < 0) {
                  app.ut.MensagemAviso("Informe se deseja aguardar pela conclusão dos serviços na concessionária.");
                  return;
               }
            }

            AgendarServico();
         }
      });


      // A one-column grid, so each header or service takes a full row.
      recycler = findViewById(R.id.recycler);
      gridLayoutManager = new GridLayoutManager(app.ctx, 1);
      recycler.setLayoutManager(gridLayoutManager);


      //--COLAPSA OS CAMPOS
      Colapsar(true);

      // Full-screen overlay shown only while GravaAgendamento is recording the appointment.
      progress = findViewById(R.id.layProgressOverlay);
      progress.setVisibility(View.GONE);


      // Fills the store label from the local database for the store taken from the intent.
      AtualizaNomeRevenda();

   }

   /**
    * Holds the last value passed to Colapsar, so true means collapsed. onCreate sets it to true
    * before the first interaction.
    */
   private boolean colapsado = false;

   /**
    * Despite its name, the parameter chooses the state. True collapses slColpase and turns the
    * arrow to 180 degrees; false expands it and turns the arrow back to 0.
    */
   public void Colapsar(boolean animar) {
      if (!animar) {
         app.ut.ExpandView(slColpase);
         pnlTopo.imgSettings.animate().rotation(0);
      } else {
         app.ut.CollapseView(slColpase);
         pnlTopo.imgSettings.animate().rotation(180);
      }

      colapsado = animar;
   }


   /**
    * Slides the extra-questions panel down by its own height, then marks it gone and clears the
    * listener. The panel stays translated until IniciarAgendamento resets it.
    */
   private void EscondeDadosComplementares() {
      slDadosComplementares.animate().translationY(slDadosComplementares.getHeight()).setListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            slDadosComplementares.animate().setListener(null);
            slDadosComplementares.setVisibility(View.GONE);
         }
      });
   }

   /**
    * Entry point of booking, reached from the summary popup or, if AgendamentoPulaSelecao is set,
    * straight from an item selection.
    */
   private void IniciarAgendamento() {

      inicializacao aa = (inicializacao) getApplicationContext();
      if (aa.getCardapioAgendamento().size() == 0) {
         app.ut.MensagemAviso("Selecione um serviço para continuar.");
         return;
      }

      // When neither extra question applies, it goes straight to the date picker. Otherwise the
      // date picker opens only from btnComplemento, after the required answers are checked.
      if (!resultado.PerguntarClienteAguarda && !resultado.PerguntarAvaliacaoVeiculo)
         AgendarServico();
      else { //--ABRE A INSERÇÃO DOS DADOS COMPLEMENTARES
         if (resultado.PerguntarClienteAguarda)
            slClienteAguarda.setVisibility(View.VISIBLE);
         else
            slClienteAguarda.setVisibility(View.GONE);

         if (resultado.PerguntarAvaliacaoVeiculo)
            slClienteAvalia.setVisibility(View.VISIBLE);
         else
            slClienteAvalia.setVisibility(View.GONE);

         lblClienteAguarda.setText(resultado.TituloClienteAguarda);
         lblClienteAvalia.setText(resultado.TituloAvaliacaoVeiculo);

         // Focus lets the panel's key listener catch the back key.
         slDadosComplementares.requestFocus();
         // Undoes the downward translation left by EscondeDadosComplementares, then starts the
         // panel one grid-width to the right so it slides in horizontally.
         slDadosComplementares.setTranslationY(0);
         slDadosComplementares.setTranslationX(gridParent.getWidth());
         slDadosComplementares.setVisibility(View.VISIBLE);
         slDadosComplementares.animate().translationX(0);

      }
   }

   /**
    * Looks up the store name by its file id in the local GER_EMPRESA table and shows it in the
    * store label.
    */
   private void AtualizaNomeRevenda() {
      SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
      DBLocalOperacoes dbLocal = new DBLocalOperacoes(db);
      String sql = "select NOME from GER_EMPRESA where ID_ARQUIVO = " + idEmpresaSel;
      lblLoja.setText(dbLocal.ExecutaSQLString(sql));
   }


   /**
    * Fades the progress layer out over 250 ms before hiding it. BuscaDados resets alpha to 1
    * before showing it again.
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
    * Records the appointment for the chosen slot on a worker thread and shows the outcome on the
    * main thread.
    */
   private void GravaAgendamento(final Geral.TMobBlocoHorario horaSel) {


      EscondeDadosComplementares();
      progress.setVisibility(View.VISIBLE);

      // A handler created here on the main looper, so the worker can post the result back to the
      // UI thread.
      final Handler h = new Handler(Looper.getMainLooper());
      Runnable r = new Runnable() {
         @Override
         public void run() {

            // The chosen day is reduced to dd/MM/yyyy text and joined with each slot time. For
            // example, a HoraIni of 08:30:00 becomes that day at 08:30:00. Slot times must
            // therefore use HH:mm:ss for the parse to succeed.
            String dt = app.ut.dateToString(dataSel, "dd/MM/yyyy");

            final Date dataIni = app.ut.StringToDate(dt + " " + horaSel.HoraIni, "dd/MM/yyyy HH:mm:ss");
            final Date dataFim = app.ut.StringToDate(dt + " " + horaSel.HoraFim, "dd/MM/yyyy HH:mm:ss");

            // The last two arguments are true only when the second radio button, index 1, of each
            // group is checked. An unanswered or hidden question gives false.
            final Geral.TIncluiAgendamentoDMSResultado res = app.IncluiAgendamentoDMS((int) horaSel.CodigoCliente, horaSel.Index, (int) horaSel.Contato,
                    dataIni, dataFim, "AGENDAMENTO VIA APLICATIVO", cliente, chassi, idEmpresaSel, resultado.DadosChassi.Dados.IdFicha,
                    edtClienteAguarda.indexOfChild(findViewById(edtClienteAguarda.getCheckedRadioButtonId())) == 1,
                    edtClienteAvalia.indexOfChild(findViewById(edtClienteAvalia.getCheckedRadioButtonId())) == 1);

            h.post(new Runnable() {
               @Override
               public void run() {

                  // Skips the UI update if the activity is finishing by the time the call returns.
                  if (app.ut.IsFinishing()) return;

                  // On failure only the overlay is removed, so the user stays on this screen with
                  // the selection kept.
                  if (res.Erro) {
                     progress.setVisibility(View.GONE);
                     app.ut.MensagemAviso(res.MensagemErro);
                     return;
                  }

                  // Runs once the user accepts the confirmation message. It returns RESULT_OK,
                  // closes this screen and opens actDadosAtendimento with request code 1004.
                  Constantes.OnBtnOk opnOk = new Constantes.OnBtnOk() {
                     @Override
                     public void onSelected(Object source, String id) {
                        Intent RetornoFiltro = new Intent();
                        setResult(RESULT_OK, RetornoFiltro);
                        finish();


                        //--ABRE TELA DE ANDAMENTO
                        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
                        DBLocalOperacoes dbLocal = new DBLocalOperacoes(db);
                        // Reads the DMS company and store codes for the selected store. The first
                        // row is used, so the store must exist in GER_EMPRESA.
                        String sql = "select EMPRESA_DMS, REVENDA_DMS from GER_EMPRESA where ID_ARQUIVO = " + idEmpresaSel;
                        ERPDataTable dadosRevenda = dbLocal.BuscaDados(app.ctx, sql);

                        Intent i = new Intent(app.ctx, actDadosAtendimento.class);
                        i.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                        i.putExtra("EMPRESA", dadosRevenda.get(0).AsInteger("EMPRESA_DMS"));
                        i.putExtra("REVENDA", dadosRevenda.get(0).AsInteger("REVENDA_DMS"));
                        // The id returned by the booking call is passed on as the contact.
                        i.putExtra("CONTATO", res.IdResposta);
                        ((Activity) app.ctx).startActivityForResult(i, 1004);


                     }
                  };


                  app.ut.MensagemConfirmacao(res.MensagemConfirmacao, opnOk);
               }
            });

         }
      };


      // A plain thread, not tied to the activity lifecycle. The IsFinishing check in the posted
      // runnable covers a screen closed meanwhile.
      Thread t = new Thread(r);
      t.start();


   }


   /**
    * Opens the date picker. Choosing a day opens the slot picker for the selected store and that
    * day.
    */
   private void AgendarServico() {
      selData = new SelecaoData(app, false, 0, true);
      selData.listener = new Constantes.DateSelectedListener() {
         @Override
         public void onSelected(String dataFormatada, int dia, int mes, int ano) {
            // The picker's formatted text is parsed back with the same dd/MM/yyyy pattern.
            dataSel = app.ut.StringToDate(dataFormatada, "dd/MM/yyyy");

            // The last argument is true when the customer answered, via the second radio button,
            // that they will wait.
            telaHorario = new SelecaoHorarioVendedor(app, idEmpresaSel, dataSel, resultado.DadosChassi.Dados.IdFicha, 0,
                    edtClienteAguarda.indexOfChild(findViewById(edtClienteAguarda.getCheckedRadioButtonId())) == 1);

            telaHorario.OnHorarioSelecionado = new Constantes.DataSelectedObject() {
               @Override
               public void onSelected(Object o, String horaFormatada) {
                  // Both pickers are removed before the appointment is recorded, so the overlay is
                  // not hidden behind them.
                  telaHorario.RemoverTela();
                  selData.RemoverTela();

                  Geral.TMobBlocoHorario horaSel = (Geral.TMobBlocoHorario) o;
                  GravaAgendamento(horaSel);
               }
            };

            telaHorario.Show();

         }
      };

      selData.Show();
      // Hands the current status bar color to the picker's popup under lastStatusBarColor.
      selData.popupWindow.lastStatusBarColor = getStatusBarColor();

   }


   /**
    * Searches the services for the current vehicle and store. With true, it first validates the
    * typed mileage; with false, it uses the stored one.
    */
   private void BuscaDados(final boolean atualizaKilometragem) {

      app.ut.HideKeyboardFromView(gridParent);

      if (atualizaKilometragem) {
         // Reset first, so an entry that fails to parse stays at 0 and gets the invalid-mileage
         // message instead of reusing an older value.
         kmAtualizacao = 0;
         if (Utils.StringEmpty(edtKm.getText())) {
            app.ut.MensagemAviso("Informe a quilometragem para continuar.");
            return;
         }

         try {
            kmAtualizacao = Long.valueOf(app.ut.RemoveMascara(edtKm.getText()));
         } catch (Exception ignored) {
         }

         // Zero and negative values are rejected, as is any text the parse could not read.
         if (kmAtualizacao <= 0) {
            app.ut.MensagemAviso("Quilometragem inválida.");
            return;
         }
      }


      progress2.AtualizaEstagio(0, "Buscando as melhores ofertas...");
      // The progress layer starts one panel-width to the right and slides into place. Alpha is
      // restored because EscondeProgresso leaves it at 0.
      gridProgress.setTranslationX(slAtualizaKm.getWidth());
      gridProgress.setAlpha(1);
      gridProgress.setVisibility(View.VISIBLE);
      gridProgress.animate().translationX(0);

      Thread t = new Thread(new Runnable() {
         @Override
         public void run() {


            // The blocking service call runs here, off the main thread. The result is stored in
            // the shared field before the UI is updated.
            resultado = app.BuscaServicosDisponiveis(chassi, idEmpresaSel, kmAtualizacao);

            new Handler(getMainLooper()).post(new Runnable() {
               @Override
               public void run() {
                  if (app.ut.IsFinishing()) return;

                  // Stage 2 shows the error text. Its finish callback then fades the progress out,
                  // keeping the mileage panel for a retry.
                  if (resultado.Erro) {
                     progress2.AtualizaEstagio(2, resultado.MensagemErro);
                     return;
                  }

                  // Stage 1 marks success. Its finish callback slides the mileage panel away.
                  progress2.AtualizaEstagio(1, "Atualizando ofertas...");

                  lblDesModelo.setText(resultado.DadosChassi.Dados.DesModelo);
                  // The chassis is shown through OfuscarString before display.
                  lblChassi.setText(app.ut.OfuscarString(resultado.DadosChassi.Dados.Chassi, false, 2));
                  lblPlaca.setText(app.ut.FormataPlaca(resultado.DadosChassi.Dados.Placa));

                  AtualizaPacotes();
                  AtualizaSolicitacoes();
               }
            });


         }
      });
      t.start();


   }

   /**
    * Points the adapter at the shared selection list and refreshes it. The booking button then
    * shows gray with a prompt when empty, or green with the count, for example "Agendar serviço
    * (3)" for three items.
    */
   private void AtualizaSolicitacoes() {

      inicializacao aa = (inicializacao) getApplicationContext();
      ArrayList<Geral.TSolicitacao> lst = aa.getCardapioAgendamento();
      adapter.solicitacoes2 = lst;
      adapter.notifyDataSetChanged();

      if (lst.size() == 0) {
         slAgendar.setBackgroundColor(Color.parseColor("#666666"));
         imgArrow.setVisibility(View.GONE);
         lblAgendarServico.setText("Selecione um serviço");
         return;
      }

      slAgendar.setBackgroundColor(Color.parseColor("#229649"));
      imgArrow.setVisibility(View.VISIBLE);
      lblAgendarServico.setText("Agendar serviço (" + lst.size() + ")");
   }


   private void Item_OnSelecionado() {
      AtualizaSolicitacoes();
   }


   /**
    * Flattens the groups into one row list, each group followed by its services. For example,
    * groups of 2 and 3 services give 7 rows, with headers at 0 and 3.
    */
   private void AtualizaPacotes() {
      //--CRIA TODAS AS LINHAS DO MENU
      final ArrayList<Object> lst = new ArrayList<>();

      for (Geral.TGrupoItemOficina iCard : resultado.GruposItens) {
         lst.add(iCard);
         for (Geral.TSolicitacao iSolicitacao : iCard.Solicitacoes) {
            lst.add(iSolicitacao);
         }
      }


      adapter = new adpCardapioAgendamento(lst, app, Glide.with(app.ctx), chassi, idEmpresaSel, gridParent);
      adapter.deleteListener = new Constantes.OnBtnOk() {
         @Override
         public void onSelected(Object source, String id) {
            AtualizaSolicitacoes();
         }
      };

      // A selection refreshes the button. With AgendamentoPulaSelecao on, it starts booking at
      // once and skips the summary popup.
      adapter.OnSelecionado = new Constantes.OnBtnOk() {
         @Override
         public void onSelected(Object source, String id) {
            Item_OnSelecionado();
            if (app.Configuracoes.AgendamentoPulaSelecao)
               IniciarAgendamento();
         }
      };

      // Each call replaces the previous HeaderItemDecoration on the RecyclerView. BuscaDados can
      // run several times, through the km button, skip and store change.
      if (headerDecoration != null) recycler.removeItemDecoration(headerDecoration);
      headerDecoration = new HeaderItemDecoration(adapter.HeaderListener);
      recycler.addItemDecoration(headerDecoration);
      recycler.setAdapter(adapter);

   }

   @Override
   public void onBackPressed() {
      // While the extra-questions panel is shown, back only slides it away and leaves the screen
      // open.
      if (slDadosComplementares.getVisibility() == View.VISIBLE) {
         EscondeDadosComplementares();
         return;
      }

      super.onBackPressed();
   }

   @Override
   protected void onResume() {
      super.onResume();
      if (criandoTela) {
         criandoTela = false;

         // Waits 700 ms off the main thread, then opens the keyboard on the mileage entry unless
         // the activity is finishing.
         Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
               SystemClock.sleep(700);
               new Handler(getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                     if (app.ut.IsFinishing()) return;
                     app.ut.ShowKeyboardFromView(edtKm.entry);
                  }
               });
            }
         });
         t.start();
      }


   }


}
