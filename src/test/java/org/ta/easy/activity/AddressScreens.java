package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.SignIn;
import org.ta.easy.fav_adapter.Address;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.SetFavAdress;

import dispatch.DispatchServer;

/**
 * The rider's part on the address screens: the device's position, the map dragged to a point,
 * texts typed and rows tapped, a screen's answer handed back to the one that asked for it; and
 * what the maps show (camera, markers), read from the map stand-ins.
 */
final class AddressScreens {

    static final LatLng PUSHKINSKA_24 = new LatLng(46.9720, 32.0030);
    static final LatLng SOBORNA_12 = new LatLng(46.9760, 31.9945);
    static final LatLng ADMIRALSKA_15 = new LatLng(46.9708, 31.9950);

    private AddressScreens() {
    }

    /** The device's GPS fix, as Android's LocationManager reports it. */
    static void locate(LatLng at) {
        fix(LocationManager.GPS_PROVIDER, at);
    }

    /** A fix that another app's request left with the passive provider, as the device keeps it. */
    static void cached(LatLng at) {
        fix(LocationManager.PASSIVE_PROVIDER, at);
    }

    private static void fix(String provider, LatLng at) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(provider);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        // Stamped with the current time, so the fix's age is near zero when the app reads it.
        location.setTime(System.currentTimeMillis());
        // Only the last-known fix is set; no location updates are sent.
        shadowOf(manager).setLastKnownLocation(provider, location);
    }

    /**
     * A new rider on a device at the given point starts the app (a fresh process: no order yet),
     * signs in to the company and waits on the map screen until the pick-up address shows.
     */
    static MapAddressPickUp pickUp(String company, int idTaxi, String phone, LatLng at, String address) throws Exception {
        // The Order singleton outlives a test in the same process. Clearing it gives the fresh
        // start that a new process would have.
        Order.getInstance().cleanAll();
        locate(at);
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn(company, idTaxi, phone);
        // The field takes no address within a second of the last one: when a first stop of the
        // camera took it just before, the rider moves the map onto the point again.
        for (int i = 0; i < 50 && !address.equals(text(map, R.id.textstart)); i++)
            Host.run(100);
        // After about five seconds without the address, the map is dragged back onto the point.
        if (!address.equals(text(map, R.id.textstart)))
            drag(map, at);
        awaitText(map, R.id.textstart, address);
        return map;
    }

    /** Turns the looper until the view shows the text (up to ten seconds), then checks it. */
    static void awaitText(Activity screen, int id, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(text(screen, id)); i++)
            Host.run(100);
        // The message is the whole screen's text, so a failure shows what was there instead.
        assertEquals(Host.screen(screen), text, text(screen, id));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) throws InterruptedException {
        ((EditText) screen.findViewById(id)).setText(text);
        // Gives a second for the typed text to reach the search and for its replies to come back.
        Host.run(1000);
    }

    /** Types the text into the address search and taps the row with the given main line. */
    static void pick(Activity search, String text, String row) throws InterruptedException {
        type(search, R.id.autoCompleteTextView1, text);
        // The row is found among the list's laid-out views by its text.
        Host.click(search.findViewById(R.id.list), row);
    }

    /**
     * The rider drags the visible map (MapKit's on Yandex layouts) to the point and lets it rest.
     * A second passes first: the pick-up screen's start field takes no address within a second
     * of the last one.
     */
    static void drag(Activity screen, LatLng to) throws InterruptedException {
        Host.run(1100);
        MapView yandex = screen.findViewById(R.id.mapview);
        // Layouts that have R.id.mapview carry MapKit. On the others, the map is the presenter's
        // Google map.
        if (yandex != null)
            yandex.getMap().move(new CameraPosition(new Point(to.latitude, to.longitude), 15, 0, 0));
        else
            googleMap(screen).moveCamera(CameraUpdateFactory.newLatLngZoom(to, 15));
        // Gives a second and a half for the camera to settle and the screen to react to it.
        Host.run(1500);
    }

    /** Where the visible map looks. */
    static LatLng camera(Activity screen) {
        MapView yandex = screen.findViewById(R.id.mapview);
        if (yandex == null)
            return googleMap(screen).getCameraPosition().target;
        Point target = yandex.getMap().getCameraPosition().getTarget();
        return new LatLng(target.getLatitude(), target.getLongitude());
    }

    static GoogleMap googleMap(Activity screen) {
        // Works only for screens that extend BaseMapActivity; any other screen fails the cast.
        return ((BaseMapActivity) screen).getPresenterMaps().getMap();
    }

    /** The points of the markers on the visible map (placemarks on Yandex layouts). */
    static List<LatLng> markers(Activity screen) throws Exception {
        List<LatLng> points = new ArrayList<>();
        MapView yandex = screen.findViewById(R.id.mapview);
        if (yandex != null) {
            // Reads the private field by reflection. The field names must match the map classes'
            // own, or getDeclaredField throws.
            for (Object o : (List<?>) field(yandex.getMap().getMapObjects(), MapObjectCollection.class, "children"))
                if (o instanceof PlacemarkMapObject)
                    points.add(new LatLng(((PlacemarkMapObject) o).getGeometry().getLatitude(),
                            ((PlacemarkMapObject) o).getGeometry().getLongitude()));
        } else {
            for (Object o : (List<?>) field(googleMap(screen), GoogleMap.class, "markers"))
                points.add(((Marker) o).getPosition());
        }
        return points;
    }

    /** Whether a marker shows at the point within a few seconds (the cars come with a timer). */
    static boolean markerAt(Activity screen, LatLng point) throws Exception {
        // Thirty rounds of 100 ms, which is about three seconds.
        for (int i = 0; i < 30 && !near(markers(screen), point); i++)
            Host.run(100);
        return near(markers(screen), point);
    }

    static boolean near(List<LatLng> points, LatLng point) {
        for (LatLng p : points)
            if (near(p, point))
                return true;
        return false;
    }

    private static Object field(Object of, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    static boolean near(LatLng a, LatLng b) {
        // 1e-5 degrees is about 1.1 m of latitude. For example, 46.972000 and 46.972005 are near,
        // while 46.97200 and 46.97202 are not.
        return Math.abs(a.latitude - b.latitude) < 1e-5 && Math.abs(a.longitude - b.longitude) < 1e-5;
    }

    /** Opens the pick-up screen's drawer as a swipe does, without the slide. */
    static void openDrawer(Activity map) throws InterruptedException {
        ((DrawerLayout) map.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        Host.run(300);
    }

    /** Taps the row of the favourites list whose title is given. */
    static void tapRow(Activity favorites, String title) {
        ListView list = favorites.findViewById(R.id.favorites_list);
        // Only rows laid out now are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText())) {
                // The row index serves as both the position and the id.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError("no row " + title + " on " + Host.screen(favorites));
    }

    /**
     * The screen that finished hands its result to the one that started it for a result, as the
     * system does (Robolectric only records both); then the looper turns.
     */
    static void answer(Activity caller, Activity finished) throws InterruptedException {
        ShadowActivity shadow = shadowOf(finished);
        // The finished screen's own intent is the one the caller started it with. receiveResult
        // matches it to find the request code.
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        Host.run(500);
    }

    /** The next screen the app started, launched, with the looper turned a second for its replies. */
    static Activity next() throws Exception {
        // Waits 300 ms first for the start to be recorded, then one second for the new screen's
        // replies.
        Host.run(300);
        Activity next = Host.next();
        if (next == null)
            throw new AssertionError("no screen started");
        Host.run(1000);
        return next;
    }

    /** The main lines of the rows an address search lists, top to bottom. */
    static List<String> rows(Activity search) {
        RecyclerView list = search.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Only rows currently laid out are read, top to bottom.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textstart)).getText().toString());
        return rows;
    }

    /** A stop as the app sends it in route_details. */
    static JSONObject stop(String street, String home, LatLng at) throws Exception {
        // The city is always Mykolaiv, and the coordinates go under coords as lat and lng.
        return new JSONObject().put("city", "Mykolaiv").put("street", street).put("home", home)
                .put("coords", new JSONObject().put("lat", at.latitude).put("lng", at.longitude));
    }

    /**
     * A favourite of the signed-in rider (SignIn), saved through the app's request as the
     * favourites screen saves one.
     */
    static void favourite(String type, JSONObject stop) throws Exception {
        String main = stop.getString("street") + " " + stop.getString("home");
        // stop.put adds the type to the caller's own object, which keeps it afterwards.
        Address address = new Gson().fromJson(new JSONObject().put("main", main).put("secondary", "Mykolaiv")
                .put("geocode", stop.put("type", type)).toString(), Address.class);
        final boolean[] saved = {false};
        // The request carries the signed-in rider's company, phone and code, with the language en.
        new SetFavAdress(RuntimeEnvironment.getApplication(), TaxiService.getInstance().getId(), Customer.getInstance().getPhone(),
                Customer.getInstance().getCode(), "en", null, type, main, "Mykolaiv", address).setAutFav(new SetFavAdress.CustomCallback() {
            @Override public void onFailure(String s) { }
            @Override public void onSucess(String s) { saved[0] = true; }
        });
        // Only a success ends the wait. A failure leaves it waiting until idleUntil fails after
        // ten seconds.
        SignIn.idleUntil(() -> saved[0]);
    }

    /**
     * One stand per car, indexed by car id minus 11: car 11 takes the first row and car 13 the
     * last.
     */
    private static final double[][] BLUE_TAXI_CARS = {{46.9740, 31.9900}, {46.9700, 32.0050}, {46.9790, 31.9980}};

    /**
     * A finished, rated cash ride of the signed-in Blue Taxi rider (SignIn) along the stops, so
     * they are the rider's top addresses; the car that drove it goes back to its stand.
     */
    static void pastRide(JSONObject... stops) throws Exception {
        String id = ask(new JSONObject().put("command", "create_order").put("route_details", new JSONArray(Arrays.asList(stops))))
                .getJSONObject("create_order").getString("id_order");
        int car = 0;
        // Polls the status five times, and the last poll that shows a driver gives the car.
        for (int poll = 0; poll < 5; poll++) {
            JSONObject order = ask(new JSONObject().put("command", "get_order_status").put("id_order", id)).getJSONObject("get_order_status");
            if (order.optJSONObject("driver") != null)
                car = order.getJSONObject("driver").getInt("id");
        }
        ask(new JSONObject().put("command", "evaluate_order").put("id_order", id).put("rate", 5));
        // Needs a car id from 11 to 13. When no poll showed a driver, car stays 0, the index
        // becomes -11, and this throws.
        DispatchServer.moveCar(1, car, BLUE_TAXI_CARS[car - 11][0], BLUE_TAXI_CARS[car - 11][1]);
    }

    /** A command of the signed-in rider to the dispatch stand-in, its parameters as a JSON body. */
    private static JSONObject ask(JSONObject body) throws Exception {
        // Every command carries the signed-in rider's company, phone and code, overwriting those
        // keys in the body.
        body.put("id_taxi", TaxiService.getInstance().getId()).put("phone", Customer.getInstance().getPhone())
                .put("code", Customer.getInstance().getCode());
        Request request = new Request.Builder().url(TaxiService.getInstance().getServiceUri().build().toString())
                .post(RequestBody.create(MediaType.get("application/json"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The whole reply is one JSON object. Each command's answer sits under that command's
            // name, as create_order does above.
            return new JSONObject(response.body().string());
        }
    }
}
