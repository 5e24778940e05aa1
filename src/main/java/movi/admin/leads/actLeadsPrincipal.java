/*
 * Lists leads in a screen built around a ListaLeads view, with a fading filter panel for the date
 * range, per-store checkboxes, lead origin and the active/evaluated switches. onCreate wires the
 * views, builds store checkboxes from the local GER_EMPRESA table and restores the saved filter
 * state into them. Applying filters collects the checked stores into listaEmpresas, saves the
 * state and hands dates and stores to ListaLeads. When the activity resumes, and on CHAT_LIST
 * broadcasts, the list is reloaded: as a fixed list when FIXO_LISTA_ID was given, otherwise only
 * while the active switch is on.
 */
package movi.admin.leads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.Date;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.objetos.Calendario;
import movi.componentes.objetos.PanelTopo;

/**
 * Holds the filter state: the date range, the selected stores and the origin index kept in
 * telaLeads. It is shared by the filter-panel handlers, onResume and the broadcast receiver.
 */
public class actLeadsPrincipal extends ExtendedActivity {

    private ListaLeads telaLeads;
    private EditText edtSearch;
    private Aplicacao app;
    private long idCliente;
    private RelativeLayout opcoesFiltro;
    private Date dataInicial;
    private Date dataFinal;
    private TextView lblDataIni;
    private TextView lblDataFim;
    /**
     * Mixed list of views whose state is saved and restored: the "only mine" switch, the origin
     * RadioGroup, then one checkbox per store, in that order.
     */
    private ArrayList<Object> listaParametros = new ArrayList<>();
    private ERPDataTable dtRevendas;
    private LinearLayout slLojas;
    private Handler updateBarHandler3;
    private LinearLayout llCancel;
    /**
     * ID_ARQUIVO tags of the checked store checkboxes, rebuilt by AnalisaRevendasMarcadas.
     */
    private ArrayList<String> listaEmpresas = new ArrayList<>();
    private RadioGroup rgOrigemLead;
    private RelativeLayout gridContent;
    /**
     * Non-empty when the screen must show a fixed list; then the settings button is hidden and
     * refreshes go through RefreshListaFixa.
     */
    private String fixoListaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_leads_principal);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        PanelTopo topo = new PanelTopo(this, "Leads", app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String id) {
                finish();
            }
        };

        edtSearch = (EditText) findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(searchWatcher);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Only the Done action is consumed: it moves focus to the list, hides the keyboard
                // and reloads; other actions return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    telaLeads.listView.requestFocus();
                    app.ut.HideKeyboardFromView(v);
                    telaLeads.RefreshLista(true, true);
                    return true;
                }
                return false;
            }
        });

        SwitchMaterial chkApenasMeus = (SwitchMaterial) findViewById(R.id.layLeadsPrincipalchkApenasMeus);
        SwitchMaterial chkAtivo = (SwitchMaterial) findViewById(R.id.layLeadsPrincipalchkAtivo);

        View panLoading = (View) findViewById(R.id.layProgressOverlay);
        panLoading.setVisibility(View.GONE);

        topo.btnSettings.setVisibility(View.VISIBLE);
        topo.btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnsettings")) return;

                telaLeads.listView.requestFocus();
                app.ut.HideKeyboardFromView(telaLeads.edtSearch);

                // Selects the radio button matching the origin currently used by the list, so
                // reopening the panel shows what is applied rather than any unsaved choice.
                MaterialRadioButton rbOpcao = (MaterialRadioButton) rgOrigemLead.getChildAt(telaLeads.origemLeadIndex);
                rbOpcao.setChecked(true);

                opcoesFiltro.setAlpha(0);
                opcoesFiltro.setVisibility(View.VISIBLE);
                opcoesFiltro.animate().alpha(1).setDuration(500);
            }
        });
        Bundle extras = getIntent().getExtras();
        idCliente = extras.getLong("ID_CLIENTE");
        fixoListaId = extras.getString("FIXO_LISTA_ID", "");
        // A positive client id turns the screen into that client's lead history, with no filter
        // panel.
        if (idCliente > 0) {
            topo.btnSettings.setVisibility(View.GONE);
            topo.lblTitulo.setText("Histórico Leads");
        }
        if (!Utils.StringEmpty(fixoListaId)) {
            topo.btnSettings.setVisibility(View.GONE);
        }

        SwitchMaterial chkApenasAvaliados = (SwitchMaterial) findViewById(R.id.chkApenasAvaliados);
        chkApenasAvaliados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AtualizaDatas();
            }
        });

        chkAtivo.setChecked(true);
        chkAtivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Active and evaluated-only are never both on: turning Active on clears Evaluated
                // here, and AtualizaDatas clears Active when Evaluated is on.
                if (chkAtivo.isChecked())
                    chkApenasAvaliados.setChecked(false);

                AtualizaDatas();
            }
        });

        // Must be created before AlimentaLojasFiltro, which reads telaLeads.chkApenasMeus and
        // telaLeads.origemLeadIndex.
        telaLeads = new ListaLeads(app, edtSearch, chkApenasMeus, topo.lblTitulo, panLoading, idCliente,
                chkAtivo, chkApenasAvaliados);

        rgOrigemLead = (RadioGroup) findViewById(R.id.rgOrigemLead);

        gridContent = (RelativeLayout) findViewById(R.id.gridContent);
        gridContent.addView(telaLeads.content, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        slLojas = (LinearLayout) findViewById(R.id.slLojas);

        AlimentaLojasFiltro();

        // Default range is the last week: for example, today the 10th gives a start date of the
        // 3rd.
        dataFinal = app.ut.DataAtual();

        dataInicial = app.ut.AddDays(dataFinal, -7);

        opcoesFiltro = (RelativeLayout) findViewById(R.id.layLeadsPrincipalopcoesFiltro);
        opcoesFiltro.setVisibility(View.GONE);

        lblDataIni = (TextView) findViewById(R.id.lblDataIni);
        lblDataFim = (TextView) findViewById(R.id.lblDataFim);

        View layPanelData = findViewById(R.id.panelData);
        layPanelData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("paneldata"))
                    return;

                // The date range can only be changed while the Active switch is off.
                if (telaLeads.chkAtivo.isChecked())
                    return;

                Calendario telaCalendario = new Calendario(app, dataInicial, dataFinal, true);
                telaCalendario.listener = new Calendario.OnDataSelecionadaListener() {
                    @Override
                    public void onTouched(Date dt1, Date dt2) {
                        dataInicial = dt1;
                        dataFinal = dt2;

                        AtualizaTextoDatas();
                    }
                };
            }
        });

        findViewById(R.id.layLeadsPrincipallblAtualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("lblatualizar"))
                    return;

                // AnalisaDatas checks the range against a limit of 60. A non-empty error resets
                // both dates to today and shows the warning, but the refresh below still runs with
                // those reset dates.
                String erro = app.ut.AnalisaDatas(dataInicial, dataFinal, 60);
                if (!Utils.StringEmpty(erro)) {
                    dataInicial = app.ut.DataAtual();
                    dataFinal = app.ut.DataAtual();

                    AtualizaTextoDatas();

                    app.ut.MensagemAviso(erro);
                }

                // Reads the origin index before the reload, so the list uses the option picked in
                // the panel.
                telaLeads.origemLeadIndex = rgOrigemLead.indexOfChild(findViewById(rgOrigemLead.getCheckedRadioButtonId()));
                AnalisaRevendasMarcadas();
                // Saves the same list that AlimentaLojasFiltro built and loaded, so the stored
                // state lines up with the views in the same order.
                app.GravaConfiguracoes("actLeadsPrincipal", listaParametros);
                EscondeParametros();
                telaLeads.AtualizaListaLeads(dataInicial, dataFinal, listaEmpresas);
            }
        });

        findViewById(R.id.layLeadsPrincipalpnlfundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("pnlfundo"))
                    return;

                EscondeParametros();
            }
        });

        findViewById(R.id.pnlOpcoesCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("esconde"))
                    return;

                EscondeParametros();
            }
        });

        AtualizaTextoDatas();

        AtualizaDatas();

        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setVisibility(View.GONE);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llcancel"))
                    return;

                // Clearing the text also fires searchWatcher, which hides this cancel button
                // again.
                telaLeads.edtSearch.setText("");
                telaLeads.listView.requestFocus();
                app.ut.HideKeyboardFromView(telaLeads.edtSearch);
                telaLeads.RefreshLista(true,true);
            }
        });
    }

    /**
     * Reads visible stores with attendance enabled from the local database, creates one checkbox
     * per store labelled "EMPRESA.REVENDA NAME" and tagged with ID_ARQUIVO, and then restores
     * saved filter state. Needs slLojas, telaLeads and rgOrigemLead to be assigned first.
     */
    private void AlimentaLojasFiltro() {
        DataBase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo);
        SQLiteDatabase MyDB = db.getWritableDatabase();

        DBLocalOperacoes dbLocal = new DBLocalOperacoes(MyDB);

        dtRevendas = new ERPDataTable(app.ctx, app.Modulo);

        String strSQL = "select * from GER_EMPRESA "
                + "where VISIVEL_CLIENTE = 1 and VISUALIZA_ATENDIMENTOS = 1 "
                + "order by EMPRESA_DMS, REVENDA_DMS";

        dtRevendas = dbLocal.BuscaDados(app.ctx, strSQL);
        dtRevendas.ColunaToString = "NOME";

        slLojas.removeAllViews();

        // The list is rebuilt from scratch so repeated calls do not duplicate entries; the two
        // fixed views go first, ahead of the store checkboxes.
        listaParametros.clear();
        listaParametros.add(telaLeads.chkApenasMeus);
        listaParametros.add(rgOrigemLead);

        for (ERPDataTable.ERPDataRow row : dtRevendas.Rows) {
            String codigo = row.AsString("EMPRESA_DMS") + "." + row.AsString("REVENDA_DMS");

            MaterialCheckBox chk = new MaterialCheckBox(app.ctx);
            chk.setMinimumHeight(0);
            chk.setText(codigo + " " + row.AsString("NOME"));
            chk.setTag(row.AsString("ID_ARQUIVO"));
            chk.setPadding(0, app.ut.UnitDPtoInt(5), 0, app.ut.UnitDPtoInt(5));
            app.FonteNormal(chk, 17);

            slLojas.addView(chk, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            listaParametros.add(chk);
        }

        // Restores saved state into the views before the checked stores and origin are read below.
        app.CarregaConfiguracoes("actLeadsPrincipal", listaParametros);

        AnalisaRevendasMarcadas();

        // If no radio button is checked, getCheckedRadioButtonId gives -1, findViewById returns
        // null and indexOfChild gives -1, so the list keeps its current origin index.
        int origemIndex = rgOrigemLead.indexOfChild(findViewById(rgOrigemLead.getCheckedRadioButtonId()));
        if (origemIndex >= 0)
            telaLeads.origemLeadIndex = origemIndex;
    }

    /**
     * Rebuilds listaEmpresas from the checked store checkboxes in listaParametros.
     */
    private void AnalisaRevendasMarcadas() {
        listaEmpresas.clear();

        for (Object parametro : listaParametros) {

            // The exact class comparison skips the SwitchMaterial and RadioGroup entries, which
            // share the list but are not store filters.
            if (parametro.getClass() != com.google.android.material.checkbox.MaterialCheckBox.class) continue;

            MaterialCheckBox chk = (MaterialCheckBox) parametro;

            if (!chk.isChecked()) continue;

            // The tag is the store's ID_ARQUIVO, set when the checkbox was built.
            listaEmpresas.add(chk.getTag().toString());
        }
    }

    private void AtualizaTextoDatas() {
        lblDataIni.setText(app.ut.dateToString(dataInicial, "dd/MM/yyyy"));
        lblDataFim.setText(app.ut.dateToString(dataFinal, "dd/MM/yyyy"));
    }


    /**
     * Besides keeping the two switches exclusive, this greys the date labels while Active is on,
     * when the date panel ignores taps, and shows them in the primary color otherwise.
     */
    private void AtualizaDatas() {
        if (telaLeads.chkApenasAvaliados.isChecked())
            telaLeads.chkAtivo.setChecked(false);

        if (telaLeads.chkAtivo.isChecked()) {
            lblDataIni.setTextColor(ContextCompat.getColor(this, R.color.grayLight3));
            lblDataFim.setTextColor(ContextCompat.getColor(this, R.color.grayLight3));
        } else {
            lblDataIni.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            lblDataFim.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        lblDataIni.setEnabled(telaLeads.chkAtivo.isChecked());
        lblDataFim.setEnabled(telaLeads.chkAtivo.isChecked());
    }

    /**
     * Fades the filter panel out over 500 ms, then hides it. The early return avoids starting
     * another fade and thread when the panel is already gone.
     */
    private void EscondeParametros() {
        if (opcoesFiltro.getVisibility() == View.GONE) return;

        updateBarHandler3 = new Handler(Looper.getMainLooper());
        opcoesFiltro.animate().alpha(0).setDuration(500);
        // A background thread waits for the fade to end, then posts the GONE change to the main
        // thread, since views may only be changed there.
        new Thread(new Runnable() {
            public void run() {

                SystemClock.sleep(500);
                updateBarHandler3.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the view change if the activity closed during the 500 ms wait.
                        if (isFinishing()) return;

                        opcoesFiltro.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    private final TextWatcher searchWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // The clear-search button is shown only while the field has text, for example after the
        // first character and until it is emptied again.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0)
                llCancel.setVisibility(View.VISIBLE);
            else
                llCancel.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onResume() {

        super.onResume();

        telaLeads.listView.requestFocus();
        app.ut.HideKeyboardFromView(telaLeads.edtSearch);

        // A fixed list always reloads. Otherwise the list reloads only with Active on, and a
        // LEADS_REFRESH broadcast is sent after that reload.
        if (!Utils.StringEmpty(fixoListaId)) {
            telaLeads.RefreshListaFixa(fixoListaId);
        } else if (telaLeads.chkAtivo.isChecked()) {
            telaLeads.AtualizaListaLeads(dataInicial, dataFinal, listaEmpresas);
            app.ut.broadcastMessage(app.ctx, "LEADS_REFRESH", "");
        }

        // Registered only outside the client-history mode, not exported, and with the action
        // prefixed by the app signature. onPause uses the same condition, so the register and
        // unregister calls stay paired.
        if (idCliente <= 0)
            ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(Aplicacao.getAppSignature(this) + "CHAT_LIST"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (idCliente <= 0)
            unregisterReceiver(mMessageReceiver);
    }

    /**
     * Reacts to CHAT_LIST broadcasts by reloading the same way onResume does, but without sending
     * LEADS_REFRESH.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!Utils.StringEmpty(fixoListaId)) {
                telaLeads.RefreshListaFixa(fixoListaId);
            } else if (telaLeads.chkAtivo.isChecked()) {
                telaLeads.AtualizaListaLeads(dataInicial, dataFinal, listaEmpresas);
            }
        }
    };
}
