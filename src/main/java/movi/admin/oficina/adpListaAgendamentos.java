/*
 * A RecyclerView adapter that shows one appointment card per Geral.TDadosAgendamento in itens. The
 * list passed to the constructor is stored as is, not copied, so changes to it appear on the next
 * bind. Each bind fills texts, fallback labels, icon visibility and a colour strip from the item.
 * Tapping a card opens actDadosAtendimento for that item's Empresa, Revenda and Contato.
 */
package movi.admin.oficina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.oficina.actDadosAtendimento;

public class adpListaAgendamentos extends RecyclerView.Adapter<adpListaAgendamentos.ViewHolder> {

    private Aplicacao app;

    /**
     * This is read directly by position in onBindViewHolder and getItemCount.
     */
    public ArrayList<Geral.TDadosAgendamento> itens;

    public adpListaAgendamentos(Aplicacao app, ArrayList<Geral.TDadosAgendamento> itens) {
        this.app = app;
        this.itens = itens;
    }

    // Expensive
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_lista_agendamentos_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Geral.TDadosAgendamento item = itens.get(position);

        // Holders are recycled, so the background is reset to transparent on every bind.
        holder.parent.setBackgroundColor(Color.TRANSPARENT);

        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored when app.ValidClick rejects it under the "dadosatendimento"
                // key.
                if (!app.ValidClick("dadosatendimento")) return;
                // The intent carries the module ordinal and the item's keys. app.ctx must be an
                // Activity for the cast below, and the result comes back under request code 1004.
                Intent azul = new Intent(app.ctx, actDadosAtendimento.class);
                azul.putExtra("TIPO_MODULO",app.Modulo.ordinal());
                azul.putExtra("EMPRESA",item.Empresa);
                azul.putExtra("REVENDA",item.Revenda);
                azul.putExtra("CONTATO",item.Contato);
                ((Activity)app.ctx).startActivityForResult(azul, 1004);
            }
        });

        String strData = "";
        Date date;
        // The stored text includes seconds, but the card shows minutes only. A time of 14:30:45
        // shows as 14:30, followed by " - " and SituacaoStr.
        date = app.ut.StringToDate(item.DataAgendamento, "dd/MM/yyyy HH:mm:ss");
        strData = app.ut.dateToString(date, "dd/MM/yyyy HH:mm") + " - " + item.SituacaoStr;

        holder.lblDataAgendamento.setText(strData);
        holder.lblNomeConsultor.setText(item.NomeConsultor);

        holder.lblNomeCliente.setText(item.NomeCliente);

        // An empty model, plate or chassis shows a fixed text instead. A non-empty plate goes
        // through FormataPlaca.
        if (Utils.StringEmpty(item.DesModelo))
            holder.lblDesModelo.setText("MODELO NÃO INFORMADO");
        else {
            holder.lblDesModelo.setText(item.DesModelo);
        }

        // Visibility is set in both branches because a recycled holder may still show the previous
        // item's icon.
        if (item.OrigemMobile) holder.imgAgendamentoMobile.setVisibility(View.VISIBLE);
        else holder.imgAgendamentoMobile.setVisibility(View.GONE);

        if (Utils.StringEmpty(item.Placa)) holder.lblPlaca.setText("S/P");
        else holder.lblPlaca.setText(app.ut.FormataPlaca(item.Placa));

        if (Utils.StringEmpty(item.Chassi)) holder.lblChassi.setText("SEM CHASSI");
        else holder.lblChassi.setText(item.Chassi);

        // The registration label and icon always change together: SIM with ic_verified, or NÃO
        // with ic_warning_2.
        if (item.PossuiApp) {
            holder.lblCadastroApp.setText("SIM");
            holder.imgStatusCadastro.setImageResource(R.drawable.ic_verified);
        }
        else {
            holder.lblCadastroApp.setText("NÃO");
            holder.imgStatusCadastro.setImageResource(R.drawable.ic_warning_2);
        }
        if (item.ChecklistRealizado) holder.imgAgendamentoChecklist.setVisibility(View.VISIBLE);
        else holder.imgAgendamentoChecklist.setVisibility(View.GONE);

        // AgendaColor must be a format accepted by Color.parseColor, such as "#RRGGBB". Otherwise
        // the bind throws IllegalArgumentException.
        holder.llAgendaColor.setBackgroundColor(Color.parseColor(item.AgendaColor));

    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    /**
     * The views are looked up once when the holder is inflated, so each bind only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView lblDataAgendamento;
        public TextView lblPlaca;
        public TextView lblChassi;
        public TextView lblDesModelo;
        public TextView lblNomeCliente;
        public TextView lblNomeConsultor;
        public TextView lblCadastroApp;
        public LinearLayout llAgendaColor;
        public ImageView imgAgendamentoMobile;
        public ExtendedImageView imgAgendamentoChecklist;
        public ImageView imgStatusCadastro;
        public LinearLayout parent;

        public ViewHolder(View itemView) {
            super(itemView);
            lblDataAgendamento = (TextView) itemView.findViewById(R.id.layListaAgendamentoItemlblDataAgendamento);
            lblPlaca = (TextView) itemView.findViewById(R.id.layListaAgendamentoItemlblPlaca);
            lblChassi = (TextView) itemView.findViewById(R.id.layListaAgendamentoItemlblChassi);
            lblDesModelo = (TextView) itemView.findViewById(R.id.layListaAgendamentoItemlblDesModelo);
            lblNomeCliente = (TextView) itemView.findViewById(R.id.layListaAgendamentoItemlblNomeCliente);
            lblNomeConsultor = (TextView) itemView.findViewById(R.id.layListaAgendamentoItemlblNomeConsultor);
            lblCadastroApp = (TextView) itemView.findViewById(R.id.layListaAgendamentoItemlblCadastroApp);
            llAgendaColor = (LinearLayout) itemView.findViewById(R.id.llAgendaColor);
            imgAgendamentoMobile = (ImageView) itemView.findViewById(R.id.imgAgendamentoMobile);
            imgAgendamentoChecklist = (ExtendedImageView) itemView.findViewById(R.id.imgAgendamentoChecklist);
            imgStatusCadastro = (ImageView) itemView.findViewById(R.id.imgStatusCadastro);
            parent = (LinearLayout) itemView.findViewById(R.id.parent);
        }
    }

}
