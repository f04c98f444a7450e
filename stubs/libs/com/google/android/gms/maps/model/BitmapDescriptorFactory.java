// Stand-in for Google Play services' BitmapDescriptorFactory: makes marker icons. Written for this
// project; the project's BitmapUtil wraps its scaled bitmaps with fromBitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Factory of marker icons.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
