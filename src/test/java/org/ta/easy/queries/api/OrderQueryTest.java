package org.ta.easy.queries.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.SignIn;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

import dispatch.DispatchServer;

/**
 * Placing and cancelling an order: a created order's id reaches the listener, a refused or
 * unanswered one the server's message and the listener's error; a cancelled order is cancelled for
 * the status poll, and an order the server does not know cannot be cancelled. An offered price
 * goes with a decimal point in any locale.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderQueryTest {
    private static final String PHONE = "+380500000301";

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    @Before
    public void signIn() throws Exception {
        SignIn.signIn(1, PHONE);
    }

    /**
     * Places an order for the signed-in rider from Soborna 12 to Central Avenue 67 as the order
     * screen does (the shared order, an activity context); returns its id, or the listener's error
     * as a negative ordinal, or 0 when no listener was called within the wait.
     */
    public static int placeOrder(Order.PaymentType type, boolean withRoad) throws Exception {
        // Zero means the rider offers no price.
        return placeOrder(type, withRoad, 0);
    }

    /** As placeOrder, the rider offering this price. */
    static int placeOrder(Order.PaymentType type, boolean withRoad, double proposePrice) throws Exception {
        Order order = new Order();
        if (withRoad) {
            order.getRoad().add(new AddressPush("Mykolaiv", "Soborna", "12", "", 46.9760, 31.9945));
            order.getRoad().add(new AddressPush("Mykolaiv", "Central Avenue", "67", "", 46.9668, 32.0100));
        }
        order.setPaymentType(type);
        Order.updateOrderInstance(order);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 0 means no listener call has arrived yet. An error is stored as -1 - ordinal, which is
        // always below zero, so it can never be taken for an id or for "no answer". An ordinal of
        // 0 gives -1.
        final int[] id = {0};
        new OrderQuery(activity, new Options(TaxiService.getInstance(), Customer.getInstance(), Order.getInstance()),
                proposePrice, Order.getInstance(), false, new OrderQuery.OnCreateOrderListener() {
            @Override public void onError(ServerFails error) { id[0] = -1 - error.ordinal(); }
            @Override public void onSuccess(int idOrder) { id[0] = idOrder; }
        }, activity.getApplicationContext());
        // Ends on the first listener call, whether success or error.
        SignIn.idleUntil(() -> id[0] != 0);
        return id[0];
    }

    /** Cancels the order as the order screens do; returns what the listener heard. */
    public static String cancel(int idOrder) throws InterruptedException {
        final List<String> calls = new ArrayList<>();
        new OrderQuery(new Options(TaxiService.getInstance(), Customer.getInstance()), idOrder,
                new OrderQuery.OnCancelOrderListener() {
            @Override public void onError(ServerFails error) { calls.add(error.name()); }
            @Override public void onSuccess() { calls.add("cancelled"); }
        });
        SignIn.idleUntil(() -> !calls.isEmpty());
        return calls.toString();
    }

    @Test
    public void createdOrderCanBeCancelledOnce() throws Exception {
        int id = placeOrder(Order.PaymentType.CASH, true);
        assertTrue("id " + id, id > 100);

        assertEquals("[cancelled]", cancel(id));
        final OrderStatus[] status = {null};
        Order placed = new Order();
        // A fresh order that carries only the id, which is all the status poll is given.
        placed.setIdOrder(id);
        new CheckStatusOrder(placed, new CheckStatusOrder.OnStatusOrderListener() {
            @Override public void onSuccess(Order order) { }
            @Override public void onRoute(List<com.google.android.gms.maps.model.LatLng> route) { }
            @Override public void onStatusChange(OrderStatus s, boolean evaluate) { status[0] = s; }
        });
        SignIn.idleUntil(() -> status[0] != null);
        assertEquals(OrderStatus.ORDER_CANCELED, status[0]);

        // An id far beyond the created one, which the server does not know. The refusal reaches
        // onError as NONE rather than onSuccess.
        assertEquals("[NONE]", cancel(id + 1000));
    }

    @Test
    public void refusedOrderShowsTheServersMessageAndTellsTheListener() throws Exception {
        // Without a road the server refuses the order. Its message is shown as a toast and the
        // listener hears SERVER_ERROR.
        assertEquals(-1 - ServerFails.SERVER_ERROR.ordinal(), placeOrder(Order.PaymentType.CASH, false));
        assertEquals("The order has no address", ShadowToast.getTextOfLatestToast());

        // An unanswered order also ends in SERVER_ERROR. The finally restarts the server for later
        // tests.
        DispatchServer.stop();
        try {
            assertEquals(-1 - ServerFails.SERVER_ERROR.ordinal(), placeOrder(Order.PaymentType.CASH, true));
        } finally {
            DispatchServer.start();
        }
    }

    @Test
    public void aReplyWithoutStatusOrOrderIsARefusalAndTheOfferedPriceKeepsItsPoint() throws Exception {
        // A server with the stand-in's certificate, which the app trusts, answering as it is told.
        KeyStore key = KeyStore.getInstance("PKCS12", "SUN");
        // The key store path comes from the dispatch.dir property, with target/dispatch when the
        // property is unset.
        try (InputStream in = new FileInputStream(System.getProperty("dispatch.dir", "target/dispatch") + "/server.p12")) {
            key.load(in, "dispatch".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(key, "dispatch".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        // Only key managers are given, since this side only presents the certificate.
        tls.init(keys.getKeyManagers(), null, null);
        // It answers the order alone: a request from another test's screen, on the same company
        // singleton, is refused and not recorded.
        final List<String> orders = new CopyOnWriteArrayList<>();
        MockWebServer server = new MockWebServer();
        // false: requests come straight to it, not through a proxy tunnel.
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // From api 52 the order is posted as JSON carrying "command":"create_order". Below
                // 52 it is a query with command=new_order.
                String body = request.getBody().readUtf8();
                if (body.contains("\"command\":\"create_order\"")) {
                    orders.add(body);
                    // The reply has create_order carrying only error_data. That text is what the
                    // toast must show.
                    return new MockResponse().setBody("{\"create_order\":{\"error_data\":\"No free cars\"}}");
                }
                if (request.getPath().contains("command=new_order")) {
                    orders.add(request.getPath());
                    // This reply has neither new_order nor cancel_order.
                    return new MockResponse().setBody("{\"api\":\"0.5.1\"}");
                }
                // Anything else gets a 404 and is not recorded, so `orders` counts only order
                // requests.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // https to match useHttps above, on the port the mock server chose.
        TaxiService.getInstance().changeTaxi(new TaxiService(new JSONObject().put("id_taxi", 1)
                .put("ip", "localhost:" + server.getPort()).put("ip_http", "https://")));
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so a price formatted by the default
        // locale would read "150,50". Both checks below require "150.50".
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(-1 - ServerFails.SERVER_ERROR.ordinal(), placeOrder(Order.PaymentType.CASH, true, 150.5));
            assertEquals("No free cars", ShadowToast.getTextOfLatestToast());
            // One request only, so the refusal was not retried.
            assertEquals(1, orders.size());
            assertTrue(orders.get(0), orders.get(0).contains("\"propose_price\":\"150.50\""));

            // Below api 52 the order is a query, and a reply without new_order or cancel_order a server error.
            TaxiService.getInstance().setApi("0.5.1");
            assertEquals(-1 - ServerFails.SERVER_ERROR.ordinal(), placeOrder(Order.PaymentType.CASH, true, 150.5));
            assertEquals(2, orders.size());
            assertTrue(orders.get(1), orders.get(1).contains("propose_price=150.50"));
        } finally {
            // The locale is restored and the server shut down even when an assertion fails, so
            // later tests run in the usual locale.
            Locale.setDefault(locale);
            server.shutdown();
        }
    }
}
