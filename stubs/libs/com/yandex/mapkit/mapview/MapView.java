// Stand-in for Yandex MapKit's MapView: the view that shows a map. Written for this project from its
// call sites; a plain FrameLayout that draws no map, with a projection that follows its map's
// camera.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

/**
 * The map view. Its projection puts the camera target at the centre of the view (the display's
 * size while the view is not laid out); a degree spans 256 * 2^zoom / 360 pixels on both axes,
 * x east and y south, so zooming out draws points towards the centre.
 */
public class MapView extends FrameLayout {

    private final Map map = new Map();
    private final MapWindow mapWindow = new MapWindow(map);
    private boolean started;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map getMap() {
        return map;
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public ScreenPoint worldToScreen(Point worldPoint) {
        // Azimuth and tilt are ignored here; MapKit's projection follows them.
        CameraPosition camera = map.getCameraPosition();
        double pixelsPerDegree = pixelsPerDegree(camera.getZoom());
        // Latitude maps linearly here; MapKit's Web Mercator projection stretches it away from the
        // equator.
        return new ScreenPoint(
                (float) (viewWidth() / 2.0 + (worldPoint.getLongitude() - camera.getTarget().getLongitude()) * pixelsPerDegree),
                (float) (viewHeight() / 2.0 - (worldPoint.getLatitude() - camera.getTarget().getLatitude()) * pixelsPerDegree));
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double pixelsPerDegree = pixelsPerDegree(camera.getZoom());
        return new Point(
                camera.getTarget().getLatitude() - (screenPoint.getY() - viewHeight() / 2.0) / pixelsPerDegree,
                camera.getTarget().getLongitude() + (screenPoint.getX() - viewWidth() / 2.0) / pixelsPerDegree);
    }

    private static double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    private int viewWidth() {
        DisplayMetrics display = getResources().getDisplayMetrics();
        return getWidth() > 0 ? getWidth() : display.widthPixels;
    }

    private int viewHeight() {
        DisplayMetrics display = getResources().getDisplayMetrics();
        return getHeight() > 0 ? getHeight() : display.heightPixels;
    }
}
