// Stand-in of the taxi dispatch server: routes, prices, orders and their stages, cars on the map.
package dispatch;

import static dispatch.DispatchData.E_CANCEL;
import static dispatch.DispatchData.E_ORDER;
import static dispatch.DispatchData.E_REQUEST;
import static dispatch.DispatchData.ok;
import static dispatch.DispatchData.round2;
import static dispatch.DispatchData.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dispatch.DispatchData.Order;
import dispatch.DispatchData.Stage;

/**
 * Route and order commands. A route's length is the great-circle sum through its points, its
 * duration that length at 30 km/h; a price is the chosen tariff's min_price + price_km per km
 * plus extras. An order moves one stage per status poll: searching, nearest free car assigned
 * (CAR_CONFIRMED), car on place, passenger in car, then complete (cash or paid) or unpaid.
 */
final class OrderCommands {
    private OrderCommands() {
    }

    static void register() {
        DispatchServer.on("set_route", OrderCommands::setRoute);
        DispatchServer.on("get_price", OrderCommands::price);
        DispatchServer.on("get_price_by_tariffs", OrderCommands::pricesByTariff);
        DispatchServer.on("create_order", OrderCommands::create);
        DispatchServer.on("cancel_order", OrderCommands::cancel);
        DispatchServer.on("get_order_status", OrderCommands::poll);
        DispatchServer.on("get_cars", OrderCommands::cars);
    }

    private static JsonElement setRoute(Call c) {
        List<double[]> points = DispatchData.points(c.array("points"));
        String id = "r" + c.data.nextRoute++;
        c.data.routes.put(id, points);
        double km = DispatchData.routeKm(points);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("distance", Math.round(km * 1000));
        o.addProperty("duration", Math.round(km / DispatchData.SPEED_KMH * 3600));
        o.add("route", route(points));
        return o;
    }

    private static JsonArray route(List<double[]> points) {
        JsonArray route = new JsonArray();
        points.forEach(p -> route.add(DispatchData.latLng(p[0], p[1])));
        return route;
    }

    /** The car type sent as tariff, else the company's first tariff. */
    private static String carType(Call c) {
        return DispatchData.tariff(c.company, c.str("tariff")).get("car_type").getAsString();
    }

    private static JsonObject bonus(Call c, double price) {
        JsonObject rules = c.company.getAsJsonObject("bonus");
        JsonObject bonus = new JsonObject();
        bonus.addProperty("use", c.flag("use_bonuses") ? c.data.usableBonus(c.rider, c.company, price) : 0);
        bonus.addProperty("all", c.rider.bonus);
        JsonObject limit = new JsonObject();
        limit.addProperty("min", rules.get("min_percent").getAsInt());
        limit.addProperty("max", rules.get("max_percent").getAsInt());
        bonus.add("limit", limit);
        return bonus;
    }

    private static JsonElement price(Call c) {
        List<double[]> points = c.data.routes.get(c.str("id_route"));
        if (points == null) {
            return status(-1, E_REQUEST, "Unknown route");
        }
        double price = DispatchData.price(c.company, carType(c), c.array("tariff_add"), DispatchData.routeKm(points));
        JsonObject o = new JsonObject();
        o.addProperty("price", price);
        o.add("bonus", bonus(c, price));
        if (c.company.has("propose_price")) {
            o.add("propose_price", proposePrice(c.company.getAsJsonObject("propose_price"), price));
        }
        return o;
    }

    /** The limits of a price the rider may offer: the company's percentages of the price, in its steps. */
    private static JsonObject proposePrice(JsonObject rules, double price) {
        double step = rules.get("step").getAsDouble();
        JsonObject limit = new JsonObject();
        limit.addProperty("min", Math.ceil(price * rules.get("min_percent").getAsDouble() / 100 / step) * step);
        limit.addProperty("max", Math.floor(price * rules.get("max_percent").getAsDouble() / 100 / step) * step);
        JsonObject o = new JsonObject();
        o.addProperty("enabled", true);
        o.addProperty("step", step);
        o.add("limit", limit);
        return o;
    }

    private static JsonElement pricesByTariff(Call c) {
        List<double[]> points = c.data.routes.getOrDefault(c.str("id_route"), new ArrayList<>());
        JsonArray list = new JsonArray();
        for (JsonElement t : c.company.getAsJsonObject("tariffs").getAsJsonArray("tariffs")) {
            String type = t.getAsJsonObject().get("car_type").getAsString();
            JsonObject o = new JsonObject();
            o.addProperty("tariff", type);
            o.addProperty("price", String.format(Locale.ROOT, "%.2f",
                    DispatchData.price(c.company, type, c.array("tariff_add"), DispatchData.routeKm(points))));
            list.add(o);
        }
        return list;
    }

    /**
     * A new order from route_details; a proposed price, when sent, replaces the tariff's price. A
     * tariff paid in advance (prepay) answers status 2 with the payment page the app opens first.
     */
    private static JsonElement create(Call c) {
        JsonArray road = c.array("route_details");
        if (road.size() == 0) {
            return status(-1, E_REQUEST, "The order has no address");
        }
        Order order = new Order();
        order.id = c.data.nextOrder++;
        order.rider = c.rider;
        order.company = c.company;
        order.road = road;
        order.points = DispatchData.points(road);
        order.carType = carType(c);
        order.carId = (int) c.num("id_car");
        order.extras = c.array("tariff_add");
        order.payType = (int) c.num("pay_type");
        order.useBonuses = c.flag("use_bonuses");
        order.advanced = c.str("advanced");
        order.message = c.str("message");
        order.km = DispatchData.routeKm(order.points);
        order.price = c.num("propose_price") > 0 ? round2(c.num("propose_price"))
                : DispatchData.price(c.company, order.carType, order.extras, order.km);
        order.bonusUsed = order.useBonuses ? c.data.usableBonus(c.rider, c.company, order.price) : 0;
        order.created = DispatchData.now();
        c.data.orders.put(order.id, order);
        JsonObject o = ok();
        o.addProperty("id_order", String.valueOf(order.id));
        if (DispatchData.tariff(c.company, order.carType).has("prepay")) {
            o.addProperty("status", 2);
            JsonObject page = new JsonObject();
            page.addProperty("url", "https://" + c.company.getAsJsonObject("list").get("ip").getAsString()
                    + "/taxi/client_app/prepay.php?id_order=" + order.id);
            page.addProperty("method", "GET");
            page.addProperty("body", "");
            o.add("data", page);
        }
        return o;
    }

    private static Order ridersOrder(Call c) {
        Order order = c.data.orders.get((int) c.num("id_order"));
        return order != null && order.rider == c.rider ? order : null;
    }

    /** Possible until the passenger is in the car; the next poll then reports ORDER_CANCELED. */
    private static JsonElement cancel(Call c) {
        Order order = ridersOrder(c);
        if (order == null) {
            return status(-1, E_ORDER, "Order not found");
        }
        if (order.stage.ordinal() >= Stage.PASSENGER_IN_CAR.ordinal() && order.stage != Stage.ORDER_CANCELED) {
            return status(-1, E_CANCEL, "The ride has already started");
        }
        order.stage = Stage.ORDER_CANCELED;
        if (order.car != null) {
            order.car.addProperty("status", 1);
        }
        return ok();
    }

    /** Answers the order as it stands, then moves it one stage on. */
    private static JsonElement poll(Call c) {
        Order order = ridersOrder(c);
        if (order == null) {
            return status(-1, E_ORDER, "Order not found");
        }
        JsonObject o = orderJson(order);
        o.addProperty("status", 1);
        o.addProperty("error", 0);
        order.polls++;
        advance(c.data, order);
        return o;
    }

    private static void advance(DispatchData data, Order order) {
        double[] from = order.points.isEmpty() ? new double[]{0, 0} : order.points.get(0);
        double[] to = order.points.isEmpty() ? from : order.points.get(order.points.size() - 1);
        switch (order.stage) {
            case CAR_SEARCH:
                // The car the rider picked on the map (id_car) when it is free, else the nearest free car.
                JsonObject chosen = null;
                for (JsonElement e : order.company.getAsJsonArray("cars")) {
                    JsonObject car = e.getAsJsonObject();
                    if (car.get("status").getAsInt() != 1) {
                        continue;
                    }
                    if (car.get("id").getAsInt() == order.carId) {
                        chosen = car;
                        break;
                    }
                    if (chosen == null || distance(car, from) < distance(chosen, from)) {
                        chosen = car;
                    }
                }
                if (chosen != null) {
                    chosen.addProperty("status", 2);
                    order.car = chosen;
                    order.stage = Stage.CAR_CONFIRMED;
                }
                break;
            case CAR_CONFIRMED:
                moveCar(order.car, from);
                order.stage = Stage.CAR_ON_PLACE;
                break;
            case CAR_ON_PLACE:
                order.stage = Stage.PASSENGER_IN_CAR;
                break;
            case PASSENGER_IN_CAR:
                moveCar(order.car, to);
                order.car.addProperty("status", 1);
                order.finished = DispatchData.now();
                if (order.bonusUsed > 0) {
                    data.addBonus(order.rider, -order.bonusUsed, "Paid with bonuses", order.id);
                }
                double percent = order.company.getAsJsonObject("bonus").get("order_percent").getAsDouble();
                if (percent > 0) {
                    data.addBonus(order.rider, (order.price - order.bonusUsed) * percent / 100, "Bonus for the ride", order.id);
                }
                order.stage = order.payType == 0 || order.paid ? Stage.ORDER_COMPLETE : Stage.ORDER_UNPAID;
                break;
            default:
                break;
        }
    }

    private static double distance(JsonObject car, double[] point) {
        return DispatchData.metres(car.get("lat").getAsDouble(), car.get("lng").getAsDouble(), point[0], point[1]);
    }

    private static void moveCar(JsonObject car, double[] point) {
        car.addProperty("vector", Math.round(DispatchData.bearing(car.get("lat").getAsDouble(),
                car.get("lng").getAsDouble(), point[0], point[1])));
        car.addProperty("lat", point[0]);
        car.addProperty("lng", point[1]);
    }

    /** The rider's assigned car while it serves the rider's order, else free cars within 5 km. */
    private static JsonElement cars(Call c) {
        JsonArray list = new JsonArray();
        for (Order order : c.data.orders.values()) {
            if (order.rider == c.rider && order.car != null && !order.isDone() && order.stage != Stage.ORDER_CANCELED) {
                list.add(driverJson(order.car));
                return list;
            }
        }
        for (JsonElement e : c.company.getAsJsonArray("cars")) {
            JsonObject car = e.getAsJsonObject();
            if (car.get("status").getAsInt() == 1 && distance(car, new double[]{c.num("lat"), c.num("lng")}) <= 5000) {
                list.add(driverJson(car));
            }
        }
        return list;
    }

    /** A car with its driver: the car keys (id, status, auto, gos_number, color...) and name, phone, lat, lng, vector. */
    static JsonObject driverJson(JsonObject car) {
        JsonObject o = car.deepCopy();
        o.addProperty("transfer", false);
        o.addProperty("blocked", false);
        return o;
    }

    /** One order as the status poll, authorization and history send it. */
    static JsonObject orderJson(Order order) {
        JsonObject o = new JsonObject();
        o.addProperty("id_order", order.id);
        o.addProperty("order_status", order.stage.ordinal());
        o.addProperty("order_status_name", order.stage.name());
        o.addProperty("evaluate", order.company.getAsJsonObject("settings").get("use_driver_rate").getAsBoolean()
                && order.isDone() && !order.rated);
        int minutes = 0;
        if (order.stage == Stage.CAR_CONFIRMED && !order.points.isEmpty()) {
            minutes = (int) Math.max(1, Math.ceil(distance(order.car, order.points.get(0)) / 1000 / DispatchData.SPEED_KMH * 60));
        }
        o.addProperty("time_on_post", minutes);
        o.addProperty("price", order.price);
        o.addProperty("bonus_used", order.bonusUsed);
        o.addProperty("cost", round2(order.price - order.bonusUsed));
        o.addProperty("distance", round2(order.km));
        o.addProperty("pay_type", order.payType);
        o.addProperty("paid", order.paid);
        o.addProperty("rate", order.rate);
        o.addProperty("rate_comment", order.rateComment);
        o.addProperty("use_bonuses", order.useBonuses);
        o.addProperty("car_type", order.carType);
        o.add("tariffs", order.extras);
        o.addProperty("advanced", order.advanced);
        o.addProperty("message", order.message);
        o.add("road", order.road);
        o.add("route", route(order.points));
        o.add("track", order.isDone() ? route(order.points) : new JsonArray());
        o.add("driver", order.car == null ? null : driverJson(order.car));
        o.addProperty("date", order.created);
        o.addProperty("date_end", order.finished);
        o.addProperty("ride_time", Math.round(order.km / DispatchData.SPEED_KMH * 60));
        o.addProperty("wait_time", 0);
        return o;
    }
}
