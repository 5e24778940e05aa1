package movi.componentes.gallery;

/**
 * One photo of a FotosCarousel. Position is the index the caller gives the photo (reported back on
 * a tap); Caption is shown over the photo while it is in view.
 */
public class FotoCarouselItem {
    /**
     * Not the page index; handed back unchanged to the listener on a tap.
     */
    public int Position;
    public String Url;
    public long IdFoto;
    public String Caption;
    public String Tipo;
}
