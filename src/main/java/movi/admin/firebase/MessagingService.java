/*
 * Handles Firebase Cloud Messaging callbacks: a new token is saved to the app configuration, and
 * each data message is routed by its "tipoPush" value ("1", "2", "4", "6" or "8"). Each routed
 * message's "json" payload is parsed into a Geral.TPushNotificacao. The handler may send
 * app-internal broadcasts, named by Aplicacao.getAppSignature plus a suffix, and may post a system
 * notification. Every criaNotificacao method builds an actMain Intent whose extras pick the screen
 * to open, wraps it in a one-shot PendingIntent and notifies on channel "0". The notify id matches
 * the PendingIntent request code, so a later notification with the same id replaces the earlier
 * one. On API 24 and above, chat notifications also get an inline reply action, which
 * ReplyBroadcast handles.
 */
package movi.admin.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import movi.admin.R;
import movi.admin.actMain;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.inicializacao;

public class MessagingService extends FirebaseMessagingService {

    /**
     * The new token is written to the saved configuration first. Only when Conectado reports an
     * open session are the session closed, the login data cleared and EfetuaLogin called with
     * empty strings, in that order.
     */
    @Override
    public void onNewToken(String token) {

        Aplicacao appTemp = new Aplicacao(this, Geral.TModuloApp.Geral);
        appTemp.Configuracoes.TokenId = token;
        appTemp.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);

        if (appTemp.Conectado()) {
            appTemp.FecharSessao(false, true);
            appTemp.LimpaLogin();
            appTemp.EfetuaLogin("", "", "");
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Every branch below calls equals on data.get("tipoPush"), so a message without that key
        // is ignored before reaching them.
        Map<String, String> data = remoteMessage.getData();
        if (data.get("tipoPush") == null) {
            return;
        }
        // A fresh Aplicacao is built for each message with a non-null "tipoPush". The branches use
        // it for its context, configuration and helpers.
        Aplicacao appTemp = new Aplicacao(this, Geral.TModuloApp.Geral);

        // The branches are separate ifs, not else-ifs, but their values differ, so at most one
        // runs. Any other "tipoPush" value does nothing.
        if (data.get("tipoPush").equals("1")) {
            String json = data.get("json");
            Geral.TPushNotificacao pushNot = new Geral.TPushNotificacao();
            // The freshly built instance only supplies the target class to FromJson, and the
            // parsed result replaces it.
            pushNot = (Geral.TPushNotificacao) appTemp.ut.FromJson(json, pushNot.getClass());
            criaNotificacaoPush(pushNot.Titulo, pushNot.Mensagem);
            broadcastMessage(MessagingService.this, "BROADCAST_NOTIFICACAO", "");
        }

        if (data.get("tipoPush").equals("2")) {
            String json = data.get("json");
            Geral.TPushNotificacao pushNot = new Geral.TPushNotificacao();
            pushNot = (Geral.TPushNotificacao) appTemp.ut.FromJson(json, pushNot.getClass());

            // CHAT_MENSAGEM is broadcast with the chat Id before the checks below, so listeners
            // receive it even when no notification follows.
            Intent intent = new Intent(Aplicacao.getAppSignature(appTemp.ctx) + "CHAT_MENSAGEM");
            intent.putExtra("data", pushNot.Id);
            appTemp.ctx.sendBroadcast(intent);

            SQLiteDatabase db;
            db = DataBase.getInstance(appTemp.ctx, appTemp.configApp.DominioLogin, appTemp.Modulo).getWritableDatabase();
            DBLocalOperacoes dbLocal = new DBLocalOperacoes(db);
            // The query looks up Id2, not Id, in LEAD_ITEM. A non-empty result means the row
            // already exists locally.
            String sql = "select ID from LEAD_ITEM where ID = " + pushNot.Id2;
            String ret = dbLocal.ExecutaSQLString(sql);
            // não notifica se o item já existe localmente ou se o chat está aberto
            if (!Utils.StringEmpty(ret) || ((inicializacao)getApplicationContext()).getIdChatAtivo().equals(pushNot.Id + "")){
                return;
            }
            criaNotificacaoChat(pushNot.Titulo, pushNot.Mensagem, pushNot.Id, pushNot.UrlImagem, appTemp);
        }

        if (data.get("tipoPush").equals("4")) {
            String json = data.get("json");
            Geral.TPushNotificacao pushNot = new Geral.TPushNotificacao();
            pushNot = (Geral.TPushNotificacao) appTemp.ut.FromJson(json, pushNot.getClass());

            // For type "4", AtualizaLeadsCapa runs before the CHAT_LIST broadcast, and the chat
            // notification is then posted with no existence check.
            appTemp.AtualizaLeadsCapa();

            Intent intent = new Intent(Aplicacao.getAppSignature(appTemp.ctx) + "CHAT_LIST");
            intent.putExtra("data", "");
            appTemp.ctx.sendBroadcast(intent);

            criaNotificacaoChat(pushNot.Titulo, pushNot.Mensagem, pushNot.Id, pushNot.UrlImagem, appTemp);
        }

        if (data.get("tipoPush").equals("6")) {
            String json = data.get("json");
            Geral.TPushNotificacao pushNot = new Geral.TPushNotificacao();
            pushNot = (Geral.TPushNotificacao) appTemp.ut.FromJson(json, pushNot.getClass());

            // Type "6" passes IdEmpresa and Id straight to the delivery-schedule notification.
            criaNotificacaoAgendamentoEntrega(pushNot.IdEmpresa, pushNot.Id, pushNot.Titulo, pushNot.Mensagem);
        }

        if (data.get("tipoPush").equals("8")) {

            String json = data.get("json");
            Geral.TPushNotificacao pushNot = new Geral.TPushNotificacao();
            pushNot = (Geral.TPushNotificacao) appTemp.ut.FromJson(json, pushNot.getClass());

            SQLiteDatabase db;
            db = DataBase.getInstance(appTemp.ctx, appTemp.configApp.DominioLogin, appTemp.Modulo).getWritableDatabase();
            DBLocalOperacoes dbLocal = new DBLocalOperacoes(db);
            // If the GER_MENSAGEM row with this Id already exists, the handler returns. In that
            // case neither the ATUALIZA_CORREIO broadcast nor a notification is sent.
            String sql = "select ID from GER_MENSAGEM where ID = " + pushNot.Id;
            String ret = dbLocal.ExecutaSQLString(sql);
            if (!Utils.StringEmpty(ret)){
                return;
            }

            Intent intent = new Intent(Aplicacao.getAppSignature(appTemp.ctx) + "ATUALIZA_CORREIO");
            intent.putExtra("data", "");
            appTemp.ctx.sendBroadcast(intent);

            // An empty MensagemTipo, or any value other than "11", gets the mail notification.
            if(Utils.StringEmpty(pushNot.MensagemTipo)){
                criaNotificacaoMensagem(pushNot);
            }
            else {
                if (pushNot.MensagemTipo.equals("11")) {
                    // CodigoRelacionado traz IdEmpresa e Id separados por vírgula
                    String[] split = pushNot.CodigoRelacionado.split(",");
                    // For example, CodigoRelacionado "3,125" gives idEmpresa 3 and id 125.
                    // Notification 125 is posted, and ATUALIZA_AGENDA_ENTREGA then carries 125 as
                    // a long extra.
                    criaNotificacaoAgendamentoEntrega(Integer.valueOf(split[0]), Long.valueOf(split[1]), pushNot.Titulo, pushNot.Mensagem);
                    Intent intent2 = new Intent(Aplicacao.getAppSignature(appTemp.ctx) + "ATUALIZA_AGENDA_ENTREGA");
                    intent2.putExtra("data", Long.valueOf(split[1]));
                    appTemp.ctx.sendBroadcast(intent2);
                } else {
                    criaNotificacaoMensagem(pushNot);
                }
            }
        }
    }


    /**
     * actMain opens with AGENDA_ENTREGA true plus ID and ID_EMPRESA. The long id, converted
     * through its text form, is both the request code and the notify id, so id 125 gives 125 for
     * both. An id outside the int range makes Integer.valueOf throw NumberFormatException.
     */
    private void criaNotificacaoAgendamentoEntrega(int idEmpresa, long id, String titulo, String mensagem) {

        Intent notificationIntent = new Intent(this, actMain.class);
        notificationIntent.putExtra("AGENDA_ENTREGA", true);
        notificationIntent.putExtra("ID", id);
        notificationIntent.putExtra("ID_EMPRESA", idEmpresa);
        // With CLEAR_TOP, if actMain is already in the task, the activities above it are finished
        // and it receives this intent.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String Id = "" + id;
        PendingIntent intent = PendingIntent.getActivity(this, Integer.valueOf(Id),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The app icon is the large icon, and the small icon marks the notification type.
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "0")
                .setSmallIcon(R.drawable.ic_truck)
                .setContentTitle(titulo)
                .setContentText(mensagem)
                .setAutoCancel(true)
                .setSound(defaultSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensagem))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(intent)
                .setLargeIcon(icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                ;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(Integer.valueOf(Id), notificationBuilder.build());
    }


    /**
     * The mail notification opens actMain with CORREIO true and the message ID. The message Id
     * sets both the request code and the notify id.
     */
    private void criaNotificacaoMensagem(Geral.TPushNotificacao pushNot) {

        Intent notificationIntent = new Intent(this, actMain.class);
        notificationIntent.putExtra("CORREIO", true);
        notificationIntent.putExtra("ID", pushNot.Id);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The ".0" is stripped so that a decimal text form such as "57.0" becomes "57", which
        // Integer.valueOf can parse.
        String Id = ("" + pushNot.Id).replace(".0", "");
        PendingIntent intent = PendingIntent.getActivity(this, Integer.valueOf(Id),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "0")
                .setSmallIcon(R.drawable.ic_mail)
                .setContentTitle(pushNot.Titulo)
                .setContentText(pushNot.Mensagem)
                .setAutoCancel(true)
                .setSound(defaultSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(pushNot.Mensagem))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(intent)
                .setLargeIcon(icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(Integer.valueOf(Id), notificationBuilder.build());
    }


    /**
     * The chat notification opens actMain with CHAT true and the chat ID. ReplyBroadcast derives
     * its notify id the same way, so it can cancel or replace this notification.
     */
    private void criaNotificacaoChat(String titulo, String mensagem, long id, String urlImagem, Aplicacao appTemp) {

        Intent notificationIntent = new Intent(this, actMain.class);
        notificationIntent.putExtra("CHAT", true);
        notificationIntent.putExtra("ID", id);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String Id = ("" + id).replace(".0", "");
        PendingIntent intent = PendingIntent.getActivity(this, Integer.valueOf(Id),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action action = null;

        // Below API 24 the action stays null, and the notification has no reply button.
        if(Build.VERSION.SDK_INT >= 24) {
            RemoteInput remoteInput = new RemoteInput.Builder("REPLY_KEY")
                    .setLabel("Digite sua mensagem")
                    .build();

            // ReplyBroadcast reads ID_CHAT from this intent and reads the typed text under
            // "REPLY_KEY".
            Intent it = new Intent(getApplicationContext(), ReplyBroadcast.class).putExtra("ID_CHAT", id);
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), Integer.valueOf(Id),
                    it, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            action = new NotificationCompat.Action.Builder(R.drawable.ic_send_2, "Responder", replyPendingIntent).addRemoteInput(remoteInput).build();
        }

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        // When urlImagem is set, the large icon comes from BitmapFromUrl and then
        // CircleCropBitmap. A null result falls back to the app icon.
        if(!Utils.StringEmpty(urlImagem)){
            icon = appTemp.ut.BitmapFromUrl(urlImagem);
            icon = appTemp.ut.CircleCropBitmap(icon);
            if(icon == null){
                icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
            }
        }
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "0")
                .setSmallIcon(R.drawable.ic_message_alert)
                .setContentTitle(titulo)
                .setContentText(mensagem)
                .setAutoCancel(true)
                .setSound(defaultSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensagem))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(intent)
                .setLargeIcon(icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if(action != null){
            notificationBuilder.addAction(action);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(Integer.valueOf(Id), notificationBuilder.build());
    }


    /**
     * The request code and notify id are both fixed at 0, so each general notification replaces
     * the one before it.
     */
    private void criaNotificacaoPush(String titulo, String mensagem) {
        Intent notificationIntent = new Intent(this, actMain.class);
        notificationIntent.putExtra("NOTIFICACAO", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "0")
                .setSmallIcon(R.drawable.ic_alert_carro)
                .setContentTitle(titulo)
                .setContentText(mensagem)
                .setAutoCancel(true)
                .setSound(defaultSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensagem))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(intent)
                .setLargeIcon(icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }



    /**
     * The action name is the app signature followed by broad, and data goes in the "data" extra.
     */
    private static void broadcastMessage(Context context, String broad, String data) {
        Intent intent = new Intent(Aplicacao.getAppSignature(context) + broad);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

}
