/*
 * Builds a service-order history list for a vehicle or a customer and starts loading it on a
 * background thread as soon as it is constructed. The thread asks for the vehicles with
 * BuscaVeiculosDMS and, when that succeeds, passes the returned grouped data to BuscaDadosFinaliza
 * to fill a vehicles table and an orders table. Back on the main thread it hides the progress
 * overlay. It then either shows the error together with the empty label, or hands the orders to
 * MostraOrdens, which filters them by situation and inflates one card per order.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import componentes.R;

import java.util.ArrayList;
import java.util.List;

import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;

/**
 * The service-history page: the service orders of a vehicle (chassi) or of every vehicle of a
 * customer (idClienteDMS, chassi ""), newest first; it loads itself when built. tipoSituacaoOs 1
 * keeps the open orders, 2 the closed ones (situação "9"), any other value all; mostrarVeiculo
 * names each order's vehicle, for a history that spans several.
 */
public class FichaSeguimentoHistorico {
    public View content;

    private final Aplicacao app;
    private final int tipoSituacaoOs;
    private final boolean mostrarVeiculo;
    private final View progress, semRegistros;
    private final LinearLayout slHistorico;

    public FichaSeguimentoHistorico(Aplicacao app, final String chassi, final long idClienteDMS, int tipoSituacaoOs, boolean mostrarVeiculo) {
        this.app = app;
        this.tipoSituacaoOs = tipoSituacaoOs;
        this.mostrarVeiculo = mostrarVeiculo;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_ficha_seguimento_historico, null);
        // The overlay is left as the layout sets it until the result arrives, and is then hidden.
        progress = content.findViewById(R.id.layProgressOverlay);
        semRegistros = content.findViewById(R.id.semRegistros);
        semRegistros.setVisibility(View.GONE);
        slHistorico = content.findViewById(R.id.slHistorico);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both tables are filled on this thread and are read on the main thread only after
                // the post below; only dtOrdens is displayed.
                final ERPDataTable dtVeiculos = new ERPDataTable(FichaSeguimentoHistorico.this.app.ctx, FichaSeguimentoHistorico.this.app.Modulo);
                final ERPDataTable dtOrdens = new ERPDataTable(FichaSeguimentoHistorico.this.app.ctx, FichaSeguimentoHistorico.this.app.Modulo);
                Geral.TBuscaVeiculosDMSResultado res = FichaSeguimentoHistorico.this.app.BuscaVeiculosDMS(idClienteDMS, dtVeiculos, true, chassi, "", false);
                // erro is null on success; otherwise it holds the search's own message or, when
                // filling the tables fails, the app's last error message.
                final String erro = res.Erro ? res.MensagemErro
                        : FichaSeguimentoHistorico.this.app.BuscaDadosFinaliza(res.DataTable.GrupoCampos, new ERPDataTable[]{dtVeiculos, dtOrdens}, res.DataTable.ListaDados)
                        ? null : FichaSeguimentoHistorico.this.app.getMensagemErro();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, the views are left untouched.
                        if (FichaSeguimentoHistorico.this.app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        if (erro != null) {
                            FichaSeguimentoHistorico.this.app.ut.MensagemAviso(erro);
                            semRegistros.setVisibility(View.VISIBLE);
                            return;
                        }
                        MostraOrdens(dtOrdens);
                    }
                });
            }
        }).start();
    }

    private void MostraOrdens(ERPDataTable dt) {
        List<ERPDataTable.ERPDataRow> ordens = new ArrayList<>();
        for (ERPDataTable.ERPDataRow row : dt.Rows) {
            boolean encerrada = "9".equals(row.AsString("SITUACAO_OS"));
            // For example, with tipoSituacaoOs 1 an order whose SITUACAO_OS is "9" is skipped,
            // with 2 only such orders are kept, and any other value skips nothing.
            if ((tipoSituacaoOs == 1 && encerrada) || (tipoSituacaoOs == 2 && !encerrada)) continue;
            ordens.add(row);
        }
        // Earlier cards are cleared, so a repeated call replaces the list instead of adding to it.
        slHistorico.removeAllViews();
        semRegistros.setVisibility(ordens.isEmpty() ? View.VISIBLE : View.GONE);
        for (ERPDataTable.ERPDataRow row : ordens) {
            // Inflated against slHistorico without attaching, so the item gets that parent's
            // layout params; it is added at the end of the loop.
            View item = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_ficha_seguimento_historico_item, slHistorico, false);
            boolean encerrada = "9".equals(row.AsString("SITUACAO_OS"));
            ((TextView) item.findViewById(R.id.lblTitulo)).setText("OS " + row.AsLong("NRO_OS") + " · " + row.AsString("DES_TIPO_OS"));
            TextView lblSituacao = item.findViewById(R.id.lblSituacao);
            lblSituacao.setText(row.AsString("DES_SITUACAO_OS"));
            // Closed orders use the ok color; all others use the open color.
            lblSituacao.setTextColor(ContextCompat.getColor(app.ctx, encerrada ? R.color.oficina_ok : R.color.ficha_aberta));
            String datas = "Aberta em " + app.ut.dateToString(row.AsDateTime("DTA_EMISSAO"), "dd/MM/yyyy");
            // The closing date is added only when the row has one.
            if (row.AsDateTime("DTA_ENCERRAMENTO") != null)
                datas += " · encerrada em " + app.ut.dateToString(row.AsDateTime("DTA_ENCERRAMENTO"), "dd/MM/yyyy");
            ((TextView) item.findViewById(R.id.lblData)).setText(datas);
            TextView lblVeiculo = item.findViewById(R.id.lblVeiculo);
            // The vehicle text is filled in even when the label is hidden.
            lblVeiculo.setVisibility(mostrarVeiculo ? View.VISIBLE : View.GONE);
            lblVeiculo.setText(row.AsString("DES_MODELO") + " · " + app.ut.FormataPlaca(row.AsString("PLACA")));
            // Without a store name, the fallback is built from the company and dealer numbers, so
            // 1 and 2 give "Loja 1.2"; a consultant name is appended after a dot.
            String loja = Utils.StringEmpty(row.AsString("NOME_EMPRESA")) ? "Loja " + row.AsInteger("EMPRESA") + "." + row.AsInteger("REVENDA") : row.AsString("NOME_EMPRESA");
            if (!Utils.StringEmpty(row.AsString("NOME_CONSULTOR"))) loja += " · " + row.AsString("NOME_CONSULTOR");
            ((TextView) item.findViewById(R.id.lblLoja)).setText(loja);
            // Each line of SERVICOS becomes a bullet, so "Oil\nFilter" gives "• Oil\n• Filter"; an
            // empty value gives no text.
            String servicos = Utils.StringEmpty(row.AsString("SERVICOS")) ? "" : "• " + row.AsString("SERVICOS").replace("\n", "\n• ");
            ((TextView) item.findViewById(R.id.lblServicos)).setText(servicos);
            ((TextView) item.findViewById(R.id.lblKm)).setText(app.ut.FormatThousandSeparator(row.AsLong("KM")) + " km");
            ((TextView) item.findViewById(R.id.lblValor)).setText("R$ " + Utils.FormatCurrency(row.AsFloat("VALOR_TOTAL")));
            slHistorico.addView(item);
        }
    }
}
