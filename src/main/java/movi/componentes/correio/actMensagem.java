/*
 * Shows one notification message. A message with a content id shows an embedded Conteudo view. Any
 * other message shows its subject, text, date and image, plus an action button chosen by its
 * origin type. The message comes from the "RESULTADO" extra when ID_CONTEUDO > 0, and otherwise
 * BuscaDados fetches it on a worker thread. The action button runs handle_abrirDados, which maps
 * the origin to another screen and can first ask for a CPF or a sign-in. The trash button runs
 * ExcluirMensagem and closes the screen on success. onActivityResult hands sign-in results to the
 * open FirebaseSession.
 */
package movi.componentes.correio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.agenda.actAgendamentos;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.ExtendedImageButton;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.oficina.actDadosAtendimento;
import movi.componentes.telas.Conteudo;
import movi.componentes.telas.FirebaseCPF;
import movi.componentes.telas.FirebaseSession;

public class actMensagem extends ExtendedActivity {

    private View progress;
    private RelativeLayout gridParent;
    private PanelTopo pnlTopo;
    private Aplicacao app;
    private long idMensagem;
    private TextView lblAssunto;
    private TextView lblMensagem;
    private TextView lblDataHora;
    /**
     * fs is set by btnCadastroClick, and onActivityResult forwards results to it only while its
     * screen is visible.
     */
    public FirebaseSession fs;
    /**
     * cont is set only for messages with content, and handle_abrirDados pauses its videos before
     * navigating.
     */
    private Conteudo cont;
    private RelativeLayout gridContent;
    /**
     * MensagemTipo in resultado is an ordinal of TOrigemNotificacao. Both BuscaDados and
     * handle_abrirDados branch on it.
     */
    private Geral.TBuscaMensagemResultado resultado;
    private RatingBar rating;
    private ExtendedImageButton btnAbrirDados;
    private View gridTop;
    private ImageView imagem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lay_mensagem);

        Intent stdIntent = getIntent();
        Bundle bundle = stdIntent.getExtras();

        int TipoModulo = bundle.getInt("TIPO_MODULO");
        long IdConteudo =  bundle.getLong("ID_CONTEUDO", 0);
        app = new Aplicacao(this, Geral.TModuloApp.values()[TipoModulo]);

        // The list passes the item only when it has content. Otherwise resultado stays null here
        // and BuscaDados fetches the message.
        if (IdConteudo > 0)
            resultado = (Geral.TBuscaMensagemResultado)bundle.get("RESULTADO");

        idMensagem = bundle.getLong("ID_MENSAGEM");

        pnlTopo = new PanelTopo(this, "Dados da Notificação", app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel() {
            public void onSelected(Object caller, String message) {
                finish();
            }
        };

        pnlTopo.btnSettings.setVisibility(View.VISIBLE);
        pnlTopo.imgSettings.setImageResource(R.drawable.ic_trash);
        pnlTopo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings"))
                    return;

                ExcluirMensagem();
            }
        });

        // The message's notification is removed as soon as the screen opens, before loading
        // finishes.
        app.RemoveNotificacao(new String[]{ app.ut.DoubleToIntStr(idMensagem)});

        progress = (View) findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        gridTop = (View) findViewById(R.id.gridTop);
        gridTop.setVisibility(View.GONE);

        btnAbrirDados = (ExtendedImageButton) findViewById(R.id.btnAbrirDados);
        btnAbrirDados.setVisibility(View.GONE);
        btnAbrirDados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnabrirdados"))
                    return;

                handle_abrirDados();
            }
        });

        rating = (RatingBar)findViewById(R.id.rating);

        LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
        // getDrawable(2) tints the third layer of the star drawable yellow. The rating's progress
        // drawable must have at least three layers, or this line throws.
        stars.getDrawable(2).setColorFilter(Color.parseColor("#fed029"), PorterDuff.Mode.SRC_ATOP);

        rating.setVisibility(View.GONE);
        imagem = (ImageView) findViewById(R.id.imagem);
        lblAssunto = (TextView) findViewById(R.id.lblAssunto);
        lblMensagem = (TextView) findViewById(R.id.lblMensagem);
        lblDataHora = (TextView) findViewById(R.id.lblDataHora);
        gridContent = (RelativeLayout) findViewById(R.id.gridContent);
        gridParent = (RelativeLayout) findViewById(R.id.gridParent);

        BuscaDados();
    }

    /**
     * Each origin has its own independent if block. Because origin holds one value, at most one
     * block navigates. When SolicitaPolitica returns true, nothing opens.
     */
    private void handle_abrirDados() {
        if (cont != null)
            cont.navegador.PauseVideos();

        if (app.SolicitaPolitica())
            return;

        // A MensagemTipo outside the enum's range throws here.
        Geral.TOrigemNotificacao origem = Geral.TOrigemNotificacao.values()[resultado.MensagemTipo];

        if (origem == Geral.TOrigemNotificacao.AVALIACAO_LEAD)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // The target activity is named by class string inside the same package, and
            // CodigoRelacionado is read as the chat id.
            intent.setComponent(new ComponentName(app.ctx.getApplicationContext().getPackageName(), "movi.admin.leads.actLeadConversa"));

            intent.putExtra("ID_CHAT", Utils.AsLong(resultado.CodigoRelacionado));

            ((Activity)app.ctx).startActivityForResult(intent, 1004);
        }

        if (origem == Geral.TOrigemNotificacao.AVALIACAO_ENTREGA  || origem == Geral.TOrigemNotificacao.MOVIMENTACAO_ENTREGA)
        {
            // CodigoRelacionado must have at least two comma-separated parts, such as "3,1500". In
            // the Concessionaria module only s[1] = 1500 is passed, as ID_AGENDAMENTO. Other
            // modules pass 1500 as ID and 3 as ID_EMPRESA.
            String s[] = resultado.CodigoRelacionado.split(",");

            Intent intent = new Intent(Intent.ACTION_MAIN);

            if (app.Modulo == Geral.TModuloApp.Concessionaria)
            {
                intent.setComponent(new ComponentName(app.ctx.getApplicationContext().getPackageName(), "movi.concessionaria.entrega.actAcompanhaEntregaDetalhe"));
                intent.putExtra("ID_AGENDAMENTO", Utils.AsLong(s[1]));
            }
            else
            {
                intent.setComponent(new ComponentName(app.ctx.getApplicationContext().getPackageName(), "movi.admin.entrega.actAgendaEntregaDetalhe"));
                intent.putExtra("ID", Utils.AsLong(s[1]));
                intent.putExtra("ID_EMPRESA", Utils.AsInteger(s[0]));
            }

            startActivityForResult(intent, 1004);
        }

        if (origem == Geral.TOrigemNotificacao.LEMBRETE_AGENDAMENTO)
        {
            // Stored settings are loaded first, so the CPF check and AcessoAnonimo below read the
            // saved values.
            app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);

            if (app.PossuiCPFCadastrado() == false)
            {
                // Anonymous users are sent to the sign-in screen, and everyone else is asked for a
                // CPF. Either way the method returns without navigating, so the user taps again
                // afterwards.
                if (app.Configuracoes.AcessoAnonimo)
                {
                    btnCadastroClick();
                    return;
                }

                FirebaseCPF cpf = new FirebaseCPF(app, true, false, false);
                cpf.Show();
                return;
            }
            else
            {
                // CodigoRelacionado is read as "empresa,revenda,contato", for example "1,2,345". A
                // missing part throws, and a non-numeric part makes valueOf throw
                // NumberFormatException.
                String[] s = resultado.CodigoRelacionado.split(",");

                Intent intent = new Intent(app.ctx, actDadosAtendimento.class);
                intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                intent.putExtra("EMPRESA", Integer.valueOf(s[0]));
                intent.putExtra("REVENDA", Integer.valueOf(s[1]));
                intent.putExtra("CONTATO", Long.valueOf(s[2]));

                startActivityForResult(intent, 1004);
            }
        }

        if (origem == Geral.TOrigemNotificacao.REVISAO_AUTOMATICA)
        {
            app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);

            if (app.PossuiCPFCadastrado() == false)
            {
                if (app.Configuracoes.AcessoAnonimo)
                {
                    btnCadastroClick();
                    return;
                }

                FirebaseCPF cpf = new FirebaseCPF(app, true, false, false);
                cpf.Show();
                return;
            }
            else
            {
                // The scheduling screen gets the group and DMS client ids from the loaded
                // settings. The chassis is added only when the message carries one.
                Intent intent = new Intent(app.ctx, actAgendamentos.class);
                intent.putExtra("ID_EMPRESA_GRUPO", app.Configuracoes.IdEmpresaGrupo);
                intent.putExtra("ID_CLIENTE_DMS", app.Configuracoes.IdClienteDMS);
                intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());

                if (!Utils.StringEmpty(resultado.Chassi))
                    intent.putExtra("chassi", resultado.Chassi);

                startActivityForResult(intent, 1004);
            }
        }
    }

    /**
     * Used by handle_abrirDados for anonymous users and by the Conteudo's OnAbreCadastro. If the
     * session screen is dismissed while app.Conectado() is false, this activity finishes.
     */
    public void btnCadastroClick()
    {
        fs = new FirebaseSession(app, true, false);
        fs.OnDismissListener = new Constantes.OnBtnOk() {
            public void onSelected(Object caller, String message) {
                if (app.Conectado() == false)
                    ((Activity)app.ctx).finish();
            }
        };

        fs.Show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // While the session screen is visible, every result goes to callbackManager, including
        // those from this activity's 1004 launches. Only request 1030 also goes to ProcessaGoogle.
        if (fs != null && fs.telaVisivel)
        {
            fs.callbackManager.onActivityResult(requestCode, resultCode, data);
            // Google sign-in result
            if (requestCode == 1030)
                fs.ProcessaGoogle(data);
        }
    }

    private void ExcluirMensagem()
    {
        // The progress overlay stays up until the result arrives. Failure hides it and shows
        // app.getMensagemErro(). Success finishes the activity, and the message list reloads in
        // its onResume.
        progress.setVisibility(View.VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable(){
            public void run() {

                final boolean operacaook =  app.ExcluiMensagem(idMensagem);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (app.ut.IsFinishing())
                            return;

                        if (!operacaook)
                        {
                            progress.setVisibility(View.GONE);
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                        else
                        {
                            finish();
                            app.ut.ToqueFeedback();
                        }
                    }
                });
            }
        }).start();
    }

    private void BuscaDados()
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        progress.setVisibility(View.VISIBLE);

        new Thread(new Runnable(){
            public void run() {

                // The fetch is skipped when the message came in the intent, so content messages
                // cost no extra call.
                if (resultado == null)
                    resultado = app.BuscaMensagem(idMensagem);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (app.ut.IsFinishing())
                            return;

                        progress.setVisibility(View.GONE);
                        // After a load error, dismissing the warning closes the screen, because
                        // there is nothing to show.
                        if (resultado.Erro)
                        {
                            Constantes.OnBtnOk ok = new Constantes.OnBtnOk() {
                                public void onSelected(Object caller, String message) {
                                    finish();
                                }
                            };

                            app.ut.MensagemAviso(resultado.MensagemErro, ok);
                        }
                        else
                        {
                            Geral.TOrigemNotificacao origem = Geral.TOrigemNotificacao.values()[resultado.MensagemTipo];

                            // Content messages fill gridContent with the Conteudo view and leave
                            // gridTop, the labels and the image hidden. The view is interactive
                            // when TipoInteratividade > 0.
                            if (resultado.IdConteudo > 0)
                            {
                                cont = new Conteudo(app, "", resultado.IdConteudo, resultado.DadosConteudo, null, "", resultado.DadosConteudo.TipoInteratividade > 0);
                                cont.OnAbreCadastro = new Constantes.OnBtnOk() {
                                    public void onSelected(Object caller, String message) {
                                        btnCadastroClick();
                                    }
                                };

                                cont.OnFullScreen = new Constantes.OnBtnOk() {
                                    public void onSelected(Object caller, String message) {
                                        // caller is a boolean. true hides the top panel for full
                                        // screen, and false shows it again.
                                        if ((boolean)caller)
                                            pnlTopo.content.setVisibility(View.GONE);
                                        else
                                            pnlTopo.content.setVisibility(View.VISIBLE);
                                    }
                                };

                                gridContent.addView(cont.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            }
                            else
                            {
                                if (origem == Geral.TOrigemNotificacao.AVALIACAO_LEAD || origem == Geral.TOrigemNotificacao.AVALIACAO_ENTREGA)
                                {
                                    btnAbrirDados.setVisibility(View.VISIBLE);
                                    btnAbrirDados.setText("Abrir Conteúdo");

                                    rating.setVisibility(View.VISIBLE);
                                    // For evaluation origins, Km carries the rating value, so 4
                                    // shows four stars.
                                    rating.setRating(Float.valueOf(resultado.Km));
                                }

                                if (origem == Geral.TOrigemNotificacao.MOVIMENTACAO_ENTREGA)
                                {
                                    btnAbrirDados.setVisibility(View.VISIBLE);
                                    btnAbrirDados.setText("Abrir Entrega");
                                }

                                if (origem == Geral.TOrigemNotificacao.REVISAO_AUTOMATICA)
                                {
                                    btnAbrirDados.setVisibility(View.VISIBLE);
                                    btnAbrirDados.setText("Agendar Serviço");
                                }

                                if (origem == Geral.TOrigemNotificacao.LEMBRETE_AGENDAMENTO)
                                {
                                    btnAbrirDados.setVisibility(View.VISIBLE);
                                    btnAbrirDados.setText("Abrir Agendamento");

                                    // The third part of CodigoRelacionado is the same contact
                                    // value handle_abrirDados sends as CONTATO. Its notification
                                    // is removed too, and only when the field is non-empty.
                                    if (!Utils.StringEmpty(resultado.CodigoRelacionado))
                                    {
                                        String s[] = resultado.CodigoRelacionado.split(",");
                                        app.RemoveNotificacao(new String[]{ s[2]});
                                    }
                                }

                                // The image is center-cropped to 200x200 and shows the camera
                                // placeholder while it loads.
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.ic_camera_loading)
                                        .centerCrop()
                                        .override(200, 200);

                                Glide.with(app.ctx)
                                        .load(resultado.UrlImagem)
                                        .apply(options)
                                        .into(imagem);

                                lblAssunto.setText(resultado.Assunto);
                                lblMensagem.setText(resultado.Mensagem);

                                // DtaHora is parsed with the pattern "dd/MM/yyyy HH:mm:ss",
                                // shifted to local time by ConverteHoraLocal and then shortened
                                // for display by SimplificaDataHora.
                                Date data = app.ConverteHoraLocal(app.ut.StringToDate(resultado.DtaHora, "dd/MM/yyyy HH:mm:ss"));
                                lblDataHora.setText(app.ut.SimplificaDataHora(data));

                                gridTop.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }).start();
    }

}
