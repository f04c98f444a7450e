package org.ta.easy.fav_adapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one favourite: the server's id (sent back by SetFavAdress to change it), its type
 * ("home", "work" or another label, never null) and its address {main, secondary, place_id,
 * geocode}.
 */
public class GetFavoriteAddress2 {

    /**
     * Boxed: a reply without an id leaves it null, and unboxing it then throws.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * Null when the favourite comes without an address.
     */
    @SerializedName("address")
    @Expose
    private Address address;

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Address getAddress() {
        return address;
    }
}
