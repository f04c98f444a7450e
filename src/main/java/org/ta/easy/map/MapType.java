package org.ta.easy.map;

/**
 * Map provider chosen in the service settings. It picks the map layouts and the provider for
 * geocoding, autocomplete and nearest places; screens keep its name() and compare it with
 * "YANDEX" and "OSM".
 */
public enum MapType {
    /**
     * Screens store and compare name(), so renaming a constant changes what they match.
     */
    GOOGLE, OSM, OSMPERSONAL, OSMCUSTOMTILE, YANDEX, GOOGLE_YANDEX, VISICOM;

    /**
     * Only GOOGLE counts: GOOGLE_YANDEX takes its addresses from the taxi server, not from Google.
     */
    public boolean isGoogle() {
        return this == GOOGLE;
    }
}
