/*
 * Places a cash order with a road through OrderQueryTest.placeOrder and polls it five times with
 * CheckStatusOrder, a new instance each time on the same placed order. Each poll adds three
 * records, so the loop waits for 3, 6 and so on up to 15 before sending the next poll, which keeps
 * the polls in sequence. The final list shows the stages in turn, with a driver model present from
 * the second poll on and evaluate true only at ORDER_COMPLETE.
 */
package org.ta.easy.queries.api;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.SignIn;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;

import dispatch.DispatchServer;

/**
 * Following an order: each poll hands on the order, then its route, then its status, and the
 * stages follow one another up to the end of a cash ride, which may then be rated.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckStatusOrderTest {
    private static final String PHONE = "+380500000401";

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    @Test
    public void pollsFollowTheStagesOfACashRide() throws Exception {
        SignIn.signIn(1, PHONE);
        Order placed = new Order();
        // Only the id is set on the order being polled.
        placed.setIdOrder(OrderQueryTest.placeOrder(Order.PaymentType.CASH, true));

        final List<String> calls = new ArrayList<>();
        for (int poll = 1; poll <= 5; poll++) {
            new CheckStatusOrder(placed, new CheckStatusOrder.OnStatusOrderListener() {
                @Override public void onSuccess(Order order) {
                    // Records whether the polled order keeps the placed id and whether it carries
                    // a driver model.
                    calls.add((order.getIdOrder() == placed.getIdOrder()) + " " + (order.getDriverModel() != null));
                }
                @Override public void onRoute(List<LatLng> route) { calls.add("route " + route.size()); }
                @Override public void onStatusChange(OrderStatus status, boolean evaluate) { calls.add(status + " " + evaluate); }
            });
            // Worked: after poll 2 the list must hold 6 entries before poll 3 is sent.
            final int expected = poll * 3;
            SignIn.idleUntil(() -> calls.size() == expected);
        }

        assertEquals("[true false, route 2, CAR_SEARCH false,"
                + " true true, route 2, CAR_CONFIRMED false,"
                + " true true, route 2, CAR_ON_PLACE false,"
                + " true true, route 2, PASSENGER_IN_CAR false,"
                + " true true, route 2, ORDER_COMPLETE true]", calls.toString());
    }
}
