/*
 * Builds one dashboard tile of lead counts from a table of rows, and a tap on any count opens the
 * leads behind it. The constructor inflates the layout, wires seven tap targets and ends by
 * calling AtualizaValores. That call rebuilds dicRows from the table, fills the labels and colours
 * the title bar. Each category string is both the name of a list in dicRows and the key passed to
 * app.ValidClick. Handle_Tapped reads that list, so a tap shows the rows from the latest
 * AtualizaValores call. The inflated view is exposed through content for the caller to attach.
 */
package movi.admin.leads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.bdutils.ERPDataTable;

public class PainelLeadsItem {

    /**
     * Inflated with a null root, so it is not attached anywhere until the caller adds it.
     */
    public View content;
    private Aplicacao app;
    private TextView lblTitulo, lblPendente, lblNaoRespondido, lblTotalAndamento, lblAte7, lbl7a30, lblMais30, lblTempoEspera, lblEncerramento;
    private RelativeLayout gridParent;
    private LinearLayout slTitulo;
    private ERPDataTable dt;

    /**
     * Title bar colours picked in AtualizaValores: green when nothing waits, yellow when only
     * leads that have a taker have pending messages, red when any lead has no taker.
     */
    private String corVerde = "#54934f", corAmarela = "#B2B200", corVermelha = "#990000";

    /**
     * Maps each category key to the rows counted under it, in the order of the puts in
     * AtualizaValores. A row can sit in several lists at once: TOTAL, possibly ENCERRAMENTO, at
     * most one of AGUARDANDO or NAO_RESPONDIDO, and exactly one age bucket.
     */
    private LinkedHashMap<String, ArrayList<ERPDataTable.ERPDataRow>> dicRows = new LinkedHashMap<>();

    /**
     * These strings are both the dicRows keys and the click keys given to app.ValidClick, so they
     * must stay distinct or two categories would share one list.
     */
    private String AGUARDANDO = "aguardando", NAO_RESPONDIDO = "naorespondido", TOTAL = "total", ATE_7 = "ate7",
            DE7_30 = "de7a30", MAIS_30 = "mais30", ENCERRAMENTO = "encerramento";


    public PainelLeadsItem(final Aplicacao app, RelativeLayout gridParent, ERPDataTable dt, String titulo) {
        this.app = app;
        this.gridParent = gridParent;

        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_painel_leads_item, null);

        slTitulo = content.findViewById(R.id.slTitulo);

        lblTitulo = content.findViewById(R.id.lblTitulo);
        lblPendente = content.findViewById(R.id.lblPendente);
        lblNaoRespondido = content.findViewById(R.id.lblNaoRespondido);
        lblTotalAndamento = content.findViewById(R.id.lblTotalAndamento);
        lblAte7 = content.findViewById(R.id.lblAte7);
        lbl7a30 = content.findViewById(R.id.lbl7a30);
        lblMais30 = content.findViewById(R.id.lblMais30);
        lblTempoEspera = content.findViewById(R.id.lblTempoEspera);
        lblEncerramento = content.findViewById(R.id.lblEncerramento);

        lblTitulo.setText(titulo);

        // All seven tap targets follow the same pattern: check app.ValidClick with the category
        // key, then open that category's leads.
        content.findViewById(R.id.slaguardando).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick(AGUARDANDO)) return;

                Handle_Tapped(AGUARDANDO);
            }
        });

        content.findViewById(R.id.slnaorespondido).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick(NAO_RESPONDIDO)) return;

                Handle_Tapped(NAO_RESPONDIDO);
            }
        });

        content.findViewById(R.id.sltotal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick(TOTAL)) return;

                Handle_Tapped(TOTAL);
            }
        });

        content.findViewById(R.id.slate7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick(ATE_7)) return;

                Handle_Tapped(ATE_7);
            }
        });

        content.findViewById(R.id.slde7a30).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick(DE7_30)) return;

                Handle_Tapped(DE7_30);
            }
        });

        content.findViewById(R.id.slmais30).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick(MAIS_30)) return;

                Handle_Tapped(MAIS_30);
            }
        });

        content.findViewById(R.id.slencerramento).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick(ENCERRAMENTO)) return;

                Handle_Tapped(ENCERRAMENTO);
            }
        });

        // Runs last so the labels found above already exist; it also fills dicRows, which
        // Handle_Tapped reads without a null check.
        AtualizaValores(dt);
    }

    // pega as IDs e manda para o actLeadsPrincipal para trazer estas mensagens especificas
    private void Handle_Tapped(String category) {
        // An empty category opens nothing; the key is always present because AtualizaValores puts
        // all seven before counting.
        if(dicRows.get(category).size() == 0) return;

        ArrayList<String> listaID = new ArrayList<>();
        for(ERPDataTable.ERPDataRow dr : dicRows.get(category)) {
            listaID.add(dr.AsString("ID"));
        }

        Intent intLeads = new Intent(app.ctx, actLeadsPrincipal.class);
        // The IDs travel as one comma-separated string, e.g. rows with ID 12, 15 and 40 give
        // "12,15,40".
        intLeads.putExtra("FIXO_LISTA_ID", TextUtils.join(",", listaID));

        ((Activity) app.ctx).startActivityForResult(intLeads, 1004);
    }

    /**
     * Counts the rows of dt per category, then refreshes every label and the title colour. It can
     * be called again with a new table, since dicRows and all totals restart from zero each time.
     */
    public void AtualizaValores(ERPDataTable dt) {
        this.dt = dt;

        // One reference time for the whole pass, so every row is aged against the same instant.
        Date dataAtual = app.ut.DataHoraAtual();

        int TotalPendentesResposta = 0;
        int TotalAguardandoResposta = 0;
        int Total7Dias = 0;
        int Total7_30Dias = 0;
        int TotalMais30 = 0;
        int TotalEncerramento = 0;
        double TempoEspera = 0;
        dicRows.clear();

        dicRows.put(AGUARDANDO, new ArrayList<ERPDataTable.ERPDataRow>());
        dicRows.put(NAO_RESPONDIDO, new ArrayList<ERPDataTable.ERPDataRow>());
        dicRows.put(TOTAL, new ArrayList<ERPDataTable.ERPDataRow>());
        dicRows.put(ATE_7, new ArrayList<ERPDataTable.ERPDataRow>());
        dicRows.put(DE7_30, new ArrayList<ERPDataTable.ERPDataRow>());
        dicRows.put(MAIS_30, new ArrayList<ERPDataTable.ERPDataRow>());
        dicRows.put(ENCERRAMENTO, new ArrayList<ERPDataTable.ERPDataRow>());

        // verificar o tempo pendente e quantos nao foram respondidos
        for (ERPDataTable.ERPDataRow dr : this.dt.Rows) {
            // Rows without a start date are left out of every list and every counter.
            if (dr.IsNull("DTA_INICIO")) continue;
            dicRows.get(TOTAL).add(dr);

            if (dr.AsInteger("ENCERRAMENTO_SOLICITADO") == 1) {
                TotalEncerramento += 1;
                dicRows.get(ENCERRAMENTO).add(dr);
            }

            // No taker yet: the row counts as pending, and only these rows feed the longest wait
            // time.
            if (dr.IsNull("ID_USUARIO_TOMADOR")) {
                TotalPendentesResposta = TotalPendentesResposta + 1;
                dicRows.get(AGUARDANDO).add(dr);

                // apenas os pendentes precisam de atenção
                Date data = app.ConverteHoraLocal(dr.AsDateTime("DTA_INICIO"));
                double minutos = app.ut.MinutosEntreDatas(data, dataAtual);
                if (minutos > TempoEspera) {
                    TempoEspera = minutos;
                }
            }

            // Requires a taker, so a row is never in both AGUARDANDO and NAO_RESPONDIDO.
            if (dr.AsInteger("MENSAGEM_PENDENTE") > 0 && !dr.IsNull("ID_USUARIO_TOMADOR")) {
                TotalAguardandoResposta = TotalAguardandoResposta + 1;
                dicRows.get(NAO_RESPONDIDO).add(dr);
            }

            // Age buckets are under 7 days, 7 to 29, and 30 or more. For example, 7 days goes to
            // DE7_30 and 30 to MAIS_30; a negative difference also lands in ATE_7.
            int dias = app.ut.DiasEntreDatas(app.ConverteHoraLocal(dr.AsDateTime("DTA_INICIO")), dataAtual);
            if(dias < 7) {
                Total7Dias += 1;
                dicRows.get(ATE_7).add(dr);
            } else if(dias >= 7 && dias < 30) {
                Total7_30Dias += 1;
                dicRows.get(DE7_30).add(dr);
            } else {
                TotalMais30 += 1;
                dicRows.get(MAIS_30).add(dr);
            }
        }

        lblPendente.setText(TotalPendentesResposta + "");
        lblNaoRespondido.setText(TotalAguardandoResposta + "");
        // Shows the table's full row count, which includes rows skipped above for a null
        // DTA_INICIO.
        lblTotalAndamento.setText(this.dt.Count() + "");
        lblAte7.setText(Total7Dias + "");
        lbl7a30.setText(Total7_30Dias + "");
        lblMais30.setText(TotalMais30 + "");
        lblEncerramento.setText(TotalEncerramento + "");

        // Example: 0 pending and 3 with messages gives yellow; 1 pending gives red whatever the
        // other count is.
        if (TotalPendentesResposta == 0 && TotalAguardandoResposta == 0)
            slTitulo.setBackgroundColor(Color.parseColor(corVerde));
        else if (TotalPendentesResposta == 0 && TotalAguardandoResposta > 0)
            slTitulo.setBackgroundColor(Color.parseColor(corAmarela));
        else
            slTitulo.setBackgroundColor(Color.parseColor(corVermelha));

        // The longest wait is cut to whole minutes before formatting, e.g. 90.8 minutes is shown
        // from the value 90.
        if (TempoEspera > 0)
            lblTempoEspera.setText(app.ut.FormatThousandSeparator(((int) TempoEspera)) + " minutos");
        else
            lblTempoEspera.setText("0 minutos");
    }
}
