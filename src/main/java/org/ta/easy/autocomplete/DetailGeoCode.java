package org.ta.easy.autocomplete;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.ta.easy.fav_adapter.Address;

/**
 * Gson model of the place-details reply, {"map_autocomplete_decode":{city, street, home,
 * placeName, type, coords},"api":..}; the address is null when nothing was decoded.
 */
public class DetailGeoCode {

    @SerializedName("map_autocomplete_decode")
    @Expose
    private Address mapAutocompleteDecode;
    /**
     * Read by Gson but exposed by no getter here.
     */
    @SerializedName("api")
    @Expose
    private String api;

    /**
     * Null when the reply has no decoded address, so callers must check.
     */
    public Address getMapAutocompleteDecode() {
        return mapAutocompleteDecode;
    }
}
