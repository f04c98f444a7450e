package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.ServiceHost;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.queries.api.OrderQueryTest;

import dispatch.DispatchServer;

/**
 * Following and cancelling an order: MapPendingOrder follows a placed order through the status
 * service, stage by stage, with the assigned car on the map, up to the rating; an order still
 * active at the start reopens it, and cancelling while searching returns to the map; a cancel
 * the server refuses is told and the ride goes on; a status service that the system destroys
 * asks no more.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPendingOrderTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** Signs the rider in from the start and leaves the settled map screen. */
    static void signedIn(String company, int idTaxi, String phone) throws Exception {
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn(company, idTaxi, phone);
        // Lets the map screen finish its loading before it is closed, so it makes no more requests
        // during the test.
        Host.run(1500);
        map.finish();
    }

    /** Places an order for the signed-in rider and opens MapPendingOrder as the order screen does. */
    static MapPendingOrder placed() throws Exception {
        int id = OrderQueryTest.placeOrder(Order.PaymentType.CASH, true);
        Order.getInstance().setIdOrder(id);
        // Sets the id and the CAR_SEARCH status on the shared order before launch, as the order
        // screen does.
        Order.getInstance().setStatus(OrderStatus.CAR_SEARCH);
        return (MapPendingOrder) ServiceHost.launch(new Intent(RuntimeEnvironment.getApplication(), MapPendingOrder.class)
                .putExtra(MapPendingOrder.BUNDLE_KEY_ORDER, Order.getInstance()));
    }

    /** Turns the looper until the screen shows the text; fails after fifteen seconds. */
    static String awaitShown(Activity screen, int text) throws Exception {
        // At most 150 × 100 ms = 15 s.
        for (int i = 0; i < 150 && !Host.screen(screen).contains(screen.getString(text)); i++)
            Host.run(100);
        assertTrue(Host.screen(screen), Host.screen(screen).contains(screen.getString(text)));
        return Host.screen(screen);
    }

    /** The markers of the cars on the screen's map, by car id. */
    static Map<Integer, Marker> carsOnMap(FragmentActivity screen) throws Exception {
        // Reads private fields by name ("map", "markers", "tag"). Renaming any of them breaks this
        // helper.
        Object map = field(screen.getSupportFragmentManager().findFragmentById(R.id.map), SupportMapFragment.class, "map");
        // Insertion order keeps the key list in marker order, so its string form is predictable.
        Map<Integer, Marker> cars = new LinkedHashMap<>();
        // Only markers tagged with a Driver are cars; all other markers are skipped.
        for (Object marker : (List<?>) field(map, map.getClass(), "markers"))
            if (field(marker, marker.getClass(), "tag") instanceof Driver)
                cars.put(((Driver) field(marker, marker.getClass(), "tag")).getId(), (Marker) marker);
        return cars;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void confirmCancel(Activity screen) throws InterruptedException {
        Host.click(screen, screen.getString(R.string.cancel_order));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void placedOrderIsFollowedStageByStageUpToTheRating() throws Exception {
        List<ShadowMediaPlayer> sounds = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        signedIn("Blue Taxi", 1, "+380501000001");
        MapPendingOrder screen = placed();
        int id = screen.getOrder().getIdOrder();

        assertTrue(awaitShown(screen, R.string.searching_car).contains("Central Avenue 67"));
        String assigned = awaitShown(screen, R.string.car_on_theway);
        JsonObject car = DispatchServer.order(id).getAsJsonObject("driver");
        for (String key : new String[]{"name", "auto", "color", "gos_number"})
            assertTrue(assigned, assigned.contains(car.get(key).getAsString()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.callImage011).getVisibility());
        Host.run(500);
        // Exactly the assigned car is on the map; free cars are no longer shown.
        assertEquals("[" + car.get("id").getAsInt() + "]", carsOnMap(screen).keySet().toString());
        assertTrue(awaitShown(screen, R.string.car_has_arrived).contains(screen.getString(R.string.cancel_order)));
        assertTrue(awaitShown(screen, R.string.nice_trip).contains(car.get("name").getAsString()));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cancel).getVisibility());

        Activity rating = ServiceHost.await(EvaluateActivity.class);
        assertEquals(id, rating.getIntent().getIntExtra(EvaluateActivity.BUNDLE_KEY_EVALUATE, 0));
        // An unchanged poll count over 3.5 s means polling ended once the rating opened.
        int polls = DispatchServer.order(id).get("polls").getAsInt();
        Host.run(3500);
        assertEquals(polls, DispatchServer.order(id).get("polls").getAsInt());
        assertTrue(shadowOf(ServiceHost.service()).isStoppedBySelf());

        // The screen left behind is destroyed: its cards flip no more.
        new Instrumentation().callActivityOnDestroy(screen);
        View front = ((ViewGroup) screen.findViewById(R.id.driver_image)).getChildAt(0);
        int shown = front.getVisibility();
        Host.run(5000);
        assertEquals(shown, front.getVisibility());

        // each stage's sound has let its player go
        assertFalse(sounds.isEmpty());
        for (ShadowMediaPlayer sound : sounds)
            assertEquals(ShadowMediaPlayer.State.END, sound.getState());
    }

    /** The ride ends while the rider is away; back on the screen, a company without rating leads to the map only. */
    @Test
    public void orderEndedWhileAwayLeadsToTheMapOnlyWithoutRating() throws Exception {
        signedIn("Sea Taxi", 3, "+37310000004");
        MapPendingOrder screen = placed();
        awaitShown(screen, R.string.searching_car);
        Instrumentation device = new Instrumentation();
        device.callActivityOnPause(screen);
        device.callActivityOnStop(screen);
        // Waits up to 300 × 100 ms = 30 s for the status service to see the ride end and stop
        // itself.
        for (int i = 0; i < 300 && !shadowOf(ServiceHost.service()).isStoppedBySelf(); i++)
            Host.run(100);
        Application app = RuntimeEnvironment.getApplication();
        // Drains the screens started so far, so that only those started after the return are
        // counted.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        device.callActivityOnRestart(screen);
        device.callActivityOnStart(screen);
        assertEquals(MapAddressPickUp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Only the map opens; no rating screen follows.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void statusServiceDestroyedByTheSystemPollsNoMore() throws Exception {
        signedIn("Blue Taxi", 1, "+380501000004");
        MapPendingOrder screen = placed();
        int id = screen.getOrder().getIdOrder();
        awaitShown(screen, R.string.searching_car);

        // Called directly, as the system would call it, without the service stopping itself.
        ServiceHost.service().onDestroy();
        Host.run(300);
        int polls = DispatchServer.order(id).get("polls").getAsInt();
        Host.run(3500);
        assertEquals(polls, DispatchServer.order(id).get("polls").getAsInt());
        // Cancels the order on the server, so it does not stay active for the tests that follow.
        OrderActivityTest.ask("cancel_order", "id_order", String.valueOf(id));
    }

    @Test
    public void activeOrderAtStartReopensAndIsCancelledWhileSearching() throws Exception {
        signedIn("Blue Taxi", 1, "+380501000002");
        // The order is only placed, so Loader itself has to find it at start and reopen it.
        int id = OrderQueryTest.placeOrder(Order.PaymentType.CASH, true);

        Host.launch(new Intent(RuntimeEnvironment.getApplication(), Loader.class));
        Activity screen = ServiceHost.await(MapPendingOrder.class);
        assertTrue(awaitShown(screen, R.string.searching_car).contains("Soborna 12"));
        confirmCancel(screen);

        ServiceHost.await(MapAddressPickUp.class);
        assertEquals("ORDER_CANCELED", DispatchServer.order(id).get("order_status_name").getAsString());
    }

    @Test
    public void cancelRefusedOnceTheRiderIsInTheCarIsToldAndTheRideGoesOn() throws Exception {
        signedIn("Blue Taxi", 1, "+380501000003");
        MapPendingOrder screen = placed();
        // the screen shows the car waiting while the server has the rider in the car already
        awaitShown(screen, R.string.car_has_arrived);
        confirmCancel(screen);
        Host.run(500);

        // The refusal is told in a toast, and the screen goes on following the ride.
        assertEquals(screen.getString(R.string.cancel_order_failed), ShadowToast.getTextOfLatestToast());
        awaitShown(screen, R.string.nice_trip);
        ServiceHost.await(EvaluateActivity.class);
    }
}
