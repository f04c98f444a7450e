/*
 * Lets the rider pin a place name passed in by the caller onto a map and register it with the
 * server as a new address. The result is returned either as the whole updated order or, for
 * favourites, as the bare server address. The map type from the service settings picks the layout.
 * Yandex MapKit is started and stopped alongside the activity, while the Google map fragment is
 * looked up on both layouts. Each time the Google camera settles, its centre is written into the
 * shared address field. Both buttons then send that field, or zero coordinates, through
 * GetAddNewAdress and edit the route stored on the Order singleton at the index given by
 * TaxiService.getAutoC_roads.
 */
package org.ta.easy.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import java.util.List;
import java.util.Locale;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.GetAddNewAdress;
import org.ta.easy.queries.newgeo.MapReverseGeocodeV2;
import org.ta.easy.queries.newgeo.NewGeocode;

public class AddFindNewActivity extends BaseActivity implements OnMapReadyCallback {


    /**
     * Besides returning the layout id, stores the map type name in Map_name, which every later
     * lifecycle method and click handler compares with "YANDEX". onCreate reads it right away, so
     * this must have run first. MapKitFactory.initialize is called only on the Yandex branch, and
     * any other map type falls through to the Google layout.
     */
    @Override
    public int setResourceLayout() {
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();
        switch (Map_name) {
            case "YANDEX":
                MapKitFactory.initialize(this);
                return R.layout.activity_add_find_new_yandex;
            default:
                return R.layout.activity_add_find_new;
        }
    }


    /**
     * Each time the activity becomes visible, the Yandex map is recentred on the coordinates kept
     * in TaxiService at zoom 15, with azimuth and tilt 0. The start is then forwarded to both the
     * MapView and MapKit, which need these lifecycle calls to render.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Map_name.equals("YANDEX")) {
            mapview = findViewById(R.id.mapview);
            TaxiService taxiService = TaxiService.getInstance();
            mapview.getMap().move(new CameraPosition(new Point(taxiService.getLatLng().latitude, taxiService.getLatLng().longitude), 15, 0, 0));
            mapview.onStart();
            MapKitFactory.getInstance().onStart();
        }
    }

    /**
     * Mirrors onStart, so the Yandex view and MapKit are stopped only when they were started, and
     * Google layouts are left untouched.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (Map_name.equals("YANDEX")) {
            mapview.onStop();
            MapKitFactory.getInstance().onStop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        product_details_title = findViewById(R.id.product_details_title);
        mToolbar = findViewById(R.id.toolbar);
        butt1 = findViewById(R.id.butt1);
        butt2 = findViewById(R.id.butt2);
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        set_buttons(findViewById(R.id.butt1), TaxiService.getInstance().getBrandColor());
        set_buttons(findViewById(R.id.butt2), TaxiService.getInstance().getBrandColor());
        // Repeats the onStart recentring so the Yandex map is positioned before it first appears.
        // MapKit is stopped and then restarted here.
        if (Map_name.equals("YANDEX")) {
            mapview = findViewById(R.id.mapview);
            TaxiService taxiService = TaxiService.getInstance();
            mapview.getMap().move(new CameraPosition(new Point(taxiService.getLatLng().latitude, taxiService.getLatLng().longitude), 15, 0, 0));
            mapview.onStart();
            MapKitFactory.getInstance().onStop();
            MapKitFactory.getInstance().onStart();
        }

        // "puter" holds the place name the rider typed, which is sent to the server and shown in
        // the title. "isfav" is only ever tested for null: when it is present, the
        // favourite-address path is chosen in both button handlers.
        Intent intent = getIntent();
        put = intent.getStringExtra("puter");
        final String isfav = intent.getStringExtra("isfav");

        if (put != null) {
            // The name is wrapped in bold tags and substituted into the add_act string resource,
            // so the title renders it in bold. When the extra is missing, the layout's default
            // title stays.
            product_details_title.setText(Html.fromHtml(getString(R.string.add_act, "<b>" + put + "</b>")));
        }
        // The fragment is looked up on both layouts; its async callback, onMapReady, installs the
        // camera-idle listener that fills the address field.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        img_my_loc2 = findViewById(R.id.img_my_loc2);
        // The centre pin drawable is tinted with the service's second brand colour and shown as a
        // bitmap over the map.
        final Bitmap bitmap = MapAddressPickUp.bitmapDescriptorFromVector_color(this, R.drawable.ic_mdi_location_on, TaxiService.getInstance().getBrandColor2());
        AppCompatImageView imageView = findViewById(R.id.location);
        imageView.setImageBitmap(bitmap);

        // Registers the typed name with no location: the request always carries latitude and
        // longitude 0.00, whatever point the map shows.
        butt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    new GetAddNewAdress(AddFindNewActivity.this, TaxiService.getInstance().getId(),
                            Customer.getInstance().getPhone(), Customer.getInstance().getCode(),
                            Locale.getDefault().toString(), put, 0.00, 0.00).getAddNew(new GetAddNewAdress.CustomCallback() {
                        @Override
                        public void onSucess(String value) {
                            Log.e("dfldsfkdsf", value);


                            final Gson gson = new Gson();

                            // The server reply is parsed into UnDf, whose undefined_address holds
                            // the geocode built from the name.
                            final UnDf unDf = gson.fromJson(value, UnDf.class);
                            if (address != null)

                                if (address.getAddressNew() != null) {

                                    if (isfav == null) {
                                        // The server's geocode replaces the address's geocode, its
                                        // coordinates are forced to 0.00, and city, street, place
                                        // name, entrance and house are copied onto the address
                                        // itself.
                                        address.getAddressNew().setMapReverseGeocodeV2(unDf.getUndefinedAddress());
                                        address.getAddressNew().getMapReverseGeocodeV2().getGeocode().getCoords().setLat(0.00);
                                        address.getAddressNew().getMapReverseGeocodeV2().getGeocode().getCoords().setLng(0.00);
                                        address.getAddressNew().getMapReverseGeocodeV2().getGeocode().setCity(unDf.getUndefinedAddress().getGeocode().getCity());
                                        address.getAddressNew().getMapReverseGeocodeV2().getGeocode().setStreet(unDf.getUndefinedAddress().getGeocode().getStreet());
                                        address.getAddressNew().getMapReverseGeocodeV2().getGeocode().setPlaceName(unDf.getUndefinedAddress().getGeocode().getPlaceName());
                                        address.set_PlaceName(unDf.getUndefinedAddress().getGeocode().getPlaceName());
                                        address.setCity(unDf.getUndefinedAddress().getGeocode().getCity());
                                        address.setEntrance(unDf.getUndefinedAddress().getGeocode().getEntrance());
                                        address.setHouse(unDf.getUndefinedAddress().getGeocode().getHome());
                                        address.setStreet(unDf.getUndefinedAddress().getGeocode().getStreet());
                                        address.getAddressNew().getMapReverseGeocodeV2().getGeocode().setStreet(unDf.getUndefinedAddress().getGeocode().getStreet());
                                        address.getAddressNew().getMapReverseGeocodeV2().getGeocode().setPlaceName(unDf.getUndefinedAddress().getGeocode().getPlaceName());

                                        // getAutoC_roads is the index of the route point being
                                        // edited. For example, with index 1 and a road of 3
                                        // points, 3 >= 2, so point 1 is replaced. With a road of 1
                                        // point, 1 < 2, so the address is appended and lands at
                                        // index 1.
                                        if (Order.getInstance().getRoad().size() >= TaxiService.getInstance().getAutoC_roads() + 1) {

                                            Order.getInstance().getRoad().set(TaxiService.getInstance().getAutoC_roads(), address);

                                            // The route entry is also given 0.00 coordinates,
                                            // matching the zeroed geocode above.
                                            Order.getInstance().getRoad().get(TaxiService.getInstance().getAutoC_roads()).setLatitude(0.00);
                                            Order.getInstance().getRoad().get(TaxiService.getInstance().getAutoC_roads()).setLongitude(0.00);
                                        } else {
                                            Order.getInstance().getRoad().add(address);
                                            Order.getInstance().getRoad().get(Order.getInstance().getRoad().size() - 1).setLatitude(0.00);
                                            Order.getInstance().getRoad().get(Order.getInstance().getRoad().size() - 1).setLongitude(0.00);

                                        }
                                        TaxiService.getInstance().setUpdateMap(false);
                                        // The caller receives the whole Order singleton serialized
                                        // by Gson under "MapsActivityEditableResult", not just the
                                        // edited point.
                                        setResult(RESULT_OK, new Intent().putExtra("MapsActivityEditableResult", gson.toJson(Order.getInstance())));
                                        finish();
                                    } else {
                                        // In favourite mode the order is left alone and only the
                                        // server's address is returned, under "NEWADD".
                                        setResult(RESULT_OK, new Intent().putExtra("NEWADD", gson.toJson(unDf.getUndefinedAddress())));
                                        finish();

                                    }

                                } else
                                    Log.e("dfldsfkdsf", "1");
                            else
                                Log.e("dfldsfkdsf", "2");


                        }

                        // Failures are ignored: no result is set and the activity stays open, so
                        // the rider can press again.
                        @Override
                        public void onFailure(String errorValue) {

                        }
                    });
                }
            }
        });

        // Registers the typed name at the point chosen on the map, using the coordinates kept in
        // the address field.
        butt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {


                    GetAddNewAdress getAddNewAdress = null;
                    // On the Yandex layout the point is the one under the map the rider sees; the
                    // Google map beneath it does not follow its moves.
                    if (Map_name.equals("YANDEX")) {
                        address.setLatitude(mapview.getMap().getCameraPosition().getTarget().getLatitude());
                        address.setLongitude(mapview.getMap().getCameraPosition().getTarget().getLongitude());
                    }
                    // The field is created with the activity, so the zero-coordinate branch is
                    // reached only if it has been set to null.
                    if (address != null) {

                        getAddNewAdress = new GetAddNewAdress(AddFindNewActivity.this, TaxiService.getInstance().getId(),
                                Customer.getInstance().getPhone(), Customer.getInstance().getCode(),
                                Locale.getDefault().toString(), put, address.getLatitude(), address.getLongitude());

                    } else
                        getAddNewAdress = new GetAddNewAdress(AddFindNewActivity.this, TaxiService.getInstance().getId(),
                                Customer.getInstance().getPhone(), Customer.getInstance().getCode(),
                                Locale.getDefault().toString(), put, 0.00, 0.00);


                    getAddNewAdress.getAddNew(new GetAddNewAdress.CustomCallback() {
                        @Override
                        public void onSucess(String value) {
                            TaxiService.getInstance().setUpdateMap(false);
                            final Gson gson = new Gson();
                            final UnDf unDf = gson.fromJson(value, UnDf.class);
                            // Unlike butt1, the camera coordinates stay on the address. The server
                            // geocode is attached, but its place name is overwritten with the
                            // typed text. Nothing happens when no camera-idle event has yet filled
                            // getAddressNew.
                            if (isfav == null) {
                                if (address.getAddressNew() != null) {
                                    address.getAddressNew().setMapReverseGeocodeV2(unDf.getUndefinedAddress());
                                    address.getAddressNew().getMapReverseGeocodeV2().getGeocode().setPlaceName(put);
                                    Log.e("dflf94w3fkdfkdf", gson.toJson(address));
                                    // The road list is edited with the same replace-or-append rule
                                    // on getAutoC_roads and then stored back through setRoad
                                    // before the whole order is returned.
                                    List<AddressPush> listt = Order.getInstance().getRoad();
                                    if (listt.size() >= TaxiService.getInstance().getAutoC_roads() + 1) {
                                        listt.set(TaxiService.getInstance().getAutoC_roads(), address);
                                        Order.getInstance().setRoad(listt);
                                    } else {
                                        listt.add(address);
                                        Order.getInstance().setRoad(listt);
                                    }
                                    TaxiService.getInstance().setUpdateMap(false);
                                    Log.e("dflf94w3fkdfkdf", gson.toJson(Order.getInstance()));
                                    setResult(RESULT_OK, new Intent().putExtra("MapsActivityEditableResult", gson.toJson(Order.getInstance())));
                                    finish();
                                }
                            } else {
                                // Favourite mode returns the server's address exactly as in butt1,
                                // without touching the order.
                                setResult(RESULT_OK, new Intent().putExtra("NEWADD", gson.toJson(unDf.getUndefinedAddress())));
                                finish();

                            }

                        }

                        @Override
                        public void onFailure(String errorValue) {

                        }
                    });
                }
            }
        });


    }

    private Toolbar mToolbar;
    Button butt1, butt2;
    TextView product_details_title;
    String put;
    MapView mapview;
    /**
     * The single point being built. It is overwritten by each camera-idle event and, on the Yandex
     * layout, by butt2 just before sending. Both buttons read it and may place it into the order's
     * road.
     */
    AddressPush address = new AddressPush();
    private TextView placeMapTitlePoint;
    /**
     * Set in onMapReady. The camera-idle listener checks it before reading the camera target.
     */
    GoogleMap Map;
    String Map_name;
    ImageView img_my_loc2;

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }


    /**
     * When the new theme is on and the route already has a point at the edited index, the camera
     * is animated to that point at zoom 15. The same animation is issued twice, 500 ms apart, with
     * the calling thread paused by Thread.sleep in between.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.Map = googleMap;
        if (TaxiService.getInstance().is_New_theme())
            if (Order.getInstance().getRoad().size() >= TaxiService.getInstance().getAutoC_roads() + 1) {
                LatLng latLng = new LatLng(Order.getInstance().getRoad().get(TaxiService.getInstance().getAutoC_roads()).getLatitude(),
                        Order.getInstance().getRoad().get(TaxiService.getInstance().getAutoC_roads()).getLongitude());
                com.google.android.gms.maps.model.CameraPosition cameraPosition = com.google.android.gms.maps.model.CameraPosition.builder().target(latLng).zoom(15).bearing(0).tilt(0).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        img_my_loc2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either fine or coarse location permission is enough. Without both, the click
                // returns silently and no permission is requested.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location location = null;
                if (ActivityCompat.checkSelfPermission(AddFindNewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(AddFindNewActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Only the passive provider's last cached fix is read, so nothing happens when no
                // app has produced a fix yet.
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location != null) {
                    LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // The default target is the address field's coordinates, which is the last
                    // settled camera centre, not the device location held in myLatLng.
                    com.google.android.gms.maps.model.CameraPosition cameraPosition = com.google.android.gms.maps.model.CameraPosition.builder().target(address.getLatitudeLongitude()).zoom(15).bearing(0).tilt(0).build();
                    // Reads the route point at the edited index; on the new theme, its stored
                    // geocode coordinates replace the default target as explained below.
                    AddressPush edited = Order.getInstance().getRoad(TaxiService.getInstance().getAutoC_roads());
                    if (TaxiService.getInstance().is_New_theme() && edited.getAddressNew() != null && edited.getAddressNew().getMapReverseGeocodeV2() != null && edited.getAddressNew().getMapReverseGeocodeV2().getGeocode() != null) {
                        // On the new theme the target becomes the coordinates stored on the edited
                        // route point, when that point exists and has been geocoded.
                        com.google.android.gms.maps.model.LatLng latLng = new LatLng(edited.getAddressNew().getMapReverseGeocodeV2().getGeocode().getCoords().getLat(),
                                edited.getAddressNew().getMapReverseGeocodeV2().getGeocode().getCoords().getLng());
                        cameraPosition = com.google.android.gms.maps.model.CameraPosition.builder().target(latLng).zoom(15).bearing(0).tilt(0).build();
                    }
                    // On the Yandex layout, the visible map is moved and the target is stored in
                    // TaxiService, so the next onStart recentres on it.
                    if (Map_name != null)
                        if (Map_name.equals("YANDEX")) {
                            mapview.getMap().move(new CameraPosition(new Point(cameraPosition.target.latitude, cameraPosition.target.longitude), 15, 0, 0));
                            TaxiService.getInstance().setLatLng(new com.google.android.gms.maps.model.LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
                        }

                    if (googleMap != null)
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // On the old theme, the Google camera is finally centred on the device's last
                    // known location at zoom 15, overriding the target set just above.
                    if (!TaxiService.getInstance().is_New_theme()) {
                        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(myLatLng, 15);
                        googleMap.moveCamera(center);
                    }
                }
            }
        });
        // Each time the Google camera stops moving, the address is rebuilt from scratch. It gets
        // data type 4, empty street, house, entrance and city, the typed name as place name, the
        // camera target as coordinates, and a fresh geocode with an empty api and an empty
        // MapReverseGeocodeV2. Any server data attached earlier is discarded.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {

                Log.e("dfldflkdsfsdf", "444");
                if (Map != null) {
                    address.setDataType(4);
                    address.setStreet("");
                    address.setHouse("");
                    address.setEntrance("");
                    address.set_PlaceName(put);
                    address.setLongitude(Map.getCameraPosition().target.longitude);
                    address.setLatitude(Map.getCameraPosition().target.latitude);
                    NewGeocode newGeocode = new NewGeocode();
                    newGeocode.setApi("");
                    newGeocode.setMapReverseGeocodeV2(new MapReverseGeocodeV2());
                    address.setAddressNew(newGeocode);
                    address.setCity("");
                }


            }
        });
    }

    /**
     * Gson model of the add-address reply: the "undefined_address" key maps to a
     * MapReverseGeocodeV2 and "api" to a string. Only the address is read by the handlers.
     */
    public class UnDf {
        @SerializedName("undefined_address")
        @Expose
        private MapReverseGeocodeV2 undefinedAddress;
        @SerializedName("api")
        @Expose
        private String api;


        public MapReverseGeocodeV2 getUndefinedAddress() {
            return undefinedAddress;
        }

        public void setUndefinedAddress(MapReverseGeocodeV2 undefinedAddress) {
            this.undefinedAddress = undefinedAddress;
        }

        public String getApi() {
            return api;
        }

        public void setApi(String api) {
            this.api = api;
        }

    }
}
