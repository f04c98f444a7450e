/*
 * Groups one package-private interface per map provider, each listing the URL-building calls that
 * provider's builder supplies. The Visicom text calls also take a position, which the other
 * providers' text calls do not.
 */
package org.ta.easy.queries.mapping;

import com.google.android.gms.maps.model.LatLng;

final class IApiService {
    interface Yandex {
        String getAutocomplete(String string);

        String getGeoCode(LatLng pos);

        String getIncomplete(String string);
    }

    interface OpenStreet {
        String getGeoCode(LatLng pos);

        String getAutocomplete(String string);
    }

    interface Visicom {
        String getGeoCode(LatLng pos);

        String getAutocomplete(String string, LatLng pos);

        String getIncomplete(String string, LatLng pos);

        String getNearBySearch(LatLng pos);
    }

    interface Google {
        String getGeoCode(LatLng pos);

        String getAutocomplete(String autocomplete);

        String getPlaceDetails(String placeid);

        String getIncomplete(String string);

        String getNearBySearch(LatLng pos);
    }
}
