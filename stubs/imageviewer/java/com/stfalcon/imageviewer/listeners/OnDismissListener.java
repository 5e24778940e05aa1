// Stand-in for the library com.stfalcon.imageviewer (StfalconImageViewer), which no registry serves
// here; written from its one caller, movi.componentes.objetos.ImageSlider.
package com.stfalcon.imageviewer.listeners;

/** Told when the viewer closes (back key or close button). */
public interface OnDismissListener {
    void onDismiss();
}
