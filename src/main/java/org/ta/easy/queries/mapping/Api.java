/*
 * Holds the fixed scheme, host, path and query-value constants for each map provider, as
 * package-private abstract bases. Each concrete builder in this package extends one base and
 * inherits its constants as final instance fields. The base declares the matching IApiService
 * interface, but the methods are left for the subclass. The custom and personal OpenStreet bases
 * carry only path names, because their host comes from a link supplied at construction.
 */
package org.ta.easy.queries.mapping;

class Api {
    abstract static class Yandex implements IApiService.Yandex {
        final String SCHEME = "http";
        final String AUTHORITY = "geocode-maps.yandex.ru";
        final String AUTHORITY_SEARCH = "search-maps.yandex.ru";
        final String PATH = "1.x/";
        final String PATH_SEARCH = "v1/";
    }

    abstract static class OpenStreet implements IApiService.OpenStreet {
        final String SCHEME = "https";
        final String AUTHORITY = "nominatim.openstreetmap.org";
        final String SEARCH = "search";
        final String GEOCODE = "reverse";
    }

    /**
     * Has no scheme or authority, since the subclass takes both from the caller's base link.
     * SEARCH and GEOCODE are appended as a path segment after that link's own path.
     */
    abstract static class OpenStreetCustom implements IApiService.OpenStreet {
        final String SEARCH = "search";
        final String GEOCODE = "reverse";
    }

    /**
     * Same as OpenStreetCustom, except that the segments name the .php scripts.
     */
    abstract static class OpenStreetPersonal implements IApiService.OpenStreet {
        final String SEARCH = "search.php";
        final String GEOCODE = "reverse.php";
    }

    /**
     * Two URL shapes share these constants. SCHEME_HTTPS and PATH_new serve the taxi server.
     * SCHEME_HTTP, AUTHORITY and the data-api templates serve direct requests.
     */
    abstract static class Visicom implements IApiService.Visicom {
        final String SCHEME_HTTP = "http";
        final String AUTHORITY = "api.visicom.ua";
        final String SCHEME_HTTPS = "https";
        /**
         * The path of the taxi server's script; it is concatenated after the host returned by
         * TaxiService.getIp().
         */
        final String PATH_new = "/taxi/client_app/get_taxi_light.php";
        /**
         * Format template where %1$s is the language code and %2$s a comma-separated category
         * list. For example, language uk with POI_DEF gives
         * data-api/3.0/uk/search/adr_address,adr_street.json.
         */
        final String SEARCH = "data-api/3.0/%1$s/search/%2$s.json";
        /**
         * Takes only the language code, for example data-api/3.0/uk/geocode.json.
         */
        final String GEOCODE = "data-api/3.0/%1$s/geocode.json";
        /**
         * Category filter limited to addresses, used by direct reverse geocoding.
         */
        final String POI_ADDRESS = "adr_address";
        /**
         * Filter for direct text search, covering addresses and streets.
         */
        final String POI_DEF = "adr_address,adr_street";
        /**
         * Categories for the direct nearby search. They are joined by commas with no spaces and
         * passed whole as %2$s of SEARCH.
         */
        final String POI_INTERESTS = "poi_zoo," +
                "poi_state_administration," +
                "poi_specialized_school," +
                "poi_other_school," +
                "poi_sport_school," +
                "poi_general_education_school_gymnasia_lyceum," +
                "poi_art_school_centre_studio," +
                "poi_technical_school," +
                "poi_higher_educational_establishment," +
                "poi_pharmacy," +
                "poi_maternity_hospital," +
                "poi_policlinic," +
                "poi_medical_centre_diagnostic," +
                "poi_stomatology," +
                "poi_hospital," +
                "poi_supermarket," +
                "poi_shopping_centre," +
                "poi_theater," +
                "poi_museum_gallery," +
                "poi_beauty_shop_spa," +
                "poi_sauna," +
                "poi_restaurant," +
                "poi_bank," +
                "poi_car_service_station," +
                "poi_automobile_sales_centre," +
                "poi_port," +
                "poi_railway_station," +
                "poi_automotive_shop," +
                "poi_aquaparks," +
                "poi_business_centre," +
                "poi_sports_complexe," +
                "poi_airport," +
                "poi_bus_station";
        /**
         * POI_INTERESTS, then adr_address and adr_street, comma-separated.
         */
        final String POI_ALL = POI_INTERESTS.concat(",").concat(POI_ADDRESS.concat(","
                .concat("adr_street")));

    }

    /**
     * Paths are relative, with no leading slash. GoogleApi sets each one with encodedPath after
     * the authority.
     */
    abstract static class Google implements IApiService.Google {
        final String SCHEME = "https";
        final String AUTHORITY = "maps.googleapis.com";
        final String AUTOCOMPLETE = "maps/api/place/autocomplete/json";
        final String GEOCODE = "maps/api/geocode/json";
        final String PLACE_DETAILS = "maps/api/place/details/json";
        final String NEARBYSEARCH = "maps/api/place/nearbysearch/json";
    }
}
