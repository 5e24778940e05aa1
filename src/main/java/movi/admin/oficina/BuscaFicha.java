/*
 * Builds a search panel that takes upper-cased text, runs the lookup on a worker thread and lists
 * the rows found in a grid. The constructor inflates the layout, sends both the keyboard Done
 * action and the search button to BuscaDados, and opens the keyboard after a short delay.
 * BuscaDados checks the input, fills dt through app.BuscaFichaDMS off the main thread, then posts
 * back to the main looper to hide the progress view and either show the error or build a
 * six-column grid. Tapping a row, or getting exactly one row, starts actFichaSeguimento for that
 * row's CHASSI.
 */
package movi.admin.oficina;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.cxGrid;
import movi.componentes.oficina.actFichaSeguimento;

public class BuscaFicha {

    private Aplicacao app;
    /**
     * Root of the inflated layout, created with no parent, so the object that owns this panel has
     * to add it to a view hierarchy before anything is shown.
     */
    public View content;

    private View progress;
    private EditText edtBusca;

    private RelativeLayout gridContent;

    /**
     * Replaced by a new table on the worker thread of each search and read later in the posted
     * main-thread callback.
     */
    private ERPDataTable dt;
    /**
     * Set from the BuscaFichaDMS return value before the callback is posted, and read inside that
     * callback to choose between the error and grid branches.
     */
    private boolean operacaook;
    private cxGrid grid;

    public BuscaFicha(Aplicacao app) {
        this.app = app;
        // app.ctx has to be an Activity here; any other Context makes this cast throw
        // ClassCastException.
        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_busca_ficha, null);


        progress = content.findViewById(R.id.progress);
        // Hidden until a search starts; BuscaDados shows it and the posted callback hides it
        // again.
        progress.setVisibility(View.GONE);

        gridContent = (RelativeLayout) content.findViewById(R.id.gridContent);

        edtBusca = content.findViewById(R.id.edtBusca);
        // AllCaps upper-cases the entered characters, so the text handed to BuscaFichaDMS arrives
        // in upper case.
        edtBusca.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        edtBusca.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a search and is consumed by returning true; any
                // other action returns false, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    app.ut.HideKeyboardFromView(edtBusca);
                    BuscaDados();
                    return true;
                }
                return false;
            }
        });

        content.findViewById(R.id.btnBuscar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When ValidClick with key btnbusca returns false the tap is ignored and no search
                // starts.
                if (!app.ValidClick("btnbusca"))
                    return;

                BuscaDados();
            }
        });

        // Abre o teclado logo após a tela ser exibida
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The 300 ms wait happens on a worker thread, and only the keyboard request is
                // posted to the main thread.
                SystemClock.sleep(300);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (app.ut.IsFinishing())
                            return;

                        app.ut.ShowKeyboardFromView(edtBusca);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Rejects empty or short text before any work starts; after that the worker writes dt and
     * operacaook, and all view changes happen inside the post to the main looper.
     */
    private void BuscaDados() {
        if (Utils.StringEmpty(edtBusca.getText().toString())) {
            app.ut.MensagemAviso("Preencha o campo de pesquisa para continuar.");
            return;
        }

        // The empty check above runs first; here the length of the raw text decides, e.g. ABC (3)
        // is refused and ABCD (4) goes on.
        if (edtBusca.getText().toString().length() < 4) {
            app.ut.MensagemAviso("Informe ao menos 4 dígitos para continuar.");
            return;
        }

        progress.setVisibility(View.VISIBLE);

        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // A new table for each search, so rows from an earlier search are not carried into
                // this result.
                dt = new ERPDataTable(app.ctx, app.Modulo);
                // The edit text is read on the worker thread; BuscaFichaDMS fills dt and its
                // boolean result decides which branch the callback takes.
                operacaook = app.BuscaFichaDMS(edtBusca.getText().toString(), dt);

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (app.ut.IsFinishing())
                            return;

                        progress.setVisibility(View.GONE);
                        if (!operacaook) {
                            // On failure the text comes from app.getMensagemErro and whatever the
                            // grid area already showed is left in place.
                            app.ut.MensagemAviso(app.getMensagemErro());
                        } else {
                            // Six columns, each pairing a caption with a dt field name and a
                            // width, added in the order they are listed.
                            ArrayList<Geral.TColunaGrid> colunas = new ArrayList<>();

                            colunas.add(new Geral.TColunaGrid() {
                                {
                                    Caption = "Chassi";
                                    FieldName = "CHASSI";
                                    Largura = 160;
                                }
                            });

                            colunas.add(new Geral.TColunaGrid() {
                                {
                                    Caption = "Placa";
                                    FieldName = "PLACA";
                                    Largura = 90;
                                }
                            });

                            colunas.add(new Geral.TColunaGrid() {
                                {
                                    Caption = "Modelo";
                                    FieldName = "DES_MODELO";
                                    Largura = 150;
                                }
                            });

                            colunas.add(new Geral.TColunaGrid() {
                                {
                                    Caption = "Cor";
                                    FieldName = "DES_COR";
                                    Largura = 100;
                                }
                            });

                            colunas.add(new Geral.TColunaGrid() {
                                {
                                    Caption = "Fab.";
                                    FieldName = "ANO_FABRICACAO";
                                    Largura = 50;
                                }
                            });

                            colunas.add(new Geral.TColunaGrid() {
                                {
                                    Caption = "Mod.";
                                    FieldName = "ANO_MODELO";
                                    Largura = 50;
                                }
                            });

                            grid = new cxGrid(gridContent, dt, colunas, app, null, null, null, null, "BuscaFicha", true, 0.0);
                            grid.TouchListener = new cxGrid.cxGridTouchListener() {

                                @Override
                                public void onTouched(int idx, ERPDataTable.ERPDataRow row) {
                                    // Starts actFichaSeguimento for result with request code 1004,
                                    // passing the module ordinal and the touched row's CHASSI.
                                    Intent intent = new Intent(app.ctx, actFichaSeguimento.class);
                                    intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                                    intent.putExtra("CHASSI", row.AsString("CHASSI"));
                                    ((Activity) app.ctx).startActivityForResult(intent, 1004);
                                }
                            };

                            // Com um único resultado a ficha é aberta diretamente
                            if (dt.Count() == 1) {
                                // Same intent as a row touch, built from row 0; with zero or
                                // several rows only the grid is shown.
                                Intent intent = new Intent(app.ctx, actFichaSeguimento.class);
                                intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                                intent.putExtra("CHASSI", dt.get(0).AsString("CHASSI"));
                                ((Activity) app.ctx).startActivityForResult(intent, 1004);
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }
}
