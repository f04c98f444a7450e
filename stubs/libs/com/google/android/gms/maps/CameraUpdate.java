// Stand-in for Google Play services' CameraUpdate: a camera move to apply to a map. Written for
// this project from its call sites; made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move: given the map's camera, it gives the camera after the move.
 */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current);
}
