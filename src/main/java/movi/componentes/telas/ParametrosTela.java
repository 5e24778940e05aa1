/*
 * Builds and runs an overlay panel of report filters for a screen: checkbox options, a department
 * selector, checkboxes for each company and branch read from the local SQLite table GER_EMPRESA,
 * and a date range. The constructor inflates the layout and creates controls from the
 * TParametroTela list. It registers the checkboxes and the department label in
 * listaParametrosSalvar, then calls app.CarregaConfiguracoes to restore their saved values before
 * it sets the default branches and dates. Mostrar and Esconder fade the panel in and out. The
 * update button settles the branch selection, saves the registered controls, hides the panel and
 * fires OnAtualiza. getParametros writes the current control state back into the parameter
 * objects, while dataIni, dataFim and FiltroDataIndex hold the date filter.
 */
package movi.componentes.telas;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.checkbox.MaterialCheckBox;

import componentes.R;

import java.util.ArrayList;
import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.Calendario;
import movi.componentes.objetos.SelRegistro;
import movi.componentes.objetos.SelRegistroAdapter;

public class ParametrosTela {

    // region Variaveis

    // classes
    private Aplicacao app;

    // instancia

    public View content;
    private ScrollView scroll;
    private RelativeLayout gridParent;
    private View slFiltroData;
    private RadioGroup rgFiltro;
    private TextView lblDataIni, lblDataFim;
    private View progress;
    public Constantes.OnBtnOk OnAtualiza;
    /**
     * Rows of GER_EMPRESA with VISUALIZA_ATENDIMENTOS = 1, set only by InicializaRevendas;
     * AnalisaRevendasMarcadas iterates its Rows, so every call to it is guarded by panelLojas
     * being visible, which happens only for an EMP_REV parameter.
     */
    private ERPDataTable dtRevendas;

    //Controles
    private TextView lblDepartamento;
    private LinearLayout slLojas;
    // fim Controles

    private boolean escondendo = false, mostrando = false;
    /**
     * Fade length in milliseconds, used both for the alpha animation and for the background sleep
     * before Esconder and Mostrar finish.
     */
    private int tempoFade = 300;
    // view de parametroes
    private ArrayList<Object> listaParametrosSalvar = new ArrayList<>();

    /**
     * Only when true does tapping the department panel open a selector; a DEPTO_CLOUD parameter
     * sets it false, so the panel shows but the tap does nothing.
     */
    private boolean deptoDMS = false;
    /**
     * Placeholder text that getListaDepartamentos maps to an empty string; the same literal is
     * written again in the constructor and in the selector listener, and they must stay equal for
     * that mapping to work.
     */
    private final String SEM_DEPARTAMENTO = "Toque para selecionar...";
    /**
     * Filtro of the last department parameter in the list, sent as IDENTIFICACAO when departments
     * are fetched.
     */
    private String identificacaoDepto;
    private View panelLojas;

    // Fim variaveis

    public ParametrosTela(Aplicacao app, final ArrayList<Geral.TParametroTela> parametros, String nomeTela) {
        this.app = app;
        this.parametros = parametros;
        this.nomeTela = nomeTela;

        //evento de botao
        View.OnKeyListener listener = new View.OnKeyListener() {

            // Back is handled on key-up only and consumed by returning true; the listener only
            // fires while content has focus, which is why content is focusable in touch mode and
            // Mostrar requests focus.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    Esconder();
                    return true;
                }
                return false;
            }
        };

        // define o content
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_parametros_tela, null);
        // Starting transparent and GONE lets Mostrar pass its visibility check and fade in from
        // alpha 0.
        content.setAlpha(0f);
        content.setVisibility(View.GONE);
        content.setFocusableInTouchMode(true);
        content.setOnKeyListener(listener);

        //Definicao de controles

        scroll = (ScrollView) content.findViewById(R.id.scroll);
        lblDepartamento = (TextView) content.findViewById(R.id.lblDepartamento);
        slLojas = (LinearLayout) content.findViewById(R.id.slLojas);
        gridParent = (RelativeLayout) content.findViewById(R.id.gridParent);
        LinearLayout slParametros = (LinearLayout) content.findViewById(R.id.slParametros);
        slFiltroData = content.findViewById(R.id.slFiltroData);
        rgFiltro = (RadioGroup) content.findViewById(R.id.rgFiltro);
        lblDataIni = (TextView) content.findViewById(R.id.lblDataIni);
        lblDataFim = (TextView) content.findViewById(R.id.lblDataFim);

        //--Pega Primeiro Panel
        panelLojas = content.findViewById(R.id.panelLojas);
        panelLojas.setVisibility(View.GONE);

        //-- fim
        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);
        // fim controles

        View panelDepartamentos = content.findViewById(R.id.panelDepartamentos);
        panelDepartamentos.setVisibility(View.GONE);

        //Click Controls

        //Botao de atualizar tela
        content.findViewById(R.id.btnAtualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler passes a key to app.ValidClick and returns early when it is
                // rejected; the cancel button and the background share the key "esconde".
                if (!app.ValidClick("btnatualizar")) return;
                Handle_atualizarTapped();
            }
        });

        //Botao cancelar (esconde pnl de parametros)
        content.findViewById(R.id.pnlOpcoesCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("esconde")) return;
                Handle_escondeParametrosTapped();
            }
        });

        //Btn esconde tela
        content.findViewById(R.id.pnlfundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("esconde")) return;
                Handle_escondeParametrosTapped();
            }
        });

        //Btn Departamentos
        panelDepartamentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("deptosel")) return;
                Handle_departamentoTapped();
            }
        });

        // fim click controls

        //Busca e define os parametros
        boolean HasParametroCheckbox = false;
        // Each parameter matches at most one type. With several department parameters, the last
        // one decides deptoDMS and identificacaoDepto.
        for (final Geral.TParametroTela item : parametros) {

            //Se possuir parametro checkbox, carrega e cria cada um deles
            if (item.Tipo == Geral.TParametroTelaTipo.CHECKBOX) {
                // The bold title line is added above the checkbox only when Titulo is not empty.
                if (Utils.StringEmpty(item.Titulo) == false) {
                    TextView lblTitulo = new TextView(app.ctx);
                    lblTitulo.setText(item.Titulo);
                    app.FonteBold(lblTitulo, 16);
                    lblTitulo.setTextColor(Color.BLACK);
                    slParametros.addView(lblTitulo);
                }

                MaterialCheckBox cb = new MaterialCheckBox(app.ctx);
                cb.setMinimumHeight(0);
                cb.setText(item.Descricao);
                cb.setTextColor(Color.BLACK);
                cb.setTag(item.NomeParametro);
                cb.setPadding(0, app.ut.UnitDPtoInt(5), 0, app.ut.UnitDPtoInt(5));
                app.FonteNormal(cb, 15);
                // This is only the initial state; CarregaConfiguracoes runs after the loop and can
                // change it.
                cb.setChecked(app.ut.IsEqual(item.ValorPadrao, true));

                //Verifica se o item está permitido
                if ((item.Funcao != null) && (item.Funcao != Geral.TDicFuncao.NenhumaFuncao))
                    if (app.PermissaoFuncao(item.Funcao, false) == false) {
                        cb.setEnabled(false);
                        cb.setTextColor(Color.GRAY);
                    }

                slParametros.addView(cb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                listaParametrosSalvar.add(cb);
                // listaCheck keeps the order of the CHECKBOX items in parametros, and
                // getParametros depends on that order with its running index.
                listaCheck.add(cb);
                HasParametroCheckbox = true;
            }
            if(item.Tipo == Geral.TParametroTelaTipo.DEPTO_CLOUD){
                panelDepartamentos.setVisibility(View.VISIBLE);
                deptoDMS = false;
                identificacaoDepto = item.Filtro;
                InicializaDepartamentos();
            }
            if(item.Tipo == Geral.TParametroTelaTipo.DEPTO_DMS){
                panelDepartamentos.setVisibility(View.VISIBLE);
                deptoDMS = true;
                identificacaoDepto = item.Filtro;
                InicializaDepartamentos();
            }
            if(item.Tipo == Geral.TParametroTelaTipo.EMP_REV){
                panelLojas.setVisibility(View.VISIBLE);
                InicializaRevendas();
            }

            //-- Fim carrega parametro


        }
        // The options block is hidden when there is no CHECKBOX parameter, even if there are
        // department or branch panels.
        if (HasParametroCheckbox) slParametros.setVisibility(View.VISIBLE);
        else slParametros.setVisibility(View.GONE);
        // Must run after every control is registered in listaParametrosSalvar, so restored values
        // reach the checkboxes, the department label and the branch boxes.
        app.CarregaConfiguracoes(nomeTela, listaParametrosSalvar);

        //Se estiver vazio, nenhum departamento foi selecionado
        if(Utils.StringEmpty(lblDepartamento.getText().toString())){
            // Restores the placeholder when loading left the department label empty.
            lblDepartamento.setText("Toque para selecionar...");
        }
        //--VERIFICA AS REVENDAS MARCADAS
        if(panelLojas.getVisibility() == View.VISIBLE)
            AnalisaRevendasMarcadas();

        //Click List do filtro de data
        content.findViewById(R.id.panelData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("paneldata")) return;

                // Index of the checked radio button. If no button is checked, findViewById(-1)
                // gives null and indexOfChild returns -1, which is treated like a date-filtered
                // option. Index 0 means no date filter, so the calendar does not open.
                int wIndex = rgFiltro.indexOfChild(content.findViewById(rgFiltro.getCheckedRadioButtonId()));
                if (wIndex == 0) return;

                // The calendar starts from the current range; the listener, assigned after
                // construction, copies the chosen dates back and refreshes the labels.
                Calendario c = new Calendario(app, dataIni, dataFim, true);
                c.listener = new Calendario.OnDataSelecionadaListener() {
                    @Override
                    public void onTouched(Date vDataIni, Date vDataFim) {
                        dataIni = vDataIni;
                        dataFim = vDataFim;
                        AtualizaTextoDatas();
                    }
                };
            }
        });

        //Dados Iniciais (Primeiro e ultimo dia do mes)
        dataIni = app.ut.BeginOfMonth(app.ut.DataAtual());
        // Defaults to the first and last day of the current month. The dates are not in
        // listaParametrosSalvar, so each new panel starts with the current month.
        dataFim = app.ut.EndOfMonth(app.ut.DataAtual());
        AtualizaTextoDatas();

        //ATUALIZA AS DATAS
        AtualizaDatas();

        //list do filto de data
        rgFiltro.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // On every option change, the labels are refreshed and FiltroDataIndex is recomputed.
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                AtualizaTextoDatas();
                AtualizaDatas();
            }
        });

    }

    /**
     * Formats both dates as dd/MM/yyyy, for example 01/03/2024 and 31/03/2024.
     */
    private void AtualizaTextoDatas() {
        lblDataIni.setText(app.ut.dateToString(dataIni, "dd/MM/yyyy"));
        lblDataFim.setText(app.ut.dateToString(dataFim, "dd/MM/yyyy"));
    }

    /**
     * Recomputes FiltroDataIndex from the checked radio button, then grays and disables the date
     * labels when it is 0 (no filter) or shows them in the primary color.
     */
    private void AtualizaDatas() {
        if (app == null) return;
        FiltroDataIndex = rgFiltro.indexOfChild(content.findViewById(rgFiltro.getCheckedRadioButtonId()));
        if (FiltroDataIndex == 0) {
            lblDataIni.setTextColor(ContextCompat.getColor(app.ctx, R.color.grayLight3));
            lblDataFim.setTextColor(ContextCompat.getColor(app.ctx, R.color.grayLight3));
        }
        else {
            lblDataIni.setTextColor(ContextCompat.getColor(app.ctx, R.color.colorPrimaryDark));
            lblDataFim.setTextColor(ContextCompat.getColor(app.ctx, R.color.colorPrimaryDark));
        }

        lblDataIni.setEnabled(!(FiltroDataIndex == 0));
        lblDataFim.setEnabled(!(FiltroDataIndex == 0));
    }

    //region parametros

    //Variaveis
    private ArrayList<String> listaEmpresas = new ArrayList<>();
    /**
     * Holds only the CHECKBOX parameter boxes, in creation order; the branch boxes are not here.
     */
    private ArrayList<MaterialCheckBox> listaCheck = new ArrayList<>();

    /**
     * Updated by AtualizaDatas; 0 is the no-date-filter option.
     */
    public int FiltroDataIndex = 0;

    //Outras vriaveis
    public Date dataIni;
    public Date dataFim;

    private String nomeTela;
    // recebe os parametros
    private ArrayList<Geral.TParametroTela> parametros;

    /**
     * Writes into the same objects passed to the constructor and returns that list. For [CHECKBOX
     * a, EMP_REV, CHECKBOX b], a reads listaCheck[0] and b reads listaCheck[1]. Checkboxes get a
     * boolean; department items get the label text, or "" for the placeholder. EMP_REV gets
     * listaEmpresas joined by commas as last built by AnalisaRevendasMarcadas, for example
     * "1.1,1.2".
     */
    public ArrayList<Geral.TParametroTela> getParametros() {
        int index = -1;
        for (Geral.TParametroTela item : parametros) {
            if (item.Tipo == Geral.TParametroTelaTipo.CHECKBOX) {
                index ++;
                item.Valor = listaCheck.get(index).isChecked();
            }

            if(item.Tipo == Geral.TParametroTelaTipo.DEPTO_CLOUD){
                item.Valor = getListaDepartamentos();
            }
            if(item.Tipo == Geral.TParametroTelaTipo.DEPTO_DMS){
                item.Valor = getListaDepartamentos();
            }
            if(item.Tipo == Geral.TParametroTelaTipo.EMP_REV){
                item.Valor = TextUtils.join(",", listaEmpresas);
            }
        }
        return parametros;
    }

    /**
     * Returns the label text picked in the selector, or "" while the placeholder is shown.
     */
    private String getListaDepartamentos(){
        if(lblDepartamento.getText().equals(SEM_DEPARTAMENTO) == false)
            return lblDepartamento.getText().toString();
        else
            return "";
    }

    /**
     * Builds listaEmpresas in three steps. First it takes the checked branch boxes. If none are
     * checked, it adds the row whose ID_ARQUIVO equals app.Configuracoes.IdEmpresaPadrao and
     * checks its box. If still nothing is marked, it adds every row and checks every box. Example:
     * nothing checked and the default row has EMPRESA_DMS 1 and REVENDA_DMS 2, so the list becomes
     * ["1.2"] and box "EMPREV.1.2" is checked.
     */
    private void AnalisaRevendasMarcadas(){
        boolean temItemMarcado = false;

        listaEmpresas.clear();
        //Embarca as revendas
        for(Object cb : listaParametrosSalvar) {
            // The exact class comparison skips the department TextView in the list. The "EMPREV."
            // tag test separates branch boxes from ordinary CHECKBOX parameters, which are also
            // MaterialCheckBox.
            if ((cb.getClass() == MaterialCheckBox.class)) {
                MaterialCheckBox wcb = (MaterialCheckBox) cb;
                if(wcb.isChecked()){
                    if(wcb.getTag().toString().contains("EMPREV.")){
                        listaEmpresas.add(wcb.getTag().toString().replace("EMPREV.", ""));
                        temItemMarcado = true;
                    }
                }
            }
        }
        //Marca itens padroes
        if(temItemMarcado == false) {
            //verifica se possui no cadastro alguma empresa e revenda ja selecionada
            for (ERPDataTable.ERPDataRow item : dtRevendas.Rows) {
                // Only the first matching row is taken because of the break.
                if (item.AsInteger("ID_ARQUIVO") == app.Configuracoes.IdEmpresaPadrao) {
                    listaEmpresas.add(item.AsString("EMPRESA_DMS") + "." + item.AsString("REVENDA_DMS"));
                    break;
                }
            }
            for (Object cb : listaParametrosSalvar) {
                if (cb.getClass() == MaterialCheckBox.class) {
                    MaterialCheckBox wcb = (MaterialCheckBox) cb;
                    if (wcb.getTag().toString().contains("EMPREV.")) {
                        //verifica se existe na lista
                        for (String buscaItem : listaEmpresas) {
                            if (wcb.getTag().toString().replace("EMPREV.", "").equals(buscaItem)) {
                                wcb.setChecked(true);
                                temItemMarcado = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        //Marca tudo
        if(temItemMarcado == false) {
            // Fallback: with no saved choice and no default match, every branch is selected.
            for (ERPDataTable.ERPDataRow item : dtRevendas.Rows) {
                listaEmpresas.add(item.AsString("EMPRESA_DMS") + "." + item.AsString("REVENDA_DMS"));
            }
            for (Object cb : listaParametrosSalvar) {
                if (cb.getClass() == MaterialCheckBox.class) {
                    MaterialCheckBox wcb = (MaterialCheckBox) cb;
                    if (wcb.getTag().toString().contains("EMPREV.")) {
                        //verifica se existe na lista
                        for (String buscaItem : listaEmpresas) {
                            if (wcb.getTag().toString().replace("EMPREV.", "").equals(buscaItem)) {
                                wcb.setChecked(true);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the label for save and restore and sets the placeholder, which
     * CarregaConfiguracoes may then replace.
     */
    private void InicializaDepartamentos(){

        listaParametrosSalvar.add(lblDepartamento);
        lblDepartamento.setText(SEM_DEPARTAMENTO);

    }

    private void InicializaRevendas()
    {
        // Opens the local database for the login domain and module given by app.
        SQLiteDatabase dados = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes operacoes = new DBLocalOperacoes(dados);
        dtRevendas = new ERPDataTable(app.ctx, app.Modulo);
        // Only branches marked VISUALIZA_ATENDIMENTOS = 1 are listed, ordered by company and then
        // branch, which also sets the checkbox order.
        dtRevendas = operacoes.BuscaDados(app.ctx, "select * from GER_EMPRESA where VISUALIZA_ATENDIMENTOS = 1 order by EMPRESA_DMS, REVENDA_DMS");

        // Clears earlier boxes so the rows are not added twice.
        slLojas.removeAllViews();

        for (ERPDataTable.ERPDataRow row : dtRevendas.Rows)
        {
            final String wParametro = row.AsString("EMPRESA_DMS") + "." + row.AsString("REVENDA_DMS");
            MaterialCheckBox cb = new MaterialCheckBox(app.ctx);
            cb.setMinimumHeight(0);
            cb.setText(wParametro + " " + row.AsString("NOME"));
            cb.setTextColor(Color.BLACK);
            // The "EMPREV." prefix lets AnalisaRevendasMarcadas tell branch boxes apart; stripping
            // it gives back the "empresa.revenda" value.
            cb.setTag("EMPREV." + wParametro);
            cb.setPadding(0, app.ut.UnitDPtoInt(5), 0, app.ut.UnitDPtoInt(5));
            app.FonteNormal(cb, 15);
            slLojas.addView(cb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Added to listaParametrosSalvar so the branch choice is saved and restored with the
            // other controls.
            listaParametrosSalvar.add(cb);
        }

    }

    //region buscam departamentos
    private void buscaDepartamentosDMS(){
        //Mostrando progress
        progress.setVisibility(View.VISIBLE);
        //Chamando Verificacao das revendas
        if(panelLojas.getVisibility() == View.VISIBLE)
            AnalisaRevendasMarcadas();
        // The join is done on the UI thread before the thread starts, so the background work reads
        // a fixed string, not the list.
        final String listaEmpRev = TextUtils.join(",", listaEmpresas);
        // BuscaDadosAuxiliares runs off the main thread with the department identification and the
        // comma-joined branches; its boolean result and table are handed to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
                final boolean operacaook = app.BuscaDadosAuxiliares(dt, 10,
                        new Geral.TParametro[]{
                                new Geral.TParametro("IDENTIFICACAO", identificacaoDepto),
                                new Geral.TParametro("LISTA_EMPRESA_REVENDA", listaEmpRev)
                        });

                // Views can only be touched on the main thread, so the overlay, error message and
                // selector run in this posted block.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //Removendo Overlay
                        progress.setVisibility(View.GONE);
                                // On failure, app.getMensagemErro is shown and the selector does
                                // not open.
                                if (operacaook == false)
                                    app.ut.MensagemAviso(app.getMensagemErro());
                                else {
                                    //verifica qual departamento esta marcado
                                    String departamentos = "";


                                    // The current label text is passed as the preselection unless
                                    // it is the placeholder.
                                    if(lblDepartamento.getText().toString().equals(SEM_DEPARTAMENTO) == false)
                                    {
                                        departamentos = lblDepartamento.getText().toString();
                                    }

                                    //Exibe a lista de departamentos
                                     SelRegistro s = new SelRegistro(app, "Selecione os Departamentos", dt, null,
                                            new String[]{"EMPRESA","REVENDA","DEPARTAMENTO"},
                                            new String[]{"EMPRESA","REVENDA","DEPARTAMENTO", "NOME"},
                                            ".", ".", departamentos, true, null, false);
                                    // An empty selection puts the placeholder back so
                                    // getListaDepartamentos returns "".
                                    s.listener = new SelRegistroAdapter.SelRegistroListener() {
                                        @Override
                                        public void onSelected(String selecionados) {
                                            if (Utils.StringEmpty(selecionados)) lblDepartamento.setText("Toque para selecionar...");
                                            else lblDepartamento.setText(selecionados);

                                        }
                                    };
                                    s.Show();
                                }
                    }
                });
            }
        }).start();
    }

    //endregion

    void Handle_departamentoTapped(){
        // Only DMS departments open a selector.
        if(deptoDMS){
            buscaDepartamentosDMS();
        }
    }

    //endregion

    void Handle_escondeParametrosTapped() { Esconder(); }

    /**
     * The order matters. AnalisaRevendasMarcadas may check default boxes before GravaConfiguracoes
     * saves them, and the panel is hidden before OnAtualiza is called with null and "".
     */
    void Handle_atualizarTapped() {

        if(panelLojas.getVisibility() == View.VISIBLE)
            AnalisaRevendasMarcadas();

        app.GravaConfiguracoes(nomeTela, listaParametrosSalvar);
        Esconder();
        OnAtualiza.onSelected(null, "");
    }

    /**
     * Returns when already hidden or hiding. It starts the fade to alpha 0, sleeps tempoFade on a
     * background thread, then on the main thread sets GONE and clears escondendo, skipping that
     * step when app.ut.IsFinishing() reports true.
     */
    public void Esconder() {
        if (content.getVisibility() == View.GONE) return;
        if (escondendo == true) return;
        escondendo = true;

        content.animate().alpha(0f).setDuration(tempoFade);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(tempoFade);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        content.setVisibility(View.GONE);
                        escondendo = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Returns when already visible or showing. It scrolls to the top, takes focus so the back key
     * listener works, makes the view VISIBLE before fading to alpha 1, and clears mostrando after
     * tempoFade on the main thread.
     */
    public void Mostrar() {
        if (content.getVisibility() == View.VISIBLE) return;
        if (mostrando == true) return;
        mostrando = true;
        scroll.scrollTo(0, 0);
        content.requestFocus();
        content.setVisibility(View.VISIBLE);
        content.animate().alpha(1f).setDuration(tempoFade);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(tempoFade);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;
                        mostrando = false;
                    }
                });
            }
        }).start();
    }

    // endregion

}
