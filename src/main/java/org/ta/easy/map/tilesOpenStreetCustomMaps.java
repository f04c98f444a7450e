/*
 * Replaces the Google base map with 512-pixel raster tiles fetched from a URL template. A built-in
 * template is used unless the service settings supply one, and both constructors only pass their
 * arguments on to GoogleMaps.
 */
package org.ta.easy.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.ta.easy.activity.BaseMapActivity;
import org.ta.easy.instances.TaxiService;

/**
 * Map that draws its tiles from a URL tile provider instead of the Google base map.
 */
public final class tilesOpenStreetCustomMaps extends GoogleMaps {

    public tilesOpenStreetCustomMaps(Context baseContext, BaseMapActivity mapsActivityView) {
        super(baseContext, mapsActivityView);
    }

    public tilesOpenStreetCustomMaps(Context baseContext, BaseMapActivity mapsActivityView, int editableActivity) {
        super(baseContext, mapsActivityView, editableActivity);
    }

    @Override
    public void overrideTiles(){
        super.overrideTiles();
        // Setting the map type to none stops Google's own tiles from loading underneath the
        // overlay.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        UrlTileProviderCustom tileProvider = new UrlTileProviderCustom(512,512,"https://tile.osmand.net/hd/{z}/{x}/{y}.png");
        // Services that report an API value of 54 or higher supply their own tile template in
        // settings, and that template replaces the default provider.
        if (TaxiService.getInstance().getApi() >= 54) {
            tileProvider =new UrlTileProviderCustom(512,512,TaxiService.getInstance().getSettings().getMap_tiles());
        }
        mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
    }


}
