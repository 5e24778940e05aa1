/*
 * Shows an array of mail messages as RecyclerView rows. onCreateViewHolder inflates a cell layout,
 * and ViewHolder looks up its child views once per cell. onBindViewHolder then fills those cached
 * views from the message at the row's position and routes a tap on the row to listener with that
 * message. getItemCount reports the array length, so itens must be non-null whenever the list asks
 * for it.
 */
package movi.componentes.correio;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;

public class adpCorreio extends RecyclerView.Adapter<adpCorreio.ViewHolder> {

    /**
     * Backing array read by position in onBindViewHolder; if it is replaced or changed, the
     * adapter has to be notified so counts and positions stay in step.
     */
    public Geral.TBuscaMensagemResultado[] itens;
    public Constantes.DataSelectedObject listener;
    private RequestManager glide;
    private Aplicacao app;

    adpCorreio(RequestManager glide, Aplicacao app, Geral.TBuscaMensagemResultado[] itens) {
        this.glide = glide;
        this.app = app;
        this.itens = itens;
    }

    // Cria nova view (invocada pelo layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_correio_view_cell, parent, false);
        return new ViewHolder(v);
    }

    // Substitui o conteúdo de uma view (invocada pelo layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Geral.TBuscaMensagemResultado msg = this.itens[position];

        // A new listener is attached on every bind, so a recycled holder always reports the
        // message it currently shows.
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("rowselected")) return;

                // The selected message goes to listener with an empty second argument, so listener
                // must be set before any row can be tapped.
                listener.onSelected(msg, "");
            }
        });

        holder.lblAssunto.setText(msg.Assunto);

        // In the Concessionaria module the sender shown is the app's configured name instead of
        // the message's origin user.
        if (app.Modulo == Geral.TModuloApp.Concessionaria) {
            holder.lblRemetente.setText(app.ut.PrimeiraLetraPalavraMaiuscula(app.configApp.NomeAplicativo));
        } else {
            holder.lblRemetente.setText(app.ut.PrimeiraLetraPalavraMaiuscula(msg.NomeUsuarioOrigem));
        }

        holder.lblMensagem.setText(msg.Mensagem);

        // An empty read date marks the message as unread, so the status strip takes the action
        // colour. Read messages set it to transparent, which also resets recycled rows.
        if (Utils.StringEmpty(msg.DtaLeitura)) {
            holder.slStatus.setBackgroundColor(app.ctx.getResources().getColor(R.color.botao_acao_background_color));
        } else {
            holder.slStatus.setBackgroundColor(Color.TRANSPARENT);
        }

        // Images are resized to 200 by 200 pixels with center crop, and the loading drawable is
        // shown until the request completes.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_camera_loading)
                .centerCrop()
                .override(200, 200);

        glide.load(msg.UrlImagem).apply(options).into(holder.imagem);

        // DtaHora must follow the pattern dd/MM/yyyy HH:mm:ss to be parsed; SimplificaDataHora
        // then shortens the parsed Date for display.
        Date data_hora = app.ut.StringToDate(msg.DtaHora, "dd/MM/yyyy HH:mm:ss");

        holder.lblDataHora.setText(app.ut.SimplificaDataHora(data_hora));
    }

    @Override
    public int getItemCount() {
        return this.itens.length;
    }

    // Fornece uma referência para cada item da view (definido em lay_correio_view_cell)
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public LinearLayout slStatus;
        public TextView lblDataHora;
        public TextView lblRemetente;
        public TextView lblAssunto;
        public TextView lblMensagem;
        public ImageView imagem;

        ViewHolder(View v) {
            super(v);

            this.parent = (View) v.findViewById(R.id.parent);
            this.slStatus = (LinearLayout) v.findViewById(R.id.slStatus);
            this.lblDataHora = (TextView) v.findViewById(R.id.lblDataHora);
            this.lblRemetente = (TextView) v.findViewById(R.id.lblRemetente);
            this.lblAssunto = (TextView) v.findViewById(R.id.lblAssunto);
            this.lblMensagem = (TextView) v.findViewById(R.id.lblMensagem);
            this.imagem = (ImageView) v.findViewById(R.id.imagem);
        }
    }
}
