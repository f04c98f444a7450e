// Stand-in for Google Play services' location LocationListener: told of new device locations.
// Written for this project from its call sites.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location updates.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
