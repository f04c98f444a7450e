// Stand-in for Yandex MapKit's MapObjectCollection: a group of objects on the map. Written for this
// project from its call sites.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the placemarks, lines and nested collections added to it until they are removed.
 */
public final class MapObjectCollection extends MapObject {

    private final List<MapObject> children = new ArrayList<>();

    MapObjectCollection() {
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image, IconStyle style) {
        PlacemarkMapObject placemark = new PlacemarkMapObject(point, image, style);
        children.add(placemark);
        return placemark;
    }

    public MapObjectCollection addCollection() {
        MapObjectCollection collection = new MapObjectCollection();
        children.add(collection);
        return collection;
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        PolylineMapObject line = new PolylineMapObject(polyline);
        children.add(line);
        return line;
    }

    public void remove(MapObject mapObject) {
        children.remove(mapObject);
    }
}
