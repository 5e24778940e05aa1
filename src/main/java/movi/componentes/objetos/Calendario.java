/*
 * Builds and shows a month-grid date picker in a popup, either for one day inside a fixed range or
 * for a start and end date. The constructor normalizes both dates to midnight and orders them. It
 * sets the selection and the shown month, wires the buttons, builds the weekday header and then
 * shows the popup. Every navigation or tap changes selIni, selFim or mes and calls
 * AtualizaCalendario, which rebuilds the label, the arrow states and the whole day grid. Dates are
 * compared through Chave, a yyyymmdd integer, so the time of day never matters.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;

/**
 * Calendário em popup, que se mostra sozinho ao ser criado. Com selecionaPeriodo o usuário toca o
 * dia inicial e o final (vêm marcados as duas datas recebidas); sem, escolhe um dia entre
 * dataInicial e dataFinal. Confirmar chama listener.onTouched com as datas no início do dia
 * (ini <= fim; no modo de um dia, ini == fim).
 */
public class Calendario {
    public interface OnDataSelecionadaListener {
        void onTouched(Date dataInicial, Date dataFinal);
    }

    /** Atribuído depois do construtor; só é usado quando o usuário confirma. */
    public OnDataSelecionadaListener listener;

    /**
     * Indexed directly by Calendar.MONTH, which counts from 0 for January.
     */
    private static final String[] MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
            "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
    /**
     * Starts on Sunday, which matches the column offset computed in AtualizaCalendario.
     */
    private static final String[] SEMANA = {"D", "S", "T", "Q", "Q", "S", "S"};

    private final Aplicacao app;
    private final boolean selecionaPeriodo;
    /** Dias que podem ser escolhidos no modo de um dia; nulos no modo período. */
    private final Date limiteIni, limiteFim;
    /**
     * Set once at construction, so a popup left open past midnight keeps the old day marked as
     * today.
     */
    private final Date hoje = InicioDia(new Date());
    /** Fim nulo no modo período = aguardando o toque no dia final. */
    private Date selIni, selFim;
    /** Primeiro dia do mês exibido. */
    private final Calendar mes = Calendar.getInstance();

    private final View content;
    private final TextView lblMes, lblSelecao;
    private final LinearLayout gridDias;
    private final View btnAnterior, btnProximo;
    private final int corPrimaria, corTexto, corIntervalo, corDesabilitado;
    private ExtendedPopupWindow popupWindow;

    public Calendario(Aplicacao app, Date dataInicial, Date dataFinal, boolean selecionaPeriodo) {
        this.app = app;
        this.selecionaPeriodo = selecionaPeriodo;

        // Example: a null dataInicial gives today, and a null dataFinal then gives the same day.
        // Dates of 10/03 and 05/03 are swapped below into 05/03 to 10/03.
        Date ini = dataInicial != null ? InicioDia(dataInicial) : hoje;
        Date fim = dataFinal != null ? InicioDia(dataFinal) : ini;
        if (fim.before(ini)) {
            Date t = ini;
            ini = fim;
            fim = t;
        }
        // In single-day mode the received range becomes the only choosable days, and the selection
        // starts on its first day.
        limiteIni = selecionaPeriodo ? null : ini;
        limiteFim = selecionaPeriodo ? null : fim;
        selIni = ini;
        selFim = selecionaPeriodo ? fim : ini;
        mes.setTime(selIni);
        // mes always points to day 1, so adding months never overflows, as going from 31 January
        // would.
        mes.set(Calendar.DAY_OF_MONTH, 1);

        corPrimaria = ContextCompat.getColor(app.ctx, R.color.colorPrimary);
        corTexto = ContextCompat.getColor(app.ctx, R.color.textoPrimario);
        corIntervalo = ContextCompat.getColor(app.ctx, R.color.calendario_intervalo);
        corDesabilitado = ContextCompat.getColor(app.ctx, R.color.calendario_desabilitado);

        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_calendario, null, false);
        content.setFocusableInTouchMode(true);
        // Focus is required for the key listener to receive Back.
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                // Back closes without calling the listener, the same as Cancel.
                if (event.getAction() == KeyEvent.ACTION_UP) RemoverTela();
                return true;
            }
        });

        lblMes = content.findViewById(R.id.calendarioLblMes);
        lblSelecao = content.findViewById(R.id.calendarioLblSelecao);
        gridDias = content.findViewById(R.id.calendarioDias);
        btnAnterior = content.findViewById(R.id.calendarioBtnAnterior);
        btnProximo = content.findViewById(R.id.calendarioBtnProximo);

        btnAnterior.setOnClickListener(v -> MudaMes(-1));
        btnProximo.setOnClickListener(v -> MudaMes(1));
        content.findViewById(R.id.calendarioFundo).setOnClickListener(v -> {
            if (app.ValidClick("cancelar")) RemoverTela();
        });
        content.findViewById(R.id.calendarioBtnCancelar).setOnClickListener(v -> {
            if (app.ValidClick("cancelar")) RemoverTela();
        });
        content.findViewById(R.id.calendarioBtnConfirmar).setOnClickListener(v -> {
            if (!app.ValidClick("btnok")) return;
            // In period mode, confirming after only the start tap returns a single-day range.
            Date fimSel = selFim != null ? selFim : selIni;
            // The listener runs before the popup closes; if none was set, Confirm only closes it.
            if (listener != null) listener.onTouched(selIni, fimSel);
            RemoverTela();
        });

        // The weekday header is built once; AtualizaCalendario rebuilds only the day grid.
        LinearLayout semana = content.findViewById(R.id.calendarioSemana);
        for (String dia : SEMANA) {
            TextView lbl = new TextView(app.ctx);
            lbl.setText(dia);
            lbl.setGravity(Gravity.CENTER);
            lbl.setTextColor(ContextCompat.getColor(app.ctx, R.color.calendario_semana));
            lbl.setTypeface(Typeface.DEFAULT_BOLD);
            semana.addView(lbl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }

        AtualizaCalendario();
        // The popup appears as soon as the object is constructed; there is no public Show.
        Show();
    }

    private void Show() {
        app.ut.HideSoftKeyBoard();
        inicializacao appInicializacao = (inicializacao) app.ctx.getApplicationContext();

        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content,
                StatusBarColorStack.WhiteTitle, appInicializacao.getStatusColor(),
                false, PopupFadeSpeed.Fade200, "Calendario", null, false);
    }

    private void RemoverTela() {
        if (popupWindow != null) popupWindow.Dismiss();
    }

    /**
     * No modo de um dia não se navega para meses fora de [limiteIni, limiteFim].
     */
    private void MudaMes(int delta) {
        // A clone is used so that mes is left unchanged when the move is refused.
        Calendar novo = (Calendar) mes.clone();
        novo.add(Calendar.MONTH, delta);
        if (!MesPermitido(novo)) return;
        mes.setTime(novo.getTime());
        AtualizaCalendario();
    }

    /**
     * A month is allowed when it overlaps the limits. With limits 15/03 to 10/05, April passes
     * (30/04 >= 15/03 and 01/04 <= 10/05), but June fails because 01/06 is after 10/05.
     */
    private boolean MesPermitido(Calendar primeiroDia) {
        if (selecionaPeriodo) return true;
        Calendar ultimoDia = (Calendar) primeiroDia.clone();
        ultimoDia.add(Calendar.MONTH, 1);
        // Adding a month and stepping back one day gives the true last day for months of 28 to 31
        // days.
        ultimoDia.add(Calendar.DAY_OF_MONTH, -1);
        return Chave(ultimoDia.getTime()) >= Chave(limiteIni) && Chave(primeiroDia.getTime()) <= Chave(limiteFim);
    }

    private void DiaTocado(Date dia) {
        // In period mode the taps alternate. A tap with the period closed starts a new period and
        // clears the end. The next tap closes it, for example 20/03 then 12/03 gives 12/03 to
        // 20/03.
        if (!selecionaPeriodo) {
            selIni = dia;
            selFim = dia;
        } else if (selFim == null) {
            // Segundo toque: fecha o período, trocando as pontas se o dia for anterior ao inicial.
            if (Chave(dia) < Chave(selIni)) {
                selFim = selIni;
                selIni = dia;
            } else {
                selFim = dia;
            }
        } else {
            selIni = dia;
            selFim = null;
        }
        AtualizaCalendario();
    }

    private void AtualizaCalendario() {
        // Every call rebuilds the label, the arrows and the whole grid from the current state.
        lblMes.setText(MESES[mes.get(Calendar.MONTH)] + " " + mes.get(Calendar.YEAR));
        Calendar anterior = (Calendar) mes.clone();
        anterior.add(Calendar.MONTH, -1);
        Calendar proximo = (Calendar) mes.clone();
        proximo.add(Calendar.MONTH, 1);
        // An arrow is dimmed and disabled when the next month would fall outside the limits, which
        // only happens in single-day mode.
        HabilitaSeta(btnAnterior, MesPermitido(anterior));
        HabilitaSeta(btnProximo, MesPermitido(proximo));

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
        if (!selecionaPeriodo) lblSelecao.setText(fmt.format(selIni));
        else if (selFim == null) lblSelecao.setText(fmt.format(selIni) + " a ...  (toque no dia final)");
        else lblSelecao.setText(fmt.format(selIni) + " a " + fmt.format(selFim));

        // The old cells and their listeners are dropped before the new grid is built.
        gridDias.removeAllViews();
        Calendar dia = (Calendar) mes.clone();
        // Coluna do dia 1 (domingo = 0); a grade tem sempre 6 semanas para a altura não variar.
        int deslocamento = dia.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int diasNoMes = dia.getActualMaximum(Calendar.DAY_OF_MONTH);
        int alturaCelula = app.ut.UnitDPtoInt(40), tamCirculo = app.ut.UnitDPtoInt(36);
        // With no end chosen yet, both ends fall on the start day.
        int kIni = Chave(selIni), kFim = selFim != null ? Chave(selFim) : kIni, kHoje = Chave(hoje);
        // Without limits, 0 and MAX_VALUE leave every day enabled.
        int kLimIni = limiteIni != null ? Chave(limiteIni) : 0, kLimFim = limiteFim != null ? Chave(limiteFim) : Integer.MAX_VALUE;
        // Range shading is used only when the period spans more than one day.
        boolean periodo = selecionaPeriodo && kFim != kIni;

        for (int semana = 0; semana < 6; semana++) {
            LinearLayout linha = new LinearLayout(app.ctx);
            linha.setOrientation(LinearLayout.HORIZONTAL);
            gridDias.addView(linha, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, alturaCelula));
            for (int col = 0; col < 7; col++) {
                FrameLayout celula = new FrameLayout(app.ctx);
                linha.addView(celula, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                // Example: with an offset of 5, week 0 column 5 gives day 1. Cells outside the
                // month stay empty but still take their width.
                int numero = semana * 7 + col - deslocamento + 1;
                if (numero < 1 || numero > diasNoMes) continue;

                // This changes only the clone, and it is safe because every day number in the loop
                // exists in this month.
                dia.set(Calendar.DAY_OF_MONTH, numero);
                // Each cell keeps its own midnight Date, which is what a tap passes to DiaTocado.
                final Date data = InicioDia(dia.getTime());
                int k = Chave(data);
                boolean ponta = k == kIni || k == kFim;
                boolean habilitado = k >= kLimIni && k <= kLimFim;

                // The shading also covers both end cells, behind their circles.
                if (periodo && k >= kIni && k <= kFim) celula.setBackgroundColor(corIntervalo);

                TextView lbl = new TextView(app.ctx);
                lbl.setText(String.valueOf(numero));
                lbl.setGravity(Gravity.CENTER);
                lbl.setTextSize(15);
                lbl.setTextColor(habilitado ? corTexto : corDesabilitado);
                // The selection circle takes priority over the today marking when both fall on the
                // same day.
                if (ponta) {
                    GradientDrawable circulo = new GradientDrawable();
                    circulo.setShape(GradientDrawable.OVAL);
                    circulo.setColor(corPrimaria);
                    lbl.setBackground(circulo);
                    lbl.setTextColor(Color.WHITE);
                    lbl.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (k == kHoje) {
                    lbl.setTextColor(habilitado ? corPrimaria : corDesabilitado);
                    lbl.setTypeface(Typeface.DEFAULT_BOLD);
                }
                celula.addView(lbl, new FrameLayout.LayoutParams(tamCirculo, tamCirculo, Gravity.CENTER));
                // Disabled days get no click listener, so they cannot be selected.
                if (habilitado) celula.setOnClickListener(v -> DiaTocado(data));
            }
        }
    }

    private static void HabilitaSeta(View seta, boolean habilitada) {
        seta.setEnabled(habilitada);
        // Disabled arrows are also faded to 25% opacity so they look inactive.
        seta.setAlpha(habilitada ? 1f : 0.25f);
    }

    /** Dia como aaaammdd, para comparar datas sem depender da hora. */
    private static int Chave(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        // Example: 5 March 2024 gives 2024*10000 + 3*100 + 5 = 20240305, so integer order is date
        // order.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private static Date InicioDia(Date data) {
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        // Uses the default time zone, the same one Chave reads, so the two agree on the day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
