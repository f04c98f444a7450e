/*
 * Loads the company list with TaxiServices for a fixed point and records what it reports: each
 * company's name and url, a marker for an empty list, errors and a cache read. The load helper
 * waits until something other than HTTP_OTHER is last. When the server is unreachable the error
 * comes before the cache callback, and stopping at the error would miss the cache read.
 * DispatchServer.listed and stop change the server for one test and are undone in finally blocks.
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
import org.ta.easy.SignIn;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;

import dispatch.DispatchServer;

/**
 * The company list the start loads: the dispatch server's companies, an empty list as such, or,
 * when it cannot be reached, an error followed by the call to read the stored list.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiServicesTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    private static List<String> load() throws InterruptedException {
        final List<String> got = new ArrayList<>();
        new TaxiServices(new LatLng(46.97, 31.99), new TaxiServices.OnTaxiServiceTaskListener() {
            @Override public void onSuccess(List<TaxiService> results) {
                for (TaxiService s : results) got.add(s.getName() + " " + s.getUrlString());
                // An empty result adds no company line, so this marker tells an empty list apart
                // from the error and cache paths.
                if (results.isEmpty()) got.add("no company");
            }
            @Override public void onError(ServerFails error) { got.add(error.name()); }
            @Override public void onCacheRead() { got.add("cache"); }
        });
        SignIn.idleUntil(() -> !got.isEmpty() && !got.get(got.size() - 1).equals("HTTP_OTHER"));
        return got;
    }

    @Test
    public void companiesComeFromTheDispatchServer() throws Exception {
        assertEquals("[Blue Taxi https://dispatch.example/taxi/client_app/get_taxi_light.php,"
                + " Green Cab https://dispatch.example/taxi/client_app/get_taxi_light.php]", load().toString());
    }

    @Test
    public void anEmptyListReachesTheListener() throws Exception {
        // listed(0) is expected to give an empty listing; listed() in finally puts the listing
        // back for later tests.
        DispatchServer.listed(0);
        try {
            assertEquals("[no company]", load().toString());
        } finally {
            DispatchServer.listed();
        }
    }

    @Test
    public void unreachableServerEndsInReadingTheStoredList() throws Exception {
        DispatchServer.stop();
        try {
            assertEquals("[HTTP_OTHER, cache]", load().toString());
        } finally {
            DispatchServer.start();
        }
    }
}
