/*
 * Inflates one scheduled-service row and fills its labels from the constructor arguments. The row
 * has no listeners and exposes only its view.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;

public class ServicoAgendadoItem {
    public View content;

    public ServicoAgendadoItem(Aplicacao app, String DataHoraInicio, String DataHoraFim, String Tipo, String StrSituacao, String CodAuxiliar, String Descricao, double Tempo) {
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_servico_agendado_item, null);
        LinearLayout gridParent = content.findViewById(R.id.gridParent);
        TextView lblHorario = content.findViewById(R.id.lblHorario);
        TextView lblCodigoDescricao = content.findViewById(R.id.lblCodigoDescricao);
        TextView lblSituacao = content.findViewById(R.id.lblSituacao);
        TextView lblTempo = content.findViewById(R.id.lblTempo);

        gridParent.setBackground(null);
        // Shows the first 16 characters of the start text and characters 11 to 15 of the end text.
        // Both strings therefore need at least 16 characters, or substring throws.
        lblHorario.setText(DataHoraInicio.substring(0, 16) + " - " + DataHoraFim.substring(11, 16));
        lblCodigoDescricao.setText(Descricao + " - " + CodAuxiliar);
        lblSituacao.setText(Tipo + ": " + StrSituacao);
        // Tempo is passed through FormatCurrency, the same formatter the other rows use for money
        // values.
        lblTempo.setText("Tempo " + app.ut.FormatCurrency(Double.valueOf(Tempo)));
    }
}
