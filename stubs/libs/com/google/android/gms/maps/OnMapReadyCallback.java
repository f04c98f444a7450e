// Stand-in for Google Play services' OnMapReadyCallback: told when a map fragment's map is ready.
// Written for this project from its call sites.
package com.google.android.gms.maps;

/**
 * Receives the map from SupportMapFragment.getMapAsync, on the main thread.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
