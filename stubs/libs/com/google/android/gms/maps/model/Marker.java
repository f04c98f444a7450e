// Stand-in for Google Play services' Marker: a handle to a marker on the map. Written for this
// project from its call sites; its getters return what was last set or what the options gave.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker added with GoogleMap.addMarker. remove() takes it off the map's list of markers.
 */
public final class Marker {

    private final List<? super Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    private final float anchorU;
    private final float anchorV;
    private final float alpha;
    private final boolean draggable;
    private final float zIndex;
    private boolean visible = true;
    private boolean flat;
    private Object tag;

    /**
     * Made by GoogleMap.addMarker, which copies the options and passes the list of its markers.
     */
    public Marker(MarkerOptions options, List<? super Marker> owner) {
        this.owner = owner;
        // A null position is kept here; the real addMarker throws when the options have no
        // position.
        position = options.position;
        icon = options.icon;
        rotation = options.rotation;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        alpha = options.alpha;
        draggable = options.draggable;
        zIndex = options.zIndex;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
