/*
 * Activates promo codes through BonusesByPromo for a rider signed in to company 1 and records what
 * each activation reports. The activate helper idles until the listener has been called and
 * returns the call list as a string, so each assertion sees what one activation produced. The
 * codes run in sequence on the same rider, so the second and third results depend on the first
 * having been applied.
 */
package org.ta.easy.queries.api;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.SignIn;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

import dispatch.DispatchServer;

/**
 * A promo code adds its amount once; the promo screen tells an unknown code (-1), a used one (-2)
 * and any other refusal (-3) apart.
 */
@RunWith(RobolectricTestRunner.class)
public class BonusesByPromoTest {
    private static final String PHONE = "+380500000501";

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    private static String activate(String promo) throws InterruptedException {
        final List<String> calls = new ArrayList<>();
        new BonusesByPromo(new Options(TaxiService.getInstance(), Customer.getInstance()), promo,
                new BonusesByPromo.OnPromoTaskListener() {
            @Override public void onSuccess(String amount) { calls.add("added " + amount); }
            @Override public void onKostyle(String message) { calls.add("message " + message); }
            @Override public void onFailed(String code) { calls.add(code); }
            @Override public void onError(ServerFails fail) { calls.add(fail.name()); }
        });
        // Returns after the first callback, so a second callback from the same activation would
        // not be waited for.
        SignIn.idleUntil(() -> !calls.isEmpty());
        return calls.toString();
    }

    @Test
    public void codeAddsOnceAndRefusalsAreToldApart() throws Exception {
        SignIn.signIn(1, PHONE);

        assertEquals("[added 50]", activate("welcome"));
        // The same code in other letter case comes back as already used (-2), so the server
        // matches codes without regard to case.
        assertEquals("[-2]", activate("WELCOME"));
        assertEquals("[-1]", activate("NO-SUCH-CODE"));

        // An empty stored code makes the server refuse for a reason other than an unknown or used
        // promo, which the screen gets as -3.
        SignIn.rider(PHONE, "");
        assertEquals("[-3]", activate("SPRING"));
    }
}
