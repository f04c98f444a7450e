// Stand-in of the taxi dispatch server: geocoding, address search and places over the gazetteer.
package dispatch;

import static dispatch.DispatchData.address;
import static dispatch.DispatchData.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Address commands, answered from the data file's gazetteer: the map_* commands (item shape
 * coords/city/street/home/placeName), the new-theme address screen (main/secondary/place_id/
 * geocode) and the pick-up places shown on the map.
 * Reverse geocoding takes the nearest house or place within 300 m; places count as near within
 * 500 m, map places within 1000 m.
 */
final class GeoCommands {
    private GeoCommands() {
    }

    static void register() {
        DispatchServer.on("map_search", c -> items(sorted(c, c.data.search(query(c)))));
        DispatchServer.on("map_geocode", c -> {
            List<DispatchData.Hit> hits = sorted(c, c.data.search(query(c)));
            return hits.isEmpty() ? JsonNull.INSTANCE : item(hits.get(0));
        });
        DispatchServer.on("map_reverse_geocode", c -> {
            DispatchData.Hit hit = nearest(c);
            return hit == null ? JsonNull.INSTANCE : item(hit);
        });
        DispatchServer.on("map_reverse_geocode_v2", c -> {
            DispatchData.Hit hit = nearest(c);
            return hit == null ? JsonNull.INSTANCE : address(hit, "address");
        });
        DispatchServer.on("map_nearest", c -> items(c.data.near(c.num("lat"), c.num("lng"), 500, true)));
        DispatchServer.on("map_autocomplete", GeoCommands::autocompleteRows);
        DispatchServer.on("map_autocomplete_decode", GeoCommands::decode);
        DispatchServer.on("undefined_address", GeoCommands::undefinedAddress);
        DispatchServer.on("get_points", GeoCommands::points);
    }

    /**
     * The map_search/map_geocode text without a leading "<city>," (the old-theme search field
     * starts with "<city>, ").
     */
    private static String query(Call c) {
        String text = c.str("text");
        String city = c.data.gazetteer().get("city").getAsString() + ",";
        return text.regionMatches(true, 0, city, 0, city.length()) ? text.substring(city.length()).trim() : text;
    }

    private static DispatchData.Hit nearest(Call c) {
        List<DispatchData.Hit> hits = c.data.near(c.num("lat"), c.num("lng"), 300, false);
        return hits.isEmpty() ? null : hits.get(0);
    }

    /** Search hits nearest the sent lat/lng first, when a position is sent. */
    private static List<DispatchData.Hit> sorted(Call c, List<DispatchData.Hit> hits) {
        if (c.has("lat") && c.has("lng")) {
            hits.sort(Comparator.comparingDouble(h -> DispatchData.metres(c.num("lat"), c.num("lng"), h.lat, h.lng)));
        }
        return hits;
    }

    private static JsonArray items(List<DispatchData.Hit> hits) {
        JsonArray list = new JsonArray();
        hits.forEach(hit -> list.add(item(hit)));
        return list;
    }

    /**
     * New-theme search rows. A street without a house number comes without geocode, so the app
     * asks map_autocomplete_decode for it (and then waits for a house number); houses, places and
     * the rider's own points come complete.
     */
    private static JsonElement autocompleteRows(Call c) {
        JsonArray rows = new JsonArray();
        for (DispatchData.Hit hit : c.data.search(c.str("text"))) {
            rows.add(hit.isStreetOnly() ? address(hit.main(), hit.city, hit.placeId, null) : address(hit, "address"));
        }
        String text = c.str("text").toLowerCase(Locale.ROOT);
        for (JsonElement point : c.rider.points) {
            if (!text.isEmpty() && point.getAsJsonObject().get("main").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                rows.add(point);
            }
        }
        return rows;
    }

    /** The place a search row's place_id names; type "street" when it is a street without house. */
    private static JsonElement decode(Call c) {
        DispatchData.Hit hit = c.data.byPlaceId(c.str("place_id"));
        if (hit == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject o = DispatchData.geocode(hit, hit.isStreetOnly() ? "street" : "address");
        o.addProperty("main", hit.main());
        o.addProperty("secondary", hit.city);
        o.addProperty("place_id", hit.placeId);
        return o;
    }

    /**
     * The rider's own address text kept as a point: at the sent position, or (at 0,0) at the
     * first gazetteer match of the text, else with no position. Later searches find it.
     */
    private static JsonElement undefinedAddress(Call c) {
        String text = c.str("text");
        DispatchData.Hit hit = new DispatchData.Hit();
        hit.placeId = "u:" + c.data.nextItem++;
        hit.city = c.data.gazetteer().get("city").getAsString();
        hit.lat = c.num("lat");
        hit.lng = c.num("lng");
        if (hit.lat == 0 && hit.lng == 0) {
            List<DispatchData.Hit> hits = c.data.search(text);
            if (!hits.isEmpty()) {
                hit.street = hits.get(0).street;
                hit.home = hits.get(0).home;
                hit.lat = hits.get(0).lat;
                hit.lng = hits.get(0).lng;
            }
        }
        hit.place = text;
        JsonObject address = address(text, hit.city, hit.placeId, DispatchData.geocode(hit, "address"));
        c.rider.points.add(address);
        return address;
    }

    /** Pick-up places around the point, nearest first, with their distance in metres. */
    private static JsonElement points(Call c) {
        JsonArray list = new JsonArray();
        for (DispatchData.Hit hit : c.data.near(c.num("lat"), c.num("lng"), 1000, true)) {
            JsonObject o = DispatchData.latLng(hit.lat, hit.lng);
            o.addProperty("id", Integer.parseInt(hit.placeId.substring(2)));
            o.addProperty("name", hit.place);
            o.addProperty("distance", Math.round(DispatchData.metres(c.num("lat"), c.num("lng"), hit.lat, hit.lng)));
            list.add(o);
        }
        return list;
    }
}
