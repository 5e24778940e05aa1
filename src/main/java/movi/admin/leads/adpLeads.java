package movi.admin.leads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.ExtendedImageView;

/**
 * RecyclerView adapter for the lead list, with each row of dt being one chat. Tapping a row opens
 * that chat's conversation screen.
 */
public class adpLeads extends RecyclerView.Adapter<adpLeads.ViewHolder> {

    private boolean darkMode;
    private Aplicacao app;
    public ERPDataTable dt;
    private RequestManager glide;

    public adpLeads(RequestManager glide, ERPDataTable dt, Aplicacao app, boolean darkMode) {
        this.dt = dt;
        this.app = app;
        this.glide = glide;
        this.darkMode = darkMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_leads_principal_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ERPDataTable.ERPDataRow row = this.dt.Rows.get(position);

        holder.ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed key is used here, so ValidClick throttles taps across all rows together
                // rather than per row.
                if (!app.ValidClick("ll")) return;
                Intent i = new Intent(app.ctx, actLeadConversa.class);
                i.putExtra("ID_CHAT", row.AsLong("ID"));
                ((Activity) app.ctx).startActivityForResult(i, 1004);
            }
        });

        holder.lblNome.setText(app.ut.PrimeiraLetraPalavraMaiuscula(row.AsString("NOME_CLIENTE")));

        // An empty NOME_TOMADOR means no consultant has taken the lead, so "PENDENTE" is shown in
        // pink. Otherwise the name's colour follows darkMode.
        if (Utils.StringEmpty(row.GetValue("NOME_TOMADOR"))) {
            holder.lblConsultor.setText("PENDENTE");
            holder.lblConsultor.setTextColor(Color.parseColor("#ff67b1"));
        } else {
            holder.lblConsultor.setText(app.ut.PrimeiraLetraPalavraMaiuscula(row.AsString("NOME_TOMADOR")));
            if (this.darkMode) {
                holder.lblConsultor.setTextColor(Color.parseColor("#c4ebfb"));
            } else {
                holder.lblConsultor.setTextColor(Color.parseColor("#1a97f0"));
            }

        }

        if (!row.IsNull("AVALIACAO_CLIENTE")) {
            holder.rating.setVisibility(View.VISIBLE);
            // AVALIACAO_CLIENTE must parse as a float when it is not null. Float.valueOf throws on
            // text that is not a number.
            holder.rating.setRating(Float.valueOf(row.AsString("AVALIACAO_CLIENTE")));
        } else {
            holder.rating.setVisibility(View.GONE);
        }
        String assunto = row.AsString("ASSUNTO");

        // The subject is shown until a last message exists, and a non-empty ULTIMA_MENSAGEM
        // replaces it.
        String msg = assunto;

        if (!Utils.StringEmpty(row.AsString("ULTIMA_MENSAGEM"))) {
            msg = row.AsString("ULTIMA_MENSAGEM");
        }

        holder.lblMensagem.setText(app.ut.SimplificaDataHora(app.ConverteHoraLocal(row.AsDateTime("DTA_ULT_MENSAGEM"))) + " - " + msg);

        // Built as "EMPRESA.REVENDA DEPTO (CATEGORIA)", for example "1.2 Sales (New)".
        String strDepto = row.AsString("EMPRESA_DMS") + "." + row.AsString("REVENDA_DMS") + " " + row.AsString("NOME_DEPTO") + " (" + row.AsString("DES_CATEGORIA") + ")";
        holder.lblDepto.setText(strDepto);

        if(row.AsInteger("MENSAGEM_PENDENTE") == 1){
            holder.icon.setVisibility(View.VISIBLE);
        }else {
            holder.icon.setVisibility(View.GONE);
        }

        // ANDAMENTO may come as "1" or "true", and both turn the status icon blue. Any other value
        // makes it grey.
        if(row.AsString("ANDAMENTO").equals("1") || row.AsString("ANDAMENTO").equals("true")){
            holder.imgStatus.setTintColor(Color.parseColor("#1a97f0"));
        }else{
            holder.imgStatus.setTintColor(Color.parseColor("#AAAAAA"));
        }

        if(!row.IsNull("ARQUIVO_URL")) {
            RequestOptions options = new RequestOptions().centerCrop().override(100, 100);
            glide.load(row.AsString("ARQUIVO_URL"))
                    .thumbnail(glide.load(R.drawable.loading).override(600, 600).centerCrop())
                    .apply(options)
                    .into(holder.img);
        } else {
            // The pending load is cleared before the placeholder is set, so a late image from a
            // recycled row cannot overwrite it.
            glide.clear(holder.img);
            holder.img.setImageResource(R.drawable.ic_user_2);
        }

    }

    @Override
    public int getItemCount() {
        return dt.Count();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView lblNome;
        public TextView lblMensagem;
        public TextView lblDepto;
        public TextView lblConsultor;
        public ImageView img;
        public LinearLayout ll;
        public ImageView icon;
        public ExtendedImageView imgStatus;
        public RatingBar rating;

        public ViewHolder(View itemView) {
            super(itemView);
            lblNome = (TextView) itemView.findViewById(R.id.layLeadsPrincipalItemlblNome);
            lblMensagem = (TextView) itemView.findViewById(R.id.layLeadsPrincipalItemlblMensagem);
            lblDepto = (TextView) itemView.findViewById(R.id.layLeadsPrincipalItemlblDepto);
            lblConsultor = (TextView) itemView.findViewById(R.id.layLeadsPrincipalItemlblConsultor);
            img = (ImageView) itemView.findViewById(R.id.layLeadsPrincipalItemimage);
            ll = (LinearLayout) itemView.findViewById(R.id.layDadosPrincipalItemll);
            icon = (ImageView) itemView.findViewById(R.id.layLeadsPrincipalItemicon);
            imgStatus = (ExtendedImageView) itemView.findViewById(R.id.layLeadsPrincipalItemimgStatus);

            rating = (RatingBar) itemView.findViewById(R.id.rating);
            // Layer 2 of the rating drawable is the filled-star progress layer, and it is tinted
            // yellow once when the holder is created.
            LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.parseColor("#fed029"), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
