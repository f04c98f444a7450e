/*
 * Builds public Nominatim URLs for text search and for reverse geocoding a position. Every URL
 * asks for jsonv2 output at zoom 18 with address details. setLanguage appends accept-language to
 * the shared base, so it must be called before the getters to take effect.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Builds Nominatim URLs, each on a copy of the base builder, so a call adds its path segment and
 * parameters only to its own URL.
 */
public class OpenStreetApi extends Api.OpenStreet {
    private final Uri.Builder mBuilder;
    private final Locale mLocale = Locale.getDefault();

    public OpenStreetApi(String key){
        // These parameters come before each call's own. With no language set, a search reads
        // /search?format=jsonv2&zoom=18&addressdetails=1&limit=1000&q=text.
        mBuilder = new Uri.Builder()
                .scheme(SCHEME)
                .encodedAuthority(AUTHORITY)
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("zoom", "18")
                .appendQueryParameter("addressdetails", "1");
    }

    public OpenStreetApi setLanguage(String lang) {
        // Appends, so repeated calls stack accept-language values. Null or empty uses the device
        // language.
        mBuilder.appendQueryParameter("accept-language", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Override
    public String getAutocomplete(String string) {
        return mBuilder.build().buildUpon()
                .appendPath(SEARCH)
                .appendQueryParameter("limit", "1000")
                .appendQueryParameter("q", string)
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng pos) {
        // Latitude and longitude go as separate lat and lon parameters in decimal degrees.
        return mBuilder.build().buildUpon()
                .appendPath(GEOCODE)
                .appendQueryParameter("lat", String.valueOf(pos.latitude))
                .appendQueryParameter("lon", String.valueOf(pos.longitude))
                .build().toString();
    }
}
