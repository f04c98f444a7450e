/*
 * Checks the driver rating screen against DispatchServer: a cash ride is placed for a signed-in
 * rider and polled with CheckStatusOrder until it completes, then EvaluateActivity is launched
 * with the order id and driven by touches and clicks. Stars and the comment sent are read back
 * from the server's order record, and the map screen must follow. A three-star rating without a
 * comment is refused with a toast and opens nothing, while skipping leaves the order with evaluate
 * set to true.
 */
package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.SignIn;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.queries.api.CheckStatusOrder;
import org.ta.easy.queries.api.OrderQueryTest;

import dispatch.DispatchServer;

/**
 * Rating the driver: the rating screen that a completed ride opens sends the stars and the
 * comment and goes on to the map; a low rating needs a comment; skipping leaves the ride unrated.
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluateActivityTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /**
     * Each test signs in to Blue Taxi with its own phone, so each has its own rider and order.
     */
    private static int completedRide(String phone) throws Exception {
        MapPendingOrderTest.signedIn("Blue Taxi", 1, phone);
        return rideToItsEnd();
    }

    /** A cash ride of the signed-in rider, followed to its end with the app's status request. */
    public static int rideToItsEnd() throws Exception {
        return rideTo(Order.PaymentType.CASH, OrderStatus.ORDER_COMPLETE);
    }

    /**
     * A ride of the signed-in rider paid this way, followed with the app's status request until
     * it reaches the stage; its id.
     */
    public static int rideTo(Order.PaymentType payment, OrderStatus stage) throws Exception {
        // This Order carries only the id returned by OrderQueryTest.placeOrder.
        Order placed = new Order();
        placed.setIdOrder(OrderQueryTest.placeOrder(payment, true));
        // A one-element array lets the anonymous listener write the status that the loop reads.
        final OrderStatus[] status = {null};
        // Each round clears the status, starts one CheckStatusOrder and idles until its listener
        // reports. The loop ends only when the reported stage equals the wanted one, so a stage
        // that is never reached keeps it polling.
        while (status[0] != stage) {
            status[0] = null;
            new CheckStatusOrder(placed, new CheckStatusOrder.OnStatusOrderListener() {
                @Override public void onSuccess(Order order) { }
                @Override public void onRoute(List<LatLng> route) { }
                @Override public void onStatusChange(OrderStatus s, boolean evaluate) { status[0] = s; }
            });
            SignIn.idleUntil(() -> status[0] != null);
        }
        return placed.getIdOrder();
    }

    /** The rating screen as MapPendingOrder opens it at the end of the ride. */
    private static Activity ratingOf(int id) throws Exception {
        // Launched directly with the order id in the extra; the short run lets the screen load the
        // ride and the driver.
        Activity rating = Host.launch(new Intent(RuntimeEnvironment.getApplication(), EvaluateActivity.class)
                .putExtra(EvaluateActivity.BUNDLE_KEY_EVALUATE, id));
        Host.run(500);
        return rating;
    }

    private static void tapStar(Activity rating, int star) {
        View bar = rating.findViewById(R.id.evaluate);
        // x is the centre of the chosen star on a bar of five: for star 3 on a 500-pixel bar, 500
        // * 2.5 / 5 = 250.
        float x = bar.getWidth() * (star - 0.5f) / 5;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap at that x; y = 1 lies inside
        // the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void starsAndCommentAreSentAndTheMapFollows() throws Exception {
        int id = completedRide("+380501000011");
        Activity rating = ratingOf(id);
        // The driver name expected on screen is taken from the server's record of the order.
        String driver = DispatchServer.order(id).getAsJsonObject("driver").get("name").getAsString();
        assertTrue(Host.screen(rating), Host.screen(rating).contains(driver));

        tapStar(rating, 5);
        ((EditText) rating.findViewById(R.id.comment)).setText("Quick and polite");
        Host.click(rating, rating.getString(R.string.send));

        // Sending leads to the map screen, and only then is the server record checked.
        Host.await(MapAddressPickUp.class);
        JsonObject order = DispatchServer.order(id);
        assertEquals(5, order.get("rate").getAsInt());
        assertEquals("Quick and polite", order.get("rate_comment").getAsString());
    }

    @Test
    public void lowRatingNeedsACommentAndSkippingLeavesTheRideUnrated() throws Exception {
        int id = completedRide("+380501000012");
        Activity rating = ratingOf(id);

        tapStar(rating, 3);
        Host.click(rating, rating.getString(R.string.send));
        Host.run(500);
        // Three stars with an empty comment only show this toast and start no screen.
        assertEquals(rating.getString(R.string.leave_your_comment), ShadowToast.getTextOfLatestToast());
        assertNull(Host.next());

        Host.click(rating, rating.getString(R.string.skip));
        Host.await(MapAddressPickUp.class);
        // After skipping, the server's order has evaluate set to true.
        assertTrue(DispatchServer.order(id).get("evaluate").getAsBoolean());
    }
}
