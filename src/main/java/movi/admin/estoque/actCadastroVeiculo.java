/*
 * Shows one stock vehicle's record and lets the user act on it: mark it as an interest, toggle
 * damage, reserve or cancel a reservation, edit the dispatcher restriction, change its location,
 * share it and open related screens. BuscaDados loads the record on a worker thread into the
 * shared field resultado, and AlimentaDados paints every view from it. Each action follows the
 * same path: show progress, call an app method on a new thread, post the outcome to the main
 * looper, stop if the activity is finishing, then either show the error or reload or repaint. Most
 * handlers read resultado, so they rely on a load having finished first.
 */
package movi.admin.estoque;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.Date;

import movi.admin.R;
import movi.admin.entrega.actAgendaEntregaDetalhe;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.estoque.CompartilharVeiculo;
import movi.componentes.gallery.FotoCarouselItem;
import movi.componentes.gallery.FotosCarousel;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.objetos.InputBox2;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;
import movi.componentes.oficina.actFichaSeguimento;
import movi.componentes.telas.TelaPergunta;

/**
 * Lint's SetTextI18n warning is suppressed because many labels are built by joining strings with
 * data, such as "R$ " plus a price or a status plus a comment.
 */
@SuppressLint("SetTextI18n")
public class actCadastroVeiculo extends ExtendedActivity {

    //region Variaveis
    private Aplicacao app;
    /**
     * Company code read from the EMPRESA extra. It is sent with veiculo to every server call that
     * reads or updates this record.
     */
    private int empresa;
    /**
     * Vehicle key read from the VEICULO extra. It is passed to the cost screen and to the load and
     * update calls.
     */
    private String veiculo;
    /**
     * Overlay for editing the dispatcher restriction. It starts GONE, EditaDespachante fades it in
     * and EscondeParametros fades it out.
     */
    private View gridDespachante;
    private RelativeLayout gridParent;
    private ImageView imgStatusProposta, imgStatusReserva;
    private EditText edtObservacao;
    private MaterialCheckBox chkMarcar;
    private TextView lblEdicao, lblEdicaoModelo;
    private View progress, semRegistrosEntregas;
    private ImageView imgStatusDespachante;
    private TextView lblStatusDespachante;
    private ExtendedImageView imgAvaria;
    private TextView lblStatusProposta;
    private TextView lblStatusReserva;
    private TextView lblAvaria;
    private ScrollView scroll;
    private LinearLayout slCarousel, slEntregasDetalhe;
    private TextView lblChassi, lblAnoFabModelo, lblNovoUsado, lblCambio, lblDescCor, lblPlaca, lblVeiculo, lblSitucao, lblDesLocalizacao;
    private TextView lblNomeDepartamento, lblDesFamilia, lblNomeMarca, lblRenavam, lblDiasEstoque, lblDataEntrada, lblDataVenda;
    private TextView lblCombustivel, lblModelo, lblDescricaoModelo, lblValorVenda, lblKm, lblOpcionais, lblCustoContabil;
    private ImageView imgFavorito, imgSemFoto;
    private View slEntregas, slShare;
    private LinearLayout panelCustoContabil;

    /**
     * Outcome flags written by worker threads and read back in the posted main-thread runnables.
     * operacaook is shared by the location lookup and the location update.
     */
    private boolean operacaookdespachante,operacaook;
    /**
     * Last loaded or returned vehicle record. Every screen label and most click handlers read it,
     * and it stays null until the first load ends.
     */
    private Geral.TBuscaCadastroVeiculoResultado resultado;
    /**
     * LOCALIZACAO code picked in the location list, kept until Handle_atualizaLocalizacao sends
     * it.
     */
    private String localizacaoSelecionada = "";
    /**
     * Location rows fetched by BuscaLocalizacao. Their order matches the list shown to the user,
     * so a picked index maps straight to a row.
     */
    private ERPDataTable dtLocalizacoes;
    /**
     * Chat id from the ID_CHAT extra, defaulting to 0. A value above 0 makes Compartilhar post
     * into that chat instead of opening the system share.
     */
    private long idChat;
    /**
     * True while BuscaDados has a load in flight, so refresh clicks and action callbacks cannot
     * start a second, overlapping load.
     */
    private boolean buscando = false;
    //endregion

    //region OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.lay_cadastro_veiculo);

        // The Aplicacao helper is created before anything else because permissions, click
        // throttling, dialogs and every server call go through it.
        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        PanelTopo panelTopo = new PanelTopo(this, "Cadastro do Veículo", app);
        panelTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String propriedade) {
                finish();
            }
        };

        panelTopo.btnSettings.setVisibility(View.VISIBLE);
        panelTopo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When app.ValidClick rejects this key, for example a repeated tap, the click does
                // nothing.
                if(!app.ValidClick("btnsettings")) return;

                // A refresh is ignored while a load is running. BuscaDados repeats this check
                // itself.
                if(buscando) return;

                app.ut.ToqueFeedback();
                BuscaDados();
            }
        });

        panelTopo.imgSettings.setImageResource(R.drawable.ic_update_2);

        // EMPRESA and VEICULO identify the record to load. ID_CHAT is optional, and getLong
        // returns 0 when it is absent.
        Bundle extras = getIntent().getExtras();
        empresa = extras.getInt("EMPRESA");
        veiculo = extras.getString("VEICULO");
        idChat = extras.getLong("ID_CHAT", 0);

        progress = findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        semRegistrosEntregas = findViewById(R.id.semRegistrosEntregas);

        gridDespachante = findViewById(R.id.gridDespachante);
        gridDespachante.setVisibility(View.GONE);

        // When the status bar has a height, the top panel gets that much top margin so it sits
        // below the bar. The margin is set on the existing layout params object.
        int top = app.ut.getStatusBarHeight();

        if(top > 0) {

            LinearLayout pnlTopo2 = (LinearLayout) findViewById(R.id.pnlTopo2);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pnlTopo2.getLayoutParams();

            lp.setMargins(0, top, 0, 0);

        }

        gridParent = (RelativeLayout) findViewById(R.id.gridParent);

        lblDescricaoModelo = (TextView) findViewById(R.id.lblDescricaoModelo);
        lblModelo = (TextView) findViewById(R.id.lblModelo);
        lblChassi = (TextView) findViewById(R.id.lblChassi);
        lblAnoFabModelo = (TextView) findViewById(R.id.lblAnoFabModelo);
        lblNovoUsado = (TextView) findViewById(R.id.lblNovoUsado);
        lblDesFamilia = (TextView) findViewById(R.id.lblDesFamilia);
        lblNomeMarca = (TextView) findViewById(R.id.lblNomeMarca);
        lblSitucao = (TextView) findViewById(R.id.lblSituacao);
        lblCambio = (TextView) findViewById(R.id.lblCambio);
        lblCombustivel = (TextView) findViewById(R.id.lblCombustivel);
        lblDescCor = (TextView) findViewById(R.id.lblDescCor);
        lblPlaca = (TextView) findViewById(R.id.lblPlaca);
        lblVeiculo = (TextView) findViewById(R.id.lblVeiculo);
        lblRenavam = (TextView) findViewById(R.id.lblRenavam);
        lblNomeDepartamento = (TextView) findViewById(R.id.lblNomeDepartamento);
        lblDesLocalizacao = (TextView) findViewById(R.id.lblDesLocalizacao);
        lblValorVenda = (TextView) findViewById(R.id.lblValorVenda);
        lblCustoContabil = (TextView) findViewById(R.id.lblCustoContabil);
        lblOpcionais = (TextView) findViewById(R.id.lblOpcionais);
        panelCustoContabil = (LinearLayout) findViewById(R.id.panelCustoContabil);
        lblKm = (TextView) findViewById(R.id.lblKm);
        slEntregasDetalhe = (LinearLayout) findViewById(R.id.slEntregasDetalhe);
        chkMarcar = (MaterialCheckBox) findViewById(R.id.chkMarcar);
        lblDiasEstoque = (TextView) findViewById(R.id.lblDiasEstoque);
        lblDataEntrada = (TextView) findViewById(R.id.lblDataEntrada);
        lblDataVenda = (TextView) findViewById(R.id.lblDataVenda);
        imgSemFoto = (ImageView) findViewById(R.id.imgSemFoto);
        slCarousel = (LinearLayout) findViewById(R.id.slCarousel);
        imgFavorito = (ImageView) findViewById(R.id.imgFavorito);
        scroll = (ScrollView) findViewById(R.id.scroll);
        lblEdicao = (TextView) findViewById(R.id.lblEdicao);
        lblEdicaoModelo = (TextView) findViewById(R.id.lblEdicaoModelo);
        lblStatusProposta = (TextView) findViewById(R.id.lblStatusProposta);
        imgStatusProposta = (ImageView) findViewById(R.id.imgStatusProposta);
        lblStatusReserva = (TextView) findViewById(R.id.lblStatusReserva);
        imgStatusReserva = (ImageView) findViewById(R.id.imgStatusReserva);
        lblStatusDespachante = (TextView) findViewById(R.id.lblStatusDespachante);
        imgStatusDespachante = (ImageView) findViewById(R.id.imgStatusDespachante);
        edtObservacao = (EditText) findViewById(R.id.edtObservacao);
        // Raw input type TYPE_CLASS_TEXT keeps the observation field's keyboard on plain text
        // entry.
        edtObservacao.setRawInputType(InputType.TYPE_CLASS_TEXT);

        findViewById(R.id.slStatusDespachante).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!app.ValidClick("pnldespachante")) return;

                EditaDespachante();

            }
        });

        findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!app.ValidClick("btncancelar")) return;

                EscondeParametros();

            }
        });

        findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!app.ValidClick("btnconfirmar")) return;

                // The overlay is hidden first, and then the checkbox and observation values are
                // saved. GravaDespachante reads those views when it runs.
                EscondeParametros();
                GravaDespachante();

            }
        });

        findViewById(R.id.slStatusLocalizacao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!app.ValidClick("localizacao")) return;

                BuscaLocalizacao();
            }
        });

        View btnDadosVeiculo = findViewById(R.id.btnFicha);
        btnDadosVeiculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!app.ValidClick("dadosveiculo")) return;

                // The follow-up file is only opened when the user holds the MenuFichaSeguimento
                // permission. It is located by the chassis of the loaded record.
                if(!app.PermissaoFuncao(Geral.TDicFuncao.MenuFichaSeguimento, false)){
                    app.ut.MensagemAviso("Menu da ficha de seguimento não liberado.");
                    return;
                }

                Intent i = new Intent(app.ctx, actFichaSeguimento.class);
                i.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                i.putExtra("CHASSI", resultado.Chassi);
                startActivityForResult(i, 1004);

            }
        });

        slShare = findViewById(R.id.slShare);
        slShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!app.ValidClick("share")) return;

                if(resultado == null) return;

                // The share dialog is seeded with the record's price, description and company. Its
                // OnShare callback returns a TParametro whose Valor is a currency string and whose
                // Nome is the chosen company id, both converted before calling Compartilhar.
                CompartilharVeiculo c = new CompartilharVeiculo(app, resultado.PrecoVenda, resultado.DescricaoModelo, resultado.IdEmpresa);
                c.OnShare = new Constantes.DataSelectedObject() {
                    @Override
                    public void onSelected(Object sender, String tag) {

                        Geral.TParametro p = (Geral.TParametro) sender;
                        Compartilhar(Utils.CurrencyStrToDouble(p.Valor), Utils.AsInteger(p.Nome));

                    }
                };
                c.Show();

            }
        });

        // Hidden until AlimentaDados finds PermiteCompartilharVeiculo set on the loaded record.
        slShare.setVisibility(View.GONE);

        LinearLayout btnCusteio = (LinearLayout) findViewById(R.id.btnCusteio);
        btnCusteio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!app.ValidClick("btncusteio")) return;

                Intent i;
                i = new Intent(app.ctx, actCusteioVeiculo.class);
                i.putExtra("EMPRESA", empresa);
                i.putExtra("VEICULO", veiculo);
                startActivityForResult(i, 1004);
            }
        });

        slEntregas = findViewById(R.id.slEntregas);
        // Delivery section visibility is fixed here by permission. AlimentaDados checks that
        // visibility before listing deliveries, so without the permission no delivery rows are
        // built.
        if(app.PermissaoFuncao(Geral.TDicFuncao.MenuAgendaEntrega, false)){
            slEntregas.setVisibility(View.VISIBLE);
        } else {
            slEntregas.setVisibility(View.GONE);
        }

        // The accounting cost panel and the cost-breakdown button are shown or hidden together,
        // under one permission.
        if(app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaCustoContabilVeiculo, false)){

            panelCustoContabil.setVisibility(View.VISIBLE);
            btnCusteio.setVisibility(View.VISIBLE);
        }
        else {
            panelCustoContabil.setVisibility(View.GONE);
            btnCusteio.setVisibility(View.GONE);

        }

        findViewById(R.id.slStatusReserva).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TapReserva_Tapped();
            }
        });

        imgAvaria = (ExtendedImageView) findViewById(R.id.imgAvaria);
        lblAvaria = (TextView) findViewById(R.id.lblAvaria);

        findViewById(R.id.slAvaria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!app.ValidClick("avaria")) return;

                // The question matches the current state. A vehicle already marked with damage is
                // offered unmarking, and handle_avaria sends the opposite flag.
                String veiculoAvaria = "Marcar veículo com avarias?";

                if(resultado.ComAvalias) {

                    veiculoAvaria = "Desmarcar veículo com avarias?";

                }

                TelaPergunta p = new TelaPergunta(app, veiculoAvaria);
                p.btnOklistener = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object sender, String propriedade) {
                        handle_avaria();
                    }
                };

                p.Show();

            }
        });

        findViewById(R.id.slFavorito).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The favourite toggle uses a 300 ms window in ValidClick, and it does nothing
                // until a record has been loaded.
                if(!app.ValidClick("favorito", 300)) return;

                if(resultado == null) return;

                app.ut.ToqueFeedback();

                // The interest state lives in the local SQLite table VEI_INTERESSE, keyed by the
                // vehicle's CHAVE. A non-empty ID there means the vehicle is currently marked.
                DataBase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo);
                SQLiteDatabase dbw = db.getWritableDatabase();
                DBLocalOperacoes dbLocal = new DBLocalOperacoes(dbw);

                String getVeiculo = dbLocal.ExecutaSQLString("select ID from VEI_INTERESSE where CHAVE = '"+ resultado.ChaveVeiculo+"'");

                // Already marked as interest: remove it; otherwise insert it
                if(!Utils.StringEmpty(getVeiculo)){
                    GravaInteresse(0, "E", resultado.ChaveVeiculo);
                }
                else {

                    GravaInteresse(0, "I", resultado.ChaveVeiculo);
                }
            }
        });

        // The first load starts as soon as the views are wired. Until it finishes, resultado is
        // null and the scroll view stays hidden.
        BuscaDados();
    }

    /**
     * Decides between cancelling and creating a reservation from resultado.Reservado. Both paths
     * end in AtualizaReservaVeiculo, with "E" for cancel and "I" for create.
     */
    private void TapReserva_Tapped() {

        if(!app.ValidClick("btnReserva")) return;

        // A user whose DMS code is 0 or less cannot reserve or cancel.
        if(app.Configuracoes.CodigoDMS <= 0){
            app.ut.MensagemAviso("Usuário não possui correspondência no DMS.");
            return;
        }

        if(resultado.Reservado){

            // A user may cancel their own reservation freely. Cancelling a reservation held by
            // another seller also needs FuncaoCancelaReservaVeiculo.
            if(resultado.UsuarioVendedorReserva != app.Configuracoes.CodigoDMS) {

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoCancelaReservaVeiculo, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para cancelar reserva do veículo.\n- Código Admin: 71");
                    return;
                }

            }

            TelaPergunta p = new TelaPergunta(app, "Cancelar a reserva do veículo?");
            p.btnOklistener = new Constantes.OnBtnOk() {
                @Override
                public void onSelected(Object sender, String propriedade) {
                    // A cancellation sends an empty observation.
                    AtualizaReservaVeiculo("E", "");
                }
            };

            p.Show();

        }
        else {

            if(!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoReservaVeiculo, false)){
                app.ut.MensagemAviso("Usuário não possui permissão para reservar o veículo.");
                return;
            }

            // The reservation note is optional (PermiteNulo), uppercase only, and starts empty.
            // Whatever is typed becomes the observation sent with operation "I".
            Geral.TMobInputBox i = new Geral.TMobInputBox();
            i.Titulo = "Reservar Veículo";
            i.Mensagem = "Preencha a observação da reserva.";
            i.PermiteNulo = true;
            i.TextoOriginal = "";
            i.TipoString = true;
            i.ApenasMaiusculas = true;
            i.EditCaption = "Observação";
            i.IconSourceInt = R.drawable.ic_edit;

            InputBox2 inputBox2 = new InputBox2(app, i);
            inputBox2.listener = new InputBox2.InputBoxOkListener() {
                @Override
                public void onBtnOk(String editValue, double doubleValue) {
                    AtualizaReservaVeiculo("I", editValue);
                }
            };

            inputBox2.Show();

        }

    }

    /**
     * The interest change is applied in two steps. OperacaoInteresseTemp records it locally and
     * AtualizaInteresse redraws the heart right away, and then OperacaoInteresse sends it on a
     * worker thread. The callers here always pass id 0 and "I" or "E".
     */
    private void GravaInteresse(long id, String data, String chaveVeiculo) {

        if(resultado == null) return;

        app.OperacaoInteresseTemp( id,  data,  chaveVeiculo);

        AtualizaInteresse();

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {

                final boolean operacaoOK = app.OperacaoInteresse(data, id, chaveVeiculo);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // A failed send is reported only by a toast, skipped if the activity is
                        // finishing. The local state and the icon are left as the temporary step
                        // set them.
                        if(!operacaoOK){

                            if(app.ut.IsFinishing()) return;

                            app.ut.MensagemToast("Não foi possível atualizar o interesse do veículo", false);

                        }

                    }
                });

            }
        }).start();

    }

    /**
     * Redraws the favourite icon from the local VEI_INTERESSE row, then plays a short pop
     * animation.
     */
    private void AtualizaInteresse() {

        if(resultado == null) return;

        DataBase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo);
        SQLiteDatabase dbw = db.getWritableDatabase();
        DBLocalOperacoes dbLocal = new DBLocalOperacoes(dbw);

        String getVeiculo = dbLocal.ExecutaSQLString("select ID from VEI_INTERESSE where CHAVE = '"+ resultado.ChaveVeiculo+"'");

        if(!Utils.StringEmpty(getVeiculo)){

            imgFavorito.setImageResource(R.drawable.ic_favorite_on_2);

        }
        else {

            imgFavorito.setImageResource(R.drawable.ic_favorite_off_2);

        }

        // The icon grows to 1.2x over 150 ms, and when that ends it shrinks back to 1.0x over 150
        // ms.
        imgFavorito.animate().scaleX(1.2f).setDuration(150)
                .scaleY(1.2f).setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The view's animator keeps its listener across animations. Clearing it
                        // here stops the shrink animation from firing this same end callback again
                        // and looping.
                        imgFavorito.animate().setListener(null);
                        imgFavorito.animate().scaleX(1.0f).setDuration(150)
                                .scaleY(1.0f).setDuration(150);
                    }
                });

    }

    /**
     * Toggles the damage flag on the server through the COM_AVALIAS parameter. It reads
     * resultado.ComAvalias on the worker thread to pick the new value.
     */
    private void handle_avaria() {

        progress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                final Geral.TParametro p = new Geral.TParametro();
                p.Nome = "COM_AVALIAS";

                // The new value is the opposite of the current one. "N" clears a marked vehicle
                // and "S" marks a clean one.
                if(resultado.ComAvalias) {

                    p.Valor = "N";

                }
                else {

                    p.Valor = "S";

                }

                // The despachante and comment arguments are empty because only the parameter array
                // carries the change here.
                final boolean operacaoCadastro = app.AtualizaCadastroVeiculo(empresa, veiculo, "", "", new Geral.TParametro[]{p});

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if(!operacaoCadastro){

                            app.ut.MensagemAviso(app.getMensagemErro());

                        } else {

                            // On success the whole record is reloaded, so every label reflects the
                            // server state rather than a locally flipped flag.
                            BuscaDados();
                        }

                    }
                });

            }
        }).start();

    }

    /**
     * Sends a reservation change with the default company id from app.Configuracoes together with
     * this record's company and vehicle.
     */
    private void AtualizaReservaVeiculo(final String operacao, final String observacao) {

        progress.setVisibility(View.VISIBLE);

        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {

                // This local resultado hides the field of the same name, so the success branch
                // must name the field through actCadastroVeiculo.this.
                final Geral.TOperacaoReservaResultado resultado = app.OperacaoReserva(app.Configuracoes.IdEmpresaPadrao, empresa, veiculo, operacao, observacao);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if(resultado.Erro){

                            app.ut.MensagemAviso(resultado.MensagemErro);

                            // On an error the message is always shown. The record is reloaded only
                            // when the result asks for it through Reload.
                            if(resultado.Reload) {
                                BuscaDados();
                            }

                        }
                        else {
                            // A successful reservation result already carries the updated record,
                            // so it replaces the field and the screen is repainted without another
                            // load.
                            actCadastroVeiculo.this.resultado = resultado.CadastroVeiculo;
                            AlimentaDados();
                        }

                    }
                });

            }
        }).start();

    }
    //endregion

    //region Animation

    private void EditaDespachante() {

        // Without FuncaoEditarDespachanteEntrega the overlay never opens, so GravaDespachante
        // cannot be reached from the confirm button.
        if(!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarDespachanteEntrega, false)){
            app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
            return;
        }

        // The overlay is made fully transparent before it becomes visible, so the 250 ms animation
        // fades it in from nothing.
        gridDespachante.setAlpha(0f);
        gridDespachante.setVisibility(View.VISIBLE);

        gridDespachante.animate().alpha(1f).setDuration(250);

        Utils.AlteraCorStatusWhite(app.ctx, getWindow());

        // The checkbox and comment are refilled from the loaded record each time the overlay
        // opens, so edits that were cancelled are discarded.
        chkMarcar.setChecked(resultado.DespachanteRestricao);
        edtObservacao.setText(resultado.DespachanteComentario);

    }

    private void GravaDespachante() {

        progress.setVisibility(View.VISIBLE);

        final Handler handlerDespachante = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The restriction is sent as text: "1" when the box is checked, "0" otherwise.
                String despachante = "0";
                if(chkMarcar.isChecked()) {
                    despachante = "1";
                }

                // The parameter array is null because this call only changes the dispatcher flag
                // and its comment.
                operacaookdespachante = app.AtualizaCadastroVeiculo(empresa, veiculo, despachante, edtObservacao.getText().toString(), null);

                handlerDespachante.post(new Runnable() {
                    @Override
                    public void run() {

                        // Posted results are dropped if the activity is finishing or already
                        // destroyed, so no view is touched after teardown.
                        if (isFinishing()) {

                            return;

                        }

                        if (isDestroyed()) {

                            return;

                        }

                        progress.setVisibility(View.GONE);

                        if (!operacaookdespachante) {

                            app.ut.MensagemToast(app.getMensagemErro(), false);
                        } else {

                            BuscaDados();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fades the dispatcher overlay out. It returns at once if the overlay is already GONE, so a
     * second cancel or confirm tap does nothing.
     */
    private void EscondeParametros() {

        if(gridDespachante.getVisibility() == View.GONE) return;

        final Handler updateBarHandler = new Handler(Looper.getMainLooper());

        // The keyboard is hidden first because the observation field may still hold focus under
        // the fading overlay.
        app.ut.HideKeyboardFromView(edtObservacao);

        gridDespachante.animate().alpha(0.0f).setDuration(250);

        Utils.AlteraCorStatusDefault(app.ctx, getWindow());

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The 250 ms sleep matches the fade duration, so the overlay becomes GONE only
                // after it has finished fading.
                SystemClock.sleep(250);

                updateBarHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(isFinishing()) return;

                        gridDespachante.setVisibility(View.GONE);

                    }
                });

            }
        }).start();
    }
    //endregion

    //region Busca Dados

    private void BuscaDados() {

        // The flag is set before the thread starts and cleared only in the posted callback. A
        // second call made while a load is running is ignored.
        if(buscando) return;
        buscando = true;

        // The empty-deliveries notice and the content are hidden during the load. AlimentaDados
        // shows the notice again only when the delivery list is empty.
        semRegistrosEntregas.setVisibility(View.GONE);
        scroll.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        final Handler handler = new Handler(Looper.getMainLooper());

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // The worker thread assigns the field directly, and the main-thread runnable reads
                // it after the post.
                resultado = app.BuscaCadastroVeiculo(empresa, veiculo, "");

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // When the activity is finishing, the callback returns before clearing
                        // buscando. Any later refresh on this instance is then ignored.
                        if(app.ut.IsFinishing()) return;

                        buscando = false;

                        progress.setVisibility(View.GONE);

                        // A failed load cannot show a usable record, so the error is toasted and
                        // the screen closes.
                        if(resultado.Erro){
                            app.ut.MensagemToast(resultado.MensagemErro, false);
                            finish();
                        }
                        else {
                            AlimentaDados();
                        }

                    }
                });

            }
        });

        t.start();
    }

    /**
     * Paints every label, status, photo and delivery row from resultado. It is called after a load
     * and after a successful reservation change, so each section is written in full rather than
     * updated in part.
     */
    private void AlimentaDados() {

        AtualizaInteresse();

        scroll.setVisibility(View.VISIBLE);

        // An empty plate is shown as "Pendente".
        String placa = "Pendente";
        if(!Utils.StringEmpty(resultado.Placa)){
            placa = resultado.Placa;
        }

        if(Utils.StringEmpty(resultado.DataEntrada)){

            lblDataEntrada.setText("------");

        } else {
            // The stored date includes a time of day. It is parsed with "dd/MM/yyyy HH:mm:ss" and
            // shown as "dd/MM/yyyy" only, while an empty value shows dashes.
            Date d = app.ut.StringToDate(resultado.DataEntrada, "dd/MM/yyyy HH:mm:ss");
            String dataFormatada = app.ut.dateToString(d, "dd/MM/yyyy");

            lblDataEntrada.setText(dataFormatada);
        }

        if(Utils.StringEmpty(resultado.DataVenda)){

            lblDataVenda.setText("------");

        } else {
            Date d = app.ut.StringToDate(resultado.DataVenda, "dd/MM/yyyy HH:mm:ss");
            String dataFormatada = app.ut.dateToString(d, "dd/MM/yyyy");
            lblDataVenda.setText(dataFormatada);
        }

        lblDiasEstoque.setText(resultado.DiasEstoque + "");

        if(Utils.StringEmpty(resultado.EdicaoModelo)){
            lblEdicao.setVisibility(View.GONE);
            lblEdicaoModelo.setVisibility(View.GONE);
        }
        else {
            lblEdicao.setVisibility(View.VISIBLE);
            lblEdicaoModelo.setVisibility(View.VISIBLE);
            lblEdicaoModelo.setText(resultado.EdicaoModelo);
        }

        lblDescricaoModelo.setText(resultado.DescricaoModelo);
        lblChassi.setText(resultado.Chassi);
        // Shows the manufacture and model years joined by a slash, for example 2019 and 2020
        // become "2019/2020".
        lblAnoFabModelo.setText(resultado.AnoFabricacao + "/" + resultado.AnoModelo);
        lblNovoUsado.setText(resultado.DesNovoUsado);
        lblCambio.setText(resultado.Cambio);
        lblDescCor.setText(resultado.DesCor);
        lblPlaca.setText(placa);
        if(Utils.StringEmpty(resultado.Renavam)) {
            lblRenavam.setText("Não informado");
        }
        else {
            lblRenavam.setText(resultado.Renavam);
        }
        lblVeiculo.setText(resultado.ChaveVeiculo);
        lblSitucao.setText(resultado.SituacaoVeiculo + " - " + resultado.DesSituacaoVeiculo);
        lblNomeDepartamento.setText(resultado.NomeDepartamento);
        lblDesFamilia.setText(resultado.DesFamilia);
        lblNomeMarca.setText(resultado.NomeMarca);
        lblModelo.setText(resultado.CodigoModelo);
        lblCombustivel.setText(resultado.DesCombustivel);
        lblOpcionais.setText(resultado.Opcionais);
        lblDesLocalizacao.setText(resultado.DesLocalizacao);
        // Price and accounting cost go through Double.valueOf and then Utils.FormatCurrency. Only
        // the price gets the "R$ " prefix.
        lblValorVenda.setText("R$ " + Utils.FormatCurrency(Double.valueOf(resultado.PrecoVenda)));
        lblCustoContabil.setText("Custo Cont. "+Utils.FormatCurrency(Double.valueOf(resultado.CustoContabil)));
        lblKm.setText(app.ut.FormatThousandSeparator(resultado.Quilometragem));

        if(resultado.TemProposta){

            lblStatusProposta.setText("Com Proposta");
            imgStatusProposta.setImageResource(R.drawable.ic_warning_2);

        }
        else {

            lblStatusProposta.setText("Sem Proposta");
            imgStatusProposta.setImageResource(R.drawable.ic_verified);

        }

        if(resultado.Reservado){

            imgStatusReserva.setImageResource(R.drawable.ic_warning_2);

            // Seller and client names are passed through PrimeiraLetraPalavraMaiuscula, each on
            // its own line. The reservation note is added as a third line only when it is not
            // empty.
            String reserva =    "VENDEDOR: "+app.ut.PrimeiraLetraPalavraMaiuscula(resultado.NomeVendedorReserva)+"\n" +
                    "CLIENTE: "+app.ut.PrimeiraLetraPalavraMaiuscula(resultado.NomeClienteReserva);

            if(!Utils.StringEmpty(resultado.ObservacaoReserva)){

                reserva += "\n"+resultado.ObservacaoReserva;

            }

            lblStatusReserva.setText(reserva);

        }
        else {

            imgStatusReserva.setImageResource(R.drawable.ic_verified);
            lblStatusReserva.setText("Sem Reserva");

        }

        if(resultado.ComAvalias){

            lblAvaria.setText("Com\nAvaria");
            imgAvaria.setImageResource(R.drawable.ic_warning_2);

        }
        else {

            lblAvaria.setText("Sem\nAvaria");
            imgAvaria.setImageResource(R.drawable.ic_verified);

        }

        // Coalesce puts the fixed "Nenhum comentário registrado" text in place of a missing
        // comment. The leading newline puts the comment on the line below the restriction status.
        String comentario = "\n"+app.ut.Coalesce(new String[]{resultado.DespachanteComentario, "Nenhum comentário registrado"});

        if(resultado.DespachanteRestricao) {

            imgStatusDespachante.setImageResource(R.drawable.ic_warning_2);
            lblStatusDespachante.setText("Com Restrição" + comentario);
        }
        else {
            imgStatusDespachante.setImageResource(R.drawable.ic_verified);
            lblStatusDespachante.setText("Sem Restrição" + comentario);
        }

        // With no photos, or a null array, the carousel area is hidden. Otherwise it is cleared
        // first so a reload does not stack a second carousel.
        if(resultado.Fotos != null && resultado.Fotos.length > 0) {

            slCarousel.removeAllViews();
            slCarousel.setVisibility(View.VISIBLE);

            ArrayList<FotoCarouselItem> items = new ArrayList<> ();

            // Starting at -1 and incrementing at the top of each pass gives the photos positions
            // 0, 1, 2 and so on, in array order.
            int index = -1;
            FotoCarouselItem item;
            for (Geral.TFotoVeiculo f : resultado.Fotos) {

                index++;

                item = new FotoCarouselItem();
                item.Position = index;
                item.Url = f.Url;
                item.IdFoto = f.IdFoto;
                item.Caption = f.Caption;
                item.Tipo = f.Tipo;

                items.add(item);

            }

            FotosCarousel fotosCarousel = new FotosCarousel(app, items, null);
            slCarousel.addView(fotosCarousel.content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        } else  {

            slCarousel.setVisibility(View.GONE);

        }

        // Old delivery rows are always removed, even when the section is hidden, so a repaint
        // never duplicates rows.
        slEntregasDetalhe.removeAllViews();
        if(slEntregas.getVisibility() == View.VISIBLE) {

            if (resultado.Entregas != null && resultado.Entregas.length > 0) {

                for (Geral.TBuscaCadastroVeiculoResultadoEntrega e : resultado.Entregas) {

                    // Each row reads as the first 10 characters of the proposal date, a dash, and
                    // the client's first name. The row tag packs company and delivery id as
                    // "IdEmpresa,Id". substring(0, 10) needs at least 10 characters in
                    // DataEmissaoProposta.
                    AdicionaAgendamento(e.DataEmissaoProposta.substring(0, 10) + " - " + app.ut.PrimeiraPalavra(e.NomeCliente), e.IdEmpresa + "," + e.Id);

                }

            } else {

                semRegistrosEntregas.setVisibility(View.VISIBLE);

            }
        }

        if(resultado.PermiteCompartilharVeiculo){
            slShare.setVisibility(View.VISIBLE);
        } else {
            slShare.setVisibility(View.GONE);
        }

    }

    /**
     * Sends a share request for the loaded vehicle, using the price and company picked in the
     * share dialog.
     */
    private void Compartilhar(final double preco, final int idEmpresa) {

        progress.setVisibility(View.VISIBLE);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // The local result hides the field, so the vehicle's own company, id and key are
                // read through actCadastroVeiculo.this.resultado. idChat is passed as well, so the
                // request can target a chat.
                final Geral.TCompartilharVeiculoResultado resultado = app.CompartilharVeiculo(idEmpresa, actCadastroVeiculo.this.resultado.IdEmpresa, actCadastroVeiculo.this.resultado.IdVeiculo, actCadastroVeiculo.this.resultado.Veiculo, preco, idChat);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if(resultado.Erro){
                            app.ut.MensagemAviso(resultado.MensagemErro);
                        }
                        else {
                            // When the screen was opened from a chat (idChat above 0), success is
                            // confirmed with a toast. Otherwise the returned ShareData is handed
                            // to app.ShareData.
                            if(idChat > 0){
                                app.ut.MensagemToast("Anúncio compartilhado com sucesso", true);
                            }
                            else {
                                app.ShareData(resultado.ShareData);
                            }

                        }
                    }
                });

            }
        });

        t.start();

    }

    //endregion

    private void AdicionaAgendamento(String descricao, String tag) {

        // A 1 dp black line goes in above each delivery row as a divider.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, app.ut.UnitDPtoInt(1), 0);

        LinearLayout l = new LinearLayout(app.ctx);
        l.setBackgroundColor(Color.parseColor("#000000"));
        slEntregasDetalhe.addView(l, layoutParams);


        // The white row uses 20 dp padding on every side, converted to pixels with UnitDPtoInt.
        int padding = app.ut.UnitDPtoInt(20);

        LinearLayout ll = new LinearLayout(app.ctx);
        ll.setBackgroundColor(Color.parseColor("#ffffff"));
        ll.setPadding(padding, padding, padding, padding);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setTag(tag);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tag holds "idEmpresa,idEntrega"
                String idEntrega = v.getTag().toString();

                // The click key includes the tag, so the throttle in ValidClick is separate for
                // each delivery row.
                if(!app.ValidClick("entrega"+idEntrega)) return;

                if(!app.PermissaoFuncao(Geral.TDicFuncao.MenuAgendaEntrega, false)){
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                // Opening a delivery needs both the delivery menu permission and
                // FuncaoVisualizaTodasEntregas. Either one missing stops with a message.
                if(!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaTodasEntregas, false)){
                    app.ut.MensagemAviso("Função para visualização de todas as entregas não habilitada.");
                    return;
                }

                // The tag is split back into company and delivery id. For example "3,1520" opens
                // the detail screen with ID_EMPRESA 3 and ID 1520.
                String[] ids = idEntrega.split(",");

                Intent intent = new Intent(app.ctx, actAgendaEntregaDetalhe.class);
                intent.putExtra("ID", Long.valueOf(ids[1]));
                intent.putExtra("ID_EMPRESA", Integer.valueOf(ids[0]));
                ((Activity)app.ctx).startActivityForResult(intent, 1004);

            }
        });

        TextView lbl = new TextView(app.ctx);
        lbl.setGravity(Gravity.CENTER_VERTICAL);
        lbl.setText(descricao);
        lbl.setTextColor(Color.parseColor("#000000"));
        app.FonteBold(lbl, 18);
        lbl.setPadding(0, 0, 0, 0);
        ll.addView(lbl);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);

        slEntregasDetalhe.addView(ll, layoutParams);

    }

    /**
     * Location changes need FuncaoEditarLocalizacaoVeiculoEntrega. The available locations are
     * fetched before anything is shown.
     */
    private void BuscaLocalizacao(){

        if(!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarLocalizacaoVeiculoEntrega, false)){
            app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
            return;
        }

        progress.setVisibility(View.VISIBLE);

        // The flag and the table are reset before each lookup, so the result of an earlier lookup
        // cannot carry over.
        operacaook = false;
        dtLocalizacoes = new ERPDataTable(app.ctx, app.Modulo);

        final Handler handlerLocalizacao = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {

                // BuscaDadosAuxiliares fills dtLocalizacoes with argument 7 and returns whether it
                // succeeded.
                operacaook = app.BuscaDadosAuxiliares(dtLocalizacoes, 7, null);

                handlerLocalizacao.post(new Runnable() {
                    @Override
                    public void run() {

                        if(isFinishing()){

                            return;

                        }

                        if(isDestroyed()){
                            return;
                        }


                        progress.setVisibility(View.GONE);

                        if(!operacaook){

                            app.ut.MensagemAviso(app.getMensagemErro());

                        }
                        else {

                            // An empty result is reported to the user instead of opening an empty
                            // list.
                            if(dtLocalizacoes.Count() == 0) {
                                app.ut.MensagemAviso("Não há localização para exibição.");
                            }
                            else {

                                // The list shows the DES_LOCALIZACAO column in row order.
                                SelRegistro s = new SelRegistro(app, "Selecione a Localização", null, dtLocalizacoes.ToStringArray("DES_LOCALIZACAO", false), null, null, null, null, null, false, null, true);
                                s.listener = new SelRegistroAdapter.SelRegistroListener() {
                                    @Override
                                    public void onSelected(String indiceString) {

                                        // The selection arrives as an index string and indexes
                                        // dtLocalizacoes.Rows directly, which works because the
                                        // list was built from those same rows in the same order.
                                        int indice = Integer.valueOf(indiceString);

                                        ERPDataTable.ERPDataRow row = dtLocalizacoes.Rows.get(indice);
                                        String descricaoLocalizacao = row.AsString("DES_LOCALIZACAO");
                                        // The code, not the description, is kept for the update
                                        // call. The description appears only in the confirmation
                                        // question.
                                        localizacaoSelecionada = row.AsString("LOCALIZACAO");

                                        TelaPergunta p = new TelaPergunta(app, "Alterar a localização para " + descricaoLocalizacao + "?");
                                        p.btnOklistener = new Constantes.OnBtnOk() {
                                            @Override
                                            public void onSelected(Object sender, String propriedade) {

                                                Handle_atualizaLocalizacao();

                                            }
                                        };

                                        p.Show();
                                    }
                                };
                                s.Show();

                            }

                        }

                    }
                });

            }
        }).start();

    }

    /**
     * Sends the chosen location code as a LOCALIZACAO parameter, with empty despachante and
     * comment arguments. It is only reached after the user confirms a row.
     */
    private void Handle_atualizaLocalizacao() {

        progress.setVisibility(View.VISIBLE);

        operacaook = false;

        final Handler handlerLocalizacao = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {

                operacaook = app.AtualizaCadastroVeiculo(empresa, veiculo, "", "", new Geral.TParametro[] { new Geral.TParametro("LOCALIZACAO", localizacaoSelecionada) });

                handlerLocalizacao.post(new Runnable() {
                    @Override
                    public void run() {

                        if(isFinishing()){
                            return;
                        }

                        // This destroyed check goes through app.ctx cast to Activity, while the
                        // finishing check above uses this activity directly.
                        if(((Activity)app.ctx).isDestroyed()){
                            return;
                        }

                        progress.setVisibility(View.GONE);

                        if(!operacaook){

                            app.ut.MensagemAviso(app.getMensagemErro());

                        }
                        else {

                            // On success the record is reloaded, so the location label shows the
                            // server's description for the new code.
                            BuscaDados();

                        }

                    }
                });

            }
        }).start();

    }

}
