/*
 * Shows one lead conversation, chosen by the ID_CHAT extra, as tabbed pages supplied by
 * adpLeadPaginas, and keeps it current while on screen. onResume starts a 5-second polling loop,
 * marks the chat as active on the application object, registers two broadcast receivers and loads
 * the messages. onPause undoes each of these, so the two must stay paired. New-message broadcasts
 * and the poll both refresh through adp.TransmiteMensagem with empty text. A user picked on
 * another screen (request 1015) is confirmed, then the lead is forwarded on a worker thread and
 * the result is handled back on the main thread.
 */
package movi.admin.leads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdutils.RowValues;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.inicializacao;
import movi.componentes.telas.TelaPergunta;

public class actLeadConversa extends ExtendedActivity {
    private Aplicacao app;
    private RelativeLayout gridParent;
    private adpLeadPaginas adp;
    private ViewPager mViewPager;
    private TabLayout tabLayout;

    /**
     * Set once in onCreate; compared with incoming broadcasts and used to mark this chat as the
     * active one.
     */
    private long idChat;
    private ProgressDialog pd;
    /**
     * Written by the forwarding worker thread and read in the runnable it posts to the main
     * thread.
     */
    private boolean OperacaoOk;
    private Handler updateBarHandler;
    private Handler timerHandler;
    private Runnable timerRunnable;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_lead_conversa);
        app = new Aplicacao(actLeadConversa.this, Geral.TModuloApp.Geral);
        getWindow().setBackgroundDrawableResource(R.drawable.drawable_background_color);

        // A missing ID_CHAT key reads as 0; a missing extras bundle would throw here.
        idChat = getIntent().getExtras().getLong("ID_CHAT");

        gridParent = findViewById(R.id.gridParent);
        ((inicializacao) getApplicationContext()).setIdChatAtivo(idChat + "");

        // The loading overlay is shown from the start and handed to the adapter; tapping its top
        // area closes the screen.
        View layProgressCanecelar = findViewById(R.id.layProgressCancel);
        layProgressCanecelar.setVisibility(View.VISIBLE);

        ProgressBar p = findViewById(R.id.layProgressCancelprogress);
        p.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);

        findViewById(R.id.layProgressCancelTopo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("canceltopo")) return;

                finish();
            }
        });

        // The adapter can ask for a page change through this callback, and the switch is animated.
        adp = new adpLeadPaginas(app, idChat, layProgressCanecelar);
        adp.onPageSelected = new Constantes.DataSelectedInteger() {
            @Override
            public void onSelected(int idx, String value) {
                mViewPager.setCurrentItem(idx, true);
            }
        };

        mViewPager = findViewById(R.id.leadConversaVisualizadorPaginas);
        // Keeps up to two pages on each side alive, so they are not rebuilt when swiping between
        // them.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(adp);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // qualquer posição que seja diferente de 0, esconde o teclado
                if (i != 0 && adp.edtMensagem != null) {
                    app.ut.HideKeyboardFromView(adp.edtMensagem);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        tabLayout = findViewById(R.id.leadConversaGerenciadorAbas);
        tabLayout.setupWithViewPager(mViewPager);
        // The adapter gets the tab bar only after the bar is bound to the pager.
        adp.tabLayout = tabLayout;

        timerHandler = new Handler(Looper.getMainLooper());
        // Polls only when the adapter is idle and the first cover row has ANDAMENTO true. It
        // reposts itself on every run, so the loop keeps going until onPause removes it, even
        // while the chat is not in progress.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // só consulta se não estiver atualizando
                if (!adp.atualizandoMensagens && adp.dtChatCapa.Count() > 0) {
                    // o chat está ativo
                    if (adp.dtChatCapa.Rows.get(0).AsBoolean("ANDAMENTO")) {
                        adp.TransmiteMensagem("", false, 0, 0);
                    }
                }

                // a cada 5000 milliseconds, vou disparar este pra frente.
                timerHandler.postDelayed(this, 5000);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // obtem o id e o nome do usuário para fazer o encaminhamento
        if (requestCode == 1015 && resultCode == Activity.RESULT_OK) {
            if (data == null) return;

            // VALUES must hold ID and NOME. The ID is stored on the adapter before the user
            // confirms, and it stays there if the question is not confirmed.
            RowValues ru = (RowValues) data.getExtras().get("VALUES");
            adp.IdUsuarioEncaminhar = ru.AsLong("ID");

            String nome = ru.AsString("NOME");

            // envia uma pergunta perguntando se tem certeza
            TelaPergunta tp = new TelaPergunta(app, "Confirma o encaminhamento do lead para o consultor(a) " + nome + "?");
            // On confirm, a non-cancelable progress dialog covers the screen while a worker thread
            // forwards the lead.
            tp.btnOklistener = new Constantes.OnBtnOk() {
                @Override
                public void onSelected(Object rowValues, String value) {
                    OperacaoOk = false;

                    // Created on the main looper so the worker can post its result back to the UI
                    // thread.
                    updateBarHandler = new Handler(Looper.getMainLooper());
                    pd = ProgressDialog.show(app.ctx, "Por favor, aguarde...", "Encaminhando lead...");
                    pd.setCancelable(false);

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // encaminha o lead para outro usuario
                            adp.ignorarUpdate = true;
                            // ignorarUpdate is raised before forwarding and lowered only on
                            // failure; on success it stays set, app.AtualizaLeadsCapa runs and the
                            // screen then closes.
                            OperacaoOk = app.EncaminhaAtendimento(idChat, adp.IdUsuarioEncaminhar);

                            if(OperacaoOk) app.AtualizaLeadsCapa(); // passou, envia com todos os registros de novo
                            else adp.ignorarUpdate = false;

                            updateBarHandler.post(new Runnable() {
                                public void run() {
                                    // sai se não existe mais a app
                                    if (app.ut.IsFinishing()) return;

                                    pd.dismiss();

                                    // Success closes the screen and shows a toast; failure keeps
                                    // it open and shows the app's error message.
                                    if (OperacaoOk) {
                                        finish();
                                        app.ut.MensagemToast("Lead encaminhado com sucesso.", false);
                                    } else {
                                        app.ut.MensagemAviso(app.getMensagemErro());
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                }
            };
            tp.Show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the self-reposting poll; without this the runnable keeps firing after the screen
        // is hidden.
        timerHandler.removeCallbacks(timerRunnable);

        ((inicializacao) getApplicationContext()).setIdChatAtivo("");
        // Both receivers are registered on every onResume, so they must be unregistered here;
        // unregistering a receiver that is not registered throws.
        unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mMessageFilePick);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // inicia o timer
        timerHandler.postDelayed(timerRunnable, 0);

        ((inicializacao) getApplicationContext()).setIdChatAtivo(idChat + "");
        // Actions are prefixed with the app signature, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "CHAT_MENSAGEM"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mMessageFilePick, new IntentFilter(Aplicacao.getAppSignature(this) + "onPromptPDFOk"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Messages are reloaded on each resume, so returning to the screen refreshes the
        // conversation.
        adp.AbreMensagensConversa();
        adp.RemoveNotificacao();
    }


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while a refresh is already running; a later poll or broadcast can catch up.
            if(adp.atualizandoMensagens) return;

            // Only broadcasts whose data extra equals this chat's ID trigger a refresh; a missing
            // extra reads as 0.
            if(intent.getExtras().getLong("data", 0) == idChat)
                adp.TransmiteMensagem("",false,0,0);
        }
    };

    private BroadcastReceiver mMessageFilePick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // importa os dados para serem enviados
            try {
                // DATA must be a Uri. The whole file is read into memory before PickAndSend gets
                // both the Uri and the bytes.
                InputStream iStream = getContentResolver().openInputStream((Uri) intent.getExtras().get("DATA"));
                byte[] inputData = app.ut.GetBytes(iStream);
                adp.PickAndSend((Uri) intent.getExtras().get("DATA"), inputData);
            } catch (Exception ex) {
                String log = "Erro ao importar arquivo." + ex.getMessage();
                app.GravaLogCrash(log);
                app.ut.MensagemAviso(log);
            }
        }
    };
}
