/*
 * Holds one address or place: its text parts, coordinates, rating, distance and a data-type code.
 * It also turns them into display labels. The string getters return "" for null or empty fields,
 * and the is...Exist checks and placeConstructor() build on that. placeConstructor() also reads
 * TaxiService state (map type, API level and the service city) to pick a title and a second line.
 * As a Parcelable, every string is written as a length-prefixed UTF-8 byte array, so a null string
 * comes back as "" after a round trip. The place name and the NewGeocode are not parcelled.
 */
package org.ta.easy.instances;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.ta.easy.queries.newgeo.NewGeocode;

public class AddressPush implements Parcelable {
    /**
     * Set only through setAddressNew(). It is neither parcelled nor copied by the copy
     * constructor.
     */
    NewGeocode newGeocode;
    /**
     * Places type: point, address
     */
    public enum Place { POINT, ADDRESS }

    private String _PlaceId;
    private String _OneStr;

    private String _Country;
    /**
     * City and house start as "" while the other strings start null. The getters hide the
     * difference.
     */
    private String _City = "";
    private String _Street;
    private String _House = "";
    private String _Entrance;
    private String _Housing;
    private String _Room;
    private String _Point;
    private String _PlaceName;
    private String _PostalCode;

    private double _Latitude = 0.0;
    private double _Longitude = 0.0;
    private double _Rating;

    private int _DistanceToPoint;
    private int dataType;

    public AddressPush() {
    }

    public void set_PlaceName(String placeName) {
        _PlaceName = placeName;
    }

    public String get_PlaceName() {
        return _PlaceName;
    }

    /**
     * Reads fields in exactly the order writeToParcel() writes them, so a field added to one must
     * be added to the other at the same position.
     */
    private AddressPush(Parcel parcel) {
        _PlaceId = readString(parcel);
        _OneStr = readString(parcel);
        _Country = readString(parcel);
        _City = readString(parcel);
        _Street = readString(parcel);
        _House = readString(parcel);
        _Entrance = readString(parcel);
        _Housing = readString(parcel);
        _Room = readString(parcel);
        _Point = readString(parcel);
        _PostalCode = readString(parcel);

        _Latitude = parcel.readDouble();
        _Longitude  = parcel.readDouble();
        _Rating  = parcel.readDouble();
        _DistanceToPoint  = parcel.readInt();
        dataType = parcel.readInt();
    }

    /**
     * All other fields keep their defaults: city and house "", other strings null, numbers zero.
     */
    public AddressPush(String city, String street, double latitude, double longitude) {
        _City = city;
        _Street = street;
        _Latitude = latitude;
        _Longitude = longitude;
    }

    public AddressPush(String city, String street, String house, String entrance, double latitude, double longitude) {
        this(city, street, latitude, longitude);
        _House = house;
        _Entrance = entrance;
    }

    /**
     * Only the one-line text is set. placeConstructor() falls back to it when the street-based
     * title comes out empty.
     */
    public AddressPush(String oneStr) {
        this._OneStr = oneStr;
    }

    /**
     * Copies every parcelled field. _PlaceName and newGeocode are left null.
     */
    protected AddressPush(AddressPush address) {
        _PlaceId = address._PlaceId;
        _OneStr = address._OneStr;

        _Country = address._Country;
        _City = address._City;
        _Street = address._Street;
        _House = address._House;
        _Entrance = address._Entrance;
        _Housing = address._Housing;
        _Room = address._Room;
        _Point = address._Point;

        _PostalCode = address._PostalCode;

        _Latitude = address._Latitude;
        _Longitude = address._Longitude;
        _Rating = address._Rating;

        _DistanceToPoint = address._DistanceToPoint;

        dataType = address.dataType;
    }

    public String getPlaceId() {
        return _PlaceId;
    }

    public void setPlaceId(String placeId) {
        this._PlaceId = placeId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getOneStr() {
        return _OneStr;
    }

    public void setOneStr(String oneStr) {
        this._OneStr = oneStr;
    }


    public String getCity() {
        if (_City != null && !_City.isEmpty()) return _City;
        return "";
    }

    public void setCity(String city) {
        this._City = city;
    }

    public boolean checkCityNoEquals(String city) {
        // The comparison ignores case. A null argument makes equalsIgnoreCase return false, so
        // this returns true.
        return !getCity().equalsIgnoreCase(city);
    }

    public String getStreet() {
        if (_Street != null && !_Street.isEmpty()) return _Street;
        return "";
    }

    public void setStreet(String street) {
        this._Street = street;
    }

    public String getHouse() {
        if (_House != null && !_House.isEmpty()) return _House;
        return "";
    }

    public void setHouse(String house) {
        this._House = house;
    }

    public boolean isHouseExist() {
        // getHouse() never returns null, so this only rejects the empty string and the literal
        // "null".
        return getHouse() != null && !getHouse().equals("null") && !getHouse().isEmpty();
    }

    public boolean isStreetExist() {
        return getStreet() != null && !getStreet().equals("null") && !getStreet().isEmpty();
    }

    public boolean isCityExist() {
        // Unlike street and house, a city written as the literal "null" counts as existing.
        return getCity() != null && !getCity().isEmpty();
    }

    public void setPostalCode(String zip) {
        this._PostalCode = zip;
    }

    public void setEntrance(String entrance) {
        this._Entrance = entrance;
    }

    public String getEntrance() {
        if (_Entrance != null && !_Entrance.isEmpty()) return _Entrance;
        return "";
    }

    public void setHousing(String housing) {
        this._Housing = housing;
    }

    public String getHousing() {
        if (_Housing != null && !_Housing.isEmpty()) return _Housing;
        return "";
    }

    public void setRoom(String room) {
        this._Room = room;
    }

    public String getRoom() {
        if (_Room != null && !_Room.isEmpty()) return _Room;
        return "";
    }

    public String getPoint() {
        if (_Point != null && !_Point.isEmpty()) return _Point;
        return "";
    }

    public void setPoint(String point) {
        this._Point = point;
    }

    public boolean isPointExist() {
        // The trim also rejects whitespace-only points such as "  ".
        return getPoint() != null && !getPoint().isEmpty() && !getPoint().trim().isEmpty();
    }

    private double roundResult(double dbl) {
        // Rounds to five decimals with Math.rint: 50.4501234 scales to 5045012.34, rounds to
        // 5045012, then divides back to 50.45012. An exact .5 after scaling goes to the even
        // neighbour.
        return Math.rint(dbl * 100_000) / 100_000;
    }

    public double getLatitudeRound() {
        return roundResult(_Latitude);
    }

    public double getLatitude() {
        return _Latitude;
    }

    public void setLatitude(double latitude) {
        this._Latitude = latitude;
    }

    public double getLongitudeRound() {
        return roundResult(_Longitude);
    }

    public double getLongitude() {
        return _Longitude;
    }

    public LatLng getLatitudeLongitude() {
        return new LatLng(_Latitude, _Longitude);
    }

    public void setLongitude(double longitude) {
        this._Longitude = longitude;
    }

    public String getCountry() {
        if (_Country != null && !_Country.isEmpty()) return _Country;
        return "";
    }

    public void setCountry(String country) {
        this._Country = country;
    }

    public int getDistanceToPoint() {
        return _DistanceToPoint;
    }

    public void setDistanceToPoint(int distance_to_point) {
        this._DistanceToPoint = distance_to_point;
    }

    @Override
    public String toString() {
        return "AddressPush{"
                + "oneStr='" + _OneStr + '\''
                + ", country='" + _Country + '\''
                + ", city='" + _City + '\''
                + ", street='" + _Street + '\''
                + ", house='" + _House + '\''
                + ", entrance='" + _Entrance + '\''
                + ", point='" + _Point + '\''
                + ", latitude=" + _Latitude
                + ", longitude=" + _Longitude
                + ", rating=" + _Rating
                + ", data_type=" + dataType
                + '}';
    }

    /**
     * Runs the platform Geocoder on the calling thread for at most one result. Returns it, or null
     * when the list is empty or the lookup throws IOException. This object's fields are not
     * touched.
     */
    public Address getAddressByLatLang(LatLng latLng, Context context) {
        Geocoder coder = new Geocoder(context);
        List<Address> addressList;
        try {
            addressList = coder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (!addressList.isEmpty()) return addressList.get(0);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a title (POINT slot) and a second line (ADDRESS slot) and returns the one asked for.
     * The final step clears ADDRESS whenever the title is non-empty, so ADDRESS ends as either ""
     * or the coordinate text. For example, street "Main" and house "5" give "Main 5" and "". Only
     * lat 50.45, lon 30.52 and a null one-line text give "" and "lat: 50.45 lon: 30.52".
     */
    public String placeConstructor(Place place) {
        String[] arr_PlacesName = new String[2];

        if (! isPointExist()) {

            if (isHouseExist()) arr_PlacesName[Place.POINT.ordinal()] = String.format("%s %s", getStreet(), getHouse());
            else arr_PlacesName[Place.POINT.ordinal()] = getStreet();

            // This branch and the one below dereference settings and map type without null checks,
            // so both must be set.
            if (!TaxiService.getInstance().getSettings().getMapType().name().equals("OSM")) {
                if (isCityExist()) {
                    arr_PlacesName[Place.ADDRESS.ordinal()] = String.format("%s", getCity());
                }
            }

            if (!isHouseExist() && !isStreetExist() && !isCityExist()) {
                arr_PlacesName[Place.ADDRESS.ordinal()] = String.format("lat: %1$s lon: %2$s", getLatitudeRound(), getLongitudeRound());
            }
        }
        else {
            // With a named point, the point becomes the title and street plus house the second
            // line.
            arr_PlacesName[Place.POINT.ordinal()] = getPoint();

            if (isHouseExist()) arr_PlacesName[Place.ADDRESS.ordinal()] = String.format("%s %s", getStreet(), getHouse());
            else arr_PlacesName[Place.ADDRESS.ordinal()] = getStreet();

            if (!TaxiService.getInstance().getSettings().getMapType().name().equals("OSM")) {
                if (isCityExist()) {
                    // The city is appended only when it differs, ignoring case, from the service's
                    // own city.
                    if (checkCityNoEquals(TaxiService.getInstance().getCity()))
                        arr_PlacesName[Place.ADDRESS.ordinal()] = String.format("%s %s", arr_PlacesName[Place.ADDRESS.ordinal()], getCity());
                }
            }
        }

        // An empty title sends the second line to coordinates and the title to the one-line text.
        // On non-OSM maps, an empty one-line text is replaced by the city.
        if (arr_PlacesName[Place.POINT.ordinal()].equals("")) {
            arr_PlacesName[Place.ADDRESS.ordinal()] = String.format("lat: %1$s lon: %2$s", getLatitudeRound(), getLongitudeRound());

            if (getOneStr() != null) {
                arr_PlacesName[Place.POINT.ordinal()] = getOneStr();
                if (TaxiService.getInstance().getSettings() != null) {
                   if (TaxiService.getInstance().getSettings().getMapType() != null) {
                       if (TaxiService.getInstance().getSettings().getMapType().name() != null) {
                           if (!TaxiService.getInstance().getSettings().getMapType().name().equals("OSM")) {
                               if (arr_PlacesName[Place.POINT.ordinal()].equals("")) {
                                   arr_PlacesName[Place.POINT.ordinal()] = getCity();
                               }
                           }
                       }
                   }

                }
            }
        }

        // Reached, for example, when there is no point and a street exists but no city was added
        // (OSM map or empty city).
        if(arr_PlacesName[Place.ADDRESS.ordinal()] == null) {
            arr_PlacesName[Place.ADDRESS.ordinal()] = String.format("lat: %1$s lon: %2$s", getLatitudeRound(), getLongitudeRound());
        }

        // When getApi() reports 50 or more, the second line is forced to coordinates before the
        // final clearing step.
        if(TaxiService.getInstance().getApi() >= 50) {
            arr_PlacesName[Place.ADDRESS.ordinal()] = String.format("lat: %1$s lon: %2$s", getLatitudeRound(), getLongitudeRound());
        }

        if (! arr_PlacesName[Place.POINT.ordinal()].equals("")){
            arr_PlacesName[Place.ADDRESS.ordinal()] = "";
        }
        return arr_PlacesName[place.ordinal()];
    }

    public static final Creator<AddressPush> CREATOR = new Creator<AddressPush>() {
        @Override
        public AddressPush createFromParcel(Parcel in) {
            return new AddressPush(in);
        }

        @Override
        public AddressPush[] newArray(int size) {
            return new AddressPush[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order must mirror the Parcel constructor.
        writeString(parcel, _PlaceId);
        writeString(parcel, _OneStr);
        writeString(parcel, _Country);
        writeString(parcel, _City);
        writeString(parcel, _Street);
        writeString(parcel, _House);
        writeString(parcel, _Entrance);
        writeString(parcel, _Housing);
        writeString(parcel, _Room);
        writeString(parcel, _Point);
        writeString(parcel, _PostalCode);

        parcel.writeDouble(_Latitude);
        parcel.writeDouble(_Longitude);
        parcel.writeDouble(_Rating);
        parcel.writeInt(_DistanceToPoint);
        parcel.writeInt(dataType);
    }

    private String readString(Parcel parcel) {
        // Reads the length, then exactly that many bytes. readByteArray needs the array length to
        // equal the written length.
        byte[] b = new byte[parcel.readInt()];
        parcel.readByteArray(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void writeString(Parcel parcel, String str) {
        // Null is written like an empty string, so the reader cannot tell the two apart and
        // returns "".
        if (str != null) {
            byte[] b = str.getBytes(StandardCharsets.UTF_8);
            parcel.writeInt(b.length);
            parcel.writeByteArray(b);
        }
        else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[0]);
        }
    }

    public NewGeocode getAddressNew() {
        return newGeocode;
    }

    public void setAddressNew(NewGeocode newGeocode) {
        this.newGeocode = newGeocode;
    }
}
