package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.ta.easy.activity.AddressScreens.ADMIRALSKA_15;
import static org.ta.easy.activity.AddressScreens.SOBORNA_12;
import static org.ta.easy.activity.AddressScreens.answer;
import static org.ta.easy.activity.AddressScreens.drag;
import static org.ta.easy.activity.AddressScreens.next;
import static org.ta.easy.activity.AddressScreens.pick;
import static org.ta.easy.activity.AddressScreens.pickUp;
import static org.ta.easy.activity.AddressScreens.stop;
import static org.ta.easy.activity.AddressScreens.text;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.SignIn;
import org.ta.easy.instances.Order;

import dispatch.DispatchServer;

/**
 * Destination and route points: from the pick-up point the rider sets the destination on the
 * drop-off screen (Green Cab, which requires one, on the Yandex map) or takes a past one (Blue
 * Taxi, Google map), and moves a point on the point editor; the order screen lists the points in
 * the route's order, and the order handed to it carries them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAddressDropOffTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** The pick-up's entrance dialog, confirmed; Green Cab goes on to the drop-off screen. */
    private static Activity dropOff(MapAddressPickUp map, String entrance) throws Exception {
        // Clicking the entrance field of the pick-up, found by its current text, opens the
        // entrance dialog.
        Host.click(map, text(map, R.id.but_add_adress_info2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.entrance)).setText(entrance);
        dialog.findViewById(R.id.btnContinue).performClick();
        // Green Cab requires a destination, so confirming the dialog opens the drop-off screen.
        return next();
    }

    private static String hint(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getHint().toString();
    }

    @Test
    public void destinationFromTheDropOffScreenOnTheYandexMap() throws Exception {
        MapAddressPickUp map = pickUp("Green Cab", 2, "+380508300001", SOBORNA_12, "Soborna 12");
        Activity drop = dropOff(map, "2");
        assertEquals("2", text(map, R.id.but_add_adress_info2));
        drag(drop, ADMIRALSKA_15);
        assertEquals("Admiralska 15", text(drop, R.id.PlaceMapTitlePoint));
        // The city shows as the hint of the address field, not as its text.
        assertEquals("Mykolaiv", hint(drop, R.id.mapTitleAddress));
        Host.click(drop, "Drop me off here");

        Activity orderScreen = next();
        assertTrue(Host.screen(orderScreen), Host.screen(orderScreen).contains("Soborna 12, Admiralska 15"));
        // The order reaches the order screen as Gson JSON under BUNDLE_ORDER, so it is read back
        // the same way.
        Order order = new Gson().fromJson(orderScreen.getIntent().getStringExtra(BaseMapActivity.BUNDLE_ORDER), Order.class);
        assertEquals("Soborna", order.getRoad(0).getStreet());
        assertEquals("2", order.getRoad(0).getEntrance());
        assertEquals("Admiralska", order.getRoad(1).getStreet());
        // Route point 1 is the dragged drop-off, Admiralska 15 at latitude 46.9708.
        assertEquals(46.9708, order.get_route().get(1).latitude, 1e-9);
    }

    /**
     * Blue Taxi asks for no destination: the rider moves the pick-up on the point editor and takes
     * a destination from the quick buttons of past rides.
     */
    @Test
    public void pickUpEditedAndDestinationFromAPastRideOnTheGoogleMap() throws Exception {
        String phone = "+380508300002";
        // Signs the rider in first, so the past ride that follows is recorded for this rider.
        SignIn.signIn(1, phone);
        AddressScreens.pastRide(stop("Nikolska", "10", new LatLng(46.9735, 31.9900)),
                stop("Central Avenue", "8", new LatLng(46.9668, 31.9920)));
        MapAddressPickUp map = pickUp("Blue Taxi", 1, phone, SOBORNA_12, "Soborna 12");
        map.findViewById(R.id.satrtlin).performClick();
        Activity search = next();
        Host.click(search, "Choose on the map");
        // The search screen's result is handed back to the map, which then opens the point editor.
        answer(map, search);
        Activity edit = next();
        drag(edit, ADMIRALSKA_15);
        assertEquals("Admiralska 15", text(edit, R.id.PlaceMapTitlePoint));
        Host.click(edit, "Ready");
        answer(map, edit);
        assertEquals("Admiralska 15", text(map, R.id.textstart));

        Host.click(map, "Central Avenue 8");
        Activity orderScreen = next();
        assertTrue(Host.screen(orderScreen), Host.screen(orderScreen).contains("Admiralska 15, Central Avenue 8"));
        Order order = new Gson().fromJson(orderScreen.getIntent().getStringExtra(BaseMapActivity.BUNDLE_ORDER), Order.class);
        // Point 0 is now the edited pick-up (Admiralska, 46.9708) and point 1 is the past ride's
        // stop (Central Avenue, 46.9668).
        assertEquals(46.9708, order.get_route().get(0).latitude, 1e-9);
        assertEquals(46.9668, order.get_route().get(1).latitude, 1e-9);
    }

    /**
     * Leaving the drop-off screen takes its point off the route as well as the road, so a
     * destination chosen later takes the second place of both.
     */
    @Test
    public void backFromTheDropOffClearsItsPoint() throws Exception {
        MapAddressPickUp map = pickUp("Green Cab", 2, "+380508300003", SOBORNA_12, "Soborna 12");
        Activity drop = dropOff(map, "");
        drag(drop, ADMIRALSKA_15);
        Host.click(drop, "Drop me off here");
        // Closes the order screen first, so that the back press reaches the drop-off screen.
        next().finish();
        drop.onBackPressed();
        // Road and route must both shrink back to the pick-up alone. Otherwise the new destination
        // would land in third place.
        assertEquals(1, Order.getInstance().getRoad().size());
        assertEquals(1, Order.getInstance().get_route().size());

        map.findViewById(R.id.search_lin).performClick();
        Activity search = next();
        pick(search, "Velyka Morska 4", "Velyka Morska 48");
        answer(map, search);
        assertTrue(Host.screen(next()).contains("Soborna 12, Velyka Morska 48"));
        // The newly found destination fills the second place of the route, not a third one.
        assertEquals(46.9768, Order.getInstance().get_route().get(1).latitude, 1e-9);
    }

    /**
     * An address found from the drop-off screen stays its title and its point on the Yandex map,
     * whose move stops the camera once: a street taken without a house is not replaced by the
     * house under the pin.
     */
    @Test
    public void addressFoundFromTheDropOffIsKept() throws Exception {
        MapAddressPickUp map = pickUp("Green Cab", 2, "+380508300004", SOBORNA_12, "Soborna 12");
        Activity drop = dropOff(map, "");
        Host.click(drop, "Search");
        Activity search = next();
        pick(search, "nikol", "Nikolska");
        // Waits for the suggestions to settle before "Ready" is pressed.
        Host.run(500);
        Host.click(search, "Ready");
        answer(drop, search);
        // Gives the Yandex camera time to move and stop. The title must still be the chosen street
        // afterwards, not a house under the pin.
        Host.run(1500);

        assertEquals("Nikolska", text(drop, R.id.PlaceMapTitlePoint));
        Host.click(drop, "Drop me off here");
        assertTrue(Host.screen(next()).contains("Soborna 12, Nikolska,"));
        // The street was picked without a house, and the camera's stop must not add one.
        assertEquals("", Order.getInstance().getRoad(1).getHouse());
    }
}
