/*
 * Builds a popup that shows a kit: a header, one row per kit item, a total price and an
 * installment summary. It can also add the kit to a request when the user confirms. The
 * constructor inflates the layout, wires the buttons and the back key, and starts BuscaDadosKit at
 * once. Show must run before any close path, because RemoverTela dismisses the popupWindow that
 * Show creates. Both loading and confirming call the app on a worker thread, store the success
 * flag in operacaook, and post the view updates back to the main looper.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;

/**
 * Owns one inflated view tree and the popup that wraps it, so each instance serves a single
 * display of one kit.
 */
public class DadosKit {

    private Aplicacao app;
    /**
     * Kit header rows filled by app.BuscaDadosKit on the worker thread; only the first row is
     * read, on the main thread after the post.
     */
    private ERPDataTable dtKitCapa ;
    /**
     * Kit item rows; each row becomes one line in slItens and adds its PRECO to the total.
     */
    private ERPDataTable dtKitItens ;

    private TextView lblTitulo;
    private TextView lblTipo;
    private LinearLayout slItens;

    private TextView lblPrecoTotal;
    private TextView lblPreco;

    private int empresa;
    private int revenda;
    private long contato;
    private int nroSolicitacao;
    private String codigo;
    private String tipoServico;
    private long cliente;
    private int parcelas;
    private boolean apenasConsulta;
    private String tipoPacote;
    private String chassi;
    /**
     * Written by whichever worker thread ran last (load or confirm) and read in the posted
     * runnable that follows it.
     */
    private boolean operacaook;


    private View progress;
    public ExtendedPopupWindow popupWindow;
    /**
     * Optional callback, invoked with two empty strings only after a successful confirm; a null
     * listener is skipped.
     */
    public Constantes.OnBtnOk listener;

    public View content;

    /**
     * Stores every argument for the later calls to the app, builds the view and starts loading the
     * kit data before Show is called. When apenasConsulta is true, the screen is read-only:
     * confirming only closes it.
     */
    public DadosKit(
            Aplicacao app,
            int empresa,
            int revenda,
            long contato,
            int nroSolicitacao,
            String codigo,
            String tipoServico,
            long cliente,
            int parcelas,
            boolean apenasConsulta,
            String tipoPacote,
            String chassi) {

        this.app = app;
        this.empresa = empresa;
        this.revenda = revenda;
        this.contato = contato;
        this.nroSolicitacao = nroSolicitacao;
        this.codigo = codigo;
        this.tipoServico = tipoServico;
        this.cliente = cliente;
        this.parcelas = parcelas;
        this.apenasConsulta = apenasConsulta;
        this.tipoPacote = tipoPacote;
        this.chassi = chassi;

        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_dados_kit, null);
        // The view must be focusable and hold focus to receive the back-key events handled below.
        content.setFocusableInTouchMode(true);
        content.requestFocus();


        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP closes the screen once per press, and returning true
                // consumes the key so nothing else handles it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        });

        Button btnConfirmar = (Button) content.findViewById(R.id.btnConfirmar);
        // The button switches to the black drawable only when the configured background is white.
        // It then gets white text only if the configured text color is black, so its text stays
        // readable on the dark background.
        if (app.ctx.getResources().getString(R.string.botao_acao_background_colorS).equals("#FFFFFF")) {
            btnConfirmar.setBackgroundResource(R.drawable.botao_acao_black);
            if (app.ctx.getResources().getString(R.string.botao_acao_text_colorS).equals("#000000")) {
                btnConfirmar.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }

        progress = content.findViewById(R.id.layProgressOverlay);
        // The overlay starts hidden; each background task shows it while it runs and hides it in
        // its posted result.
        progress.setVisibility(View.GONE);

        lblTitulo = (TextView) content.findViewById(R.id.lblTitulo);
        lblTipo = (TextView) content.findViewById(R.id.lblTipo);
        slItens = (LinearLayout) content.findViewById(R.id.slItens);
        lblPrecoTotal = (TextView) content.findViewById(R.id.lblPrecoTotal);
        lblPreco = (TextView) content.findViewById(R.id.lblPreco);

        Button btnFechar = (Button) content.findViewById(R.id.btnCancelar);
        btnFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored unless app.ValidClick accepts the given key.
                if (!app.ValidClick("fechar")) return;
                RemoverTela();
            }
        });

        // Tapping the top label area closes the screen the same way as the cancel button.
        RelativeLayout grdLabelTop = (RelativeLayout)content.findViewById(R.id.grdLabelTop);
        grdLabelTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("fechar")) return;
                RemoverTela();
            }
        });

        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnConfirmar")) return;
                // In read-only mode confirm just closes; otherwise it adds the kit through
                // OperacaoPecaServico, which closes the screen on success.
                if (apenasConsulta) {
                    RemoverTela();
                } else {
                    OperacaoPecaServico();
                }
            }
        });


        // Read-only mode hides cancel and relabels confirm, because both buttons would then only
        // close the screen.
        if (apenasConsulta) {
            btnFechar.setVisibility(View.GONE);
            btnConfirmar.setText("Voltar");
        } else {
            btnFechar.setVisibility(View.VISIBLE);
            btnConfirmar.setText("Confirmar");
        }

        BuscaDadosKit();
    }


    /**
     * Calls app.OperacaoPecaServico off the main thread with the fixed codes "I" and "K", the
     * stored ids and the kit code. Every other argument is zero, empty or false. On failure it
     * shows the app's error message and keeps the screen open. On success it closes the screen and
     * then notifies the listener.
     */
    private void OperacaoPecaServico() {

        progress.setVisibility(View.VISIBLE);
        // The handler is tied to the main looper so the posted runnable may touch the views.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {

                operacaook = app.OperacaoPecaServico(
                        "I",
                        "K",
                        empresa,
                        revenda,
                        contato,
                        nroSolicitacao,
                        0,
                        codigo ,
                        0,
                        0,
                        "",
                        "",
                        0,
                        0,
                        false,
                        0,
                        0,
                        0,
                        0);

                handler.post(new Runnable() {
                    public void run() {

                        // If the activity is finishing, the result is dropped before any view is
                        // touched.
                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                            return;
                        }

                        RemoverTela();

                        if(null == listener)
                            return;

                        listener.onSelected("", "");

                    }
                });
            }
        }).start();
    }

    /**
     * Loads the kit header and items on a worker thread, then rebuilds the item list on the main
     * thread. A failed call shows the app's error message. An empty header shows a fixed warning.
     * In both cases the list and totals are left unchanged.
     */
    private void BuscaDadosKit() {

        progress.setVisibility(View.VISIBLE);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Fresh tables on each call, so rows from an earlier load never mix with this one.
                dtKitCapa = new ERPDataTable(app.ctx, app.Modulo);
                dtKitItens = new ERPDataTable(app.ctx, app.Modulo);

                operacaook = app.BuscaDadosKit(
                        dtKitCapa,
                        dtKitItens,
                        empresa,
                                revenda,
                                contato,
                                nroSolicitacao,
                                codigo,
                                tipoServico,
                                cliente,
                                tipoPacote,
                                chassi);

                handler.post(new Runnable() {
                    public void run() {

                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro());
                            return;
                        }

                        if (dtKitCapa.Count() == 0) {
                            app.ut.MensagemAviso("Não foi possível buscar os dados do kit");
                            return;
                        }

                        // Title and type both come from the first header row; the type line joins
                        // the KIT and TIPO columns with a dash.
                        lblTitulo.setText(dtKitCapa.get(0).AsString("DES_KIT"));
                        lblTipo.setText(dtKitCapa.get(0).AsString("KIT") + "-" + dtKitCapa.get(0).AsString("TIPO"));

                        // Sizes are converted from dp once, before the loop, and shared by every
                        // row.
                        final int espessura_borda = app.ut.UnitDPtoInt(1);
                        final int margem_item = app.ut.UnitDPtoInt(2);
                        final int margem_lateral = app.ut.UnitDPtoInt(5);
                        final int margem_direita = app.ut.UnitDPtoInt(20);
                        final int tamanho_icone = app.ut.UnitDPtoInt(32);

                        // The list is cleared first so that a repeated load replaces the rows
                        // instead of appending to them.
                        slItens.removeAllViews();

                        // linha counts rows from 1 and is used only to decide where separators go.
                        int linha = 0;
                        double precoTotal = 0;
                        for (ERPDataTable.ERPDataRow row : dtKitItens.Rows) {

                            linha++;
                            LinearLayout.LayoutParams layItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layItemParams.setMargins(0, margem_item, 0, margem_item);
                            LinearLayout layItem = new LinearLayout(app.ctx);
                            layItem.setLayoutParams(layItemParams);
                            layItem.setOrientation(LinearLayout.HORIZONTAL);
                            // With a weight sum of 1, the text column (weight 1) takes all the
                            // width left over after the fixed-size icon.
                            layItem.setWeightSum(1);

                            LinearLayout.LayoutParams layIconeParams = new LinearLayout.LayoutParams(tamanho_icone, tamanho_icone);
                            layIconeParams.gravity = Gravity.CENTER_VERTICAL;
                            layIconeParams.setMargins(margem_lateral, 0, 0, 0);
                            ImageView imgIcone = new ImageView(app.ctx);
                            imgIcone.setLayoutParams(layIconeParams);

                            String sTipoServico = "";
                            // Only TIPO "P" gets the tire icon and the " Un." unit suffix; any
                            // other value, empty included, gets the mechanic icon and " Hr.".
                            if (row.AsString("TIPO").equals("P")) {
                                imgIcone.setImageResource(R.drawable.ic_pneu);
                                sTipoServico = " Un.";
                            } else {
                                imgIcone.setImageResource(R.drawable.ic_mecanico_2);
                                sTipoServico = " Hr.";
                            }

                            layItem.addView(imgIcone, layIconeParams);

                            LinearLayout.LayoutParams layTextoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layTextoParams.weight = 1;
                            layTextoParams.setMargins(margem_lateral, 0, margem_lateral, 0);
                            layTextoParams.gravity = Gravity.CENTER_VERTICAL;
                            LinearLayout layTexto = new LinearLayout(app.ctx);
                            layTexto.setOrientation(LinearLayout.VERTICAL);
                            layItem.addView(layTexto, layTextoParams);


                            LinearLayout.LayoutParams lblDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            TextView lblDesc = new TextView(app.ctx);
                            lblDesc.setEllipsize(TextUtils.TruncateAt.END);
                            lblDesc.setMaxLines(1);
                            app.FonteBold(lblDesc, 16);
                            lblDesc.setTextColor(Color.parseColor("#000000"));
                            // Single line with an ellipsis at the end, so a long description never
                            // pushes the row taller.
                            lblDesc.setText(row.AsString("ITEM_ESTOQUE_PUB") + " - " + row.AsString("DES_ITEM_ESTOQUE"));
                            layTexto.addView(lblDesc, lblDescParams);


                            RelativeLayout.LayoutParams lblPrecoGroupParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            RelativeLayout lblPrecoGroup = new RelativeLayout(app.ctx);

                            layTexto.addView(lblPrecoGroup, lblPrecoGroupParams);


                            TextView lblUnitario = new TextView(app.ctx);
                            app.FonteNormal(lblUnitario, 14);
                            lblUnitario.setTextColor(Color.parseColor("#000000"));
                            // Shows the unit value times the quantity with the unit suffix, both
                            // run through FormatCurrency.
                            lblUnitario.setText("R$ " + app.ut.FormatCurrency(row.AsFloat("VAL_UNITARIO")) + " x " + app.ut.FormatCurrency(row.AsFloat("QUANTIDADE"))+ sTipoServico);
                            lblPrecoGroup.addView(lblUnitario);

                            RelativeLayout.LayoutParams lblPrecoParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lblPrecoParams.setMargins(0, 0, margem_direita,0);
                            // Both the right and the end alignment rules are set, so the row total
                            // sits at the right edge, inset by margem_direita.
                            lblPrecoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            lblPrecoParams.addRule(RelativeLayout.ALIGN_PARENT_END);

                            // This local lblPreco shadows the field of the same name only inside
                            // the loop; after the loop, the name refers to the field again.
                            TextView lblPreco = new TextView(app.ctx);
                            app.FonteNormal(lblPreco, 14);
                            lblPreco.setTextColor(Color.parseColor("#3b832f"));
                            lblPreco.setText("Total R$ " + app.ut.FormatCurrency(row.AsFloat("PRECO")));
                            // When the configuration turns unit prices off, both price labels are
                            // hidden but still added, and PRECO still counts toward the total.
                            if(!app.Configuracoes.OrcamentoMostraUnitario){
                                lblUnitario.setVisibility(View.GONE);
                                lblPreco.setVisibility(View.GONE);
                            }
                            lblPrecoGroup.addView(lblPreco, lblPrecoParams);


                            slItens.addView(layItem, layItemParams);

                            // A separator is added after every row except the last. With 3 items,
                            // linha 1 and 2 add one each and linha 3 adds none, giving 2 lines.
                            if (linha < dtKitItens.Count()) {
                                LinearLayout.LayoutParams layLinhaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, espessura_borda);
                                layLinhaParams.setMargins(margem_lateral, margem_item, margem_lateral, margem_item);

                                LinearLayout layLinha = new LinearLayout(app.ctx);
                                layLinha.setBackgroundColor(Color.LTGRAY);

                                slItens.addView(layLinha, layLinhaParams);
                            }

                            //soma
                            precoTotal += row.AsFloat("PRECO");

                        }

                        lblPrecoTotal.setText("R$ " + app.ut.FormatCurrency(precoTotal));

                        // Opens the local database on the main thread to read what the same
                        // contact already has in its requests.
                        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
                        DBLocalOperacoes operacoesLocais = new DBLocalOperacoes(db);

                        // Sums VAL_TOTAL over the items of every local request that matches this
                        // empresa, revenda and contato.
                        String SQLComando = "select sum(VAL_TOTAL) from OFI_SOLICITACAO_ITEM " +
                                " where ID_SOLICITACAO in (select ID from OFI_SOLICITACAO " +
                                "                          where EMPRESA = " + empresa + " " +
                                "                         and REVENDA = " + revenda + " " +
                                "                         and CONTATO = " + contato + ")";

                        double SomaAtual = operacoesLocais.ExecutaSQLDouble(SQLComando);

                        // The requested installment count, the kit total, the configured minimum
                        // installment value and the existing sum all go to BuscaDadosParcela. The
                        // resulting count and installment value are shown.
                        Geral.TParcela parcela = app.ut.BuscaDadosParcela(parcelas, precoTotal, app.Configuracoes.ValorParcelaMinima, SomaAtual);

                        // Here lblPreco is the field from the layout, not a row's label. It shows
                        // the count, an "x", and the formatted installment value.
                        lblPreco.setText(parcela.Quantidade + "x " + app.ut.FormatCurrency(parcela.ValorParcela));

                    }
                });
            }
        }).start();
    }

    /**
     * Requires Show to have run first, since popupWindow is only assigned there.
     */
    private void RemoverTela() {
        popupWindow.Dismiss();
    }
    public void Show(){

        // The application context is cast to inicializacao to read the status bar color used by
        // the popup.
        inicializacao ini = (inicializacao) app.ctx.getApplicationContext();
        // Wraps the already built content in an ExtendedPopupWindow and keeps it in popupWindow
        // for RemoverTela. The load started in the constructor may still be running at this point.
        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.WhiteTitle, ini.getStatusColor(), false, PopupFadeSpeed.RightBottom, "DadosKit", null, true);
    }
}
