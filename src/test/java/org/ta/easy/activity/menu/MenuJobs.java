package org.ta.easy.activity.menu;

import android.app.Activity;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import org.ta.easy.Host;
import org.ta.easy.R;
import org.ta.easy.activity.MapAddressPickUp;

/**
 * The drawer of the map screen, where the menu jobs start: opened as a rider opens it, an item
 * tapped, and the screen that follows.
 */
final class MenuJobs {

    private MenuJobs() {
    }

    /**
     * Opens the drawer afresh. Robolectric draws no frames, which the drawer slides by, so it is
     * moved at once, and the close that an item's tap started ends here.
     */
    static void openDrawer(MapAddressPickUp map) throws InterruptedException {
        DrawerLayout drawer = map.findViewById(R.id.drawerLayout);
        // Closing without animation first ends any close still under way, so the open that follows
        // always starts from a closed drawer.
        drawer.closeDrawer(Gravity.START, false);
        drawer.openDrawer(Gravity.START, false);
        // Gives queued work half a second to run before the caller reads or taps the drawer.
        Host.run(500);
    }

    /** Taps the drawer's item of the given text; returns the screen of the given class that follows. */
    static <T extends Activity> T open(MapAddressPickUp map, int item, Class<T> screen) throws Exception {
        openDrawer(map);
        Host.click(map, map.getString(item));
        // Class.cast fails at once if the screen that follows is of another class.
        T opened = screen.cast(Host.await(screen));
        Host.run(500);
        return opened;
    }
}
