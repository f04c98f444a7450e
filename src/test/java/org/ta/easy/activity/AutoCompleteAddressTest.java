/*
 * Drives the address search that the map screen opens from its start or destination field, with
 * one DispatchServer for the class and every test reaching the map through AddressScreens.pickUp.
 * Each test clicks a map field, takes the activity that click started as the search screen, types
 * or picks a row, then hands the search's result back to the map with answer. It then checks the
 * map title, the road and route of the Order singleton, or the text of the order screen that opens
 * next. Host.next returning null confirms that no further screen opened.
 */
package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ta.easy.activity.AddressScreens.ADMIRALSKA_15;
import static org.ta.easy.activity.AddressScreens.PUSHKINSKA_24;
import static org.ta.easy.activity.AddressScreens.SOBORNA_12;
import static org.ta.easy.activity.AddressScreens.answer;
import static org.ta.easy.activity.AddressScreens.awaitText;
import static org.ta.easy.activity.AddressScreens.camera;
import static org.ta.easy.activity.AddressScreens.drag;
import static org.ta.easy.activity.AddressScreens.near;
import static org.ta.easy.activity.AddressScreens.next;
import static org.ta.easy.activity.AddressScreens.pick;
import static org.ta.easy.activity.AddressScreens.pickUp;
import static org.ta.easy.activity.AddressScreens.rows;
import static org.ta.easy.activity.AddressScreens.stop;
import static org.ta.easy.activity.AddressScreens.type;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.SignIn;
import org.ta.easy.instances.Order;

import dispatch.DispatchServer;

/**
 * Address search from the map screen: before any text it lists the rider's favourites and top
 * addresses, then the stand-in's matches for the text; the chosen row sets the point. A street
 * without a house number asks for one; text that matches nothing is offered as typed.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCompleteAddressTest {

    /**
     * Point that the City Hall row is expected to resolve to; the camera and route points are
     * compared with it through near rather than by exact equality.
     */
    private static final LatLng CITY_HALL = new LatLng(46.9751, 31.9952);

    /**
     * Runs once before the class's tests, so the one DispatchServer serves all five of them.
     */
    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /**
     * Clicks the map field and returns the activity that click started; in these tests satrtlin
     * leads to the pick-up search and search_lin to the destination search.
     */
    private static Activity search(MapAddressPickUp map, int field) throws Exception {
        map.findViewById(field).performClick();
        return next();
    }

    @Test
    public void pickUpFoundByTextOnTheGoogleMap() throws Exception {
        String phone = "+380508200001";
        // The rider is signed in and given a favourite and a past ride before the map opens, so
        // the search can list them before any text is typed.
        SignIn.signIn(1, phone);
        AddressScreens.favourite("home", stop("Admiralska", "15", new LatLng(46.9708, 31.9950)));
        AddressScreens.pastRide(stop("Nikolska", "10", new LatLng(46.9735, 31.9900)),
                stop("Central Avenue", "8", new LatLng(46.9668, 31.9920)));
        MapAddressPickUp map = pickUp("Blue Taxi", 1, phone, SOBORNA_12, "Soborna 12");

        Activity search = search(map, R.id.satrtlin);
        assertEquals("Soborna 12", AddressScreens.text(search, R.id.autoCompleteTextView1));
        // Before typing, the favourite comes first, then the two stops of the past ride in the
        // order they were given to pastRide.
        assertEquals(Arrays.asList("Admiralska 15", "Nikolska 10", "Central Avenue 8"), rows(search));

        type(search, R.id.autoCompleteTextView1, "Velyka Morska 4");
        // Typed text brings the server's match plus the fixed last row "Nothing suitable found".
        assertEquals(Arrays.asList("Velyka Morska 48", "Nothing suitable found"), rows(search));
        Host.click(search.findViewById(R.id.list), "Velyka Morska 48");
        // answer passes the search's result back to the map; the title and the Order change only
        // after this step.
        answer(map, search);

        awaitText(map, R.id.textstart, "Velyka Morska 48");
        assertEquals("Velyka Morska", Order.getInstance().getRoad(0).getStreet());
        // The first route point becomes the coordinates of the chosen match, not the point the map
        // stood on before.
        assertTrue(near(new LatLng(46.9768, 32.0040), Order.getInstance().get_route().get(0)));
        // Choosing a pick-up opens no further screen, so the rider stays on the map.
        assertNull(Host.next());
    }

    @Test
    public void destinationFoundByTextOnTheYandexMap() throws Exception {
        MapAddressPickUp map = pickUp("Green Cab", 2, "+380508200002", PUSHKINSKA_24, "Pushkinska 24");

        Activity search = search(map, R.id.search_lin);
        // A rider with no favourites or past rides sees no rows before typing.
        assertEquals(Arrays.asList(), rows(search));
        type(search, R.id.autoCompleteTextView1, "city h");
        assertEquals(Arrays.asList("City Hall", "Nothing suitable found"), rows(search));
        Host.click(search.findViewById(R.id.list), "City Hall");
        answer(map, search);

        // Choosing a destination opens the order screen at once, whose text joins start and
        // destination with a comma.
        String order = Host.screen(next());
        assertTrue(order, order.contains("Pushkinska 24, City Hall"));
        // Route index 1 holds the destination, while index 0 stays the pick-up.
        assertTrue(near(CITY_HALL, Order.getInstance().get_route().get(1)));

        // Back on the map the rider finds another start, then another destination.
        search = search(map, R.id.satrtlin);
        // Same flow as above, with the typed text and the chosen row passed together to pick.
        pick(search, "Velyka Morska 4", "Velyka Morska 48");
        answer(map, search);
        awaitText(map, R.id.textstart, "Velyka Morska 48");
        search = search(map, R.id.search_lin);
        pick(search, "Nikolska 5", "Nikolska 57");
        answer(map, search);
        order = Host.screen(next());
        // The new order screen shows both the changed start and the new destination.
        assertTrue(order, order.contains("Velyka Morska 48, Nikolska 57"));
    }

    /** On the Yandex map a found pick-up moves the map there, and the title keeps it. */
    @Test
    public void pickUpFoundOnTheYandexMapMovesTheMap() throws Exception {
        MapAddressPickUp map = pickUp("Green Cab", 2, "+380508200005", PUSHKINSKA_24, "Pushkinska 24");
        Activity search = search(map, R.id.satrtlin);
        pick(search, "city h", "City Hall");
        answer(map, search);
        // The longer wait lets the Yandex map move to the found point before camera(map) reads it.
        Host.run(1500);

        awaitText(map, R.id.textstart, "City Hall");
        assertTrue(near(CITY_HALL, camera(map)));
        assertTrue(near(CITY_HALL, Order.getInstance().get_route().get(0)));
        assertNull(Host.next());
    }

    /** The street row asks for a house: the field keeps the street and Ready takes it as it is. */
    @Test
    public void streetWithoutAHouseAsksForTheHouse() throws Exception {
        MapAddressPickUp map = pickUp("Green Cab", 2, "+380508200003", SOBORNA_12, "Soborna 12");
        Activity search = search(map, R.id.search_lin);
        // "Nikolska" is a street row without a house number.
        pick(search, "nikol", "Nikolska");
        Host.run(500);

        // The field keeps the street with a trailing space for the house number, and the Ready
        // button appears.
        assertEquals("Nikolska ", AddressScreens.text(search, R.id.autoCompleteTextView1));
        assertEquals(View.VISIBLE, search.findViewById(R.id.ready).getVisibility());
        assertTrue(rows(search).contains("Nikolska"));
        type(search, R.id.autoCompleteTextView1, "Nikolska 5");
        // Once a number is typed, Ready hides again and the matching houses return.
        assertEquals(View.GONE, search.findViewById(R.id.ready).getVisibility());
        assertEquals(Arrays.asList("Nikolska 57", "Nothing suitable found"), rows(search));

        // Choosing the bare street again and pressing Ready takes it without a house, so the order
        // text shows "Nikolska" followed by a comma.
        pick(search, "Nikolska", "Nikolska");
        Host.run(500);
        Host.click(search, "Ready");
        answer(map, search);
        String order = Host.screen(next());
        assertTrue(order, order.contains("Soborna 12, Nikolska,"));
    }

    /**
     * The last row offers the typed text itself, which is then saved as the rider's own point,
     * here at the point under the Yandex map the rider moved.
     */
    @Test
    public void textMatchingNothingIsOfferedAsTyped() throws Exception {
        MapAddressPickUp map = pickUp("Green Cab", 2, "+380508200004", SOBORNA_12, "Soborna 12");
        Activity search = search(map, R.id.search_lin);
        type(search, R.id.autoCompleteTextView1, "Lilac 7");
        // Only the fixed last row is among the rows; the "Search for:" row clicked next is not in
        // what rows returns, yet Host.click finds it on the list.
        assertEquals(Arrays.asList("Nothing suitable found"), rows(search));
        Host.click(search.findViewById(R.id.list), "Search for: Lilac 7");
        answer(map, search);

        // The typed text opens a screen that offers to save it as a new address.
        Activity add = next();
        assertTrue(Host.screen(add), Host.screen(add).contains("Save the address Lilac 7"));
        // My location works while the new point is not on the route yet.
        AddressScreens.cached(SOBORNA_12);
        // My location is tapped while the cached fix is set, before the new point is on the route.
        add.findViewById(R.id.img_my_loc2).performClick();
        // Dragging moves the Yandex map to ADMIRALSKA_15, and saving with the map point takes the
        // point under it.
        drag(add, ADMIRALSKA_15);
        Host.click(add, "Save with the map point");
        Host.run(1000);
        answer(map, add);
        String order = Host.screen(next());
        assertTrue(order, order.contains("Soborna 12, Lilac 7,"));
        // The saved latitude is the one the test expects from the dragged point, not from the
        // pick-up Soborna 12.
        assertEquals(46.9708, Order.getInstance().getRoad(1).getLatitude(), 1e-9);
    }
}
