/*
 * Exercises Loader's start-up paths end to end against the DispatchServer test double. Each test
 * launches Loader through start(), waits with Host.await for the screen it should lead to, turns
 * the looper with Host.run so asynchronous loading can finish, and reads the rendered text with
 * Host.screen. The server is shared by every test, so a test that narrows its listing or stops it
 * restores it in a finally block. The stored-company test signs in through AuthPhoneActivityTest
 * first, because Loader only skips to the map when a company and rider are already stored.
 */
package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.TaxiService;

import dispatch.DispatchServer;

/**
 * The start: Loader loads the companies and lists them, or takes the only one, or goes straight
 * to the map for a stored company and rider; it falls back on the cached companies when the
 * server can't be reached, and opens NetControl without a network.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    @BeforeClass
    public static void serve() {
        // Started once for the whole class; tests that reconfigure or stop it put it back in their
        // finally blocks.
        DispatchServer.start();
    }

    /**
     * Grants location before every launch and returns the Loader instance, which the network tests
     * need in order to feed results back to it and to read its screen.
     */
    private static Activity start() throws Exception {
        Host.grantLocation();
        return Host.launch(new Intent(RuntimeEnvironment.getApplication(), Loader.class));
    }

    @Test
    public void companiesAreListedAndTheCountryFilterNarrowsThem() throws Exception {
        start();
        Activity list = Host.await(ActivityTaxiServiceList.class);
        // Gives the company list time to load before its text is read.
        Host.run(300);
        assertTrue(Host.screen(list), Host.screen(list).contains("Blue Taxi"));
        assertTrue(Host.screen(list).contains("Sea Taxi"));

        Spinner country = list.findViewById(R.id.c_country);
        // Matches the spinner entry by label; if "Moldova" is absent, the selection stays
        // unchanged and the assertion below fails.
        for (int i = 0; i < country.getCount(); i++)
            if ("Moldova".equals(country.getItemAtPosition(i)))
                country.setSelection(i);
        Host.run(300);

        // Passing the screen text as the message shows what was actually rendered when the check
        // fails.
        assertTrue(Host.screen(list), Host.screen(list).contains("Sea Taxi"));
        assertFalse(Host.screen(list).contains("Blue Taxi"));
    }

    @Test
    public void theOnlyCompanyIsTakenAtOnce() throws Exception {
        // Restricts the listing to company 3, so Loader has exactly one company to take; listed()
        // with no ids in the finally block restores the full listing.
        DispatchServer.listed(3);
        try {
            start();
            Activity auth = Host.await(AuthPhoneActivity.class);

            // Loader skips the list and hands the chosen TaxiService to AuthPhoneActivity as the
            // NUMBER_PARAMS parcelable.
            assertEquals(3, ((TaxiService) auth.getIntent().getParcelableExtra("NUMBER_PARAMS")).getId());
        } finally {
            DispatchServer.listed();
        }
    }

    @Test
    public void storedCompanyAndRiderGoStraightToTheMap() throws Exception {
        // Signs a rider in to Green Cab (id 2) with the code the server issues; finishing the map
        // leaves that company and rider stored.
        Activity auth = AuthPhoneActivityTest.signInScreenOf("Green Cab");
        AuthPhoneActivityTest.type(auth, R.id.auth_phone, "+380501110011");
        AuthPhoneActivityTest.type(auth, R.id.auth_code, DispatchServer.code(2, "+380501110011"));
        Host.await(MapAddressPickUp.class).finish();

        start();

        assertEquals(MapAddressPickUp.class, Host.await(MapAddressPickUp.class).getClass());
    }

    @Test
    public void cachedCompaniesAreListedWhenTheServerIsUnreachable() throws Exception {
        start();
        Host.await(ActivityTaxiServiceList.class);
        // The first launch, made while the server is up, must finish loading before the server is
        // stopped.
        Host.run(500);
        DispatchServer.stop();
        try {
            start();
            Activity list = Host.await(ActivityTaxiServiceList.class);
            Host.run(300);

            assertTrue(Host.screen(list), Host.screen(list).contains("Green Cab"));
        } finally {
            DispatchServer.start();
        }
    }

    @Test
    public void withoutNetworkNetControlOpensAndRetryGoesOnLoading() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the real network can be put back before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, Loader opens NetControl instead of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity loader = start();
        Activity control = Host.await(NetControl.class);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        control.findViewById(R.id.net_retry).performClick();
        // Robolectric does not deliver the result by itself, so NetControl's result code and
        // intent are handed to the Loader here.
        shadowOf(loader).receiveResult(control.getIntent(), shadowOf(control).getResultCode(), shadowOf(control).getResultIntent());

        assertEquals(ActivityTaxiServiceList.class, Host.await(ActivityTaxiServiceList.class).getClass());
    }

    @Test
    public void netControlCancelAsksToCloseAndAConnectingNetworkShowsNoInternet() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Activity control = Host.launch(new Intent(RuntimeEnvironment.getApplication(), NetControl.class));
        control.findViewById(R.id.net_cancel).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(control).getResultCode());
        assertTrue(shadowOf(control).getResultIntent().getBooleanExtra("InternetControlActivityCancel", false));

        // Reports a Wi-Fi network that is still connecting, not connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        Activity loader = start();
        Host.run(1000);

        assertTrue(Host.screen(loader), Host.screen(loader).contains(loader.getString(R.string.no_internet_connection)));
        // No further activity was started, so Loader stays on its no-internet message.
        assertEquals(null, Host.next());
    }
}
