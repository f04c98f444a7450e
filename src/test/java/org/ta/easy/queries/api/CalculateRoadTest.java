/*
 * Checks CalculateRoad's callbacks for a two-stop route under both pricing protocols. Before each
 * test a rider signs in to company 1, and a fresh shared Order is installed with the Soborna to
 * Central Avenue road, tariff car 2 and extra 1. calculate then runs CalculateRoad on a new
 * activity with the given TaxiService and that order, recording each callback as text until a
 * success or a SERVER_ERROR comes last. The api 52+ path runs against the dispatch server. The
 * older path runs against a MockWebServer with one canned reply, and the test inspects that
 * request's path.
 */
package org.ta.easy.queries.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.SignIn;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

import dispatch.DispatchServer;

/**
 * Pricing a ride by the api level: from 52 on set_route then get_price (posted, the order's own
 * tariff and extras priced, with the limits of a price the rider may offer); below it one
 * pre_calculation query with its flat reply. Either way the route and bonus come before the
 * priced order; a route the server refuses or never answers is told once, as a server error.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculateRoadTest {
    private static final String PHONE = "+380500000201";

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /**
     * Runs before each test, so every calculation starts from the same road, tariff and extras
     * whatever an earlier test left in the shared order.
     */
    @Before
    public void signIn() throws Exception {
        SignIn.signIn(1, PHONE);
        Order order = new Order();
        order.getRoad().add(new AddressPush("Mykolaiv", "Soborna", 46.9760, 31.9945));
        order.getRoad().add(new AddressPush("Mykolaiv", "Central Avenue", 46.9668, 32.0100));
        order.setTariffCar("2");
        order.setTariffAdditional(new ArrayList<>(Arrays.asList(1)));
        // Installs the order as the shared instance that calculate passes to CalculateRoad through
        // Options.
        Order.updateOrderInstance(order);
    }

    private static List<String> calculate(TaxiService service) throws InterruptedException {
        final List<String> calls = new ArrayList<>();
        // CalculateRoad is given a set-up activity; a new one is built for each calculation.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CalculateRoad(activity, new Options(service, Customer.getInstance(), Order.getInstance()),
                new CalculateRoad.OnCalculateCostListener() {
            @Override public void onSuccess(Order order, double discountValue, boolean discountType, boolean hasDuration,
                                            int daysLeft, long hoursLeft, long minutesLeft) {
                calls.add("success " + order.getCost() + " " + order.getDistance() + " " + hasDuration + " " + daysLeft
                        + "d" + hoursLeft + "h" + minutesLeft + "m");
            }
            @Override public void onError(ServerFails fails) { calls.add(fails.name()); }
            @Override public void onRouteListUpdate(ArrayList<LatLng> latLngs) { calls.add("route " + latLngs.size()); }
            @Override public void onRouteError() { calls.add("route error"); }
            @Override public void onCostError() { calls.add("cost error"); }
            @Override public void onDistanceError() { calls.add("distance error"); }
            @Override public void onBonus(double min, double all, double max, double use) {
                calls.add("bonus " + min + " " + all + " " + max + " " + use);
            }
            @Override public void onProposePrice(boolean enabled, double min, double max, double price, double step) {
                calls.add("propose " + enabled + " " + min + " " + max + " " + step);
            }
        });
        // Stops only at a success or SERVER_ERROR; a route, bonus or propose call on its own does
        // not end the wait.
        SignIn.idleUntil(() -> !calls.isEmpty() && (calls.get(calls.size() - 1).startsWith("success")
                || calls.get(calls.size() - 1).equals(ServerFails.SERVER_ERROR.name())));
        return calls;
    }

    @Test
    public void fromApi52TheRouteIsPostedAndPricedByTheOrdersTariff() throws Exception {
        List<String> calls = calculate(TaxiService.getInstance());

        // Two route points, then the bonus line with min 0, all 0, max 30 and use 0, both before
        // the price.
        assertEquals("[route 2, bonus 0.0 0.0 30.0 0.0]", calls.subList(0, 2).toString());
        // The success line splits into words: index 1 is the cost, 2 the distance in km, 3
        // hasDuration.
        String[] success = calls.get(3).split(" ");
        double km = Double.parseDouble(success[2]);
        assertTrue(calls.get(3), km > 1 && km < 2);
        // Comfort: 60 + 16 a km, and 20 for the baggage extra.
        double price = 80 + 16 * km;
        assertEquals(price, Double.parseDouble(success[1]), 0.02);
        assertEquals("true", success[3]);
        // The company lets the rider offer 80 % to 150 % of the price, in steps of 5.
        assertEquals("propose true " + Math.ceil(price * 0.8 / 5) * 5 + " " + Math.floor(price * 1.5 / 5) * 5 + " 5.0",
                calls.get(2));
        // Exactly four calls: no error callback joins route, bonus, propose and success.
        assertEquals(4, calls.size());
    }

    @Test
    public void aRefusedOrUnansweredRouteIsToldAsAServerError() throws Exception {
        // The rider asks a code on another phone: set_route is refused, and no price is asked for it.
        SignIn.askCode(1, PHONE);
        // The refusal yields one SERVER_ERROR, with no route or bonus before it.
        assertEquals("[SERVER_ERROR]", calculate(TaxiService.getInstance()).toString());

        // With the server stopped the request goes unanswered, and the same single SERVER_ERROR is
        // expected; finally restarts the server for the other tests.
        DispatchServer.stop();
        try {
            assertEquals("[SERVER_ERROR]", calculate(TaxiService.getInstance()).toString());
        } finally {
            DispatchServer.start();
        }
    }

    @Test
    public void belowApi52OneQueryIsSentAndItsFlatReplyRead() throws Exception {
        MockWebServer server = new MockWebServer();
        // One canned reply: sum 95.5, distance 4.2, duration 3723 seconds, two route points, and
        // the bonus and propose limits.
        server.enqueue(new MockResponse().setBody("{\"pre_calculation\":{\"sum\":95.5,\"distance\":\"4.2\","
                + "\"duration\":3723,\"route\":[\"46.976,31.9945\",\"46.9668,32.01\"],\"bonus_sum\":10,"
                + "\"bonus_all\":40,\"bonus_limits\":{\"min_sum\":5,\"max_sum\":30},"
                + "\"propose_price\":{\"enabled\":true,\"step\":5,\"min_limit\":80,\"max_limit\":140}}}"));
        server.start();
        // The api level is set on the shared singleton before calculating; with 0.5.1 the single
        // flat query is expected.
        TaxiService.getInstance().setApi("0.5.1");
        TaxiService service = new TaxiService(new JSONObject().put("id_taxi", 1)
                .put("ip", server.getHostName() + ":" + server.getPort()).put("ip_http", "http://"));
        try {
            // Worked: 3723 s is 1 h 2 min 3 s, so the time reads 0d1h2m. The bonus line takes
            // min_sum 5, bonus_all 40, max_sum 30 and bonus_sum 10, in that order.
            assertEquals("[route 2, bonus 5.0 40.0 30.0 10.0, propose true 80.0 140.0 5.0, success 95.5 4.2 true 0d1h2m]",
                    calculate(service).toString());
            String query = server.takeRequest().getPath();
            // The points, in road order, and the extras are sent as repeated point[] and
            // add_tariff[] parameters at the end of the query.
            assertTrue(query, query.contains("command=pre_calculation") && query.contains("car_type=2")
                    && query.endsWith("&point[]=46.976,31.9945&point[]=46.9668,32.01&add_tariff[]=1"));
        } finally {
            server.shutdown();
        }
    }
}
