/*
 * Shows a popup screen that lists 210 consecutive days starting with the current date, with an
 * optional store picker above the list. Tapping a day, after a click check, resolves the chosen
 * store's DMS company and revenue codes from the local GER_EMPRESA table. It then reports the
 * formatted date and those codes through listener. Show must run before RemoverTela, because
 * popupWindow is only assigned in Show, and listener must be set before the first tap, because it
 * is called without a null check.
 */
package movi.componentes.agenda;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import componentes.R;

import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.DataRowAdapter;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.PanelTopo;

public class SelecaoData {
    private boolean selecionaLoja;
    private Aplicacao app;
    private View content;
    private SelecaoLoja selLoja;
    /**
     * Backing rows for the list. A list position is used directly as an index into its Rows.
     */
    private ERPDataTable dtDatas;
    public ExtendedPopupWindow popupWindow;
    public Constantes.DateSelectedListener listener;
    /**
     * Optional. RemoverTela calls it only when it is not null.
     */
    public Constantes.OnBtnOk closedListener;

    public SelecaoData(Aplicacao app, boolean SelecionaLoja, int LojaPadrao, boolean ApenasAtivos) {
        this.app = app;
        selecionaLoja = SelecionaLoja;
        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_selecao_data, null, false);

        // Captura o evento do botão voltar
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the key release closes the screen and is consumed. The press returns
                    // false and passes on to other handlers.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        RemoverTela();
                        return true;
                    }
                }
                return false;
            }
        });

        PanelTopo topo = new PanelTopo(content, "Seleção de Data", this.app);
        topo.closeListener = new Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object tag, String Texto) {
                RemoverTela();
            }
        };

        String textColor = this.app.ctx.getResources().getString(R.string.TextPrimaryColorS);
        String backgroundColor = this.app.ctx.getResources().getString(R.string.backgroundColor2S);
        // Color.parseColor needs these resource strings to be valid color text, or it throws
        // IllegalArgumentException.
        topo.AlterarCores(Color.parseColor(textColor), Color.parseColor(backgroundColor));

        dtDatas = new ERPDataTable(this.app.ctx, this.app.Modulo);
        dtDatas.AddColumn(false, "DATA", -1, "System.DateTime", "");
        dtDatas.AddColumn(false, "DIA_STR", 100, "System.String", "");
        dtDatas.AddColumn(false, "DATA_STR", 100, "System.String", "");
        Date aux = this.app.ut.DataAtual();
        // i = 0 is today and i = 209 is today plus 209 days. AddDays moves aux forward one day per
        // pass.
        for (int i = 0; i < 210; i++) { //proximos 210 dias, contando com a data atual
            ERPDataTable.ERPDataRow nLin = dtDatas.NewRow();
            nLin.SetValue("DATA", aux);
            nLin.SetValue("DATA_STR", this.app.ut.dateToString(aux, "dd/MM/yyyy"));
            nLin.SetValue("DIA_STR", this.app.ut.DataParaDiaSemanaString(aux).toUpperCase());
            dtDatas.AddRow(nLin);
            aux = this.app.ut.AddDays(aux, 1);
        }
        // Matched by index with the column names below: laySelecaoDataItemData shows DATA_STR and
        // laySelecaoDataItemDataStr shows DIA_STR, so both arrays must keep the same order.
        int[] viewFields = new int[]{
                R.id.laySelecaoDataItemData,
                R.id.laySelecaoDataItemDataStr
        };
        DataRowAdapter adapter = new DataRowAdapter(this.app.ctx, dtDatas.Rows, R.layout.lay_selecao_data_item, viewFields, new String[]{
                "DATA_STR",
                "DIA_STR"
        });

        ListView datalist = (ListView) content.findViewById(R.id.laySelecaoDatalistView);
        datalist.setAdapter(adapter);
        datalist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When ValidClick rejects the "lstdata" click, the tap is ignored and the listener
                // is not called.
                if (!SelecaoData.this.app.ValidClick("lstdata")) {
                    return;
                }
                HandleDataSelecionada(position);
            }
        });

        LinearLayout slpick = (LinearLayout) content.findViewById(R.id.laySelecaoDataslPick);
        if (selecionaLoja) {
            slpick.setVisibility(View.VISIBLE);
        } else {
            slpick.setVisibility(View.GONE);
        }

        // The store picker is built and attached even when it is hidden, so selLoja is never null
        // in HandleDataSelecionada.
        selLoja = new SelecaoLoja(SelecaoData.this.app, LojaPadrao, ApenasAtivos);
        slpick.addView(selLoja.content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * All three ids stay 0 unless the store picker is in use. For example, with the picker hidden,
     * tapping position 7 reports the date one week after today with 0, 0, 0.
     */
    private void HandleDataSelecionada(int position) {

        int EmpresaDms = 0;
        int RevendaDms = 0;
        int IdLoja = 0;

        if (selecionaLoja) {
            IdLoja = selLoja.getLojaSelecionada();
            // A store id of 0 or less stops the selection with a warning, and the listener is not
            // called.
            if (IdLoja <= 0) {
                app.ut.MensagemAviso("Selecione uma loja para continuar.");
                return;
            }

            // obtem empresa dms/revenda dms
            SQLiteDatabase bdip = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
            DBLocalOperacoes op = new DBLocalOperacoes(bdip);

            // The id is an int turned into text, so the query holds only digits at that point.
            String sql = "select * from GER_EMPRESA where ID_ARQUIVO = " + String.valueOf(IdLoja);
            ERPDataTable dtEmpresa = op.BuscaDados(app.ctx, sql);
            // Reads the first matching row only, so the store is expected to have a row in
            // GER_EMPRESA.
            EmpresaDms = dtEmpresa.get(0).AsInteger("EMPRESA_DMS");
            RevendaDms = dtEmpresa.get(0).AsInteger("REVENDA_DMS");
        }
        ERPDataTable.ERPDataRow selecionado = dtDatas.Rows.get(position);
        // The stored date is formatted again as dd/MM/yyyy instead of reading DATA_STR; both come
        // from the same format string.
        listener.onSelected(app.ut.dateToString(selecionado.AsDate("DATA"), "dd/MM/yyyy"), IdLoja, EmpresaDms, RevendaDms);
    }

    /**
     * Dismisses first, then notifies the optional close listener with null arguments.
     */
    public void RemoverTela() {
        popupWindow.Dismiss();
        if (closedListener != null) {
            closedListener.onSelected(null, null);
        }
    }

    public void Show() {
        app.ut.HideSoftKeyBoard();
        // The cast requires the application class to be inicializacao. The current status-bar
        // color read there is handed to the popup.
        inicializacao inicializacao = ((inicializacao) app.ctx.getApplicationContext());
        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.DefaultTheme, inicializacao.getStatusColor(), false, PopupFadeSpeed.RightBottom, "SelecaoData", null, false);
    }
}
