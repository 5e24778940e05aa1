// Stand-in for the library com.wdullaer.swipeactionadapter (wdullaer's SwipeActionAdapter, 2.x API),
// which no registry serves here; written from its one caller, movi.componentes.oficina.Periodicos.
package com.wdullaer.swipeactionadapter;

/**
 * Where a row was swiped to: a NORMAL swipe passes a quarter of the row's width, a FAR one half
 * of it; NEUTRAL is a swipe that went back or not far enough.
 */
public enum SwipeDirection {
    DIRECTION_FAR_LEFT,
    DIRECTION_NORMAL_LEFT,
    DIRECTION_NEUTRAL,
    DIRECTION_NORMAL_RIGHT,
    DIRECTION_FAR_RIGHT;

    public boolean isLeft() {
        return this == DIRECTION_NORMAL_LEFT || this == DIRECTION_FAR_LEFT;
    }

    public boolean isRight() {
        return this == DIRECTION_NORMAL_RIGHT || this == DIRECTION_FAR_RIGHT;
    }
}
