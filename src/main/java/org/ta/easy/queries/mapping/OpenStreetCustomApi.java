package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Nominatim-style builder on a caller-given base link. The shared builder keeps paths and
 * parameters from earlier calls.
 */
public class OpenStreetCustomApi extends Api.OpenStreetCustom {
    private final Uri.Builder mBuilder;
    private final Locale mLocale = Locale.getDefault();

    public OpenStreetCustomApi(String link) {
        // The link's existing path and query are kept; SEARCH or GEOCODE is appended after that
        // path.
        mBuilder = Uri.parse(link).buildUpon()
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("zoom", "18")
                .appendQueryParameter("addressdetails", "1");
    }

    public OpenStreetCustomApi setLanguage(String lang) {
        mBuilder.appendQueryParameter("accept-language", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Override
    public String getAutocomplete(String string) {
        // appendPath accumulates, so calling this twice produces "search/search".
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
