package org.ta.easy.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.activity.AuthPhoneActivityTest;
import org.ta.easy.activity.PaymentActivityTest;
import org.ta.easy.activity.Cr_WebActivity;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;

import dispatch.DispatchServer;

/**
 * Payment cards: from the drawer the rider's cards are listed, one made the default and one
 * deleted; adding a card opens the company's binding form (the WayForPay page, which closes
 * through TaxiAdminWFP.closeActivity(), or for Rivhit the card form, which refuses an incomplete
 * card and tells the billing answer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class PaymentCardsTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** From the start: signs the rider in and opens the drawer's payment item. */
    static PaymentCards cardsAfterSignIn(String company, int idTaxi, String phone) throws Exception {
        return MenuJobs.open(AuthPhoneActivityTest.mapAfterSignIn(company, idTaxi, phone), R.string.item_payment, PaymentCards.class);
    }

    /** What the binding page's button does: the page calls TaxiAdminWFP.closeActivity(). */
    public static void closeFromPage(Activity web) throws Exception {
        // The name is the one the page calls. The interface's class need not be public, so its
        // public method is made accessible before it is invoked.
        Object page = shadowOf((WebView) web.findViewById(R.id.wfp)).getJavascriptInterface("TaxiAdminWFP");
        java.lang.reflect.Method close = page.getClass().getMethod("closeActivity");
        close.setAccessible(true);
        close.invoke(page);
    }

    @Test
    public void cardsAreListedMadeDefaultDeletedAndBoundOnThePage() throws Exception {
        String phone = "+380501100201";
        // These are shown masked as the first six and last four digits with six stars between. For
        // example, 4111111111111111 becomes 411111******1111.
        DispatchServer.addCard(1, phone, "4111111111111111");
        DispatchServer.addCard(1, phone, "5555555555554444");
        PaymentCards cards = cardsAfterSignIn("Blue Taxi", 1, phone);
        String screen = Host.screen(cards);
        assertTrue(screen, screen.contains("411111******1111") && screen.contains("555555******4444"));

        // The card still listed after this is the 4444 one, which the check after the page closes
        // awaits.
        PaymentActivityTest.defaultThenDelete(cards);

        // At api 0.5.6 the binding form opens on the page the server names.
        Host.click(cards, cards.getString(R.string.add_card));
        Activity web = Host.await(Cr_WebActivity.class);
        assertEquals("https://dispatch.example/taxi/client_app/bind_card.php",
                shadowOf((WebView) web.findViewById(R.id.wfp)).getLastLoadedUrl());
        closeFromPage(web);
        // Checked straight after invoke, so closeActivity must finish the screen within the call,
        // with no looper run.
        assertTrue(web.isFinishing());
        PaymentActivityTest.returnResult(web, cards);
        PaymentActivityTest.awaitScreen(cards, "555555******4444", true);
    }

    @Test
    public void rivhitFormRefusesAnIncompleteCardAndTellsTheRefusal() throws Exception {
        String phone = "+37360110202";
        // With payment system 2 and card payment on, adding a card opens the Rivhit form,
        // ViewPayCard. Both settings are put back in finally because the dispatch server outlives
        // this test, and other tests read company 3's plain settings.
        DispatchServer.setting(3, "id_payment_sys", 2);
        DispatchServer.setting(3, "card_pay_enable", true);
        try {
            PaymentCards cards = cardsAfterSignIn("Sea Taxi", 3, phone);
            Host.click(cards, cards.getString(R.string.add_card));
            ViewPayCard form = (ViewPayCard) Host.await(ViewPayCard.class);
            // The form needs the Rivhit parameters in its intent, not empty ones.
            assertFalse(((RivhitCustomParameter) form.getIntent().getParcelableExtra(ViewPayCard.BUNDLE_RIVHITPAY)).isEmpty());

            // The children are in this order: number, month, year, code.
            ViewGroup fields = form.findViewById(R.id.card_form);
            ((EditText) fields.getChildAt(0)).setText("4111111111111111");
            // Only the number is filled in, so the form refuses the card and stays open.
            Host.click(form, form.getString(R.string.add_card));
            assertEquals(form.getString(R.string.invalid_card), ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());

            ((EditText) fields.getChildAt(1)).setText("12");
            ((EditText) fields.getChildAt(2)).setText("2030");
            ((EditText) fields.getChildAt(3)).setText("123");
            // The card goes first to Rivhit's own host, which this machine doesn't reach: the
            // failure is told and the form closes without a card.
            Host.click(form, form.getString(R.string.add_card));
            // The call to Rivhit's host fails off the main thread, so this waits up to 100 × 100
            // ms = 10 s for the form to close.
            for (int i = 0; i < 100 && !form.isFinishing(); i++)
                Host.run(100);
            assertTrue(form.isFinishing());
            assertEquals(form.getString(R.string.server_fails_server_error), ShadowToast.getTextOfLatestToast());
            // The form's result reaches the card list, which tells that no card was added.
            PaymentActivityTest.returnResult(form, cards);
            assertEquals(cards.getString(R.string.card_not_added), ShadowToast.getTextOfLatestToast());
            // No further screen follows the refusal.
            assertNull(Host.next());
        } finally {
            DispatchServer.setting(3, "id_payment_sys", 3);
            DispatchServer.setting(3, "card_pay_enable", false);
        }
    }
}
