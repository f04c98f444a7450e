/*
 * Runs PresenterPaymentActivity against the dispatch server started once for the class, with a
 * Screen that logs the progress, payment and rating calls it gets. One signed-in rider places a
 * card-paid order, then doStart runs three times as the server's state changes: no card, a card
 * added, and the order marked paid. Each run waits through SignIn.idleUntil for its last expected
 * call, and the finally block stops the checker and cancels the order.
 */
package org.ta.easy.visa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.SignIn;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.queries.api.OrderQueryTest;

import dispatch.DispatchServer;

/**
 * The payment screen of an unpaid ride (WayForPay): without a default card the rider is told a
 * card is needed, a refused payment is told as such, and a payment that goes through moves on to
 * the rating.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenterPaymentActivityTest {
    /**
     * The same phone signs in and gets the card, with the same company id 2 in both calls.
     */
    private static final String PHONE = "+380500000801";

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** Records what the presenter asks of the screen. */
    static class Screen implements iPayment.ActivityView {
        /**
         * A real Activity built through Robolectric and returned by getActivity; the test reads
         * the expected toast texts from its string resources.
         */
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();

        /**
         * The callbacks that fill in ride details are left empty; only those in the checked
         * sequences are logged.
         */
        @Override public void fillDateTime(String date, String time) { }
        @Override public void addressList(List<AddressPush> addresses) { }
        @Override public void time(Spanned... val) { }
        @Override public void lengthArrival(Spanned val) { }
        @Override public void showProgressDialog() { calls.add("progress"); }
        @Override public void hideProgressDialog() { calls.add("hide"); }
        @Override public void totalPrice(Spanned val) { }
        @Override public void paySuccessNotice() { calls.add("paid"); }
        @Override public void showEvaluateDriver(int idOrder) { calls.add("rate " + idOrder); }
        @Override public Activity getActivity() { return activity; }
    }

    /**
     * Clears the log, starts the presenter and idles until the entry named last appears, then
     * returns the log; the caller passes the final call it expects, so the returned list holds the
     * whole sequence.
     */
    private static String start(PresenterPaymentActivity presenter, Screen screen, Order order, String last)
            throws InterruptedException {
        screen.calls.clear();
        presenter.doStart(order);
        SignIn.idleUntil(() -> screen.calls.contains(last));
        return screen.calls.toString();
    }

    @Test
    public void unpaidRideAsksForACardThenPaysWithIt() throws Exception {
        SignIn.signIn(2, PHONE);
        Order order = new Order();
        order.setIdOrder(OrderQueryTest.placeOrder(Order.PaymentType.PAY_CARD, true));
        Screen screen = new Screen();
        PresenterPaymentActivity presenter = new PresenterPaymentActivity(screen);

        try {
            // With no default card the run ends after progress and hide, and the toast says the
            // card is not found.
            assertEquals("[progress, hide]", start(presenter, screen, order, "hide"));
            assertEquals(screen.activity.getString(R.string.server_fails_card_not_found), ShadowToast.getTextOfLatestToast());

            // A card alone is not enough: the payment is still refused until the order is marked
            // paid.
            DispatchServer.addCard(2, PHONE, "4111111111111111");
            assertEquals("[progress, hide]", start(presenter, screen, order, "hide"));
            assertEquals(screen.activity.getString(R.string.server_fails_payment_refused), ShadowToast.getTextOfLatestToast());

            DispatchServer.markPaid(order.getIdOrder());
            // Once paid, the screen is told of the success and then asked to rate this same order
            // id.
            assertEquals("[progress, hide, paid, rate " + order.getIdOrder() + "]",
                    start(presenter, screen, order, "rate " + order.getIdOrder()));
        } finally {
            // Runs even when an assertion fails, so the presenter's checker does not outlive this
            // test.
            presenter.doStopChecker();
            // The status poll gave the order a car; the cancel frees it for later tests.
            OrderQueryTest.cancel(order.getIdOrder());
        }
    }
}
