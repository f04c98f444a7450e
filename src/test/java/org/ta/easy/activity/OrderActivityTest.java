package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.activity.menu.TripsActivity;
import org.ta.easy.activity.menu.TripsListActivity2;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.service.StatusObserver;

import dispatch.DispatchServer;

/**
 * Confirm and place the order: from the map screen, with the device at Soborna 12 and a
 * destination found through the search, OrderActivity shows the route, the company's tariff cards
 * priced by the stand-in and the ride's price and distance; the rider picks a tariff and places
 * the order, and MapPendingOrder follows with its id. Then the rules it rests on: the options sent
 * with the order, the pre-order time, the price following the points, the failed price and the
 * refused order, the page a prepaid tariff opens first, the cars on the map across a pause, and
 * the reorder from a past trip.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** From the start to Blue Taxi's map screen, signed in, with the device at Soborna 12. */
    static MapAddressPickUp map(String phone) throws Exception {
        // Any fix will do for the last-known location; these coordinates are what the map resolves
        // to "Soborna 12", which every route and price below starts from.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.9760);
        here.setLongitude(31.9945);
        // Stamped with the current time, so the fix is as new as the test.
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A new process starts with no order; this JVM keeps the one of the test before.
        Order.getInstance().cleanAll();
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn("Blue Taxi", 1, phone);
        // The map has settled on the device's position once its address is shown.
        until(map, "Soborna 12");
        return map;
    }

    /** Takes the destination through the map screen's search; returns the order screen once priced. */
    static OrderActivity orderTo(MapAddressPickUp map, String destination) throws Exception {
        map.findViewById(R.id.search_lin).performClick();
        Activity search = Host.await(AutoCompleteAddress.class);
        ((EditText) search.findViewById(R.id.autoCompleteTextView1)).setText(destination);
        // A suggestion is clickable only once it has come back, and each one carries the city.
        until(search, "Mykolaiv");
        Host.click(search, "Mykolaiv");
        // The search screen's result is handed to the map by hand, as the device would on its
        // return; without it the map never opens the order screen.
        shadowOf(map).receiveResult(new Intent(map, AutoCompleteAddress.class),
                shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        OrderActivity screen = (OrderActivity) Host.await(OrderActivity.class);
        // " km" shows once the route is priced, so the caller gets a screen with a price.
        until(screen, " km");
        return screen;
    }

    /** Turns the main looper until the screen shows the text; fails after ten seconds. */
    public static void until(Activity screen, String text) throws InterruptedException {
        // 100 turns of 100 ms make the ten seconds; the failure message is the whole screen text.
        for (int i = 0; i < 100 && !Host.screen(screen).contains(text); i++)
            Host.run(100);
        assertTrue(Host.screen(screen), Host.screen(screen).contains(text));
    }

    static String price(Activity screen) {
        return ((TextView) screen.findViewById(R.id.order_price)).getText().toString();
    }

    /** Turns the main looper until the price shown is the given one; fails after ten seconds. */
    static void priceBecomes(Activity screen, String price) throws InterruptedException {
        for (int i = 0; i < 100 && !price(screen).equals(price); i++)
            Host.run(100);
        assertEquals(price, price(screen));
    }

    /** A command of the signed-in rider sent straight to the stand-in, as another device would; its reply. */
    public static JSONObject ask(String command, String... parameters) throws Exception {
        // Every command goes to company 1 with the rider's current phone and code. The parameters
        // are name, value pairs: an odd count throws on parameters[i + 1].
        Uri.Builder url = TaxiService.getInstance().getServiceUri().appendQueryParameter("command", command)
                .appendQueryParameter("id_taxi", "1").appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("code", Customer.getInstance().getCode());
        for (int i = 0; i < parameters.length; i += 2)
            url.appendQueryParameter(parameters[i], parameters[i + 1]);
        try (Response reply = new OkHttpClient().newCall(new Request.Builder().url(url.build().toString()).build()).execute()) {
            // The reply keeps its answer under the command's own name.
            return new JSONObject(reply.body().string()).getJSONObject(command);
        }
    }

    /** The order as the stand-in holds it (from the rider's history, which leaves it as it is). */
    static JSONObject placed(int idOrder) throws Exception {
        // Asked for one id, the history holds that order first.
        return ask("get_history", "id_order", String.valueOf(idOrder)).getJSONArray("orders").getJSONObject(0);
    }

    /** Picks the date, then the time, in the pickers that the "When" row opens. */
    static void preOrder(Activity screen, Calendar day, int hour, int minute) throws InterruptedException {
        Host.click(screen, "When");
        // The "When" row opens the date picker first; the time picker follows only after the date
        // is confirmed.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the time picker open before it is looked up as the latest dialog.
        Host.run(200);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(200);
    }

    /** Turns the main looper until the latest toast is the given text; fails after ten seconds. */
    public static void toast(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++)
            Host.run(100);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Turns the main looper until the app starts MapPendingOrder; returns the id of the order it
     * is started with. It isn't launched: its status polls would give the order a car, which the
     * stand-in keeps busy for the tests after.
     */
    static int pending() throws InterruptedException {
        // Each call to getNextStartedActivity takes one intent off the list, so starts of other
        // screens are used up and dropped here.
        for (int i = 0; i < 100; i++) {
            Host.run(100);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(MapPendingOrder.class.getName()))
                return ((Order) started.getParcelableExtra(MapPendingOrder.BUNDLE_KEY_ORDER)).getIdOrder();
        }
        throw new AssertionError("no MapPendingOrder in time");
    }

    /** Places the order on the screen; returns the id MapPendingOrder is started with. */
    static int place(OrderActivity screen) throws InterruptedException {
        Host.click(screen, "Order a taxi");
        return pending();
    }

    @Test
    public void riderPicksATariffAndPlacesTheOrderFromTheMap() throws Exception {
        OrderActivity screen = orderTo(map("+380509000001"), "Central Avenue 67");
        // Waits for the last card, so all three are priced before the screen is read.
        until(screen, "Minivan, 111.17 UAH");
        String shown = Host.screen(screen);
        // The prices can't be redone exactly from the shown 1.559 km: 80 + 20 × 1.559 = 111.18,
        // one cent above the Minivan card.
        assertTrue(shown, shown.contains("Soborna 12, Central Avenue 67") && shown.contains("1.559 km"));
        // The cards: 40 + 12, 60 + 16 and 80 + 20 a kilometre.
        assertTrue(shown, shown.contains("Standard, 58.70 UAH, Comfort, 84.94 UAH, Minivan, 111.17 UAH"));
        // The first card, Standard, is the one chosen on opening.
        assertEquals("58.70 UAH", price(screen));

        Host.click(screen, "Comfort");
        priceBecomes(screen, "84.94 UAH");
        Host.click(screen, "Order a taxi");
        Host.bindable(StatusObserver.class);
        // Unlike pending(), this launches MapPendingOrder, so its polls give the order a car that
        // must be freed below.
        MapPendingOrder pending = (MapPendingOrder) Host.await(MapPendingOrder.class);
        int id = ((Order) pending.getIntent().getParcelableExtra(MapPendingOrder.BUNDLE_KEY_ORDER)).getIdOrder();

        JSONObject placed = placed(id);
        // Comfort, the second card, goes as car type "2".
        assertEquals("2", placed.getString("car_type"));
        assertEquals(84.94, placed.getDouble("price"), 0.001);
        // Road 0 is the pick-up, road 1 the destination.
        assertEquals("Central Avenue", placed.getJSONArray("road").getJSONObject(1).getString("street"));
        // The stand-in keeps its cars for the whole JVM: the car that the screen's polls gave the
        // order is freed for the tests after.
        assertEquals(1, ask("cancel_order", "id_order", String.valueOf(id)).getInt("status"));
    }

    @Test
    public void thePriceFollowsTheRouteAndExtrasAndTheChosenOptionsGoWithTheOrder() throws Exception {
        MapAddressPickUp map = map("+380509000002");
        OrderActivity screen = orderTo(map, "Pushkinska 51");
        String far = price(screen);
        // Closed so the next search opens a new order screen, not this one.
        screen.finish();
        screen = orderTo(map, "Central Avenue 67");
        // About 58.70: the pick-up is now the map's resting centre, which may lie a metre off the house.
        String near = price(screen);
        assertFalse(far, far.equals(near));

        Host.click(screen, "Extras");
        Host.run(300);
        Host.clickInDialog("Baggage");
        Host.clickInDialog("Done");
        // Baggage adds 20 UAH to the price: 58.70 becomes 78.70.
        priceBecomes(screen, String.format(Locale.US, "%.2f UAH", Double.parseDouble(near.split(" ")[0]) + 20));
        Host.click(screen, "Payment");
        Host.run(300);
        Host.clickInDialog("Cashless");
        Host.clickInDialog("OK");
        until(screen, "Payment, Cashless");
        // The company lets the rider offer 80 % to 150 % of the price, in steps of 5.
        Host.click(screen, "Offer my price");
        NumberPicker offer = (NumberPicker) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        String[] offers = offer.getDisplayedValues();
        // The bounds are rounded inward to steps of 5: on 78.70, 80 % is 62.96, which becomes
        // 65.00, and 150 % is 118.05, which becomes 115.00.
        assertEquals("65.00 UAH ... 115.00 UAH", offers[0] + " ... " + offers[offers.length - 1]);
        // The second-to-last value is 110.00.
        offer.setValue(offers.length - 2);
        Host.clickInDialog("OK");
        until(screen, "Offer my price, 110.00 UAH");
        ((EditText) screen.findViewById(R.id.order_comment)).setText("Two bags");

        JSONObject placed = placed(place(screen));
        assertEquals("[1]", placed.getJSONArray("tariffs").toString());
        // Cashless goes as pay_type 1.
        assertEquals(1, placed.getInt("pay_type"));
        // The offered price is sent, not the priced one.
        assertEquals(110.0, placed.getDouble("price"), 0.001);
        assertEquals("Two bags", placed.getString("message"));
        // No pre-order was picked, so "advanced" is empty.
        assertEquals("", placed.getString("advanced"));
    }

    @Test
    public void aPreOrderIsAQuarterOfAnHourToAWeekAhead() throws Exception {
        OrderActivity screen = orderTo(map("+380509000003"), "Central Avenue 67");
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow at 10:30 lies within the allowed quarter of an hour to a week.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String day = String.format(Locale.US, "When, %d-%d-%d", tomorrow.get(Calendar.DAY_OF_MONTH),
                tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.YEAR));
        // The newer screen shows the day as day-month-year.
        preOrder(screen, tomorrow, 10, 30);
        until(screen, day);
        // Less than a quarter of an hour ahead, the pre-order is dropped.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        preOrder(screen, soon, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        until(screen, "When, Now");
        // More than a week ahead as well, and the rider is told why.
        preOrder(screen, tomorrow, 10, 30);
        until(screen, day);
        Calendar far = Calendar.getInstance();
        // Eight days is past the week.
        far.add(Calendar.DAY_OF_MONTH, 8);
        preOrder(screen, far, 10, 0);
        toast("Orders more than a week ahead are not supported");
        until(screen, "When, Now");

        preOrder(screen, tomorrow, 10, 30);
        until(screen, day);
        // The order carries the time zero-padded as year-month-day hours:minutes, unlike the
        // screen's day-month-year.
        assertEquals(String.format(Locale.US, "%1$tY-%1$tm-%1$td 10:30", tomorrow), placed(place(screen)).getString("advanced"));
    }

    @Test
    public void aFailedPriceShowsItsErrorAndARefusedOrderStaysOnTheScreen() throws Exception {
        OrderActivity screen = orderTo(map("+380509000004"), "Central Avenue 67");
        // The rider asks a code on another phone: the stand-in makes a new one, so this one is refused.
        ask("get_code");

        // A new tariff asks for a price, which the stale code fails.
        Host.click(screen, "Comfort");
        toast(screen.getString(R.string.server_fails_server_error));
        // The failed price leaves the Standard price in place.
        assertEquals("58.70 UAH", price(screen));

        Host.click(screen, "Order a taxi");
        toast(screen.getString(R.string.server_fails_not_authorized));
        // The progress dialog is closed after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        // Nothing else was started.
        assertNull(Host.next());
    }

    @Test
    public void aPrepaidTariffOpensItsPaymentPageBeforeTheOrderGoesOn() throws Exception {
        OrderActivity screen = orderTo(map("+380509000005"), "Central Avenue 67");
        Host.click(screen, "Minivan");
        // Choosing Minivan switches the payment to Card.
        until(screen, "Payment, Card");

        // Leaving the page fails the payment and cancels the order.
        Host.click(screen, "Order a taxi");
        Activity page = Host.await(Cr_WebActivity.class);
        String refused = page.getIntent().getStringExtra("idOrder");
        // The page is the company's prepay page for the order just created, whose id comes as a
        // string extra.
        assertTrue(page.getIntent().getStringExtra("url"), page.getIntent().getStringExtra("url")
                .endsWith("/taxi/client_app/prepay.php?id_order=" + refused));
        // A cancelled result with no data, as backing out of the page gives.
        shadowOf(screen).receiveResult(new Intent(screen, Cr_WebActivity.class), Activity.RESULT_CANCELED, null);
        toast("The payment failed");
        Host.run(500);
        assertEquals("ORDER_CANCELED", placed(Integer.parseInt(refused)).getString("order_status_name"));

        // The page's own end (TaxiAdminWFP.closeActivity()) goes on with the order.
        Host.click(screen, "Order a taxi");
        page = Host.await(Cr_WebActivity.class);
        Object bridge = shadowOf((WebView) page.findViewById(R.id.wfp)).getJavascriptInterface("TaxiAdminWFP");
        java.lang.reflect.Method close = bridge.getClass().getMethod("closeActivity");
        // Lets the call through even if the bridge's class isn't public.
        close.setAccessible(true);
        close.invoke(bridge);
        shadowOf(screen).receiveResult(new Intent(screen, Cr_WebActivity.class),
                shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The order goes on under the second page's id, not the cancelled one.
        assertEquals(Integer.parseInt(page.getIntent().getStringExtra("idOrder")), pending());
    }

    /** A car still driving to its new place when the screen pauses is on the map again once it resumes. */
    @Test
    public void aCarDrivingWhileTheScreenPausesIsShownAgainOnResume() throws Exception {
        // parkCars(1) is called again in finally, so the move below doesn't carry into later
        // tests.
        DispatchServer.parkCars(1);
        OrderActivity screen = orderTo(map("+380509000007"), "Central Avenue 67");
        for (int i = 0; i < 60 && !MapPendingOrderTest.carsOnMap(screen).containsKey(11); i++)
            Host.run(100);
        Marker car = MapPendingOrderTest.carsOnMap(screen).get(11);
        // The car's place before the move; leaving it shows the car is driving.
        LatLng stand = car.getPosition();
        try {
            DispatchServer.moveCar(1, 11, 46.9745, 31.9905);
            for (int i = 0; i < 60 && AddressScreens.near(car.getPosition(), stand); i++)
                Host.run(100);
            // the rider switches to another app and back while the car drives
            Instrumentation device = InstrumentationRegistry.getInstrumentation();
            device.callActivityOnPause(screen);
            Host.run(300);
            device.callActivityOnResume(screen);
            for (int i = 0; i < 30 && !MapPendingOrderTest.carsOnMap(screen).containsKey(11); i++)
                Host.run(100);
            assertTrue(MapPendingOrderTest.carsOnMap(screen).containsKey(11));
        } finally {
            DispatchServer.parkCars(1);
        }
    }

    @Test
    public void aPastTripIsOrderedAgainWithItsRoadsTariffAndCarType() throws Exception {
        MapAddressPickUp map = map("+380509000006");
        OrderActivity screen = orderTo(map, "Central Avenue 67");
        Host.click(screen, "Comfort");
        priceBecomes(screen, "84.94 UAH");
        Host.click(screen, "Extras");
        Host.run(300);
        Host.clickInDialog("Baggage");
        Host.clickInDialog("Done");
        priceBecomes(screen, "104.94 UAH");
        place(screen);

        ((NavigationView) map.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.item_trips, 0);
        Activity trips = Host.await(TripsListActivity2.class);
        until(trips, "104.94 UAH");
        Host.click(trips, "104.94 UAH");
        Host.click(Host.await(TripsActivity.class), "Order again");
        OrderActivity again = (OrderActivity) Host.await(OrderActivity.class);
        priceBecomes(again, "104.94 UAH");
        String shown = Host.screen(again);
        assertTrue(shown, shown.contains("Soborna 12, Central Avenue 67") && shown.contains("Tariff, Comfort, Extras, Baggage"));
    }
}
