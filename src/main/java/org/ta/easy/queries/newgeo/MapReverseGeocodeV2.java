package org.ta.easy.queries.newgeo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.ta.easy.favaddclass.Geocode;

/**
 * Gson model of one address of the new theme: a title line (main), a city/region line
 * (secondary, hidden when blank), a place id and the structured geocode. An autocomplete row
 * without a geocode carries only the place id and needs a detail request.
 */
public class MapReverseGeocodeV2 {

    @SerializedName("main")
    @Expose
    private String main;
    @SerializedName("secondary")
    @Expose
    private String secondary;
    /**
     * An autocomplete row is sure to carry only this field. When the geocode is null, this id has
     * to be resolved by a detail request.
     */
    @SerializedName("place_id")
    @Expose
    private String placeId;
    /**
     * Gson leaves any field missing from the reply null, so any of these can be null after
     * parsing.
     */
    @SerializedName("geocode")
    @Expose
    private Geocode geocode;

    public String getMain() {
        return main;
    }

    public void setMain(String main) {
        this.main = main;
    }

    /**
     * May be null or blank; in that case the city/region line is hidden rather than shown empty.
     */
    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public Geocode getGeocode() {
        return geocode;
    }

    public void setGeocode(Geocode geocode) {
        this.geocode = geocode;
    }
}
