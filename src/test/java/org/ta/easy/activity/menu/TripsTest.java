/*
 * Drives trip history from sign-in to the detail map. A ride is run to its end on DispatchServer,
 * and its JSON (driver, date, cost, track) is then matched against the list and detail screens.
 * The camera check centres on the middle of the track's bounding box. The second test uses a
 * company whose drawer opens TripsListActivity1 and checks the empty-history toast and text.
 */
package org.ta.easy.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.activity.AuthPhoneActivityTest;
import org.ta.easy.activity.EvaluateActivityTest;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.OrderActivityTest;

import dispatch.DispatchServer;

/**
 * Trip history: from the drawer a completed ride is listed with its driver, and its detail shows
 * the route on the map and the ride's details (the reorder from there: OrderActivityTest); a
 * company that doesn't rate drivers has the plain list, which tells a rider without trips so.
 */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    @Test
    public void aCompletedRideIsListedWithItsDriverAndShownOnTheMap() throws Exception {
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn("Blue Taxi", 1, "+380501200001");
        Host.run(1500); // the map settles first: its own lookups write the shared order
        // The returned JSON is the source of every expected value below: the driver's name, the
        // date, the cost and the track points.
        JsonObject ride = DispatchServer.order(EvaluateActivityTest.rideToItsEnd());
        String driver = ride.getAsJsonObject("driver").get("name").getAsString();

        Activity trips = MenuJobs.open(map, R.string.item_trips, TripsListActivity2.class);
        // Waits until the destination text appears, so the list has loaded before its text is
        // read.
        OrderActivityTest.until(trips, "Central Avenue 67");
        String listed = Host.screen(trips);
        assertTrue(listed, listed.contains("Soborna 12") && listed.contains(driver));

        Host.click(trips, "Central Avenue 67");
        Activity trip = Host.await(TripsActivity.class);
        String shown = Host.screen(trip);
        // The price is formatted through the same price_min string with the cost and "UAH", so the
        // text matches the screen exactly.
        assertTrue(shown, shown.contains(ride.get("date").getAsString()) && shown.contains(driver)
                && shown.contains(trip.getString(R.string.price_min, ride.get("cost").getAsDouble(), "UAH")));
        // Each bound starts at the opposite extreme, so the first track point sets all four; two
        // points at 46.9750 and 46.9659 would give a centre latitude of 46.97045.
        double north = -90, south = 90, east = -180, west = 180;
        for (JsonElement point : ride.getAsJsonArray("track")) {
            double lat = point.getAsJsonObject().get("lat").getAsDouble(), lng = point.getAsJsonObject().get("lng").getAsDouble();
            north = Math.max(north, lat); south = Math.min(south, lat); east = Math.max(east, lng); west = Math.min(west, lng);
        }
        // A one-element array is used because the lambda can only capture effectively final
        // locals; getMapAsync delivers the map later, and Host.run(300) lets that callback run
        // before the camera is read.
        final GoogleMap[] shownMap = {null};
        ((SupportMapFragment) ((TripsActivity) trip).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shownMap[0] = m);
        Host.run(300);
        LatLng centre = shownMap[0].getCameraPosition().target;
        assertEquals((north + south) / 2, centre.latitude, 1e-6);
        assertEquals((east + west) / 2, centre.longitude, 1e-6);
    }

    @Test
    public void thePlainListTellsARiderWithoutTrips() throws Exception {
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn("Sea Taxi", 3, "+37360120001");
        Activity trips = MenuJobs.open(map, R.string.item_trips, TripsListActivity1.class);
        // The company's plain list reports an empty history with a toast and an on-screen "nothing
        // found" text, and both are checked.
        OrderActivityTest.toast(trips.getString(R.string.no_ride_history));
        assertTrue(Host.screen(trips), Host.screen(trips).contains(trips.getString(R.string.nothing_found)));
    }
}
