/*
 * Builds Yandex geocoder URLs for reverse geocoding a position and for forward geocoding free
 * text. Both request JSON and a single result. setLanguage adds lang to the shared base, so it
 * must run before any getter whose URL needs it. A separate text search switches to the search
 * host.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Builds Yandex geocoder URLs, each on a copy of the base builder, so parameters added by earlier
 * calls don't carry into later URLs.
 */
public class YandexApi extends Api.Yandex {
    private final Uri.Builder mBuilder;
    private final Locale mLocale = Locale.getDefault();

    public YandexApi(String key) {
        mBuilder = new Uri.Builder()
                .scheme(SCHEME)
                .encodedAuthority(AUTHORITY)
                .appendEncodedPath(PATH);
    }

    public YandexApi setLanguage(String lang) {
        // Appends, so a second call adds a second lang value. Null or empty uses the device
        // language.
        mBuilder.appendQueryParameter("lang", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Deprecated
    @Override
    public String getAutocomplete(String string){
        // Switches the host to the search service and appends "v1/" after "1.x/".
        return mBuilder.build().buildUpon()
                .encodedAuthority(AUTHORITY_SEARCH)
                .appendEncodedPath(PATH_SEARCH)
                .appendQueryParameter("text", string)
                .appendQueryParameter("type", "geo")
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng pos){
        // geocode is longitude first, so pos (50.45, 30.52) gives geocode=30.52,50.45 with
        // format=json and results=1.
        return mBuilder.build().buildUpon()
                .appendQueryParameter("format", "json")
                .appendQueryParameter("results", "1")
                .appendQueryParameter("geocode", String.format("%1$s,%2$s", pos.longitude, pos.latitude))
                .build()
                .toString();
    }

    @Override
    public String getIncomplete(String string){
        // Free text goes in the same geocode parameter that reverse geocoding fills with
        // coordinates, and results=1 asks for one match.
        return mBuilder.build().buildUpon()
                .appendQueryParameter("format", "json")
                .appendQueryParameter("results", "1")
                .appendQueryParameter("geocode", string)
                .build().toString();
    }
}
