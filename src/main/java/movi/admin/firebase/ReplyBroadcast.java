/*
 * Receives the inline reply typed into a chat notification and sends it through
 * Aplicacao.OperacaoChat on a background thread. goAsync keeps the broadcast open until that
 * thread ends. On success the chat notification is cancelled and CHAT_MENSAGEM is broadcast with
 * the chat id. On failure the notification is replaced by an error notification on channel "1"
 * that opens the chat in actMain.
 */
package movi.admin.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import movi.admin.R;
import movi.admin.actMain;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;

public class ReplyBroadcast extends BroadcastReceiver {
    /**
     * These fields are set in onReceive and read by the worker thread.
     */
    private Aplicacao app;
    private String mensagem;
    private long idChat;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The text is read before the extras check, so it is taken even when no ID_CHAT extra
        // follows.
        mensagem = getMessageText(intent).toString();

        if(intent.getExtras() != null) {

            // A missing ID_CHAT extra reads as 0.
            idChat = intent.getExtras().getLong("ID_CHAT");
            app = new Aplicacao(context, Geral.TModuloApp.Geral);

            // OperacaoChat is run on a separate thread because it is not suitable for the
            // receiver's main thread. goAsync keeps the broadcast alive until the thread
            // finishes.
            final PendingResult pendingResult = goAsync();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    Geral.TOperacaoChatMensagem operacao = new Geral.TOperacaoChatMensagem();
                    operacao.Status = 1;
                    operacao.Mensagem = mensagem;

                    Geral.TOperacaoChatResultado ch = app.OperacaoChat(idChat, operacao, 0L, 0L, null, false, false);

                    NotificationManager notificationManager = (NotificationManager) app.ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                    // This follows the same id derivation as criaNotificacaoChat, so cancel and
                    // notify act on the chat's existing notification. For example, chat 57 gives
                    // id 57.
                    String Id = ("" + idChat).replace(".0","");
                    if (!ch.Erro) {
                        notificationManager.cancel(Integer.valueOf(Id));
                    } else {

                        Intent notificationIntent = new Intent(app.ctx, actMain.class);
                        notificationIntent.putExtra("CHAT", true);
                        notificationIntent.putExtra("ID", idChat);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        PendingIntent intent = PendingIntent.getActivity(app.ctx, Integer.valueOf(Id),
                                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(app.ctx, "1")
                                .setSmallIcon(R.drawable.ic_cancel_white)
                                .setContentText("Não foi possível enviar. Toque para acessar a conversa.")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText("Não foi possível enviar. Toque para acessar a conversa."))
                                .setContentIntent(intent);

                        notificationManager.notify(Integer.valueOf(Id), notificationBuilder.build());
                    }
                    // The refresh broadcast is sent only after a successful send, and it carries
                    // the chat id as a long.
                    if (!ch.Erro) {
                        Intent intent2 = new Intent(Aplicacao.getAppSignature(app.ctx) + "CHAT_MENSAGEM");
                        intent2.putExtra("data", idChat);
                        app.ctx.sendBroadcast(intent2);
                    }
                    // finish releases the async broadcast after either outcome.
                    pendingResult.finish();
                }
            });
            t.start();
        }
    }

    /**
     * Returns null when the intent carries no RemoteInput results.
     */
    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("REPLY_KEY");
        }
        return null;
    }

}
