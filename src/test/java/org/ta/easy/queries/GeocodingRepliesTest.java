/*
 * Calls the geocoding queries directly: reverse geocoding, autocomplete, incomplete address and
 * nearest places. Each listener callback is recorded as one string in calls, so a whole exchange
 * is checked with a single assertion. Each test signs in with PHONE and starts a fresh
 * MockWebServer. settings() points map_geocode_url at that server and installs the map type on
 * TaxiService. Requests go to DispatchServer unless the api is lowered to 0.5.3 with OSMPERSONAL;
 * then the mock server's queued replies are served in order. The queries answer asynchronously, so
 * each test idles until calls reaches the expected size before it asserts.
 */
package org.ta.easy.queries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.ta.easy.SignIn;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.ServerFails;

import dispatch.DispatchServer;

/**
 * The geocoding replies the map and search screens read, per map type and api level: through the
 * dispatch server (api 56, every map type, new and old theme), and below api 54 from the company's
 * own Nominatim server (OSMPERSONAL, from a mock web server).
 */
@RunWith(RobolectricTestRunner.class)
public class GeocodingRepliesTest {
    /**
     * Used to sign in, and later to check that no log line carries these digits without the
     * leading '+'.
     */
    private static final String PHONE = "+380500000601";

    /**
     * A new server for each test: it is started in signIn and shut down after the test, so queued
     * replies and recorded requests don't carry over.
     */
    private final MockWebServer nominatim = new MockWebServer();
    /**
     * Filled by every listener callback; geocode clears it, and the tests wait on its size to know
     * how many replies have arrived.
     */
    private final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    @Before
    public void signIn() throws Exception {
        SignIn.signIn(1, PHONE);
        nominatim.start();
    }

    @After
    public void shutdown() throws Exception {
        nominatim.shutdown();
    }

    private TaxiServiceSettings settings(String mapType) throws Exception {
        // The geocode URL ends in /geo, so requests to the company's own server arrive as
        // /geo/reverse.php or /geo/search.php. setSettings is given a freshly set-up Robolectric
        // activity.
        TaxiServiceSettings settings = new TaxiServiceSettings(new JSONObject().put("map_type", mapType)
                .put("map_geocode_url", nominatim.url("/geo").toString()));
        TaxiService.getInstance().setSettings(settings, Robolectric.buildActivity(Activity.class).setup().get());
        return settings;
    }

    /** City|street|house|point|place name|one-line text|lat,lng, a null as "". */
    private static String text(AddressPush a) {
        // Each %.4f rounds to four places, and a null field prints as "null" and is then removed.
        // For example, Mykolaiv, Soborna, 12, three nulls, 46.9761 and 31.9946 give
        // "Mykolaiv|Soborna|12||||46.9761,31.9946".
        return String.format("%s|%s|%s|%s|%s|%s|%.4f,%.4f", a.getCity(), a.getStreet(), a.getHouse(), a.getPoint(),
                a.get_PlaceName(), a.getOneStr(), a.getLatitude(), a.getLongitude()).replace("null", "");
    }

    private void add(String what, List<AddressPush> list) {
        // The label is followed by one space and then each address's text. An address whose city
        // is empty therefore starts right after that space, which gives the double spaces seen in
        // the expected lines.
        StringBuilder line = new StringBuilder(what);
        for (AddressPush a : list)
            line.append(" ").append(text(a));
        calls.add(line.toString());
    }

    private List<String> geocode(double lat, double lng) throws InterruptedException {
        // Clearing first leaves only this lookup's callback in the returned list. The GeoCoding
        // object is only constructed here, and the wait below relies on that alone starting the
        // request.
        calls.clear();
        new GeoCoding(new LatLng(lat, lng), new GeoCoding.GeoCodingListener() {
            @Override public void onSuccess(AddressPush push) { calls.add("success " + text(push)); }
            @Override public void onEmpty(AddressPush push) { calls.add("empty " + text(push)); }
            @Override public void onError(ServerFails faults) { calls.add(faults.name()); }
        });
        // Waits for the first callback; the returned list is the live calls field, not a copy.
        SignIn.idleUntil(() -> !calls.isEmpty());
        return calls;
    }

    private final AutoCompleteAddress.OnAutoCompleteListener search = new AutoCompleteAddress.OnAutoCompleteListener() {
        @Override public void onSuccess(List<AddressPush> address) { add("found", address); }
        @Override public void onError(ServerFails code) { calls.add(code.name()); }
    };

    @Test
    public void reverseGeocodingThroughTheDispatchServerByTheme() throws Exception {
        settings("GOOGLE");
        assertEquals("[success Mykolaiv|Soborna|12||||46.9761,31.9946]", geocode(46.9761, 31.9946).toString());
        // A point with no address comes back through onEmpty, carrying only the coordinates that
        // were asked for.
        assertEquals("[empty ||||||46.9000,31.9000]", geocode(46.9, 31.9).toString());

        // The old theme's reply gives a place as its name in the street, at the server's point.
        TaxiService.getInstance().changeTaxi(new TaxiService(new JSONObject().put("id_taxi", 1)
                .put("ip", "dispatch.example").put("ip_http", "https://").put("new_interf_theme", "false")));
        settings("YANDEX");
        // The reply is asked for 46.9752,31.9953 and comes back at 46.9751,31.9952; a space fills
        // the city and house fields.
        assertEquals("[success  |City Hall| ||||46.9751,31.9952]", geocode(46.9752, 31.9953).toString());
    }

    @Test
    public void reverseGeocodingBelowApi54FromTheCompanysNominatim() throws Exception {
        settings("OSMPERSONAL");
        // Lowering the api to 0.5.3 (below 54) with OSMPERSONAL sends the lookup to the mock
        // server. Its reply must be queued before the request, since MockWebServer serves its
        // queue in order.
        TaxiService.getInstance().setApi("0.5.3");
        nominatim.enqueue(new MockResponse().setBody("{\"address\":{\"road\":\"Soborna\",\"house_number\":\"12\","
                + "\"city\":\"Mykolaiv\",\"suburb\":\"Center\",\"country\":\"Ukraine\"}}"));

        assertEquals("[success Mykolaiv|Soborna|12||||46.9761,31.9946]", geocode(46.9761, 31.9946).toString());
        // takeRequest returns the first recorded request, which is checked for the reverse path,
        // the jsonv2 format and the app's User-Agent.
        RecordedRequest request = nominatim.takeRequest();
        assertTrue(request.getPath(), request.getPath().startsWith("/geo/reverse.php?format=jsonv2"));
        assertEquals("org.ta.easy", request.getHeader("User-Agent"));
    }

    @Test
    public void searchesThroughTheDispatchServer() throws Exception {
        TaxiServiceSettings settings = settings("GOOGLE");

        // The three queries run one after another, and each waits for calls to grow, so entries 0,
        // 1 and 2 are in turn the found, geocoded and near results.
        new AutoCompleteAddress("Drama", settings, search);
        SignIn.idleUntil(() -> !calls.isEmpty());
        new IncompleteAddress(settings, new IncompleteAddress.OnRequestListener() {
            @Override public void onSuccess(List<AddressPush> addresses) { add("geocoded", addresses); }
            @Override public void onError(ServerFails error, String point) { calls.add(error + " " + point); }
        }, "Nikolska 25", "Nikolska 25");
        SignIn.idleUntil(() -> calls.size() == 2);
        new NearestPlaces(settings, new LatLng(46.9751, 31.9952), new NearestPlaces.OnNearestPlacesListen() {
            @Override public void onSuccess(List<AddressPush> list) { add("near", list); }
            @Override public void onError(ServerFails error) { calls.add(error.name()); }
        });
        SignIn.idleUntil(() -> calls.size() == 3);

        assertEquals("found  || ||Drama Theatre||46.9764,31.9934", calls.get(0));
        assertEquals("geocoded Mykolaiv|Nikolska|25||||46.9735,31.9960", calls.get(1));
        assertEquals("near  |City Hall| |City Hall|||46.9751,31.9952  |Drama Theatre| |Drama Theatre|||46.9764,31.9934"
                + "  |Central Market| |Central Market|||46.9722,31.9985", calls.get(2));

        // The service's own search sends the rider's phone and code as well; no request is logged.
        TaxiServiceSettings service = new TaxiServiceSettings(new JSONObject().put("service_autocomplete", true));
        new AutoCompleteAddress("Drama", service, search);
        SignIn.idleUntil(() -> calls.size() == 4);
        // PHONE.substring(1) drops the '+', so the check looks for the bare digits in every logged
        // message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains(PHONE.substring(1)));
    }

    @Test
    public void theCombinedMapBelowApi54AsksTheDispatchServerAsItsRequestsAre() throws Exception {
        TaxiServiceSettings settings = settings("GOOGLE_YANDEX");
        // No reply is queued on the mock server, and the reverse result below matches the GOOGLE
        // one, so at api 0.5.3 the combined map type is answered by DispatchServer.
        TaxiService.getInstance().setApi("0.5.3");

        assertEquals("[success Mykolaiv|Soborna|12||||46.9761,31.9946]", geocode(46.9761, 31.9946).toString());
        calls.clear();
        new AutoCompleteAddress("Drama", settings, search);
        SignIn.idleUntil(() -> !calls.isEmpty());
        new NearestPlaces(settings, new LatLng(46.9764, 31.9934), new NearestPlaces.OnNearestPlacesListen() {
            @Override public void onSuccess(List<AddressPush> list) { add("near", list); }
            @Override public void onError(ServerFails error) { calls.add(error.name()); }
        });
        SignIn.idleUntil(() -> calls.size() == 2);

        assertEquals("found  || ||Drama Theatre||46.9764,31.9934", calls.get(0));
        // Only the first nearby place is pinned; the check passes whatever follows it.
        assertTrue(calls.get(1), calls.get(1).startsWith("near  |Drama Theatre| |Drama Theatre|||46.9764,31.9934"));
    }

    @Test
    public void searchBelowApi54FromTheCompanysNominatim() throws Exception {
        TaxiServiceSettings settings = settings("OSMPERSONAL");
        TaxiService.getInstance().setApi("0.5.3");
        // The two replies are queued in the order of the two searches: a house result for "Soborna
        // 12", then an empty array for "Nowhere".
        nominatim.enqueue(new MockResponse().setBody("[{\"place_id\":7,\"lat\":\"46.976\",\"lon\":\"31.9945\","
                + "\"type\":\"house\",\"address\":{\"road\":\"Soborna\",\"house_number\":\"12\",\"city\":\"Mykolaiv\"}}]"));
        nominatim.enqueue(new MockResponse().setBody("[]"));

        new AutoCompleteAddress("Soborna 12", settings, search);
        SignIn.idleUntil(() -> !calls.isEmpty());
        new AutoCompleteAddress("Nowhere", settings, search);
        SignIn.idleUntil(() -> calls.size() == 2);

        // From the company's server the city also fills the point field and the one-line text
        // becomes "Soborna, 12"; the reply's "46.976" prints as 46.9760. The empty array reaches
        // onError as ZERO_RESULTS.
        assertEquals("[found Mykolaiv|Soborna|12|Mykolaiv||Soborna, 12|46.9760,31.9945, ZERO_RESULTS]", calls.toString());
        // takeRequest gives the first of the two recorded requests, which is the "Soborna 12"
        // search.
        assertTrue(nominatim.takeRequest().getPath().startsWith("/geo/search.php?"));
    }
}
