package movi.admin.leads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.estoque.actEstoqueDetalhe;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.objetos.ExtendedLayout;
import movi.componentes.objetos.ImageSlider;
import movi.componentes.telas.Conteudo;

/**
 * RecyclerView adapter for the messages of one lead chat, each row of dt being one message. The
 * row's TIPO selects how it is drawn and what a tap does, and ID_USUARIO against IdUsuarioCliente
 * selects which side of the screen it sits on.
 */
public class adpLeadConversa extends RecyclerView.Adapter<adpLeadConversa.ViewHolder> {

    private long IdUsuarioCliente = 0;
    private Aplicacao app;
    public ERPDataTable dt;
    private RequestManager glide;
    public Constantes.RowSelectedListener OnPDFOpen;
    private int unit5;
    private int unit7;

    /**
     * unit5 and unit7 are converted once here, so binding does not repeat the dp-to-pixel
     * conversion for every row.
     */
    public adpLeadConversa(RequestManager glide, ERPDataTable dt, Aplicacao app, long IdUsuarioCliente) {
        this.app = app;
        this.dt = dt;
        this.glide = glide;
        this.IdUsuarioCliente = IdUsuarioCliente;
        unit5 = app.ut.UnitDPtoInt(5);
        unit7 = app.ut.UnitDPtoInt(7);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_lead_conversa_mensagem, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The row is captured as final so the click listeners below act on the message bound at
        // this moment. Because listeners are replaced on every bind, a recycled holder never keeps
        // the previous row.
        final ERPDataTable.ERPDataRow row = this.dt.Rows.get(position);

        holder.llFundo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keyed by the message ID, so repeated taps on the same message are filtered by
                // ValidClick before any screen or viewer opens.
                if (!app.ValidClick(row.AsString("ID"))) {
                    return;
                }

                // TIPO 1 and TIPO 7 both open ARQUIVO_URL as a single-image slider starting at
                // index 0.
                if (row.AsInteger("TIPO") == 1) {
                    ArrayList<String> lst = new ArrayList<>();
                    lst.add(row.AsString("ARQUIVO_URL"));
                    new ImageSlider(app, lst, 0, true).Show();
                }

                if (row.AsInteger("TIPO") == 3) {
                    // OnPDFOpen is public and set from outside. If it was never assigned, tapping
                    // a TIPO 3 message throws a NullPointerException.
                    OnPDFOpen.onRowSelected(row, "");
                }

                // TIPO 4 opens the stock detail by ID_VEICULO, and TIPO 5 opens it by ID_LINK.
                // Both hide that screen's buttons, and app.ctx must be an Activity for the cast to
                // succeed.
                if (row.AsInteger("TIPO") == 4) {
                    Intent i = new Intent(app.ctx, actEstoqueDetalhe.class);
                    i.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                    i.putExtra("ID_VEICULO", row.AsLong("ID_VEICULO"));
                    i.putExtra("OCULTAR_BOTOES", true);
                    ((Activity) app.ctx).startActivityForResult(i, 0);
                }

                if (row.AsInteger("TIPO") == 5) {
                    Intent i = new Intent(app.ctx, actEstoqueDetalhe.class);
                    i.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                    i.putExtra("ID_LINK", row.AsLong("ID_LINK"));
                    i.putExtra("OCULTAR_BOTOES", true);
                    ((Activity) app.ctx).startActivityForResult(i, 0);
                }

                if (row.AsInteger("TIPO") == 6) {
                    new Conteudo(app, row.AsString("TITULO"), row.AsLong("ID_CONTEUDO"), null, null, "", false).Show();
                }

                if (row.AsInteger("TIPO") == 7) {
                    ArrayList<String> lst = new ArrayList<>();
                    lst.add(row.AsString("ARQUIVO_URL"));
                    new ImageSlider(app, lst, 0, true).Show();
                }

            }
        });

        // Messages whose sender differs from IdUsuarioCliente are right-aligned, with a 60dp left
        // margin and delivery status shown. The client's own messages are left-aligned and never
        // show status. Every property set in one branch is also set in the other, so recycled
        // holders never keep a previous row's layout.
        if (row.AsLong("ID_USUARIO") != IdUsuarioCliente) {
            if (row.IsNull("TITULO")) {
                // A row with a TITULO gets a white card in both branches, and the text colours are
                // switched to dark further below to match.
                holder.llFundo.setColorsList("#265147");
            } else {
                holder.llFundo.setColorsList("#FFFFFF");
            }
            holder.imgIcon.setPadding(0, unit5, unit5, 0);
            LinearLayout.LayoutParams slparams = (LinearLayout.LayoutParams) holder.llLinha2.getLayoutParams();
            slparams.gravity = GravityCompat.END;
            holder.llLinha2.setLayoutParams(slparams);

            LinearLayout.LayoutParams slParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            slParams.setMargins(app.ut.UnitDPtoInt(60), 0, app.ut.UnitDPtoInt(10), 0);
            holder.rlPrincipal.setLayoutParams(slParams);
            holder.rlPrincipal.setGravity(GravityCompat.END);

            LinearLayout.LayoutParams lpPRICIPAL = (LinearLayout.LayoutParams) holder.txtMensagem.getLayoutParams();
            if (!row.IsNull("TITULO")) {
                lpPRICIPAL.setMargins(0, 0, 0, 0);
            } else {
                // Without a title, the text is pushed down by 10dp (unit5 * 2) to take the title's
                // place.
                lpPRICIPAL.setMargins(0, unit5 * 2, 0, 0);
            }

            holder.txtMensagem.setLayoutParams(lpPRICIPAL);

            // While PENDENTE is "1" the message is still sending, so a spinner replaces the check
            // icon.
            if (row.AsString("PENDENTE").equals("1")) {
                holder.imgCheck.setVisibility(View.GONE);
                holder.pgr.setVisibility(View.VISIBLE);
            } else {
                holder.imgCheck.setVisibility(View.VISIBLE);
                // A single check means neither receipt nor read time is set. Either date gives a
                // double check, and only DTA_LEITURA tints it blue.
                if (row.IsNull("DTA_RECEBIMENTO") && row.IsNull("DTA_LEITURA")) {
                    holder.imgCheck.setImageResource(R.drawable.ic_check);
                } else {
                    holder.imgCheck.setImageResource(R.drawable.ic_double_check);
                }
                if (!row.IsNull("DTA_LEITURA")) {
                    holder.imgCheck.setTintColor(Color.parseColor("#009EFC"));
                } else {
                    if (!row.IsNull("TITULO")) {
                        holder.imgCheck.setTintColor(Color.parseColor("#000000"));
                    } else {
                        holder.imgCheck.setTintColor(Color.parseColor("#d4d4d4"));
                    }
                }
                holder.pgr.setVisibility(View.GONE);
            }
        } else {
            if (row.IsNull("TITULO")) {
                holder.llFundo.setColorsList("#3c3c3e");
            } else {
                holder.llFundo.setColorsList("#FFFFFF");
            }
            holder.imgIcon.setPadding(unit5, unit5, 0, 0);
            LinearLayout.LayoutParams slparams = (LinearLayout.LayoutParams) holder.llLinha2.getLayoutParams();
            slparams.gravity = GravityCompat.START;
            holder.llLinha2.setLayoutParams(slparams);

            LinearLayout.LayoutParams slParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            slParams.setMargins(app.ut.UnitDPtoInt(10), 0, app.ut.UnitDPtoInt(60), 0);
            holder.rlPrincipal.setLayoutParams(slParams);
            holder.rlPrincipal.setGravity(GravityCompat.START);

            LinearLayout.LayoutParams lpPRICIPAL = (LinearLayout.LayoutParams) holder.txtMensagem.getLayoutParams();

            if (!row.IsNull("TITULO")) {
                lpPRICIPAL.setMargins(0, 0, 0, 0);
            } else {
                lpPRICIPAL.setMargins(0, unit5 * 2, 0, 0);
            }

            holder.txtMensagem.setLayoutParams(lpPRICIPAL);
            holder.imgCheck.setVisibility(View.GONE);
            holder.pgr.setVisibility(View.GONE);
        }

        holder.llFundo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press copies MENSAGEM to the clipboard for every type except TIPO 1, where
                // the text is hidden. Returning false for TIPO 1 leaves the long press unconsumed.
                if (row.AsInteger("TIPO") != 1) {
                    app.ut.ToqueFeedback();
                    app.ut.CopiaAreaTransferencia(row.AsString("MENSAGEM"));
                    return true;
                }

                return false;
            }
        });

        if (row.IsNull("TITULO")) {
            holder.lblTitulo.setVisibility(View.GONE);
            holder.txtMensagem.setTextColor(Color.WHITE);
            holder.txtHora.setTextColor(Color.LTGRAY);
        } else {
            holder.lblTitulo.setVisibility(View.VISIBLE);
            holder.lblTitulo.setText(row.AsString("TITULO"));
            holder.txtMensagem.setTextColor(Color.parseColor("#0E0E0E"));
            holder.txtHora.setTextColor(Color.parseColor("#0E0E0E"));
        }

        // TIPO 1 is an image-only message with no text. TIPO 2 text is bold at size 14, and every
        // other type is normal at size 15.
        if (row.AsInteger("TIPO") == 1) {
            holder.txtMensagem.setVisibility(View.GONE);

        } else {
            if (row.AsInteger("TIPO") == 2) {
                app.FonteBold(holder.txtMensagem, 14);
            } else {
                app.FonteNormal(holder.txtMensagem, 15);
            }
            holder.txtMensagem.setText(row.AsString("MENSAGEM"));
            holder.txtMensagem.setVisibility(View.VISIBLE);
        }

        // These types show ARQUIVO_URL as a preview, resized to 600x384 with a loading drawable as
        // the thumbnail. For other types the pending request is cleared so a recycled holder
        // cannot show an earlier row's image.
        if (row.AsInteger("TIPO") == 1 || row.AsInteger("TIPO") == 4 || row.AsInteger("TIPO") == 5 || row.AsInteger("TIPO") == 6 || row.AsInteger("TIPO") == 7) {
            holder.slImagem.setVisibility(View.VISIBLE);
            RequestOptions options = new RequestOptions().centerCrop().override(600, 384);
            glide.load(row.AsString("ARQUIVO_URL"))
                    .thumbnail(glide.load(R.drawable.loading))
                    .apply(options)
                    .into(holder.imagem);
        } else {
            glide.clear(holder.imagem);
            holder.slImagem.setVisibility(View.GONE);
        }

        // The icon appears only for TIPO 3, the type that opens a PDF on tap.
        if (row.AsInteger("TIPO") == 3) {
            holder.imgIcon.setVisibility(View.VISIBLE);
        } else {
            holder.imgIcon.setVisibility(View.GONE);
        }

        holder.txtHora.setText(row.AsStringFromLocalDate("DTA_MENSAGEM", "dd/MM/yyyy HH:mm", true));

    }

    @Override
    public int getItemCount() {
        return dt.Count();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtMensagem;
        public TextView txtHora;
        public ExtendedLayout llFundo;
        public LinearLayout rlPrincipal;
        public ProgressBar pgr;
        public ExtendedImageView imgCheck;
        public LinearLayout llLinha2;
        public ImageView imagem;
        public TextView lblTitulo;
        public ImageView imgIcon;
        public RelativeLayout slImagem;
        public LinearLayout slContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            txtMensagem = (TextView) itemView.findViewById(R.id.layChatConversaMensagemtxtConteudo);
            txtHora = (TextView) itemView.findViewById(R.id.layChatConversaMensagemdataHora);
            llFundo = (ExtendedLayout) itemView.findViewById(R.id.layChatConversaMensagemllfundo);
            rlPrincipal = (LinearLayout) itemView.findViewById(R.id.layChatConversaMensagemrlPrincipal);
            pgr = (ProgressBar) itemView.findViewById(R.id.layChatConversaMensagemprogress);
            imgCheck = (ExtendedImageView) itemView.findViewById(R.id.layChatConversaMensagempcheck);
            llLinha2 = (LinearLayout) itemView.findViewById(R.id.layChatConversaMensagemllLinha2);
            imagem = (ImageView) itemView.findViewById(R.id.layChatConversaMensagemimagem);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            slImagem = (RelativeLayout) itemView.findViewById(R.id.slImagem);
            lblTitulo = (TextView) itemView.findViewById(R.id.lblTitulo);
            slContainer = (LinearLayout) itemView.findViewById(R.id.slContainer);
        }
    }
}
