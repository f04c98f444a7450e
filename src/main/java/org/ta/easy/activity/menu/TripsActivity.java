/*
 * Shows one past trip from the History parcel in the launching intent. It fills a
 * RideInfoInstanceView, draws the trip's track on the map fragment through GoogleMapsHistory, and
 * shows a red snackbar when the sender set the error flag. The action button books the same trip
 * again by opening OrderActivity with its roads, tariffs and car type. Both list activities launch
 * this screen using the two keys below.
 */
package org.ta.easy.activity.menu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.GoogleMapsHistory;
import org.ta.easy.view.RideInfoInstanceView;
import org.ta.easy.view.widget.SnackBarMod;

public class TripsActivity extends BaseActivity {
    /**
     * Extra key for the History parcel. Without it the screen fills no ride info, draws no track,
     * and the action button does nothing.
     */
    public static final String BUNDLE_KEY_TRIPS = "history_item";
    /**
     * Boolean extra key. The list activities set it true when they have emptied an over-long
     * track, and then the route error snackbar is shown.
     */
    public static final String BUNDLE_KEY_EXCEPTION = "history_item_exception";

    @Override
    public int setResourceLayout() {
        return R.layout.activity_history;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RideInfoInstanceView ride_info = new RideInfoInstanceView(TripsActivity.this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_TRIPS)) {
            final History history = bundle.getParcelable(BUNDLE_KEY_TRIPS);
            if (bundle.containsKey(BUNDLE_KEY_EXCEPTION) && bundle.getBoolean(BUNDLE_KEY_EXCEPTION)) {
                new SnackBarMod(this)
                        .setDismissible()
                        .setBackground(Color.RED)
                        .setMessage(R.string.route_error)
                        .setDuration(SnackBarMod.Duration.LONG)
                        .build()
                        .show(2000);
            }

            // Both values must be non-null before the view and map are filled. findFragmentById
            // returns null when the layout has no fragment with R.id.map.
            if (history != null && mapFragment != null) {
                ride_info.updateInfo(history);
                new GoogleMapsHistory(
                        TripsActivity.this,
                        mapFragment,
                        history.getTrack(),
                        getCurrentSettings());
            }
        }
        Button btnAction = findViewById(R.id.btnAction);
        set_buttons(btnAction, TaxiService.getInstance().getBrandColor());
        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener re-reads the parcel from the captured final bundle, so it does not
                // depend on whether the map branch above ran.
                if (bundle != null && bundle.containsKey(BUNDLE_KEY_TRIPS)) {
                    final History history = bundle.getParcelable(BUNDLE_KEY_TRIPS);
                    if (history != null) {
                        Intent intent = new Intent(TripsActivity.this.getBaseContext(), OrderActivity.class);
                        // These are TripsListActivity1's keys. Roads and tariffs are wrapped in
                        // new ArrayLists because these Intent methods take an ArrayList, not any
                        // List.
                        intent.putParcelableArrayListExtra(TripsListActivity1.BUNDLE_TRIPS_LIST, new ArrayList<Parcelable>(history.getRoads()));
                        intent.putIntegerArrayListExtra(TripsListActivity1.BUNDLE_TARIFFS_LIST, new ArrayList<Integer>(history.getTariffs()));
                        intent.putExtra(TripsListActivity1.BUNDLE_CAR_TYPE, history.getCarType());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TripsActivity.this.startActivity(intent);
                    }
                }
            }
        });
    }

}
