/*
 * Lets the user choose a taxi pickup point on a Google or Yandex map and then pass the order on to
 * OrderActivity. Map movement brings an address into setPlaceMapTitlePoint, which writes it into
 * slot 0 of the shared Order singleton's route and road lists. Destinations come from autocomplete
 * results, saved home and work favorites, or the two recent-address buttons; each fills slot 1 and
 * starts OrderActivity with the order serialized as JSON. Housing, entrance and room values from
 * the confirmation dialog are kept in the save_* fields and copied onto road 0 before every
 * hand-off. Favorites and history load from the server asynchronously, with view changes posted
 * back to the UI thread.
 */
package org.ta.easy.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.sdsmdg.harjot.vectormaster.VectorMasterDrawable;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateSource;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.mapview.MapView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityPromo;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.activity.menu.BonusActivity;
import org.ta.easy.activity.menu.Messages;
import org.ta.easy.activity.menu.PaymentCards;
import org.ta.easy.activity.menu.ProfileSettings;
import org.ta.easy.activity.menu.SwitchTripsLists;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.Event_AlertDialog;
import org.ta.easy.fav_adapter.Favorites;
import org.ta.easy.fav_adapter.GetFavoriteAddress2;
import org.ta.easy.fav_adapter.GetTopAdress;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.iMap;
import org.ta.easy.queries.api.GetFavHistory;
import org.ta.easy.queries.api.GetFavoritesAdress;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.newgeo.MapReverseGeocodeV2;
import org.ta.easy.queries.newgeo.NewGeocode;
import org.ta.easy.queries.payment.wayforpay.QueryCards;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.recycler.RecyclerCardsListAdapter;
import org.ta.easy.view.widget.NoParentImageView;

/**
 * Implements both Google's OnMapReadyCallback and MapKit's CameraListener, so either map engine
 * can report back to the same activity. Map_name is assigned only in setResourceLayout, so every
 * later "YANDEX" check relies on that method having run before the lifecycle callbacks below.
 */
public class MapAddressPickUp
        extends BaseMapActivity
        implements OnMapReadyCallback, CameraListener {
    /**
     * Extra key that an autocomplete result may carry to ask for the manual point editor
     * (MapAddressEdit) instead of a finished address.
     */
    public static final String GOTOEDIT = "EDIT";
    private TextView mapTitleAddress;
    private TextView placeMapTitlePoint;
    private Button mAction;
    int autocompleate = 0;
    private RecyclerCardsListAdapter mMAdapter;
    ImageView img_my_loc;
    String PACKAGE_NAME;
    private Button Adress1;
    private Button Adress2;
    /**
     * Reference to Order.getInstance(), taken when the activity object is constructed; other code
     * in this class calls getInstance() directly, and both forms are used to edit the route.
     */
    private final Order mOrder = Order.getInstance();
    /**
     * Last address text passed to setPlaceMapTitlePoint, after null or blank input has been
     * replaced by the generic map-point label.
     */
    String place1 = "";
    /**
     * Recent addresses from GetHistory, appended on each successful load and never cleared here;
     * the first two entries feed the Adress1 and Adress2 buttons.
     */
    List<MapReverseGeocodeV2> current_list = new ArrayList<>();
    /**
     * Time in milliseconds of the previous setPlaceMapTitlePoint call, used to drop pickup updates
     * that arrive less than a second apart.
     */
    long time_update = 0;
    /**
     * Google map handed over in onMapReady; null until then.
     */
    GoogleMap Map;
    /**
     * Name of the configured map type enum constant; only the value "YANDEX" is tested, and every
     * other value takes the Google path.
     */
    String Map_name;
    /**
     * Both this field and mapview below are found through R.id.mapview: this one in
     * getInitializeView to attach the camera listener, mapview in onStart for camera moves and
     * lifecycle calls.
     */
    MapView mapview_ya;
    private MapView mapview;
    private ImageView gpsButton;
    private iMap.Presenter presenterMaps;
    TextView textstart, textfinish;
    TextView startrcity;
    /**
     * Housing, entrance and room typed into the confirmation dialog; null until the dialog is
     * first confirmed, then copied onto road 0 before each hand-off to OrderActivity.
     */
    String save_housing;
    String save_entrance;
    String save_room;
    /**
     * Favorites JSON, taken first from preferences and later replaced by the server copy or by
     * TaxiService's stored copy.
     */
    String json_favor;
    ImageView home_v;

    /**
     * Chooses the layout from two switches: new or old theme, and Yandex or Google map. In the old
     * theme the Yandex branch sets the MapKit API key and initializes MapKit before returning,
     * because MapKit must be ready before a MapView in that layout is inflated.
     */
    @Override
    public int setResourceLayout() {
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();

        if (TaxiService.getInstance().is_New_theme()) {
            switch (Map_name) {
                case "YANDEX":
                    return R.layout.activity_main_map_pick_new_yandex;
                default:
                    return R.layout.activity_main_map_pick_new;
            }
        }
        else {
            switch (Map_name) {
                case "YANDEX":
                    MapKitFactory.setApiKey(TaxiService.getInstance().getYandex_key());
                    MapKitFactory.initialize(this);
                    return R.layout.activity_main_map_pick_yandex;
                default:
                    return R.layout.activity_main_map_pick;
            }
        }
    }

    @Override
    protected int getActivityIndex() {
        return 0;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    /**
     * The toolbar menu resource follows the theme flag, like the layout choice above.
     */
    @Override
    protected int getActivityToolbarMenu() {
        return TaxiService.getInstance().is_New_theme() ? R.menu.menu_bonus_new : R.menu.menu_bonus;
    }

    /**
     * presenterMaps must be set here, after super.onCreate, because the GPS button listener calls
     * doDetectPosition on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        presenterMaps = getPresenterMaps();


    }
    /**
     * Fetches the customer's saved payment cards and records the number of the card flagged as
     * default in TaxiService. The adapter argument is not read; on failure the error message is
     * shown as a toast.
     */
    private void getRequestCards(final RecyclerCardsListAdapter mMAdapter) {
        new QueryCards(new Options(TaxiService.getInstance(), Customer.getInstance()), new QueryCards.OnWfpCardsListener() {
            @Override
            public void onSuccess(List<Cards> result) {
                // If several cards are flagged default, the last one in the list is stored; if
                // none is, the earlier stored default is left unchanged. An empty list changes
                // nothing.
                for (int i=0;i<result.size();i++) {
                    if (result.get(i).isDefault()) {
                        TaxiService.getInstance().setCard_default(result.get(i).getCardNumber());
                    }
                }
            }

            @Override
            public void onError(Exception e) {

                Toasty.error(MapAddressPickUp.this.getApplicationContext(), e.getMessage()).show();

            }
        });
    }

    /**
     * Looks up and wires all views once the base activity is ready. Steps that depend on the
     * theme, the map type and the package name switch on through the branches below. The passed
     * order is not read; the Order singleton is used throughout.
     */
    @Override
    public void getInitializeView(final Order order) {
        // Startup notifications: when type-1 events exist and the isstart flag is still set, each
        // event is wrapped in an Event_AlertDialog and the chain is shown from index 0. The flag
        // is then cleared, so this runs only once while it stays false.
        if (TaxiService.getInstance().getES(1, MapAddressPickUp.this).size() != 0) {
            if (TaxiService.getInstance().isIsstart()) {
                List<EventNotification> es = TaxiService.getInstance().getES(1, MapAddressPickUp.this);
                List<Event_AlertDialog> ev = new ArrayList<Event_AlertDialog>();
                for (int i=0;i< es.size();i++) {
                    EventNotification event = es.get(i);
                    Event_AlertDialog event_al =  new Event_AlertDialog(this,event);
                    ev.add(event_al);
                }
                CreateAlert1(ev,0,es);
                TaxiService.getInstance().setIsstart(false);
            }
        }
        PACKAGE_NAME = getApplicationContext().getPackageName();

        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mAction = findViewById(R.id.btnAction);
        mAction.setText(R.string.pick_up);
        container = findViewById(R.id.container);
        LinearLayout container2 = findViewById(R.id.container2);
        if ((TaxiService.getInstance().is_New_theme())) {
            container2.setVisibility(View.GONE);
        }
        // In the new theme the two search rows open autocomplete. Setting autoC_roads to 1 sends
        // the result to the destination slot and 0 to the pickup slot; onActivityResult reads this
        // value back. The stored autocomplete text is cleared so the search starts empty.
        if (TaxiService.getInstance().is_New_theme()) {
            textfinish = findViewById(R.id.textfinish);
            LinearLayout search = findViewById(R.id.search_lin);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxiService.getInstance().setAutoC_roads(1);
                    setAddressByAutoComplete();
                    TaxiService.getInstance().setCur_aucomp_text("");
                }
            });
            LinearLayout search2 = findViewById(R.id.satrtlin);
            search2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxiService.getInstance().setAutoC_roads(0);
                    setAddressByAutoComplete();
                    TaxiService.getInstance().setCur_aucomp_text("");
                }
            });
            img_my_loc = findViewById(R.id.img_my_loc);
            startrcity = findViewById(R.id.startrcity);
        }
        // These package checks override the pick_up string with fixed labels for particular
        // builds; in the new theme the label is later replaced by R.string.next.
        if (PACKAGE_NAME.equals("taxi.recovery_truck_near_me")) {
            mAction.setText("Pick up the car here");
        }

        if (PACKAGE_NAME.equals("vaven.taxi")) {
            mAction.setText("Confirmar origen");
        }
        // With extra options visible, the button opens the confirmation dialog for road 0.
        // Otherwise the saved details are copied onto road 0 straight away and the base class's
        // getButtonAction moves on, which requires road 0 to exist in the order.
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isExtraOptionsVisible()) {
                    getConfirmation(Order.getInstance(), 0, false);
                } else {
                    Order.getInstance().getRoad(0).setHousing(save_housing);
                    Order.getInstance().getRoad(0).setEntrance(save_entrance);
                    Order.getInstance().getRoad(0).setRoom(save_room);
                    getButtonAction(Order.getInstance(), 0, false);

                }
            }
        });

        // Tints the main button with the brand colour; the new theme tints both recent-address
        // buttons the same way.
        set_buttons(mAction, TaxiService.getInstance().getBrandColor());
        if (TaxiService.getInstance().is_New_theme()) {
            Adress1 = findViewById(R.id.adress1);
            set_buttons(Adress1, TaxiService.getInstance().getBrandColor());
            Adress2 = findViewById(R.id.adress2);
            set_buttons(Adress2, TaxiService.getInstance().getBrandColor());
            // GetHistory must run after Adress1 and Adress2 are assigned, because its callback
            // writes their text and listeners.
            GetHistory();
        }
        mMAdapter = new RecyclerCardsListAdapter(MapAddressPickUp.this, true);
        getRequestCards(mMAdapter);
        // The drawer header shows the customer stored locally for the current taxi service id.
        int taxiId = getCurrentIdTaxi();
        initNavigationView(new BaseHelper(getApplicationContext()).getCustomer(taxiId));
        TextView copyright = findViewById(R.id.copyright);
        copyright.setVisibility(getResources().getBoolean(R.bool.copyright_visible) ? View.VISIBLE : View.INVISIBLE);
        copyright.setMovementMethod(LinkMovementMethod.getInstance());
        if (getResources().getBoolean(R.bool.copyright_text_visible)) {
            copyright.setText(Html.fromHtml(String.format("%s: %s", getString(R.string.copyright_title), getString(R.string.copyright_title_company))));
        } else {
            copyright.setText(Html.fromHtml(getString(R.string.copyright_title_company)));
        }
        if (PACKAGE_NAME.equals("vaven.taxi")) {

            copyright.setText(Html.fromHtml(String.format("%s: %s", getString(R.string.copyright_title), "<a href=\"https://first-fleet.example/\">First Fleet</a>")));
        }
        if (PACKAGE_NAME.equals("alianza.taxi")) {
            copyright.setText(Html.fromHtml(String.format("%s: %s", getString(R.string.copyright_title), "<a href=\"https://second-fleet.example/\">Second Fleet</a>")));
        }
        if (PACKAGE_NAME.equals("taxi.atlanta")) {
            copyright.setText(Html.fromHtml(String.format("%s: %s", getString(R.string.copyright_title), "<a href=\"https://third-fleet.example/homepage.php\">Third Fleet</a>")));
        }
        if (PACKAGE_NAME.equals("taxi.nika")) {
            copyright.setText(Html.fromHtml(String.format("%s: %s", getString(R.string.copyright_title), "<a href=\"http://fourth-fleet.example/\">Fourth Fleet</a>")));
        }

        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenterMaps.doDetectPosition();
            }
        });

        // If the service has no name, the whole helper block in the drawer is hidden; otherwise
        // the name is shown and the about and operator entries are wired individually.
        final TaxiServiceInfo info = getCurrentInfo();
        if (info.isNameEmpty()) {
            findViewById(R.id.helpful).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) findViewById(R.id.company_name)).setText(info.getName());

            if (info.isAboutEmpty()) {
                findViewById(R.id.about).setVisibility(View.INVISIBLE);
            } else {

                // The about entry closes the drawer and shows the service's about view in a
                // cancelable dialog whose positive button only dismisses it.
                findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawers();
                        new AlertDialog.Builder(v.getContext())
                                .setTitle(R.string.about)
                                .setView(info.getAboutView(v.getContext()))
                                .setCancelable(true)
                                .setPositiveButton(R.string.do_continue, null)
                                .create()
                                .show();
                    }
                });
            }

            final View view = findViewById(R.id.operator);
            ((NoParentImageView) findViewById(R.id.noparentimageview)).setColorFilter(TaxiService.getInstance().getBrandColor());
            ((NoParentImageView) findViewById(R.id.noparentimageview2)).setColorFilter(TaxiService.getInstance().getBrandColor());
            // The operator entry is visible only when the service lists phone numbers.
            view.setVisibility(info.isPhonesEmpty() ? View.INVISIBLE : View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawers();
                    // Calling needs the phone-call permission; on grant the helper dials the
                    // service phones, and a denial does nothing.
                    getQueryPermission(PERMISSION_PHONE_CALL)
                            .getCheckPermission(MapAddressPickUp.this, new PermissionApplication.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    new CustomViewHelper(MapAddressPickUp.this).getCallTo(info.getPhones());
                                }

                                @Override
                                public void onPermissionDenied(String[] permissions) {

                                }
                            });
                }
            });
        }
        // New-theme setup. The cached favorites JSON defaults to an object with an empty favorite
        // list, and it seeds TaxiService only when TaxiService has none, so a copy already loaded
        // from the server is not overwritten.
        if (TaxiService.getInstance().is_New_theme()) {
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            mAction.setText(R.string.next);
            json_favor = preferences.getString("favor", "{\"get_favorite_addresses\":[],\"api\":\"0.5.4\"}");

            if (TaxiService.getInstance().getJson_favorite() == null) {
                TaxiService.getInstance().setJson_favorite(json_favor);
            }
            // The centre pin is drawn from a vector with its "a1" path filled with the second
            // brand colour; both branches of the condition give the same resource.
            Bitmap point = bitmapDescriptorFromVector_color(this, TaxiService.getInstance().is_New_theme() ? R.drawable.ic_mdi_location_on : R.drawable.ic_mdi_location_on, TaxiService.getInstance().getBrandColor2());
            final AppCompatImageView location2 = findViewById(R.id.location);
            location2.setImageBitmap(point);

            // The address-info button opens the same confirmation dialog as the main button, but
            // with isEdit set to true.
            Button btncnf = findViewById(R.id.but_add_adress_info2);
            btncnf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getConfirmation(Order.getInstance(), 0, true);
                }
            });
            // The Google map fragment is requested in the new theme regardless of map type;
            // getMapAsync later calls onMapReady, which sets its own listener on img_my_loc.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            textstart = findViewById(R.id.textstart);
            if (Map_name.equals("YANDEX")) {
                mapview_ya = findViewById(R.id.mapview);
                // Registering this activity as MapKit camera listener makes
                // onCameraPositionChanged hide the overlay while the Yandex map moves.
                mapview_ya.getMap().addCameraListener(this);
                img_my_loc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Uses the passive provider's last known fix, so no new location request
                        // is made. Without either location permission, or with no cached fix, the
                        // tap does nothing; otherwise the Yandex view stored in mapview by onStart
                        // moves to zoom 15.
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (ActivityCompat.checkSelfPermission(MapAddressPickUp.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MapAddressPickUp.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        Location myLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        // No cached location is available yet
                        if (myLocation == null) {
                            return;
                        }
                        LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

                        mapview.getMap().move(
                                new CameraPosition(new Point(myLatLng.latitude,
                                        myLatLng.longitude), 15.0f, 0.0f, 0.0f));

                    }

                });
            }
            // This empty listener is only a placeholder; GetFavAdrAll and setPlaceMapTitlePoint
            // replace it once favorites are known.
            ImageView home = findViewById(R.id.home);
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // When the service requires a destination, the main button is hidden, so a destination
            // must be picked through search, favorites or history.
            if (getCurrentSettings().isRequireEndAddress()) {
                mAction.setVisibility(View.GONE);
            } else {
                mAction.setVisibility(View.VISIBLE);
            }

        }

        // GetFavAdrAll starts an asynchronous load; the firstrun flag is written synchronously
        // with commit, so it is stored before this method returns.
        SharedPreferences firstStart = getSharedPreferences("FirstStart", Context.MODE_PRIVATE);
        GetFavAdrAll();
        firstStart.edit().putBoolean("firstrun", false).commit();

    }

    /**
     * Shows the privacy dialog when the service has a policy the customer has not yet agreed to,
     * then applies the one-time welcome message rule.
     */
    private void showCustomInformation() {
        SharedPreferences sharedPreferences = getPreferences();
        TaxiServiceSettings settings = getCurrentSettings();
        TaxiServiceInfo information = getCurrentInfo();
        if (information != null) {
            if (information.isPrivacyAvailable() && !settings.getPrivacyPolicyAgree()) {
                new CustomViewHelper(this).showOurPrivacy(this, information.getPrivacyPolicy(), sharedPreferences.edit());
            }
            // The welcome dialog is shown when "infoShow" is missing or false and the service has
            // a welcome message. The flag is then set true, so it normally appears once.
            if (sharedPreferences.contains("infoShow")) {
                if (!sharedPreferences.getBoolean("infoShow", false)) {
                    if (!information.isWelcomeEmpty()) {
                        new CustomViewHelper(this).showWelcomeMessage(information);
                    }
                }
            } else if (!information.isWelcomeEmpty()) {
                new CustomViewHelper(this).showWelcomeMessage(information);
            }
            // The flag is set even when there was no welcome text, so a welcome message added
            // later is not shown on this device.
            sharedPreferences.edit().putBoolean("infoShow", true).apply();
        }
    }

    /**
     * For Yandex, the map view is found again, moved to TaxiService's position at zoom 16, and
     * then the view and MapKit are started; onStop makes the matching stop calls. The privacy and
     * welcome flow runs here only when the service API value is below 55.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Map_name.equals("YANDEX")) {
            mapview = findViewById(R.id.mapview);
            TaxiService taxiService = TaxiService.getInstance();
            mapview.getMap().move(
                    new CameraPosition(new Point(taxiService.getLatLng().latitude,
                            taxiService.getLatLng().longitude), 16.0f, 0.0f, 0.0f));
            mapview.onStart();
            MapKitFactory.getInstance().onStart();
        }
        if (TaxiService.getInstance().getApi() < 55) {
            showCustomInformation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Detaches the drawer toggle and the navigation listener, both set in initNavigationView, so
     * neither keeps calling into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDrawerLayout != null && mNavigationView != null) {
            mDrawerLayout.removeDrawerListener(mToggle);
            mNavigationView.setNavigationItemSelectedListener(null);
        }
    }


    /**
     * The drawer toggle gets the item first so the home icon opens or closes the drawer; other
     * items fall through to the base class. Without a drawer only the base class handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mToggle != null
                ? (mToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item))
                : super.onOptionsItemSelected(item);
    }

    /**
     * Synchronizes the toggle icon with the drawer state after any restore has happened, which is
     * why it waits until onPostCreate.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mToggle != null) {
            mToggle.syncState();
        }
    }

    /**
     * Passes configuration changes to the toggle so its icon keeps matching the drawer.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mToggle != null) {
            mToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Drawer parts set by initNavigationView; each may stay null when the layout lacks the view,
     * and the callers check for that.
     */
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mToggle;
    private DrawerLayout mDrawerLayout;

    /**
     * Fills the drawer: menu item visibility, header name and phone, a profile-photo tap that
     * opens profile settings, and a toggle that reloads the photo from the "taxiadmin" file in
     * internal storage each time the drawer opens, falling back to the default user icon.
     */
    private void initNavigationView(Customer customer) {
        mDrawerLayout = findViewById(R.id.drawerLayout);
        mNavigationView = findViewById(R.id.navigation);
        if (mNavigationView != null) {
            initMenu(mNavigationView);
            mNavigationView.setNavigationItemSelectedListener(getNavigationViewListener());
            final View navigationHeader = mNavigationView.getHeaderView(0);
            ImageView profilePhotoTmp = null;
            if (navigationHeader != null) {
                TextView userNameView = navigationHeader.findViewById(R.id.header_name);
                TextView mobileNumberView = navigationHeader.findViewById(R.id.header_number_phone);
                userNameView.setText(customer.getName());
                mobileNumberView.setText(customer.getPhone());
                profilePhotoTmp = navigationHeader.findViewById(R.id.profile_image);
                profilePhotoTmp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(Gravity.START);
                        }
                        openMenuActivityItem(ProfileSettings.class);
                    }
                });
            }
            final ImageView finalProfilePhoto = profilePhotoTmp;

            if (mDrawerLayout != null) {
                final File imgFile = new File(this.getFilesDir(), "taxiadmin");
                mToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                        getToolbar(), R.string.drawer_open, R.string.drawer_close) {


                    @Override
                    public void onDrawerStateChanged(int newState) {
                        super.onDrawerStateChanged(newState);
                    }


                    @Override
                    public void onDrawerClosed(View view) {
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        if (finalProfilePhoto != null) {

                            if (imgFile.exists()) {
                                Log.i("PersonalInfo", "file exists =" + imgFile.getAbsolutePath());
                                // Clearing the drawable first makes setImageURI reload the file
                                // even when the URI is unchanged, since ImageView skips a repeated
                                // URI and an updated photo would otherwise not appear.
                                finalProfilePhoto.setImageDrawable(null);
                                finalProfilePhoto.setImageURI(Uri.parse(imgFile.toString()));
                            } else {
                                finalProfilePhoto.setImageResource(R.drawable.ic_user);
                            }

                        }
                    }
                };
                // The toggle is added as drawer listener so the open and close callbacks above,
                // and the icon animation, run.
                mToggle.setDrawerIndicatorEnabled(true);
                mDrawerLayout.addDrawerListener(mToggle);
            }
        }
    }


    /**
     * Maps each drawer item to the screen it opens; every launch uses FLAG_ACTIVITY_NEW_TASK and
     * closes the drawer first. The taxi list also gets the current position, and unknown ids fall
     * through and still report the item as handled.
     */
    private NavigationView.OnNavigationItemSelectedListener getNavigationViewListener() {
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_payment:
                        openMenuActivityItem(PaymentCards.class);
                        break;
                    case R.id.item_trips:
                        openMenuActivityItem(SwitchTripsLists.class);
                        break;
                    case R.id.item_messages:
                        openMenuActivityItem(Messages.class);
                        break;
                    case R.id.item_promo:
                        openMenuActivityItem(ActivityPromo.class);
                        break;
                    case R.id.item_bonus:
                        openMenuActivityItem(BonusActivity.class);
                        break;
                    case R.id.item_settings:
                        openMenuActivityItem(ProfileSettings.class);
                        break;
                    case R.id.item_taxilist:
                        openMenuActivityItem(new Intent(getBaseContext(), ActivityTaxiServiceList.class)
                                .putExtra("GoogleMapLatLngCoordinates", getMyPosition()));
                        break;
                    case R.id.favorites:
                        mDrawerLayout.closeDrawers();
                        Intent intent = new Intent(MapAddressPickUp.this, FavoritesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                }
                return true;
            }
        };
    }

    /**
     * Shows menu items only where they apply: the service list when the "services" preference is
     * set, messages when at least one is stored, promo and bonus when the bonus system is on,
     * payment when card pay is enabled, and favorites only in the new theme.
     */
    private void initMenu(NavigationView menu) {
        Menu navigationViewMenu = menu.getMenu();
        boolean isServicesAvailable = getPreferences().getBoolean("services", false);
        navigationViewMenu.findItem(R.id.item_taxilist).setVisible(isServicesAvailable);
        BaseHelper helper = new BaseHelper(getApplicationContext());
        List<Message> messages = helper.getMessages(-1);
        boolean isMessagesAvailable = (messages != null && !messages.isEmpty());
        navigationViewMenu.findItem(R.id.item_messages).setVisible(isMessagesAvailable);
        boolean isUseBonusSystem = getCurrentSettings().isUseBonusSystem();
        navigationViewMenu.findItem(R.id.item_promo).setVisible(isUseBonusSystem);
        navigationViewMenu.findItem(R.id.item_bonus).setVisible(isUseBonusSystem);
        navigationViewMenu.findItem(R.id.item_payment)
                .setVisible(TaxiService.getInstance().getSettings().isCardPayEnable());
        if (!TaxiService.getInstance().is_New_theme()) {
            navigationViewMenu.findItem(R.id.favorites).setVisible(false);
        }
    }

    /**
     * Both overloads close the drawer before starting the screen so it is not left open when the
     * user comes back.
     */
    private void openMenuActivityItem(Class<?> activityClass) {
        mDrawerLayout.closeDrawers();
        Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openMenuActivityItem(Intent intent) {
        mDrawerLayout.closeDrawers();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Handles results only in the new theme and only for RESULT_OK; data is then used without a
     * null check. Autocomplete results fill the pickup or destination slot, and edit results
     * refresh the start and finish labels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (TaxiService.getInstance().is_New_theme()) {
            if (resultCode == Activity.RESULT_OK) {


                // An AddNewAddressResult extra forwards its text to AddFindNewActivity under
                // request code 888. An AutoCompleteAddressResult extra holds the chosen address as
                // AddressPush JSON.
                if (requestCode == AutoCompleteAddress.REQUEST_CODE_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null && bundle.containsKey("AddNewAddressResult")) {
                        Intent intent = new Intent(MapAddressPickUp.this, AddFindNewActivity.class);
                        intent.putExtra("puter", data.getStringExtra("AddNewAddressResult"));
                        startActivityForResult(intent, 888);
                    }
                    if (bundle != null && bundle.containsKey("AutoCompleteAddressResult")) {
                        Gson gson = new Gson();
                        AddressPush result = gson.fromJson(data.getStringExtra("AutoCompleteAddressResult"), AddressPush.class);
                        // Destination: the label shows the geocoded main text, replaced by the
                        // geocode's entrance field when that field is not blank. For example, main
                        // "Central Square" with entrance "5" displays "5".
                        if (TaxiService.getInstance().getAutoC_roads() == 1) {
                            if (textfinish != null) {
                                if (result.getAddressNew() != null) {
                                    textfinish.setText(result.getAddressNew().getMapReverseGeocodeV2().getMain());
                                }
                                if (result.getAddressNew() != null) {
                                    if (result.getAddressNew().getMapReverseGeocodeV2() != null) {
                                        if (result.getAddressNew().getMapReverseGeocodeV2().getMain() != null) {
                                            if (result.getAddressNew().getMapReverseGeocodeV2().getGeocode() != null) {
                                                if (result.getAddressNew().getMapReverseGeocodeV2().getGeocode().getEntrance() != null) {
                                                    if (!result.getAddressNew().getMapReverseGeocodeV2().getGeocode().getEntrance().trim().equals("")) {
                                                        textfinish.setText(result.getAddressNew().getMapReverseGeocodeV2().getGeocode().getEntrance());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // The city line under the destination is hidden when the result's
                                // city is blank.
                                TextView finishCity = findViewById(R.id.finish_city);
                                if (result.getCity().trim().equals("")) {
                                    finishCity.setVisibility(View.GONE);
                                } else {
                                    finishCity.setVisibility(View.VISIBLE);
                                    finishCity.setText(result.getCity());
                                }

                                // Registers the destination search listener again, with the same
                                // behaviour as the first one set in getInitializeView.
                                LinearLayout touch = findViewById(R.id.search_lin);
                                touch.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        TaxiService.getInstance().setAutoC_roads(1);
                                        setAddressByAutoComplete();
                                        TaxiService.getInstance().setCur_aucomp_text("");
                                    }
                                });
                                // Route and road lists are kept in step at slot 1. With only the
                                // pickup present, [A] becomes [A, B]; with two or more points,
                                // index 1 is overwritten, so [A, B] becomes [A, C].
                                ArrayList<LatLng> route_end = mOrder.get_route();
                                if (route_end.size() == 1) {
                                    route_end.add(new LatLng(result.getLatitude(), result.getLongitude()));
                                    Order.getInstance().setRoute(route_end);
                                    Order.getInstance().getRoad().add(result);
                                } else {
                                    route_end.set(1, new LatLng(result.getLatitude(), result.getLongitude()));
                                    Order.getInstance().setRoute(route_end);
                                    Order.getInstance().getRoad().set(1, result);
                                }
                            }
                        }
                        // Pickup: the label follows the same main-then-entrance rule as the
                        // destination, and slot 0 of both lists is overwritten, so the route must
                        // already hold a pickup point.
                        if (TaxiService.getInstance().getAutoC_roads() == 0) {
                            if (textstart != null) {
                                if (result.getAddressNew() != null) {
                                    textstart.setText(result.getAddressNew().getMapReverseGeocodeV2().getMain());
                                }
                                if (result.getAddressNew() != null) {
                                    if (result.getAddressNew().getMapReverseGeocodeV2() != null) {
                                        if (result.getAddressNew().getMapReverseGeocodeV2().getMain() != null) {
                                            if (result.getAddressNew().getMapReverseGeocodeV2().getGeocode() != null) {
                                                if (result.getAddressNew().getMapReverseGeocodeV2().getGeocode().getEntrance() != null) {
                                                    if (!result.getAddressNew().getMapReverseGeocodeV2().getGeocode().getEntrance().trim().equals("")) {
                                                        textstart.setText(result.getAddressNew().getMapReverseGeocodeV2().getGeocode().getEntrance());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                ArrayList<LatLng> route = Order.getInstance().get_route();
                                route.set(0, new LatLng(result.getLatitude(), result.getLongitude()));
                                Order.getInstance().setRoute(route);
                                Order.getInstance().getRoad().set(0, result);
                            }
                        }
                        // Only a destination choice goes on to OrderActivity; a pickup choice
                        // stays on this screen. Saved details are copied onto road 0 first so the
                        // serialized order carries them, and CLEAR_TOP removes screens above an
                        // existing OrderActivity.
                        if (TaxiService.getInstance().getAutoC_roads() > 0) {
                            Intent next = new Intent(this, OrderActivity.class);
                            Order.getInstance().getRoad(0).setHousing(save_housing);
                            Order.getInstance().getRoad(0).setEntrance(save_entrance);
                            Order.getInstance().getRoad(0).setRoom(save_room);
                            next.putExtra("SET_CURRENT_STATE_OF_ORDER", new Gson().toJson(Order.getInstance()));
                            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(next);
                        }
                        // On Yandex the camera returns to the pickup point at zoom 14 after either
                        // kind of choice.
                        if (Map_name.equals("YANDEX")) {
                            mapview.getMap().move(
                                    new CameraPosition(new Point(Order.getInstance().get_route().get(0).latitude,
                                            Order.getInstance().get_route().get(0).longitude), 14.0f, 0.0f, 0.0f));
                        }


                    }


                    // An edit request opens MapAddressEdit on the slot being searched, index 0 for
                    // pickup and 1 for destination, under request code 888.
                    if (bundle != null && bundle.containsKey(GOTOEDIT)) {
                        Intent intent = new Intent(MapAddressPickUp.this, MapAddressEdit.class);
                        if (TaxiService.getInstance().getAutoC_roads() == 0) {
                            intent.putExtra("index", 0);
                        } else {
                            intent.putExtra("index", 1);
                        }
                        startActivityForResult(intent, 888);
                    }
                }

                // This check is outside the request-code test, so an edited order is handled
                // whatever request it answers, mostly the 888 requests started above.
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.containsKey("MapsActivityEditableResult")) {
                    Gson gson = new Gson();
                    // The returned order is read only for labels; the singleton is left unchanged
                    // here.
                    Order road = gson.fromJson(data.getStringExtra("MapsActivityEditableResult"), Order.class);
                    int size_road = Order.getInstance().getRoad().size();
                    if (size_road > 1) {
                        TextView finishCity = findViewById(R.id.finish_city);
                        // The index comes from the singleton's road count, not the returned
                        // order's; with 2 roads locally, the returned order's road 1 supplies the
                        // city. A null city hides the line.
                        if (road.getRoad(size_road - 1) != null) {


                            if (road.getRoad(size_road - 1).getCity() != null) {
                                if (road.getRoad(size_road - 1).getCity().trim().equals("")) {
                                    finishCity.setVisibility(View.GONE);
                                } else {
                                    finishCity.setVisibility(View.VISIBLE);
                                    finishCity.setText(road.getRoad(size_road - 1).getCity());
                                }
                            } else {
                                finishCity.setVisibility(View.GONE);
                            }

                        }


                    }
                    // As with autocomplete, a destination search goes straight on to OrderActivity
                    // with the saved details on road 0.
                    if (TaxiService.getInstance().getAutoC_roads() > 0) {
                        Intent next = new Intent(this, OrderActivity.class);

                        Order.getInstance().getRoad(0).setHousing(save_housing);
                        Order.getInstance().getRoad(0).setEntrance(save_entrance);
                        Order.getInstance().getRoad(0).setRoom(save_room);
                        next.putExtra("SET_CURRENT_STATE_OF_ORDER", gson.toJson(Order.getInstance()));
                        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(next);
                    }

                    // The start label is built from road 0's point text and then replaced by its
                    // geocoded main text when that text exists.
                    textstart.setText(road.getRoad(0).placeConstructor(AddressPush.Place.POINT));
                    if (road.getRoad(0).getAddressNew() != null) {
                        if (road.getRoad(0).getAddressNew().getMapReverseGeocodeV2() != null) {
                            if (road.getRoad(0).getAddressNew().getMapReverseGeocodeV2().getMain() != null) {
                                textstart.setText(road.getRoad(0).getAddressNew().getMapReverseGeocodeV2().getMain());
                            }
                        }
                    }


                }

            }
        }
    }

    /**
     * Fetches saved favorites for this service and customer in the device locale. On success the
     * JSON is stored in TaxiService at once, and on the UI thread it is also written to
     * preferences under "favor" and, in the new theme, used to rebuild the home and work buttons.
     * Failures are ignored, so the last cached copy stays in use.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void GetFavAdrAll() {
        new GetFavoritesAdress(this, TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode(), (Locale.getDefault().toString())).getAutFav(new GetFavoritesAdress.CustomCallback() {
            @Override
            public void onSucess(String value) {
                TaxiService.getInstance().setJson_favorite(value);


                MapAddressPickUp.this.runOnUiThread(new Runnable() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public void run() {
                        SharedPreferences shared =
                                MapAddressPickUp.this.getPreferences(Context.MODE_PRIVATE);
                        // The server copy becomes the default read in getInitializeView on the
                        // next start.
                        shared.edit().putString("favor", value).commit();
                        if (TaxiService.getInstance().is_New_theme()) {
                            Gson gson = new Gson();

                            json_favor = value;
                            Favorites result = gson.fromJson(json_favor, Favorites.class);

                            boolean is_have_home = false;
                            boolean is_have_work = false;
                            GetFavoriteAddress2 favh = null;
                            GetFavoriteAddress2 favw = null;
                            if (result != null) {
                                if (result.getGetFavoriteAddresses() != null) {

                                    // If the list holds several entries of the same type, the last
                                    // one found is used for that button.
                                    for (int z = 0; z < result.getGetFavoriteAddresses().size(); z++) {
                                        if (result.getGetFavoriteAddresses().get(z).getType().equals("home")) {
                                            favh = result.getGetFavoriteAddresses().get(z);
                                            is_have_home = true;
                                        }
                                        if (result.getGetFavoriteAddresses().get(z).getType().equals("work")) {
                                            favw = result.getGetFavoriteAddresses().get(z);
                                            is_have_work = true;
                                        }
                                    }

                                }
                            }
                            ImageView home = findViewById(R.id.home);
                            home_v = home;
                            // A saved home shows the filled icon; without one, the outline icon is
                            // drawn as a bitmap tinted with the second brand colour, replacing the
                            // resource just set.
                            home.setImageResource(R.drawable.ic_home2_vector);
                            if (!is_have_home) {
                                home.setImageResource(R.drawable.ic_home_vector);
                                Bitmap point = bitmapDescriptorFromVector_color(MapAddressPickUp.this, TaxiService.getInstance().is_New_theme() ? R.drawable.ic_home_vector : R.drawable.ic_home_vector, TaxiService.getInstance().getBrandColor2());

                                home.setImageBitmap(point);

                            }
                            final boolean finalIs_have_home = is_have_home;
                            final GetFavoriteAddress2 finalFav = favh;
                            // With a saved home, a tap turns it into the destination and opens
                            // OrderActivity; without one it opens FavoritesActivity with
                            // "goto_edit_home" so the user can add it.
                            home.setOnClickListener(new View.OnClickListener() {
                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public void onClick(View view) {
                                    if (finalIs_have_home) {

                                        if (finalFav != null) {
                                            AddressPush result1 = null;
                                            // Rebuilds an AddressPush from the favorite's geocode:
                                            // city, street, house, coordinates and place name,
                                            // which become the destination fields.
                                            result1 = new AddressPush();
                                            result1.setCity(finalFav.getAddress().getGeocode().getCity());
                                            result1.setStreet(finalFav.getAddress().getGeocode().getStreet());
                                            result1.setHouse(finalFav.getAddress().getGeocode().getHome());
                                            result1.setLatitude(finalFav.getAddress().getGeocode().getCoords().getLat());
                                            result1.setLongitude(finalFav.getAddress().getGeocode().getCoords().getLng());
                                            result1.set_PlaceName(finalFav.getAddress().getGeocode().getPlaceName());

                                            // Wrapping the favorite in NewGeocode gives the
                                            // destination the same main and secondary text as a
                                            // geocoded result; the api field is the service API
                                            // number as a string.
                                            NewGeocode newGeocode = new NewGeocode();
                                            newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
                                            MapReverseGeocodeV2 mapReverseGeocode = new MapReverseGeocodeV2();
                                            mapReverseGeocode.setGeocode(finalFav.getAddress().getGeocode());
                                            mapReverseGeocode.setMain(finalFav.getAddress().getMain());
                                            mapReverseGeocode.setSecondary(finalFav.getAddress().getSecondary());
                                            mapReverseGeocode.setPlaceId(finalFav.getAddress().getPlaceId());
                                            newGeocode.setMapReverseGeocodeV2(mapReverseGeocode);
                                            result1.setAddressNew(newGeocode);
                                            // Same slot-1 rule as in onActivityResult: append
                                            // after a lone pickup, otherwise overwrite index 1.
                                            ArrayList<LatLng> route_end = Order.getInstance().get_route();
                                            if (route_end.size() == 1) {
                                                route_end.add(new LatLng(result1.getLatitude(), result1.getLongitude()));
                                                Order.getInstance().setRoute(route_end);
                                                Order.getInstance().getRoad().add(result1);
                                            } else {
                                                route_end.set(1, new LatLng(result1.getLatitude(), result1.getLongitude()));
                                                Order.getInstance().setRoute(route_end);
                                                Order.getInstance().getRoad().set(1, result1);
                                            }
                                            // addressNew was set a few lines above, so this test
                                            // passes and the label shows the favorite's main text.
                                            if (Order.getInstance().getRoad(1).getAddressNew() != null) {
                                                textfinish.setText(finalFav.getAddress().getMain());
                                            }

                                            TextView finishCity = findViewById(R.id.finish_city);
                                            // The city line is hidden for a blank city, using the
                                            // road just written to slot 1.
                                            if (Order.getInstance().getRoad(1).getCity().trim().equals("")) {
                                                finishCity.setVisibility(View.GONE);
                                            } else {
                                                finishCity.setVisibility(View.VISIBLE);
                                                finishCity.setText(Order.getInstance().getRoad(1).getCity());
                                            }

                                            // Hand-off to OrderActivity: pickup details are copied
                                            // onto road 0 first, and the whole order travels as
                                            // JSON.
                                            Intent intent = new Intent(MapAddressPickUp.this, OrderActivity.class);
                                            Order.getInstance().getRoad(0).setHousing(save_housing);
                                            Order.getInstance().getRoad(0).setEntrance(save_entrance);
                                            Order.getInstance().getRoad(0).setRoom(save_room);
                                            intent.putExtra("SET_CURRENT_STATE_OF_ORDER", new Gson().toJson(Order.getInstance()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }

                                    } else {
                                        Intent intent = new Intent(MapAddressPickUp.this, FavoritesActivity.class);
                                        intent.putExtra("fromMapPick", "goto_edit_home");

                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }
                            });
                            // The work button mirrors the home button: filled icon when saved,
                            // tinted outline otherwise, and "goto_edit_work" when nothing is
                            // saved.
                            ImageView portfolio = findViewById(R.id.portfolio);
                            portfolio.setImageResource(R.drawable.ic_work2_vector);
                            if (!is_have_work) {
                                portfolio.setImageResource(R.drawable.ic_portfwlio_vector);
                                Bitmap point = bitmapDescriptorFromVector_color(MapAddressPickUp.this, TaxiService.getInstance().is_New_theme() ? R.drawable.ic_portfwlio_vector : R.drawable.ic_portfwlio_vector, TaxiService.getInstance().getBrandColor2());

                                portfolio.setImageBitmap(point);

                            }
                            final boolean finalIs_have_work = is_have_work;
                            final GetFavoriteAddress2 finalFav_work = favw;
                            portfolio.setOnClickListener(new View.OnClickListener() {
                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public void onClick(View view) {
                                    // Unlike the home branch, the work favorite is used without
                                    // its own null check, relying on favw being set whenever
                                    // is_have_work is true.
                                    if (finalIs_have_work) {


                                        AddressPush result1 = null;
                                        result1 = new AddressPush();
                                        result1.setCity(finalFav_work.getAddress().getGeocode().getCity());
                                        result1.setStreet(finalFav_work.getAddress().getGeocode().getStreet());
                                        result1.setHouse(finalFav_work.getAddress().getGeocode().getHome());
                                        result1.setLatitude(finalFav_work.getAddress().getGeocode().getCoords().getLat());
                                        result1.setLongitude(finalFav_work.getAddress().getGeocode().getCoords().getLng());
                                        result1.set_PlaceName(finalFav_work.getAddress().getGeocode().getPlaceName());

                                        NewGeocode newGeocode = new NewGeocode();
                                        newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
                                        MapReverseGeocodeV2 mapReverseGeocode = new MapReverseGeocodeV2();
                                        mapReverseGeocode.setGeocode(finalFav_work.getAddress().getGeocode());
                                        mapReverseGeocode.setMain(finalFav_work.getAddress().getMain());
                                        mapReverseGeocode.setSecondary(finalFav_work.getAddress().getSecondary());
                                        mapReverseGeocode.setPlaceId(finalFav_work.getAddress().getPlaceId());
                                        newGeocode.setMapReverseGeocodeV2(mapReverseGeocode);
                                        result1.setAddressNew(newGeocode);
                                        ArrayList<LatLng> route_end = Order.getInstance().get_route();
                                        if (route_end.size() == 1) {
                                            route_end.add(new LatLng(result1.getLatitude(), result1.getLongitude()));
                                            Order.getInstance().setRoute(route_end);
                                            Order.getInstance().getRoad().add(result1);
                                        } else {
                                            route_end.set(1, new LatLng(result1.getLatitude(), result1.getLongitude()));
                                            Order.getInstance().setRoute(route_end);
                                            Order.getInstance().getRoad().set(1, result1);
                                        }

                                        if (Order.getInstance().getRoad(1).getAddressNew() != null) {
                                            textfinish.setText(finalFav_work.getAddress().getMain());
                                        }

                                        TextView finishCity = findViewById(R.id.finish_city);
                                        if (Order.getInstance().getRoad(1).getCity().trim().equals("")) {
                                            finishCity.setVisibility(View.GONE);
                                        } else {
                                            finishCity.setVisibility(View.VISIBLE);
                                            finishCity.setText(Order.getInstance().getRoad(1).getCity());
                                        }
                                        Intent intent = new Intent(MapAddressPickUp.this, OrderActivity.class);
                                        Order.getInstance().getRoad(0).setHousing(save_housing);
                                        Order.getInstance().getRoad(0).setEntrance(save_entrance);
                                        Order.getInstance().getRoad(0).setRoom(save_room);
                                        intent.putExtra("SET_CURRENT_STATE_OF_ORDER", new Gson().toJson(Order.getInstance()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);

                                    } else {
                                        Intent intent = new Intent(MapAddressPickUp.this, FavoritesActivity.class);
                                        intent.putExtra("fromMapPick", "goto_edit_work");

                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }
                            });
                            // For this package the home and work shortcuts are hidden after being
                            // wired.
                            if (MapAddressPickUp.this.PACKAGE_NAME.equals("vaven.taxi")) {
                                portfolio.setVisibility(View.GONE);
                                home.setVisibility(View.GONE);
                            }
                        }
                    }


                });

            }

            @Override
            public void onFailure(String ErrorValue) {
            }
        });
    }

    /**
     * Receives the address for the current map centre. A null, blank or literal "null" address is
     * shown as the generic map-point label. The pickup slot and its label are updated only when
     * the guards below pass; the place title, favorite buttons and overlay are updated on every
     * call.
     */
    @Override
    public void setPlaceMapTitlePoint(String address, AddressPush result){
        if ((address == null) || (address.trim().equals("null")) || (address.trim().equals(""))) {
            address = getString(R.string.map_point);
        }

        // Updates the pickup only in the new theme (textstart is set there), when more than 1000
        // ms have passed since the previous call, and while TaxiService's update flag is set.
        // time_update is reset on every call, so calls every 500 ms keep failing this test, while
        // a call 1.2 s after the last one passes.
        if ((textstart != null) && ((System.currentTimeMillis() - time_update) > 1000) && (TaxiService.getInstance().getUpdateMap())) {
            textstart.setText(address);
            // A non-blank place name replaces the address text; a blank one shows the map-point
            // label; a null one keeps the address.
            if (result != null) {
                if (result.get_PlaceName() != null) {
                    if (!result.get_PlaceName().trim().equals("")) {

                        textstart.setText(result.get_PlaceName());

                    } else {
                        textstart.setText(getString(R.string.map_point));
                    }
                }
            }


            // Slot 0 holds the pickup: an empty route gets its first point and road appended, and
            // otherwise both lists are overwritten at index 0.
            ArrayList<LatLng> route_start = mOrder.get_route();
            if (result != null) {
                if (route_start.size() == 0) {
                    route_start.add(new LatLng(result.getLatitude(), result.getLongitude()));
                    Order.getInstance().setRoute(route_start);
                    Order.getInstance().getRoad().add(result);
                } else {
                    route_start.set(0, new LatLng(result.getLatitude(), result.getLongitude()));
                    Order.getInstance().setRoute(route_start);
                    Order.getInstance().getRoad().set(0, result);
                }
            } else {
                // With no geocoding result the label reads address_not_detect, and
                // setConfirmedOrder later refuses to confirm while the title shows that text.
                textstart.setText(getString(R.string.address_not_detect));
            }
        }
        // The city line under the pickup shows the geocoded secondary text and is hidden when
        // there is no geocode, no secondary text or only blank text.
        if (result != null) {

            if (result.getAddressNew() == null) {
                if (TaxiService.getInstance().is_New_theme()) {
                    startrcity.setVisibility(View.GONE);
                }

            } else {
                if (result.getAddressNew().getMapReverseGeocodeV2() != null) {
                    startrcity.setVisibility(View.VISIBLE);
                    startrcity.setText(result.getAddressNew().getMapReverseGeocodeV2().getSecondary());
                    if (result.getAddressNew().getMapReverseGeocodeV2().getSecondary() != null) {
                        if (result.getAddressNew().getMapReverseGeocodeV2().getSecondary().trim().equals("")) {
                            startrcity.setVisibility(View.GONE);
                        }
                    } else {
                        startrcity.setVisibility(View.GONE);
                    }

                } else {
                    startrcity.setVisibility(View.GONE);
                }
            }
        } else {
            if (TaxiService.getInstance().is_New_theme()) {
                startrcity.setVisibility(View.GONE);
            }
        }

        place1 = address;
        placeMapTitlePoint.setText(address);
        // Rebuilds the home and work shortcuts from the latest favorites JSON in TaxiService,
        // falling back to json_favor when TaxiService has none, with the same icon and click rules
        // as GetFavAdrAll.
        if (TaxiService.getInstance().is_New_theme()) {
            Gson gson_favorites = new Gson();

            if (TaxiService.getInstance().getJson_favorite() != null) {
                json_favor = TaxiService.getInstance().getJson_favorite();
            }
            Favorites result_fav = gson_favorites.fromJson(json_favor, Favorites.class);

            boolean is_have_home = false;
            boolean is_have_work = false;
            GetFavoriteAddress2 favh = null;
            GetFavoriteAddress2 favw = null;
            if (result_fav != null) {
                if (result_fav.getGetFavoriteAddresses() != null) {

                    for (int z = 0; z < result_fav.getGetFavoriteAddresses().size(); z++) {
                        if (result_fav.getGetFavoriteAddresses().get(z).getType().equals("home")) {
                            favh = result_fav.getGetFavoriteAddresses().get(z);
                            is_have_home = true;
                        }
                        if (result_fav.getGetFavoriteAddresses().get(z).getType().equals("work")) {
                            favw = result_fav.getGetFavoriteAddresses().get(z);
                            is_have_work = true;
                        }
                    }

                }
            }
            ImageView home = findViewById(R.id.home);
            home_v = home;
            home.setImageResource(R.drawable.ic_home2_vector);
            if (!is_have_home) {
                home.setImageResource(R.drawable.ic_home_vector);
                Bitmap point = bitmapDescriptorFromVector_color(MapAddressPickUp.this, TaxiService.getInstance().is_New_theme() ? R.drawable.ic_home_vector : R.drawable.ic_home_vector, TaxiService.getInstance().getBrandColor2());

                home.setImageBitmap(point);

            }
            final boolean finalIs_have_home = is_have_home;
            final GetFavoriteAddress2 finalFav = favh;
            home.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public void onClick(View view) {
                    // A home tap writes the favorite into slot 1, refreshes the finish labels and
                    // opens OrderActivity, exactly as in GetFavAdrAll.
                    if (finalIs_have_home) {

                        if (finalFav != null) {
                            AddressPush result_home = null;
                            result_home = new AddressPush();
                            result_home.setCity(finalFav.getAddress().getGeocode().getCity());
                            result_home.setStreet(finalFav.getAddress().getGeocode().getStreet());
                            result_home.setHouse(finalFav.getAddress().getGeocode().getHome());
                            result_home.setLatitude(finalFav.getAddress().getGeocode().getCoords().getLat());
                            result_home.setLongitude(finalFav.getAddress().getGeocode().getCoords().getLng());
                            result_home.set_PlaceName(finalFav.getAddress().getGeocode().getPlaceName());

                            NewGeocode newGeocode = new NewGeocode();
                            newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
                            MapReverseGeocodeV2 mapReverseGeocode = new MapReverseGeocodeV2();
                            mapReverseGeocode.setGeocode(finalFav.getAddress().getGeocode());
                            mapReverseGeocode.setMain(finalFav.getAddress().getMain());
                            mapReverseGeocode.setSecondary(finalFav.getAddress().getSecondary());
                            mapReverseGeocode.setPlaceId(finalFav.getAddress().getPlaceId());
                            newGeocode.setMapReverseGeocodeV2(mapReverseGeocode);
                            result_home.setAddressNew(newGeocode);
                            // Slot-1 rule: a route holding only the pickup gets the destination
                            // appended; a longer one has index 1 replaced.
                            ArrayList<LatLng> route_end = Order.getInstance().get_route();
                            if (route_end.size() == 1) {
                                route_end.add(new LatLng(result_home.getLatitude(), result_home.getLongitude()));
                                Order.getInstance().setRoute(route_end);
                                Order.getInstance().getRoad().add(result_home);
                            } else {
                                route_end.set(1, new LatLng(result_home.getLatitude(), result_home.getLongitude()));
                                Order.getInstance().setRoute(route_end);
                                Order.getInstance().getRoad().set(1, result_home);
                            }
                            if (Order.getInstance().getRoad(1).getAddressNew() != null) {
                                textfinish.setText(finalFav.getAddress().getMain());
                            }

                            TextView finishCity = findViewById(R.id.finish_city);
                            if (Order.getInstance().getRoad(1).getCity().trim().equals("")) {
                                finishCity.setVisibility(View.GONE);
                            } else {
                                finishCity.setVisibility(View.VISIBLE);
                                finishCity.setText(Order.getInstance().getRoad(1).getCity());
                            }

                            Intent intent = new Intent(MapAddressPickUp.this, OrderActivity.class);
                            Order.getInstance().getRoad(0).setHousing(save_housing);
                            Order.getInstance().getRoad(0).setEntrance(save_entrance);
                            Order.getInstance().getRoad(0).setRoom(save_room);
                            intent.putExtra("SET_CURRENT_STATE_OF_ORDER", new Gson().toJson(Order.getInstance()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                    } else {
                        Intent intent = new Intent(MapAddressPickUp.this, FavoritesActivity.class);
                        intent.putExtra("fromMapPick", "goto_edit_home");

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            ImageView portfolio = findViewById(R.id.portfolio);
            portfolio.setImageResource(R.drawable.ic_work2_vector);
            if (!is_have_work) {
                portfolio.setImageResource(R.drawable.ic_portfwlio_vector);
                Bitmap point = bitmapDescriptorFromVector_color(MapAddressPickUp.this, TaxiService.getInstance().is_New_theme() ? R.drawable.ic_portfwlio_vector : R.drawable.ic_portfwlio_vector, TaxiService.getInstance().getBrandColor2());

                portfolio.setImageBitmap(point);

            }
            final boolean finalIs_have_work = is_have_work;
            final GetFavoriteAddress2 finalFav_work = favw;
            portfolio.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public void onClick(View view) {
                    // A work tap follows the same path as the home tap, building the destination
                    // from the saved work favorite.
                    if (finalIs_have_work) {


                        AddressPush result_w = null;
                        result_w = new AddressPush();
                        result_w.setCity(finalFav_work.getAddress().getGeocode().getCity());
                        result_w.setStreet(finalFav_work.getAddress().getGeocode().getStreet());
                        result_w.setHouse(finalFav_work.getAddress().getGeocode().getHome());
                        result_w.setLatitude(finalFav_work.getAddress().getGeocode().getCoords().getLat());
                        result_w.setLongitude(finalFav_work.getAddress().getGeocode().getCoords().getLng());
                        result_w.set_PlaceName(finalFav_work.getAddress().getGeocode().getPlaceName());

                        NewGeocode newGeocode = new NewGeocode();
                        newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
                        MapReverseGeocodeV2 mapReverseGeocode = new MapReverseGeocodeV2();
                        mapReverseGeocode.setGeocode(finalFav_work.getAddress().getGeocode());
                        mapReverseGeocode.setMain(finalFav_work.getAddress().getMain());
                        mapReverseGeocode.setSecondary(finalFav_work.getAddress().getSecondary());
                        mapReverseGeocode.setPlaceId(finalFav_work.getAddress().getPlaceId());
                        newGeocode.setMapReverseGeocodeV2(mapReverseGeocode);
                        result_w.setAddressNew(newGeocode);
                        ArrayList<LatLng> route_end = Order.getInstance().get_route();
                        if (route_end.size() == 1) {
                            route_end.add(new LatLng(result_w.getLatitude(), result_w.getLongitude()));
                            Order.getInstance().setRoute(route_end);
                            Order.getInstance().getRoad().add(result_w);
                        } else {
                            route_end.set(1, new LatLng(result_w.getLatitude(), result_w.getLongitude()));
                            Order.getInstance().setRoute(route_end);
                            Order.getInstance().getRoad().set(1, result_w);
                        }

                        if (Order.getInstance().getRoad(1).getAddressNew() != null) {
                            textfinish.setText(finalFav_work.getAddress().getMain());
                        }

                        TextView finishCity = findViewById(R.id.finish_city);
                        if (Order.getInstance().getRoad(1).getCity().trim().equals("")) {
                            finishCity.setVisibility(View.GONE);
                        } else {
                            finishCity.setVisibility(View.VISIBLE);
                            finishCity.setText(Order.getInstance().getRoad(1).getCity());
                        }
                        Intent intent = new Intent(MapAddressPickUp.this, OrderActivity.class);
                        Order.getInstance().getRoad(0).setHousing(save_housing);
                        Order.getInstance().getRoad(0).setEntrance(save_entrance);
                        Order.getInstance().getRoad(0).setRoom(save_room);
                        intent.putExtra("SET_CURRENT_STATE_OF_ORDER", new Gson().toJson(Order.getInstance()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else {
                        Intent intent = new Intent(MapAddressPickUp.this, FavoritesActivity.class);
                        intent.putExtra("fromMapPick", "goto_edit_work");

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            if (MapAddressPickUp.this.PACKAGE_NAME.equals("vaven.taxi")) {
                portfolio.setVisibility(View.GONE);
                home.setVisibility(View.GONE);
            }

            // When a destination is required the main button is hidden and the drop-off row shown;
            // otherwise the reverse.
            if (getCurrentSettings().isRequireEndAddress()) {
                mAction.setVisibility(View.GONE);
            } else {
                mAction.setVisibility(View.VISIBLE);
            }
            if (getCurrentSettings().isRequireEndAddress()) {
                findViewById(R.id.lin_drop_off).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.lin_drop_off).setVisibility(View.GONE);
            }
        }
        // Recorded after all updates so the next call measures its one-second gap from here.
        time_update = System.currentTimeMillis();
        // Restores the overlay hidden by the camera listeners once an address arrives: the
        // container, Google's watermark and the my-location button. Any exception during the
        // watermark lookup is ignored, leaving that view as it was.
        if ((TaxiService.getInstance().is_New_theme())) {
            container.setVisibility(View.VISIBLE);
            View mapFragmentView = findViewById(R.id.map);
            // The map view may be missing the Google watermark
            if (mapFragmentView != null) {


                try {
                    ViewGroup watermarkParent = (ViewGroup) mapFragmentView.findViewWithTag("GoogleWatermark").getParent();
                    if (watermarkParent != null) {
                        watermarkParent.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
            img_my_loc.setVisibility(View.VISIBLE);
            // The main button reappears only when no destination is required, and is re-enabled in
            // both cases.
            if (!getCurrentSettings().isRequireEndAddress()) {
                mAction.setVisibility(View.VISIBLE);
            }
            mAction.setEnabled(true);
            mAction.setClickable(true);
        }


    }

    /**
     * The full address is shown as the hint of the title view, not as its text.
     */
    @Override
    public void setMapTitleAddress(String address) {
        mapTitleAddress.setHint(address);
    }

    @Override
    public void useConfirmButton(boolean enable) {
        mAction.setEnabled(enable);
    }

    @Override
    public void showGpsButton(boolean show) {
        gpsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * An open drawer is closed first. Otherwise a second press within 2000 ms clears the whole
     * order and leaves; presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s each show
     * the hint again.
     */
    @Override
    public void onBackPressed() {

        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
                return;
            }
        }
        if (doubleBackToExitPressedOnce) {
            Order.getInstance().cleanAll();
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;

        Toasty.info(this, R.string.back_button_press_for_exit, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;

            }
        }, 2000);
    }

    /**
     * Without a temporary address in the order, only a hint is shown. Otherwise a dialog shows the
     * current title and address, prefilled with the saved housing, entrance and room and the order
     * comment, and hides each input the service settings do not allow.
     */
    private void getConfirmation(final Order order, final int index, final boolean isEdit) {
        if (order == null || order.getTemp() == null) {
            Toasty.info(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(MapAddressPickUp.this);

        @SuppressLint("InflateParams")
        View dialogView = MapAddressPickUp.this.getLayoutInflater().inflate(R.layout.dialog_address_confirm, null);
        builder.setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.title_point)).setText(placeMapTitlePoint.getText());
        ((TextView) dialogView.findViewById(R.id.address_point)).setHint(mapTitleAddress.getHint());

        final TextInputEditText housing = dialogView.findViewById(R.id.housing);
        housing.setText(save_housing);
        housing.setHintTextColor(Color.RED);

        final TextInputEditText entrance = dialogView.findViewById(R.id.entrance);
        entrance.setText(save_entrance);
        // Focus starts on the entrance field.
        entrance.requestFocus();

        final TextInputEditText room = dialogView.findViewById(R.id.room);
        room.setText(save_room);

        final TextInputLayout layoutH = dialogView.findViewById(R.id.input_layout_housing);
        final TextInputLayout layoutE = dialogView.findViewById(R.id.input_layout_entrance);
        final TextInputLayout layoutR = dialogView.findViewById(R.id.input_layout_room);
        if (!TaxiService.getInstance().getSettings().isallow_input_building()) {
            layoutH.setVisibility(View.GONE);
        }
        if (!TaxiService.getInstance().getSettings().isallow_input_entrance()) {
            layoutE.setVisibility(View.GONE);
        }
        if (!TaxiService.getInstance().getSettings().isallow_input_apartment()) {
            layoutR.setVisibility(View.GONE);
        }

        final TextInputEditText note = dialogView.findViewById(R.id.comments);
        note.setText(order.getComment());

        final AlertDialog dialog = builder.create();
        dialog.show();
        set_buttons(dialogView.findViewById(R.id.btnContinue), TaxiService.getInstance().getBrandColor());
        // Continue passes the four texts in a fixed order (housing, entrance, room, note), which
        // setConfirmedOrder reads by position, and then closes the dialog.
        dialogView.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConfirmedOrder(
                        order,
                        index,
                        isEdit,
                        housing.getText().toString(),
                        entrance.getText().toString(),
                        room.getText().toString(),
                        note.getText().toString()
                );
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * Applies the dialog values unless the title still shows address_not_detect. params must hold
     * four strings; they are stored on the temporary address, in the save_* fields and on road 0,
     * and the note becomes the order comment. The old theme then always proceeds; the new theme
     * proceeds only while extra options are visible.
     */
    private void setConfirmedOrder(Order order, final int index, final boolean isEdit, String... params) {
        AddressPush temp = order.getTemp();
        if (getString(R.string.address_not_detect).equals(placeMapTitlePoint.getText().toString())) {
            Toasty.error(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
        } else {
            if (temp != null) {
                if (params != null && params.length > 0) {
                    temp.setHousing(params[0]);
                    temp.setEntrance(params[1]);
                    temp.setRoom(params[2]);
                    save_housing = params[0];
                    save_entrance = params[1];
                    save_room = params[2];
                    Order.getInstance().getRoad(0).setHousing(save_housing);
                    Order.getInstance().getRoad(0).setEntrance(save_entrance);
                    Order.getInstance().getRoad(0).setRoom(save_room);
                    order.setComment(params[3]);
                    Button adress_info = findViewById(R.id.but_add_adress_info2);
                    // Builds the short label for the address-info button by joining non-blank
                    // parts with "/". Housing blank, entrance "2", room "15" gives "2/15"; housing
                    // "B", entrance "3", room blank gives "B/3"; all three blank gives the porch
                    // string. Housing "B", entrance blank, room "15" takes the last branch and
                    // gives "B//15".
                    String housing=getString(R.string.porch);
                    String PACKAGE_NAME = getApplicationContext().getPackageName();
                    if (save_housing.trim().equals("")) {
                        if (save_entrance.trim().equals("")) {
                            if (save_room.trim().equals("")) {
                                housing = getString(R.string.porch);
                                if (PACKAGE_NAME.equals("vaven.taxi")) {
                                    housing = "Puerta";
                                }
                            } else {
                                housing = save_room;
                            }
                        } else {
                            if (save_room.trim().equals("")) {
                                housing = save_entrance;
                            } else {
                                housing = save_entrance + "/" + save_room;
                            }

                        }
                    } else {
                        if (save_housing.trim().equals("")) {
                            if (save_room.trim().equals("")) {
                                housing = save_housing;
                            } else {
                                housing = save_housing + "/" + save_room;
                            }
                        } else {
                            if (save_room.trim().equals("")) {
                                housing = save_housing + "/" + save_entrance;
                            } else {
                                housing = save_housing + "/" + save_entrance + "/" + save_room;
                            }
                        }

                    }
                    if (TaxiService.getInstance().is_New_theme()) {
                        adress_info.setText(housing);
                    }
                    // With all three inputs disabled there is nothing to summarize, so the button
                    // is hidden.
                    if (!TaxiService.getInstance().getSettings().isallow_input_building() && !TaxiService.getInstance().getSettings().isallow_input_entrance() && !TaxiService.getInstance().getSettings().isallow_input_apartment()) {
                        adress_info.setVisibility(View.GONE);
                    }
                }
                // Stores the updated temporary address back on the order.
                order.setTemp(temp);
                if (!TaxiService.getInstance().is_New_theme()) {
                    Order.getInstance().getRoad(0).setHousing(save_housing);
                    Order.getInstance().getRoad(0).setEntrance(save_entrance);
                    Order.getInstance().getRoad(0).setRoom(save_room);
                    getButtonAction(Order.getInstance(), index, isEdit);
                }
                if (TaxiService.getInstance().is_New_theme()) {
                    if (isExtraOptionsVisible()) {
                        Order.getInstance().getRoad(0).setHousing(save_housing);
                        Order.getInstance().getRoad(0).setEntrance(save_entrance);
                        Order.getInstance().getRoad(0).setRoom(save_room);
                        getButtonAction(Order.getInstance(), index, false);
                    }
                }
            }
        }
    }

    /**
     * Matches the start calls in onStart for the Yandex view and MapKit.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (Map_name.equals("YANDEX")) {
            mapview.onStop();
            MapKitFactory.getInstance().onStop();
        }
    }

    /**
     * Loads a vector drawable with VectorMaster, fills its path named "a1" with the given colour
     * string, and draws it at its intrinsic size into a new ARGB_8888 bitmap. Each drawable passed
     * in needs an "a1" path, and Color.parseColor rejects strings it cannot parse by throwing
     * IllegalArgumentException.
     */
    public static Bitmap bitmapDescriptorFromVector_color(Context context, int vectorResId, String color) {
        VectorMasterDrawable vectorDrawable = new VectorMasterDrawable(context, vectorResId);
        vectorDrawable.getPathModelByName("a1").setFillColor(Color.parseColor(color));
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);

        return bitmap;
    }

    /**
     * Keeps the Google map, and in the old theme moves the camera to the pickup point at zoom 15.
     * It then sets the my-location listener, chooses the built-in location button by theme, and
     * hides the overlay whenever the camera starts to move.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        Map = googleMap;
        if ((Order.getInstance().get_route() != null) && (Order.getInstance().get_route().size() > 0)) {
            if (!TaxiService.getInstance().is_New_theme()) {
                CameraUpdate location = CameraUpdateFactory.newLatLngZoom(new LatLng(Order.getInstance().get_route().get(0).latitude, Order.getInstance().get_route().get(0).longitude), 15);
                googleMap.moveCamera(location);
            }

        }

        // getMyLocation returns null until the map's location layer has a fix, and the tap is then
        // ignored. With a fix the Google camera moves to zoom 15, and on Yandex the MapKit view
        // moves as well.
        img_my_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(MapAddressPickUp.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MapAddressPickUp.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location myLocation = googleMap.getMyLocation();

                if (myLocation != null) {
                    LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                    CameraUpdate update2 = CameraUpdateFactory.newLatLngZoom(myLatLng, 15);
                    googleMap.moveCamera(update2);

                    if (Map_name.equals("YANDEX")) {
                        mapview.getMap().move(
                                new CameraPosition(new Point(myLatLng.latitude,
                                        myLatLng.longitude), 15.0f, 0.0f, 0.0f));
                    }
                }

            }

        });

        // The built-in my-location button appears only in the old theme; the new theme uses
        // img_my_loc instead.
        if (!TaxiService.getInstance().is_New_theme()) {
            Map.getUiSettings().setMyLocationButtonEnabled(true);
        } else {
            Map.getUiSettings().setMyLocationButtonEnabled(false);
        }


        // Each camera move sets TaxiService's update flag, which setPlaceMapTitlePoint requires
        // before changing the pickup, and hides the overlay until the next address arrives.
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {

                TaxiService.getInstance().setUpdateMap(true);
                container.setVisibility(View.GONE);
                ViewGroup watermarkParent = (ViewGroup) findViewById(R.id.map).findViewWithTag("GoogleWatermark").getParent();
                watermarkParent.setVisibility(View.GONE);
                img_my_loc.setVisibility(View.GONE);
            }
        });
    }

    /**
     * For Yandex, every camera change, including the final one, hides the overlay;
     * setPlaceMapTitlePoint shows it again.
     */
    @Override
    public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateSource cameraUpdateSource, boolean finished) {
        if (Map_name.equals("YANDEX")) {
            container.setVisibility(View.GONE);

            // The hidden Google map may not have built its watermark yet, e.g. at the start.
            View watermark = findViewById(R.id.map).findViewWithTag("GoogleWatermark");
            if (watermark != null) {
                ((ViewGroup) watermark.getParent()).setVisibility(View.GONE);
            }
            img_my_loc.setVisibility(View.GONE);
        }
    }
    /**
     * Overlay over the map that is hidden while the camera moves and shown again when an address
     * arrives.
     */
    LinearLayout container;


    /**
     * Fetches the customer's most used addresses. On success the entries are appended to
     * current_list on the UI thread and the first two fill Adress1 and Adress2 as destination
     * shortcuts; an empty or unreadable reply, or a failure, hides both buttons and the
     * lin_drop_off2 row.
     */
    public void GetHistory() {
        new GetFavHistory(this, TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode(), (Locale.getDefault().toString())).getHis(new GetFavHistory.CustomCallback() {
            @Override
            public void onSucess(String value) {

                Gson gson = new Gson();

                MapAddressPickUp.this.runOnUiThread(new Runnable() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public void run() {
                        GetTopAdress result = null;

                        result = gson.fromJson(value, GetTopAdress.class);
                        if (result != null) {
                            if (result.getGetTopAddresses() != null) {
                                // Entries are appended without clearing, so a second successful
                                // load leaves the older entries in positions 0 and 1.
                                for (int i = 0; i < result.getGetTopAddresses().size(); i++) {
                                    MapAddressPickUp.this.current_list.add(result.getGetTopAddresses().get(i));


                                }
                                // This runs already on the UI thread, where runOnUiThread executes
                                // the runnable at once.
                                MapAddressPickUp.this.runOnUiThread(new Runnable() {
                                    @SuppressLint("ClickableViewAccessibility")
                                    @Override
                                    public void run() {
                                        // With no entries the drop-off row and both buttons are
                                        // hidden, and when a destination is required, the main
                                        // button and lin_drop_off2 as well.
                                        if (MapAddressPickUp.this.current_list.size() > 0) {
                                            Adress1.setText(MapAddressPickUp.this.current_list.get(0).getMain());
                                            Adress1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Reads entry 0 at tap time and turns it into the
                                                    // destination using the same steps as the favorite
                                                    // buttons: copy the geocode, wrap it in NewGeocode,
                                                    // write slot 1, then open OrderActivity.
                                                    AddressPush result1;
                                                    result1 = new AddressPush();
                                                    result1.setCity(MapAddressPickUp.this.current_list.get(0).getGeocode().getCity());
                                                    result1.setStreet(MapAddressPickUp.this.current_list.get(0).getGeocode().getStreet());
                                                    result1.setHouse(MapAddressPickUp.this.current_list.get(0).getGeocode().getHome());
                                                    result1.setLatitude(MapAddressPickUp.this.current_list.get(0).getGeocode().getCoords().getLat());
                                                    result1.setLongitude(MapAddressPickUp.this.current_list.get(0).getGeocode().getCoords().getLng());
                                                    result1.set_PlaceName(MapAddressPickUp.this.current_list.get(0).getGeocode().getPlaceName());
                                                    NewGeocode newGeocode = new NewGeocode();
                                                    newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
                                                    MapReverseGeocodeV2 mapReverseGeocode = new MapReverseGeocodeV2();
                                                    mapReverseGeocode.setGeocode(MapAddressPickUp.this.current_list.get(0).getGeocode());
                                                    mapReverseGeocode.setMain(MapAddressPickUp.this.current_list.get(0).getMain());
                                                    mapReverseGeocode.setSecondary(MapAddressPickUp.this.current_list.get(0).getSecondary());
                                                    mapReverseGeocode.setPlaceId(MapAddressPickUp.this.current_list.get(0).getPlaceId());
                                                    newGeocode.setMapReverseGeocodeV2(mapReverseGeocode);
                                                    result1.setAddressNew(newGeocode);
                                                    ArrayList<LatLng> route_end = Order.getInstance().get_route();
                                                    if (route_end.size() == 1) {
                                                        route_end.add(new LatLng(result1.getLatitude(), result1.getLongitude()));
                                                        Order.getInstance().setRoute(route_end);
                                                        Order.getInstance().getRoad().add(result1);
                                                    } else {
                                                        route_end.set(1, new LatLng(result1.getLatitude(), result1.getLongitude()));
                                                        Order.getInstance().setRoute(route_end);
                                                        Order.getInstance().getRoad().set(1, result1);
                                                    }
                                                    if (Order.getInstance().getRoad(1).getAddressNew() != null) {
                                                        textfinish.setText(MapAddressPickUp.this.current_list.get(0).getMain());
                                                    }
                                                    TextView finishCity = findViewById(R.id.finish_city);
                                                    if (Order.getInstance().getRoad(1).getCity().trim().equals("")) {
                                                        finishCity.setVisibility(View.GONE);
                                                    } else {
                                                        finishCity.setVisibility(View.VISIBLE);
                                                        finishCity.setText(Order.getInstance().getRoad(1).getCity());
                                                    }
                                                    Intent intent = new Intent(MapAddressPickUp.this, OrderActivity.class);
                                                    Order.getInstance().getRoad(0).setHousing(MapAddressPickUp.this.save_housing);
                                                    Order.getInstance().getRoad(0).setEntrance(MapAddressPickUp.this.save_entrance);
                                                    Order.getInstance().getRoad(0).setRoom(MapAddressPickUp.this.save_room);
                                                    intent.putExtra("SET_CURRENT_STATE_OF_ORDER", new Gson().toJson(Order.getInstance()));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            });
                                        } else {
                                            findViewById(R.id.lin_drop_off).setVisibility(View.GONE);
                                            if (getCurrentSettings().isRequireEndAddress()) {
                                                mAction.setVisibility(View.GONE);
                                                findViewById(R.id.lin_drop_off2).setVisibility(View.GONE);
                                            }
                                            Adress1.setVisibility(View.GONE);
                                            Adress2.setVisibility(View.GONE);
                                        }
                                        // A second entry fills Adress2 and, when a destination is
                                        // required, shows the drop-off row again.
                                        if (MapAddressPickUp.this.current_list.size() > 1) {
                                            if (getCurrentSettings().isRequireEndAddress()) {
                                                findViewById(R.id.lin_drop_off).setVisibility(View.VISIBLE);
                                            }
                                            Adress2.setText(MapAddressPickUp.this.current_list.get(1).getMain());
                                            Adress2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AddressPush result1;
                                                    result1 = new AddressPush();
                                                    result1.setCity(MapAddressPickUp.this.current_list.get(1).getGeocode().getCity());
                                                    result1.setStreet(MapAddressPickUp.this.current_list.get(1).getGeocode().getStreet());
                                                    result1.setHouse(MapAddressPickUp.this.current_list.get(1).getGeocode().getHome());
                                                    result1.setLatitude(MapAddressPickUp.this.current_list.get(1).getGeocode().getCoords().getLat());
                                                    result1.setLongitude(MapAddressPickUp.this.current_list.get(1).getGeocode().getCoords().getLng());
                                                    result1.set_PlaceName(MapAddressPickUp.this.current_list.get(1).getGeocode().getPlaceName());
                                                    NewGeocode newGeocode = new NewGeocode();
                                                    newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
                                                    MapReverseGeocodeV2 mapReverseGeocode = new MapReverseGeocodeV2();
                                                    mapReverseGeocode.setGeocode(MapAddressPickUp.this.current_list.get(1).getGeocode());
                                                    mapReverseGeocode.setMain(MapAddressPickUp.this.current_list.get(1).getMain());
                                                    mapReverseGeocode.setSecondary(MapAddressPickUp.this.current_list.get(1).getSecondary());
                                                    mapReverseGeocode.setPlaceId(MapAddressPickUp.this.current_list.get(1).getPlaceId());
                                                    newGeocode.setMapReverseGeocodeV2(mapReverseGeocode);
                                                    result1.setAddressNew(newGeocode);
                                                    ArrayList<LatLng> route_end = Order.getInstance().get_route();
                                                    if (route_end.size() == 1) {
                                                        route_end.add(new LatLng(result1.getLatitude(), result1.getLongitude()));
                                                        Order.getInstance().setRoute(route_end);
                                                        Order.getInstance().getRoad().add(result1);
                                                    } else {
                                                        route_end.set(1, new LatLng(result1.getLatitude(), result1.getLongitude()));
                                                        Order.getInstance().setRoute(route_end);
                                                        Order.getInstance().getRoad().set(1, result1);
                                                    }
                                                    if (Order.getInstance().getRoad(1).getAddressNew() != null) {
                                                        textfinish.setText(MapAddressPickUp.this.current_list.get(1).getMain());
                                                    }
                                                    TextView finishCity = findViewById(R.id.finish_city);
                                                    if (Order.getInstance().getRoad(1).getCity().trim().equals("")) {
                                                        finishCity.setVisibility(View.GONE);
                                                    } else {
                                                        finishCity.setVisibility(View.VISIBLE);
                                                        finishCity.setText(Order.getInstance().getRoad(1).getCity());
                                                    }
                                                    Intent intent = new Intent(MapAddressPickUp.this, OrderActivity.class);
                                                    Order.getInstance().getRoad(0).setHousing(MapAddressPickUp.this.save_housing);
                                                    Order.getInstance().getRoad(0).setEntrance(MapAddressPickUp.this.save_entrance);
                                                    Order.getInstance().getRoad(0).setRoom(MapAddressPickUp.this.save_room);
                                                    intent.putExtra("SET_CURRENT_STATE_OF_ORDER", new Gson().toJson(Order.getInstance()));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            });
                                        } else {
                                            Adress2.setVisibility(View.GONE);
                                        }

                                    }
                                });


                            } else {
                                findViewById(R.id.lin_drop_off2).setVisibility(View.GONE);
                                Adress1.setVisibility(View.GONE);
                                Adress2.setVisibility(View.GONE);
                            }
                        } else {
                            findViewById(R.id.lin_drop_off2).setVisibility(View.GONE);
                            Adress1.setVisibility(View.GONE);
                            Adress2.setVisibility(View.GONE);
                        }
                    }
                });

            }

            // A failed load hides the history shortcuts and logs the error text.
            @Override
            public void onFailure(String ErrorValue) {
                MapAddressPickUp.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.lin_drop_off2).setVisibility(View.GONE);
                        Adress1.setVisibility(View.GONE);
                        Adress2.setVisibility(View.GONE);
                    }
                });
                Log.e("df0fldfdsf", ErrorValue);
            }
        });
    }
}
