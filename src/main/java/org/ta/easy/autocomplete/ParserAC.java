package org.ta.easy.autocomplete;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.queries.newgeo.MapReverseGeocodeV2;

/**
 * Gson model of the new-theme search reply, {"map_autocomplete":[...],"api":..}. The list starts
 * empty and stays mutable, since the screen appends its own "find" row to it.
 */
public class ParserAC {

    @SerializedName("map_autocomplete")
    @Expose
    private List<MapReverseGeocodeV2> mapAutocomplete = new ArrayList<>();
    @SerializedName("api")
    @Expose
    private String api;

    public List<MapReverseGeocodeV2> getMapAutocomplete() {
        return mapAutocomplete;
    }
}
