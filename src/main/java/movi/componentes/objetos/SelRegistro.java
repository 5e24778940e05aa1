/*
 * Full-screen record picker hosted in an ExtendedPopupWindow, with two modes. In single mode, the
 * strings in lstItens are shown in a RecyclerView through SelRegistroAdapter, and a selection
 * closes the popup and is forwarded to listener. In multi mode, the ERPDataTable rows become
 * checkboxes in slMultiSelect, and OK sends the checked keys joined by commas. Each search
 * keystroke refilters the active mode, keeping an item only if its lowercased text, after
 * RemoveAcentos2, contains every space-separated search term. Call order is construct, assign
 * listeners, then Show (which builds the items and opens the popup); RemoverTela closes it.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.classes.TFiltro;
import movi.componentes.inicializacao;

public class SelRegistro {
    //region Propriedades - Declaração
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SelRegistroAdapter adapter;
    public SelRegistroAdapter.SelRegistroListener listener;
    public SelRegistroFinishListener finishListener;
    /**
     * Filtered single-mode list. Each TFiltro pairs an item's text with its index in lstItens, so
     * a choice keeps its original position after filtering. It is null when lstItens is null.
     */
    private ArrayList<TFiltro> arrayList;
    private ExtendedPopupWindow popupWindow;
    private View content;
    private View progress;
    private Aplicacao app;
    private StatusBarColorStack lastStatusBarColor;
    private String[] lstItens;
    private View rlSemRegistros;
    private View scroll;
    private ERPDataTable dt;
    /**
     * Columns whose values, joined by separadorColunas, form a row's key, stored as its checkbox
     * tag.
     */
    private String[] parameterColumns;
    /**
     * Columns whose values, joined by displaySeparator, form the checkbox label.
     */
    private String[] displayColumns;
    private String separadorColunas;
    private String displaySeparator;
    /**
     * Comma-separated keys that start checked. Multi mode splits it, so it must be non-null there.
     */
    private String selecionados;
    private boolean multiSelect;
    private LinearLayout slMultiSelect;
    private String broadcastName;
    private Handler handlerBusca;
    private RelativeLayout gridParent;
    /**
     * One checkbox per table row, in row order. Checkboxes stay here while the filter hides them,
     * so their checked state survives.
     */
    private ArrayList<MaterialCheckBox> listaChecks = new ArrayList<>();
    private ArrayList<Integer> listaPosVisible = new ArrayList<>();
    private boolean focusSearch = false;
    private EditText edtSearch;
    private LinearLayout llCancel;
    private boolean animando = true;
    //endregion Propriedades


    //region Construtor
    public SelRegistro(Aplicacao app, String titulo, ERPDataTable dt, String[] lstItens, String[] parameterColumns, String[] displayColumns, String separadorColunas, String displaySeparator, String selecionados, boolean multiSelect, String broadcastName, boolean focusSearch) {
        this.app = app;
        this.dt = dt;
        this.lstItens = lstItens;
        this.parameterColumns = parameterColumns;
        this.displayColumns = displayColumns;
        this.separadorColunas = separadorColunas;
        this.displaySeparator = displaySeparator;
        this.selecionados = selecionados;
        this.multiSelect = multiSelect;
        this.broadcastName = broadcastName;
        this.focusSearch = focusSearch;

        // Closes on back key release. Both content and edtSearch use it, so back works whichever
        // one has focus.
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        };
        // Inflated without a parent; app.ctx must be an Activity. The popup created in Show hosts
        // it.
        this.content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_sel_registro_2, null);
        // Must be focusable in touch mode to receive the back key before the search field is
        // touched.
        this.content.setFocusableInTouchMode(true);
        this.content.requestFocus();
        this.content.setOnKeyListener(keyListener);
        // content serves as both the clickable header area and the lookup root. A header tap hides
        // the keyboard and closes the screen.
        PanelTopo panelTopo = new PanelTopo(this.content, titulo, this.app);
        panelTopo.closeListener = new movi.componentes.Constantes.OnBtnCancel() {
            @Override
            public void onSelected(Object sender, String output) {
                app.ut.HideKeyboardFromView(edtSearch);
                RemoverTela();
            }
        };
        if (this.lstItens != null) {
            this.arrayList = new ArrayList<>();
            for (int i = 0; i < this.lstItens.length; i++) {
                this.arrayList.add(new TFiltro(this.lstItens[i], i));
            }
        }
        this.slMultiSelect = content.findViewById(R.id.slMultiSelect);
        this.rlSemRegistros = this.content.findViewById(R.id.rlSemRegistros);
        // Every list area starts hidden; the mode check at the end of the constructor shows scroll
        // or the RecyclerView.
        this.rlSemRegistros.setVisibility(View.GONE);
        this.gridParent = this.content.findViewById(R.id.gridParent);
        this.progress = this.content.findViewById(R.id.layProgressOverlay);
        this.progress.setVisibility(View.GONE);
        this.scroll = this.content.findViewById(R.id.scroll);
        this.scroll.setVisibility(View.GONE);
        this.mRecyclerView = (RecyclerView) this.content.findViewById(R.id.listaSelRegistro);
        this.mRecyclerView.setHasFixedSize(false);
        this.mRecyclerView.setVisibility(View.GONE);
        this.mLayoutManager = new LinearLayoutManager(app.ctx);
        this.mRecyclerView.setLayoutManager(mLayoutManager);
        this.edtSearch = this.content.findViewById(R.id.laySelRegistroedtSearch);
        // searchWatcher is a field initializer, and those run before the constructor body, so it
        // is already set here.
        this.edtSearch.addTextChangedListener(this.searchWatcher);
        this.edtSearch.setOnKeyListener(keyListener);
        this.edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Returning true for DONE consumes the action after hiding the keyboard; other
                // actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(v);
                    handled = true;
                }
                return handled;
            }
        });
        // The manufacturer is compared in lowercase, so any casing matches.
        if (android.os.Build.MANUFACTURER.toLowerCase().contains("xiaomi") && android.os.Build.VERSION.SDK_INT == 29) {
            //MIUI Buggada
            this.edtSearch.setCursorVisible(false);
        }

        this.content.findViewById(R.id.btnNenhum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnnenhum")) return;
                // Only visible boxes are unchecked; boxes hidden by the current filter keep their
                // state.
                if (listaPosVisible.size() > 0) {
                    for (int i : listaPosVisible) {
                        listaChecks.get(i).setChecked(false);
                    }
                }
            }
        });
        this.content.findViewById(R.id.btnTodos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btntodos")) return;
                if (listaPosVisible.size() > 0) {
                    for (int i : listaPosVisible) {
                        listaChecks.get(i).setChecked(true);
                    }
                }
            }
        });
        // Collects the tags of every checked box, visible or not. For example, checked keys 1 and
        // 3 give "1,3". listener must be set, and it is called before the screen is removed.
        this.content.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnok")) return;
                ArrayList<String> checkeds = new ArrayList<>();
                for (MaterialCheckBox item : listaChecks) {
                    if (item.isChecked()) {
                        checkeds.add(item.getTag().toString());
                    }
                }
                listener.onSelected(TextUtils.join(",", checkeds));
                RemoverTela();

            }
        });

        this.llCancel = this.content.findViewById(R.id.laySelRegistrollCancel);
        this.llCancel.setVisibility(View.GONE);
        this.llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("llcancel")) return;
                // Clearing the text fires searchWatcher, which refilters and shows all items
                // again.
                edtSearch.setText("");
                app.ut.HideKeyboardFromView(edtSearch);
            }
        });
        // Only the area for the chosen mode is made visible.
        if (this.multiSelect) {
            this.scroll.setVisibility(View.VISIBLE);
        } else {
            this.mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
    //endregion Construtor

    //region Métodos

    private void ProcessaDados() {
        // Does nothing in single mode, so Show with a non-null dt builds items only when
        // multiSelect is true.
        if (this.multiSelect) {
            // A key starts checked only on an exact match with one of these parts; for example,
            // "5,7" checks rows with keys 5 and 7.
            String[] selecionados = this.selecionados.split(",");
            int posFisicaDt = -1;
            for (ERPDataTable.ERPDataRow row : this.dt.Rows) {
                //Adicionando posicao de visualizacao, que por enquanto e a mesma do datatable.
                posFisicaDt++;
                this.listaPosVisible.add(posFisicaDt);

                //Gera Texto
                String colunaVisualizacao = "";
                // Builds the label and then cuts off the trailing separator. For example, values
                // 12 and Ana with " - " give "12 - Ana - " and then "12 - Ana". displayColumns
                // must be non-empty, or the substring gets a negative end and throws.
                for (String campo : this.displayColumns) {
                    colunaVisualizacao += row.AsString(campo) + this.displaySeparator;
                }

                //Cria a chave do registro.
                String colunaChave = "";


                //Remove o último delimitador
                colunaVisualizacao = colunaVisualizacao.substring(0, colunaVisualizacao.length() - this.displaySeparator.length());

                for (String campo : this.parameterColumns) {
                    colunaChave += row.AsString(campo) + this.separadorColunas;
                }
                // The same trailing-separator cut for the key, so parameterColumns must also be
                // non-empty.
                colunaChave = colunaChave.substring(0, colunaChave.length() - this.separadorColunas.length());

                MaterialCheckBox checkBox = new MaterialCheckBox(this.app.ctx);
                checkBox.setMinimumHeight(0);
                checkBox.setText(colunaVisualizacao);
                checkBox.setPadding(0, this.app.ut.UnitDPtoInt(10), 0, this.app.ut.UnitDPtoInt(10));
                // The tag carries the key that btnOk collects.
                checkBox.setTag(colunaChave);
                this.app.FonteNormal(checkBox, 17);
                for (String valor : selecionados) {
                    if (valor.equals(colunaChave)) checkBox.setChecked(true);
                }
                // The box is added to the layout and to listaChecks in the same order, so its
                // index equals its row index.
                this.slMultiSelect.addView(checkBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                this.listaChecks.add(checkBox);
            }
        }
    }

    /**
     * Rebuilds the visible list from the same checkbox objects, so checked states carry over
     * between searches.
     */
    private void AtualizaFiltroMultiSelect() {
        int counter = 0;
        int posFisicaDt = -1;
        boolean algumNaoFiltrado = false;
        String[] termosBusca = new String[0];
        boolean aplicouFiltro = false;

        // All boxes are detached and the visible index list cleared before the matching ones are
        // re-added in row order.
        this.slMultiSelect.removeAllViews();
        this.listaPosVisible.clear();
        String textoComparar = "";
        if (!Utils.StringEmpty(this.edtSearch.getText().toString())) {
            textoComparar = this.app.ut.RemoveAcentos2(this.edtSearch.getText().toString().toLowerCase());
            // Splitting on single spaces means a double space yields an empty term. Every text
            // contains the empty string, so that term never excludes anything.
            termosBusca = textoComparar.trim().split(" ");
            aplicouFiltro = true;
        }
        for (int i = 0; i < this.listaChecks.size(); i++) {
            // posFisicaDt always equals i, the index into listaChecks.
            posFisicaDt++;
            boolean adicionar = true;
            if (aplicouFiltro) {
                adicionar = false;
                textoComparar = this.app.ut.RemoveAcentos2(this.listaChecks.get(i).getText().toString().toLowerCase());
                counter = 0;
                for (String palavra : termosBusca) {
                    if (textoComparar.contains(palavra.trim())) {
                        counter++;
                    }
                }
                // Every term must be found. For example, "ana sil" keeps "12 - ana silva", while
                // "ana souza" drops it.
                if (counter == termosBusca.length) {
                    adicionar = true;
                }
            }

            if (adicionar) {
                this.listaPosVisible.add(posFisicaDt);
                this.slMultiSelect.addView(this.listaChecks.get(i));
                algumNaoFiltrado = true;
            }
        }
        // The empty-state panel shows only when no box matched.
        if (algumNaoFiltrado) {
            this.rlSemRegistros.setVisibility(View.GONE);
        } else {
            this.rlSemRegistros.setVisibility(View.VISIBLE);
        }
    }

    private void AtualizaFiltroSimpleSelect() {
        int counter = 0;
        boolean aplicouFiltro = false;
        String[] termosBusca = new String[0];
        String textoComparar = "";
        // Single mode needs both lists; without lstItens there is nothing to filter.
        if (this.arrayList == null) return;
        if (this.lstItens == null) return;

        if (!Utils.StringEmpty(this.edtSearch.getText().toString())) {
            textoComparar = this.app.ut.RemoveAcentos2(this.edtSearch.getText().toString().toLowerCase());
            termosBusca = textoComparar.trim().split(" ");
            aplicouFiltro = true;
        }

        // Rebuilt from lstItens each time, keeping the original index i in each TFiltro.
        this.arrayList.clear();
        for (int i = 0; i < this.lstItens.length; i++) {
            boolean adicionar = true;
            if (aplicouFiltro) {
                textoComparar = this.app.ut.RemoveAcentos2(this.lstItens[i].toLowerCase());
                adicionar = false;
                counter = 0;
                for (String palavra : termosBusca) {
                    if (textoComparar.contains(palavra.trim())) {
                        counter++;
                    }
                }
                if (counter == termosBusca.length) {
                    adicionar = true;
                }
            }
            if (adicionar) {
                this.arrayList.add(new TFiltro(this.lstItens[i], i));
            }
        }
        // Refreshes the adapter and scrolls to the top before the empty-state panel is toggled.
        AplicaRefresh(true);

        if (this.arrayList.size() > 0) {
            this.rlSemRegistros.setVisibility(View.GONE);
        } else {
            this.rlSemRegistros.setVisibility(View.VISIBLE);
        }
    }

    private void AplicaRefresh(boolean moveToTop) {
        // The first call creates and attaches the adapter; later calls swap in the new list and
        // redraw it in full.
        if (this.adapter == null) {
            this.adapter = new SelRegistroAdapter(this.arrayList, app, this.edtSearch, this.broadcastName);
            this.adapter.listener = new SelRegistroAdapter.SelRegistroListener() {
                @Override
                public void onSelected(String output) {
                    // Closes before forwarding. With no listener set, a selection does nothing and
                    // the popup stays open.
                    if (listener != null) {
                        RemoverTela();
                        listener.onSelected(output);
                    }
                }
            };
            this.mRecyclerView.setAdapter(this.adapter);
        } else {
            this.adapter.rows = this.arrayList;
            this.adapter.notifyDataSetChanged();
        }
        // Scrolling is skipped on an empty list.
        if (moveToTop && this.arrayList.size() > 0)
            mLayoutManager.scrollToPosition(0);
    }

    public void Show() {
        // Handed to ExtendedPopupWindow as a callback; it opens the keyboard on the search field
        // only when focusSearch was requested.
        Constantes.OnBtnOk actionFinish = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String output) {
                if (focusSearch) {
                    app.ut.ShowKeyboardFromView(edtSearch);
                }
            }
        };
        this.app.ut.HideSoftKeyBoard();
        // Items are built before the popup is created, so the first frame already shows the list.
        if (this.dt != null) {
            ProcessaDados();
        } else {
            AtualizaFiltroSimpleSelect();
        }

        // The application context must be an inicializacao, which supplies the status bar color
        // passed to the popup.
        inicializacao appGlobal = (inicializacao) this.app.ctx.getApplicationContext();
        this.popupWindow = new ExtendedPopupWindow(this.app.ctx, this.app.ut, this.content, StatusBarColorStack.DefaultTheme, appGlobal.getStatusColor(), false, PopupFadeSpeed.RightBottom, "SelRegistro", actionFinish, false);
        // finishListener is optional and is notified when the popup reports dismissal.
        this.popupWindow.OnDismissListener = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String output) {
                if (finishListener != null)
                    finishListener.onFinished();
            }
        };
    }

    /**
     * popupWindow is only assigned in Show, so this must not run before Show.
     */
    public void RemoverTela() {
        this.app.ut.HideKeyboardFromView(this.gridParent);
        this.popupWindow.Dismiss();
    }

    public interface SelRegistroFinishListener {
        void onFinished();
    }

    //endregion Métodos

    //region Eventos de componentes
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button is shown only while there is search text.
            if (s.length() > 0) {
                llCancel.setVisibility(View.VISIBLE);
            } else {
                llCancel.setVisibility(View.GONE);
            }
            // Every keystroke refilters the whole list of the active mode.
            if (multiSelect) {
                AtualizaFiltroMultiSelect();
            } else {

                AtualizaFiltroSimpleSelect();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    //endregion Eventos de componentes
}
