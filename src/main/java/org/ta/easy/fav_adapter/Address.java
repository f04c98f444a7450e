package org.ta.easy.fav_adapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.ta.easy.favaddclass.Coords;
import org.ta.easy.favaddclass.Geocode;

/**
 * Gson model of an address as the server hands it to favourites and place details. A favourite's
 * "address" is {main, secondary, place_id, geocode}; a decoded place (map_autocomplete_decode) is
 * {city, street, home, placeName, type, coords}. Fields the JSON does not carry stay null, and
 * Gson leaves them out again when the address is sent back (SetFavAdress).
 */
public class Address {

    /**
     * main, secondary, place_id and geocode are filled only for a favourite's address; a decoded
     * place leaves them null.
     */
    @SerializedName("main")
    @Expose
    private String main;
    @SerializedName("secondary")
    @Expose
    private String secondary;
    @SerializedName("place_id")
    @Expose
    private String placeId;
    @SerializedName("geocode")
    @Expose
    private Geocode geocode;

    /**
     * city, street, home, placeName, type and coords are filled only for a decoded place; a
     * favourite's address leaves them null.
     */
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("street")
    @Expose
    private String street;
    @SerializedName("home")
    @Expose
    private String home;
    @SerializedName("placeName")
    @Expose
    private String placeName;
    /**
     * "street" means the place is a street without a house yet.
     */
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * In a favourite the position is not here but inside geocode.
     */
    @SerializedName("coords")
    @Expose
    private Coords coords;

    public String getMain() {
        return main;
    }

    public String getSecondary() {
        return secondary;
    }

    public String getPlaceId() {
        return placeId;
    }

    public Geocode getGeocode() {
        return geocode;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getHome() {
        return home;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getType() {
        return type;
    }

    public Coords getCoords() {
        return coords;
    }
}
