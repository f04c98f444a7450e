package org.ta.easy.queries.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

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
 * Placing and cancelling an order: a created order's id reaches the listener, a refused one the
 * server's message and the listener's error; a cancelled order is cancelled for the status poll, and an order the
 * server does not know cannot be cancelled.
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
        Order order = new Order();
        if (withRoad) {
            order.getRoad().add(new AddressPush("Mykolaiv", "Soborna", "12", "", 46.9760, 31.9945));
            order.getRoad().add(new AddressPush("Mykolaiv", "Central Avenue", "67", "", 46.9668, 32.0100));
        }
        order.setPaymentType(type);
        Order.updateOrderInstance(order);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] id = {0};
        new OrderQuery(activity, new Options(TaxiService.getInstance(), Customer.getInstance(), Order.getInstance()),
                0, Order.getInstance(), false, new OrderQuery.OnCreateOrderListener() {
            @Override public void onError(ServerFails error) { id[0] = -1 - error.ordinal(); }
            @Override public void onSuccess(int idOrder) { id[0] = idOrder; }
        }, activity.getApplicationContext());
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
        placed.setIdOrder(id);
        new CheckStatusOrder(placed, new CheckStatusOrder.OnStatusOrderListener() {
            @Override public void onSuccess(Order order) { }
            @Override public void onRoute(List<com.google.android.gms.maps.model.LatLng> route) { }
            @Override public void onStatusChange(OrderStatus s, boolean evaluate) { status[0] = s; }
        });
        SignIn.idleUntil(() -> status[0] != null);
        assertEquals(OrderStatus.ORDER_CANCELED, status[0]);

        assertEquals("[NONE]", cancel(id + 1000));
    }

    @Test
    public void refusedOrderShowsTheServersMessageAndTellsTheListener() throws Exception {
        assertEquals(-1 - ServerFails.SERVER_ERROR.ordinal(), placeOrder(Order.PaymentType.CASH, false));
        assertEquals("The order has no address", ShadowToast.getTextOfLatestToast());
    }
}
