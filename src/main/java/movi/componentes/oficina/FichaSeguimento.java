/*
 * Builds a vehicle follow-up screen with tabs. The vehicle data is fetched by chassis or plate on
 * a worker thread. On the first successful fetch, pages are built into a ViewPager: data, history,
 * periodic revisions (only when MostrarRevisoes is set) and checklist. Four tab views sit above
 * the pager, and both tab taps and page swipes go through AtualizaCores. AtualizaCores maps pager
 * positions to tabs, because the revisions page may be missing. Later refreshes requested by the
 * data page refetch and refeed the existing pages. Show adds the view to gridContent.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.Progress2;
import movi.componentes.objetos.GenericPagerAdapter;

public class FichaSeguimento {
    public View content;
    /**
     * These sub-screens are created in AlimentaDados after the first successful fetch and are null
     * before it.
     */
    public FichaSeguimentoDados fichaDados;
    public Periodicos periodicos;
    public FichaSeguimentoHistorico historico;
    /**
     * Notified when the data page reports the process "S".
     */
    public Constantes.DataUpdatedListener onFechar;
    public adpFichaSeguimentoListener listener;
    private LinearLayout page0, page1, page2, page3;
    private RelativeLayout contentArea;
    private RelativeLayout gridParent;
    private RelativeLayout gridContent;
    private RelativeLayout gridProgress;
    private Aplicacao app;
    private Progress2 progress2;
    /**
     * Stays null until AlimentaDados runs, so tab taps made before data arrives do nothing.
     */
    private ViewPager mViewPager;
    private HorizontalScrollView scrollTop;
    private FichaSeguimentoChecklist checklist;
    /**
     * Replaced on each fetch. It is written on the worker thread and read on the main thread after
     * the post.
     */
    private Geral.TBuscaDadosChassiResultado resultado;
    private String chassi;
    private String placa;
    private GenericPagerAdapter pagerAdapter;

    public FichaSeguimento(Aplicacao app, String pChassi, String pPlaca, RelativeLayout gridParent, RelativeLayout gridContent) {
        this.app = app;
        this.chassi = pChassi;
        this.placa = pPlaca;
        this.gridParent = gridParent;
        this.gridContent = gridContent;

        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_ficha_seguimento, null);
        contentArea = (RelativeLayout) content.findViewById(R.id.contentArea);

        scrollTop = (HorizontalScrollView) content.findViewById(R.id.scrollTop);

        // The progress view fills gridProgress and stays hidden until BuscaDados shows it.
        progress2 = new Progress2(this.app);
        gridProgress = (RelativeLayout) content.findViewById(R.id.gridProgress);
        RelativeLayout.LayoutParams layoutGridProgress = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        gridProgress.addView(progress2.content, layoutGridProgress);
        gridProgress.setVisibility(View.GONE);

        // When TipoConcessionaria equals "M", the vehicle header uses the motorcycle label and
        // icon.
        if (this.app.ut.IsEqual(this.app.Configuracoes.TipoConcessionaria, "M")) {
            TextView lblDadosVeiculo = (TextView) content.findViewById(R.id.lblDadosVeiculo);
            lblDadosVeiculo.setText("Dados Moto");
            ImageView imgIcon = (ImageView) content.findViewById(R.id.imgIcon);
            imgIcon.setImageResource(R.drawable.ic_moto);
        }

        page0 = (LinearLayout) content.findViewById(R.id.page0);
        page0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("page0"))
                    return;
                if (mViewPager == null)
                    return;
                mViewPager.setCurrentItem(0);
            }
        });
        page1 = (LinearLayout) content.findViewById(R.id.page1);
        page1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("page1"))
                    return;
                if (mViewPager == null)
                    return;
                mViewPager.setCurrentItem(1);
            }
        });
        page2 = (LinearLayout) content.findViewById(R.id.page2);
        page2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("page2"))
                    return;
                if (mViewPager == null)
                    return;
                mViewPager.setCurrentItem(2);
            }
        });
        page3 = (LinearLayout) content.findViewById(R.id.page3);
        page3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("page3"))
                    return;
                if (mViewPager == null)
                    return;
                // Without revisions the pager has three pages, so the checklist tab maps to
                // position 2 instead of 3.
                if (resultado.MostrarRevisoes)
                    mViewPager.setCurrentItem(3);
                else
                    mViewPager.setCurrentItem(2);
            }
        });

        BuscaDados();
    }

    private void EscondeProgresso() {
        gridProgress.setVisibility(View.GONE);
    }

    private void BuscaDados() {
        // Runs from the constructor and again whenever the data page asks for a refresh.
        progress2.AtualizaEstagio(0, "Buscando dados...");
        gridProgress.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking fetch kept off the main thread; the result is used only in the posted
                // runnable.
                resultado = app.BuscaDadosChassiDMS(chassi, placa, false, "", false);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, no view is touched.
                        if (app.ut.IsFinishing())
                            return;
                        EscondeProgresso();

                        // On error the message is shown, and confirming it finishes the whole
                        // activity.
                        if (resultado.Erro) {
                            Constantes.OnBtnOk btnRetornar = new Constantes.OnBtnOk() {
                                @Override
                                public void onSelected(Object valor, String nomeProcesso) {
                                    ((Activity) app.ctx).finish();
                                }
                            };
                            app.ut.MensagemAviso(resultado.MensagemErro, btnRetornar);
                        } else {
                            // The first successful fetch builds the pages. Later fetches only
                            // refeed the data page and the periodic list; history and checklist
                            // keep their content.
                            if (fichaDados == null)
                                AlimentaDados();
                            else {
                                fichaDados.resultado = resultado;
                                fichaDados.AlimentaDados();
                                periodicos.AtualizaPeriodicos(0, "", false, true);
                            }
                        }
                    }
                });
            }
        });
        t.start();
    }

    private void AlimentaDados() {
        // A sheet opened by plate alone (actEstoque) takes the chassis the service found, which
        // the pages below ask by.
        if (chassi.isEmpty()) chassi = resultado.Dados.Chassi;
        // The revisions tab is hidden when its page is left out of the pager below.
        if (!resultado.MostrarRevisoes)
            page2.setVisibility(View.GONE);

        fichaDados = new FichaSeguimentoDados(app, chassi, gridParent);
        // "S" passes the update to onFechar. Any other process name triggers a new fetch.
        fichaDados.updatedlistener = new Constantes.DataRefreshedListener() {
            @Override
            public void onDataRefreshed(int ParentTag, String NomeProcesso) {
                if (NomeProcesso.equals("S")) {
                    if (onFechar != null)
                        onFechar.onUpdated();
                } else
                    BuscaDados();
            }
        };
        fichaDados.resultado = resultado;
        fichaDados.AlimentaDados();
        // The periodic list is keyed by the sheet id from the fetch, not by the chassis alone.
        periodicos = new Periodicos(app, resultado.Dados.IdFicha, chassi, false);
        checklist = new FichaSeguimentoChecklist(app);
        historico = new FichaSeguimentoHistorico(app, chassi, 0L, 2, false);

        // Page order must match the tabs page0 to page3, with page2 (revisions) present only when
        // MostrarRevisoes is set.
        if (resultado.MostrarRevisoes)
            pagerAdapter = new GenericPagerAdapter(new View[]{fichaDados.content, historico.content, periodicos.content, checklist.content});
        else
            pagerAdapter = new GenericPagerAdapter(new View[]{fichaDados.content, historico.content, checklist.content});
        mViewPager = (ViewPager) content.findViewById(R.id.visualizadorPaginas);
        // A limit of four on each side covers every page, so ViewPager keeps them all alive while
        // swiping.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                AtualizaCores(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Highlights the first tab at start, since no page-selected event fires for the initial
        // page.
        AtualizaCores(0);
    }

    private void AtualizaCores(int Pos) {
        // Offset that centers a tab the same width as page0. For a 1000-pixel strip and 300-pixel
        // tabs, (1000 − 300) / 2 = 350, so scrolling to left − 350 centers it.
        int scrollCenter = ((scrollTop.getWidth() - page0.getWidth()) / 2);
        if (Pos == 0) {
            page0.setBackgroundColor(Color.parseColor("#f9f9f9"));
            page1.setBackgroundColor(Color.parseColor("#c7c7c7"));
            page2.setBackgroundColor(Color.parseColor("#c7c7c7"));
            page3.setBackgroundColor(Color.parseColor("#c7c7c7"));
            // The first tab scrolls to its left edge rather than being centered.
            scrollTop.smoothScrollTo(page0.getLeft(), 0);
        } else if (Pos == 1) {
            page0.setBackgroundColor(Color.parseColor("#c7c7c7"));
            page1.setBackgroundColor(Color.parseColor("#f9f9f9"));
            page2.setBackgroundColor(Color.parseColor("#c7c7c7"));
            page3.setBackgroundColor(Color.parseColor("#c7c7c7"));
            scrollTop.smoothScrollTo(page1.getLeft() - scrollCenter, 0);
        } else {
            // Without the revisions page the pager has one page less, so shift to match the tabs
            if (!resultado.MostrarRevisoes)
                Pos++;
            if (Pos == 2) {
                page0.setBackgroundColor(Color.parseColor("#c7c7c7"));
                page1.setBackgroundColor(Color.parseColor("#c7c7c7"));
                page2.setBackgroundColor(Color.parseColor("#f9f9f9"));
                page3.setBackgroundColor(Color.parseColor("#c7c7c7"));
                scrollTop.smoothScrollTo(page2.getLeft() - scrollCenter, 0);
            } else if (Pos == 3) {
                page0.setBackgroundColor(Color.parseColor("#c7c7c7"));
                page1.setBackgroundColor(Color.parseColor("#c7c7c7"));
                page2.setBackgroundColor(Color.parseColor("#c7c7c7"));
                page3.setBackgroundColor(Color.parseColor("#f9f9f9"));
                scrollTop.smoothScrollTo(page3.getLeft() - scrollCenter, 0);
                // The checklist is loaded each time its tab becomes current, using the client and
                // sheet id from the latest fetch.
                checklist.BuscaDados(resultado.Dados.Cliente, resultado.Dados.IdFicha);
            }
        }
    }

    public void Show() {
        // The fetch already started in the constructor, so the added view may still show the
        // progress overlay.
        gridContent.addView(content);
    }

    public interface adpFichaSeguimentoListener {
        void onCreated();
    }
}
