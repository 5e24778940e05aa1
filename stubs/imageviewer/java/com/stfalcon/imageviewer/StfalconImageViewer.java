// Stand-in for the library com.stfalcon.imageviewer (StfalconImageViewer), which no registry serves
// here; written from its one caller, movi.componentes.objetos.ImageSlider.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

/**
 * Full-screen viewer: a dark dialog with a horizontal pager of images, one per list entry, each
 * filled by the ImageLoader, and the caller's overlay view drawn above the pager.
 */
public class StfalconImageViewer<T> {

    private final Builder<T> b;
    private Dialog dialog;

    private StfalconImageViewer(Builder<T> builder) {
        b = builder;
    }

    private void abrir() {
        Context ctx = b.context;
        dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Color.BLACK);

        ViewPager pager = new ViewPager(ctx);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return b.images.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Pages are plain ImageViews scaled to fit. The library's pages can be
                // pinch-zoomed and swiped up or down to close the viewer, but this stub offers
                // neither gesture.
                ImageView img = new ImageView(container.getContext());
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (b.imageLoader != null) b.imageLoader.loadImage(img, b.images.get(position));
                return img;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        // The opening image is not reported: the listener is added after the start position is set.
        pager.setCurrentItem(Math.max(0, Math.min(b.startPosition, b.images.size() - 1)), false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (b.imageChangeListener != null) b.imageChangeListener.onImageChange(position);
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The overlay lies above the pager; touches that miss its own views fall through to the pager.
        if (b.overlayView != null) {
            if (b.overlayView.getParent() instanceof ViewGroup) ((ViewGroup) b.overlayView.getParent()).removeView(b.overlayView);
            root.addView(b.overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // This stub adds a close button of its own in the top corner. The library draws no such
        // button and leaves on-screen controls to the caller's overlay view.
        int tam = (int) (48 * ctx.getResources().getDisplayMetrics().density);
        ImageView btnFechar = new ImageView(ctx);
        btnFechar.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        btnFechar.setContentDescription("Fechar");
        btnFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(btnFechar, new FrameLayout.LayoutParams(tam, tam, Gravity.TOP | Gravity.END));

        dialog.setContentView(root);
        // Back key cancels the dialog, which also dismisses it: the listener is told once either way.
        dialog.setCancelable(true);
        dialog.setOnDismissListener(d -> {
            if (b.dismissListener != null) b.dismissListener.onDismiss();
        });
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private int startPosition = 0;
        private OnImageChangeListener imageChangeListener;
        private View overlayView;
        private OnDismissListener dismissListener;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            imageChangeListener = listener;
            return this;
        }

        public Builder<T> withOverlayView(View view) {
            overlayView = view;
            return this;
        }

        public Builder<T> withDismissListener(OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.abrir();
            return viewer;
        }
    }
}
