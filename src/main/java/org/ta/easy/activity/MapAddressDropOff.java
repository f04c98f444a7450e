/*
 * Map screen for picking the drop-off point of the current Order, which sits at road index 1 after
 * the pickup. Its layout is chosen from the configured map type. getInitializeView wires the
 * confirm button to getButtonAction for index 1 and the GPS button to the presenter's position
 * detection. The remaining overrides are callbacks through which the map presenter updates the
 * address title, the hint, the confirm button state and the GPS button visibility.
 */
package org.ta.easy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.iMap;

/**
 * Class which handle activity to drop off
 */
public class MapAddressDropOff extends BaseMapActivity {

    private iMap.Presenter presenterMaps;
    String Map_name;
    private Button mAction;

    private TextView placeMapTitlePoint;
    private TextView mapTitleAddress;
    private ImageView gpsButton;

    @Override
    public int setResourceLayout() {
        // GOOGLE and any unrecognised map type use the default layout; only YANDEX gets its own.
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();
        switch (Map_name) {
            case ("GOOGLE"):
                return R.layout.activity_main_map3;
            case ("YANDEX"):
                return R.layout.activity_main_map3_yandex;
        }
        return R.layout.activity_main_map3;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected int getActivityToolbarMenu() {
        return R.menu.menu_search;
    }

    @Override
    protected int getActivityIndex() {
        // Index 1 is the road position this screen edits; onBackPressed removes entries at this
        // same index.
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is kept for the GPS button and is taken only after super.onCreate has set
        // the activity up.
        presenterMaps = getPresenterMaps();
    }

    @Override
    public void getInitializeView(final Order order) {
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mapTitleAddress = findViewById(R.id.mapTitleAddress);

        mAction = findViewById(R.id.btnAction);

        // The action button is tinted with the current service's brand colour.
        set_buttons(findViewById(R.id.btnAction), TaxiService.getInstance().getBrandColor());

        mAction.setText(R.string.drop_off);
        // The default drop-off label is replaced for particular application package names.
        String packageName = getApplicationContext().getPackageName();
        if (packageName.equals("taxi.recovery_truck_near_me")) {
            mAction.setText("Deliver the car here");
        }
        if (packageName.equals("vaven.taxi")) {
            mAction.setText("Confirmar destino");
        }

        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order captured when the view was initialised is passed along, together with
                // this screen's point index 1.
                getButtonAction(order, 1, false);
            }
        });

        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenterMaps.doDetectPosition();
            }
        });
    }

    //-------------------------------------------------* View Delegate * --------------------------------------------------------------------------------------------.

    @Override
    public void onBackPressed() {
        // On leaving, the drop-off point is removed only when the road has more than the pickup,
        // so the pickup itself is never removed here; its route point goes with it.
        if (Order.getInstance().getRoad().size() > 1)
            Order.getInstance().getRoad().remove(getActivityIndex());
        // Same rule for the route list: with two entries, the one at index 1 is removed and the
        // pickup remains.
        if (Order.getInstance().get_route().size() > 1)
            Order.getInstance().get_route().remove(getActivityIndex());

        super.onBackPressed();
    }


    @Override
    public void setPlaceMapTitlePoint(String addr, AddressPush addres) {
        // Empty text, up to three spaces, or "null" with up to three trailing spaces all show the
        // generic map-point label. For example, "null  " becomes that label, while four spaces are
        // shown unchanged.
        if (addr == null || addr.equals("null") || addr.equals("") || addr.equals(" ") || addr.equals("  ") || addr.equals("   ") || addr.equals("null") ||
                addr.equals("null ") || addr.equals("null  ") || addr.equals("null   "))
            addr = getString(R.string.map_point);

        placeMapTitlePoint.setText(addr);
    }

    @Override
    public void setMapTitleAddress(String text) {
        // Set as a hint, so it shows only while the field holds no text.
        mapTitleAddress.setHint(text);
    }

    @Override
    public void useConfirmButton(boolean enable) {
        // The presenter enables confirmation only when it has a point that can be used.
        mAction.setEnabled(enable);
    }

    @Override
    public void showGpsButton(boolean show) {
        // GONE also frees the button's layout space, unlike INVISIBLE.
        gpsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
