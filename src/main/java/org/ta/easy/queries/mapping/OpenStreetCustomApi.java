/*
 * Builds the same search and reverse URLs as the public Nominatim builder. Here the scheme, host,
 * path and any query come from a link given at construction. The search and reverse segments are
 * added after the link's own path, and each getter adds its parameters after the fixed ones.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Nominatim-style builder on a caller-given base link. Each call works on a copy of the base, so
 * paths and parameters of earlier calls are not kept.
 */
public class OpenStreetCustomApi extends Api.OpenStreetCustom {
    private final Uri.Builder mBuilder;
    private final Locale mLocale = Locale.getDefault();

    /**
     * Any query already in the link is kept and comes before format, zoom and addressdetails.
     */
    public OpenStreetCustomApi(String link) {
        mBuilder = Uri.parse(link).buildUpon()
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("zoom", "18")
                .appendQueryParameter("addressdetails", "1");
    }

    /**
     * Must be called before the getters; each call adds another accept-language value.
     */
    public OpenStreetCustomApi setLanguage(String lang) {
        mBuilder.appendQueryParameter("accept-language", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Override
    public String getAutocomplete(String string) {
        // appendPath adds search as a new segment, so a link with path /geo yields
        // /geo/search?...&limit=1000&q=text.
        return mBuilder.build().buildUpon()
                .appendPath(SEARCH)
                .appendQueryParameter("limit", "1000")
                .appendQueryParameter("q", string)
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng pos) {
        return mBuilder.build().buildUpon()
                .appendPath(GEOCODE)
                .appendQueryParameter("lat", String.valueOf(pos.latitude))
                .appendQueryParameter("lon", String.valueOf(pos.longitude))
                .build().toString();
    }
}
