// Stand-in for Yandex MapKit's UserLocationLayer: the user's position drawn on a map. Written for
// this project from its call sites; the stand-in draws nothing, it keeps what was set.
package com.yandex.mapkit.user_location;

import com.yandex.mapkit.map.MapWindow;

/**
 * The user-location layer of one map window; hidden until setVisible(true).
 */
public final class UserLocationLayer {

    private final MapWindow window;
    private boolean visible;
    private boolean headingEnabled;

    public UserLocationLayer(MapWindow window) {
        this.window = window;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setHeadingEnabled(boolean headingEnabled) {
        this.headingEnabled = headingEnabled;
    }
}
