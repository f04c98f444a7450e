/*
 * Builds Nominatim-style search and reverse-geocode URLs on a caller-given link, addressing the
 * endpoints as search.php and reverse.php. The constructor fixes output format, zoom and address
 * details. setLanguage adds accept-language to that shared base, and each getter copies the base
 * before adding its segment and parameters.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class OpenStreetPersonalApi extends Api.OpenStreetPersonal{
    private final Uri.Builder mBuilder;
    private final Locale mLocale = Locale.getDefault();

    public OpenStreetPersonalApi(String link) {
        mBuilder = Uri.parse(link).buildUpon()
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("zoom", "18")
                .appendQueryParameter("addressdetails", "1");
    }

    public OpenStreetPersonalApi setLanguage(String lang) {
        // Appends, so it must run before the getters, and a second call leaves two values. Null or
        // empty uses the device language.
        mBuilder.appendQueryParameter("accept-language", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Override
    public String getAutocomplete(String string) {
        // A link with path /geo gives
        // /geo/search.php?format=jsonv2&zoom=18&addressdetails=1&limit=1000&q=text.
        return mBuilder.build().buildUpon()
                .appendPath(SEARCH)
                .appendQueryParameter("limit", "1000")
                .appendQueryParameter("q", string)
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng pos) {
        // Reverse lookup puts latitude and longitude in separate lat and lon parameters.
        return mBuilder.build().buildUpon()
                .appendPath(GEOCODE)
                .appendQueryParameter("lat", String.valueOf(pos.latitude))
                .appendQueryParameter("lon", String.valueOf(pos.longitude))
                .build().toString();
    }
}
