/*
 * A RecyclerView adapter that shows the rows of an ERPDataTable as service order cards, reading
 * each field by column name. Each card has two click targets. The card body opens
 * actDadosAtendimento for the row's EMPRESA, REVENDA and CONTATO. The status panel opens
 * IncluiProvidencia, and when a providência is created it fires OnUpdate so the owner can reload.
 * The status panel's gradient depends on SITUACAO_OS. Four service-type labels are shown at full
 * or dimmed opacity depending on whether the matching count column is positive.
 */
package movi.admin.oficina;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.ExtendedLayout;
import movi.componentes.oficina.IncluiProvidencia;
import movi.componentes.oficina.actDadosAtendimento;

public class adpListaOrdemServico extends RecyclerView.Adapter<adpListaOrdemServico.ViewHolder> {

    private Aplicacao app;
    /**
     * The row count and each bind read this table directly.
     */
    public ERPDataTable dt;
    /**
     * This is optional. It is checked for null before it is called after a providência is created.
     */
    public Constantes.OnBtnOk OnUpdate;

    public adpListaOrdemServico(ERPDataTable dados, Aplicacao papp) {
        dt = dados;
        app = papp;
    }

    // Expensive
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_lista_ordem_servico_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The click listeners below capture this row, so they act on the row that was bound, not
        // on a position looked up later.
        final ERPDataTable.ERPDataRow row = dt.Rows.get(position);

        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("dadosatendimento")) return;
                Intent azul = new Intent(app.ctx, actDadosAtendimento.class);
                azul.putExtra("TIPO_MODULO",app.Modulo.ordinal());
                // EMPRESA and REVENDA are sent as ints and CONTATO as a long. These are the same
                // extras that adpListaAgendamentos sends.
                azul.putExtra("EMPRESA",row.AsInteger("EMPRESA"));
                azul.putExtra("REVENDA",row.AsInteger("REVENDA"));
                azul.putExtra("CONTATO",row.AsLong("CONTATO"));
                ((Activity)app.ctx).startActivityForResult(azul, 1004);
            }
        });

        holder.panelStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses a separate ValidClick key from the card body's key.
                if (!app.ValidClick("providencia")) return;
                // The providência is created for this row's EMPRESA, REVENDA and CONTATO. Show
                // opens it, and OnProvidenciaCriada runs only if one is actually created.
                IncluiProvidencia criaProvidencia = new IncluiProvidencia(app, ",O,", row.AsInteger("EMPRESA"), row.AsInteger("REVENDA"), row.AsLong("CONTATO"));
                criaProvidencia.OnProvidenciaCriada = new Constantes.DataSelectedObject() {
                    @Override
                    public void onSelected(Object sender, String retorno) {
                        // The owner gets empty sender and retorno values. Only the fact that the
                        // callback ran matters.
                        if (OnUpdate != null) OnUpdate.onSelected("","");
                    }
                };
                criaProvidencia.Show();
            }
        });


        holder.lblChassi.setText(row.AsString("CHASSI"));
        // Uses a two-digit year with hours and minutes, for example 14:05 as the time part.
        holder.lblDataAbertura.setText(app.ut.dateToString(row.AsDateTime("DTA_EMISSAO"), "dd/MM/yy HH:mm"));
        holder.lblDesModelo.setText(row.AsString("DES_MODELO"));
        // The two values are joined with a dot, so EMPRESA 1 and REVENDA 3 show as "1.3".
        holder.lblEmpresaRevenda.setText(row.AsString("EMPRESA") + "." + row.AsString("REVENDA"));
        holder.lblNomeCliente.setText(row.AsString("NOME_CLIENTE"));
        holder.lblNomeDepartamento.setText(row.AsString("NOME_DEPARTAMENTO"));
        holder.lblNomeVendedor.setText(row.AsString("NOME_VENDEDOR"));
        holder.lblNroOs.setText(row.AsString("NRO_OS"));

        holder.lblStatusProvidencia.setText(row.AsString("STATUS_PROVIDENCIA"));


        // An empty plate shows "Não informada". Any other plate is formatted by FormataPlaca.
        if (Utils.StringEmpty(row.AsString("PLACA")))
            holder.lblPlaca.setText("Não informada");
        else {
            holder.lblPlaca.setText(app.ut.FormataPlaca(row.AsString("PLACA")));
        }
        // TOTAL_LIQUIDO is read as a float, formatted by FormatCurrency and prefixed with "R$ ".
        holder.lblTotalLiquido.setText("R$ " + Utils.FormatCurrency(row.AsFloat("TOTAL_LIQUIDO")));



        // Cor do painel de status conforme a situação da OS
        if (row.AsInteger("SITUACAO_OS") == 9) holder.panelStatus.setColorsList("#000000,#4c4c4c");
        else if (row.AsInteger("SITUACAO_OS") == 7) holder.panelStatus.setColorsList("#610a19,#9c1028");
        else holder.panelStatus.setColorsList("#264192,#2958c0");

        // Each label gets its alpha set in both branches because holders are recycled. For
        // example, SERVICO_GARANTIA 2 gives the G label alpha 1.0, and 0 gives 0.3.
        if (row.AsInteger("SERVICO_EXTERNO") > 0) holder.lblTipoServicoE.setAlpha(1.0f);
        else holder.lblTipoServicoE.setAlpha(0.3f);

        if (row.AsInteger("SERVICO_INTERNO") > 0) holder.lblTipoServicoI.setAlpha(1.0f);
        else holder.lblTipoServicoI.setAlpha(0.3f);

        if (row.AsInteger("SERVICO_GARANTIA") > 0) holder.lblTipoServicoG.setAlpha(1.0f);
        else holder.lblTipoServicoG.setAlpha(0.3f);

        if (row.AsInteger("SERVICO_REVISAO") > 0) holder.lblTipoServicoR.setAlpha(1.0f);
        else holder.lblTipoServicoR.setAlpha(0.3f);



    }

    @Override
    public int getItemCount() {
        // The count comes from the table itself, so it matches dt.Rows as read in
        // onBindViewHolder.
        return dt.Count();
    }

    /**
     * The holder looks up every card view once when it is inflated, including the parent click
     * target and the ExtendedLayout status panel.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView lblNroOs;
        public TextView lblDataAbertura;
        public TextView lblEmpresaRevenda;
        public TextView lblNomeCliente;
        public TextView lblNomeVendedor;
        public TextView lblChassi;
        public TextView lblPlaca;
        public TextView lblDesModelo;
        public TextView lblNomeDepartamento;
        public TextView lblTotalLiquido;
        public ExtendedLayout panelStatus;
        public TextView lblTipoServicoE;
        public TextView lblTipoServicoI;
        public TextView lblTipoServicoG;
        public TextView lblTipoServicoR;
        public TextView lblStatusProvidencia;
        public LinearLayout panelDetalhe;
        public View parent;

        public ViewHolder(View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            lblNomeCliente = (TextView) itemView.findViewById(R.id.lblNomeCliente);
            lblNomeVendedor = (TextView) itemView.findViewById(R.id.lblNomeVendedor);
            lblEmpresaRevenda = (TextView) itemView.findViewById(R.id.lblEmpresaRevenda);
            lblNroOs = (TextView) itemView.findViewById(R.id.lblNroOs);
            lblDataAbertura = (TextView) itemView.findViewById(R.id.lblDataAbertura);
            lblChassi = (TextView) itemView.findViewById(R.id.lblChassi);
            lblPlaca = (TextView) itemView.findViewById(R.id.lblPlaca);
            lblDesModelo = (TextView) itemView.findViewById(R.id.lblDesModelo);
            lblNomeDepartamento = (TextView) itemView.findViewById(R.id.lblNomeDepartamento);
            lblTotalLiquido = (TextView) itemView.findViewById(R.id.lblTotalLiquido);
            panelStatus = (ExtendedLayout) itemView.findViewById(R.id.panelStatus);
            lblTipoServicoE = (TextView) itemView.findViewById(R.id.lblTipoServicoE);
            lblTipoServicoI = (TextView) itemView.findViewById(R.id.lblTipoServicoI);
            lblTipoServicoG = (TextView) itemView.findViewById(R.id.lblTipoServicoG);
            lblTipoServicoR = (TextView) itemView.findViewById(R.id.lblTipoServicoR);
            lblStatusProvidencia = (TextView) itemView.findViewById(R.id.lblStatusProvidencia);
            panelDetalhe = (LinearLayout) itemView.findViewById(R.id.panelDetalhe);
        }
    }

}
