package org.ta.easy.map;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles from a URL template such as "https://tile.osmand.net/hd/{z}/{x}/{y}.png": {x}, {y} and
 * {z} are replaced by the tile's column, row and zoom.
 */
public class UrlTileProviderCustom extends UrlTileProvider {

    private final String mUrlTemplate;

    /**
     * width and height are the tile size in pixels, passed on to UrlTileProvider.
     */
    public UrlTileProviderCustom(int width, int height, String urlTemplate) {
        super(width, height);
        mUrlTemplate = urlTemplate;
    }

    /**
     * A template that gives no valid URL (for example an empty tiles setting) gives null, which
     * leaves the tile empty.
     */
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // Every occurrence of each placeholder is replaced. Zoom 3, column 5, row 2 gives
        // ".../hd/3/5/2.png".
        String url = mUrlTemplate
                .replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
