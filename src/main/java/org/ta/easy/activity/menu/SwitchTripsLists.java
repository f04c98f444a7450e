package org.ta.easy.activity.menu;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.ta.easy.instances.TaxiService;

/**
 * Drawer entry of the trip history. It shows nothing itself: it opens the history screen that
 * suits the company and finishes, so back returns to the map. A company that lets riders rate
 * their drivers gets the tabbed list with the drivers page (TripsListActivity2), any other the
 * plain trip list (TripsListActivity1).
 */
public class SwitchTripsLists extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The choice is made from the current company's settings every time the entry opens;
        // nothing is remembered between visits.
        if (TaxiService.getInstance().getSettings().isUseDriverRate())
            startActivity(new Intent(this, TripsListActivity2.class));
        else
            startActivity(new Intent(this, TripsListActivity1.class));
        // Finishing right away keeps this screen off the back stack.
        finish();
    }
}
