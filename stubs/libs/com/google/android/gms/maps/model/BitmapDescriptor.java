// Stand-in for Google Play services' BitmapDescriptor: an opaque marker icon. Written for this
// project from its call sites; made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon; the stand-in map draws nothing, so it only keeps the bitmap it was made from.
 */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
