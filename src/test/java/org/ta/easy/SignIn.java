package org.ta.easy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.Authorization;
import org.ta.easy.queries.api.TaxiServices;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.UserTable;

import dispatch.DispatchServer;

/**
 * Signs a rider in for the request tests the way the app does: the company from the list
 * (TaxiServices) put on the TaxiService singleton, the code request of the sign-in screen, the
 * code the stand-in made put on the Customer singleton, then Authorization, whose settings,
 * tariffs and top stops go onto TaxiService as the company list's presenter puts them. The rider
 * is signed in as on another device: the app's user table keeps no rider afterwards.
 */
public final class SignIn {

    private SignIn() {
    }

    /** Idles the main looper until done holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // This runs at most 1000 rounds of 10 ms. idle() runs only tasks due now and does not move
        // the looper's clock, so delayed tasks do not run here.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply in time", done.getAsBoolean());
    }

    /** Makes the company current and asks a code for the phone (get_code); returns the code made. */
    public static String askCode(int idTaxi, String phone) throws Exception {
        // A one-element array, because the anonymous listener can write into it but not into a
        // local variable.
        final TaxiService[] found = new TaxiService[1];
        new TaxiServices(null, new TaxiServices.OnTaxiServiceTaskListener() {
            @Override public void onSuccess(List<TaxiService> results) {
                // The last company with this id wins. If none has it, found stays null and
                // idleUntil fails.
                for (TaxiService s : results) if (s.getId() == idTaxi) found[0] = s;
            }
            @Override public void onError(ServerFails error) { }
            @Override public void onCacheRead() { }
        });
        idleUntil(() -> found[0] != null);
        // This must come first, because the service URI below is the current company's.
        TaxiService.getInstance().changeTaxi(found[0]);
        String url = TaxiService.getInstance().getServiceUri().appendQueryParameter("command", "get_code")
                .appendQueryParameter("id_taxi", String.valueOf(idTaxi)).appendQueryParameter("phone", phone).build().toString();
        // The reply is only closed, never read; the code is taken from DispatchServer instead.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().close();
        return DispatchServer.code(idTaxi, phone);
    }

    /** Puts the rider with this phone and code on the Customer singleton. */
    public static void rider(String phone, String code) throws Exception {
        Customer.getInstance().changeClient(new Customer(new JSONObject().put("phone", phone).put("code", code)));
    }

    /** Signs the phone in to the company; returns once Authorization has completed. */
    public static void signIn(int idTaxi, String phone) throws Exception {
        rider(phone, askCode(idTaxi, phone));
        // A bare Activity, used only to be handed to Authorization and setSettings.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] complete = {false};
        new Authorization(activity, null, new Authorization.OnAuthorizeTaskListener() {
            @Override public void onSuccess(Order order, boolean is_active_order) { }
            @Override public void onProfileEmpty(Requirements requirements, Customer customer) { }
            @Override public void onServiceTariffs(TaxiServiceTariffs tariffs) { TaxiService.getInstance().setTariffsList(tariffs); }
            @Override public void onTopOrders(List<AddressPush> top, List<AddressPush> top_to) {
                TaxiService.getInstance().setTopOrders(top);
                TaxiService.getInstance().setTopOrdersTo(top_to);
            }
            @Override public void onServiceSettings(LatLng center, TaxiServiceSettings settings, double distance,
                                                    String currency, boolean cashless) {
                TaxiService.getInstance().setCurrency(currency);
                TaxiService.getInstance().setCashless(cashless);
                TaxiService.getInstance().setSettings(settings, activity);
            }
            @Override public void onServiceInfo(TaxiServiceInfo info) { }
            @Override public void onUnRated(int order_id) { }
            @Override public void onUnPaid(Order order) { }
            @Override public void onError(ServerFails fail) { }
            @Override public void onNotAuthorized(String error_message, String info) { }
            // Only onComplete ends the wait. A run that never reaches it makes idleUntil fail
            // after ten seconds.
            @Override public void onComplete() { complete[0] = true; }
        });
        idleUntil(() -> complete[0]);
        // Deletes every row of the user table, so the app afterwards finds no stored rider.
        activity.getContentResolver().delete(UserTable.CONTENT_URI, null, null);
    }
}
