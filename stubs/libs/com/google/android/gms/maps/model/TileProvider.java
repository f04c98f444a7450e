// Stand-in for Google Play services' TileProvider: a source of map tiles for a tile overlay.
// Written for this project; the stand-in map draws no tiles, so it asks nothing of a provider.
package com.google.android.gms.maps.model;

/**
 * A source of tiles handed to TileOverlayOptions.tileProvider.
 */
public interface TileProvider {
}
