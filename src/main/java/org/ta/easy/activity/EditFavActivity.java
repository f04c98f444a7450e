/*
 * Lets the user adjust an address point on a map and returns it as a Gson JSON result, using a
 * Google map or a Yandex MapView depending on the map type in the service settings.
 * setResourceLayout picks the layout and records Map_name, which getInitializeView, onStart,
 * onStop and the my-location click all read afterwards. A presenter from the base activity drives
 * the view callbacks: setPlaceMapTitlePoint stores the AddressPush, gives it a reverse-geocode
 * point with type "favorite" if it has none, and fills the labels. The action button sends that
 * point back under the key EDITMAP. onMapReady centers the Google camera and wires the my-location
 * button.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import org.ta.easy.R;
import org.ta.easy.favaddclass.Coords;
import org.ta.easy.favaddclass.Geocode;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.iMap;
import org.ta.easy.queries.newgeo.MapReverseGeocodeV2;

public class EditFavActivity extends BaseMapActivity implements OnMapReadyCallback {
    private TextView mapTitleAddress;
    private TextView placeMapTitlePoint;
    private Button mAction;
    private ImageView gpsButton;
    ImageView img_my_loc2;
    public static final int REQUEST_CODE_OK = 888;
    public static final String BUNDLE_RESULT = "MapsActivityEditableResult";


    private iMap.Presenter presenterMaps;
    AddressPush address;
    String Map_name;

    MapView mapview;

    @Override
    public int setResourceLayout() {
        // Map_name is the enum name of the configured map type; only "YANDEX" is matched, and
        // every other type falls to the Google layouts. MapKit is initialized together with
        // choosing a Yandex layout because MapKit must be initialized before a MapView is created.
        Map_name=TaxiService.getInstance().getSettings().getMapType().name();
        if(TaxiService.getInstance().is_New_theme()) {
            switch (Map_name) {
                case "YANDEX":
                    MapKitFactory.initialize(this);
                    return R.layout.activity_edit_new_yandex;
                default:
                    return R.layout.activity_edit_new;
            }
        }
        else {

            switch (Map_name) {
                case "YANDEX":
                    MapKitFactory.initialize(this);
                    return R.layout.activity_main_map3_yandex;
                default:
                    return R.layout.activity_main_map3;
            }
        }
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }


    @Override
    protected void getInitializeView(Order mOrder) {



        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        mAction = findViewById(R.id.btnAction);

        set_buttons(findViewById(R.id.btnAction),TaxiService.getInstance().getBrandColor());


        // For Yandex, the camera is placed on the coordinates stored in TaxiService at zoom 15
        // before the view is started, and MapKit is then stopped and started again.
        if(Map_name.equals("YANDEX")){
            mapview = findViewById(R.id.mapview);
            TaxiService taxiService=TaxiService.getInstance();
            mapview.getMap().move(new CameraPosition(new Point(taxiService.getLatLng().latitude, taxiService.getLatLng().longitude), 15, 0, 0));
            mapview.onStart();
            MapKitFactory.getInstance().onStop();
            MapKitFactory.getInstance().onStart();
        }



        mAction.setText(R.string.save);


        mAction.setText(getString(R.string.ready));




        // The result holds the reverse-geocode point of the AddressPush last passed to
        // setPlaceMapTitlePoint, including any point that method built. The caller reads it as the
        // EDITMAP extra with RESULT_OK.
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent=new Intent();

                intent.putExtra("EDITMAP", new Gson().toJson(address.getAddressNew().getMapReverseGeocodeV2()));
                setResult(RESULT_OK, intent);
                finish();


            }
        });

        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // presenterMaps is assigned in onCreate, and a click can only arrive once the
                // activity is on screen.
                presenterMaps.doDetectPosition();
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync later calls onMapReady on this activity, which is where the Google camera
        // and the my-location click are set up.
        mapFragment.getMapAsync(this);

        img_my_loc2=findViewById(R.id.img_my_loc2);
        // The location marker image is the location vector drawable, tinted with the second brand
        // color and set as a bitmap.
        Bitmap bitmap= MapAddressPickUp.bitmapDescriptorFromVector_color(EditFavActivity.this,R.drawable.ic_mdi_location_on,TaxiService.getInstance().getBrandColor2());

        AppCompatImageView appCompatImageView=findViewById(R.id.location);
        appCompatImageView.setImageBitmap(bitmap);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        presenterMaps = getPresenterMaps();
    }

    @Override
    protected int getActivityIndex() {
        return -1;
    }

    @Override
    protected int getActivityToolbarMenu() {
        return R.menu.menu_search;
    }



    @Override
    public void setPlaceMapTitlePoint(String address, final AddressPush _address) {
        // Blank-looking labels fall back to the generic map-point string. That covers null, the
        // empty string, one to three spaces, and the literal "null" followed by up to three
        // spaces.
        if(address==null||address.equals("null")||address.equals("")||address.equals(" ")||address.equals("  ")||address.equals("   ")||address.equals("null")||address.equals("null ")||address.equals("null  ")||address.equals("null   ")){
            address=getString(R.string.map_point);
        }
        placeMapTitlePoint.setText(address);
        // The stored reference is the caller's own AddressPush, so the point built below changes
        // that same object, and the action button later sends it.
        this.address=_address;

        Log.e("pdfdkdf3fds",new Gson().toJson(_address));

        if (_address.getAddressNew().getMapReverseGeocodeV2() == null) {
            // no reverse geocode yet: build a favorite point from the address fields
            Log.e("pdfdkdf3fds","-3-   ");
            MapReverseGeocodeV2 quickPoint2=new MapReverseGeocodeV2();
            quickPoint2.setMain(getString(R.string.map_point));
            quickPoint2.setSecondary("");
            Geocode _geocode2=new Geocode();
            _geocode2.setType("favorite");
            _geocode2.setHome(_address.getHouse());
            _geocode2.setStreet(_address.getStreet());
            _geocode2.setEntrance(_address.getEntrance());
            _geocode2.setCity(_address.getCity());
            _geocode2.setPlaceName(_address.get_PlaceName());
            _geocode2.setPrecision(5);
            Coords coords=new Coords();
            coords.setLng(_address.getLongitude());
            coords.setLat(_address.getLatitude());
            _geocode2.setCoords(coords);
            quickPoint2.setGeocode(_geocode2);
            // After this step the reverse-geocode point is non-null, so the new-theme branches
            // below always find one.
            this.address.getAddressNew().setMapReverseGeocodeV2(quickPoint2);

        }

        TextView textView=findViewById(R.id.textstart);
        TextView startcity=findViewById(R.id.startrcity);
        if(textView!=null) {
            // The old theme shows the cleaned label text. The new theme shows the point's main
            // line instead, which is the map-point string when the point was just built above.
            if(TaxiService.getInstance().is_New_theme()==false){
                textView.setText(address);
            }
            else{
                if (this.address.getAddressNew().getMapReverseGeocodeV2() != null){

                    textView.setText(this.address.getAddressNew().getMapReverseGeocodeV2().getMain());
                }else{
                    textView.setText(address);
                }
            }



            // The city line shows the point's secondary text. For a freshly built point that is
            // the empty string, so the line is visible but blank.
            if(_address.getAddressNew()==null){
                startcity.setVisibility(View.GONE);
            }
            else if (this.address.getAddressNew().getMapReverseGeocodeV2() != null){
                startcity.setVisibility(View.VISIBLE);

                startcity.setText(_address.getAddressNew().getMapReverseGeocodeV2().getSecondary());
            }
            else{
                startcity.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void setMapTitleAddress(String address) {
        // The address is set as a hint, not as text, so it shows only while the field holds no
        // text.
        mapTitleAddress.setHint(address);
    }

    @Override
    public void useConfirmButton(boolean use) {
        mAction.setEnabled(use);
    }

    @Override
    public void showGpsButton(boolean status) {
        gpsButton.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(Map_name.equals("YANDEX")){
            mapview = findViewById(R.id.mapview);
            TaxiService taxiService=TaxiService.getInstance();
            mapview.getMap().move(new CameraPosition(new Point(taxiService.getLatLng().latitude, taxiService.getLatLng().longitude), 15, 0, 0));
            mapview.onStart();
            MapKitFactory.getInstance().onStart();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // This stops the MapView and MapKit that onStart started, keeping the two calls paired for
        // the Yandex map.
        if(Map_name.equals("YANDEX")){
            mapview.onStop();
            MapKitFactory.getInstance().onStop();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {


        if (TaxiService.getInstance().is_New_theme()) {

            LatLng target = null;
            // The road point at index getAutoC_roads() is used only when it exists; otherwise the
            // camera targets the first road point. For example, with getAutoC_roads() = 2, a road
            // of 3 points targets index 2, while a road of 2 points targets index 0. The road must
            // hold at least one point.
            if (Order.getInstance().getRoad().size() >= TaxiService.getInstance().getAutoC_roads() + 1) {
                target = new LatLng(Order.getInstance().getRoad().get(TaxiService.getInstance().getAutoC_roads()).getLatitude(), Order.getInstance().getRoad().get(TaxiService.getInstance().getAutoC_roads()).getLongitude());
            }
            else{
                target = new LatLng(Order.getInstance().getRoad().get(0).getLatitude(), Order.getInstance().getRoad().get(0).getLongitude());

            }
            com.google.android.gms.maps.model.CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
                    .target(target)
                    .zoom(15)
                    .bearing(0)
                    .tilt(0)
                    .build();
            // The same camera animation is started, then run again after a 500 ms pause on the
            // calling thread.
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

                final LocationManager[] locationManager = {(LocationManager) getSystemService(Context.LOCATION_SERVICE)};
                // Without fine or coarse location permission the tap does nothing; nothing
                // requests the permission here.
                if ((ActivityCompat.checkSelfPermission(EditFavActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(EditFavActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                    return;
                }
                // getLastKnownLocation can return null: no cached location yet, and the tap does nothing.
                Location location = locationManager[0].getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location == null) {
                    return;
                }
                // The device location is used only by the old-theme move at the end of this
                // handler.
                LatLng locationZoom=new LatLng(location.getLatitude(), location.getLongitude());

                // By default the camera targets the coordinates of the AddressPush stored by
                // setPlaceMapTitlePoint.
                com.google.android.gms.maps.model.CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
                        .target(address.getLatitudeLongitude())
                        .zoom(15)
                        .bearing(0)
                        .tilt(0)
                        .build();
                AddressPush edited = Order.getInstance().getRoad(TaxiService.getInstance().getAutoC_roads());
                if (TaxiService.getInstance().is_New_theme() && edited.getAddressNew() != null && edited.getAddressNew().getMapReverseGeocodeV2() != null && edited.getAddressNew().getMapReverseGeocodeV2().getGeocode() != null) {

                    // The new theme ignores address and centers on the geocoded point of road
                    // point getAutoC_roads(), when that point exists and has been geocoded.
                    LatLng coo=new LatLng(edited.getAddressNew().getMapReverseGeocodeV2().getGeocode().getCoords().getLat(),edited.getAddressNew().getMapReverseGeocodeV2().getGeocode().getCoords().getLng());
                    cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
                            .target(coo)
                            .zoom(15)
                            .bearing(0)
                            .tilt(0)
                            .build();

                }
                // For Yandex the map is moved to the chosen target, and TaxiService gets the same
                // coordinates so that onStart re-centers there too.
                if(Map_name!= null) {
                    if (Map_name.equals("YANDEX")) {
                        mapview.getMap().move(new CameraPosition(new Point(cameraPosition.target.latitude, cameraPosition.target.longitude), 15, 0, 0));
                        TaxiService.getInstance().setLatLng(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
                    }
                }

                if (googleMap != null) {

                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                // In the old theme a second move follows right after the first, so the Google
                // camera ends on the device location rather than on the address.
                if(!TaxiService.getInstance().is_New_theme()) {

                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(locationZoom, 15);
                    googleMap.moveCamera(center);
                }

            }
        });






    }


}
