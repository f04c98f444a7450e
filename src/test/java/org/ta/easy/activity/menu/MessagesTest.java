/*
 * Drives the messages screen under Robolectric. Rows go in through the content resolver, a rider
 * is signed in to reach the map, and the screen is reached either by the drawer item or by an
 * intent carrying one message. Each test then reads the rendered text with Host.screen and checks
 * which message strings appear and in what order.
 */
package org.ta.easy.activity.menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.activity.AuthPhoneActivityTest;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.MessagesTable;

import dispatch.DispatchServer;

/**
 * Messages: those the push side stored in the messages table are listed from the drawer, which
 * offers the item only when there are some; a message handed in the intent is shown alone.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Runs once before either test, since both sign in against DispatchServer.
     */
    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** Stores a message as the app's push side does, through the content provider. */
    private static void received(String title, String text, long time) {
        ContentValues values = new ContentValues();
        values.put(MessagesTable.Columns.ID, 7);
        values.put(MessagesTable.Columns.TITLE, title);
        values.put(MessagesTable.Columns.MESSAGE, text);
        values.put(MessagesTable.Columns.TIME, time);
        values.put(MessagesTable.Columns.TYPE, 1);
        // The row goes through the provider at CONTENT_URI, so the app reads it the same way it
        // reads any stored message.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MessagesTable.CONTENT_URI, values);
    }

    @Test
    public void storedMessagesAreListedFromTheDrawer() throws Exception {
        received("Night rates", "Rides after midnight cost 10% more", 1700000000000L);
        // This time is 100000 ms later than the first, which makes it the newer message; the
        // assertion below expects it listed first.
        received("Welcome", "Thank you for riding with Blue Taxi", 1700000100000L);
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn("Blue Taxi", 1, "+380501200021");

        Activity messages = MenuJobs.open(map, R.string.item_messages, Messages.class);
        String shown = Host.screen(messages);
        // Passes when the newer message's text comes before the older one's in the screen text and
        // the older title is also shown.
        assertTrue(shown, shown.indexOf("Thank you for riding with Blue Taxi") < shown.indexOf("Rides after midnight cost 10% more")
                && shown.contains("Night rates"));
    }

    @Test
    public void theDrawerHidesTheItemWithoutMessagesAndAMessageInTheIntentIsShownAlone() throws Exception {
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn("Blue Taxi", 1, "+380501200022");
        // This check comes before any row is inserted, so the drawer built at sign-in sees an
        // empty messages table.
        assertFalse(((NavigationView) map.findViewById(R.id.navigation)).getMenu().findItem(R.id.item_messages).isVisible());

        received("Night rates", "Rides after midnight cost 10% more", 1700000000000L);
        received("Welcome", "Thank you for riding with Blue Taxi", 1700000100000L);
        Activity messages = Host.launch(new Intent(map, Messages.class)
                .putExtra(Messages.BUNDLE_MESSAGE_KEY, new BaseHelper(map).getMessages(0).get(1)));
        String shown = Host.screen(messages);
        // Only the handed message may show; finding "Welcome" would mean the whole table was
        // listed.
        assertTrue(shown, shown.contains("Night rates") && !shown.contains("Welcome"));
    }
}
