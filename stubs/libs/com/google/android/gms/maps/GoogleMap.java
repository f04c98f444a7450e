// Stand-in for Google Play services' GoogleMap: the map of a SupportMapFragment. Written for this
// project from its call sites; it renders nothing, it keeps the camera, markers, lines, overlays
// and listeners, and reports camera moves on the main thread as a real map does.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One map per fragment. A fresh map looks at (0, 0) at zoom 2. moveCamera and animateCamera set
 * the camera at once; the listeners hear of it later on the main looper: move started, move, then
 * idle. Moves made before that report share it. The map's settling after it is first handed out
 * is reported as idle too.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    private static final int REASON_DEVELOPER_ANIMATION = 3;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileProvider> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean settled;
    private boolean reportPending;
    private boolean moved;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        moved = true;
        postCameraReport();
    }

    /**
     * The stand-in has no frames to animate, so the camera ends the move at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options.getTileProvider());
    }

    /**
     * Removes every marker, line and tile overlay.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    public Projection getProjection() {
        DisplayMetrics display = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : display.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : display.heightPixels;
        return new Projection(camera, width, height);
    }

    /**
     * The device's last known fix while the my-location layer is on, else null.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        // Taken from the last known fix here; the real map gives the my-location layer's current
        // fix.
        return LocationServices.getFusedLocationProviderClient(view.getContext()).getLastLocation().getResult();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    /**
     * Called by the fragment after it hands the map out: the first time, the loaded map reports
     * that its camera is idle.
     */
    void settle() {
        if (!settled) {
            settled = true;
            postCameraReport();
        }
    }

    private void postCameraReport() {
        if (reportPending) {
            return;
        }
        reportPending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Flags are reset first, so a listener that moves the camera gets a new report.
                boolean wasMoved = moved;
                reportPending = false;
                moved = false;
                if (wasMoved) {
                    if (onCameraMoveStartedListener != null) {
                        // Always the developer-animation reason here; the real map gives a gesture
                        // reason when the user drags.
                        onCameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
                    }
                    if (onCameraMoveListener != null) {
                        // Called once per report here; the real map calls it repeatedly while the
                        // camera moves.
                        onCameraMoveListener.onCameraMove();
                    }
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }
}
