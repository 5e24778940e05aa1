package movi.componentes.objetos;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * PagerAdapter sobre views já criadas, uma por página, na ordem do array.
 */
public class GenericPagerAdapter extends PagerAdapter {
    /**
     * Holds the page views themselves, so instantiateItem hands back the view and isViewFromObject
     * compares by identity.
     */
    private final View[] paginas;

    public GenericPagerAdapter(View[] pages) {
        // A null array gives an empty pager.
        paginas = pages == null ? new View[0] : pages;
    }

    @Override
    public int getCount() {
        return paginas.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The adapter never creates views, so the page at a given position is always the same
        // instance.
        View pagina = paginas[position];
        // A mesma view volta a ser usada quando a página é recriada; sai do pai antigo antes.
        if (pagina.getParent() instanceof ViewGroup) ((ViewGroup) pagina.getParent()).removeView(pagina);
        container.addView(pagina);
        return pagina;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
