package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ta.easy.activity.AddressScreens.ADMIRALSKA_15;
import static org.ta.easy.activity.AddressScreens.SOBORNA_12;
import static org.ta.easy.activity.AddressScreens.answer;
import static org.ta.easy.activity.AddressScreens.drag;
import static org.ta.easy.activity.AddressScreens.next;
import static org.ta.easy.activity.AddressScreens.pick;
import static org.ta.easy.activity.AddressScreens.pickUp;
import static org.ta.easy.activity.AddressScreens.tapRow;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.MapKitFactory;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.instances.Order;

import dispatch.DispatchServer;

/**
 * Favourite addresses: the favourites screen (drawer, or the map's home and work buttons) lists
 * the rider's favourites from the stand-in; home and work are chosen from a typed address
 * (AddFindNewActivity), a found one or a point on the map (EditFavActivity), saved through
 * SetFavAdress and read back after the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** Home or work chosen on the favourites screen: the search, then what the rider picks there. */
    private static Activity search(Activity favorites, String row) throws Exception {
        // Tapping the Home or Work row opens the address search for it.
        tapRow(favorites, row);
        return next();
    }

    /** The rider taps my location on the map, moves it to the point and takes it; the map screen. */
    private static Activity chooseOnTheMap(Activity favorites, Activity search, LatLng at) throws Exception {
        Host.click(search, "Choose on the map");
        // The choice must reach favourites through answer before it opens the map screen.
        answer(favorites, search);
        Activity edit = next();
        // My location centres the map first, and drag then moves it to the point.
        edit.findViewById(R.id.img_my_loc2).performClick();
        drag(edit, at);
        Host.click(edit, "Ready");
        answer(favorites, edit);
        // Leaves time for the save to reach DispatchServer and for the list to refresh.
        Host.run(1000);
        return edit;
    }

    /**
     * Reads the private started field. getDeclaredField only looks in the object's own class, not
     * its superclasses.
     */
    private static boolean started(Object map) throws Exception {
        Field started = map.getClass().getDeclaredField("started");
        started.setAccessible(true);
        return started.getBoolean(map);
    }

    @Test
    public void homeAndWorkAreSavedAndReadBackOnTheGoogleMap() throws Exception {
        MapAddressPickUp map = pickUp("Blue Taxi", 1, "+380508400001", SOBORNA_12, "Soborna 12");
        AddressScreens.openDrawer(map);
        Host.click(map, "Favourites");
        Activity favorites = next();
        // With nothing saved, Home and Work both offer a choice.
        assertEquals("FavoritesActivity [Favourites, Home, Not set yet, tap to choose, Work, Not set yet, tap to choose, Add an address]",
                Host.screen(favorites));

        Activity search = search(favorites, "Home");
        pick(search, "Lilac 7", "Search for: Lilac 7");
        answer(favorites, search);
        Activity add = next();
        Host.click(add, "Save address");
        // Leaves time for the save to reach DispatchServer before the result goes back.
        Host.run(1000);
        answer(favorites, add);
        Host.run(1000);
        assertTrue(Host.screen(favorites), Host.screen(favorites).contains("Home, Lilac 7, Work"));

        // Home moved on the map stays the one home; work is a found address.
        chooseOnTheMap(favorites, search(favorites, "Home"), ADMIRALSKA_15);
        search = search(favorites, "Work");
        pick(search, "Velyka Morska 4", "Velyka Morska 48");
        answer(favorites, search);
        Host.run(1000);
        String expected = "Home, Admiralska 15, Work, Velyka Morska 48, Add an address";
        assertTrue(Host.screen(favorites), Host.screen(favorites).contains(expected));
        // Saving favourites does not add to the order's road. Only the pick-up is there.
        assertEquals(1, Order.getInstance().getRoad().size());

        // The app starts again: the stored rider goes straight to the map, which reads them back.
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), Loader.class));
        // The stored rider skips sign-in, so Loader leads straight to the map.
        map = (MapAddressPickUp) Host.await(MapAddressPickUp.class);
        AddressScreens.awaitText(map, R.id.textstart, "Soborna 12");
        AddressScreens.openDrawer(map);
        Host.click(map, "Favourites");
        favorites = next();
        assertTrue(Host.screen(favorites), Host.screen(favorites).contains(expected));
    }

    /** The map's work button without a work address opens its choice; once saved it is the destination. */
    @Test
    public void workChosenFromTheMapButtonOnTheYandexMap() throws Exception {
        MapAddressPickUp map = pickUp("Green Cab", 2, "+380508400002", SOBORNA_12, "Soborna 12");
        // The rider opens the destination search first and leaves it; the device has a cached fix.
        map.findViewById(R.id.search_lin).performClick();
        // The search is closed without a choice.
        next().finish();
        AddressScreens.cached(SOBORNA_12);
        map.findViewById(R.id.portfolio).performClick();
        Activity favorites = next();
        // The work button with no work address opens favourites and then the search. next() is
        // read once for each.
        Activity edit = chooseOnTheMap(favorites, next(), ADMIRALSKA_15);
        assertTrue(Host.screen(favorites), Host.screen(favorites).contains("Work, Admiralska 15"));
        // The closed map screen stops its Yandex map.
        new Instrumentation().callActivityOnStop(edit);
        // Both the map view and MapKitFactory must be stopped after onStop.
        assertFalse(started(edit.findViewById(R.id.mapview)));
        assertFalse(started(MapKitFactory.getInstance()));
        favorites.finish();

        // Moving the map sets the pick-up. With work saved, the button now opens the order with
        // work as the destination.
        drag(map, SOBORNA_12);
        map.findViewById(R.id.portfolio).performClick();
        String order = Host.screen(next());
        assertTrue(order, order.contains("Soborna 12, Admiralska 15"));
    }
}
