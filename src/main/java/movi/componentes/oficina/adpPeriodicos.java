/*
 * The caller's ERPDataTable rows back the adapter directly, and each getView rewrites every field
 * of a possibly recycled row view, including the button listener. The adapter never writes STATUS
 * or LOADING itself: its button only reports the review's km and the target status to listener.
 */
package movi.componentes.oficina;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdutils.ERPDataTable;

/**
 * Rows of the periodic reviews (Aplicacao.CalculaPeriodicosDMS): km, months, description, price
 * and status (R done, P overdue, F ahead). A row whose LOADING is "S" shows a spinner while its
 * change is sent. Without swipe, a user who may edit the vehicle record marks a review done
 * (listener with "R") or undoes it ("P") with the row's button.
 */
public class adpPeriodicos extends ArrayAdapter<ERPDataTable.ERPDataRow> {
    /**
     * Called with the row's km as the id and the new status, "R" or "P".
     */
    public Constantes.DataRefreshedListener listener;
    private final Aplicacao app;
    /**
     * When true the row button never shows.
     */
    private final boolean swipeEnabled;

    public adpPeriodicos(ERPDataTable dt, Aplicacao app, boolean swipeEnabled) {
        super(app.ctx, 0, dt.Rows);
        this.app = app;
        this.swipeEnabled = swipeEnabled;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.lay_periodicos_item, parent, false);
        final ERPDataTable.ERPDataRow row = getItem(position);
        String status = row.AsString("STATUS");

        ((TextView) v.findViewById(R.id.lblKm)).setText(app.ut.FormatThousandSeparator(row.AsLong("KILOMETRAGEM")) + " km");
        ((TextView) v.findViewById(R.id.lblTempo)).setText(row.AsInteger("MESES") + " meses");
        ((TextView) v.findViewById(R.id.lblDescricao)).setText(row.AsString("DESCRICAO"));
        ((TextView) v.findViewById(R.id.lblPreco)).setText(row.AsFloat("PRECO") > 0 ? "R$ " + app.ut.FormatCurrency(row.AsFloat("PRECO")) : "");
        TextView lblStatus = v.findViewById(R.id.lblStatus);
        lblStatus.setText(row.AsString("DES_STATUS"));
        // Green for R, red for P and grey for any other status.
        lblStatus.setTextColor(Color.parseColor(status.equals("R") ? "#2E7D32" : status.equals("P") ? "#C62828" : "#616161"));

        boolean carregando = row.AsString("LOADING").equals("S");
        v.findViewById(R.id.progressLinha).setVisibility(carregando ? View.VISIBLE : View.GONE);

        TextView btnAcao = v.findViewById(R.id.btnAcao);
        // The button shows only without swipe, while the row is not sending, and when the user has
        // the record-edit permission.
        boolean podeEditar = !swipeEnabled && !carregando && app.PermissaoFuncao(Geral.TDicFuncao.FuncaoEditarFichaSeguimento, false);
        btnAcao.setVisibility(podeEditar ? View.VISIBLE : View.GONE);
        // A done review ("R") offers Desfazer and sends "P"; "P", "F" or any other status offers
        // Realizada and sends "R".
        final String novoStatus = status.equals("R") ? "P" : "R";
        btnAcao.setText(novoStatus.equals("R") ? "Realizada" : "Desfazer");
        btnAcao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ValidClick key includes the km, so each review row has its own key.
                if (!app.ValidClick("periodico" + row.AsInteger("KILOMETRAGEM"))) return;
                if (listener != null) listener.onDataRefreshed(row.AsInteger("KILOMETRAGEM"), novoStatus);
            }
        });
        return v;
    }
}
