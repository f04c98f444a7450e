// Stand-in for Yandex MapKit's geometry Polyline: a line through points. Written for this project
// from its call sites.
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of a line, in order (a copy of the list given).
 */
public final class Polyline {

    private final List<Point> points;

    public Polyline(List<Point> points) {
        this.points = new ArrayList<>(points);
    }
}
