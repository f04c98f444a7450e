/*
 * Startup screen that checks connectivity, restores the stored company and customer, asks for
 * location permission, then fetches the taxi services and decides where to go next. When the
 * internet is reachable (or after the network screen returns with request 111), loadSettings runs
 * first, so mServiceId and mServiceIp hold the stored choice before completeLoad compares them
 * with the fetched list. The permission listener calls completeLoad whether permission is granted
 * or denied. On grant, a last-known-location lookup also starts and fills mClientCurrentPosition
 * asynchronously, so the service request uses whatever position is held at that moment, null if
 * none has arrived yet.
 */
package org.ta.easy.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.yandex.mapkit.MapKitFactory;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.TaxiServices;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.CheckNetwork;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.widget.SnackBarMod;

public class Loader extends BaseAuthorizationActivity {

    /**
     * detectPosition reads these by index 0 and 1 and proceeds when either one is granted.
     */
    private final String[] mPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    // Флаг поиска компании
    private int mServiceId = 0;
    // Whether loaded services should be written to the cache
    boolean saveCache = true;
    // Ip сервиса
    private String mServiceIp;
    // Текущие координаты
    private LatLng mClientCurrentPosition = null;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_preloader;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void baseRegistrationLoad() {
        // Opens phone authorization with the current TaxiService singleton attached; the flags
        // clear any activities above it in the task.
        Intent intent = new Intent(this, AuthPhoneActivity.class);

        intent.putExtra("NUMBER_PARAMS", TaxiService.getInstance());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void baseAuthorized() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The brand label is shown by default, then hidden or relabelled for particular
        // application package names.
        findViewById(R.id.brand_name).setVisibility(View.VISIBLE);

        String packageName = getApplicationContext().getPackageName();
        if (packageName.equals("taxi.tranzitmk"))
            findViewById(R.id.brand_name).setVisibility(View.INVISIBLE);
        if (packageName.equals("vaven.taxi")) {
            ((TextView) findViewById(R.id.brand_name)).setText("Remises");
        }
        ((TextView) findViewById(R.id.build)).setText(String.format("ver %s", "2.53.0082"));
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // The check reports twice. No network at all opens NetControl for result 111. Internet
        // reachable continues loading; no internet only shows a red dismissible snackbar and
        // loading stops.
        new CheckNetwork(this).isNetworkAvailable(false, new CheckNetwork.OnCheckNetwork() {
            @Override
            public void onNetwork(boolean success) {
                if (!success)
                    startActivityForResult(new Intent(getBaseContext(), NetControl.class), 111);
            }

            @Override
            public void onInternet(boolean success) {
                if (success) {
                    // Must run before the permission check, because either permission outcome
                    // leads straight to completeLoad, which relies on the stored id and ip.
                    loadSettings();

                    getQueryPermission(mPermissions).getCheckPermission(Loader.this, getListener());
                } else
                    new SnackBarMod(Loader.this).setDismissible()
                            .setBackground(Color.RED)
                            .setMessage(R.string.no_internet_connection)
                            .setDuration(5000)
                            .build()
                            .show(500);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT OK
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 111 is the request code used when NetControl was started from onCreate.
                case 111:
                    Bundle b = data.getExtras();

                    // A true cancel flag from NetControl finishes every activity in the task and
                    // ends the process. Otherwise this repeats the same settings-then-permission
                    // sequence as onInternet.
                    if (b != null && b.containsKey("InternetControlActivityCancel")
                            && b.getBoolean("InternetControlActivityCancel")) {
                        ActivityCompat.finishAffinity(this);
                        System.exit(0);
                    } else {
                        loadSettings();
                        getQueryPermission(mPermissions).getCheckPermission(this, getListener());
                    }
                    break;
            }
        }
    }

    //-------------------------------------------- LOAD -----------------------------------------------------------------------------------------.

    private void completeLoad() {
        new org.ta.easy.queries.api.TaxiServices(mClientCurrentPosition, new TaxiServices.OnTaxiServiceTaskListener() {
            @Override
            public void onSuccess(final List<TaxiService> services) {
                // Services are written to the local database on a background thread, one
                // BaseHelper per service. This is skipped when the list itself came from that
                // cache.
                if (saveCache) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (TaxiService service : services)
                                new BaseHelper(getApplicationContext()).addCompany(service.getContentValues());
                        }
                    }).start();
                }

                SharedPreferences.Editor e = getPreferences().edit();
                // Example: three services store true; one service stores false and also stores
                // that service's phone format.
                e.putBoolean("services", (services.size() > 1));
                // Format
                if (services.size() == 1)
                    e.putString("phoneFormat", services.get(0).getPhoneFormat());
                // A company was chosen earlier
                if (mServiceId > 0) {
                    // A match needs both the id and the ip to equal the stored values. For
                    // example, stored id 5 with ip "a" does not match a service with id 5 and ip
                    // "b".
                    int index = -1;

                    for (int i = 0; i < services.size(); i++) {
                        TaxiService service = services.get(i);
                        if ((service.getId() == mServiceId) && service.getIp().equals(mServiceIp)) {
                            e.putString("protocol", service.getProtocol());
                            e.putString("ip", service.getIp());

                            index = i;
                            break;
                        }
                    }
                    // commit writes synchronously, so the chosen protocol and ip are stored before
                    // the service is switched and authorization starts.
                    e.commit();

                    if (index >= 0) {
                        TaxiService.getInstance().changeTaxi(services.get(index));

                        Authorization();
                        // Yandex key
                        if (TaxiService.getInstance().getSettings().getMapType().name().equals("YANDEX") && TaxiService.getInstance().getYandex_key() != null) {
                            MapKitFactory.setApiKey(TaxiService.getInstance().getYandex_key());
                            MapKitFactory.initialize(Loader.this);
                        }
                        return;
                    }
                    else {
                        // The stored company is not in the fetched list, so the list screen opens,
                        // even if only one service came back, with the services and the current
                        // position.
                        Intent intent = new Intent(Loader.this, ActivityTaxiServiceList.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("initialize_toolbar_back_arrow", false);
                        intent.putExtra("GoogleMapLatLngCoordinates", mClientCurrentPosition);
                        intent.putParcelableArrayListExtra("use_currently_loaded_service_list", (ArrayList<? extends Parcelable>) services);
                        startActivity(intent);
                    }
                } else {
                    e.commit();

                    // With no stored choice, a single service is selected automatically and more
                    // than one opens the list. An empty list does nothing beyond committing the
                    // preferences.
                    if (services.size() == 1) {
                        TaxiService.getInstance().changeTaxi(services.get(0));

                        Authorization();
                    } else if (services.size() > 1) {
                        Intent intent = new Intent(Loader.this, ActivityTaxiServiceList.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("initialize_toolbar_back_arrow", false);
                        intent.putExtra("GoogleMapLatLngCoordinates", mClientCurrentPosition);
                        intent.putParcelableArrayListExtra("use_currently_loaded_service_list", (ArrayList<? extends Parcelable>) services);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onError(ServerFails fail) {
                // Loading stops here; no retry and no navigation follow the error toast.
                Toasty.error(getBaseContext(), R.string.plz_go_admin, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCacheRead() {
                // Only a non-empty cache is replayed through onSuccess. saveCache stays false
                // afterwards, so any later onSuccess in this activity also skips writing.
                List<TaxiService> services = new BaseHelper(getApplicationContext()).getCompanies();

                if (!services.isEmpty()) {
                    saveCache = false;

                    onSuccess(services);
                }
            }
        });
    }

    //------------------------------------------------------< Utils >--------------------------------------------------------------------.

    private void detectPosition() {
        // Returns unless at least one of fine or coarse location is granted.
        if (ActivityCompat.checkSelfPermission(this, mPermissions[0]) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, mPermissions[1]) != PackageManager.PERMISSION_GRANTED)
            return;
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);

        // getLastLocation can deliver null when no fix is known; the position is then left as it
        // was. Passing the activity ties the listener to its lifecycle.
        locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    mClientCurrentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        });
    }


    /**
     * Both outcomes end in completeLoad; only a grant also attempts to read the position.
     */
    private PermissionApplication.OnPermissionListener getListener() {
        return new PermissionApplication.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                detectPosition();

                completeLoad();
            }

            @Override
            public void onPermissionDenied(String[] permissions) {
                completeLoad();
            }
        };
    }

    //--------------------------------------< BASE FUNCTION >--------------------------------------------------------------------------------------------------

    private void loadSettings() {
        // The stored id defaults to 0, which completeLoad treats as no earlier choice, and the ip
        // defaults to an empty string. The company and customer for that id are loaded into their
        // singletons.
        BaseHelper h = new BaseHelper(getApplicationContext());
        SharedPreferences p = getPreferences();
        mServiceId = p.getInt("id", 0);
        mServiceIp = p.getString("ip", "");
        // Companies
        TaxiService service = h.getCompanies(mServiceId);
        TaxiService.getInstance().changeTaxi(service);

        Customer client = h.getCustomer(mServiceId);
        // Проверяем, перенеслись ли данные юзера
        if (!client.isCustomerKnown())
            client = h.addExistUser(p);

        Customer.getInstance().changeClient(client);
    }
}
