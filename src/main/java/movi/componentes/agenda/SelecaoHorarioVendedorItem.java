package movi.componentes.agenda;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Utils;

/**
 * Tile of one free slot in SelecaoHorarioVendedor: the start time as HH:mm and, when present, the
 * courtesy-ride and expected-completion captions. The caller sets the tag and the click on content.
 */
public class SelecaoHorarioVendedorItem {
    public View content;

    public SelecaoHorarioVendedorItem(Aplicacao app, String horaIni, String horaCaronaCaption, String dataHoraPrevistaCaption) {
        // The tile is inflated without a parent, so the root's layout_ parameters take effect only
        // once the caller adds content to a container.
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_selecao_horario_vendedor_item, null);
        TextView lblHoraIni = content.findViewById(R.id.lblHoraIni);
        TextView lblHoraCarona = content.findViewById(R.id.lblHoraCarona);
        TextView lblDataHoraPrevista = content.findViewById(R.id.lblDataHoraPrevista);

        // "14:30:00" is shown as "14:30"; shorter texts are shown as they come.
        String hora = horaIni == null ? "" : horaIni;
        lblHoraIni.setText(hora.length() > 5 ? hora.substring(0, 5) : hora);
        MostraLegenda(lblHoraCarona, horaCaronaCaption);
        MostraLegenda(lblDataHoraPrevista, dataHoraPrevistaCaption);
    }

    /** Empty captions are hidden so the tile keeps only the time. */
    private static void MostraLegenda(TextView lbl, String texto) {
        if (Utils.StringEmpty(texto)) {
            lbl.setVisibility(View.GONE);
        } else {
            lbl.setText(texto);
            lbl.setVisibility(View.VISIBLE);
        }
    }
}
