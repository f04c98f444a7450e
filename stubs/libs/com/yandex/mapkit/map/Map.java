// Stand-in for Yandex MapKit's map Map: the map shown by a MapView. Written for this project from
// its call sites; it renders nothing, it keeps the camera and the objects and tells camera
// listeners of moves on the main thread.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A fresh map looks at (0, 0) at zoom 0. move() sets the camera at once and the camera listeners
 * hear of it later on the main looper, in one final report (finished = true) of the camera as it
 * is then; moves made before that report share it.
 */
public final class Map {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 0, 0, 0);
    private boolean rotateGesturesEnabled = true;
    private boolean reportPending;

    public Map() {
    }

    public void move(CameraPosition position) {
        cameraPosition = position;
        if (reportPending) {
            return;
        }
        reportPending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reportPending = false;
                for (CameraListener listener : new ArrayList<>(cameraListeners)) {
                    listener.onCameraPositionChanged(Map.this, cameraPosition, CameraUpdateSource.APPLICATION, true);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public void addCameraListener(CameraListener listener) {
        // Held strongly here; MapKit keeps camera listeners only by weak reference.
        cameraListeners.add(listener);
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
