/*
 * Shows the list of taxi services, lets the user narrow it with country and city spinners, and
 * signs the user in to the chosen service. Services arrive from a server request or the local
 * cache in doFillServices, which keeps the full set in savelist and the shown set in list. The
 * spinner listeners rebuild list from savelist on every selection. Choosing a service runs
 * Authorization; its callbacks store the service config in the "settingService" preferences and
 * open the map, pending order, profile, payment or phone sign-in screen.
 */
package org.ta.easy.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ta.easy.R;
import org.ta.easy.activity.AuthPhoneActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.MapPendingOrder;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.activity.ProfileEdit;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.Authorization;
import org.ta.easy.queries.api.TaxiServices;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;

public class PresenterTaxiServiceListImp extends ContextWrapper implements iTaxi.Presenter {

    /**
     * Request code that comes back with the permission result to the activity passed to the
     * constructor.
     */
    private final static int PERMISSION_REQUEST = 1717;
    /**
     * Services currently shown; each filter step refills it from savelist before narrowing it.
     */
    private final List<TaxiService> list = new ArrayList<>();
    /**
     * Full set from the last doFillServices call, so the filters can always start again from
     * everything.
     */
    private final List<TaxiService> savelist = new ArrayList<>();
    /**
     * Spinner data for countries; the last entry is always the hint string, and picking it means
     * no country filter.
     */
    private final List<String> country = new ArrayList<>();
    /**
     * Spinner data for cities, with the same rule that the last entry is the hint, meaning no city
     * filter.
     */
    private final List<String> city = new ArrayList<>();
    private final String[] mPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private final iTaxi.ActivityView mActivityView;
    /**
     * Kept as a field because refreshByFilterCountry rewrites the city list and must notify this
     * adapter.
     */
    private ArrayAdapter<String> adapterCity;
    /**
     * Index of the selected country; 0 until the country spinner reports a selection, and the last
     * index stands for the hint.
     */
    private int countryPosition;

    /**
     * The activity becomes the base context, so getBaseContext, preferences and startActivity all
     * go through it, and the casts to Activity below hold.
     */
    public PresenterTaxiServiceListImp(ActivityTaxiServiceList activity) {
        super(activity);
        mActivityView = activity;
    }

    /**
     * Appends distinct cities and countries from list to the existing entries, so callers clear
     * city and country first when they want a fresh set.
     */
    private void updateCityAndCountryAdapter() {
        for (TaxiService taxiService : list) {
            if (!checkExisting(taxiService.getCity(), city)) {
                city.add(taxiService.getCity());
            }
            if (!checkExisting(taxiService.getCountry(), country)) {
                country.add(taxiService.getCountry());
            }
        }
        // Sorting comes before the hints are added so each hint stays last, where the listeners
        // look for it.
        Collections.sort(city);
        Collections.sort(country);
        country.add(getString(R.string.hint_c_country));
        city.add(getString(R.string.hint_c_city));
    }

    /**
     * Case-insensitive linear search, so "Kyiv" and "kyiv" count as one city.
     */
    private boolean checkExisting(String check, List<String> list) {
        for (String item : list) {
            if (check.toLowerCase().equals(item.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The adapter wraps the city list itself, so later edits to that list show up after
     * notifyDataSetChanged.
     */
    private void initSpinnerCity() {
        adapterCity = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_item, city);
        adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mActivityView.setSpinnerCity(adapterCity, city.size());
        mActivityView.getSpinnerCity().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Ignores positions that do not fit the current city list.
                if (position < 0 || position >= city.size()) return;
                // Resets list to the chosen country's services and rebuilds the city list before
                // the city filter runs.
                selectCountry();
                // The hint entry leaves the country-level result as it is.
                if (city.size() - 1 == position) return;
                final List<TaxiService> unfiltered = new ArrayList<>(list);
                list.clear();
                for (TaxiService service : unfiltered) {
                    if (service.getCity().toLowerCase().equals(city.get(position).toLowerCase())) {
                        list.add(service);
                    }
                }
                mActivityView.doRefreshListServices(list);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // spinner box is closed
            }
        });
        adapterCity.notifyDataSetChanged();
    }

    /**
     * Country selection only records the index and hands the work to selectCountry.
     */
    private void initSpinnerCountryAdapter() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_item, country);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mActivityView.setSpinnerCountry(adapter, country.size());
        mActivityView.getSpinnerCountry().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                countryPosition = pos;
                selectCountry();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // spinner box is closed
            }

        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Restores the full set, then either shows it all when the hint is chosen or narrows it to the
     * selected country.
     */
    private void selectCountry() {
        list.clear();
        list.addAll(savelist);
        if (countryPosition == country.size() - 1) {
            list.clear();
            list.addAll(savelist);
            mActivityView.doRefreshListServices(list);
        } else if (countryPosition >= 0 && countryPosition < country.size()) {
            refreshByFilterCountry(country.get(countryPosition));
        }


    }

    /**
     * Rebuilds the city choices from the services in the given country and shows only those
     * services; matching ignores case on both sides.
     */
    private void refreshByFilterCountry(String selectCountry) {
        city.clear();
        for (TaxiService service : list) {
            if (service.getCountry().toLowerCase().equals(selectCountry.toLowerCase())) {
                city.add(service.getCity());
            }
        }
        // The hint goes in before de-duplication so it stays last, since LinkedHashSet keeps first
        // occurrence order.
        city.add(getString(R.string.hint_c_city));

        // Removes repeated names, for example Kyiv, Kyiv, hint becomes Kyiv, hint; unlike
        // checkExisting, this is case-sensitive.
        final Set<String> uniqueCities = new LinkedHashSet<>(city);
        city.clear();
        city.addAll(uniqueCities);
        adapterCity.notifyDataSetChanged();

        // Example: with A and B in Ukraine and C in Poland, selecting "ukraine" leaves list as A
        // and B.
        final List<TaxiService> unfiltered = new ArrayList<>(list);
        list.clear();
        for (TaxiService service : unfiltered) {
            if (service.getCountry().toLowerCase().equals(selectCountry.toLowerCase())) {
                list.add(service);
            }
        }
        mActivityView.doRefreshListServices(list);
    }

    /**
     * The order matters: the lists are built first, and the city spinner creates adapterCity,
     * which the country path later notifies.
     */
    private void updateFilterSpinners() {
        updateCityAndCountryAdapter();
        initSpinnerCountryAdapter();
        initSpinnerCity();
    }

    @Override
    public void doFillServicesFromServer(LatLng latLng) {
        // Builds the spinners from whatever lists exist now, before any services arrive.
        updateFilterSpinners();
        // One request gives three outcomes: fresh services from the server, an error, or a cache
        // read.
        new TaxiServices(latLng, new TaxiServices.OnTaxiServiceTaskListener() {
                    @Override
                    public void onSuccess(List<TaxiService> list) {
                        doFillServices(list);
                    }

                    @Override
                    public void onError(ServerFails e) {
                        // Reports the failure through ServerFails and then closes the progress
                        // dialog.
                        e.getWhichOne(getBaseContext());
                        mActivityView.doStopProgressDialog();
                    }

                    @Override
                    public void onCacheRead() {
                        // Services come from the local database; an empty cache leaves the screen
                        // as it is.
                        final BaseHelper baseHelper = new BaseHelper(getApplicationContext());
                        final List<TaxiService> list = baseHelper.getCompanies();
                        if (!list.isEmpty()) {
                            doFillServices(list);
                        }
                    }
                }
        );
    }

    /**
     * Replaces both the full and the shown set with the new services, refreshes the list and
     * closes the progress dialog.
     */
    @Override
    public void doFillServices(List<TaxiService> list) {
        savelist.clear();
        savelist.addAll(list);
        this.list.clear();
        this.list.addAll(list);
        mActivityView.doRefreshListServices(list);
        mActivityView.doStopProgressDialog();
        // The lists are cleared because updateCityAndCountryAdapter only appends.
        city.clear();
        country.clear();
        updateFilterSpinners();
        // Stores whether more than one service is available, so a single service gives false.
        getSharedPreferences("settingService", Context.MODE_PRIVATE).edit().putBoolean("services", list.size() > 1).apply();
    }

    /**
     * Makes the chosen service current, picks its customer and then authorises against that
     * service.
     */
    @Override
    public void doChooseServiceFromList(final TaxiService taxi) {
        TaxiService.getInstance().changeTaxi(taxi);
        final SharedPreferences sharedPref = getSharedPreferences("settingService", Context.MODE_PRIVATE);
        final BaseHelper baseHelper = new BaseHelper(getApplicationContext());
        final Customer customer;
        final Customer storedCustomer = baseHelper.getCustomer(taxi.getId());
        // Without a stored customer for this service id, one is built from the saved preferences.
        if (!storedCustomer.isCustomerKnown())
            customer = baseHelper.addExistUser(sharedPref); //берем с настроек
        else customer = storedCustomer;
        Customer.getInstance().changeClient(customer);
        // The messaging token stored under "messages" may be null when none was saved.
        final String fcmID = sharedPref.getString("messages", null);
        new Authorization(getApplicationContext(), fcmID, new Authorization.OnAuthorizeTaskListener() {
            @Override
            public void onSuccess(Order order, boolean is_active_order) {
                mActivityView.doStopProgressDialog();
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());
                // With no active order the address picker opens; otherwise the pending order
                // screen opens with that order.
                if (!is_active_order) {
                    mapsLoad();
                } else {
                    waitOrderLoad(order);
                }
            }

            @Override
            public void onProfileEmpty(Requirements requirements, Customer customer) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());
                final Intent intent = new Intent(getBaseContext(), ProfileEdit.class);
                intent.putExtra("USER_PROFILE_FIELDS", requirements);
                intent.putExtra("USER_PROFILE_DATA", customer);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onServiceTariffs(TaxiServiceTariffs taxiServiceTariffs) {
                // Tariffs are kept both in the TaxiService singleton and in the local database.
                TaxiService.getInstance().setTariffsList(taxiServiceTariffs);
                new BaseHelper(getApplicationContext()).addSettings(taxiServiceTariffs.getContentValues());
            }

            @Override
            public void onTopOrders(List<AddressPush> top, List<AddressPush> top_to) {
                TaxiService.getInstance().setTopOrders(top);
                TaxiService.getInstance().setTopOrdersTo(top_to);
            }

            @Override
            public void onServiceSettings(LatLng CENTER_CITY, TaxiServiceSettings taxiServiceSettings, double distance_within_the_city,
                                          String currency, boolean cashless_payment) {
                // A null city centre keeps the position set before.
                if (CENTER_CITY != null) {
                    TaxiService.getInstance().setLatLng(CENTER_CITY);
                }
                TaxiService.getInstance().setCurrency(currency);
                TaxiService.getInstance().setCashless(cashless_payment);
                // Values strictly between 0.5 and 1.01 select kilometres, anything else miles; for
                // example 1.0 gives km, while 0.5 and 1.609 give miles.
                TaxiService.getInstance().setMeasure(distance_within_the_city > 0.5 && distance_within_the_city < 1.01 ? R.string.measure_km : R.string.measure_mile);
                TaxiService.getInstance().setSettings(taxiServiceSettings, (Activity) mActivityView);
            }

            @Override
            public void onServiceInfo(TaxiServiceInfo taxiServiceInfo) {
                new BaseHelper(getApplicationContext()).addSettings(taxiServiceInfo.getContentValues());
            }

            @Override
            public void onUnRated(int order_id) {
            }

            @Override
            public void onUnPaid(Order order) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());
                openPaymentActivity(order);
            }

            @Override
            public void onError(ServerFails fail) {
                fail.getWhichOne(getBaseContext());
                mActivityView.doStopProgressDialog();
            }

            @Override
            public void onNotAuthorized(String error_message, String info) {
                // A null or empty message opens sign-in without an error text.
                if (error_message == null || error_message.isEmpty()) {
                    registrationLoad(null);
                } else {
                    registrationLoad(error_message);
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Writes to the same "settingService" file used above; apply saves in the background, so the
     * calling screen switch does not wait for disk.
     */
    private void saveTaxiServicesConfigToPreferences(TaxiService taxiService) {
        final SharedPreferences sharedPref = getSharedPreferences("settingService", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // Resets the infoShow flag each time a service config is saved.
        editor.putBoolean("infoShow", false);
        editor.putInt("id", taxiService.getId());
        editor.putString("protocol", taxiService.getProtocol());
        editor.putString("ip", taxiService.getIp());
        editor.putString("phoneFormat", taxiService.getPhoneFormat());
        editor.putString("info_user", taxiService.getForm().getStr());
        editor.apply();
    }

    /**
     * Each of these screen launches uses FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of the
     * target on the back stack comes to the top and the screens above it are closed.
     */
    private void mapsLoad() {
        Intent intent = new Intent(getBaseContext(), MapAddressPickUp.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void waitOrderLoad(final Order order) {
        Intent intent = new Intent(getBaseContext(), MapPendingOrder.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("THIS_IS_WHOLE_ORDER", order);
        startActivity(intent);
    }

    /**
     * The current TaxiService travels as an extra, and an error text is attached only when it is
     * non-empty.
     */
    private void registrationLoad(String error_message) {
        Intent intent = new Intent(getBaseContext(), AuthPhoneActivity.class);
        intent.putExtra("NUMBER_PARAMS", TaxiService.getInstance());
        if (error_message != null && !error_message.isEmpty()) {
            intent.putExtra("ERROR_PHONE", error_message);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The unpaid order travels as an extra to the payment screen.
     */
    private void openPaymentActivity(Order order) {
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ORDER_UNPAID", order);
        startActivity(intent);
    }

    /**
     * Requests fine and coarse location together; the cast works only because the constructor
     * received an activity.
     */
    private void checkLocationPermission() {
        ActivityCompat.requestPermissions((Activity) getBaseContext(),
                mPermissions,
                PERMISSION_REQUEST
        );
    }
}
