/*
 * Shows the list of taxi services and lets the user pick one. Loading and selection are handed to
 * an iTaxi.Presenter, which calls back through the ActivityView methods to fill the list and the
 * country and city spinners and to control the progress dialog. The starting list comes from a
 * passed map position, else from a non-empty preloaded list, else from an unfiltered server query.
 * A switch in the options menu toggles the country/city filter panel and reloads from the server.
 * A progress dialog covers each load and service switch and is dismissed on pause.
 */
package org.ta.easy.activity.menu;

import android.app.ProgressDialog;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.presenter.PresenterTaxiServiceListImp;
import org.ta.easy.presenter.iTaxi;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.RecyclerTaxiServiceListAdapter;
import org.ta.easy.view.widget.CustomSwitch;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class ActivityTaxiServiceList extends BaseActivity implements iTaxi.ActivityView {
    /**
     * Key to pass an already loaded service list
     */
    public static final String PRELOAD_SERVICES_KEY = "use_currently_loaded_service_list";

    private RecyclerTaxiServiceListAdapter mAdapter;
    private iTaxi.Presenter mPresenter;
    private ProgressDialog mProgressDialog;
    private Spinner cCountry;
    private Spinner cCity;
    /**
     * Stays null unless the launching intent carries "GoogleMapLatLngCoordinates"; it is reused
     * whenever the filter switch is turned off.
     */
    private LatLng mCurrentPosition = null;

    /**
     * Initialize toolbar Up Navigation arrow at this activity according to ActivityServiceList launcher.
     *
     * @return does this activity initialize toolbar Up Action Bar
     */
    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        // Defaults to true when the launcher did not put the "initialize_toolbar_back_arrow"
        // extra.
        return getIntent().getBooleanExtra("initialize_toolbar_back_arrow", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new PresenterTaxiServiceListImp(this);
        cCountry = findViewById(R.id.c_country);
        cCity = findViewById(R.id.c_city);

        // The dialog opens here, and initRefresh creates mAdapter before any presenter call below,
        // because doRefreshListServices writes into mAdapter.
        initPdLoad();
        initRefresh();
        // Starts empty, so a bundle without the key leads to the server branch.
        // getParcelableArrayList can return null, which the check below also treats as no list.
        List<TaxiService> currentlyLoadedServices = new ArrayList<TaxiService>();

        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            if (mBundle.containsKey("GoogleMapLatLngCoordinates"))
                mCurrentPosition = mBundle.getParcelable("GoogleMapLatLngCoordinates");

            if (mBundle.containsKey(PRELOAD_SERVICES_KEY))
                currentlyLoadedServices = mBundle.getParcelableArrayList(PRELOAD_SERVICES_KEY);
        }

        // The filter panel starts visible only when GPS is enabled and no position was passed. For
        // example, GPS on with no coordinates gives VISIBLE, while passed coordinates hide it
        // here.
        boolean isCountrySpinnerVisible = doCheckLocationManager() && (mCurrentPosition == null);
        findViewById(R.id.cfilter).setVisibility(isCountrySpinnerVisible ? View.VISIBLE : View.GONE);

        // A passed position loads services from the server for that point. Otherwise a non-empty
        // preloaded list is shown without a request. Otherwise the server is queried with null and
        // the panel is forced visible so a country and city can be chosen.
        if (mCurrentPosition != null)
            mPresenter.doFillServicesFromServer(mCurrentPosition);
        else if ((currentlyLoadedServices != null) && (!currentlyLoadedServices.isEmpty()))
            mPresenter.doFillServices(currentlyLoadedServices);
        else  {
            findViewById(R.id.cfilter).setVisibility(View.VISIBLE);
            mPresenter.doFillServicesFromServer(null);
        }
    }

    /**
     * Returns true only when a LocationManager exists and its GPS provider is enabled;
     * network-only location counts as off.
     */
    public boolean doCheckLocationManager() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        //GPS location
        return ((locationManager != null) && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filter_services, menu);
        CustomSwitch customSwitch =
                (CustomSwitch) menu.findItem(R.id.action_filter).getActionView();
        // The switch starts in the state that matches the panel's current visibility, so it
        // reflects the choice made in onCreate.
        customSwitch.setSwitcherState((findViewById(R.id.cfilter).getVisibility() == View.VISIBLE) ? CustomSwitch.State.ON : CustomSwitch.State.OFF);
        customSwitch.setSwitcherStateListener(new CustomSwitch.OnCheckedListener() {
            @Override
            public void onChecked(CompoundButton buttonView, CustomSwitch.State mState) {
                // Each toggle shows the dialog and reloads. ON queries with null; OFF queries with
                // mCurrentPosition, which is itself null when no coordinates were passed.
                doStartProgressDialog(R.string.update_taxi_services);
                switch (mState) {
                    case ON:
                        findViewById(R.id.cfilter).setVisibility(View.VISIBLE);
                        mPresenter.doFillServicesFromServer(null /** We need to fill service list and refresh Country spiner*/);
                        break;
                    case OFF:
                        findViewById(R.id.cfilter).setVisibility(View.GONE);
                        mPresenter.doFillServicesFromServer(mCurrentPosition /** We need to fill service list from server again*/);
                        break;
                }
            }
        });
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes a dialog left open by a pending load or switch, so it does not stay up once the
        // activity is paused.
        doStopProgressDialog();
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_services_list;
    }

    private void initPdLoad() {
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        // Tapping outside cannot close the dialog, so it stays until doStopProgressDialog runs.
        mProgressDialog.setCanceledOnTouchOutside(false);
        doStartProgressDialog(R.string.update_taxi_services);
    }

    private void initRefresh() {
        StatefulRecyclerView customRecyclerView =
                findViewById(R.id.taxi_service_list);
        View emptyView = findViewById(R.id.empty_view);
        customRecyclerView.setEmptyView(emptyView);
        mAdapter = new RecyclerTaxiServiceListAdapter(this, TaxiService.getInstance());
        mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A row tap shows the switching message and hands the adapter item at that
                // position to the presenter.
                doStartProgressDialog(R.string.switching_taxi_serivces);
                mPresenter.doChooseServiceFromList(mAdapter.getItem(position));
            }
        });

        customRecyclerView.setLayoutManager(mAdapter.getLayoutManager());
        customRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void doRefreshListServices(List<TaxiService> mServiceList) {
        mAdapter.putServices(mServiceList);
    }

    @Override
    public void doStopProgressDialog() {
        // Together with the check in doStartProgressDialog, this makes both calls no-ops when the
        // dialog is already in the wanted state. A second start therefore keeps the first message.
        if ((mProgressDialog != null) && (mProgressDialog.isShowing()))
            mProgressDialog.dismiss();
    }

    @Override
    public void doStartProgressDialog(int msg) {
        if ((mProgressDialog != null) && (!mProgressDialog.isShowing())) {
            mProgressDialog.setMessage(getString(msg));
            mProgressDialog.show();
        }
    }

    @Override
    public Spinner getSpinnerCountry() {
        return cCountry;
    }

    @Override
    public Spinner getSpinnerCity() {
        return cCity;
    }

    @Override
    public void setSpinnerCountry(ArrayAdapter dataAdapter, int mIdx) {
        // The presenter supplies both the adapter and the index to preselect.
        cCountry.setAdapter(dataAdapter);
        cCountry.setPrompt(getString(R.string.c_country));
        cCountry.setSelection(mIdx);
    }

    @Override
    public void setSpinnerCity(ArrayAdapter dataAdapter, int mIdx) {
        cCity.setAdapter(dataAdapter);
        cCity.setPrompt(getString(R.string.c_city));
        cCity.setSelection(mIdx);
    }
}
