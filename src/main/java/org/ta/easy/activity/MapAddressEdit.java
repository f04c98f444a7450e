package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.gson.Gson;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.iMap;

/**
 * Chooses one road point of the order on the map: the point at the "index" extra (0 the
 * pick-up, 1 the destination). Its button writes the address under the pin into
 * Order.getInstance() at that index and returns the whole order as Gson JSON under
 * "MapsActivityEditableResult" (the caller asks with request 888).
 */
public class MapAddressEdit extends BaseMapActivity {

    private iMap.Presenter presenterMaps;
    private TextView placeMapTitlePoint;
    private TextView mapTitleAddress;
    private Button mAction;
    private ImageView gpsButton;

    @Override
    public int setResourceLayout() {
        // Yandex maps need their own layout; every other map type uses the default one.
        if (TaxiService.getInstance().getSettings().getMapType().name().equals("YANDEX")) {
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
        // With no "index" extra the pick-up point, 0, is edited.
        return getIntent().getIntExtra("index", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenterMaps = getPresenterMaps();
    }

    @Override
    protected void getInitializeView(Order order) {
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        mAction = findViewById(R.id.btnAction);
        set_buttons(mAction, TaxiService.getInstance().getBrandColor());
        mAction.setText(R.string.ready);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read from the intent on every tap, so it always matches the one
                // getActivityIndex() gives the base class.
                getButtonAction(Order.getInstance(), getActivityIndex(), true);
            }
        });

        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenterMaps.doDetectPosition();
            }
        });

        AppCompatImageView pin = findViewById(R.id.location);
        pin.setImageBitmap(MapAddressPickUp.bitmapDescriptorFromVector_color(this,
                R.drawable.ic_mdi_location_on, TaxiService.getInstance().getBrandColor2()));
    }

    /**
     * A new-theme search from this screen has already written the found address into the road
     * point (AutoCompleteAddress.setActionDone, for getAutoC_roads(), which the search item set
     * to this index), so the edit is done and the order goes back to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a new-theme found-address reply ends the screen. Any other result leaves it open
        // for the pin.
        if (requestCode == AutoCompleteAddress.REQUEST_CODE_OK && resultCode == RESULT_OK && data != null
                && data.hasExtra(AutoCompleteAddress.BUNDLE_RESULT) && TaxiService.getInstance().is_New_theme()) {
            // The whole shared order goes back, not only the edited point.
            setResult(RESULT_OK, new Intent().putExtra(BUNDLE_EDIT_RESULT, new Gson().toJson(Order.getInstance())));
            finish();
        }
    }

    @Override
    public void setMapTitleAddress(String address) {
        // Set as the hint, which shows only while the field holds no text.
        mapTitleAddress.setHint(address);
    }

    /**
     * A missing or blank title, or the text "null", shows the generic map point label.
     */
    @Override
    public void setPlaceMapTitlePoint(String address, AddressPush startAddress) {
        if (address == null || address.trim().isEmpty() || address.trim().equals("null")) {
            address = getString(R.string.map_point);
        }
        placeMapTitlePoint.setText(address);
    }

    @Override
    public void useConfirmButton(boolean enable) {
        mAction.setEnabled(enable);
    }

    @Override
    public void showGpsButton(boolean show) {
        gpsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
