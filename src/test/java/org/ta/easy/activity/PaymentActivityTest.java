package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.SignIn;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.payment.paystack.PaystackCustomParameter;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;

import dispatch.DispatchServer;

/**
 * Pay for a ride: a ride that ended unpaid is found at sign-in and opens the payment screen with
 * its summary and the rider's cards; the refused payment is told and the screen stays usable, a
 * payment the server takes goes on to the rating. Paystack and Rivhit companies pay through their
 * own requests and card screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class PaymentActivityTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** A card ride of the rider from Soborna 12 to Central Avenue 67, followed to its unpaid end; its id. */
    static int unpaidRide(int idTaxi, String phone) throws Exception {
        SignIn.signIn(idTaxi, phone);
        return EvaluateActivityTest.rideTo(Order.PaymentType.PAY_CARD, OrderStatus.ORDER_UNPAID);
    }

    /** From the start, signs the rider in to the company and returns the payment screen that follows. */
    static PaymentActivity paymentAfterSignIn(String company, int idTaxi, String phone) throws Exception {
        // The unpaid ride makes sign-in end on the payment screen, not on the map.
        PaymentActivity pay = AuthPhoneActivityTest.afterSignIn(company, idTaxi, phone, PaymentActivity.class);
        // The pay button is locked for its first four seconds.
        Host.run(4500);
        return pay;
    }

    /** Hands the closed screen's result to the one that started it, as the device does. */
    public static void returnResult(Activity from, Activity to) {
        // The closed screen's own intent stands for the request that started it.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Turns the looper until the screen shows the text (or no longer does); fails after ten seconds. */
    public static void awaitScreen(Activity activity, String text, boolean shown) throws InterruptedException {
        // With shown false, this waits for the text to go.
        for (int i = 0; i < 100 && Host.screen(activity).contains(text) != shown; i++)
            Host.run(100);
        assertEquals(Host.screen(activity), shown, Host.screen(activity).contains(text));
    }

    /** Turns the looper until the latest toast tells the text; fails after ten seconds. */
    static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++)
            Host.run(100);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Picks an item of the row menu of the card at this position, as the rider taps it. */
    static void rowMenu(Activity screen, int position, int item) throws InterruptedException {
        ViewGroup list = screen.findViewById(R.id.list);
        list.getChildAt(position).findViewById(R.id.card_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly, since the popup itself isn't drawn.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /**
     * On a screen listing the cards 4111 (default) and 5555: makes 5555 the default, then deletes
     * 4111; 5555 stays the card to charge.
     */
    public static void defaultThenDelete(Activity screen) throws InterruptedException {
        // The company singleton outlives a test; "0" is its value for no card.
        TaxiService.getInstance().setCard_default("0");
        // Row 1 is 5555, row 0 is 4111; cards are shown masked to their first six and last four
        // digits.
        rowMenu(screen, 1, R.id.menu_default);
        for (int i = 0; i < 100 && !"555555******4444".equals(TaxiService.getInstance().getCard_default()); i++)
            Host.run(100);
        rowMenu(screen, 0, R.id.menu_delete);
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitScreen(screen, "411111******1111", false);
        assertEquals("555555******4444", TaxiService.getInstance().getCard_default());
    }

    @Test
    public void unpaidRideFoundAtSignInIsRefusedThenPaidAndRated() throws Exception {
        String phone = "+380501100101";
        // The cards are added after the ride, before the payment screen loads them.
        int order = unpaidRide(1, phone);
        DispatchServer.addCard(1, phone, "4111111111111111");
        DispatchServer.addCard(1, phone, "5555555555554444");
        PaymentActivity pay = paymentAfterSignIn("Blue Taxi", 1, phone);

        String screen = Host.screen(pay);
        assertTrue(screen, screen.contains("Soborna 12") && screen.contains("Central Avenue 67"));
        // 58.70 UAH is the Standard price of this route, as on the order screen.
        assertTrue(screen, screen.contains("To pay: 58.70 UAH") && screen.contains("411111******1111"));
        // The presenter tried the default card at once.
        assertEquals(pay.getString(R.string.server_fails_payment_refused), ShadowToast.getTextOfLatestToast());

        Host.click(pay, pay.getString(R.string.pay));
        // one tap, one request: the button waits for the reply
        assertFalse(pay.findViewById(R.id.btnAction).isEnabled());
        awaitToast("Payment refused");
        assertTrue(pay.findViewById(R.id.btnAction).isEnabled());
        // A refused payment starts no other screen.
        assertNull(Host.next());

        defaultThenDelete(pay);
        DispatchServer.markPaid(order);
        Host.click(pay, pay.getString(R.string.pay));
        assertEquals(order, Host.await(EvaluateActivity.class).getIntent().getIntExtra("evaluate_order_id", 0));
    }

    @Test
    public void paystackCompanyPaysThroughItsCardStep() throws Exception {
        String phone = "+37360110102";
        DispatchServer.setting(3, "id_payment_sys", 4);
        try {
            int order = unpaidRide(3, phone);
            PaymentActivity pay = paymentAfterSignIn("Sea Taxi", 3, phone);
            Host.click(pay, pay.getString(R.string.pay));

            ViewPayCard card = (ViewPayCard) Host.await(ViewPayCard.class);
            PaystackCustomParameter step = card.getIntent().getParcelableExtra(ViewPayCard.BUNDLE_PAYSTACKPAY);
            assertEquals("ac_" + order + " pk_test_dispatch", step.getAccessCode() + " " + step.getToken());
            // The pay button stays locked while the card screen is open.
            assertFalse(pay.findViewById(R.id.btnAction).isEnabled());

            Host.click(card, card.getString(R.string.add_card));
            // An empty form is refused on the spot, and nothing is started.
            assertEquals(card.getString(R.string.invalid_card), ShadowToast.getTextOfLatestToast());
            assertNull(Host.next());

            // A charge that fails (Paystack's host is out of reach here) closes its progress
            // dialog; the form stays for another try.
            ViewGroup fields = card.findViewById(R.id.card_form);
            ((EditText) fields.getChildAt(0)).setText("4084084084084081");
            ((EditText) fields.getChildAt(1)).setText("12");
            ((EditText) fields.getChildAt(2)).setText("2030");
            ((EditText) fields.getChildAt(3)).setText("408");
            Host.click(card, card.getString(R.string.add_card));
            Dialog charging = ShadowDialog.getLatestDialog();
            for (int i = 0; i < 100 && charging.isShowing(); i++)
                Host.run(100);
            assertFalse(charging.isShowing());
            assertFalse(card.isFinishing());

            card.onBackPressed();
            returnResult(card, pay);
            assertEquals(pay.getString(R.string.payment_false), ShadowToast.getTextOfLatestToast());
            // Backing out of the card step counts as a failed payment and frees the button.
            assertTrue(pay.findViewById(R.id.btnAction).isEnabled());
        } finally {
            DispatchServer.setting(3, "id_payment_sys", 3);
        }
    }

    @Test
    public void rivhitCompanyAsksForACardThenPaysWithTheOneOnFile() throws Exception {
        String phone = "+37360110103";
        // Company 3 pays through Rivhit for this test only.
        DispatchServer.setting(3, "id_payment_sys", 2);
        try {
            unpaidRide(3, phone);
            PaymentActivity pay = paymentAfterSignIn("Sea Taxi", 3, phone);
            Host.click(pay, pay.getString(R.string.pay));

            ViewPayCard card = (ViewPayCard) Host.await(ViewPayCard.class);
            RivhitCustomParameter rivhit = card.getIntent().getParcelableExtra(ViewPayCard.BUNDLE_RIVHITPAY);
            // With no card on file, the first tap asks for a card with the company's Rivhit
            // parameters.
            assertFalse(rivhit.isEmpty());

            DispatchServer.addCard(3, phone, "4111111111111111");
            Host.click(pay, pay.getString(R.string.pay));
            awaitToast(pay.getString(R.string.server_fails_payment_refused));
            assertTrue(pay.findViewById(R.id.btnAction).isEnabled());

            // The company was stored at sign-in, so the next start finds the unpaid ride again.
            Host.launch(new Intent(RuntimeEnvironment.getApplication(), Loader.class));
            assertEquals(PaymentActivity.class, Host.await(PaymentActivity.class).getClass());
        } finally {
            DispatchServer.setting(3, "id_payment_sys", 3);
        }
    }
}
