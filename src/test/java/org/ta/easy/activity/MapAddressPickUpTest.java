package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ta.easy.activity.AddressScreens.PUSHKINSKA_24;
import static org.ta.easy.activity.AddressScreens.camera;
import static org.ta.easy.activity.AddressScreens.drag;
import static org.ta.easy.activity.AddressScreens.markerAt;
import static org.ta.easy.activity.AddressScreens.markers;
import static org.ta.easy.activity.AddressScreens.near;
import static org.ta.easy.activity.AddressScreens.pickUp;
import static org.ta.easy.activity.AddressScreens.text;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

import dispatch.DispatchServer;

/**
 * Pick-up point: after signing in, the map screen centres on the device, shows the address under
 * the pin, follows the camera, shows the free cars and keeps them current, and opens its drawer.
 * Blue Taxi draws on the Google map, Green Cab on the Yandex map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAddressPickUpTest {

    private static final LatLng VELYKA_MORSKA_33 = new LatLng(46.9768, 31.9985);
    private static final LatLng CITY_HALL = new LatLng(46.9751, 31.9952);
    /**
     * Indexed by company id; index 0 is unused so that ids 1 and 2 index the array directly.
     */
    private static final String[] COMPANIES = {null, "Blue Taxi", "Green Cab"};

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** Rides of other tests leave cars busy or elsewhere: the cars start on their stands. */
    @Before
    public void parkCars() {
        // Runs before every test, because earlier rides move cars or leave them busy.
        DispatchServer.parkCars(1);
        DispatchServer.parkCars(2);
    }

    @Test
    public void onTheGoogleMap() throws Exception {
        mapCentresOnTheDeviceAndTheTitleFollowsTheCamera(1);
    }

    @Test
    public void onTheYandexMap() throws Exception {
        mapCentresOnTheDeviceAndTheTitleFollowsTheCamera(2);
    }

    private void mapCentresOnTheDeviceAndTheTitleFollowsTheCamera(int company) throws Exception {
        // The phone number ends in the company id, so each map type signs in its own rider.
        MapAddressPickUp map = pickUp(COMPANIES[company], company, "+38050810000" + company, PUSHKINSKA_24, "Pushkinska 24");
        assertTrue(near(PUSHKINSKA_24, camera(map)));
        assertEquals("Mykolaiv", text(map, R.id.startrcity));
        // A free car within 5 km of the pin: Blue Taxi's car 11, Green Cab's car 22.
        assertTrue(markerAt(map, company == 1 ? new LatLng(46.9740, 31.9900) : new LatLng(46.9650, 32.0100)));

        drag(map, VELYKA_MORSKA_33);
        assertEquals("Velyka Morska 33", text(map, R.id.textstart));
        AddressPush start = Order.getInstance().getRoad(0);
        assertEquals("Velyka Morska 33", start.getAddressNew().getMapReverseGeocodeV2().getMain());
        assertTrue(near(VELYKA_MORSKA_33, Order.getInstance().get_route().get(0)));

        // The drawer offers what the company's settings allow: Green Cab takes no cards and has
        // no bonuses; no rider has messages yet.
        AddressScreens.openDrawer(map);
        String drawer = Host.screen(map);
        for (String item : new String[]{"My trips", "Favourites", "Taxi companies", "Settings"})
            assertTrue(item, drawer.contains(item));
        for (String item : new String[]{"Payment cards", "Bonuses", "Promo code"})
            assertEquals(item, company == 1, drawer.contains(item));
        assertFalse(drawer.contains("Messages"));
    }

    /**
     * The title as each map type's screen shows the reverse-geocoding reply: a place by its name,
     * and a point with nothing within 300 m as a bare map point; a place within 20 m of the pin
     * takes the pick-up to the place itself, without a lookup.
     */
    @Test
    public void titleOnTheGoogleMap() throws Exception {
        titleShowsPlacesBarePointsAndTakesANearPlace(1);
    }

    @Test
    public void titleOnTheYandexMap() throws Exception {
        titleShowsPlacesBarePointsAndTakesANearPlace(2);
    }

    private void titleShowsPlacesBarePointsAndTakesANearPlace(int company) throws Exception {
        MapAddressPickUp map = pickUp(COMPANIES[company], company, "+38050810001" + company, PUSHKINSKA_24, "Pushkinska 24");
        // 0.00036° of latitude is about 40 m (0.00036 × 111 km). That is past the 20 m reach, so
        // the title comes from the lookup and the road keeps the dragged latitude.
        drag(map, new LatLng(CITY_HALL.latitude + 0.00036, CITY_HALL.longitude));
        assertEquals("City Hall", text(map, R.id.textstart));
        assertEquals("Mykolaiv", text(map, R.id.startrcity));
        assertEquals(CITY_HALL.latitude + 0.00036, Order.getInstance().getRoad(0).getLatitude(), 1e-9);

        // Nothing lies within 300 m of this point, so it shows as a bare map point.
        LatLng field = new LatLng(46.9850, 31.9700);
        drag(map, field);
        assertEquals(map.getString(R.string.map_point), text(map, R.id.textstart));
        assertEquals(View.GONE, map.findViewById(R.id.startrcity).getVisibility());
        assertTrue(near(field, Order.getInstance().get_route().get(0)));

        // 0.00009° is about 10 m, inside 20 m, so the pick-up moves onto City Hall itself.
        drag(map, new LatLng(CITY_HALL.latitude + 0.00009, CITY_HALL.longitude));
        assertEquals("City Hall", text(map, R.id.textstart));
        assertTrue(near(CITY_HALL, Order.getInstance().get_route().get(0)));
        assertEquals("City Hall", Order.getInstance().getRoad(0).getPoint());
    }

    /** A company that gives no name has no name panel, but its map and pick-up field work. */
    @Test
    public void companyWithoutANameStillHasItsMap() throws Exception {
        // An empty name counts as no name.
        DispatchServer.info(1, "name", "");
        try {
            MapAddressPickUp map = pickUp(COMPANIES[1], 1, "+380508100030", PUSHKINSKA_24, "Pushkinska 24");
            // INVISIBLE, not GONE, so the name panel still takes up its space in the layout.
            assertEquals(View.INVISIBLE, map.findViewById(R.id.helpful).getVisibility());
            drag(map, VELYKA_MORSKA_33);
            assertEquals("Velyka Morska 33", text(map, R.id.textstart));
        } finally {
            // The name is put back even on failure, because other tests use Blue Taxi by name.
            DispatchServer.info(1, "name", COMPANIES[1]);
        }
    }

    /** The free cars are asked for again every five seconds: a car that drove away leaves the map. */
    @Test
    public void carsOnTheGoogleMap() throws Exception {
        carsAreRefreshed(1, 13, new LatLng(46.9790, 31.9980));
    }

    @Test
    public void carsOnTheYandexMap() throws Exception {
        carsAreRefreshed(2, 22, new LatLng(46.9650, 32.0100));
    }

    /** Cars that drove away in the same five seconds leave the Yandex map in the same update. */
    @Test
    public void carsLeavingTogetherLeaveTheYandexMapTogether() throws Exception {
        LatLng first = new LatLng(46.9760, 31.9960), second = new LatLng(46.9650, 32.0100);
        MapAddressPickUp map = pickUp(COMPANIES[2], 2, "+380508100032", PUSHKINSKA_24, "Pushkinska 24");
        assertTrue(markerAt(map, first) && markerAt(map, second));
        try {
            // 47.5, 32.5 lies far beyond 5 km of the pin, so both cars leave the free cars around
            // it.
            DispatchServer.moveCar(2, 21, 47.5, 32.5);
            DispatchServer.moveCar(2, 22, 47.5, 32.5);
            // Waits up to 60 × 100 ms = 6 s for the first car to go, then checks that the second
            // went in the same update.
            for (int i = 0; i < 60 && near(markers(map), first); i++)
                Host.run(100);
            assertFalse(near(markers(map), first));
            assertFalse(near(markers(map), second));
        } finally {
            DispatchServer.parkCars(2);
        }
    }

    private void carsAreRefreshed(int company, int car, LatLng at) throws Exception {
        MapAddressPickUp map = pickUp(COMPANIES[company], company, "+38050810002" + company, PUSHKINSKA_24, "Pushkinska 24");
        assertTrue(markerAt(map, at));
        try {
            DispatchServer.moveCar(company, car, 47.5, 32.5);
            // 5500 ms covers one full five-second refresh.
            Host.run(5500);
            assertFalse(near(markers(map), at));
        } finally {
            // The car is put back on its spot even on failure, for the following tests.
            DispatchServer.moveCar(company, car, at.latitude, at.longitude);
        }
    }
}
