/*
 * Builds one row view for an open lead conversation. It fills the customer's name, the subject,
 * the last message with its time and a pending marker, and loads the picture when a URL is given.
 * A tap starts the conversation screen for this chat.
 */
package movi.componentes.cliente;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import componentes.R;

import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Utils;

/**
 * An open chat (lead conversation) of another customer of the vehicle, in the appointment
 * detail; a tap opens the conversation.
 */
public class ChatAndamentoItem {
    public View content;

    /**
     * dataUltimaMensagem comes as the service sends it (dd/MM/yyyy HH:mm:ss, UTC) and is shown in
     * local time, simplified, before the last message.
     */
    public ChatAndamentoItem(final Aplicacao app, final long idChat, String nomeCliente, String assunto, String urlImagem,
                             String dataUltimaMensagem, String ultimaMensagem, boolean mensagemPendente) {
        // Inflated through app.ctx cast to Activity, so the caller must pass an Activity context.
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_chat_andamento_item, null);
        ((TextView) content.findViewById(R.id.lblNomeCliente)).setText(nomeCliente);
        TextView lblAssunto = content.findViewById(R.id.lblAssunto);
        lblAssunto.setText(assunto);
        // An empty subject hides its label, so it takes no space.
        lblAssunto.setVisibility(Utils.StringEmpty(assunto) ? View.GONE : View.VISIBLE);

        String texto = Utils.StringEmpty(ultimaMensagem) ? "" : ultimaMensagem;
        // The time is added only when both the date and the message are present, giving
        // "<simplified time> - <message>". If parsing yields null, the message is shown alone.
        if (!Utils.StringEmpty(dataUltimaMensagem) && !texto.isEmpty()) {
            Date data = app.ConverteHoraLocal(app.ut.StringToDate(dataUltimaMensagem, "dd/MM/yyyy HH:mm:ss"));
            if (data != null) texto = app.ut.SimplificaDataHora(data) + " - " + texto;
        }
        TextView lblUltimaMensagem = content.findViewById(R.id.lblUltimaMensagem);
        lblUltimaMensagem.setText(texto);
        lblUltimaMensagem.setVisibility(texto.isEmpty() ? View.GONE : View.VISIBLE);
        content.findViewById(R.id.slPendente).setVisibility(mensagemPendente ? View.VISIBLE : View.GONE);

        ImageView imgCliente = content.findViewById(R.id.imgCliente);
        // Without a URL the image view keeps whatever the layout gives it.
        if (!Utils.StringEmpty(urlImagem)) Glide.with(app.ctx).load(urlImagem).placeholder(R.drawable.ic_user_2).into(imgCliente);

        content.findViewById(R.id.slChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("chatandamento")) return;
                Intent act = new Intent(Intent.ACTION_MAIN);
                // The screen is named by its class name within this app's package, and the chat id
                // goes as ID_CHAT.
                act.setComponent(new ComponentName(app.ctx.getPackageName(), "movi.admin.leads.actLeadConversa"));
                act.putExtra("ID_CHAT", idChat);
                ((Activity) app.ctx).startActivityForResult(act, 1004);
            }
        });
    }
}
