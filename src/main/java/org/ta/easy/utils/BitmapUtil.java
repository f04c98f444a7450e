package org.ta.easy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Turns drawable resources, vector drawables included, into map-marker icons: the drawable is
 * drawn into a bitmap at its own size, optionally tinted, then scaled by a factor.
 */
public class BitmapUtil {

    public BitmapUtil() {
    }

    public BitmapDescriptor bitmapSizeByScale(Context context, int drawableRes, float scale) {
        return bitmapSizeByScale(getBitmap(context, drawableRes), scale);
    }

    /**
     * Same as above, with the drawable tinted by the colour resource first.
     */
    public BitmapDescriptor bitmapSizeByScale(Context context, int drawableRes, int colorRes, float scale) {
        // mutate gives this drawable its own state, so the tint does not leak into the shared
        // drawable other users of the resource get.
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        // The tint is applied before drawing, because the bitmap keeps only the resulting pixels.
        return bitmapSizeByScale(draw(drawable), scale);
    }

    public Bitmap getBitmap(Context context, int drawableRes) {
        return draw(AppCompatResources.getDrawable(context, drawableRes));
    }

    /**
     * The scaled size is rounded and kept at least one pixel wide and high.
     */
    public BitmapDescriptor bitmapSizeByScale(Bitmap bitmap, float scale) {
        // For example, a 48x64 bitmap at scale 0.5 becomes 24x32. At 0.01 both sides round to 0
        // and are raised to 1, since createScaledBitmap rejects sizes of zero.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /**
     * Drawables without an intrinsic size (such as plain colours) are drawn one pixel square.
     */
    private Bitmap draw(Drawable drawable) {
        // getIntrinsicWidth and getIntrinsicHeight return -1 when there is no intrinsic size, and
        // createBitmap needs sizes above zero.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        // ARGB_8888 keeps the alpha channel, so transparent parts of the icon stay transparent on
        // the map.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
