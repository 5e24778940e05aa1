/*
 * Builds a horizontal, scrollable strip of stores read from the local GER_EMPRESA table, marks the
 * one matching the default company id and tracks the id the user picks. The constructor inflates
 * the layout and defers MontaLayout by about 100 ms to a main-thread post. MontaLayout queries the
 * stores and creates one SelecaoLojaItem per row. After a further delay it scrolls the preset item
 * toward the middle. Each item's OnSelected sets the selected id and calls handle_lojaSelecionada,
 * which re-marks every item and scrolls to the chosen one; getLojaSelecionada returns that id.
 */
package movi.componentes.agenda;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;

public class SelecaoLoja
{
    public View content;
    private Aplicacao app;
    private ERPDataTable dtRevendas;
    private ArrayList<SelecaoLojaItem> lojas = new ArrayList<>();
    /**
     * Id of the chosen store; stays at zero until the default id matches a row or the user taps an
     * item.
     */
    private int idEmpresaSelecionada;
    /**
     * Row position of the store preselected from idEmpresaPadrao, or -1 when none matches; if
     * several rows match, the last one wins.
     */
    private int posicaoMarcada;
    private LinearLayout slContent;
    private HorizontalScrollView scroll;

    public SelecaoLoja(Aplicacao app, final int idEmpresaPadrao, final boolean tipoAgendamento)
    {
        this.app = app;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_selecao_loja, null);
        slContent = (LinearLayout) content.findViewById(R.id.slContent);

        scroll = (HorizontalScrollView) content.findViewById(R.id.scroll);
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Waits about 100 ms on a worker thread, then builds the layout on the main
                // thread, so the constructor returns before the database query and item creation
                // run.
                SystemClock.sleep(100);
                main.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (SelecaoLoja.this.app.ut.IsFinishing()) return;

                        MontaLayout(idEmpresaPadrao, tipoAgendamento);
                    }
                });
            }
        });
        t.start();
    }

    private void MontaLayout(int idEmpresaPadrao, boolean tipoAgendamento)
    {
        SQLiteDatabase bd = DataBase.getInstance(this.app.ctx, this.app.configApp.DominioLogin, this.app.Modulo).getWritableDatabase();
        DBLocalOperacoes bdlocal = new DBLocalOperacoes(bd);

        // The self-comparison gives a WHERE clause to which the optional filters below can be
        // appended with and.
        String sql = "select * from GER_EMPRESA where ID_ARQUIVO = ID_ARQUIVO ";
        // In the Concessionaria module only stores visible to clients are listed, and for
        // scheduling only stores open to appointments.
        if (this.app.Modulo == Geral.TModuloApp.Concessionaria) sql += " and VISIVEL_CLIENTE = 1 ";
        if (tipoAgendamento) sql += " and DISPONIVEL_AGENDAMENTOS = 1 ";

        dtRevendas = bdlocal.BuscaDados(this.app.ctx, sql);

        // One Glide request manager is passed to every item for its image load.
        RequestManager glideInstance = Glide.with(this.app.ctx);

        SelecaoLojaItem item;
        boolean marcado;
        posicaoMarcada = -1;
        for (int x = 0; x < dtRevendas.Count(); x++)
        {
            ERPDataTable.ERPDataRow dr = dtRevendas.Rows.get(x);

            marcado = dr.AsInteger("ID_ARQUIVO") == idEmpresaPadrao;
            if (marcado)
            {
                posicaoMarcada = x;
                idEmpresaSelecionada = dr.AsInteger("ID_ARQUIVO");
            }

            item = new SelecaoLojaItem(app, dr.AsString("NOME"), marcado, dr.AsInteger("ID_ARQUIVO"), glideInstance, dr.AsString("ARQUIVO_URL"));
            item.OnSelected = new Constantes.OnBtnOk()
            {
                @Override
                public void onSelected(Object param, String value)
                {
                    idEmpresaSelecionada = (Integer) param;
                    handle_lojaSelecionada();
                }
            };

            slContent.addView(item.content);

            lojas.add(item);
        }

        // A single store is centred in the strip.
        if (dtRevendas.Count() == 1)
        {
            ((FrameLayout.LayoutParams) slContent.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        }

        // Initial scrolling is only done when there is more than one store and one of them is
        // preset.
        if (posicaoMarcada >= 0 && dtRevendas.Count() > 1)
        {
            final Handler main2 = new Handler(Looper.getMainLooper());
            Thread t2 = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The 250 ms wait lets the new items be laid out so that the strip width and
                    // item widths and left edges are known.
                    SystemClock.sleep(250);
                    main2.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (SelecaoLoja.this.app.ut.IsFinishing()) return;

                            // A preset first item needs no scroll.
                            if (posicaoMarcada > 0)
                            {
                                // Margin that centres an item: with a 1000 px strip and 300 px
                                // items it is 350, so an item whose left edge is at 900 is
                                // scrolled to 550.
                                int mMargem = (scroll.getWidth() - lojas.get(0).content.getWidth()) / 2;

                                scroll.smoothScrollTo(lojas.get(posicaoMarcada).content.getLeft() - mMargem, 0);
                            }
                        }
                    });
                }
            });
            t2.start();
        }

    }

    /**
     * Re-marks every item against idEmpresaSelecionada and scrolls the selected one toward the
     * centre; seltop stays 0 when no item matches, so the strip then returns to the first item.
     */
    private void handle_lojaSelecionada()
    {
        int posicao = -1;
        int seltop = 0;

        for (SelecaoLojaItem item : lojas)
        {
            posicao++;
            boolean marcado = idEmpresaSelecionada == item.idEmpresa;
            if (marcado) seltop = posicao;

            item.AtualizaMarcado(marcado);
        }

        int mMargem = (scroll.getWidth() - lojas.get(0).content.getWidth()) / 2;
        // The first item is scrolled to its own left edge, without the centring margin.
        if (seltop > 0) scroll.smoothScrollTo(lojas.get(seltop).content.getLeft() - mMargem, 0);
        else scroll.smoothScrollTo(lojas.get(seltop).content.getLeft(), 0);
    }

    public int getLojaSelecionada()
    {
        return idEmpresaSelecionada;
    }
}
