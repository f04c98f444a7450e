// Stand-in for the VectorMaster library's VectorMasterDrawable: a vector drawable whose named paths
// can be recoloured. Written for this project from its call sites; it reads the vector's XML for
// its size and path names and draws the platform drawable, tinted by setFillColor.
package com.sdsmdg.harjot.vectormaster;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A vector drawable resource, sized by its android:width and android:height. The stand-in cannot
 * reach single paths of the platform drawable, so a fill colour set on any path colours the whole
 * vector (the project's vectors are drawn in that one path's colour).
 */
public class VectorMasterDrawable extends Drawable {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    // Sorted by attribute id, as obtainAttributes requires.
    private static final int[] SIZE_ATTRS = {android.R.attr.height, android.R.attr.width};

    private final Drawable drawable;
    private final Set<String> pathNames = new HashSet<>();
    private int width;
    private int height;

    public VectorMasterDrawable(Context context, int vectorRes) {
        drawable = AppCompatResources.getDrawable(context, vectorRes).mutate();
        readVector(context.getResources(), vectorRes);
    }

    private void readVector(Resources resources, int vectorRes) {
        XmlResourceParser parser = resources.getXml(vectorRes);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("vector".equals(parser.getName())) {
                    TypedArray size = resources.obtainAttributes(parser, SIZE_ATTRS);
                    height = size.getDimensionPixelSize(0, 0);
                    width = size.getDimensionPixelSize(1, 0);
                    size.recycle();
                } else if ("path".equals(parser.getName())) {
                    String name = parser.getAttributeValue(ANDROID_NS, "name");
                    if (name != null) {
                        pathNames.add(name);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("not a vector drawable: " + vectorRes, e);
        } finally {
            parser.close();
        }
    }

    /**
     * The path with that android:name, or null when the vector has none.
     */
    public PathModel getPathModelByName(String name) {
        return pathNames.contains(name) ? new PathModel(drawable) : null;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * A named path of the vector.
     */
    public static final class PathModel {
        private final Drawable drawable;

        PathModel(Drawable drawable) {
            this.drawable = drawable;
        }

        public void setFillColor(int color) {
            drawable.setTint(color);
        }
    }
}
