/*
 * Exercises the event notice dialogs of Sea Taxi as DispatchServer serves them. A notice is the
 * latest Robolectric dialog that is showing and has a btnContinue view; tests read its title and
 * texts, tick its checkBox and press its buttons. The first test follows one rider from the map's
 * welcome through the pre-order notice, each stage of the ride, the map after its end, and a new
 * session in which the confirmed welcome stays hidden. The second test cancels an order through
 * its notice, and the third calls TaxiService.getES directly, with confirmations stored in shared
 * preferences.
 */
package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.ServiceHost;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.EventNotifications;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Utility;

import dispatch.DispatchServer;

/**
 * Event notices of a company (Sea Taxi in the stand-in's data): the map's welcome once a session
 * and, not being reusable, not again once confirmed; the notice before the order, which needs its
 * box ticked; the notices of the ride's stages and of its end; the notice before cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class EventNoticesTest {

    /**
     * Runs once for the class, so all three tests share one DispatchServer.
     */
    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** The notice on screen, or null. */
    private static Dialog notice() {
        // A dialog counts as a notice only while it is showing and has btnContinue; otherwise the
        // result is null, which lets the tests assert that no notice is up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnContinue) != null ? dialog : null;
    }

    private static String title(Dialog notice) {
        return ((TextView) notice.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void noticesShowAtTheirEventsAndTheWelcomeOnce() throws Exception {
        // a new session of the app, as on a fresh start
        TaxiService.getInstance().setIsstart(true);
        // Signing in opens the map, which shows the welcome because the flag above marks a new
        // session.
        MapPendingOrderTest.signedIn("Sea Taxi", 3, "+37310000021");
        Dialog welcome = notice();
        assertEquals("Welcome to Sea Taxi", title(welcome));
        // Brackets and line breaks are stripped from the joined texts, so only the body is
        // compared.
        assertEquals("Rides across Chisinau, day and night.", Host.texts(welcome.findViewById(R.id.markdown_view)).replaceAll("[\\[\\]\\n]", ""));
        // The welcome shows its image, while the pre-order notice below hides it.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.image).getVisibility());
        welcome.findViewById(R.id.btnContinue).performClick();
        assertNull(notice());

        Order order = new Order();
        order.getRoad().add(new AddressPush("Mykolaiv", "Soborna", "12", "", 46.9760, 31.9945));
        order.getRoad().add(new AddressPush("Mykolaiv", "Central Avenue", "67", "", 46.9668, 32.0100));
        // The order screen is launched directly with a two-stop Order, serialized by Gson under
        // the extra key the screen reads.
        Activity confirm = Host.launch(new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("SET_CURRENT_STATE_OF_ORDER", new Gson().toJson(order)));
        Host.run(1000);
        confirm.findViewById(R.id.order_create).performClick();
        Dialog before = notice();
        // Host.texts lists every text in the dialog's window in order: title, body, the checkbox
        // label and both buttons.
        assertEquals("[Before you order, The driver waits 5 minutes at no charge.\n, I will be at the pick-up point\n, Cancel, Continue]",
                Host.texts(before.getWindow().getDecorView()));
        assertEquals(View.GONE, before.findViewById(R.id.image).getVisibility());
        // Continue with the box unticked keeps the notice showing and starts no activity.
        before.findViewById(R.id.btnContinue).performClick();
        Host.run(500);
        assertTrue(before.isShowing());
        assertNull(Host.next());
        ((CheckBox) before.findViewById(R.id.checkBox)).setChecked(true);
        before.findViewById(R.id.btnContinue).performClick();

        // Ticking the box and continuing places the order, and the pending-order map follows.
        ServiceHost.await(MapPendingOrder.class);
        List<String> shown = new ArrayList<>();
        Intent next = null;
        // Up to 300 rounds of Host.run(100): each notice that appears is recorded by title and
        // confirmed, until the app starts its next activity.
        for (int i = 0; i < 300 && next == null; i++) {
            Host.run(100);
            if (notice() != null) {
                shown.add(title(notice()));
                notice().findViewById(R.id.btnContinue).performClick();
            }
            // getNextStartedActivity takes the started intent off the queue, so the later null
            // check proves no second one was queued.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("[A car is assigned, Your car is here, Fasten your seat belt, Thank you]", shown.toString());
        // the company doesn't rate drivers: the map, and nothing after it
        assertEquals(MapAddressPickUp.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Setting isstart again marks a new session; relaunching the map must not show the
        // welcome, which is not reusable and was already confirmed.
        TaxiService.getInstance().setIsstart(true);
        Host.launch(next);
        Host.run(500);
        assertNull(notice());
    }

    @Test
    public void cancellingWaitsForItsNoticeToBeConfirmed() throws Exception {
        MapPendingOrderTest.signedIn("Sea Taxi", 3, "+37310000022");
        MapPendingOrder screen = MapPendingOrderTest.placed();
        int id = screen.getOrder().getIdOrder();
        // Cancelling is tried only once the screen shows that it is searching for a car.
        MapPendingOrderTest.awaitShown(screen, R.string.searching_car);

        // The first press shows the notice, and its Cancel button closes it without cancelling the
        // order.
        Host.click(screen, screen.getString(R.string.cancel_order));
        notice().findViewById(R.id.btnCancel).performClick();
        assertNull(notice());
        Host.click(screen, screen.getString(R.string.cancel_order));
        // The second press shows the notice again, and only a ticked box followed by Continue
        // cancels.
        assertEquals("Cancel the order?", title(notice()));
        ((CheckBox) notice().findViewById(R.id.checkBox)).setChecked(true);
        notice().findViewById(R.id.btnContinue).performClick();

        ServiceHost.await(MapAddressPickUp.class);
        // The server's status name confirms the cancellation went through after the notice was
        // confirmed.
        assertEquals("ORDER_CANCELED", DispatchServer.order(id).get("order_status_name").getAsString());
    }

    @Test
    public void confirmedNoticeThatIsNotReusableShowsAgainOnlyWhenUpdated() {
        Context context = RuntimeEnvironment.getApplication();
        // Two notices for event 12 with the same updated_at: id 1 is not reusable, id 2 is
        // reusable.
        String notices = "{\"event_notifications\":["
                + "{\"id\":1,\"event_id\":12,\"type_id\":1,\"reusable\":false,\"updated_at\":\"2024-03-01 10:00:00\"},"
                + "{\"id\":2,\"event_id\":12,\"type_id\":1,\"reusable\":true,\"updated_at\":\"2024-03-01 10:00:00\"}]}";
        // The company's notices are saved here and put back in finally, so the TaxiService
        // singleton keeps them after this test.
        EventNotifications company = TaxiService.getInstance().getEventNotifications();
        try {
            TaxiService.getInstance().setEventNotifications(new Gson().fromJson(notices, EventNotifications.class));
            // confirmed as the notice chains store it
            for (EventNotification event : TaxiService.getInstance().getES(12, context))
                context.getSharedPreferences("PERSISTANT_STORAGE_NAME", 0).edit()
                        .putBoolean("event_" + event.getId(), event.getReusable())
                        .putLong("event_data" + event.getId(), Utility.getDate(event.getUpdatedAt())).apply();

            // With both notices stored as confirmed, only the reusable one comes back.
            assertEquals(1, TaxiService.getInstance().getES(12, context).size());
            assertTrue(TaxiService.getInstance().getES(12, context).get(0).getReusable());

            // replaceFirst changes only the first updated_at, that of id 1, which then is later
            // than the stored time.
            TaxiService.getInstance().setEventNotifications(new Gson().fromJson(
                    notices.replaceFirst("2024-03-01", "2024-04-01"), EventNotifications.class));
            // The newer update brings the unreusable notice back beside the reusable one.
            assertEquals(2, TaxiService.getInstance().getES(12, context).size());
        } finally {
            TaxiService.getInstance().setEventNotifications(company);
        }
    }
}
