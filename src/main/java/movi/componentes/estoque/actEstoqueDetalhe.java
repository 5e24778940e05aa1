/*
 * Shows the detail screen for one stock vehicle. onCreate reads the module type, vehicle id and
 * link id from the intent extras and wires the favorite, share, store and negotiate controls. It
 * then calls BuscaDetalheVeiculo, which fetches the listing on a background thread and fills the
 * labels, seller block and photo carousel on the main thread. The fetched listing is kept in
 * resultado, and the favorite, share and store handlers return early while it is still null.
 * Favorites are read from the local VEI_INTERESSE table and written both locally and remotely.
 * Negotiation goes through login, required-field and confirmation steps before conclui_Negociar
 * opens a chat screen.
 */
package movi.componentes.estoque;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.gallery.FotoCarouselItem;
import movi.componentes.gallery.FotosCarousel;
import movi.componentes.objetos.ExtendedButton;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.FirebaseCPF;
import movi.componentes.telas.FirebaseSession;
import movi.componentes.telas.TelaPergunta;

public class actEstoqueDetalhe extends ExtendedActivity {
  private ImageView imgFavorito, imgPerfil;
  private TextView lblDescricaoModelo,
      lblAnoFabModelo,
      lblNovoUsado,
      lblCambio,
      lblDescCor,
      lblPlaca,
      lblVeiculo,
      lblDesFamilia,
      lblNomeMarca,
      lblCombustivel,
      lblOpcionais,
      lblPrecoAnterior,
      lblValorVenda,
      lblKm,
      lblLojaNome,
      lblEndereco,
      lblNomeVendedor,
      lblInfoAdicional;
  /**
   * Both ids come from the intent extras and default to 0 when absent. Both are passed to
   * BuscaDadosAnuncio, and idVeiculo also keys the local VEI_INTERESSE lookups.
   */
  private long idVeiculo, idLink;
  /**
   * Assigned on the fetch thread in BuscaDetalheVeiculo and read by the click handlers. It stays
   * null until that fetch returns, which is why several handlers check it first.
   */
  private Geral.TBuscaDadosAnuncioResultado resultado;
  private View progress, slVendedor;
  private Aplicacao app;
  private ImageView semfoto;
  private LinearLayout slCarousel;
  /**
   * Written on the worker thread in conclui_Negociar and read in the runnable it posts to the main
   * looper.
   */
  private Geral.TChatNovoResultado resultadoChat;
  private ExtendedButton btnNegociar;
  private RelativeLayout gridParent;
  /**
   * layout_2 is hidden while the listing loads. When the negotiate bar is shown, layout_2 also
   * gets a bottom padding equal to slBotao's height.
   */
  private View layout_2, slBotao;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lay_estoque_detalhe);
    Bundle extras = getIntent().getExtras();
    // getExtras is used without a null check, so the launching intent must carry extras. The
    // module value indexes TModuloApp.values(), so it must be a valid ordinal; a missing key reads
    // as 0, the first constant.
    int tipoModulo = extras.getInt("TIPO_MODULO");
    boolean OCULTAR_BOTOES = extras.getBoolean("OCULTAR_BOTOES", false);
    app = new Aplicacao(actEstoqueDetalhe.this, Geral.TModuloApp.values()[tipoModulo]);
    gridParent = findViewById(R.id.gridParent);
    imgFavorito = findViewById(R.id.imgFavorito);
    layout_2 = findViewById(R.id.layout);
    lblDescricaoModelo = findViewById(R.id.lblDescricaoModelo);
    lblAnoFabModelo = findViewById(R.id.lblAnoFabModelo);
    lblNovoUsado = findViewById(R.id.lblNovoUsado);
    lblCambio = findViewById(R.id.lblCambio);
    lblDescCor = findViewById(R.id.lblDescCor);
    lblPlaca = findViewById(R.id.lblPlaca);
    lblVeiculo = findViewById(R.id.lblVeiculo);
    lblDesFamilia = findViewById(R.id.lblDesFamilia);
    lblNomeMarca = findViewById(R.id.lblNomeMarca);
    lblCombustivel = findViewById(R.id.lblCombustivel);
    lblOpcionais = findViewById(R.id.lblOpcionais);
    lblPrecoAnterior = findViewById(R.id.lblPrecoAnterior);
    lblValorVenda = findViewById(R.id.lblValorVenda);
    lblKm = findViewById(R.id.lblKm);
    lblLojaNome = findViewById(R.id.lblLojaNome);
    lblEndereco = findViewById(R.id.lblEndereco);
    semfoto = findViewById(R.id.layEstoqueDetalheSemFoto);
    slCarousel = findViewById(R.id.slCarousel);
    imgPerfil = findViewById(R.id.imgPerfil);
    lblNomeVendedor = findViewById(R.id.lblNomeVendedor);
    slVendedor = findViewById(R.id.slVendedor);
    lblInfoAdicional = findViewById(R.id.lblInfoAdicional);
    progress = findViewById(R.id.layProgressOverlay);
    // Hidden here and shown again by BuscaDetalheVeiculo when the fetch starts.
    progress.setVisibility(View.GONE);
    idVeiculo = extras.getLong("ID_VEICULO", 0);
    idLink = extras.getLong("ID_LINK", 0);
    View slFavorito = findViewById(R.id.slFavorito);
    slBotao = findViewById(R.id.slBotao);
    btnNegociar = findViewById(R.id.btnNegociar);
    // The negotiate bar and favorite area are shown only for consumer access when the caller did
    // not set OCULTAR_BOTOES; otherwise both are hidden.
    if ((!app.Configuracoes.AcessoConsumidor) || (OCULTAR_BOTOES)) {
      slBotao.setVisibility(View.GONE);
      slFavorito.setVisibility(View.GONE);
    } else {
      btnNegociar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Each handler passes its own key to app.ValidClick and does nothing when it returns
          // false.
          if (!app.ValidClick("btnNegociar")) return;
          btnNegociarClick();
        }
      });

      // Runs on every layout change of the bar, so the padding always follows the bar's current
      // height. For example, a bar measured at 160 px gives layout_2 a 160 px bottom padding.
      slBotao.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          layout_2.setPadding(0, 0, 0, slBotao.getHeight());
        }
      });

    }
    // The listener is attached even when slFavorito is hidden. It acts as a toggle: if
    // VEI_INTERESSE already has a row for idVeiculo it sends "E", otherwise "I".
    slFavorito.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!app.ValidClick("favorito", 300)) return;
        // Requires resultado.Veiculo because its ChaveVeiculo is passed on to GravaInteresse.
        if (resultado == null || resultado.Veiculo == null) return;
        app.ut.ToqueFeedback();
        SQLiteDatabase sb = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes dblo = new DBLocalOperacoes(sb);
        String sql = "select ID from VEI_INTERESSE where ID_ESTOQUE = " + idVeiculo;
        String id = dblo.ExecutaSQLString(sql);
        if (!Utils.StringEmpty(id)) GravaInteresse(idVeiculo, "E", resultado.Veiculo.ChaveVeiculo);
        else GravaInteresse(idVeiculo, "I", resultado.Veiculo.ChaveVeiculo);
      }
    });
    // The close action finishes the screen. The settings button is turned into a share button with
    // the share icon.
    PanelTopo topo = new PanelTopo(actEstoqueDetalhe.this, "Detalhes do Veículo", app);
    topo.closeListener = new Constantes.OnBtnCancel() {
      @Override
      public void onSelected(Object sender, String idPergunta) {
        finish();
      }
    };
    topo.btnSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!app.ValidClick("btnsettings")) return;
        if (resultado == null) return;
        CompartilharVeiculo();
      }
    });
    topo.imgSettings.setImageResource(R.drawable.ic_share_2);
    topo.btnSettings.setVisibility(View.VISIBLE);
    // Tapping the store area starts navigation to the store address from the fetched listing.
    findViewById(R.id.slLoja).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!app.ValidClick("navegar")) return;
        if (resultado == null) return;
        app.ut.NavegarGPS(resultado.Loja.Endereco);
      }
    });
    // Started last, after every view is looked up, because the posted callback writes into those
    // views.
    BuscaDetalheVeiculo();
  }

  /**
   * With consumer access, it reuses resultado.ShareData when that has a link; otherwise it
   * requests a share from the server with only the vehicle id set. Without consumer access, a
   * CompartilharVeiculo dialog collects a parameter first. Its Nome, read as an integer, and its
   * Valor, parsed as currency, become the first and fifth arguments of the request.
   */
  private void CompartilharVeiculo() {
    if (app.Configuracoes.AcessoConsumidor) {
      if ((resultado.ShareData == null) || (Utils.StringEmpty(resultado.ShareData.Link))) {
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
          @Override
          public void run() {
            // The share request runs off the main thread. Its result is shown through a Handler on
            // the main looper.
            final Geral.TCompartilharVeiculoResultado result = app.CompartilharVeiculo(0, 0, resultado.Veiculo.IdVeiculo, "", 0.0, 0);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
              @Override
              public void run() {
                // Skips the UI update once the activity is finishing, so no views are touched on a
                // closing screen.
                if (app.ut.IsFinishing()) return;
                progress.setVisibility(View.GONE);
                if (result.Erro)
                  app.ut.MensagemAviso(result.MensagemErro);
                else
                  app.ShareData(result.ShareData);
              }
            });
          }
        }).start();
      } else {
        app.ShareData(resultado.ShareData);
      }
    } else {
      CompartilharVeiculo compartilharVeiculo = new CompartilharVeiculo(app, resultado.Veiculo.Preco,
          resultado.Veiculo.DesModelo, resultado.Veiculo.IdEmpresa);
      compartilharVeiculo.OnShare = new Constantes.DataSelectedObject() {
        @Override
        public void onSelected(Object sender, String idPergunta) {
          // The dialog's sender must be a Geral.TParametro, or this cast throws.
          final Geral.TParametro par = (Geral.TParametro) sender;
          progress.setVisibility(View.VISIBLE);
          new Thread(new Runnable() {
            @Override
            public void run() {
              final Geral.TCompartilharVeiculoResultado result = app.CompartilharVeiculo(Utils.AsInteger(par.Nome),
                  resultado.Veiculo.IdEmpresa,
                  resultado.Veiculo.IdVeiculo,
                  resultado.Veiculo.Veiculo,
                  Utils.CurrencyStrToDouble(par.Valor),
                  0);
              Handler handler = new Handler(Looper.getMainLooper());
              handler.post(new Runnable() {
                @Override
                public void run() {
                  if (app.ut.IsFinishing()) return;
                  progress.setVisibility(View.GONE);
                  if (result.Erro)
                    app.ut.MensagemAviso(result.MensagemErro);
                  else
                    app.ShareData(result.ShareData);
                }
              });
            }
          }).start();
        }
      };
      compartilharVeiculo.Show();
    }
  }

  /**
   * Public and kept after btnCadastroClick, so onActivityResult can forward login results to it
   * while its screen is visible.
   */
  public FirebaseSession fs;

  /**
   * Opens the login session screen. When it is dismissed and app.Conectado() still returns false,
   * this detail screen closes as well.
   */
  public void btnCadastroClick() {
    fs = new FirebaseSession(app, true, false);
    fs.OnDismissListener = new Constantes.OnBtnOk() {
      @Override
      public void onSelected(Object sender, String idPergunta) {
        if (!app.Conectado()) {
          finish();
        }
      }
    };
    fs.Show();
  }

  /**
   * Sets the heart icon from whether VEI_INTERESSE holds a row for idVeiculo. It then pulses the
   * icon, scaling it to 1.2 over 150 ms and back to 1 over another 150 ms.
   */
  private void AtualizaInteresse() {
    SQLiteDatabase sb = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
    DBLocalOperacoes dblo = new DBLocalOperacoes(sb);
    String sql = "select ID from VEI_INTERESSE where ID_ESTOQUE = " + idVeiculo;
    String id = dblo.ExecutaSQLString(sql);
    if (!Utils.StringEmpty(id)) imgFavorito.setImageResource(R.drawable.ic_favorite_on_2);
    else imgFavorito.setImageResource(R.drawable.ic_favorite_off_2);
    imgFavorito.animate().scaleX(1.2f).setDuration(150).scaleY(1.2f).setDuration(150)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // The view's animator keeps its listener, so it is cleared before the shrink step.
            // Otherwise the shrink's end would fire this callback again and the pulse would repeat
            // endlessly.
            imgFavorito.animate().setListener(null);
            imgFavorito.animate().scaleX(1f).setDuration(150).scaleY(1f).setDuration(150);
          }
        });
  }

  /**
   * Records the change locally through OperacaoInteresseTemp and refreshes the icon at once, then
   * sends it to the server on a background thread. A failed remote call only shows a toast;
   * nothing here undoes the local change.
   */
  private void GravaInteresse(final long id, final String tipo, final String chaveVeiculo) {
    app.OperacaoInteresseTemp(id, tipo, chaveVeiculo);
    AtualizaInteresse();
    // The Handler is built on the calling main thread, before the worker starts, and is bound to
    // the main looper.
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        final boolean operacaoOk = app.OperacaoInteresse(tipo, id, chaveVeiculo);
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (!operacaoOk) {
              if (app.ut.IsFinishing()) return;
              app.ut.MensagemToast("Não foi possível atualizar o interesse do veículo", false);
            }
          }
        });
      }
    }).start();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Any result for request code 1016 closes the screen. There is no return, so the forwarding
    // below still runs for that code.
    if (requestCode == 1016) {
      finish();
    }

    // Results are forwarded only while the login screen is visible. Request code 1030 is also
    // passed to ProcessaGoogle.
    if ((fs != null) && (fs.telaVisivel)) {
      fs.callbackManager.onActivityResult(requestCode, resultCode, data);
      if (requestCode == 1030) fs.ProcessaGoogle(data);
    }
  }

  /**
   * On a worker thread, it loads the preferred company row from GER_EMPRESA. If found, it builds a
   * service record and opens a chat through app.ChatNovo; if not, it makes an error result. The
   * main thread then shows the error or opens the chat conversation with request code 1004.
   */
  private void conclui_Negociar() {
    progress.setVisibility(View.VISIBLE);
    new Thread(new Runnable() {
      @Override
      public void run() {
        SQLiteDatabase sb = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes dblo = new DBLocalOperacoes(sb);

        String sql = "select * from GER_EMPRESA where ID_ARQUIVO = " + app.Configuracoes.IdEmpresaPreferencia;
        final ERPDataTable dtEmp = dblo.BuscaDados(app.ctx, sql);
        if (dtEmp.Count() > 0) {
          // The chat type is 2 when NovoUsado is "N" and 3 for any other value.
          int tipoChat = 2;
          if ("N".equals(resultado.Veiculo.NovoUsado)) tipoChat = 2;
          else tipoChat = 3;

          // The plate and price lines are added only when present. For example, an empty Placa and
          // a Preco of 0 leave the description ending at the Ano/Modelo line.
          String placa = "";
          if (!Utils.StringEmpty(resultado.Veiculo.Placa)) placa = "\n- Placa: " + resultado.Veiculo.Placa;
          String preco = "";
          if (resultado.Veiculo.Preco > 0) preco = "\n- Preço: " + app.ut.FormatCurrency(resultado.Veiculo.Preco);
          String descricao =
              "Veículo Selecionado: " +
                  "\n- Código: " + resultado.Veiculo.Veiculo + placa +
                  "\n- Modelo: " + resultado.Veiculo.DesFamilia + " / " + resultado.Veiculo.DesModelo +
                  "\n- Ano/Modelo: " + resultado.Veiculo.AnoFabricacao + " / " + resultado.Veiculo.AnoModelo +
                  preco;

          String DescricaoContato = "";
          if (resultado.Veiculo.NovoUsado.equals("N")) DescricaoContato = descricao + "\n- Novo.";
          else DescricaoContato = descricao + "\n- Seminovo.";

          Geral.TIncluiAtendimentoDMS atendimento = new Geral.TIncluiAtendimentoDMS();
          // The company and dealer codes come from the first row of the company query.
          atendimento.Empresa = dtEmp.Rows.get(0).AsInteger("EMPRESA_DMS");
          atendimento.Revenda = dtEmp.Rows.get(0).AsInteger("REVENDA_DMS");
          atendimento.Cliente = app.Configuracoes.IdClienteDMS;
          atendimento.AtivoPassivo = "P";
          atendimento.DescricaoContato = "ATENDIMENTO VEÍCULOS VIA APP - " + DescricaoContato;
          atendimento.Modelo = resultado.Veiculo.Modelo;
          atendimento.NovoUsado = resultado.Veiculo.NovoUsado; //novo ou usado
          atendimento.OrigemContato = "V"; //origem contato
          atendimento.OrigemIntegracao = false;
          atendimento.Preco = resultado.Veiculo.Preco; //preco
          atendimento.Veiculo = resultado.Veiculo.Veiculo; //veiculo
          atendimento.DesModelo = resultado.Veiculo.DesModelo; //desmodelo
          atendimento.Placa = resultado.Veiculo.Placa; //placa
          atendimento.IdUsuario = app.Configuracoes.IdUsuario;
          atendimento.NomeMarca = resultado.Veiculo.NomeMarca;
          atendimento.Marca = resultado.Veiculo.Marca;

          // The link id passed here comes from the fetched resultado.IdLink, not from the idLink
          // extra.
          resultadoChat = app.ChatNovo(
              0,
              app.Configuracoes.IdEmpresaPreferencia,
              "Negociação de Veículos",
              -1,
              tipoChat,
              0, 0,
              atendimento,
              false,
              0,
              "",
              resultado.Veiculo.IdVeiculo,
              resultado.IdLink, /* idLink */
              0, 0);
        } else {
          resultadoChat = new Geral.TChatNovoResultado();
          resultadoChat.Erro = true;
          resultadoChat.MensagemErro = "Não foi possível localizar empresa padrão.";
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (app.ut.IsFinishing()) return;
            progress.setVisibility(View.GONE);
            if (resultadoChat.Erro) {
              app.ut.MensagemAviso(resultadoChat.MensagemErro);
            } else {
              // The chat screen is addressed by a class name string inside this app's package, and
              // the new chat id goes in ID_CHAT.
              Intent intent = new Intent(Intent.ACTION_MAIN);
              String pacote = getApplicationContext().getPackageName();
              String classe = "movi.concessionaria.chat.actChatConversa";
              intent.setComponent(new ComponentName(pacote, classe));
              intent.putExtra("ID_CHAT", resultadoChat.IdChat);
              startActivityForResult(intent, 1004);
            }
          }
        });
      }
    }).start();
  }

  /**
   * Reloads the saved configuration before choosing a path. An anonymous session opens login, and
   * missing required lead fields open the FirebaseCPF screen. Otherwise a confirmation dialog
   * calls conclui_Negociar on OK.
   */
  public void btnNegociarClick() {
    app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
    if (app.Configuracoes.AcessoAnonimo) {
      btnCadastroClick();
    } else {
      if (!app.ValidaCamposObrigatoriosLead()) {
        FirebaseCPF fcpf = new FirebaseCPF(app, true, true, false);
        fcpf.Show();
      } else {
        TelaPergunta perg = new TelaPergunta(app, "Confirma interesse no veículo?");
        perg.btnOklistener = new Constantes.OnBtnOk() {
          @Override
          public void onSelected(Object sender, String idPergunta) {
            conclui_Negociar();
          }
        };
        perg.Show();
      }
    }
  }

  /**
   * Hides the content and shows the progress overlay, then fetches the listing by idVeiculo and
   * idLink off the main thread. On error, the message's OK closes the screen; on success, every
   * view is filled.
   */
  private void BuscaDetalheVeiculo() {
    progress.setVisibility(View.VISIBLE);
    layout_2.setVisibility(View.GONE);
    new Thread(new Runnable() {
      @Override
      public void run() {
        resultado = app.BuscaDadosAnuncio(idVeiculo, idLink);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (app.ut.IsFinishing()) return;
            progress.setVisibility(View.GONE);
            layout_2.setVisibility(View.VISIBLE);
            if (resultado.Erro) {
              Constantes.OnBtnOk event = new Constantes.OnBtnOk() {
                        @Override
                        public void onSelected(Object sender, String idPergunta) {
                          finish();
                        }
                      };
              app.ut.MensagemAviso(resultado.MensagemErro, event);
            } else {
              // The favorite icon is set only after a successful fetch.
              AtualizaInteresse();
              // The seller block appears only when TipoProposta is set. Glide loads the seller
              // photo center-cropped to 300x300 and shows the loading drawable as its thumbnail
              // until then.
              if (resultado.TipoProposta) {
                slVendedor.setVisibility(View.VISIBLE);
                RequestOptions options = new RequestOptions().centerCrop().override(300, 300);
                Glide.with(app.ctx).load(resultado.Loja.UrlImagemVendedor)
                    .thumbnail(
                        Glide.with(app.ctx)
                            .load(R.drawable.loading)
                            .override(300, 300)
                            .centerCrop()
                    )
                    .apply(options).into(imgPerfil);
                lblNomeVendedor.setText(resultado.Loja.NomeVendedor);
              } else {
                slVendedor.setVisibility(View.GONE);
              }
              if (!Utils.StringEmpty(resultado.InfoAdicional)) {
                lblInfoAdicional.setVisibility(View.VISIBLE);
                lblInfoAdicional.setText(resultado.InfoAdicional);
              } else {
                lblInfoAdicional.setVisibility(View.GONE);
              }
              lblDescricaoModelo.setText(resultado.Veiculo.DesModelo);
              lblAnoFabModelo.setText(resultado.Veiculo.AnoFabricacao + "/" + resultado.Veiculo.AnoModelo);
              lblNovoUsado.setText(resultado.Veiculo.DesNovoUsado);
              lblCambio.setText(resultado.Veiculo.Cambio);
              lblDescCor.setText(resultado.Veiculo.DesCor);
              // A missing plate is shown as "Consultar".
              String placa = "Consultar";
              if (!Utils.StringEmpty(resultado.Veiculo.Placa)) placa = resultado.Veiculo.Placa;
              lblPlaca.setText(placa);
              lblVeiculo.setText(resultado.Veiculo.ChaveVeiculo);
              lblDesFamilia.setText(resultado.Veiculo.DesFamilia);
              lblNomeMarca.setText(resultado.Veiculo.NomeMarca);
              lblCombustivel.setText(resultado.Veiculo.DesCombustivel);
              lblOpcionais.setText(resultado.Veiculo.Opcionais);
              // The previous price is shown struck through, and only when it is above zero.
              if (resultado.Veiculo.PrecoAnterior > 0) {
                lblPrecoAnterior.setVisibility(View.VISIBLE);
                lblPrecoAnterior.setPaintFlags(lblPrecoAnterior.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                lblPrecoAnterior.setText("R$ " + app.ut.FormatCurrency(resultado.Veiculo.PrecoAnterior));
              } else {
                lblPrecoAnterior.setVisibility(View.GONE);
              }
              // A price of zero or less is replaced with the "CONSULTE PREÇO" text.
              if (resultado.Veiculo.Preco <= 0) {
                lblValorVenda.setText("CONSULTE PREÇO");
              } else {
                lblValorVenda.setText("R$ " + app.ut.FormatCurrency(resultado.Veiculo.Preco));
              }
              lblKm.setText(app.ut.FormatThousandSeparator(resultado.Veiculo.Quilometragem));
              // Only media of type "F" enter the carousel, and position counts just those, so
              // positions stay contiguous. For example, types F, V, F give positions 0 and 1. If
              // no item is "F", the carousel is still shown with an empty list.
              if ((resultado.Veiculo.Midia != null) && (resultado.Veiculo.Midia.length > 0)) {
                semfoto.setVisibility(View.INVISIBLE);
                slCarousel.setVisibility(View.VISIBLE);
                int position = -1;
                ArrayList<FotoCarouselItem> fotos = new ArrayList<FotoCarouselItem>();
                for (Geral.TBuscaDadosAnuncioResultadoMidia midia : resultado.Veiculo.Midia) {
                  if (midia.Tipo.equals("F")) {
                    position++;
                    FotoCarouselItem item = new FotoCarouselItem();
                    item.Position = position;
                    item.Url = midia.Url;
                    fotos.add(item);
                  }
                }
                FotosCarousel carousel = new FotosCarousel(app, fotos, null);
                // The carousel view is appended to slCarousel and fills it in both directions.
                slCarousel.addView(carousel.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
              } else {
                semfoto.setVisibility(View.VISIBLE);
                slCarousel.setVisibility(View.GONE);
              }
              lblLojaNome.setText(resultado.Loja.NomeLoja);
              lblEndereco.setText(resultado.Loja.Endereco);
            }
          }
        });
      }
    }).start();
  }
}
