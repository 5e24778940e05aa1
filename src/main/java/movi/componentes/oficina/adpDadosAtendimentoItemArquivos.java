/*
 * Each bind picks a caption and image for one TArquivo and replaces the row's click listener, so a
 * recycled row never keeps an earlier file. Thumbnails load through the caller's Glide
 * RequestManager, and taps pass app.ValidClick before reaching OnTapTapped.
 */
package movi.componentes.oficina;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;

/**
 * The files of a timeline step, in a row: images as thumbnails; links and documents (types W, X
 * and F) as a file icon with their kind. A tap reports the TArquivo.
 */
public class adpDadosAtendimentoItemArquivos extends RecyclerView.Adapter<adpDadosAtendimentoItemArquivos.ViewHolder> {
    /**
     * Receives the tapped TArquivo and an empty string; when null, taps do nothing.
     */
    public Constantes.DataSelectedObject OnTapTapped;

    private final Aplicacao app;
    private final RequestManager glide;
    /**
     * May be null, which the adapter treats as an empty list.
     */
    private final Geral.TArquivo[] arquivos;

    public adpDadosAtendimentoItemArquivos(Aplicacao app, RequestManager glide, Geral.TArquivo[] arquivos) {
        this.app = app;
        this.glide = glide;
        this.arquivos = arquivos;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgArquivo;
        final TextView lblLegenda;

        ViewHolder(View view) {
            super(view);
            imgArquivo = view.findViewById(R.id.imgArquivo);
            lblLegenda = view.findViewById(R.id.lblLegenda);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_dados_atendimento_item_arquivo, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Geral.TArquivo arquivo = arquivos[position];
        // Only types W, X and F count as documents; any other type, including null, is loaded as
        // an image from Url.
        boolean documento = "W".equals(arquivo.Tipo) || "X".equals(arquivo.Tipo) || "F".equals(arquivo.Tipo);
        // Legenda wins when filled; otherwise documents show TipoStr and images no caption, and an
        // empty caption hides the label.
        String legenda = !Utils.StringEmpty(arquivo.Legenda) ? arquivo.Legenda : documento ? arquivo.TipoStr : "";
        holder.lblLegenda.setText(legenda);
        holder.lblLegenda.setVisibility(Utils.StringEmpty(legenda) ? View.GONE : View.VISIBLE);
        // Cancels any load still bound to a recycled view, so a late thumbnail cannot replace the
        // document icon set below.
        glide.clear(holder.imgArquivo);
        if (documento) {
            holder.imgArquivo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imgArquivo.setImageResource(R.drawable.ic_oficina_arquivo);
        } else {
            holder.imgArquivo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            glide.load(arquivo.Url).placeholder(R.drawable.loading).into(holder.imgArquivo);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("arquivoatendimento")) return;
                if (OnTapTapped != null) OnTapTapped.onSelected(arquivo, "");
            }
        });
    }

    @Override
    public int getItemCount() {
        return arquivos == null ? 0 : arquivos.length;
    }
}
