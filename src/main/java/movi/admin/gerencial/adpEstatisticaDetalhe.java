/*
 * Binds each Geral.TGraficoItem of a chart group to a row with three texts and a profile image
 * loaded through Glide. The row count is the length of cj.Itens. A tap on a row passes ValidClick
 * and the profile permission check, then starts actPerfilCliente for the item's client from the
 * activity held in app.ctx.
 */
package movi.admin.gerencial;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;

public class adpEstatisticaDetalhe extends RecyclerView.Adapter<adpEstatisticaDetalhe.ViewHolder> {
    /**
     * cj is public and read on every bind and click. If it is replaced, notifyDataSetChanged is
     * needed for the list to follow.
     */
    public Geral.TGraficoConjunto cj;
    private Aplicacao app;
    private RequestManager glide;

    public adpEstatisticaDetalhe(RequestManager oGlide, Geral.TGraficoConjunto oCJ, Aplicacao oApp){
        cj = oCJ;
        app = oApp;
        glide = oGlide;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_estatistica_detalhe_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position){
        // position is final and captured by the click listener below, which reads cj.Itens at that
        // same index when tapped.
        final Geral.TGraficoItem item = cj.Itens[position];

        holder.texto1.setText(item.Texto1);
        holder.texto2.setText(item.Texto2);
        holder.texto3.setText(item.Texto3);

        // Holders are recycled, so the visibility is set in both branches rather than only when
        // hiding.
        if(Utils.StringEmpty(item.Texto3))
            holder.pnl3.setVisibility(View.GONE);
        else
            holder.pnl3.setVisibility(View.VISIBLE);

        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("parent"))
                    return;

                final Geral.TGraficoItem item = cj.Itens[position];

                if(!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaPerfilCliente, false)) {
                    // Without the profile permission, the tap only shows a warning naming admin
                    // code 82.
                    app.ut.MensagemAviso("Função para visualizar perfil do cliente não liberada.\n- Código Admin: 82");
                    return;
                }

                Intent it = new Intent(app.ctx, actPerfilCliente.class);
                it.putExtra("ID_CLIENTE", item.IdCliente);
                ((Activity)app.ctx).startActivityForResult(it, 1004);
            }
        });

        if(!Utils.StringEmpty(item.UrlImagem)){
            RequestOptions options;
            options = new RequestOptions()
                    .placeholder(R.drawable.carregando_imagem_3)
                    .centerCrop()
                    .override(300, 300);
            glide.load(item.UrlImagem)
                    .apply(options)
                    .into(holder.imgPerfil);
        }
        else{
            // With no URL, any pending Glide load on the recycled view is cancelled before the
            // default icon is set, so an image from a previous item cannot replace the icon later.
            glide.clear(holder.imgPerfil);
            holder.imgPerfil.setImageResource(R.drawable.ic_user_2);
        }
    }

    @Override
    public int getItemCount() {
        return cj.Itens.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView texto1, texto2, texto3;
        public LinearLayout pnl3;
        public View parent;
        public ImageView imgPerfil;

        public ViewHolder(View v){
            super(v);
            imgPerfil = v.findViewById(R.id.layEstatisticaDetalheItemimgPerfil);
            texto1 = v.findViewById(R.id.layEstatisticaDetalheItemtexto1);
            texto2 = v.findViewById(R.id.layEstatisticaDetalheItemtexto2);
            texto3 = v.findViewById(R.id.layEstatisticaDetalheItemtexto3);
            pnl3 = v.findViewById(R.id.layEstatisticaDetalheItempnl3);
            parent = v.findViewById(R.id.layEstatisticaDetalheItemParent);
        }
    }
}
