/*
 * Gson fills the list straight from the reply's array, and each entry is one favourite with its
 * own id, type and address.
 */
package org.ta.easy.fav_adapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the favourites reply, {"get_favorite_addresses":[...],"api":..}.
 */
public class Favorites {

    @SerializedName("get_favorite_addresses")
    @Expose
    private List<GetFavoriteAddress2> getFavoriteAddresses;
    @SerializedName("api")
    @Expose
    private String api;

    /**
     * Returns the list as Gson built it, or null when the reply has no such key.
     */
    public List<GetFavoriteAddress2> getGetFavoriteAddresses() {
        return getFavoriteAddresses;
    }
}
