// Stand-in for Google Play services' UrlTileProvider: a tile source that names each tile by URL.
// Written for this project; its UrlTileProviderCustom extends it.
package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * Tiles of width by height pixels, each found at the URL that getTileUrl gives for its column,
 * row and zoom (null when there is none).
 */
public abstract class UrlTileProvider implements TileProvider {

    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
