package movi.componentes.classes;

/**
 * Animation of an ExtendedPopupWindow: a fade of 0, 100 or 200 ms, a slide from the bottom
 * (MoveTop) or from the right (RightBottom).
 */
public enum PopupFadeSpeed {
    /**
     * Fade0 shows the popup at once, with no fade at all.
     */
    Fade0, Fade100, Fade200, RightBottom, MoveTop
}
