// Stand-in for Google Play services' MarkerOptions: the values of a marker to add. Written for this
// project from its call sites; GoogleMap.addMarker copies them, so one instance can be reused.
package com.google.android.gms.maps.model;

/**
 * Marker values; each setter returns this. A new marker is visible, upright and anchored at the
 * middle of its bottom edge.
 */
public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    float rotation;
    float anchorU = 0.5f;
    float anchorV = 1f;
    float alpha = 1f;
    boolean draggable;
    float zIndex;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
