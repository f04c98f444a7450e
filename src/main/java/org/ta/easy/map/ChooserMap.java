package org.ta.easy.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;

/**
 * Picks the base map of a Google map from the service's map type: the Google map itself, or for
 * OSMCUSTOMTILE no base map and the custom tiles on top, as tilesOpenStreetCustomMaps does on the
 * address screens.
 */
public class ChooserMap {

    private final GoogleMap mMap;
    private final TaxiServiceSettings mSettings;

    public ChooserMap(GoogleMap map, TaxiServiceSettings settings) {
        mMap = map;
        mSettings = settings;
    }

    /**
     * Call only on a ready map. Each call with custom tiles adds another overlay to the same map.
     */
    public void chooserMap() {
        if (mSettings.getMapType() == MapType.OSMCUSTOMTILE) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            // From API 54 the service names its own tile server.
            String template = TaxiService.getInstance().getApi() >= 54
                    ? mSettings.getMap_tiles()
                    : "https://tile.osmand.net/hd/{z}/{x}/{y}.png";
            // With MAP_TYPE_NONE this overlay is the only map drawn, so a template that gives no
            // URLs leaves the map blank.
            mMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(new UrlTileProviderCustom(512, 512, template)));
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }
}
