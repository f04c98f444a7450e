// Stand-in for Yandex MapKit's PlacemarkMapObject: an icon at a point of the map. Written for this
// project from its call sites.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A placemark; its getters return what was last set. Every tap listener added is kept, even the
 * same one twice.
 */
public final class PlacemarkMapObject extends MapObject {

    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();
    private Point geometry;
    private ImageProvider image;
    private IconStyle style;
    private float direction;

    PlacemarkMapObject(Point geometry, ImageProvider image, IconStyle style) {
        this.geometry = geometry;
        this.image = image;
        this.style = style;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setIcon(ImageProvider image, IconStyle style) {
        this.image = image;
        this.style = style;
    }

    public void addTapListener(MapObjectTapListener listener) {
        // Held strongly here; MapKit keeps tap listeners only by weak reference.
        tapListeners.add(listener);
    }
}
