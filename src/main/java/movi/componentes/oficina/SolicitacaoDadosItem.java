/*
 * Renders one request item row from an ERPDataTable row and picks icons and colours from its
 * columns. It can optionally report taps on the row back to the caller through listener, passing
 * the same row it was built from.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.bdutils.ERPDataTable;

public class SolicitacaoDadosItem {
    /**
     * Used only when the item was built with HabilitaSelecao, and the caller must set it before
     * the first tap.
     */
    public Constantes.RowSelectedListener listener;

    private Aplicacao app;
    private ERPDataTable.ERPDataRow row;

    public View content;

    public SolicitacaoDadosItem(Aplicacao app, ERPDataTable.ERPDataRow row, boolean HabilitaSelecao) {
        this.app = app;
        this.row = row;

        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_solicitacao_dados_item, null);

        // Without HabilitaSelecao no click handler is attached, so the row ignores taps.
        if (HabilitaSelecao) {
            content.findViewById(R.id.slItem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!SolicitacaoDadosItem.this.app.ValidClick("slitem"))
                        return;
                    listener.onRowSelected(SolicitacaoDadosItem.this.row, "");
                }
            });
        }

        ImageView imgIcon = content.findViewById(R.id.imgIcon);
        ImageView imgKit = content.findViewById(R.id.imgKit);
        TextView lblCodigo = content.findViewById(R.id.lblCodigo);
        TextView lblQuantidade = content.findViewById(R.id.lblQuantidade);
        TextView lblValorUni = content.findViewById(R.id.lblValorUni);
        TextView lblValorDesconto = content.findViewById(R.id.lblValorDesconto);
        TextView lblValorTotal = content.findViewById(R.id.lblValorTotal);

        // TIPO "P" gets the ic_pneu drawable. Every other value, including an empty one, gets
        // ic_mecanico_2.
        if (this.row.AsString("TIPO").equals("P"))
            imgIcon.setImageResource(R.drawable.ic_pneu);
        else
            imgIcon.setImageResource(R.drawable.ic_mecanico_2);

        // The kit marker appears only for a positive KIT value. Zero or negative hides it.
        if(this.row.AsInteger("KIT") > 0)
            imgKit.setVisibility(View.VISIBLE);
        else
            imgKit.setVisibility(View.GONE);

        lblCodigo.setText(this.row.AsString("CODIGO_PUBLICO") + " - " + this.row.AsString("DESCRICAO"));
        lblQuantidade.setText(app.ut.FormatCurrency(this.row.AsFloat("QUANTIDADE")));
        lblValorUni.setText(app.ut.FormatCurrency(this.row.AsFloat("VAL_UNITARIO")));

        String val = app.ut.FormatCurrency(this.row.AsFloat("VAL_DESCONTO"));

        // A positive PER_DESCONTO appends the rounded percentage and turns the text red, so a 10
        // percent discount reads as the formatted amount followed by "/10%". Otherwise only the
        // amount is shown, in black.
        if (this.row.AsFloat("PER_DESCONTO") > 0.0) {
            val += "/" + app.ut.RoundUpValueIntStr(this.row.AsFloat("PER_DESCONTO")) + "%";
            lblValorDesconto.setTextColor(Color.RED);
        } else {
            lblValorDesconto.setTextColor(Color.BLACK);
        }
        lblValorDesconto.setText(val);
        lblValorTotal.setText(app.ut.FormatCurrency(this.row.AsFloat("VAL_TOTAL")));
    }
}
