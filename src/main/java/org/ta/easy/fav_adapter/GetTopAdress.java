package org.ta.easy.fav_adapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.ta.easy.queries.newgeo.MapReverseGeocodeV2;

/**
 * Gson model of the rider's frequent addresses (history), {"get_top_addresses":[...],"api":..};
 * each address carries its geocode with coordinates.
 */
public class GetTopAdress {

    /**
     * Null, not an empty list, when the reply has no "get_top_addresses" key.
     */
    @SerializedName("get_top_addresses")
    @Expose
    private List<MapReverseGeocodeV2> getTopAddresses;
    @SerializedName("api")
    @Expose
    private String api;

    public List<MapReverseGeocodeV2> getGetTopAddresses() {
        return getTopAddresses;
    }
}
