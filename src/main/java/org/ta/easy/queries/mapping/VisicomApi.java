/*
 * Builds place-search, geocode and nearby-search URLs for one of two back ends, chosen by the API
 * level TaxiService reports. Level 50 and above goes to a script on the taxi server; lower levels
 * go straight to the Visicom data API. The constructor builds the base for one back end, and each
 * getter checks the level again before adding a command parameter or a formatted data-api path.
 * The level must not cross 50 between construction and later calls, or a getter would extend the
 * other back end's base. The device language is read fresh on every use.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.ta.easy.instances.TaxiService;

public class VisicomApi extends Api.Visicom {
    /**
     * Holds scheme, host and fixed identification parameters. Every getter copies it and never
     * changes it.
     */
    private final Uri.Builder mBuilder;

    /**
     * Returns the device's language code, for example uk. It is used as lang on the taxi server
     * and as %1$s in the data-api paths.
     */
    private String getLocaleCode() {
        String language = Locale.getDefault().getLanguage();
        Log.e("dsflflsdfleff", language);
        return language;
    }

    public VisicomApi(String link, int id_taxi, String phone_number, String code) {
        if (TaxiService.getInstance().getApi() >= 50) {
            mBuilder = new Uri.Builder()
                    .scheme(SCHEME_HTTPS)
                    .encodedAuthority(TaxiService.getInstance().getIp()+PATH_new)
                    .appendQueryParameter("id_taxi", String.valueOf(id_taxi))
                    .appendQueryParameter("phone", phone_number)
                    .appendQueryParameter("code", code)
                    .appendQueryParameter("lang", getLocaleCode());
        } else {
            // Direct mode sends link as the key parameter and fixes device_type at -1;
            // phone_number and code are not used.
            mBuilder = new Uri.Builder()
                    .scheme(SCHEME_HTTP)
                    .encodedAuthority(AUTHORITY)
                    .appendQueryParameter("id_taxi", String.valueOf(id_taxi))
                    .appendQueryParameter("device_type", "-1")
                    .appendQueryParameter("key", link);

        }
    }

    @Override
    public String getAutocomplete(String string, LatLng pos) {
        if (TaxiService.getInstance().getApi() >= 50) {

            // The taxi server receives the operation as command, together with both the position
            // and the text.
            return mBuilder.build().buildUpon()
                    .appendQueryParameter("command", "map_search")
                    .appendQueryParameter("lat", String.valueOf(pos.latitude))
                    .appendQueryParameter("lng", String.valueOf(pos.longitude))
                    .appendQueryParameter("text", string)
                    .build().toString();
        } else {
            // Direct mode ignores pos and searches addresses and streets by text, for example
            // data-api/3.0/uk/search/adr_address,adr_street.json?text=abc.
            return mBuilder.build().buildUpon()
                    .encodedPath(String.format(SEARCH, getLocaleCode(), POI_DEF))
                    .appendQueryParameter("text", string)
                    .build().toString();
        }
    }

    @Override
    public String getGeoCode(LatLng pos) {
        if (TaxiService.getInstance().getApi() >= 50) {
            // Only the command value differs: the new theme asks for map_reverse_geocode_v2,
            // otherwise map_reverse_geocode.
            if (!TaxiService.getInstance().is_New_theme()) {
                return mBuilder.build().buildUpon()
                        .appendQueryParameter("command", "map_reverse_geocode")
                        .appendQueryParameter("lat", String.valueOf(pos.latitude))
                        .appendQueryParameter("lng", String.valueOf(pos.longitude))
                        .build().toString();
            } else {
                return mBuilder.build().buildUpon()
                        .appendQueryParameter("command", "map_reverse_geocode_v2")
                        .appendQueryParameter("lat", String.valueOf(pos.latitude))
                        .appendQueryParameter("lng", String.valueOf(pos.longitude))
                        .build().toString();
            }

        } else {
            // Longitude comes first in n, so pos (50.45, 30.52) gives n=30.52,50.45. It asks for
            // one address result with r=100.
            return mBuilder.build().buildUpon()
                    .encodedPath(String.format(SEARCH, getLocaleCode(), POI_ADDRESS))
                    .appendQueryParameter("n", String.format("%1$s,%2$s", pos.longitude, pos.latitude))
                    .appendQueryParameter("limit", "1")
                    .appendQueryParameter("r", "100")
                    .build().toString();
        }

    }

    @Override
    public String getIncomplete(String string, LatLng pos) {
        if (TaxiService.getInstance().getApi() >= 50) {

            return mBuilder.build().buildUpon()
                    .appendQueryParameter("command", "map_geocode")
                    .appendQueryParameter("lat", String.valueOf(pos.latitude))
                    .appendQueryParameter("lng", String.valueOf(pos.longitude))
                    .appendQueryParameter("text", string)
                    .build().toString();
        } else {
            // Direct mode forward-geocodes the text with the language-only template and ignores
            // pos.
            return mBuilder.build().buildUpon()
                    .encodedPath(String.format(GEOCODE, getLocaleCode()))
                    .appendQueryParameter("text", string)
                    .build().toString();
        }

    }

    @Override
    public String getNearBySearch(LatLng pos) {
        if (TaxiService.getInstance().getApi() >= 50) {
            // Sends only the position; the taxi server receives no category list.
            return mBuilder.build().buildUpon()
                    .appendQueryParameter("command", "map_nearest")
                    .appendQueryParameter("lat", String.valueOf(pos.latitude))
                    .appendQueryParameter("lng", String.valueOf(pos.longitude))
                    .build().toString();

        } else {
            // Searches all POI_INTERESTS categories around the point, longitude first, for example
            // near=30.52,50.45 with r=300.
            return mBuilder.build().buildUpon()
                    .encodedPath(String.format(SEARCH, getLocaleCode(), POI_INTERESTS))
                    .appendQueryParameter("near", String.format("%s,%s", pos.longitude, pos.latitude))
                    .appendQueryParameter("r", "300")
                    .build().toString();
        }

    }
}
