// Stand-in for Google Play services' LocationServices: entry point to the location clients.
// Written for this project from its call sites.
package com.google.android.gms.location;

import android.content.Context;

/**
 * Gives the fused location client.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
