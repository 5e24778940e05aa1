/*
 * Builds and drives a listing filter header: a search box, range sliders for year, price and
 * mileage, a favourites toggle, a sort sheet and a collapsible options panel. The owner assigns
 * showListener and listener, sets MaiorKm, MaiorPreco, MenorAno and qtdFavorito, then calls
 * Atualiza, which recreates the three sliders sized to those values. Slider, search and favourite
 * changes go through AtualizaParametros. It copies the slider positions, the search text and a
 * company list read once from the local database into parametros, counts the active filters for
 * the badge and shows or hides each range's clear button. listener is then called with nulls so
 * the owner can query again, and the owner reports the result count back through
 * AtualizaQtdFiltrado.
 */
package movi.componentes.veiculo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.guilhe.views.SeekBarRangedView;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.objetos.ExtendedLayout;
import movi.componentes.telas.ActionSheet;

/**
 * Holds the filter state and the inflated view. It is not usable until the owner has set both
 * listeners and called Atualiza, because most handlers call listener and read the slider fields.
 */
public class EstoqueFiltro {
    private Aplicacao app;
    public View content;
    private LinearLayout gridTop;

    /**
     * The filter state read by the owner. Most of it is rewritten by AtualizaParametros, Favoritos
     * is flipped by the favourite tap, and Ordenacao is set by the sort sheet.
     */
    public Geral.TEstoqueFiltro parametros;

    /**
     * Receives 1 when the options panel opens and 0 when it closes, always with an empty string.
     */
    public Constantes.DataSelectedInteger showListener;
    /**
     * Called with (null, null) after each filter or sort change. Many handlers call it without a
     * null check, so it must be assigned before the view is shown.
     */
    public Constantes.OnBtnOk listener;

    //region Topo
    private TextView lblQtdFiltro;
    private ExtendedImageView imgOrder;
    private TextView lblOrder;
    private TextView lblFiltrar;
    private ExtendedImageView imgFiltrar;
    //endregion Topo

    // region SliderView
    private SeekBarRangedView sliderAno;
    private TextView lblAnoDe;
    private TextView lblAnoAte;
    private TextView lblPrecoDe;
    private TextView lblPrecoAte;
    private TextView lblKmDe;
    private TextView lblKmAte;
    private SeekBarRangedView sliderKm;
    private SeekBarRangedView sliderPreco;
    /**
     * MaiorKm, MaiorPreco and MenorAno are set by the owner before Atualiza and define the slider
     * limits. Changing them has no effect until Atualiza runs again.
     */
    public long MaiorKm;
    public double MaiorPreco;
    public int MenorAno;
    /**
     * Step size shared by the price and mileage sliders and their plus and minus buttons. It is
     * also the unit the slider tops are rounded up to.
     */
    private long fatorPreco = 1000;
    /**
     * Makes only the first Atualiza force a full AtualizaParametros.
     */
    private boolean primeiraVez = true;
    /**
     * True only while Atualiza is rebuilding the sliders. It is public and not read inside this
     * class.
     */
    public boolean atualizando = false;

    // endregion SliderView

    //region Favoritos
    private ExtendedImageView imgFavorito;
    private TextView lblFavorito;
    private TextView lblQtdFavorito;
    private TextView lblQtdAnuncios;
    public int qtdFavorito;
    //endregion Favoritos

    private LinearLayout slPreco;
    private LinearLayout slAno;
    private LinearLayout slKm;
    private EditText edtSearch;
    private LinearLayout llCancel;
    private Button btnAtualizar;

    private LinearLayout slOptions;

    private View btnCancelaAnoSlider;
    private View btnCancelaPrecoSlider;
    private View btnCancelaKmSlider;
    /**
     * Company list read once in the constructor and copied into parametros.FiltroLoja on every
     * recalculation, so it stays fixed for the life of this object.
     */
    private String listaEmpresaPadrao;

    public EstoqueFiltro(Aplicacao app) {
        this.app = app;
        // Inflated with a null root, so content has no parent and the owner must add it to a
        // container itself.
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_estoque_filtro, null);
        parametros = new Geral.TEstoqueFiltro();

        gridTop = content.findViewById(R.id.gridTop);

        lblQtdFiltro = content.findViewById(R.id.lblQtdFiltro);
        imgOrder = content.findViewById(R.id.imgOrder);
        lblOrder = content.findViewById(R.id.lblOrder);
        lblFiltrar = content.findViewById(R.id.lblFiltrar);
        imgFiltrar = content.findViewById(R.id.imgFiltrar);

        lblAnoDe = content.findViewById(R.id.lblAnoDe);
        lblAnoAte = content.findViewById(R.id.lblAnoAte);
        lblPrecoDe = content.findViewById(R.id.lblPrecoDe);
        lblPrecoAte = content.findViewById(R.id.lblPrecoAte);
        lblKmDe = content.findViewById(R.id.lblKmDe);
        lblKmAte = content.findViewById(R.id.lblKmAte);

        imgFavorito = content.findViewById(R.id.imgFavorito);
        lblFavorito = content.findViewById(R.id.lblFavorito);
        lblQtdFavorito = content.findViewById(R.id.lblQtdFavorito);
        lblQtdAnuncios = content.findViewById(R.id.lblQtdAnuncios);

        slPreco = content.findViewById(R.id.slPreco);
        slAno = content.findViewById(R.id.slAno);
        slKm = content.findViewById(R.id.slKm);

        ExtendedLayout layoutPrincipal = content.findViewById(R.id.layoutPrincipal);
        int sb = this.app.ut.getStatusBarHeight();
        // The cast requires layoutPrincipal's parent in the layout to be a LinearLayout. The top
        // margin adds the status bar height to 2dp so the header sits below the status bar.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutPrincipal.getLayoutParams();
        lp.setMargins(this.app.ut.UnitDPtoInt(10),
                sb + this.app.ut.UnitDPtoInt(2),
                this.app.ut.UnitDPtoInt(10),
                0);

        // Search Box
        edtSearch = content.findViewById(R.id.edtSearch);
        // searchWatcher is a field initializer, so it already exists when the constructor body
        // runs.
        edtSearch.addTextChangedListener(searchWatcher);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean Result = false;
                // Only the Done action is consumed, by closing the keyboard. Any other IME action
                // returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(textView);
                    Result = true;
                }
                return Result;
            }
        });

        llCancel = content.findViewById(R.id.llCancel);
        // Hidden until the watcher sees text. Clearing the text here also goes through the
        // watcher, which recalculates the filter and notifies listener.
        llCancel.setVisibility(View.GONE);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("llcancel")) return;
                edtSearch.setText("");
                app.ut.HideKeyboardFromView(edtSearch);
            }
        });

        content.findViewById(R.id.slVoltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the open options panel first and finishes the activity only when the
                // panel is already closed. The ValidClick check applies only to the finish path.
                if (slOptions.getVisibility()==View.VISIBLE) EscondeMostraFiltro();
                else {
                    if (!app.ValidClick("voltar")) return;
                    ((Activity) app.ctx).finish();
                }
            }
        });

        content.findViewById(R.id.slOrdenar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("ordenar")) return;
                // Closes the panel before the sort sheet opens, so the two are never shown
                // together.
                if(slOptions.getVisibility()==View.VISIBLE) EscondeMostraFiltro();
                app.ut.HideKeyboardFromView(edtSearch);
                handle_Ordenar();
            }
        });

        content.findViewById(R.id.slFiltrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a panel fade is running. animando is cleared only by the
                // fade's end callback.
                if (animando) return;
                EscondeMostraFiltro();
            }
        });

        btnAtualizar = content.findViewById(R.id.btnAtualizar);
        btnAtualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (animando) return;
                EscondeMostraFiltro();
            }
        });

        content.findViewById(R.id.slFavorito).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (animandoFavorito) return;
                // The flag is flipped before AtualizaFavorito, which reads it to pick the icon and
                // colour and then recalculates the parameters.
                parametros.Favoritos = !parametros.Favoritos;
                AtualizaFavorito(true);
            }
        });

        slOptions = content.findViewById(R.id.slOptions);
        // The panel starts half transparent, so the first open fades in from 0.5 to 1.
        slOptions.setAlpha(0.5f);
        slOptions.setVisibility(View.GONE);

        content.findViewById(R.id.slModelo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("slModelo")) return;
                edtSearch.requestFocus();
                app.ut.ShowKeyboardFromView(edtSearch);
            }
        });

        // sliderAno and the other sliders are created by Atualiza, so this button and the other
        // step buttons depend on Atualiza having run.
        content.findViewById(R.id.btnAnoMaxInc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                // The plus and minus buttons move one thumb by a single step. They stop at the
                // slider's limit and never let the two thumbs cross. The setters fire onChanged,
                // which recalculates the parameters and notifies the listener.
                if (sliderAno.getSelectedMaxValue()<sliderAno.getMaxValue()) {
                    sliderAno.setSelectedMaxValue(sliderAno.getSelectedMaxValue()+1);
                }
            }
        });

        content.findViewById(R.id.btnAnoMaxDec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderAno.getSelectedMaxValue()>sliderAno.getSelectedMinValue()) {
                    sliderAno.setSelectedMaxValue(sliderAno.getSelectedMaxValue()-1);
                }
            }
        });

        content.findViewById(R.id.btnAnoMinInc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderAno.getSelectedMinValue()<sliderAno.getSelectedMaxValue()) {
                    sliderAno.setSelectedMinValue(sliderAno.getSelectedMinValue()+1);
                }
            }
        });

        content.findViewById(R.id.btnAnoMinDec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderAno.getSelectedMinValue()>sliderAno.getMinValue()) {
                    sliderAno.setSelectedMinValue(sliderAno.getSelectedMinValue()-1);
                }
            }
        });

        btnCancelaAnoSlider = content.findViewById(R.id.btnCancelaAnoSlider);
        btnCancelaAnoSlider.setVisibility(View.GONE);
        btnCancelaAnoSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("btncancelanoslider")) return;

                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                // Reset puts both thumbs back at the slider limits, which makes AtualizaParametros
                // treat this dimension as unfiltered. As after dragging a slider, the setters'
                // onChanged notifies the listener.
                sliderAno.setSelectedMinValue((float) sliderAno.getMinValue());
                sliderAno.setSelectedMaxValue((float) sliderAno.getMaxValue());
                AtualizaParametros();
            }
        });

        content.findViewById(R.id.btnPrecoMaxInc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderPreco.getSelectedMaxValue()<sliderPreco.getMaxValue()) {
                    // Price moves by fatorPreco per tap, which matches the slider's progress steps
                    // built in Atualiza.
                    sliderPreco.setSelectedMaxValue(sliderPreco.getSelectedMaxValue()+fatorPreco);
                }
            }
        });

        content.findViewById(R.id.btnPrecoMaxDec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderPreco.getSelectedMaxValue()>sliderPreco.getSelectedMinValue()) {
                    sliderPreco.setSelectedMaxValue(sliderPreco.getSelectedMaxValue()-fatorPreco);
                }
            }
        });

        content.findViewById(R.id.btnPrecoMinInc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderPreco.getSelectedMinValue()<sliderPreco.getSelectedMaxValue()) {
                    sliderPreco.setSelectedMinValue(sliderPreco.getSelectedMinValue()+fatorPreco);
                }
            }
        });

        content.findViewById(R.id.btnPrecoMinDec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderPreco.getSelectedMinValue()>sliderPreco.getMinValue()) {
                    sliderPreco.setSelectedMinValue(sliderPreco.getSelectedMinValue()-fatorPreco);
                }
            }
        });

        btnCancelaPrecoSlider = content.findViewById(R.id.btnCancelaPrecoSlider);
        btnCancelaPrecoSlider.setVisibility(View.GONE);
        btnCancelaPrecoSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("btncancelaprecoslider")) return;
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                // Same reset as the year clear button, applied to the price range.
                sliderPreco.setSelectedMinValue((float) sliderPreco.getMinValue());
                sliderPreco.setSelectedMaxValue((float) sliderPreco.getMaxValue());
                AtualizaParametros();
            }
        });

        content.findViewById(R.id.btnKmMaxInc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderKm.getSelectedMaxValue()<sliderKm.getMaxValue()) {
                    // Mileage also steps by fatorPreco, the same spacing as its slider steps. For
                    // example, a top value of 124,000 drops to 123,000 on a decrement.
                    sliderKm.setSelectedMaxValue(sliderKm.getSelectedMaxValue()+fatorPreco);
                }
            }
        });

        content.findViewById(R.id.btnKmMaxDec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderKm.getSelectedMaxValue()>sliderKm.getSelectedMinValue()) {
                    sliderKm.setSelectedMaxValue(sliderKm.getSelectedMaxValue()-fatorPreco);
                }
            }
        });

        content.findViewById(R.id.btnKmMinInc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderKm.getSelectedMinValue()<sliderKm.getSelectedMaxValue()) {
                    sliderKm.setSelectedMinValue(sliderKm.getSelectedMinValue()+fatorPreco);
                }
            }
        });

        content.findViewById(R.id.btnKmMinDec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                if (sliderKm.getSelectedMinValue()>sliderKm.getMinValue()) {
                    sliderKm.setSelectedMinValue(sliderKm.getSelectedMinValue()-fatorPreco);
                }
            }
        });

        btnCancelaKmSlider = content.findViewById(R.id.btnCancelaKmSlider);
        btnCancelaKmSlider.setVisibility(View.GONE);
        btnCancelaKmSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("btncancelakmslider")) return;
                app.ut.HideKeyboardFromView(edtSearch);
                app.ut.ToqueFeedback();
                // Same reset as the year clear button, applied to the mileage range.
                sliderKm.setSelectedMinValue((float) sliderKm.getMinValue());
                sliderKm.setSelectedMaxValue((float) sliderKm.getMaxValue());

                AtualizaParametros();
            }
        });

        // Lê a lista de empresas do filtro padrão

        SQLiteDatabase DB = DataBase.getInstance(app.ctx,app.configApp.DominioLogin,app.Modulo).getWritableDatabase();
        DBLocalOperacoes Operacoes = new DBLocalOperacoes(DB);
        listaEmpresaPadrao = Operacoes.ExecutaSQLString("select LISTA_EMPRESAS_FILTRO from GER_EMPRESA where ID_ARQUIVO = " + app.Configuracoes.IdEmpresaPreferencia);
    }

    /**
     * Picks the singular or plural wording for the label: 0 gives the "none found" text, 1 the
     * singular and anything else the count with the plural. The refresh button always shows the
     * raw count.
     */
    public void AtualizaQtdFiltrado(int qtdFiltrado) {
        // Atualiza quantidade filtrada
        if (qtdFiltrado == 0) lblQtdAnuncios.setText("Nenhum anúncio encontrado");
        else {
            if (qtdFiltrado == 1) lblQtdAnuncios.setText("1 anúncio encontrado");
            else lblQtdAnuncios.setText(qtdFiltrado + " anúncios encontrados");
        }
        btnAtualizar.setText("Atualizar (" + qtdFiltrado + ")");
    }

    /**
     * Toggles the options panel. Visibility is the state: VISIBLE means open, anything else means
     * closed.
     */
    public void EscondeMostraFiltro() {
        app.ut.HideKeyboardFromView(edtSearch);
        // Set before either branch so the Filtrar and Atualizar handlers ignore taps until the
        // current fade ends.
        animando=true;
        if (slOptions.getVisibility()!=View.VISIBLE) {
            // The owner is told before the panel appears. The Filtrar label and icon turn orange
            // while the panel is open.
            showListener.onSelected(1,"");
            lblFiltrar.setTextColor(Color.parseColor("#E57404"));
            imgFiltrar.setTintColor(Color.parseColor("#E57404"));

            slOptions.setVisibility(View.VISIBLE);
            slOptions.animate().alpha(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // view.animate() returns the same animator every time, so the listener is
                    // removed to stop it firing again on later slOptions animations.
                    slOptions.animate().setListener(null);
                    animando=false;
                }
            });
        }
        else {
            showListener.onSelected(0,"");
            app.ut.HideKeyboardFromView(edtSearch);
            lblFiltrar.setTextColor(Color.parseColor("#000000"));
            imgFiltrar.setTintColor(Color.parseColor("#000000"));

            // The fade to 0.5 starts but the panel is hidden immediately below, so the fade is not
            // seen. Its effects are leaving alpha at 0.5 for the next fade-in and clearing
            // animando when it ends.
            slOptions.animate().alpha(0.5f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    slOptions.animate().setListener(null);
                    animando = false;
                }
            });
            slOptions.setVisibility(View.GONE);
        }
    }

    /**
     * These are fields rather than locals because the double-brace initializers in handle_Ordenar
     * read them, and a local reassigned in the if-chain could not be captured there.
     */
    private String corFundo0 = "";
    private String corFundo1 = "";
    private String corFundo2 = "";
    private String corFundo3 = "";
    private String corFundo4 = "";
    private String corFundo5 = "";
    private String corFundo6 = "";
    /**
     * Rebuilds the sort options each time so that the current Ordenacao is highlighted, then opens
     * them in an ActionSheet.
     */
    private void handle_Ordenar() {
        // Every entry is reset to white first, so only the current choice ends up highlighted.
        corFundo0 = "#FFFFFF";
        corFundo1 = "#FFFFFF";
        corFundo2 = "#FFFFFF";
        corFundo3 = "#FFFFFF";
        corFundo4 = "#FFFFFF";
        corFundo5 = "#FFFFFF";
        corFundo6 = "#FFFFFF";

        // An empty Ordenacao and "0" both highlight the first entry. The codes "0" to "6" are
        // checked in the same order the buttons are added below.
        if (Utils.StringEmpty(parametros.Ordenacao) || parametros.Ordenacao.equals("0")) {
            corFundo0 = "#FFE717";
        }
        if (!Utils.StringEmpty(parametros.Ordenacao)) {
            if (parametros.Ordenacao.equals("1")) {
                corFundo1 = "#FFE717";
            }
            if (parametros.Ordenacao.equals("2")) {
                corFundo2 = "#FFE717";
            }
            if (parametros.Ordenacao.equals("3")) {
                corFundo3 = "#FFE717";
            }
            if (parametros.Ordenacao.equals("4")) {
                corFundo4 = "#FFE717";
            }
            if (parametros.Ordenacao.equals("5")) {
                corFundo5 = "#FFE717";
            }
            if (parametros.Ordenacao.equals("6")) {
                corFundo6 = "#FFE717";
            }
        }

        ArrayList<Geral.TBotao> botoes = new ArrayList<>();
        // Each entry is an anonymous TBotao subclass whose instance initializer sets its fields.
        botoes.add(new Geral.TBotao() {{
            Texto = "Sugerida";
            CorTexto = "#000000";
            CorFundo = corFundo0;
            CorBorda = "";
            IconeInt = R.drawable.ic_order_menor_maior;
            CornerRadious = 5;
        }});
        botoes.add(new Geral.TBotao() {{
            Texto = "Menor Preço";
            CorTexto = "#000000";
            CorFundo = corFundo1;
            CorBorda = "";
            IconeInt = R.drawable.ic_order_menor_maior;
            CornerRadious = 5;
        }});
        botoes.add(new Geral.TBotao() {{
            Texto = "Maior Preço";
            CorTexto = "#000000";
            CorFundo = corFundo2;
            CorBorda = "";
            IconeInt = R.drawable.ic_order_maior_menor;
            CornerRadious = 5;
        }});
        botoes.add(new Geral.TBotao() {{
            Texto = "Marca e Modelo";
            CorTexto = "#0d4b78";
            CorFundo = corFundo3;
            CorBorda = "";
            IconeInt = R.drawable.ic_order_ascendente;
            CornerRadious = 5;
            IconTintColor = "#0d4b78";
        }});
        botoes.add(new Geral.TBotao() {{
            Texto = "Ano Mais Novo";
            CorTexto = "#894502";
            CorFundo = corFundo4;
            CorBorda = "";
            IconeInt = R.drawable.ic_order_maior_menor;
            CornerRadious = 5;
            IconTintColor = "#894502";
        }});
        botoes.add(new Geral.TBotao() {{
            Texto = "Menor Quilometragem";
            CorTexto = "#000000";
            CorFundo = corFundo5;
            CorBorda = "";
            IconeInt = R.drawable.ic_order_menor_maior;
            CornerRadious = 5;
            IconTintColor = "#000000";
        }});
        // The seventh option is added only when AcessoConsumidor is false. corFundo6 is still
        // computed above in either case.
        if (!app.Configuracoes.AcessoConsumidor) {
            botoes.add(new Geral.TBotao() {{
                Texto = "Dias Estoque";
                CorTexto = "#000000";
                CorFundo = corFundo6;
                CorBorda = "";
                IconeInt = R.drawable.ic_order_menor_maior;
                CornerRadious = 5;
                IconTintColor = "#000000";
            }});
        }

        ActionSheet SheetOrdenacao = new ActionSheet(this.app, "", botoes, "Cancelar", true);
        SheetOrdenacao.listener = new Constantes.DataSelectedInteger() {
            @Override
            public void onSelected(int Value, String selectedStr) {
                // Atualiza produtos na lista

                parametros.Ordenacao = "" + Value;
                listener.onSelected(null, null);
            }
        };
        SheetOrdenacao.Show();
    }

    private void AtualizaMinMaxPreco(double PrecoMin, double PrecoMax) {
        // Price values are rounded by RoundUpValueInt and then given thousand separators.
        lblPrecoDe.setText(app.ut.FormatThousandSeparator(app.ut.RoundUpValueInt(PrecoMin)));
        lblPrecoAte.setText(app.ut.FormatThousandSeparator(app.ut.RoundUpValueInt(PrecoMax)));
    }

    private void AtualizaMinMaxAno(double AnoMin, double AnoMax) {
        // Year values use TruncValueStr, with no separators.
        lblAnoDe.setText(app.ut.TruncValueStr(AnoMin));
        lblAnoAte.setText(app.ut.TruncValueStr(AnoMax));
    }

    private void AtualizaMinMaxKm(double KmMin, double KmMax) {
        lblKmDe.setText(app.ut.FormatThousandSeparator(app.ut.RoundUpValueInt(KmMin)));
        lblKmAte.setText(app.ut.FormatThousandSeparator(app.ut.RoundUpValueInt(KmMax)));
    }

    /**
     * Stores the count for Atualiza to reapply later. The badge is visible only for a count above
     * zero, so 0 or a negative count hides it.
     */
    public void AtualizaQtdFavorito(int pqtd) {
        qtdFavorito = pqtd;
        lblQtdFavorito.setText("" + pqtd);

        if (pqtd > 0) lblQtdFavorito.setVisibility(View.VISIBLE);
        else lblQtdFavorito.setVisibility(View.GONE);
    }

    /**
     * Recreates all three sliders from MaiorPreco, MaiorKm and MenorAno. Previous selections are
     * discarded and every range starts at its full extent.
     */
    public void Atualiza() {
        atualizando = true;

        // Atualiza dados favorito
        AtualizaQtdFavorito(qtdFavorito);

        // Rounds the top price up to the next multiple of fatorPreco, always at least one step
        // above it. For example, 84,500 gives trunc(84.5)=84, so (84+1)*1000=85,000, and exactly
        // 84,000 also gives 85,000. A MaiorPreco of 0 gives 1,000.
        float ProxDezenaPreco = (app.ut.TruncValue(MaiorPreco / fatorPreco) + 1) * fatorPreco;

        // The old slider is removed and a new one is built, so the listeners and steps below must
        // be set up again on every call.
        slPreco.removeAllViews();
        sliderPreco = new SeekBarRangedView(app.ctx, 0, ProxDezenaPreco);
        slPreco.addView(sliderPreco, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) slPreco.getLayoutParams();
        lp.setMargins(0, app.ut.UnitDPtoInt(5), 0, 0);

        sliderPreco.setThumbNormalImageResource(R.drawable.thumb_slider);
        sliderPreco.setBackgroundColor(Color.parseColor("#808080"));
        sliderPreco.setProgressColor(Color.parseColor("#347AB1"));

        sliderPreco.setBackgroundHeight(app.ut.UnitDPtoInt(8));
        sliderPreco.setProgressHeight(app.ut.UnitDPtoInt(9));

        sliderPreco.setOnSeekBarRangedChangeListener(new SeekBarRangedView.OnSeekBarRangedChangeListener() {
            @Override
            public void onChanged(SeekBarRangedView seekBarRangedView, float minValue, float maxValue) {
                // Dragging only updates the labels through onChanging. The full recalculation and
                // the listener call happen once, on onChanged.
                AtualizaParametros();
                listener.onSelected(null, null);
            }

            @Override
            public void onChanging(SeekBarRangedView seekBarRangedView, float minValue, float maxValue) {
                app.ut.HideKeyboardFromView(edtSearch);
                AtualizaMinMaxPreco(minValue, maxValue);
            }
        });


        ArrayList<Float> Steps = new ArrayList<Float>();
        // One step per fatorPreco up to the top. For 85,000 that is 85 steps: 1,000, 2,000 up to
        // 85,000.
        for (int i = 0; i < (sliderPreco.getMaxValue() / fatorPreco); i++) {
            Steps.add((float) ((i + 1) * fatorPreco));
        }
        sliderPreco.enableProgressBySteps(true);
        sliderPreco.setProgressSteps(Steps);

        // Full range selected, so AtualizaParametros will see price as unfiltered.
        sliderPreco.setSelectedMinValue(0);
        sliderPreco.setSelectedMaxValue(ProxDezenaPreco);

        AtualizaMinMaxPreco(sliderPreco.getSelectedMinValue(), sliderPreco.getSelectedMaxValue());

        // MaiorKm / fatorPreco is long division. For example, 123,456 gives 123, so the top is
        // 124,000.
        float ProxDezenaKM = (app.ut.TruncValue(MaiorKm / fatorPreco) + 1) * fatorPreco;

        slKm.removeAllViews();
        sliderKm = new SeekBarRangedView(app.ctx, 0, ProxDezenaKM);
        slKm.addView(sliderKm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lp = (LinearLayout.LayoutParams) slKm.getLayoutParams();
        lp.setMargins(0, app.ut.UnitDPtoInt(5), 0, 0);

        sliderKm.setThumbNormalImageResource(R.drawable.thumb_slider);
        sliderKm.setBackgroundColor(Color.parseColor("#808080"));
        sliderKm.setProgressColor(Color.parseColor("#347AB1"));

        sliderKm.setBackgroundHeight(app.ut.UnitDPtoInt(8));
        sliderKm.setProgressHeight(app.ut.UnitDPtoInt(9));

        sliderKm.setOnSeekBarRangedChangeListener(new SeekBarRangedView.OnSeekBarRangedChangeListener() {
            @Override
            public void onChanged(SeekBarRangedView seekBarRangedView, float minValue, float maxValue) {
                AtualizaParametros();
                listener.onSelected(null, null);
            }

            @Override
            public void onChanging(SeekBarRangedView seekBarRangedView, float minValue, float maxValue) {
                app.ut.HideKeyboardFromView(edtSearch);
                AtualizaMinMaxKm(minValue, maxValue);
            }
        });

        Steps.clear();
        for (int i = 0; i < (sliderKm.getMaxValue() / fatorPreco); i++) {
            Steps.add((float) ((i + 1) * fatorPreco));
        }
        sliderKm.enableProgressBySteps(true);
        sliderKm.setProgressSteps(Steps);

        sliderKm.setSelectedMinValue(0);
        sliderKm.setSelectedMaxValue(ProxDezenaKM);

        AtualizaMinMaxKm(sliderKm.getSelectedMinValue(), sliderKm.getSelectedMaxValue());

        // The year range runs from MenorAno to the year after the current one, so a current year Y
        // gives a top of Y+1.
        int Year = app.ut.YearOf(app.ut.DataAtual()) + 1;

        slAno.removeAllViews();
        sliderAno = new SeekBarRangedView(app.ctx, MenorAno, Year);
        slAno.addView(sliderAno, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lp = (LinearLayout.LayoutParams) slAno.getLayoutParams();
        lp.setMargins(0, app.ut.UnitDPtoInt(5), 0, 0);

        sliderAno.setThumbNormalImageResource(R.drawable.thumb_slider);
        sliderAno.setBackgroundColor(Color.parseColor("#808080"));
        sliderAno.setProgressColor(Color.parseColor("#347AB1"));

        sliderAno.setBackgroundHeight(app.ut.UnitDPtoInt(8));
        sliderAno.setProgressHeight(app.ut.UnitDPtoInt(9));

        sliderAno.setOnSeekBarRangedChangeListener(new SeekBarRangedView.OnSeekBarRangedChangeListener() {
            @Override
            public void onChanged(SeekBarRangedView seekBarRangedView, float minValue, float maxValue) {
                AtualizaParametros();
                listener.onSelected(null, null);
            }

            @Override
            public void onChanging(SeekBarRangedView seekBarRangedView, float minValue, float maxValue) {
                app.ut.HideKeyboardFromView(edtSearch);
                AtualizaMinMaxAno(minValue, maxValue);
            }
        });

        Steps.clear();
        // Unlike price and mileage, the year steps include both ends, one per year.
        for (int i = MenorAno; i <= Year; i++) {
            Steps.add((float) i);
        }
        sliderAno.enableProgressBySteps(true);
        sliderAno.setProgressSteps(Steps);

        sliderAno.setSelectedMinValue((float) MenorAno);
        sliderAno.setSelectedMaxValue(Year);

        AtualizaMinMaxAno(sliderAno.getSelectedMinValue(), sliderAno.getSelectedMaxValue());

        // On the first call AtualizaParametros has returned early while sliderKm or sliderAno was
        // still null, so it is run once here after all three exist. Later calls do not recalculate
        // here, so parametros keeps its previous values unless the slider callbacks fire.
        if (primeiraVez) {
            primeiraVez = false;
            AtualizaParametros();
        }

        atualizando = false;
    }

    private boolean animando = false;
    private boolean animandoFavorito = false;
    /**
     * Applies parametros.Favoritos to the icon and label, optionally with a bounce, then notifies
     * listener and recalculates the parameters.
     */
    private void AtualizaFavorito(boolean Anima) {
        if (Anima) {
            animandoFavorito = true;
            app.ut.ToqueFeedback();

            // Scales the icon to 1.2 over 150 ms. The end callback then scales it back.
            imgFavorito.animate().scaleX(1.2f).setDuration(150).scaleY(1.2f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The listener is removed before the scale-down starts. Otherwise the
                    // scale-down's end would run this callback again and repeat the bounce.
                    imgFavorito.animate().setListener(null);
                    imgFavorito.animate().scaleX(1).setDuration(150).scaleY(1).setDuration(150);

                    // A background thread waits 150 ms, about the length of the scale-down, then
                    // posts to the main looper to clear animandoFavorito on the UI thread. Taps
                    // are ignored for about 300 ms in total.
                    Handler handler = new Handler(Looper.getMainLooper());
                    new Thread(new Runnable() {
                        public void run() {
                            SystemClock.sleep(150);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    animandoFavorito = false;
                                }
                            });
                        }
                    }).start();

                }
            });
        }
        if (parametros.Favoritos) {
            lblFavorito.setTextColor(Color.parseColor("#FF074C"));
            imgFavorito.setImageResource(R.drawable.ic_favorite_on);
        }
        else {
            lblFavorito.setTextColor(Color.parseColor("#000000"));
            imgFavorito.setImageResource(R.drawable.ic_favorite_off);
        }
        // listener is notified before AtualizaParametros runs. Favoritos is already set, but the
        // badge count updates only afterwards.
        listener.onSelected(null, null);
        AtualizaParametros();
    }

    /**
     * Recalculates parametros and the badge from the current UI. It does nothing until Atualiza
     * has created all three sliders.
     */
    public void AtualizaParametros() {
        if (sliderKm == null) return;
        if (sliderPreco == null) return;
        if (sliderAno == null) return;

        // Atualiza parametros
        AtualizaMinMaxKm(sliderKm.getSelectedMinValue(), sliderKm.getSelectedMaxValue());
        AtualizaMinMaxPreco(sliderPreco.getSelectedMinValue(), sliderPreco.getSelectedMaxValue());
        AtualizaMinMaxAno(sliderAno.getSelectedMinValue(), sliderAno.getSelectedMaxValue());

        // Thumb positions are floats and are stored as integers through RoundUpValueInt.
        parametros.AnoMin = app.ut.RoundUpValueInt(sliderAno.getSelectedMinValue());
        parametros.AnoMax = app.ut.RoundUpValueInt(sliderAno.getSelectedMaxValue());
        parametros.KmMin = app.ut.RoundUpValueInt(sliderKm.getSelectedMinValue());
        parametros.KmMax = app.ut.RoundUpValueInt(sliderKm.getSelectedMaxValue());
        parametros.PrecoMin = app.ut.RoundUpValueInt(sliderPreco.getSelectedMinValue());
        parametros.PrecoMax = app.ut.RoundUpValueInt(sliderPreco.getSelectedMaxValue());
        parametros.Descricao = edtSearch.getText().toString();
        // The company list is copied on every call, not only once, so it is present in every
        // recalculated parametros.
        parametros.FiltroLoja = listaEmpresaPadrao;

        int QtdFiltros = 0;
        parametros.AnoFiltrado = false;
        // A range counts as filtered when either thumb is off its slider limit. For example, a
        // year range of 2010 to Y+1 narrowed to 2015 to Y+1 counts as filtered and shows its clear
        // button.
        if (sliderAno.getSelectedMinValue() != sliderAno.getMinValue()) parametros.AnoFiltrado = true;
        if (sliderAno.getSelectedMaxValue() != sliderAno.getMaxValue()) parametros.AnoFiltrado = true;

        if (parametros.AnoFiltrado) {
            QtdFiltros++;
            btnCancelaAnoSlider.setVisibility(View.VISIBLE);
        } else {
            btnCancelaAnoSlider.setVisibility(View.GONE);
        }

        parametros.PrecoFiltrado = false;
        if (sliderPreco.getSelectedMinValue() != sliderPreco.getMinValue()) parametros.PrecoFiltrado = true;
        if (sliderPreco.getSelectedMaxValue() != sliderPreco.getMaxValue()) parametros.PrecoFiltrado = true;

        if (parametros.PrecoFiltrado) {
            QtdFiltros++;
            btnCancelaPrecoSlider.setVisibility(View.VISIBLE);
        } else {
            btnCancelaPrecoSlider.setVisibility(View.GONE);
        }

        parametros.KmFiltrado = false;
        if (sliderKm.getSelectedMinValue() != sliderKm.getMinValue()) parametros.KmFiltrado = true;
        if (sliderKm.getSelectedMaxValue() != sliderKm.getMaxValue()) parametros.KmFiltrado = true;

        if (parametros.KmFiltrado) {
            QtdFiltros++;
            btnCancelaKmSlider.setVisibility(View.VISIBLE);
        } else {
            btnCancelaKmSlider.setVisibility(View.GONE);
        }

        // Non-empty search text and the favourites flag each add one. The count therefore runs
        // from 0 to 5. For example, a narrowed year range plus search text gives 2.
        if (!Utils.StringEmpty(parametros.Descricao)) QtdFiltros++;
        if (parametros.Favoritos) QtdFiltros++;

        // The badge is hidden when no filter is active, instead of showing 0.
        if (QtdFiltros > 0) {
            lblQtdFiltro.setVisibility(View.VISIBLE);
            lblQtdFiltro.setText("" + QtdFiltros);
        } else {
            lblQtdFiltro.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every text change, including the clear button's setText(""). The clear button's
     * visibility follows whether text is present.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence.length()>0) llCancel.setVisibility(View.VISIBLE);
            else llCancel.setVisibility(View.GONE);
            // Before Atualiza this returns early, but listener is still notified.
            AtualizaParametros();
            listener.onSelected(null,null);
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    /**
     * Only recolours the sort header: orange when Ordenacao is set to anything other than "0",
     * black otherwise. Nothing in this class calls it.
     */
    public void GravaConfiguracoes() {
        if (!Utils.StringEmpty(parametros.Ordenacao) && !parametros.Ordenacao.equals("0")) {
            lblOrder.setTextColor(Color.parseColor("#E57404"));
            imgOrder.setTintColor(Color.parseColor("#E57404"));
        } else {
            lblOrder.setTextColor(Color.parseColor("#000000"));
            imgOrder.setTintColor(Color.parseColor("#000000"));
        }
    }
}
