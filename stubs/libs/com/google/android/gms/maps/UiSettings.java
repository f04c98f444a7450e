// Stand-in for Google Play services' UiSettings: the map's on-screen controls. Written for this
// project from its call sites.
package com.google.android.gms.maps;

/**
 * The map's controls; the stand-in map draws none, it keeps what was set.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
