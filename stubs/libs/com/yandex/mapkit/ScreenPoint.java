// Stand-in for Yandex MapKit's ScreenPoint: a position in pixels on a map view. Written for this
// project from its call sites.
package com.yandex.mapkit;

/**
 * Pixels from the map view's top left corner.
 */
public final class ScreenPoint {

    private final float x;
    private final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
