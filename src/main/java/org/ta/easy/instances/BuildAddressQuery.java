package org.ta.easy.instances;

import android.content.Context;
import android.net.Uri;

import org.ta.easy.R;

/**
 * Builds the stop part of the legacy new_order query. It is appended to an already built URL, so
 * it encodes its own values and starts with its own '&'.
 */
public class BuildAddressQuery {

    public BuildAddressQuery() {
    }

    /**
     * One group of repeated parameters per stop of the road, in road order: point[] as "lat,lng"
     * (as pre_calculation sends it), then city[], street[], home[] ("house/housing"),
     * entrance[] ("entrance/room") and place_name[]. With hand priority the text the rider typed
     * (the point, or else the one-line address) is sent as the street instead of the geocoded
     * street. A blank street falls back to the point text, and a stop with no text at all is
     * sent as the map-point label.
     */
    public String buildAddress(Context context, Order order, boolean handAddressPriority) {
        StringBuilder query = new StringBuilder();
        for (AddressPush stop : order.getRoad()) {
            // A set point wins over the one-line address; the one-line text is trimmed and null
            // becomes "". The point text is used untrimmed.
            String typed = stop.isPointExist() ? stop.getPoint()
                    : (stop.getOneStr() != null ? stop.getOneStr().trim() : "");

            String street;
            // getStreet, getCity and getHouse are trimmed with no null check, so every stop must
            // carry non-null values.
            if (handAddressPriority && !typed.isEmpty()) street = typed;
            else if (stop.getStreet().trim().isEmpty()) street = stop.getPoint();
            else street = stop.getStreet();

            if (stop.getCity().trim().isEmpty() && stop.getStreet().trim().isEmpty()
                    && stop.getHouse().trim().isEmpty() && typed.isEmpty()) {
                // Runs after the street choice, so it overrides even the point fallback when city,
                // street, house and typed text are all blank.
                street = context.getString(R.string.map_point);
            }

            // Numbers only, so no encoding is needed and the comma stays literal, for example
            // "&point[]=50.45,30.52".
            query.append("&point[]=").append(stop.getLatitude()).append(',').append(stop.getLongitude());
            append(query, "city[]", stop.getCity());
            append(query, "street[]", street);
            append(query, "home[]", joinPart(stop.getHouse(), stop.getHousing()));
            append(query, "entrance[]", joinPart(stop.getEntrance(), stop.getRoom()));
            append(query, "place_name[]", stop.get_PlaceName());
        }
        return query.toString();
    }

    /**
     * "12" and "3" give "12/3"; an empty side is left out with its slash.
     */
    private String joinPart(String main, String part) {
        // Both sides must be non-null; "" and "" give "".
        if (main.isEmpty()) return part;
        if (part.isEmpty()) return main;
        return main + "/" + part;
    }

    private void append(StringBuilder query, String name, String value) {
        // Uri.encode escapes '&', '=' and spaces so a value cannot split the query: "A & B" is
        // sent as "A%20%26%20B". Null goes as an empty value.
        query.append('&').append(name).append('=').append(Uri.encode(value == null ? "" : value));
    }
}
