/*
 * Builds a lead dashboard with one PainelLeadsItem card per group. AtualizaLeads builds its SQL
 * through MontaComandoLeads on the calling thread and runs the query on a worker. The worker
 * collects the distinct company.revenda keys and company-department keys. On the main thread it
 * draws one card per company when more than one company appears, or one card per department when
 * exactly one does. Cards whose key is no longer present are removed. dicLeads maps each key to
 * its card, in insertion order. The atualizando flag blocks overlapping refreshes.
 */
package movi.admin.leads;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;

public class PainelLeads {
    private RelativeLayout gridParent;
    private Aplicacao app;
    public View content;
    private LinearLayout slContent;
    private ERPDataTable dtLeads;
    /**
     * Filled in first-seen order; the contains checks keep the entries distinct.
     */
    private ArrayList<String> listaEmpresasDetectadas = new ArrayList<>();
    private ArrayList<String> listaDepartamentosDetectados = new ArrayList<>();
    private LinkedHashMap<String, PainelLeadsItem> dicLeads = new LinkedHashMap<>();
    /**
     * Set when a refresh starts and cleared only at the end of the posted main-thread step. If
     * that step returns early because the activity is finishing, the flag stays true.
     */
    private boolean atualizando = false;

    public PainelLeads(Aplicacao app, RelativeLayout gridParent) {
        this.app = app;
        this.gridParent = gridParent;

        LayoutInflater inflt = ((Activity) app.ctx).getLayoutInflater();
        content = inflt.inflate(R.layout.lay_painel_leads, null);

        slContent = content.findViewById(R.id.slContent);
        slContent.removeAllViews();
    }

    public void AtualizaLeads() {
        if(atualizando) return;
        atualizando = true;

        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
        DBLocalOperacoes dbOperacoes = new DBLocalOperacoes(db);
        final String comando = app.MontaComandoLeads(false, dbOperacoes);

        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker opens its own DataBase handle for the query instead of reusing the
                // one from the calling thread.
                SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
                DBLocalOperacoes dbOperacoes = new DBLocalOperacoes(db);
                dtLeads = dbOperacoes.BuscaDados(app.ctx, comando);

                // Both lists are cleared and rebuilt from scratch on every refresh.
                listaEmpresasDetectadas.clear();
                listaDepartamentosDetectados.clear();
                for(ERPDataTable.ERPDataRow dr : dtLeads.Rows){
                    // With EMPRESA_DMS "1" and REVENDA_DMS "2" the company key is "1.2", and a
                    // department key is "1.2 - Vendas".
                    String empresarevenda = dr.AsString("EMPRESA_DMS") + "." + dr.AsString("REVENDA_DMS");
                    if(!listaEmpresasDetectadas.contains(empresarevenda)){
                        listaEmpresasDetectadas.add(empresarevenda);
                    }
                    String empresadpto = empresarevenda + " - " + dr.AsString("NOME_DEPTO");
                    if(!listaDepartamentosDetectados.contains(empresadpto)){
                        listaDepartamentosDetectados.add(empresadpto);
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;

                        ArrayList<String> listaIDGrids = new ArrayList<>();

                        // More than one company gives one card per company, and exactly one
                        // company gives one card per department. With no rows, no key is listed
                        // and every existing card is removed below.
                        if(listaEmpresasDetectadas.size() > 1){
                            for (String empresarevenda : listaEmpresasDetectadas) {
                                listaIDGrids.add(empresarevenda);
                                DesenhaLead(empresarevenda, "");
                            }
                        }

                        if(listaEmpresasDetectadas.size() == 1){
                            for(String depto : listaDepartamentosDetectados){
                                listaIDGrids.add(depto);
                                DesenhaLead("", depto);
                            }
                        }

                        //verifica se ha algum Grid na tela, que não existente na lista atual
                        ArrayList<String> removidos = new ArrayList<>();
                        // The keys are copied first so entries can be removed from dicLeads
                        // without changing the key set during iteration.
                        for (String idGrid : dicLeads.keySet()) {
                            removidos.add(idGrid);
                        }
                        for (String idgrid : removidos){
                            if(!listaIDGrids.contains(idgrid)){
                                slContent.removeView(dicLeads.get(idgrid).content);
                                dicLeads.remove(idgrid);
                            }
                        }

                        atualizando = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Each call passes one non-empty grouping argument and one empty one. The value from
     * app.ut.Coalesce over departamento then empresa is used both as the dicLeads key and as the
     * card title suffix.
     */
    private void DesenhaLead(String empresa, String departamento) {
        String CoalesceString = app.ut.Coalesce(new String[]{departamento, empresa});
        // The clone is cleared so dt keeps the column structure with no rows, then only the rows
        // whose key equals the requested company or department are imported.
        ERPDataTable dt = dtLeads.Clone();
        dt.Clear();
        for (ERPDataTable.ERPDataRow row : dtLeads.Rows) {
            if(!Utils.StringEmpty(empresa)){
                if(empresa.equals(row.AsString("EMPRESA_DMS") + "." + row.AsString("REVENDA_DMS"))){
                    dt.ImportRow(row);
                }
            }
            if(!Utils.StringEmpty(departamento)){
                if(departamento.equals(row.AsString("EMPRESA_DMS") + "." + row.AsString("REVENDA_DMS") + " - " + row.AsString("NOME_DEPTO"))){
                    dt.ImportRow(row);
                }
            }
        }

        // An existing card is refreshed in place with the new rows. Otherwise a card is created,
        // added at full width and registered under its key.
        if (dicLeads.containsKey(CoalesceString)) {
            final PainelLeadsItem item = dicLeads.get(CoalesceString);
            item.AtualizaValores(dt);
        } else {
            final PainelLeadsItem item = new PainelLeadsItem(app, gridParent, dt,"Leads " + CoalesceString);
            slContent.addView(item.content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dicLeads.put(CoalesceString, item);
        }
    }

}
