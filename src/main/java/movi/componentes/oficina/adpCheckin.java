/*
 * Supplies the check-in pages to a ViewPager, using views that are built elsewhere. It hides three
 * pages when editing is blocked and hides the checklist or recommendations page when that one is
 * null. `getCount` shrinks the page count to match, and `instantiateItem` maps each visible
 * position back to a `CodigoMenu` entry by skipping the hidden ones.
 */
package movi.componentes.oficina;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import movi.componentes.Aplicacao;

public class adpCheckin extends PagerAdapter {
    /**
     * The declaration order is the full page order; `instantiateItem` indexes `values()` by
     * ordinal, so reordering these constants changes which page appears where.
     */
    public enum CodigoMenu
    {
        SOLICITACOES,
        HISTORICO,
        CHECKLIST,
        RECOMENDACOES,
        REVISOES,
        RESUMO,
    }

    private Aplicacao app;
    private Periodicos periodicos;
    private Checklist checklist;
    private Checklist recomendacoes;
    private Solicitacoes solicitacoes;
    private FichaSeguimentoHistorico historico;
    private ResumoCheckin resumo;
    private boolean bloquearEdicao;

    public adpCheckin(Aplicacao app2, Periodicos periodicos2, Checklist checklist2, Checklist recomendacoes2, Solicitacoes solicitacoes2, FichaSeguimentoHistorico historico2, ResumoCheckin resumo2, boolean blocked){
        this.app = app2;
        this.periodicos = periodicos2;
        this.checklist = checklist2;
        this.recomendacoes = recomendacoes2;
        this.solicitacoes = solicitacoes2;
        this.historico = historico2;
        this.resumo = resumo2;
        this.bloquearEdicao = blocked;
    }

    public Object instantiateItem(ViewGroup collection, int position) {
        // Maps the page position to a menu entry, skipping the pages that are not shown
        int idx = position;
        if(bloquearEdicao){
            if(position >= 1){
                idx += 1;
            }
            if(position >= 3){
                idx += 1;
            }
        }
        if(checklist == null && idx >= 2){
            idx += 1;
        }
        if(recomendacoes == null && idx > 2){
            idx += 1;
        }

        CodigoMenu customPagerEnum = CodigoMenu.values()[idx];
        switch (customPagerEnum){
            case HISTORICO:
                collection.addView(historico.content);
                return historico.content;
            case SOLICITACOES:
                collection.addView(solicitacoes.content);
                return solicitacoes.content;
            case REVISOES:
                collection.addView(periodicos.content);
                return periodicos.content;
            case CHECKLIST:
                collection.addView(checklist.content);
                return checklist.content;
            case RECOMENDACOES:
                collection.addView(recomendacoes.content);
                return recomendacoes.content;
            case RESUMO:
                collection.addView(resumo.content);
                return resumo.content;
        }
        return null;
    }

    @Override
    public int getCount() {
        // Each hidden page takes one from the six entries; with editing allowed and both pages
        // present, the count is 6.
        int val = 0;
        if(bloquearEdicao){
            val += 3;
        }
        if(checklist == null){
            val += 1;
        }
        if(recomendacoes == null){
            val += 1;
        }
        return CodigoMenu.values().length - val;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes exactly the view that `instantiateItem` added for that position.
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Pages are keyed by their own view, so identity comparison is enough.
        return arg0 == arg1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
