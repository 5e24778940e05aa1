// Stand-in for the library com.stfalcon.imageviewer (StfalconImageViewer), which no registry serves
// here; written from its one caller, movi.componentes.objetos.ImageSlider.
package com.stfalcon.imageviewer.listeners;

/** Told the index of the image that comes into view after each swipe. */
public interface OnImageChangeListener {
    void onImageChange(int position);
}
