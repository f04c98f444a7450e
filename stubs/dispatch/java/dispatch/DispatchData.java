// Stand-in of the taxi dispatch server: the data file, the riders and orders it keeps, the gazetteer.
package dispatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Everything the stand-in knows: the data file (companies with their list entry, settings,
 * tariffs, info, cars and promo codes; a gazetteer of streets with houses and of places) and the
 * state it builds while serving (riders per company and phone, routes, orders). Callers hold its
 * monitor while they use it.
 */
final class DispatchData {
    /** Nulls are written, since the app reads a JSON null as the text "null" to mean "absent". */
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Speed used for arrival times and ride durations, km/h. */
    static final double SPEED_KMH = 30;

    /** Error numbers sent in "error" (the app maps them through ServerFails.getWhichOne). */
    static final int E_AUTH = 1, E_ORDER = 2, E_PAYMENT = 3, E_CARD = 4, E_REQUEST = 5, E_COMPANY = 6, E_CANCEL = 7, E_COMMAND = 8;

    /** Order statuses; order_status carries the ordinal, order_status_name the name. */
    enum Stage { UNKNOWN, CAR_SEARCH, CAR_ASSIGNED_NOT_CONFIRMED, CAR_CONFIRMED, CAR_ON_PLACE, PASSENGER_IN_CAR,
        ORDER_COMPLETE, ORDER_CANCELED, ORDER_UNPAID, ORDER_PAY_FAILED }

    static final class Rider {
        final int idTaxi;
        final String phone;
        String code = "";
        final JsonObject profile = new JsonObject();
        final String inviteCode;
        final JsonArray favourites = new JsonArray();
        final JsonArray bonusHistory = new JsonArray();
        final Set<String> promos = new HashSet<>();
        final JsonArray cards = new JsonArray();
        /** Addresses the rider typed in (undefined_address), found again by later searches. */
        final JsonArray points = new JsonArray();
        double bonus;

        Rider(int idTaxi, String phone, String inviteCode) {
            this.idTaxi = idTaxi;
            this.phone = phone;
            this.inviteCode = inviteCode;
            for (String field : new String[]{"fname", "lname", "mname", "email"}) {
                profile.addProperty(field, "");
            }
        }
    }

    static final class Order {
        int id;
        Rider rider;
        JsonObject company;
        JsonArray road;
        List<double[]> points;
        String carType;
        int carId;
        JsonArray extras;
        int payType;
        boolean useBonuses;
        String advanced;
        String message;
        double km;
        double price;
        double bonusUsed;
        Stage stage = Stage.CAR_SEARCH;
        JsonObject car;
        boolean paid;
        boolean rated;
        int rate;
        String rateComment = "";
        String created;
        String finished = "";
        int polls;

        boolean isDone() {
            return stage == Stage.ORDER_COMPLETE || stage == Stage.ORDER_UNPAID;
        }
    }

    /** A gazetteer entry found by a search or near a point: a house, a whole street or a place. */
    static final class Hit {
        String placeId;
        String city;
        String street = "";
        String home = "";
        String place = "";
        double lat;
        double lng;

        boolean isStreetOnly() {
            return !street.isEmpty() && home.isEmpty();
        }

        boolean isPlace() {
            return !place.isEmpty();
        }

        String main() {
            return isPlace() ? place : home.isEmpty() ? street : street + " " + home;
        }
    }

    final JsonObject root;
    final Map<Integer, JsonObject> companies = new LinkedHashMap<>();
    final Map<String, Rider> riders = new HashMap<>();
    /** For tests: the companies the list holds; empty means all. */
    final Set<Integer> listed = new HashSet<>();
    /** Each car's stand from the data file, by "company:car". */
    final Map<String, double[]> stands = new HashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<String, List<double[]>> routes = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextOrder = 101;
    int nextRoute = 1;
    int nextItem = 1;

    DispatchData(JsonObject root) {
        this.root = root;
        for (JsonElement company : root.getAsJsonArray("companies")) {
            JsonObject c = company.getAsJsonObject();
            companies.put(c.getAsJsonObject("list").get("id_taxi").getAsInt(), c);
            for (JsonElement car : c.getAsJsonArray("cars")) {
                car.getAsJsonObject().addProperty("status", 1);
                stands.put(c.getAsJsonObject("list").get("id_taxi").getAsInt() + ":" + car.getAsJsonObject().get("id"),
                        new double[]{car.getAsJsonObject().get("lat").getAsDouble(), car.getAsJsonObject().get("lng").getAsDouble()});
            }
        }
    }

    /** The list entries, only those whose city lies within list_radius_km of the sent lat/lng. */
    JsonArray companyList(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject company : companies.values()) {
            JsonObject entry = company.getAsJsonObject("list");
            if (!listed.isEmpty() && !listed.contains(entry.get("id_taxi").getAsInt())) {
                continue;
            }
            if (!call.has("lat") || !call.has("lng") || metres(call.num("lat"), call.num("lng"),
                    entry.get("lat").getAsDouble(), entry.get("lng").getAsDouble())
                    <= root.get("list_radius_km").getAsDouble() * 1000) {
                list.add(entry);
            }
        }
        return list;
    }

    JsonObject company(String idTaxi) {
        try {
            return companies.get(Integer.parseInt(idTaxi));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int idOf(JsonObject company) {
        return company.getAsJsonObject("list").get("id_taxi").getAsInt();
    }

    Rider rider(JsonObject company, String phone) {
        if (company == null || phone.isEmpty()) {
            return null;
        }
        return riders.computeIfAbsent(idOf(company) + ":" + phone,
                key -> new Rider(idOf(company), phone, String.format(Locale.ROOT, "INV%06d", random.nextInt(1000000))));
    }

    /** The rider whose phone is known and whose code is the one last sent to it, else null. */
    Rider signedIn(JsonObject company, String phone, String code) {
        Rider rider = company == null ? null : riders.get(idOf(company) + ":" + phone);
        return rider != null && !code.isEmpty() && code.equals(rider.code) ? rider : null;
    }

    /** A fresh random code of code_digits digits for this rider; it replaces any earlier one. */
    String newCode(Rider rider) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < root.get("code_digits").getAsInt(); i++) {
            code.append(random.nextInt(10));
        }
        rider.code = code.toString();
        return rider.code;
    }

    void markPaid(int orderId) {
        Order order = orders.get(orderId);
        if (order != null) {
            order.paid = true;
            if (order.stage == Stage.ORDER_UNPAID) {
                order.stage = Stage.ORDER_COMPLETE;
            }
        }
    }

    void moveCar(int idTaxi, int carId, double lat, double lng) {
        for (JsonElement e : companies.get(idTaxi).getAsJsonArray("cars")) {
            JsonObject car = e.getAsJsonObject();
            if (car.get("id").getAsInt() == carId) {
                car.addProperty("lat", lat);
                car.addProperty("lng", lng);
            }
        }
    }

    /** Every car of the company back on its stand, free. */
    void parkCars(int idTaxi) {
        for (JsonElement e : companies.get(idTaxi).getAsJsonArray("cars")) {
            JsonObject car = e.getAsJsonObject();
            double[] stand = stands.get(idTaxi + ":" + car.get("id"));
            moveCar(idTaxi, car.get("id").getAsInt(), stand[0], stand[1]);
            car.addProperty("status", 1);
        }
    }

    void addCard(int idTaxi, String phone, String number) {
        Rider rider = rider(companies.get(idTaxi), phone);
        if (rider == null) {
            return;
        }
        String digits = number.replaceAll("\\D", "");
        JsonObject card = new JsonObject();
        card.addProperty("id", nextItem++);
        card.addProperty("card_number", digits.length() < 10 ? digits
                : digits.substring(0, 6) + "******" + digits.substring(digits.length() - 4));
        card.addProperty("is_default", rider.cards.size() == 0);
        rider.cards.add(card);
    }

    static JsonObject status(int status, int error, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", error);
        if (text != null) {
            o.addProperty("error_data", text);
        }
        return o;
    }

    static JsonObject ok() {
        return status(1, 0, null);
    }

    static String now() {
        return LocalDateTime.now().format(DATE);
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // ------------------------------------------------------------------ distances

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Great-circle length of a route through its points, in kilometres. */
    static double routeKm(List<double[]> points) {
        double sum = 0;
        for (int i = 1; i < points.size(); i++) {
            sum += metres(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return sum / 1000;
    }

    /** Compass bearing from one point to another, degrees 0..360 (the car's heading). */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Points of a list of {lat, lng} objects; points at 0,0 (text-only addresses) are left out. */
    static List<double[]> points(JsonArray array) {
        List<double[]> points = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("coords") && o.get("coords").isJsonObject()) {
                o = o.getAsJsonObject("coords");
            }
            double lat = o.get("lat").getAsDouble(), lng = o.get("lng").getAsDouble();
            if (lat != 0 || lng != 0) {
                points.add(new double[]{lat, lng});
            }
        }
        return points;
    }

    static JsonObject latLng(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    // ------------------------------------------------------------------ tariffs

    static JsonObject tariff(JsonObject company, String carType) {
        JsonArray tariffs = company.getAsJsonObject("tariffs").getAsJsonArray("tariffs");
        for (JsonElement t : tariffs) {
            if (t.getAsJsonObject().get("car_type").getAsString().equals(carType)) {
                return t.getAsJsonObject();
            }
        }
        return tariffs.get(0).getAsJsonObject();
    }

    /** The tariff's rule: min_price + price_km per kilometre, plus the price of each extra service. */
    static double price(JsonObject company, String carType, JsonArray extras, double km) {
        JsonObject tariff = tariff(company, carType);
        double price = tariff.get("min_price").getAsDouble() + tariff.get("price_km").getAsDouble() * km;
        for (JsonElement extra : extras) {
            for (JsonElement a : company.getAsJsonObject("tariffs").getAsJsonArray("additional")) {
                if (a.getAsJsonObject().get("id").getAsString().equals(extra.getAsString())) {
                    price += a.getAsJsonObject().get("price").getAsDouble();
                }
            }
        }
        return round2(price);
    }

    /** Bonuses usable on a price: up to max_percent of it, no more than the rider's balance. */
    double usableBonus(Rider rider, JsonObject company, double price) {
        double max = company.getAsJsonObject("bonus").get("max_percent").getAsDouble();
        return round2(Math.min(rider.bonus, price * max / 100));
    }

    void addBonus(Rider rider, double amount, String description, int orderId) {
        rider.bonus = round2(rider.bonus + amount);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextItem++);
        entry.addProperty("date", now());
        entry.addProperty("amount", round2(amount));
        entry.addProperty("description", description);
        entry.addProperty("id_order", orderId);
        rider.bonusHistory.add(entry);
    }

    // ------------------------------------------------------------------ gazetteer

    JsonObject gazetteer() {
        return root.getAsJsonObject("gazetteer");
    }

    private Hit house(JsonObject street, JsonObject house) {
        Hit hit = new Hit();
        hit.placeId = "h:" + street.get("id").getAsInt() + ":" + house.get("home").getAsString();
        hit.city = gazetteer().get("city").getAsString();
        hit.street = street.get("name").getAsString();
        hit.home = house.get("home").getAsString();
        hit.lat = house.get("lat").getAsDouble();
        hit.lng = house.get("lng").getAsDouble();
        return hit;
    }

    /** A whole street, placed at its middle house. */
    private Hit street(JsonObject street) {
        JsonArray houses = street.getAsJsonArray("houses");
        Hit hit = house(street, houses.get(houses.size() / 2).getAsJsonObject());
        hit.placeId = "s:" + street.get("id").getAsInt();
        hit.home = "";
        return hit;
    }

    private Hit place(JsonObject place) {
        Hit hit = new Hit();
        hit.placeId = "p:" + place.get("id").getAsInt();
        hit.city = gazetteer().get("city").getAsString();
        hit.place = place.get("name").getAsString();
        hit.lat = place.get("lat").getAsDouble();
        hit.lng = place.get("lng").getAsDouble();
        return hit;
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> list = new ArrayList<>();
        gazetteer().getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    /**
     * Case-insensitive substring search. "Soborna 12" (or "soborna, 12") gives the houses of the
     * matching streets whose number starts with 12; a text without a house number gives the
     * matching streets and places.
     */
    List<Hit> search(String text) {
        String query = text.toLowerCase(Locale.ROOT).replace(',', ' ').trim().replaceAll("\\s+", " ");
        String name = query;
        String home = "";
        int space = query.lastIndexOf(' ');
        if (space > 0 && query.substring(space + 1).matches(".*\\d.*")) {
            name = query.substring(0, space).trim();
            home = query.substring(space + 1);
        }
        List<Hit> hits = new ArrayList<>();
        if (query.isEmpty()) {
            return hits;
        }
        for (JsonObject street : list("streets")) {
            if (!street.get("name").getAsString().toLowerCase(Locale.ROOT).contains(name)) {
                continue;
            }
            if (home.isEmpty()) {
                hits.add(street(street));
            } else {
                for (JsonElement house : street.getAsJsonArray("houses")) {
                    if (house.getAsJsonObject().get("home").getAsString().toLowerCase(Locale.ROOT).startsWith(home)) {
                        hits.add(house(street, house.getAsJsonObject()));
                    }
                }
            }
        }
        for (JsonObject place : list("places")) {
            if (place.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                hits.add(place(place));
            }
        }
        return hits;
    }

    /** Houses and places nearest first, within the given distance. */
    List<Hit> near(double lat, double lng, double maxMetres, boolean placesOnly) {
        List<Hit> hits = new ArrayList<>();
        for (JsonObject place : list("places")) {
            hits.add(place(place));
        }
        if (!placesOnly) {
            for (JsonObject street : list("streets")) {
                for (JsonElement house : street.getAsJsonArray("houses")) {
                    hits.add(house(street, house.getAsJsonObject()));
                }
            }
        }
        hits.removeIf(h -> metres(lat, lng, h.lat, h.lng) > maxMetres);
        hits.sort(Comparator.comparingDouble(h -> metres(lat, lng, h.lat, h.lng)));
        return hits;
    }

    /** The entry a place_id names (h:street:home, s:street, p:place), or null. */
    Hit byPlaceId(String placeId) {
        String[] part = placeId.split(":");
        for (JsonObject street : list("streets")) {
            if (part.length > 1 && part[1].equals(street.get("id").getAsString())) {
                if (part[0].equals("s")) {
                    return street(street);
                }
                for (JsonElement house : street.getAsJsonArray("houses")) {
                    if (part[0].equals("h") && part.length > 2 && part[2].equals(house.getAsJsonObject().get("home").getAsString())) {
                        return house(street, house.getAsJsonObject());
                    }
                }
            }
        }
        for (JsonObject place : list("places")) {
            if (part.length > 1 && part[0].equals("p") && part[1].equals(place.get("id").getAsString())) {
                return place(place);
            }
        }
        return null;
    }

    /** The map-command item: coords, city, street, home, placeName; a place has no city, street or home. */
    static JsonObject item(Hit hit) {
        JsonObject o = new JsonObject();
        o.add("coords", latLng(hit.lat, hit.lng));
        o.addProperty("city", hit.isPlace() ? null : hit.city);
        o.addProperty("street", hit.isPlace() ? null : hit.street);
        o.addProperty("home", hit.home.isEmpty() ? null : hit.home);
        o.addProperty("placeName", hit.isPlace() ? hit.place : null);
        return o;
    }

    /**
     * The structured part of a new-theme address; type is address, street, favorite, history...
     * placeName is null unless the hit is a place (the app reads "" as a bare map point).
     */
    static JsonObject geocode(Hit hit, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("city", hit.city);
        o.addProperty("street", hit.street);
        o.addProperty("home", hit.home);
        o.addProperty("entrance", "");
        o.addProperty("placeName", hit.isPlace() ? hit.place : null);
        o.add("coords", latLng(hit.lat, hit.lng));
        o.addProperty("precision", hit.home.isEmpty() && !hit.isPlace() ? 2 : 1);
        o.addProperty("type", type);
        o.addProperty("id_placemark", hit.placeId);
        return o;
    }

    /** A new-theme address: main and secondary lines, place_id and the geocode (may be null). */
    static JsonObject address(String main, String secondary, String placeId, JsonObject geocode) {
        JsonObject o = new JsonObject();
        o.addProperty("main", main);
        o.addProperty("secondary", secondary);
        o.addProperty("place_id", placeId);
        o.add("geocode", geocode);
        return o;
    }

    static JsonObject address(Hit hit, String type) {
        return address(hit.main(), hit.city, hit.placeId, geocode(hit, type));
    }

    /** A new-theme address made from an order stop as the app sent it in route_details. */
    static JsonObject address(JsonObject stop, String type) {
        Hit hit = new Hit();
        hit.placeId = "";
        hit.city = text(stop, "city");
        hit.street = text(stop, "street");
        hit.home = text(stop, "home");
        hit.place = text(stop, "placeName");
        JsonObject coords = stop.getAsJsonObject("coords");
        hit.lat = coords.get("lat").getAsDouble();
        hit.lng = coords.get("lng").getAsDouble();
        String main = !hit.place.isEmpty() ? hit.place : (hit.street + " " + hit.home).trim();
        return address(main.isEmpty() ? text(stop, "point") : main, hit.city, "", geocode(hit, type));
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
