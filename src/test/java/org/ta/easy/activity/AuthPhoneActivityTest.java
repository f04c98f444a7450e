package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.TaxiService;

import dispatch.DispatchServer;

/**
 * Sign in by phone: a rider who isn't signed in picks a company from the list, types the phone,
 * then the code from the stand-in's log, and reaches the map screen with the company's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthPhoneActivityTest {

    /**
     * DispatchServer is started once, before any test of the class, because every screen here
     * sends its requests to it.
     */
    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** From the start to the sign-in screen of the company with this name. */
    static Activity signInScreenOf(String company) throws Exception {
        // Location is granted before the launch so the list screen has a device position and asks
        // DispatchServer again after it opens. The loop below waits for that second reply.
        Host.grantLocation();
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), Loader.class));
        ActivityTaxiServiceList list = (ActivityTaxiServiceList) Host.await(ActivityTaxiServiceList.class);
        // With a known device position the list asks the stand-in again, after it opened.
        for (int i = 0; i < 50 && !Host.screen(list).contains(company); i++)
            Host.run(100);
        // The company row must be on screen before the click. After 50 runs of 100 ms the click is
        // made anyway.
        Host.click(list, company);
        return Host.await(AuthPhoneActivity.class);
    }

    /**
     * Sends one field. The one auth_action button first submits the phone and then the code. The
     * 500 ms afterwards lets the reply arrive before the caller looks at the screen.
     */
    static Activity type(Activity screen, int field, String text) throws Exception {
        // A slow reply may still hide the field (the code field shows once the code is sent).
        for (int i = 0; i < 50 && screen.findViewById(field).getVisibility() != View.VISIBLE; i++)
            Host.run(100);
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(R.id.auth_action).performClick();
        Host.run(500);
        return screen;
    }

    /**
     * From the start, signs a new rider in to the company (giving a first name where the company
     * asks for one) and returns the map screen that follows.
     */
    public static MapAddressPickUp mapAfterSignIn(String company, int idTaxi, String phone) throws Exception {
        // Same as afterSignIn, stopping at the map screen.
        return afterSignIn(company, idTaxi, phone, MapAddressPickUp.class);
    }

    @Test
    public void riderSignsInWithTheCodeAndReachesTheMap() throws Exception {
        Activity auth = signInScreenOf("Green Cab");
        type(auth, R.id.auth_phone, "+380501110001");
        type(auth, R.id.auth_code, DispatchServer.code(2, "+380501110001"));

        assertEquals(MapAddressPickUp.class, Host.await(MapAddressPickUp.class).getClass());
        // The settings of the chosen company are now in TaxiService. The id equals the idTaxi
        // given to DispatchServer.code above.
        assertEquals(56, TaxiService.getInstance().getApi());
        assertEquals(2, TaxiService.getInstance().getId());
    }

    @Test
    public void emptyPhoneAndWrongCodeShowTheirMessageAndStay() throws Exception {
        Activity auth = signInScreenOf("Green Cab");
        type(auth, R.id.auth_phone, "");
        assertTrue(Host.screen(auth), Host.screen(auth).contains(auth.getString(R.string.auth_phone_empty)));

        type(auth, R.id.auth_phone, "+380501110002");
        // This code always differs from the real one: if the real code is 0000 it types 1111,
        // otherwise 0000.
        type(auth, R.id.auth_code, "0000".equals(DispatchServer.code(2, "+380501110002")) ? "1111" : "0000");
        // The extra run lets the rejection reach the screen before it is read.
        Host.run(500);

        assertTrue(Host.screen(auth), Host.screen(auth).contains("Wrong code"));
        // No next screen was started, so the rider stays on sign-in.
        assertNull(Host.next());
    }

    @Test
    public void requiredProfileFieldIsAskedBeforeTheMap() throws Exception {
        Activity auth = signInScreenOf("Blue Taxi");
        type(auth, R.id.auth_phone, "+380501110003");
        type(auth, R.id.auth_code, DispatchServer.code(1, "+380501110003"));

        Activity profile = Host.await(ProfileEdit.class);
        ((EditText) profile.findViewById(R.id.profile_fname)).setText("Olena");
        profile.findViewById(R.id.profile_save).performClick();

        assertEquals(MapAddressPickUp.class, Host.await(MapAddressPickUp.class).getClass());
        // The first name is read back through BaseHelper for customer 1, the idTaxi of this
        // company, so it was stored and not only typed.
        assertEquals("Olena", new org.ta.easy.utils.base.BaseHelper(auth).getCustomer(1).getFname());
    }

    /**
     * From the start, signs a new rider in to the company (giving a first name where the company
     * asks for one) and returns the screen of the given class that follows.
     */
    public static <T extends Activity> T afterSignIn(String company, int idTaxi, String phone, Class<T> screen) throws Exception {
        // Works for a company with or without a required profile field, since the loop below
        // handles both.
        Activity auth = signInScreenOf(company);
        type(auth, R.id.auth_phone, phone);
        // the first request of a JVM may take longer than type's wait
        for (int i = 0; i < 50 && !auth.findViewById(R.id.auth_code).isShown(); i++)
            Host.run(100);
        type(auth, R.id.auth_code, DispatchServer.code(idTaxi, phone));
        // Up to 100 runs of 100 ms, about 10 s. A profile screen is filled and saved each time it
        // shows. Any other screen is passed over until one of the requested class appears.
        for (int i = 0; i < 100; i++) {
            Host.run(100);
            Activity next = Host.next();
            if (next instanceof ProfileEdit) {
                ((EditText) next.findViewById(R.id.profile_fname)).setText("Olena");
                next.findViewById(R.id.profile_save).performClick();
            } else if (screen.isInstance(next))
                return screen.cast(next);
        }
        throw new AssertionError("no " + screen.getSimpleName() + " after signing in");
    }
}
