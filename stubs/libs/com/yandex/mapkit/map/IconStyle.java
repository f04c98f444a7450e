// Stand-in for Yandex MapKit's IconStyle: how a placemark's icon is placed. Written for this project
// from its call sites.
package com.yandex.mapkit.map;

import android.graphics.PointF;

/**
 * Icon anchor, scale and rotation; each setter returns this. Unset: anchored at the centre, scale
 * 1, no rotation.
 */
public final class IconStyle {

    private PointF anchor = new PointF(0.5f, 0.5f);
    private float scale = 1f;
    private RotationType rotationType = RotationType.NO_ROTATION;

    public IconStyle() {
    }

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }

    public IconStyle setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public IconStyle setRotationType(RotationType rotationType) {
        this.rotationType = rotationType;
        return this;
    }
}
