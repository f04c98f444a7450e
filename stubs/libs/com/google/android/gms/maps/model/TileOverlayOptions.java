// Stand-in for Google Play services' TileOverlayOptions: the values of a tile overlay to add.
// Written for this project from its call sites.
package com.google.android.gms.maps.model;

/**
 * A tile overlay: the provider its tiles come from.
 */
public final class TileOverlayOptions {

    private TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
