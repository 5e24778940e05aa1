/*
 * Drives a dashboard of appointment and workshop-capacity figures plus an overlay list of
 * appointments. AtualizaValores keeps the result it gets, rebuilds dicAgendamentos by sorting each
 * appointment into keyed buckets, and writes counts, percentages and four pie charts into the
 * inflated layout. The tile listeners set in the constructor, and the NC panel listener set in
 * AtualizaValores, pass a bucket key to HandleGraficoTapped, which copies that bucket into a new
 * ListaAgendamentos inside gridOverContent and fades gridOverTop in. ExecutaVoltar, reached from
 * the list's back callback, fades the overlay out and clears it after 500 ms.
 */
package movi.admin.oficina;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Geral.TBuscaListaAgendamentosResultado;
import movi.componentes.Geral.TDadosAgendamento;
import movi.componentes.Utils;
import movi.componentes.classes.PieView;

public class GestaoOficina {

    /**
     * Bucket keys into dicAgendamentos: AGE_COM gets items with OrigemMobile set, AGE_SEM the
     * rest, AGE_TOTAL every item and AGE_NC those whose status is NC.
     */
    private static final String AGE_COM = "AGE_COM";
    private static final String AGE_SEM = "AGE_SEM";
    private static final String AGE_NC = "AGE_NC";
    private static final String AGE_TOTAL = "AGE_TOTAL";
    private Aplicacao app;
    private RelativeLayout gridParent;
    public View content;
    private View parent;
    /**
     * Insertion-ordered map from bucket key to its appointments; it stays empty until
     * AtualizaValores runs, which clears it and refills it with eight lists.
     */
    private LinkedHashMap<String, ArrayList<TDadosAgendamento>> dicAgendamentos = new LinkedHashMap<>();
    /**
     * Last value passed to AtualizaValores and read only inside that method; HandleGraficoTapped
     * declares its own local with the same name.
     */
    private Geral.TBuscaListaAgendamentosResultado resultado;
    /**
     * Overlay container whose visibility ExecutaVoltar checks to decide whether there is anything
     * to close.
     */
    private RelativeLayout gridOverTop;
    /**
     * Holds the ListaAgendamentos view while the overlay is open; ExecutaVoltar empties it after
     * the fade.
     */
    private RelativeLayout gridOverContent;
    /**
     * Most recent list created by HandleGraficoTapped; each tile tap replaces it.
     */
    private ListaAgendamentos listaAge;

    public GestaoOficina(Aplicacao app, RelativeLayout gridParent) {
        this.app = app;
        // gridParent is not used for this panel's own views; it is passed on to each
        // ListaAgendamentos built when a tile is tapped.
        this.gridParent = gridParent;

        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_gestao_oficina, null);

        parent = content.findViewById(R.id.parent);
        // A transparent background lets whatever lies behind content show through this panel.
        parent.setBackgroundColor(Color.TRANSPARENT);

        this.gridOverTop = parent.findViewById(R.id.gridOverTop);
        // Starting hidden makes ExecutaVoltar return at once until a list has been opened.
        this.gridOverTop.setVisibility(View.GONE);

        this.gridOverContent = parent.findViewById(R.id.gridOverContent);


        content.findViewById(R.id.rlTotalAgendamentos).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tile first calls ValidClick with a key and ignores the tap on false; only
                // then is its bucket opened.
                if (!GestaoOficina.this.app.ValidClick("rltotal"))
                    return;

                HandleGraficoTapped(AGE_TOTAL);
            }
        });

        content.findViewById(R.id.llOrigemApp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GestaoOficina.this.app.ValidClick("rlcom"))
                    return;

                HandleGraficoTapped(AGE_COM);
            }
        });

        content.findViewById(R.id.llOrigemDemais).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GestaoOficina.this.app.ValidClick("rlsem"))
                    return;

                HandleGraficoTapped(AGE_SEM);
            }
        });

        // The cadastro and checklist tiles open the buckets that AtualizaValores splits by
        // PossuiApp and ChecklistRealizado.
        content.findViewById(R.id.slCadastroCom).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GestaoOficina.this.app.ValidClick("rlsem"))
                    return;

                HandleGraficoTapped(CADASTRO_SIM);
            }
        });

        content.findViewById(R.id.slCadastroSem).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GestaoOficina.this.app.ValidClick("rlsem"))
                    return;

                HandleGraficoTapped(CADASTRO_NAO);
            }
        });

        content.findViewById(R.id.slChecklistCom).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GestaoOficina.this.app.ValidClick("rlsem"))
                    return;

                HandleGraficoTapped(CHECKLIST_SIM);
            }
        });

        content.findViewById(R.id.slChecklistSem).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GestaoOficina.this.app.ValidClick("rlsem"))
                    return;

                HandleGraficoTapped(CHECKLIST_NAO);
            }
        });
    }

    /**
     * Returns at once when the overlay is hidden; otherwise fades it to alpha 0 over 500 ms and,
     * after a 500 ms sleep on a worker thread, hides it and drops its list views on the main
     * thread.
     */
    public void ExecutaVoltar() {
        if ((this.gridOverTop.getVisibility()) == View.GONE)
            return;

        final Handler handler = new Handler(Looper.getMainLooper());
        // Alpha is left at 0 after closing, and HandleGraficoTapped sets it to 0 again before
        // fading in, so each opening starts from fully transparent.
        this.gridOverTop.animate().alpha(0.0f).setDuration(500);

        // Esconde a lista somente depois que a animação termina
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                SystemClock.sleep(500);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Checks isFinishing on app.ctx cast to Activity; when it is finishing,
                        // the overlay is left as it is.
                        if (((Activity) app.ctx).isFinishing())
                            return;

                        gridOverTop.setVisibility(View.GONE);
                        gridOverContent.removeAllViews();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Opens the overlay list for one bucket. A key that AtualizaValores has not filled yet is
     * treated as an empty bucket.
     */
    private void HandleGraficoTapped(String tipo) {
        ArrayList<TDadosAgendamento> agendamentos = dicAgendamentos.get(tipo);
        app.ut.ToqueFeedback();

        if (agendamentos == null || agendamentos.size() == 0) {
            app.ut.MensagemAviso("Não há registro para ser exibido.");
            return;
        }

        // Copies the bucket into a new array in list order; idx starts at -1 so the pre-increment
        // writes slot 0 first, e.g. a list of 3 fills Agendamentos[0] to [2].
        Geral.TBuscaListaAgendamentosResultado resultado = new TBuscaListaAgendamentosResultado();
        resultado.Agendamentos = new TDadosAgendamento[agendamentos.size()];
        int idx = -1;
        for (TDadosAgendamento item : agendamentos) {
            resultado.Agendamentos[++idx] = item;
        }
        // A new list on every tap, added to gridOverContent below; earlier list views are removed
        // only by ExecutaVoltar.
        this.listaAge = new ListaAgendamentos(app, gridParent, true);
        listaAge.mCallback = new ListaAgendamentos.ListaAgendamentosListner() {

            @Override
            public void onVoltar() {
                // The list's back callback goes through ValidClick with key voltar before the
                // overlay is closed.
                if (!app.ValidClick("voltar"))
                    return;

                ExecutaVoltar();
            }
        };
        gridOverContent.addView(listaAge.content);

        // The list is filled after its view is attached; the overlay then fades from 0 to 1 over
        // 500 ms, the same time ExecutaVoltar waits before hiding it.
        listaAge.AtualizaFiltro(resultado, true);
        this.gridOverTop.setAlpha(0.0f);
        this.gridOverTop.setVisibility(View.VISIBLE);
        this.gridOverTop.animate().alpha(1.0f).setDuration(500);
    }

    /**
     * Rebuilds every bucket from resultado and refreshes all labels and charts; resultado must not
     * be null, and until this runs a tile tap finds no bucket. A null or empty Agendamentos leaves
     * all buckets empty, each share at 0.0 and each complement at 100.0.
     */
    public void AtualizaValores(Geral.TBuscaListaAgendamentosResultado resultado) {
        this.resultado = resultado;

        // Re-adding all eight keys on every call drops the previous result's items and means each
        // get(...).add below finds a list instead of null.
        this.dicAgendamentos.clear();
        this.dicAgendamentos.put(AGE_COM, new ArrayList<TDadosAgendamento>());
        this.dicAgendamentos.put(AGE_SEM, new ArrayList<TDadosAgendamento>());
        this.dicAgendamentos.put(AGE_TOTAL, new ArrayList<TDadosAgendamento>());
        this.dicAgendamentos.put(AGE_NC, new ArrayList<TDadosAgendamento>());

        this.dicAgendamentos.put(CADASTRO_SIM, new ArrayList<TDadosAgendamento>());
        this.dicAgendamentos.put(CADASTRO_NAO, new ArrayList<TDadosAgendamento>());

        this.dicAgendamentos.put(CHECKLIST_SIM, new ArrayList<TDadosAgendamento>());
        this.dicAgendamentos.put(CHECKLIST_NAO, new ArrayList<TDadosAgendamento>());

        if (this.resultado.Agendamentos != null && this.resultado.Agendamentos.length > 0) {
            for (Geral.TDadosAgendamento item : this.resultado.Agendamentos) {
                // Each item lands in exactly one of AGE_COM or AGE_SEM, one of the CADASTRO pair
                // and one of the CHECKLIST pair, and also in AGE_TOTAL, so each pair adds up to
                // the total.
                if (item.OrigemMobile) {
                    this.dicAgendamentos.get(AGE_COM).add(item);
                } else {
                    this.dicAgendamentos.get(AGE_SEM).add(item);
                }

                this.dicAgendamentos.get(AGE_TOTAL).add(item);
                // AGE_NC takes an item only when StatusAgendamento is not empty and equals NC
                // exactly, with case counting; the empty check runs before equals.
                if (!Utils.StringEmpty(item.StatusAgendamento)) {
                    if (item.StatusAgendamento.equals("NC")) {
                        this.dicAgendamentos.get(AGE_NC).add(item);
                    }
                }

                if (item.PossuiApp) {
                    this.dicAgendamentos.get(CADASTRO_SIM).add(item);

                } else {
                    this.dicAgendamentos.get(CADASTRO_NAO).add(item);
                }

                if (item.ChecklistRealizado) {
                    this.dicAgendamentos.get(CHECKLIST_SIM).add(item);

                } else {
                    this.dicAgendamentos.get(CHECKLIST_NAO).add(item);
                }
            }
        }

        // demais equals the AGE_SEM size, computed as total minus mobile-origin count. Example: 10
        // total and 4 mobile give demais 6, PercAppTotal 40.0 and PercDemaisTotal 60.0.
        int demais = this.dicAgendamentos.get(AGE_TOTAL).size() - this.dicAgendamentos.get(AGE_COM).size();
        double PercAppTotal = 0.0;
        // The guard avoids a division by zero; with no items the app share stays 0.0 and the other
        // share shows 100.0.
        if (this.dicAgendamentos.get(AGE_TOTAL).size() > 0) {
            PercAppTotal = (((double) this.dicAgendamentos.get(AGE_COM).size() / (double) this.dicAgendamentos.get(AGE_TOTAL).size()) * 100);
        }
        double PercDemaisTotal = (100 - PercAppTotal);

        TextView lblAgendamentosCom = (TextView) this.content.findViewById(R.id.lblAgendamentosCom);
        TextView lblAgendamentosSem = (TextView) this.content.findViewById(R.id.lblAgendamentosSem);
        TextView lblTotalAgendamentos = (TextView) this.content.findViewById(R.id.lblTotalAgendamentos);

        // String.format without a Locale uses the device default, so grouping and decimal marks
        // follow its settings, e.g. 1234.56 shows as 1,234.6 or 1.234,6.
        lblAgendamentosCom.setText(this.dicAgendamentos.get(AGE_COM).size() + " (" + String.format("%,.1f", PercAppTotal) + "%)");
        lblAgendamentosSem.setText(demais + " (" + String.format("%,.1f", PercDemaisTotal) + "%)");
        lblTotalAgendamentos.setText(this.dicAgendamentos.get(AGE_TOTAL).size() + "");

        PieView myPieView = (PieView) this.content.findViewById(R.id.chartViewAgendamentos);
        // Two slices, mobile-origin count first and the rest second, with the two hex color
        // strings in the same order.
        myPieView.setData(new float[]{this.dicAgendamentos.get(AGE_COM).size(), demais}, new String[]{"#b4e1c3", "#47534b"});

        // cadastroSem is total minus the PossuiApp count, which equals the CADASTRO_NAO size; e.g.
        // 3 of 12 gives 25.0% and 75.0%.
        int cadastroSem = this.dicAgendamentos.get(AGE_TOTAL).size() - this.dicAgendamentos.get(CADASTRO_SIM).size();
        double PercCadastroTotal = 0.0;
        if (this.dicAgendamentos.get(AGE_TOTAL).size() > 0) {
            PercCadastroTotal = (((double) this.dicAgendamentos.get(CADASTRO_SIM).size() / (double) this.dicAgendamentos.get(AGE_TOTAL).size()) * 100);
        }
        double PercCadastroSemTotal = (100 - PercCadastroTotal);

        TextView lblCadastroCom = (TextView) this.content.findViewById(R.id.lblCadastroCom);
        TextView lblCadastroSem = (TextView) this.content.findViewById(R.id.lblCadastroSem);
        TextView lblPercentualCadastro = (TextView) this.content.findViewById(R.id.lblPercentualCadastro);

        lblCadastroCom.setText(this.dicAgendamentos.get(CADASTRO_SIM).size() + " (" + String.format("%,.1f", PercCadastroTotal) + "%)");
        lblCadastroSem.setText(cadastroSem + " (" + String.format("%,.1f", PercCadastroSemTotal) + "%)");
        // This label shows only the registered share, the same number as in lblCadastroCom without
        // the count.
        lblPercentualCadastro.setText(String.format("%,.1f", PercCadastroTotal) + "%");

        PieView CadastroPieView = (PieView) this.content.findViewById(R.id.chartViewCadastroApp);
        CadastroPieView.setData(new float[]{this.dicAgendamentos.get(CADASTRO_SIM).size(), cadastroSem}, new String[]{"#b4e1c3", "#47534b"});


        // Same split on ChecklistRealizado; e.g. 7 done out of 8 gives checklistSem 1, 87.5% and
        // 12.5%.
        int checklistSem = this.dicAgendamentos.get(AGE_TOTAL).size() - this.dicAgendamentos.get(CHECKLIST_SIM).size();
        double PercChecklistTotal = 0.0;
        if (this.dicAgendamentos.get(AGE_TOTAL).size() > 0) {
            PercChecklistTotal = (((double) this.dicAgendamentos.get(CHECKLIST_SIM).size() / (double) this.dicAgendamentos.get(AGE_TOTAL).size()) * 100);
        }
        double PercChecklistSemTotal = (100 - PercChecklistTotal);

        TextView lblChecklistCom = (TextView) this.content.findViewById(R.id.lblChecklistCom);
        TextView lblChecklistSem = (TextView) this.content.findViewById(R.id.lblChecklistSem);
        TextView lblPercentualChecklist = (TextView) this.content.findViewById(R.id.lblPercentualChecklist);

        lblChecklistCom.setText(this.dicAgendamentos.get(CHECKLIST_SIM).size() + " (" + String.format("%,.1f", PercChecklistTotal) + "%)");
        lblChecklistSem.setText(checklistSem + " (" + String.format("%,.1f", PercChecklistSemTotal) + "%)");
        lblPercentualChecklist.setText(String.format("%,.1f", PercChecklistTotal) + "%");

        PieView ChecklistPieView = (PieView) this.content.findViewById(R.id.chartViewChecklist);
        ChecklistPieView.setData(new float[]{this.dicAgendamentos.get(CHECKLIST_SIM).size(), checklistSem}, new String[]{"#b4e1c3", "#47534b"});

        // Dados Capacidade
        double demaisHoras = (resultado.CapacidadeHoras - resultado.HorasAgendadas - resultado.HorasBloqueadas);
        // Occupied hours are scheduled plus blocked, and demaisHoras is what remains of
        // CapacidadeHoras. Example: capacity 80, scheduled 50, blocked 10 give 60 occupied (75.0%)
        // and 20 free (25.0%). With capacity 0 or less the share stays 0.0, and demaisHoras turns
        // negative when occupied hours exceed capacity.
        double PercCapacidadeTotal = 0.0;
        if (resultado.CapacidadeHoras > 0)
            PercCapacidadeTotal = (((double) (resultado.HorasAgendadas + resultado.HorasBloqueadas) / (double) resultado.CapacidadeHoras) * 100);

        double PercCapacidadeSemTotal = (100 - PercCapacidadeTotal);

        TextView lblCapacidadeCom = (TextView) this.content.findViewById(R.id.lblCapacidadeCom);
        TextView lblCapacidadeSem = (TextView) this.content.findViewById(R.id.lblCapacidadeSem);
        TextView lblCapacidadeTotal = (TextView) this.content.findViewById(R.id.lblCapacidadeTotal);
        TextView lblTotalHorasCapacidade = (TextView) this.content.findViewById(R.id.lblTotalHorasCapacidade);

        lblCapacidadeCom.setText(String.format("%,.1f", (resultado.HorasAgendadas + resultado.HorasBloqueadas)) + " (" + String.format("%,.1f", PercCapacidadeTotal) + "%)");
        lblCapacidadeSem.setText(String.format("%,.1f", demaisHoras) + " (" + String.format("%,.1f", PercCapacidadeSemTotal) + "%)");
        lblCapacidadeTotal.setText(String.format("%,.1f", PercCapacidadeTotal) + "%");

        PieView CapacidadePieView = (PieView) this.content.findViewById(R.id.chartViewCapacidade);
        // Both slices are cast to float, and demaisHoras goes to PieView as computed, including
        // when it is negative.
        CapacidadePieView.setData(new float[]{(float) (resultado.HorasAgendadas + resultado.HorasBloqueadas), (float) demaisHoras}, new String[]{"#b4e1c3", "#47534b"});


        // Dados Numéricos
        TextView lblQuantidadeProdutivos = (TextView) this.content.findViewById(R.id.lblQuantidadeProdutivos);
        TextView lblMediaHorasAgendadas = (TextView) this.content.findViewById(R.id.lblMediaHorasAgendadas);
        TextView lblMediaHorasTotais = (TextView) this.content.findViewById(R.id.lblMediaHorasTotais);
        TextView lblNC = (TextView) this.content.findViewById(R.id.lblNC);
        TextView lblHorasAgendadas = (TextView) this.content.findViewById(R.id.lblHorasAgendadas);
        TextView lblHorasBloqueadas = (TextView) this.content.findViewById(R.id.lblHorasBloqueadas);
        TextView lblMediaHorasBloqueadas = (TextView) this.content.findViewById(R.id.lblMediaHorasBloqueadas);
        TextView lblMediaHorasOcupadas = (TextView) this.content.findViewById(R.id.lblMediaHorasOcupadas);
        TextView lblHorasOcupadas = (TextView) this.content.findViewById(R.id.lblHorasOcupadas);
        TextView lblHorasDisponiveis = (TextView) this.content.findViewById(R.id.lblHorasDisponiveis);

        // The NC panel gets its listener here instead of in the constructor, so this code sets
        // none until AtualizaValores first runs; each later call replaces it with an equal one.
        this.content.findViewById(R.id.pnlNC).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GestaoOficina.this.app.ValidClick("rlnc"))
                    return;

                HandleGraficoTapped(AGE_NC);
            }
        });

        // Averages are printed with two decimals and hour totals with one; QuantidadeProdutivos is
        // appended to an empty string as it is.
        lblTotalHorasCapacidade.setText(String.format("%,.1f", resultado.CapacidadeHoras));
        lblQuantidadeProdutivos.setText(resultado.QuantidadeProdutivos + "");
        lblMediaHorasAgendadas.setText(String.format("%,.2f", resultado.MediaHorasAgendadas));
        lblMediaHorasTotais.setText(String.format("%,.2f", resultado.MediaHorasTotal));

        lblNC.setText(this.dicAgendamentos.get(AGE_NC).size() + "");
        lblHorasAgendadas.setText(String.format("%,.1f", resultado.HorasAgendadas));
        lblHorasBloqueadas.setText(String.format("%,.1f", resultado.HorasBloqueadas));
        lblMediaHorasBloqueadas.setText(String.format("%,.2f", resultado.MediaHorasBloqueadas));
        lblMediaHorasOcupadas.setText(String.format("%,.2f", resultado.MediaHorasOcupadas));
        // Occupied hours are summed again here as scheduled plus blocked, the same figure shown in
        // lblCapacidadeCom and the capacity chart.
        lblHorasOcupadas.setText(String.format("%,.1f", (resultado.HorasAgendadas +
                resultado.HorasBloqueadas)));
        lblHorasDisponiveis.setText(String.format("%,.1f", demaisHoras));
    }

    /**
     * Bucket keys for PossuiApp true and false; they are declared after the code that uses them,
     * which is allowed because they are only read inside the constructor and methods.
     */
    private static final String CADASTRO_SIM = "CADASTRO_SIM";
    private static final String CADASTRO_NAO = "CADASTRO_NAO";

    /**
     * Bucket keys for ChecklistRealizado true and false, filled by AtualizaValores and opened by
     * the two checklist tiles.
     */
    private static final String CHECKLIST_SIM = "CHECKLIST_SIM";
    private static final String CHECKLIST_NAO = "CHECKLIST_NAO";
}
