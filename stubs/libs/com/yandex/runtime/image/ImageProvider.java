// Stand-in for Yandex MapKit's runtime ImageProvider: the image of a placemark. Written for this
// project from its call sites.
package com.yandex.runtime.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A placemark image, from a bitmap or a drawable resource; the stand-in map draws nothing, so the
 * source is only kept.
 */
public final class ImageProvider {

    private final Bitmap bitmap;
    private final Context context;
    private final int resourceId;

    private ImageProvider(Bitmap bitmap, Context context, int resourceId) {
        this.bitmap = bitmap;
        this.context = context;
        this.resourceId = resourceId;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap, null, 0);
    }

    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider(null, context, resourceId);
    }
}
