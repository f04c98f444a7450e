// Stand-in of the taxi dispatch server: sign-in, profile, favourites, history, bonuses, promo codes, rating.
package dispatch;

import static dispatch.DispatchData.E_AUTH;
import static dispatch.DispatchData.E_ORDER;
import static dispatch.DispatchData.E_REQUEST;
import static dispatch.DispatchData.ok;
import static dispatch.DispatchData.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rider's account commands. Sign-in is two steps: get_code makes a random code for the phone
 * and prints it (the SMS a real server would send), then authorization with phone and that code
 * answers the company's settings, tariffs, info and the rider's orders; the same phone and code
 * then identify the rider in every other command.
 */
final class AccountCommands {
    private AccountCommands() {
    }

    static void register() {
        DispatchServer.open("get_code", AccountCommands::getCode);
        DispatchServer.open("authorization", AccountCommands::authorization);
        DispatchServer.on("set_profile", AccountCommands::setProfile);
        DispatchServer.on("get_favorite_addresses", c -> c.rider.favourites);
        DispatchServer.on("set_favorite_addresses", AccountCommands::setFavourite);
        DispatchServer.on("get_top_addresses", AccountCommands::topAddresses);
        DispatchServer.on("get_history", AccountCommands::history);
        DispatchServer.on("get_bonuses", AccountCommands::bonuses);
        DispatchServer.on("activate_promo", AccountCommands::promo);
        DispatchServer.on("evaluate_order", AccountCommands::evaluate);
    }

    private static JsonElement getCode(Call c) {
        DispatchData.Rider rider = c.data.rider(c.company, c.str("phone"));
        if (rider == null) {
            return status(-1, E_REQUEST, "Phone number is empty");
        }
        String code = c.data.newCode(rider);
        System.out.println("dispatch: sign-in code for phone " + rider.phone + " (company " + rider.idTaxi + "): " + code);
        JsonObject o = ok();
        o.addProperty("length", code.length());
        return o;
    }

    private static JsonElement authorization(Call c) {
        DispatchData.Rider rider = c.rider;
        if (rider == null) {
            String message = "";
            if (c.has("phone") && c.has("code")) {
                message = c.data.riders.containsKey(DispatchData.idOf(c.company) + ":" + c.str("phone"))
                        ? "Wrong code" : "Unknown phone number";
            }
            JsonObject o = status(-1, E_AUTH, message);
            o.addProperty("info", "Enter your phone number to get a sign-in code");
            return o;
        }
        JsonObject company = c.company;
        JsonObject o = ok();
        o.add("customer", customer(rider));
        JsonObject requirements = company.getAsJsonObject("requirements");
        boolean empty = false;
        for (Map.Entry<String, JsonElement> field : requirements.entrySet()) {
            empty |= field.getValue().getAsBoolean() && DispatchData.text(rider.profile, field.getKey()).isEmpty();
        }
        o.add("requirements", requirements);
        o.addProperty("profile_empty", empty);
        o.add("settings", company.get("settings"));
        o.add("tariffs", company.get("tariffs"));
        o.add("service_info", company.get("service_info"));
        o.add("event_notifications", company.get("event_notifications"));
        o.add("top", topStops(c, true));
        o.add("top_to", topStops(c, false));
        DispatchData.Order active = null, unpaid = null;
        int unrated = 0;
        for (DispatchData.Order order : c.data.orders.values()) {
            if (order.rider != rider) {
                continue;
            }
            if (!order.isDone() && order.stage != DispatchData.Stage.ORDER_CANCELED) {
                active = order;
            } else if (order.stage == DispatchData.Stage.ORDER_UNPAID) {
                unpaid = order;
            } else if (order.stage == DispatchData.Stage.ORDER_COMPLETE && !order.rated
                    && company.getAsJsonObject("settings").get("use_driver_rate").getAsBoolean()) {
                unrated = order.id;
            }
        }
        o.add("active_order", active == null ? null : OrderCommands.orderJson(active));
        o.add("unpaid_order", unpaid == null ? null : OrderCommands.orderJson(unpaid));
        o.addProperty("unrated_order", unrated);
        return o;
    }

    private static JsonObject customer(DispatchData.Rider rider) {
        JsonObject o = rider.profile.deepCopy();
        o.addProperty("phone", rider.phone);
        o.addProperty("invite_code", rider.inviteCode);
        o.addProperty("bonus", rider.bonus);
        return o;
    }

    private static JsonElement setProfile(Call c) {
        for (String field : new String[]{"fname", "lname", "mname", "email"}) {
            if (c.params.has(field)) {
                c.rider.profile.addProperty(field, c.str(field));
            }
        }
        JsonObject o = ok();
        o.add("customer", customer(c.rider));
        return o;
    }

    /**
     * Creates a favourite, or updates the one with the sent id (or the rider's only home/work).
     * adress is the app's JSON of the address: either with a geocode inside or geocode-shaped itself.
     */
    private static JsonElement setFavourite(Call c) {
        JsonObject adress = c.str("adress").startsWith("{")
                ? JsonParser.parseString(c.str("adress")).getAsJsonObject() : new JsonObject();
        JsonObject geocode = adress.has("geocode") && adress.get("geocode").isJsonObject()
                ? adress.getAsJsonObject("geocode").deepCopy() : adress.deepCopy();
        String type = c.has("type") ? c.str("type") : "favorite";
        geocode.addProperty("type", type.equals("home") || type.equals("work") ? type : "favorite");
        for (String key : new String[]{"city", "street", "home", "entrance", "placeName"}) {
            if (!geocode.has(key) || geocode.get(key).isJsonNull()) {
                geocode.addProperty(key, "");
            }
        }
        if (!geocode.has("coords") || !geocode.get("coords").isJsonObject()) {
            geocode.add("coords", DispatchData.latLng(0, 0));
        }
        String main = c.has("main") ? c.str("main") : DispatchData.text(adress, "main");
        String secondary = c.has("secondary") ? c.str("secondary") : DispatchData.text(adress, "secondary");
        String placeId = adress.has("place_id") ? DispatchData.text(adress, "place_id") : DispatchData.text(adress, "placeId");

        JsonObject entry = null;
        for (JsonElement e : c.rider.favourites) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("id").getAsString().equals(c.str("id"))
                    || (!c.has("id") && (type.equals("home") || type.equals("work")) && f.get("type").getAsString().equals(type))) {
                entry = f;
            }
        }
        if (entry == null) {
            entry = new JsonObject();
            entry.addProperty("id", c.data.nextItem++);
            c.rider.favourites.add(entry);
        }
        entry.addProperty("type", type);
        entry.add("address", DispatchData.address(main, secondary, placeId, geocode));
        JsonObject o = ok();
        o.addProperty("id", entry.get("id").getAsInt());
        return o;
    }

    /** Pick-ups (or destinations) of the rider's finished rides, most used first, as the app sent them. */
    private static JsonArray topStops(Call c, boolean pickUps) {
        List<JsonObject> stops = new ArrayList<>();
        for (DispatchData.Order order : c.data.orders.values()) {
            if (order.rider == c.rider && order.isDone()) {
                stops.add(order.road.get(pickUps ? 0 : order.road.size() - 1).getAsJsonObject());
            }
        }
        return mostUsed(stops, false, 5);
    }

    /** Every stop of the rider's rides that were not cancelled, most used first, as addresses. */
    private static JsonElement topAddresses(Call c) {
        List<JsonObject> stops = new ArrayList<>();
        for (DispatchData.Order order : c.data.orders.values()) {
            if (order.rider == c.rider && order.stage != DispatchData.Stage.ORDER_CANCELED) {
                order.road.forEach(stop -> stops.add(stop.getAsJsonObject()));
            }
        }
        return mostUsed(stops, true, 10);
    }

    /** Distinct stops (by their title line), the most frequent first. */
    private static JsonArray mostUsed(List<JsonObject> stops, boolean asAddress, int limit) {
        Map<String, JsonObject> first = new LinkedHashMap<>();
        Map<String, Integer> count = new HashMap<>();
        for (JsonObject stop : stops) {
            JsonObject address = DispatchData.address(stop, "history");
            String key = address.get("main").getAsString();
            first.putIfAbsent(key, asAddress ? address : stop);
            count.merge(key, 1, Integer::sum);
        }
        JsonArray top = new JsonArray();
        first.keySet().stream().sorted((a, b) -> count.get(b) - count.get(a)).limit(limit).forEach(k -> top.add(first.get(k)));
        return top;
    }

    /** The rider's orders, newest first (or the one id_order), with the drivers who drove them. */
    private static JsonElement history(Call c) {
        JsonArray orders = new JsonArray();
        JsonArray drivers = new JsonArray();
        List<String> driverIds = new ArrayList<>();
        List<DispatchData.Order> list = new ArrayList<>(c.data.orders.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            DispatchData.Order order = list.get(i);
            if (order.rider != c.rider || (c.has("id_order") && !String.valueOf(order.id).equals(c.str("id_order")))) {
                continue;
            }
            orders.add(OrderCommands.orderJson(order));
            if (order.car != null && !driverIds.contains(order.car.get("id").getAsString())) {
                driverIds.add(order.car.get("id").getAsString());
                drivers.add(OrderCommands.driverJson(order.car));
            }
        }
        JsonObject o = ok();
        o.add("orders", orders);
        o.add("drivers", drivers);
        return o;
    }

    /** The balance, the limits of paying with bonuses and the bonus history, newest first as the trip history. */
    private static JsonElement bonuses(Call c) {
        JsonObject rules = c.company.getAsJsonObject("bonus");
        JsonObject o = ok();
        o.addProperty("balance", c.rider.bonus);
        JsonObject limits = new JsonObject();
        limits.add("min", rules.get("min_percent"));
        limits.add("max", rules.get("max_percent"));
        o.add("limits", limits);
        o.add("is_lite", rules.get("is_lite"));
        JsonArray history = new JsonArray();
        for (int i = c.rider.bonusHistory.size() - 1; i >= 0; i--) {
            history.add(c.rider.bonusHistory.get(i));
        }
        o.add("history", history);
        return o;
    }

    /** A company promo code adds its amount once per rider: unknown → status -1, used → -2. */
    private static JsonElement promo(Call c) {
        String code = c.str("promo").toUpperCase(Locale.ROOT);
        for (JsonElement e : c.company.getAsJsonArray("promo_codes")) {
            JsonObject promo = e.getAsJsonObject();
            if (promo.get("code").getAsString().equalsIgnoreCase(code)) {
                if (!c.rider.promos.add(code)) {
                    return status(-2, -2, "Promo code is already used");
                }
                double amount = promo.get("amount").getAsDouble();
                c.data.addBonus(c.rider, amount, "Promo code " + code, 0);
                JsonObject o = ok();
                o.addProperty("amount", String.format(Locale.ROOT, "%.0f", amount));
                return o;
            }
        }
        return status(-1, -1, "Promo code does not exist");
    }

    private static JsonElement evaluate(Call c) {
        DispatchData.Order order = c.data.orders.get((int) c.num("id_order"));
        if (order == null || order.rider != c.rider || !order.isDone()) {
            return status(-1, E_ORDER, "Order not found");
        }
        order.rated = true;
        order.rate = (int) c.num("rate");
        order.rateComment = c.str("comment");
        JsonObject o = ok();
        o.addProperty("order_status", order.stage.ordinal());
        o.addProperty("message", "Thank you for rating the ride");
        return o;
    }
}
