/*
 * Builds one summary row for a chosen service and wires its delete button. The delete handler
 * edits the list held by the application object and writes it back; only then does it call
 * deleteListener with the service's code. This class does not remove its own view.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.inicializacao;

/**
 * One chosen service in the appointment summary: description, the answers given for it and its
 * value (hidden when 0). Removing it takes the service whose CodAuxiliar matches out of the
 * application's selection (inicializacao.getCardapioAgendamento) and then tells deleteListener.
 */
public class CardapioLinha {
    public View content;
    public Constantes.OnBtnOk deleteListener;

    public CardapioLinha(final Aplicacao app, final String codAuxiliar, String descricao, String observacoes, double valor) {
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_cardapio_linha, null);
        ((TextView) content.findViewById(R.id.lblDescricao)).setText(descricao);
        TextView lblObservacoes = content.findViewById(R.id.lblObservacoes);
        lblObservacoes.setText(observacoes);
        lblObservacoes.setVisibility(Utils.StringEmpty(observacoes) ? View.GONE : View.VISIBLE);
        TextView lblValor = content.findViewById(R.id.lblValor);
        lblValor.setText("R$ " + app.ut.FormatCurrency(valor));
        // A zero or negative value hides the price label.
        lblValor.setVisibility(valor > 0 ? View.VISIBLE : View.GONE);

        content.findViewById(R.id.btnExcluir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("excluir" + codAuxiliar)) return;
                inicializacao ini = (inicializacao) app.ctx.getApplicationContext();
                ArrayList<Geral.TSolicitacao> lista = ini.getCardapioAgendamento();
                // Only the first service with this CodAuxiliar is removed; the break also stops
                // the loop right after the list shifts.
                for (int i = 0; i < lista.size(); i++) {
                    if (lista.get(i).CodAuxiliar.equals(codAuxiliar)) {
                        lista.remove(i);
                        break;
                    }
                }
                ini.setCardapioAgendamento(lista);
                // deleteListener is called even when no service matched the code.
                if (deleteListener != null) deleteListener.onSelected(codAuxiliar, "");
            }
        });
    }
}
