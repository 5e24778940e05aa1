/*
 * Builds a full-screen form for sharing a vehicle: the user picks a store from locally stored
 * companies and edits a price, and the share button hands both back through OnShare. The
 * constructor inflates the layout, fills the store list from SQLite and wires the back key, the
 * exit area and the share button. Show then wraps the view in a popup, and RemoverTela closes it.
 * Show must run before anything reaches RemoverTela, because popupWindow is only assigned in Show.
 */
package movi.componentes.estoque;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.radiobutton.MaterialRadioButton;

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
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.ExtendedPopupWindow;

public class CompartilharVeiculo{
    public boolean telaVisivel = true;
    public Constantes.DataSelectedObject OnShare;
    public View content;

    /**
     * Initial price, shown formatted in the price field. On share, the value sent is the field's
     * text, not this number.
     */
    private double preco = 0;
    private int idEmpresaVeiculo;
    private Aplicacao app;
    private ExtendedPopupWindow popupWindow;
    private RadioGroup rgLoja;
    private RelativeLayout gridParent;
    private ExtendedInput edtPreco;
    private LinearLayout slSair;
    /**
     * Company rows behind the radio buttons, kept in the same order, so a checked button's child
     * index also picks its row here.
     */
    private ERPDataTable dtRevendas;

    public CompartilharVeiculo(Aplicacao app, double preco, String modelo, int idEmpresaVeiculo) {
        this.app = app;
        this.preco = preco;
        this.idEmpresaVeiculo = idEmpresaVeiculo;

        // Back closes the screen only on key release. The down event is left unconsumed.
        View.OnKeyListener keyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    RemoverTela();
                    return true;

                }
                return false;
            }
        };

        this.content = ((Activity)this.app.ctx).getLayoutInflater().inflate(R.layout.lay_compartilhar_veiculo, (ViewGroup) null);
        // The view has to be focusable in touch mode and hold focus, or its key listener would not
        // receive the back key.
        this.content.setFocusableInTouchMode(true);
        this.content.requestFocus();
        this.content.setOnKeyListener(keyListener);

        this.gridParent = (RelativeLayout)this.content.findViewById(R.id.gridParent);
        this.rgLoja = (RadioGroup)this.content.findViewById(R.id.rgLoja);

        TextView lblModelo = (TextView)this.content.findViewById(R.id.lblDesModelo);
        lblModelo.setText(modelo);

        int statusbar_height = this.app.ut.getStatusBarHeight();

        this.slSair = (LinearLayout)this.content.findViewById(R.id.slSair);
        // The top padding is the status bar height plus 5 dp, so the exit area sits below the
        // status bar. The other sides use fixed dp values converted to pixels.
        this.slSair.setPadding(this.app.ut.UnitDPtoInt(15), statusbar_height + this.app.ut.UnitDPtoInt(5), this.app.ut.UnitDPtoInt(15), this.app.ut.UnitDPtoInt(30));
        this.slSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompartilharVeiculo.this.RemoverTela();
            }
        });

        // Loja
        SQLiteDatabase db = DataBase.getInstance(this.app.ctx, this.app.configApp.DominioLogin, this.app.Modulo).getWritableDatabase();
        DBLocalOperacoes dbOpe = new DBLocalOperacoes(db);
        // Only companies flagged CONSULTA_ESTOQUE = 1 are offered, ordered by EMPRESA_DMS and then
        // REVENDA_DMS. Each row becomes one radio button labelled empresa.revenda - nome.
        this.dtRevendas = dbOpe.BuscaDados(this.app.ctx, "select * from GER_EMPRESA where CONSULTA_ESTOQUE = 1 order by EMPRESA_DMS, REVENDA_DMS");

        // index follows each row's position, so the configured default company can be preselected
        // by its position in the group.
        int index = -1;

        for (ERPDataTable.ERPDataRow r : this.dtRevendas.Rows) {
            index++;

            MaterialRadioButton rb = new MaterialRadioButton(this.app.ctx);
            rb.setPadding(0, this.app.ut.UnitDPtoInt(5), 0, this.app.ut.UnitDPtoInt(5));
            rb.setMinimumHeight(0);
            rb.setText(r.AsString("EMPRESA_DMS") + "." + r.AsString("REVENDA_DMS") + " - " + r.AsString("NOME"));

            this.app.FonteBold(rb, 16);
            rb.setTextColor(Color.BLACK);

            this.rgLoja.addView(rb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // When no row's ID equals IdEmpresaPadrao, no store starts checked, and share then
            // asks the user to choose one.
            if (r.AsInteger("ID") == this.app.Configuracoes.IdEmpresaPadrao) {
                this.app.ut.SetRadioGroupSelectedIndex(this.rgLoja, index);
            }
        }

        // Preço
        this.edtPreco = (ExtendedInput)this.content.findViewById(R.id.edtPreco);
        this.edtPreco.setText(Utils.FormatCurrency(this.preco));

        View btnShare = this.content.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("share")) return;

                // Verifica se selecionou uma loja
                View rb = CompartilharVeiculo.this.content.findViewById(rgLoja.getCheckedRadioButtonId());
                int index = rgLoja.indexOfChild(rb);
                if (index < 0) {
                    app.ut.MensagemAviso("Selecione uma loja para continuar.");
                    return;
                }

                RemoverTela();

                // Nome carries the chosen company's ID column as text. Valor carries the price
                // field's text exactly as it stands, in the currency format it was shown in unless
                // the user edited it. The popup is already dismissed when OnShare receives them.
                Geral.TParametro parametro = new Geral.TParametro();
                parametro.Nome = dtRevendas.get(index).AsString("ID");
                parametro.Valor = edtPreco.getText();

                OnShare.onSelected(parametro, "");
            }
        });
    }

    /**
     * Creates the popup around content using the application's current status colour. RemoverTela
     * later dismisses this same instance.
     */
    public void Show() {
        inicializacao init = (inicializacao) app.ctx.getApplicationContext();
        this.popupWindow = new ExtendedPopupWindow(
                app.ctx,
                app.ut,
                content,
                StatusBarColorStack.BlackTitle,
                init.getStatusColor(),
                false,
                PopupFadeSpeed.RightBottom,
                "CompartilharVeiculo",
                null,
                false
        );
    }

    public void RemoverTela() {
        // Hides the soft keyboard for the form before dismissing, in case the price field was
        // being edited.
        app.ut.HideKeyboardFromView(this.gridParent);
        this.popupWindow.Dismiss();
    }

}
