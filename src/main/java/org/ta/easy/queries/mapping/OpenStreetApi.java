package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Builds Nominatim URLs. The builder is shared, so each call adds another path segment and repeats
 * query parameters.
 */
public class OpenStreetApi extends Api.OpenStreet {
    private final Uri.Builder mBuilder;
    private final Locale mLocale = Locale.getDefault();

    /**
     * The key is not used; Nominatim is queried without one.
     */
    public OpenStreetApi(String key){
        mBuilder = new Uri.Builder()
                .scheme(SCHEME)
                .encodedAuthority(AUTHORITY)
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("zoom", "18")
                .appendQueryParameter("addressdetails", "1");
    }

    public OpenStreetApi setLanguage(String lang) {
        mBuilder.appendQueryParameter("accept-language", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Override
    public String getAutocomplete(String string) {
        // appendPath adds to the existing path, so a second call yields e.g. "/search/search".
        return mBuilder
                .appendPath(SEARCH)
                .appendQueryParameter("limit", "1000")
                .appendQueryParameter("q", string)
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng pos) {
        return mBuilder
                .appendPath(GEOCODE)
                .appendQueryParameter("lat", String.valueOf(pos.latitude))
                .appendQueryParameter("lon", String.valueOf(pos.longitude))
                .build().toString();
    }
}
