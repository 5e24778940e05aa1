/*
 * A PagerAdapter with one page per CodigoMenu value, where the position is the enum ordinal. Both
 * page views are built once in the constructor and reused, so the pager adds and removes the same
 * content views each time. Each time the agenda list page is created, listener.onCreated is
 * called, so the listener must be set before the pager fills its pages.
 */
package movi.admin.oficina;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import movi.componentes.Aplicacao;

public class adpAgendaOficina extends PagerAdapter {

    private Aplicacao app;
    private RelativeLayout gridParent;
    public GestaoOficina gestao;
    public ListaAgendamentos lstAgendamentos;

    public interface adpAgendaOficinaListener {
        void onCreated();
    }
    public adpAgendaOficinaListener listener;

    /**
     * The declaration order sets the page order: position 0 is LISTA_AGENDAMENTOS and position 1
     * is GESTAO.
     */
    public enum CodigoMenu {
        LISTA_AGENDAMENTOS, GESTAO
    }

    public adpAgendaOficina(Aplicacao papp, RelativeLayout parent) {
        app = papp;
        gridParent = parent;
        gestao = new GestaoOficina(app, gridParent);
        lstAgendamentos = new ListaAgendamentos(app, gridParent, false);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Recupera-se o nome do menu pelo preenchimento do enum.
        CodigoMenu menu = CodigoMenu.values()[position];
        // Switch para verificar que tipo de menu deverá ser apresentado em
        // sua respectiva página.
        switch (menu) {
            case GESTAO:
                container.addView(gestao.content);
                return gestao.content;

            // Covers LISTA_AGENDAMENTOS, and also any future value not listed here.
            default:
                container.addView(lstAgendamentos.content);
                listener.onCreated();
                return lstAgendamentos.content;
        }

    }

    @Override
    public int getCount() {
        return CodigoMenu.values().length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so a plain identity check matches page to
        // view.
        return view == object;
    }


}
