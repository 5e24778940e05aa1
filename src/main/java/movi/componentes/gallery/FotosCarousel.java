/*
 * Shows a list of photos as swipeable pages, with dots and a caption for the page in view. The
 * adapter builds one ImageView for each page on demand and keys the page by that view. Page
 * changes, the first display and AtualizaPosicao all go through MostraPagina, which keeps the dots
 * and caption in step. A tap goes to Handle_fotoTapped, which either reports the photo's Position
 * to the listener or opens every photo full screen at that index.
 */
package movi.componentes.gallery;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.objetos.ExtendedIndicatorView;
import movi.componentes.objetos.ImageSlider;

/**
 * Horizontal paged carousel of photos with page dots and the caption of the photo in view. A tap
 * reports the photo's Position to the listener, or, with no listener, opens the photos full screen.
 */
public class FotosCarousel {

    public View content;
    private Aplicacao app;
    private ArrayList<FotoCarouselItem> itens;
    private Constantes.OnBtnOk listener;
    private ViewPager pager;
    private TextView lblCaption;
    private ExtendedIndicatorView indicator;

    public FotosCarousel(Aplicacao app, ArrayList<FotoCarouselItem> itens, Constantes.OnBtnOk listener) {
        this.app = app;
        // A null list becomes empty. The pager then has zero pages, and MostraPagina(0) hides the
        // caption.
        this.itens = itens == null ? new ArrayList<>() : itens;
        this.listener = listener;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_fotos_carousel, null);
        pager = content.findViewById(R.id.layFotosCarouselpager);
        lblCaption = content.findViewById(R.id.layFotosCarousellblCaption);

        // Pages are built and their photos loaded only when the pager asks for them.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count is read from the list each time, but the dots are sized once in the
                // constructor.
                return FotosCarousel.this.itens.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView img = new ImageView(container.getContext());
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!FotosCarousel.this.app.ValidClick("fotoscarousel")) return;
                        // The captured position is the adapter index. Handle_fotoTapped turns it
                        // into the item's own Position.
                        Handle_fotoTapped(position);
                    }
                });
                container.addView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The loading drawable shows as a thumbnail until the photo at Url arrives.
                Glide.with(FotosCarousel.this.app.ctx)
                        .load(FotosCarousel.this.itens.get(position).Url)
                        .thumbnail(Glide.with(FotosCarousel.this.app.ctx).load(R.drawable.loading))
                        .apply(new RequestOptions().centerCrop())
                        .into(img);
                return img;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Pages the pager drops are taken out of the container, so only the pages it keeps
                // stay attached.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The ImageView itself is the page key, which is why instantiateItem returns img.
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MostraPagina(position);
            }
        });

        // Dots only when there is more than one photo; they lie over the bottom of the pages.
        if (this.itens.size() > 1) {
            // The dots start on position 0, one per photo.
            indicator = new ExtendedIndicatorView(app, 0, this.itens.size());
            ((RelativeLayout) content).addView(indicator.content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // The page shown first does not trigger onPageSelected, so its caption and dot are set
        // here.
        MostraPagina(0);
    }

    /** Moves to the given page (0-based) without animation; out-of-range values are ignored. */
    public void AtualizaPosicao(int posicao) {
        if (posicao < 0 || posicao >= itens.size()) return;
        pager.setCurrentItem(posicao, false);
        // Called directly as well, because moving to the page already shown fires no page change.
        MostraPagina(posicao);
    }

    private void MostraPagina(int position) {
        if (indicator != null) indicator.SetCurrentPosition(position);
        // The range check covers the empty list, where position 0 has no item.
        String caption = position < itens.size() ? itens.get(position).Caption : null;
        lblCaption.setText(Utils.StringEmpty(caption) ? "" : caption);
        lblCaption.setVisibility(Utils.StringEmpty(caption) ? View.GONE : View.VISIBLE);
    }

    private void Handle_fotoTapped(int position) {
        if (listener != null) {
            // The item's Position is reported, not the page index. For example, the page at index
            // 2 whose Position is 5 reports 5.
            listener.onSelected(Integer.valueOf(itens.get(position).Position), "");
            return;
        }
        ArrayList<String> urls = new ArrayList<>();
        for (FotoCarouselItem item : itens) urls.add(item.Url);
        // The full-screen viewer gets every URL in list order and opens at the tapped index.
        new ImageSlider(app, urls, position, true).Show();
    }
}
