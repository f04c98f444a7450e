/*
 * Gson reads and writes each field here by its JSON key, and since every field is an object type,
 * anything the JSON lacks stays null. The setters let a geocode be built or changed in code as
 * well as read. The position travels nested inside the geocode as a Coords object.
 */
package org.ta.easy.favaddclass;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the structured part of an address line: city, street, house, entrance or place
 * name, position, and its type ("address", "street", "favorite", "home", "work", "history",
 * "find", "finder"). A non-blank entrance is shown as the address title instead of the main line.
 */
public class Geocode {

    /**
     * Boxed, so a missing precision stays null instead of reading as 0.
     */
    @SerializedName("precision")
    @Expose
    private Integer precision;
    @SerializedName("entrance")
    @Expose
    private String entrance;
    @SerializedName("home")
    @Expose
    private String home;
    @SerializedName("street")
    @Expose
    private String street;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * The JSON key is id_placemark, which differs from the Java name. Renaming the field keeps the
     * JSON the same; editing the annotation changes it.
     */
    @SerializedName("id_placemark")
    @Expose
    private String idPlacemark;
    @SerializedName("placeName")
    @Expose
    private String placeName;
    /**
     * A nested object, null when the JSON has no coords.
     */
    @SerializedName("coords")
    @Expose
    private Coords coords;

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIdPlacemark() {
        return idPlacemark;
    }

    public void setIdPlacemark(String idPlacemark) {
        this.idPlacemark = idPlacemark;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    /**
     * Returns the held Coords itself, so calling its setters moves this geocode's position.
     */
    public Coords getCoords() {
        return coords;
    }

    public void setCoords(Coords coords) {
        this.coords = coords;
    }
}
