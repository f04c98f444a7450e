/*
 * Robolectric tests that sign a rider in to the map screen, open the bonus and promo screens from
 * the drawer, and check what they show against replies fetched straight from the dispatch server
 * with OrderActivityTest.ask. The server is started once per class and keeps its state across
 * tests, so each test signs in with a phone number no other test here uses. The exact balance of
 * 50 in the promo test relies on that rider having no earlier bonuses.
 */
package org.ta.easy.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.text.DecimalFormat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.activity.AuthPhoneActivityTest;
import org.ta.easy.activity.EvaluateActivityTest;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.OrderActivityTest;
import org.ta.easy.instances.Customer;

import dispatch.DispatchServer;

/**
 * Bonuses and promo codes from the drawer: the balance, its limits and its history (newest
 * first) from the stand-in, the invite link shared; a promo code's bonuses credited once, and an
 * unknown code, a used one and a refusal told with the form left to try again.
 */
@RunWith(RobolectricTestRunner.class)
public class BonusesTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /**
     * Types the code and taps apply, then turns the looper only half a second, so the reply may
     * still be pending. Callers wait with until or toast, and the screen is returned so the call
     * can be chained inside open.
     */
    private static Activity typed(Activity promo, String code) throws InterruptedException {
        ((EditText) promo.findViewById(R.id.promoField)).setText(code);
        Host.click(promo, promo.getString(R.string.apply));
        Host.run(500);
        return promo;
    }

    @Test
    public void balanceLimitsAndHistoryAreShownAndTheInviteLinkShared() throws Exception {
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn("Blue Taxi", 1, "+380501200011");
        Host.run(1500); // the map settles first: its own lookups write the shared order
        EvaluateActivityTest.rideToItsEnd();
        // SPRING is activated after the ride ends, so with the history newest first its row must
        // come above the ride's bonus row, which the indexOf check below relies on.
        OrderActivityTest.ask("activate_promo", "promo", "SPRING");

        Activity bonuses = MenuJobs.open(map, R.string.item_bonus, BonusActivity.class);
        OrderActivityTest.until(bonuses, "Promo code SPRING");
        String shown = Host.screen(bonuses);
        // The balance is read from the server rather than assumed and formatted with "#.##" as the
        // screen shows it, so 52.5 is looked for as "52.5" and 50.0 as "50".
        double balance = OrderActivityTest.ask("get_bonuses").getDouble("balance");
        assertTrue(shown, shown.contains(new DecimalFormat("#.##").format(balance)) && balance > 30);
        // The limit line is the max-percent string formatted with 30.0 and marked with a leading
        // asterisk.
        assertTrue(shown, shown.contains("*" + bonuses.getString(R.string.bonus_payment_explain_max_percent, 30.0)));
        assertTrue(shown, shown.indexOf("Promo code SPRING") < shown.indexOf("Bonus for the ride"));

        Host.click(bonuses, bonuses.getString(R.string.share));
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared link is built from the rider's invite code and the company id 1.
        assertEquals("http://dispatch.example/taxi/bonus/?promo=" + Customer.getInstance().getInviteCode() + "&id_taxi=1",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aValidPromoCodeCreditsItsBonusesOnce() throws Exception {
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn("Blue Taxi", 1, "+380501200012");
        Activity promo = typed(MenuJobs.open(map, R.string.item_promo, ActivityPromo.class), "welcome");

        OrderActivityTest.until(promo, promo.getString(R.string.get_bonuses_text) + " 50 " + promo.getString(R.string.bonuses));
        // After a credited code the form is hidden; with "||" the check fails if either the field
        // or the button is still shown.
        assertFalse(promo.findViewById(R.id.promoField).isShown() || promo.findViewById(R.id.btnAction).isShown());
        assertEquals(50, OrderActivityTest.ask("get_bonuses").getDouble("balance"), 0);
    }

    @Test
    public void unknownUsedAndRefusedCodesAreToldAndTheFormStays() throws Exception {
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn("Blue Taxi", 1, "+380501200013");
        // SPRING is used up here so that typing it later meets the used-code reply.
        OrderActivityTest.ask("activate_promo", "promo", "SPRING");
        Activity promo = MenuJobs.open(map, R.string.item_promo, ActivityPromo.class);

        typed(promo, "AUTUMN");
        OrderActivityTest.toast(promo.getString(R.string.promo_not_exists));
        typed(promo, "SPRING");
        OrderActivityTest.toast(promo.getString(R.string.promo_is_used));
        // The rider asks a code on another phone: the stand-in makes a new one, so this one is refused.
        OrderActivityTest.ask("get_code");
        typed(promo, "WELCOME");
        OrderActivityTest.toast(promo.getString(R.string.promo_error));
        // After all three refusals the apply button stays visible for another try.
        assertEquals(View.VISIBLE, promo.findViewById(R.id.btnAction).getVisibility());

        // Opened while the app still holds the code the server replaced, the bonus screen is
        // expected to toast no_bonuses.
        Host.launch(new Intent(promo, BonusActivity.class));
        OrderActivityTest.toast(promo.getString(R.string.no_bonuses));
    }
}
