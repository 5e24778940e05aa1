/*
 * Shows a full-screen grid of the ERPDataTable and column list held by the application object, and
 * reports the user's choice back to the caller by broadcast. onCreate reads the extras and wires
 * the title bar and the confirm button. It then either builds the filter choices, whose first
 * check builds the grid, or builds the grid at once. Each filter change clears and refilters the
 * shared table, then rebuilds the grid with MontaGrid, which attaches the row-touch handler. The
 * table object comes from the application, so filters applied here stay on it after this screen
 * closes.
 */
package movi.componentes.objetos;

import androidx.core.content.ContextCompat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.DataTableFilterParameter;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.inicializacao;

/**
 * Full-screen cxGrid over the table and columns the caller left in inicializacao. Extras:
 * TIPO_MODULO, TITULO, BROADCAST_NAME, NOME_DEFAULT (saved grid settings), PARAMETROS_FILTRO
 * (Geral.TBuscaDados JSON whose FiltroParametros are choices: NomeParametro the label, ValorStr
 * the value of COLUNA_FILTRO, "" for all) and ROW_SELECT. With ROW_SELECT a tapped row goes to
 * the caller by the broadcast BROADCAST_NAME with the row's RowValues in "VALUES"; without it the
 * Continuar button sends that broadcast with no row. The broadcast "actGridFormFinish" closes it.
 */
public class cxGridForm extends ExtendedActivity {

    private Aplicacao app;
    private ERPDataTable dt;
    private ArrayList<Geral.TColunaGrid> colunas;
    private RelativeLayout gridContent;
    /**
     * colunaFiltro is the column that each filter choice's value is compared with for equality;
     * when it is empty, no choices are built.
     */
    private String broadcastName, nomeDefault, colunaFiltro;
    private boolean rowSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_cxgrid_form);

        // Registered before the active-app check, as onDestroy always unregisters it.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "actGridFormFinish"), ContextCompat.RECEIVER_NOT_EXPORTED);

        inicializacao appState = (inicializacao) getApplicationContext();
        dt = appState.getDataTable();
        colunas = appState.getColunasGrid();
        // Closes at once when the app is not active or the caller left no table or columns; app,
        // the extras and the views are then never set up.
        if (!appState.getAppAtivo() || dt == null || colunas == null) {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle is replaced by an empty one, so every getter below falls back to
        // its default.
        if (extras == null) extras = new Bundle();
        // TIPO_MODULO is an ordinal into TModuloApp and defaults to the ordinal of the Geral
        // module.
        app = new Aplicacao(this, Geral.TModuloApp.values()[extras.getInt("TIPO_MODULO", Geral.TModuloApp.Geral.ordinal())]);
        broadcastName = extras.getString("BROADCAST_NAME", "");
        nomeDefault = extras.getString("NOME_DEFAULT", "");
        colunaFiltro = extras.getString("COLUNA_FILTRO", "");
        rowSelect = extras.getBoolean("ROW_SELECT", false);

        PanelTopo panelTopo = new PanelTopo(this, extras.getString("TITULO", ""), app);
        panelTopo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String output) {
                finish();
            }
        };

        gridContent = findViewById(R.id.gridContent);

        View btnConfirmar = findViewById(R.id.layCxGridFormbtnConfirmar);
        // In row-select mode the choice is sent by tapping a row, so the confirm button is hidden.
        btnConfirmar.setVisibility(rowSelect ? View.GONE : View.VISIBLE);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast is sent only when ValidClick accepts the click keyed
                // "btnconfirmar".
                if (!app.ValidClick("btnconfirmar")) return;
                // The broadcast has no extras; the caller learns only that the user confirmed.
                sendBroadcast(new Intent(Aplicacao.getAppSignature(app.ctx) + broadcastName));
            }
        });

        // Checking the first filter choice builds the grid; without choices it is built here.
        if (!MontaFiltros(extras.getString("PARAMETROS_FILTRO", "")))
            MontaGrid();
    }

    /** One radio choice per filter parameter, the first checked; false when there are none. */
    private boolean MontaFiltros(String json) {
        // Both the JSON and COLUNA_FILTRO are required; a parse error below also leaves busca
        // null, so bad JSON falls back to the unfiltered grid.
        if (Utils.StringEmpty(json) || Utils.StringEmpty(colunaFiltro)) return false;
        Geral.TBuscaDados busca = null;
        try {
            busca = app.ut.FromJson(json, Geral.TBuscaDados.class);
        } catch (Exception e) {
        }
        if (busca == null || busca.FiltroParametros == null || busca.FiltroParametros.length == 0) return false;

        RadioGroup rgFiltro = findViewById(R.id.layCxGridFormrgFiltro);
        rgFiltro.setVisibility(View.VISIBLE);
        for (final Geral.TParametroSQL p : busca.FiltroParametros) {
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setText(p.NomeParametro);
            app.FonteNormal(rb, 15);
            // Weight 1 shares the group's length equally among the choices.
            rgFiltro.addView(rb, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
            rb.setOnCheckedChangeListener((botao, marcado) -> {
                // The button being unchecked also reports a change, with marcado false; ignoring
                // it means switching between choices refilters and rebuilds only once.
                if (marcado) AplicaFiltro(p.ValorStr);
            });
        }
        ((RadioButton) rgFiltro.getChildAt(0)).setChecked(true);
        // Returning true tells onCreate not to build the grid, because checking the first choice
        // just above has already filtered the table and built it.
        return true;
    }

    private void AplicaFiltro(String valor) {
        dt.UtilizarProcessoFilter = true;
        // Earlier filters are always cleared first; with an empty value ("" for all) nothing new
        // is added and ApplyFilter is not called.
        dt.ClearFilter(false);
        if (!Utils.StringEmpty(valor)) {
            // Example: a choice whose ValorStr is "A" keeps the rows whose colunaFiltro column
            // equals "A" (STRING_IGUAL).
            dt.AddFilterParameter(new DataTableFilterParameter(DataTableFilterParameter.condicao.STRING_IGUAL, colunaFiltro, valor));
            dt.ApplyFilter();
        }
        MontaGrid();
    }

    private void MontaGrid() {
        // A new grid is made in gridContent on every call, each with its own touch handler.
        cxGrid grid = new cxGrid(gridContent, dt, colunas, app, null, null, null, "", nomeDefault, true, 0);
        grid.TouchListener = new cxGrid.cxGridTouchListener() {
            @Override
            public void onTouched(int positionRow, ERPDataTable.ERPDataRow row) {
                // Touches do nothing outside row-select mode or when there is no broadcast name.
                if (!rowSelect || Utils.StringEmpty(broadcastName)) return;
                Intent intent = new Intent(Aplicacao.getAppSignature(app.ctx) + broadcastName);
                // The row's values travel in the "VALUES" extra for the caller to read.
                intent.putExtra("VALUES", row.toRowValues());
                sendBroadcast(intent);
            }
        };
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from the same app; any matching
     * broadcast closes the screen.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
