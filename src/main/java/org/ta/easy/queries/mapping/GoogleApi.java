/*
 * Turns a position, place id or text into a Google Maps web service URL string; it sends nothing.
 * The constructor puts scheme, host and API key on one shared builder. setLanguage adds the
 * language to that same builder, and each getter works on a copy before adding its own path and
 * parameters. setLanguage therefore has to be called before any getter whose URL should carry the
 * language.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Builds Google Maps web service URLs. Every call starts from a copy of the key and language
 * parameters, so earlier calls leave nothing in later URLs.
 */
public class GoogleApi extends Api.Google {
    /**
     * Base holding scheme, host, key and, once set, the language. The getters read it but never
     * add to it.
     */
    private final Uri.Builder mBuilder;
    private final Locale mLocale = Locale.getDefault();

    public GoogleApi(String key) {
        mBuilder = new Uri.Builder()
                .scheme(SCHEME)
                .encodedAuthority(AUTHORITY)
                .appendQueryParameter("key", key);
    }

    /**
     * Appends rather than replaces, so a second call puts two language parameters on every later
     * URL. Null or empty falls back to the device locale's language, for example en.
     */
    public GoogleApi setLanguage(String lang) {
        mBuilder.appendQueryParameter("language", lang == null || lang.isEmpty() ?
                mLocale.getLanguage() :
                lang);
        return this;
    }

    @Override
    public String getAutocomplete(String string) {
        return mBuilder.build().buildUpon()
                .encodedPath(AUTOCOMPLETE)
                .appendQueryParameter("input", string)
                .appendQueryParameter("radius", "2000")
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng pos) {
        // The format swaps its arguments back, so latitude 50.45 and longitude 30.52 give
        // latlng=50.45,30.52, latitude first.
        return mBuilder.build().buildUpon()
                .encodedPath(GEOCODE)
                .appendQueryParameter("latlng", String.format("%2$s,%1$s", pos.longitude, pos.latitude))
                .build().toString();
    }

    @Override
    public String getPlaceDetails(String place_id) {
        return mBuilder.build().buildUpon()
                .encodedPath(PLACE_DETAILS)
                .appendQueryParameter("radius", "2000")
                .appendQueryParameter("placeid", place_id).build().toString();
    }

    @Override
    public String getIncomplete(String string) {
        // Forward-geocodes free text through the same geocode endpoint, using address= instead of
        // latlng=.
        return mBuilder.build().buildUpon().encodedPath(GEOCODE).appendQueryParameter("address", string).build().toString();
    }

    @Override
    public String getNearBySearch(LatLng pos) {
        // Asks for places within radius 300 of the point, latitude first, for example
        // location=50.45,30.52.
        return mBuilder.build().buildUpon().encodedPath(NEARBYSEARCH)
                .appendQueryParameter("location", String.format("%s,%s", pos.latitude, pos.longitude))
                .appendQueryParameter("radius", "300")
                .build().toString();

    }
}
