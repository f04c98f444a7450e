/*
 * Drives Authorization against the dispatch server, started once for the class, and checks which
 * listener callbacks fire and in what order. The authorize helper records each callback as a short
 * string and idles until onComplete has been recorded, so each assertion compares the whole
 * ordered list of calls. Before authorizing, each test stores a phone and code with SignIn.rider.
 * That sign-in state, held on the Customer and TaxiService singletons, carries into the
 * Authorization run and is read back from them afterwards.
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
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.SignIn;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.utils.ServerFails;

import dispatch.DispatchServer;

/**
 * Sign-in: a phone and code the server does not accept send the rider back to the sign-in screen;
 * accepted ones hand on the company's api level, settings, tariffs, info and top stops before the
 * one outcome, and keep the rider's code.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
    /**
     * Phone shared by all three tests; each test stores its own code for it before authorizing.
     */
    private static final String PHONE = "+380500000101";

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    private static List<String> authorize() throws InterruptedException {
        // Callbacks append in the order they fire, so toString gives the sequence the assertions
        // compare.
        final List<String> calls = new ArrayList<>();
        new Authorization(RuntimeEnvironment.getApplication(), null, new Authorization.OnAuthorizeTaskListener() {
            @Override public void onSuccess(Order order, boolean is_active_order) { calls.add("success " + order + " " + is_active_order); }
            @Override public void onProfileEmpty(Requirements requirements, Customer customer) {
                // Only whether fname is required and the customer's phone are recorded, enough to
                // tell the profile branch from the others.
                calls.add("profile fname=" + requirements.isRequired("fname") + " " + customer.getPhone());
            }
            @Override public void onServiceTariffs(TaxiServiceTariffs tariffs) { calls.add("tariffs " + tariffs.getTariffList().size()); }
            @Override public void onTopOrders(List<AddressPush> top, List<AddressPush> top_to) { calls.add("top " + top.size()); }
            @Override public void onServiceSettings(LatLng center, TaxiServiceSettings settings, double distance,
                                                    String currency, boolean cashless) {
                calls.add("settings " + center.latitude + " " + settings.getMapType() + " " + currency + " " + cashless);
            }
            @Override public void onServiceInfo(TaxiServiceInfo info) { calls.add("info " + info.getName()); }
            @Override public void onUnRated(int order_id) { calls.add("unrated"); }
            @Override public void onUnPaid(Order order) { calls.add("unpaid"); }
            @Override public void onError(ServerFails fail) { calls.add(fail.name()); }
            @Override public void onNotAuthorized(String error_message, String info) { calls.add("not authorized " + error_message); }
            @Override public void onComplete() { calls.add("complete"); }
        });
        // onComplete is the end marker, so nothing that might fire after it is waited for.
        SignIn.idleUntil(() -> calls.contains("complete"));
        return calls;
    }

    @Test
    public void unknownPhoneOrWrongCodeSendsTheRiderBackToSignIn() throws Exception {
        // The code is issued by company 2 for PHONE; the first check pairs it with a different
        // phone, the second with a different code.
        String code = SignIn.askCode(2, PHONE);

        SignIn.rider("+380500000109", code);
        assertEquals("[not authorized Unknown phone number, complete]", authorize().toString());

        // Always picks a code that differs from the real one: 1111 if the real code is 0000,
        // otherwise 0000.
        SignIn.rider(PHONE, code.equals("0000") ? "1111" : "0000");
        assertEquals("[not authorized Wrong code, complete]", authorize().toString());
    }

    @Test
    public void rightCodeHandsOnTheCompanyBeforeTheOutcome() throws Exception {
        SignIn.rider(PHONE, SignIn.askCode(2, PHONE));
        // Resetting the api to 0.0.0 makes the later check show that 56 came from this sign-in,
        // not from an earlier test.
        TaxiService.getInstance().setApi("0.0.0");

        // Settings, tariffs, info and top stops all come before success, which here carries a null
        // order and no active order, and complete comes last.
        assertEquals("[settings 46.975484 YANDEX UAH false, tariffs 2, info Green Cab, top 0, success null false, complete]",
                authorize().toString());
        assertEquals(56, TaxiService.getInstance().getApi());
        // The code kept on the customer must equal the one the server issued for company 2 and
        // this phone.
        assertEquals(DispatchServer.code(2, PHONE), Customer.getInstance().getCode());
        assertEquals(PHONE, Customer.getInstance().getPhone());
    }

    @Test
    public void requiredProfileFieldsComeFirst() throws Exception {
        // With company 1 instead of company 2 the profile branch is expected, with fname required.
        SignIn.rider(PHONE, SignIn.askCode(1, PHONE));

        List<String> calls = authorize();

        // Only the last two calls are compared, so any callbacks before onProfileEmpty are not
        // pinned down.
        assertEquals("[profile fname=true " + PHONE + ", complete]", calls.subList(calls.size() - 2, calls.size()).toString());
    }
}
