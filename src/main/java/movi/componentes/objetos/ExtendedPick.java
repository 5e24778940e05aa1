package movi.componentes.objetos;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;

/**
 * Form field that picks one row of an ERPDataTable: a caption (epCaption) over the picked row's
 * display column, or epHint while nothing is picked. A tap opens SelRegistro over the display
 * column; before SetDataSource gives a table, it calls OnNotInitialized instead.
 */
public class ExtendedPick extends LinearLayout {

    public Constantes.RowSelectedListener OnSelectedItemChanged;
    public Constantes.OnBtnOk OnNotInitialized;

    private final TextView lblCaption;
    private final TextView lblValor;
    private Aplicacao app;
    private ERPDataTable dt;
    private String colunaExibicao, colunaChave;
    private ERPDataTable.ERPDataRow selecionado;

    public ExtendedPick(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(ctx).inflate(R.layout.lay_extended_pick, this, true);
        lblCaption = findViewById(R.id.layExtendedPicklblCaption);
        lblValor = findViewById(R.id.layExtendedPicklblValor);

        TypedArray styles = ctx.obtainStyledAttributes(attrs, R.styleable.ExtendedPick, 0, 0);
        lblCaption.setText(styles.getString(R.styleable.ExtendedPick_epCaption));
        lblValor.setHint(styles.getString(R.styleable.ExtendedPick_epHint));
        styles.recycle();
        // Without epCaption, the caption row takes no space.
        lblCaption.setVisibility(Utils.StringEmpty(lblCaption.getText()) ? View.GONE : View.VISIBLE);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before SetDataSource, app is null, so taps skip the ValidClick check.
                if (app != null && !app.ValidClick("extendedpick" + getId())) return;
                PerformClick();
            }
        });
    }

    /**
     * Binds the field to dt (null leaves it waiting for a table) and clears the pick; the row whose
     * colunaChave equals chaveSelecionada, if any, is picked at once and reported.
     */
    public void SetDataSource(Aplicacao app, ERPDataTable dt, String colunaExibicao, String colunaChave, String chaveSelecionada) {
        this.app = app;
        this.dt = dt;
        this.colunaExibicao = colunaExibicao;
        this.colunaChave = colunaChave;
        // The previous pick is dropped without calling OnSelectedItemChanged.
        this.selecionado = null;
        lblValor.setText("");
        if (dt == null || Utils.StringEmpty(chaveSelecionada)) return;
        for (ERPDataTable.ERPDataRow row : dt.Rows) {
            // The first matching row wins, and it is reported through OnSelectedItemChanged.
            if (app.ut.IsEqual(row.AsString(colunaChave), chaveSelecionada)) {
                Seleciona(row);
                break;
            }
        }
    }

    /** Opens the picker, as a tap does. */
    public void PerformClick() {
        if (dt == null) {
            // The listener gets this view as its first argument.
            if (OnNotInitialized != null) OnNotInitialized.onSelected(this, "");
            return;
        }
        String titulo = Utils.StringEmpty(lblCaption.getText()) ? "Selecione" : lblCaption.getText().toString();
        // This is the table at open time. If SetDataSource changes dt while the picker is up, the
        // later result is dropped.
        final ERPDataTable tabela = dt;
        SelRegistro sel = new SelRegistro(app, titulo, null, tabela.ToStringArray(colunaExibicao, false), null, null, null, null, null, false, null, true);
        sel.listener = new SelRegistroAdapter.SelRegistroListener() {
            @Override
            public void onSelected(String selecionado) {
                // The picker returns the row index as text.
                int i = Integer.parseInt(selecionado);
                // An index beyond the table is ignored.
                if (tabela == dt && i < tabela.Count()) Seleciona(tabela.get(i));
            }
        };
        sel.Show();
    }

    private void Seleciona(ERPDataTable.ERPDataRow row) {
        selecionado = row;
        String texto = row.AsString(colunaExibicao);
        lblValor.setText(texto);
        if (OnSelectedItemChanged != null) OnSelectedItemChanged.onRowSelected(row, texto);
    }

    public boolean IsNull() {
        return selecionado == null;
    }

    /** The picked row's key column; 0 when nothing is picked. */
    public long AsLong() {
        return selecionado == null ? 0 : selecionado.AsLong(colunaChave);
    }

    /** The picked row's key column; "" when nothing is picked. */
    public String AsString() {
        return selecionado == null ? "" : selecionado.AsString(colunaChave);
    }
}
