package org.ta.easy.activity.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.activity.AuthPhoneActivityTest;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.utils.base.UserTable;

import dispatch.DispatchServer;

/**
 * Profile and settings from the drawer: the rider's stored name and phone, and a photo picked
 * there saved to the file that the drawer header shows, a later one replacing it there too; on a
 * fresh install the name that the company holds comes back with the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** Picks the photo as the gallery would hand it back, then goes back to the map's drawer; the header's image. */
    private static Drawable picked(MapAddressPickUp map, Activity profile, byte[] photo) throws Exception {
        Host.click(profile, profile.getString(R.string.profile_photo_change));
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The URI ends with the photo's length, so each pick gets its own: 3 bytes give
        // .../media/3, and 4 bytes give .../media/4.
        Uri uri = Uri.parse("content://media/external/images/media/" + photo.length);
        // The stream must be registered before the result is handed back, since the screen reads
        // the photo from this URI.
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The bytes must land unchanged in files/taxiadmin, the file the drawer header shows.
        assertArrayEquals(photo, Files.readAllBytes(new File(profile.getFilesDir(), "taxiadmin").toPath()));
        // The header is read after the drawer is reopened, so it shows the newly saved file.
        MenuJobs.openDrawer(map);
        return ((ImageView) map.findViewById(R.id.profile_image)).getDrawable();
    }

    @Test
    public void nameAndPhoneAreShownAndAPickedPhotoShowsInTheDrawer() throws Exception {
        MapAddressPickUp map = AuthPhoneActivityTest.mapAfterSignIn("Blue Taxi", 1, "+380501200031");
        Activity profile = MenuJobs.open(map, R.string.item_settings, ProfileSettings.class);
        String shown = Host.screen(profile);
        assertTrue(shown, shown.contains("Olena") && shown.contains("+380501200031"));

        // Taken before any pick, so the checks below see a new drawable after each pick.
        // assertNotSame compares objects, not pixels.
        Drawable none = ((ImageView) map.findViewById(R.id.profile_image)).getDrawable();
        Drawable first = picked(map, profile, new byte[]{1, 2, 3});
        Drawable second = picked(map, profile, new byte[]{4, 5, 6, 7});
        assertNotSame(none, first);
        assertNotSame(first, second);

        // A fresh install: no stored rider, preferences or pending screens (the photo picks); the
        // company asks no profile again.
        shadowOf(map.getApplication()).clearNextStartedActivities();
        // A null selection removes every stored rider.
        map.getContentResolver().delete(UserTable.CONTENT_URI, null, null);
        // commit, not apply, so the preferences are empty before the sign-in below reads them.
        map.getPreferences().edit().clear().commit();
        map = AuthPhoneActivityTest.mapAfterSignIn("Blue Taxi", 1, "+380501200031");
        // With nothing stored locally, the name can only have come from the company with the
        // sign-in.
        assertEquals("Olena", ((TextView) map.findViewById(R.id.header_name)).getText().toString());
        shown = Host.screen(MenuJobs.open(map, R.string.item_settings, ProfileSettings.class));
        assertTrue(shown, shown.contains("Olena"));
    }
}
