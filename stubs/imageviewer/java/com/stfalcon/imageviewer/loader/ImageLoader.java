// Stand-in for the library com.stfalcon.imageviewer (StfalconImageViewer), which no registry serves
// here; written from its one caller, movi.componentes.objetos.ImageSlider.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

/** Fills the ImageView of one page with the given image. */
public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
