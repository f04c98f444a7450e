/*
 * Presenter for the map screen. It drives a Google map and, when the configured map type is named
 * "YANDEX", keeps a Yandex MapKit view in step with it. After the map is ready it picks a start
 * camera position from the order's route, the last device location or a fallback city. On each
 * camera stop it fills the screen's point and address labels from a stored route point, a selected
 * marker or a reverse-geocoding lookup, and stores that address as the order's temp address. The
 * methods share mOrder, the two route indexes and the doGeoCoding and accessTitleEdit flags.
 * onMapReady must run first, because later methods read mGoogleMap, Map_name and mapview.
 */
package org.ta.easy.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.yandex.mapkit.MapKit;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraUpdateSource;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.user_location.UserLocationLayer;

import java.util.Locale;

import org.ta.easy.R;
import org.ta.easy.activity.BaseMapActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.GeoCoding;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Receives Google map callbacks through the base class (onMapReady, onCameraMove, onCameraIdle)
 * and, as a Yandex CameraListener, camera changes from the MapKit view.
 */
public class GoogleMaps extends GoogleMapViewSetting2 implements iMap.Presenter, CameraListener {

    Context context;
    /**
     * Index into the order's road of the point being edited, or -1 when the two-argument
     * constructor was used; read by settingCamera and by detectAddress when mActIndex is -1.
     */
    private int editableActivity = -1;
    /**
     * Road index passed to doAcceptUpdatedOrder, or -1 for none; picks the point that
     * detectAddress and updateCameraPosition show.
     */
    private int mActIndex = -1;
    /**
     * One-shot switch: when false, the next detectAddress shows a stored route point instead of
     * looking one up, and sets it back to true. settingCamera and updateCameraPosition clear it.
     */
    public boolean doGeoCoding = true;
    /**
     * False while an address picked by doChooseAddress is shown, so the camera move it causes does
     * not overwrite its labels; the next onCameraIdle sets it back to true.
     */
    private boolean accessTitleEdit = true;
    /**
     * While this holds a lookup, detectAddress starts no new one; detectAddress clears it right
     * after creating it.
     */
    private GeoCoding geoCoding;
    protected GoogleMap mGoogleMap;
    private final FusedLocationProviderClient mFusedLocationClient;
    MapView mapview;
    String Map_name;
    private Order mOrder;
    private final BaseMapActivity mMapsActivityView;
    /**
     * Set by initializeVars from TaxiService, or from a fixed coordinate pair when none is stored;
     * settingCamera falls back to it.
     */
    private LatLng currentCity; // map start location
    private MarkerDrawer mMarkerDrawer;
    /**
     * Last device location from the fused client or onLocationChanged; stays null until one
     * arrives.
     */
    private LatLng myPosition;
    private UserLocationLayer userLocationLayer;
    /**
     * False until the first onConnected, which then only builds the marker drawer; every later
     * connection also recentres the camera.
     */
    private boolean isInit = false;
    /**
     * Millisecond timestamp, set at construction and after each lookup that onCameraIdle starts.
     */
    long timed;


    public GoogleMaps(Context context, BaseMapActivity FMapsActivityView){
        super(context);
        this.timed = System.currentTimeMillis();
        this.mMapsActivityView = FMapsActivityView;
        // Creates the fused location client from the context passed in; doDetectPosition and
        // getMyPosition both read it.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.context = context; }

    /**
     * Same as the two-argument constructor, but also records which road point the screen edits.
     */
    public GoogleMaps(Context context, BaseMapActivity FMapsActivityView, int editableActivity){
        this(context, FMapsActivityView);
        this.editableActivity = editableActivity;
        this.context = context;
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i("GoogleMaps", "onMapReady -> GoogleMap COMPLETE");
        // The connection callbacks are built from the activity's current settings, so the marker
        // drawer created on connect uses those settings.
        mGoogleMap = setSettingsMap(googleMap, getConnectionCallbacks(mMapsActivityView.getCurrentSettings()));
        // The map type name is read once here and checked again by doDetectPosition; the Yandex
        // branches elsewhere compare against this cached value.
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();
        if (Map_name.equals("YANDEX")) {
            MapKit mapKit = MapKitFactory.getInstance();
            mapview = mMapsActivityView.findViewById(R.id.mapview);
            if(mapview != null){
            userLocationLayer = mapKit.createUserLocationLayer(mapview.getMapWindow());
            // Registers this object so onCameraPositionChanged receives Yandex camera moves.
            mapview.getMap().addCameraListener(this);
            userLocationLayer.setVisible(true);
            userLocationLayer.setHeadingEnabled(true);
            // The GPS button is shown only for the old theme.
            if( !TaxiService.getInstance().is_New_theme()) {
                mMapsActivityView.showGpsButton(true);
            }else {
                mMapsActivityView.showGpsButton(false);
            }
            mapview.getMap().setRotateGesturesEnabled(false);
        }

        }


        // initializeVars must run before settingCamera, which falls back to currentCity.
        // doDetectPosition answers later through a listener, so settingCamera sees myPosition only
        // if it was already set.
        initializeVars();
        doDetectPosition();
        settingCamera();
        overrideTiles();
    }


    private GoogleApiClient.ConnectionCallbacks getConnectionCallbacks(final TaxiServiceSettings settings) {
        return new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                // On a reconnect the camera is recentred on the mActIndex route point, unless a
                // chosen address is still on screen.
                if (isInit) {
                    if (accessTitleEdit) {
                        updateCameraPosition(mActIndex);
                    }
                }

                isInit = true;
                // Each connection builds a new drawer with the current mGoogleMap, so the map must
                // be set before the client connects.
                mMarkerDrawer = new MarkerDrawer(mMapsActivityView, mGoogleMap, settings.isShowCarsOnMap());
                mMarkerDrawer.startTimer(false);
                // Loads the map points with no completion callback; onCameraIdle passes one to
                // look up the address afterwards.
                mMarkerDrawer.showMapPointsInRadius(settings.isServiceAllowPlacesOnMap(), null);

            }

            @Override
            public void onConnectionSuspended(int cause) {

            }
        };
    }

    /**
     * Protected, so a subclass can choose another map type after onMapReady.
     */
    protected void overrideTiles() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void initializeVars() {
        // The stored service position wins; otherwise the fixed pair is used.
        if (TaxiService.getInstance().getLatLng() != null) {
            currentCity = TaxiService.getInstance().getLatLng();
        } else currentCity = new LatLng(46.975994, 31.988948);
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without fine location permission the method returns before registering the GNSS
        // callback; coarse permission alone is not enough here, unlike in doDetectPosition.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // Shows the GPS button (old theme only) while GNSS runs and hides it when GNSS stops.
        if (manager != null) {
            // The GnssStatus callback: from Android 12 the GpsStatus listener throws.
            manager.registerGnssStatusCallback(new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                            if( !TaxiService.getInstance().is_New_theme()) {
                                mMapsActivityView.showGpsButton(true);
                            }else {
                                mMapsActivityView.showGpsButton(false);
                            }
                }

                @Override
                public void onStopped() {
                            mMapsActivityView.showGpsButton(false);
                }
            });
        }
    }

    @Override
    public void doDetectPosition() {
        // Skipped while a chosen address is shown, so that address is not replaced by the device
        // position.
        if (!accessTitleEdit) return;
        // Needs fine or coarse permission; with neither, nothing happens.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();
        if (mGoogleMap != null) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        // getLastLocation answers asynchronously. Passing the activity ties the listener to its
        // lifecycle, so the code below runs after this method has returned.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(mMapsActivityView, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    // A null last location leaves myPosition and both cameras unchanged.
                    myPosition = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(myPosition).zoom(15).bearing(0).tilt(0).build();
                    // With the new theme only the cameras move and the address is looked up; the
                    // GPS button, stored position and confirm button run only for the old theme.
                    if (TaxiService.getInstance().is_New_theme()) {
                        // Both themes move the Google camera to zoom 15 with no tilt or bearing,
                        // then look up the address at that point.
                        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        detectAddress(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
                        if (Map_name.equals("YANDEX"))
                            mapview.getMap().move(new com.yandex.mapkit.map.CameraPosition(new Point(cameraPosition.target.latitude, cameraPosition.target.longitude), 15, 0, 0));
                    } else {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        detectAddress(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));

                        if(Map_name.equals("YANDEX")) {

                            mapview.getMap().move(new com.yandex.mapkit.map.CameraPosition(new Point(cameraPosition.target.latitude, cameraPosition.target.longitude), 15, 0, 0));

                        }
                        // This branch runs only for the old theme, so the check always shows the
                        // GPS button.
                        if( !TaxiService.getInstance().is_New_theme()) {
                            mMapsActivityView.showGpsButton(true);
                        }else {
                            mMapsActivityView.showGpsButton(false);
                        }
                        // Stores the position so TaxiService holds the pickup point shown on the
                        // map.
                        TaxiService.getInstance().setLatLng(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
                        mMapsActivityView.useConfirmButton(true); }

                }
            }
        });

    }

    @Override
    public void doLoadPreferences(BaseMapActivity Activity) {
        // Only reloads when the shared TaxiService holds nothing: it loads the company and the
        // customer for the activity's current taxi id from the local helper and swaps them into
        // the shared instances.
        if (TaxiService.getInstance().isEmpty()) {
            int id_taxi = Activity.getCurrentIdTaxi();
            TaxiService Taxi_ser= new BaseHelper(getApplicationContext()).getCompanies(id_taxi);
            TaxiService.getInstance().changeTaxi(Taxi_ser);
            Customer customer=new BaseHelper(getApplicationContext()).getCustomer(id_taxi);
            Customer.getInstance().changeClient(customer);


        }
    }

    @Override
    public GoogleMap getMap() {
        return mGoogleMap;
    }

    @Override
    public AddressPush doGetAddress() {
        // Needs doAcceptUpdatedOrder to have set mOrder; the temp address is the one the last
        // lookup or choice stored.
        return mOrder.getTemp();
    }

    @Override
    public LatLng getPositionOnMap() {
        // Before onMapReady there is no map and (0.0, 0.0) is returned.
        if (mGoogleMap != null) {
            return mGoogleMap.getCameraPosition().target;
        } else return new LatLng(0.0, 0.0);
    }

    @Override
    public LatLng getPosition() {
        return myPosition;
    }

    public LatLng getMyPosition() {
        // Returns null when neither location permission is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // A one-element array lets the anonymous listener write a value, since it can only capture
        // effectively final locals.
        final LatLng[] lnlg = {myPosition};

        mFusedLocationClient.getLastLocation().addOnSuccessListener(mMapsActivityView, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    lnlg[0] = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        });

        return lnlg[0];
    }

    @Override
    public void onCameraMove() {
        // While a chosen address is shown the labels are left alone; otherwise the confirm button
        // is disabled and a searching message is shown until onCameraIdle.
        if (!accessTitleEdit) return;
        mMapsActivityView.useConfirmButton(false);
        mMapsActivityView.setMapTitleAddress(getString(R.string.searching_for_address));


    }

    @Override
    public void onCameraIdle() {
        // The first stop after doChooseAddress only consumes the flag, so the chosen labels stay
        // and the next move is handled normally.
        if (!accessTitleEdit) {
            accessTitleEdit = true;
            return;
        }
        TaxiServiceSettings settings = mMapsActivityView.getCurrentSettings();
        // With no drawer yet (before the first connection) no map points load and no address
        // lookup starts from this stop.
        if (mMarkerDrawer != null)
            mMarkerDrawer.showMapPointsInRadius(settings.isServiceAllowPlacesOnMap(), new OkAsyncQuery.OnFinallyQuery() {
                @Override
                public void onFinish() {
                    if (TaxiService.getInstance().is_New_theme()){
                        // The lookup waits until the map points have loaded, because detectAddress
                        // checks whether the drawer has a selected point.
                        detectAddress(mGoogleMap.getCameraPosition().target);
                    }else {
                       detectAddress(mGoogleMap.getCameraPosition().target); }
                    timed = System.currentTimeMillis();


                }
            });
        // Re-enabled at once, before the address lookup finishes.
        mMapsActivityView.useConfirmButton(true);

    }


    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void doAcceptUpdatedOrder(Order FORDER, int FActivityIndex) {
        // Stores the order and index that settingCamera, updateCameraPosition and detectAddress
        // read later.
        mOrder = FORDER;
        mActIndex = FActivityIndex;
    }

    @Override
    public void doChooseAddress(AddressPush address) {

        // Cleared first, so the camera moves below do not replace these labels through
        // onCameraMove or onCameraIdle.
        accessTitleEdit = false;
        mMapsActivityView.setPlaceMapTitlePoint(address.placeConstructor(AddressPush.Place.POINT),address);
        if(TaxiService.getInstance().is_New_theme()) {
            // With the new theme the point label is replaced by the main reverse-geocode line.
            mMapsActivityView.setPlaceMapTitlePoint(address.getAddressNew().getMapReverseGeocodeV2().getMain(),address);
        }
        mMapsActivityView.setMapTitleAddress(address.placeConstructor(AddressPush.Place.ADDRESS));
        // The autocomplete text joins city, " , " and street and house with no gap: city "A",
        // street "B", house "1" gives "A , B1".
        TaxiService.getInstance().setCur_aucomp_text(address.getCity() + " , " + address.getStreet() + address.getHouse());
        CameraPosition cameraPosition = new CameraPosition.Builder().target(address.getLatitudeLongitude()).zoom(15).bearing(0).tilt(0).build();
        if(Map_name != null) {
            // Only the Yandex path stores the position in TaxiService; the Google path only moves
            // the camera.
            if (Map_name.equals("YANDEX")) {
                mapview.getMap().move(new com.yandex.mapkit.map.CameraPosition(new Point(cameraPosition.target.latitude, cameraPosition.target.longitude), 15, 0, 0));
                TaxiService.getInstance().setLatLng(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
            }
        }
        if (mGoogleMap != null) {
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
        mOrder.setTemp(address);
    }

    @Override
    public void doStopCars() {
        // Both the timer stop and the disconnect are skipped when no drawer was ever built.
        if (mMarkerDrawer != null) {
            mMarkerDrawer.stopTimer();
            setGoogleApiDisconnect();
        }
    }

    @Override
    public void doStartCars() {
        // Connects the Google API client through the base class.
        setGoogleApiConnect();
    }

    @Override
    public void detectAddress(final LatLng position) {
        if (position == null) return;
        // While a lookup object is held, nothing new is shown or started.
        if (geoCoding != null) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, getString(R.string.searching_for_address));

        } else {
            // The one-shot path shows a stored route point instead of the camera position, then
            // resets the flag so the next stop does a normal lookup.
            if (!doGeoCoding) {
                doGeoCoding = true;
                if (mActIndex == -1 ) {
                    // The size check lets any index up to size - 1 through. An index of -1 also
                    // passes, get throws, and the empty catch leaves the labels as they were.
                    if ((mOrder != null) && (mOrder.getRoad().size() - 1 >= editableActivity))
                    try {
                        AddressPush mOrderTemp = mOrder.getRoad().get(editableActivity);
                        String pointStr = mOrderTemp.placeConstructor(AddressPush.Place.POINT);
                        // A point with no name gets the generic map-point label.
                        if ((pointStr ==null) || (pointStr.isEmpty()))
                            mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point),mOrderTemp);
                        else {
                            if (TaxiService.getInstance().is_New_theme()) {
                                mMapsActivityView.setPlaceMapTitlePoint(mOrderTemp.getAddressNew().getMapReverseGeocodeV2().getMain(),mOrderTemp); //устанавливаем название метки
                            }else {
                                mMapsActivityView.setPlaceMapTitlePoint(pointStr, mOrderTemp);
                            }
                        }
                        mMapsActivityView.setMapTitleAddress(mOrderTemp.placeConstructor(AddressPush.Place.ADDRESS));
                        TaxiService.getInstance().setCur_aucomp_text(mOrderTemp.getCity() + " , " + mOrderTemp.getStreet() + mOrderTemp.getHouse());
                        mOrder.setTemp(mOrderTemp);
                    } catch (Exception ignore) {}

                }
                else if(mActIndex > -1 && mOrder.getRoad().size() > mActIndex ) {
                    // With a valid mActIndex, the new theme uses the main reverse-geocode line and
                    // falls back to the generic label when either nested object is null.
                    AddressPush GetPoint = mOrder.getRoad().get(mActIndex);
                    String pointStr = GetPoint.placeConstructor(AddressPush.Place.POINT);
                    if (TaxiService.getInstance().is_New_theme()){
                        if (GetPoint.getAddressNew() != null){
                            if (GetPoint.getAddressNew().getMapReverseGeocodeV2() != null){
                                mMapsActivityView.setPlaceMapTitlePoint(GetPoint.getAddressNew().getMapReverseGeocodeV2().getMain(),GetPoint);
                            }else{
                                mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point),GetPoint);
                            }
                        }else{
                            mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point),GetPoint);
                        }
                    }else {
                        mMapsActivityView.setPlaceMapTitlePoint(pointStr, GetPoint);
                    }
                    mMapsActivityView.setMapTitleAddress(GetPoint.placeConstructor(AddressPush.Place.ADDRESS));
                    TaxiService.getInstance().setCur_aucomp_text(GetPoint.getCity() + " , " + GetPoint.getStreet() + GetPoint.getHouse());
                    mOrder.setTemp(GetPoint);
                    }

            } else {
                // A point selected in the marker drawer is used as is, without asking the
                // geocoding service.
                if (mMarkerDrawer != null && mMarkerDrawer.hasPoint()) {
                        AddressPush GetPoint = new AddressPush();
                        // Data type 4 is set with an empty one-line string, and the point name and
                        // coordinates come from the drawer's point.
                        GetPoint.setDataType(4);
                        GetPoint.setOneStr("");
                        GetPoint.setPoint(mMarkerDrawer.getPoint().getName());
                        GetPoint.setLongitude(mMarkerDrawer.getPoint().getLatLng().longitude);
                        GetPoint.setLatitude(mMarkerDrawer.getPoint().getLatLng().latitude);
                        mMapsActivityView.setPlaceMapTitlePoint(GetPoint.placeConstructor(AddressPush.Place.POINT),GetPoint);
                        mMapsActivityView.setMapTitleAddress(GetPoint.placeConstructor(AddressPush.Place.ADDRESS));
                        TaxiService.getInstance().setCur_aucomp_text(GetPoint.getCity() + " , " + GetPoint.getStreet() + GetPoint.getHouse());
                        mOrder.setTemp(GetPoint);
                        // A listed place within 0.0004 degrees on both axes (about 44 m of
                        // latitude) renames the point label. There is no break, so the last match
                        // in the list wins.
                        for (ModelPoint model : TaxiService.getInstance().getListPlace_yandex()) {
                            if (Math.abs(position.latitude - model.getLatLng().latitude) < 0.0004 && Math.abs(position.longitude - model.getLatLng().longitude) < 0.0004) {
                                mMapsActivityView.setPlaceMapTitlePoint(model.getName(),GetPoint);
                            }

                        }

                    } else {
                        // Reverse-geocodes the camera target. The listener fills the labels and
                        // the order's temp address, or shows fallback text on error.
                        geoCoding = new GeoCoding(position, new GeoCoding.GeoCodingListener() {
                            @Override
                            public void onSuccess(AddressPush locate) {
                                // The new theme prefers the main and secondary reverse-geocode
                                // lines and uses the built point and address strings when either
                                // object is missing.
                                if (TaxiService.getInstance().is_New_theme()) {
                                    if (locate.getAddressNew() != null) {
                                        if (locate.getAddressNew().getMapReverseGeocodeV2() != null) {
                                            mMapsActivityView.setPlaceMapTitlePoint(locate.getAddressNew().getMapReverseGeocodeV2().getMain(), locate);
                                            mMapsActivityView.setMapTitleAddress(locate.getAddressNew().getMapReverseGeocodeV2().getSecondary());
                                        } else {
                                            mMapsActivityView.setPlaceMapTitlePoint(locate.placeConstructor(AddressPush.Place.POINT), locate);
                                            mMapsActivityView.setMapTitleAddress(locate.placeConstructor(AddressPush.Place.ADDRESS));
                                        }
                                    } else {
                                        mMapsActivityView.setPlaceMapTitlePoint(locate.placeConstructor(AddressPush.Place.POINT), locate);
                                        mMapsActivityView.setMapTitleAddress(locate.placeConstructor(AddressPush.Place.ADDRESS));
                                    }
                                } else {
                                    mMapsActivityView.setPlaceMapTitlePoint(locate.placeConstructor(AddressPush.Place.POINT), locate);
                                    mMapsActivityView.setMapTitleAddress(locate.placeConstructor(AddressPush.Place.ADDRESS));
                                }
                                TaxiService.getInstance().setCur_aucomp_text(locate.getCity() + " , " + locate.getStreet() + locate.getHouse());
                                mOrder.setTemp(locate);
                                for (ModelPoint model : TaxiService.getInstance().getListPlace_yandex()) {
                                    // This tolerance is 0.0001 degrees, four times tighter than
                                    // for marker and empty results.
                                    if (Math.abs(position.latitude - model.getLatLng().latitude) < 0.0001 && Math.abs(position.longitude - model.getLatLng().longitude) < 0.0001) {
                                        mMapsActivityView.setPlaceMapTitlePoint(model.getName(), locate);
                                    }
                                }
                            }

                            @Override
                            public void onEmpty(AddressPush locate) {
                                // An empty result keeps no point name and shows the generic label;
                                // the address line still comes from the returned object.
                                if (locate.isPointExist())
                                    locate.setPoint("");
                                mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point), locate);
                                mMapsActivityView.setMapTitleAddress(locate.placeConstructor( AddressPush.Place.ADDRESS));
                                TaxiService.getInstance().setCur_aucomp_text(locate.getCity() + " , " + locate.getStreet() + locate.getHouse());
                                // Unlike the success path, this one checks mOrder for null before
                                // storing the temp address.
                                if (mOrder != null) {
                                    mOrder.setTemp(locate);
                                }
                                for (ModelPoint model : TaxiService.getInstance().getListPlace_yandex()) {
                                    if (Math.abs(position.latitude - model.getLatLng().latitude) < 0.0004 && Math.abs(position.longitude - model.getLatLng().longitude) < 0.0004) {
                                        mMapsActivityView.setPlaceMapTitlePoint(model.getName(), locate);
                                    }
                                }
                            }

                            @Override
                            public void onError(ServerFails fail) {
                                // On failure the labels ask the user to move the map or type an
                                // address, and the autocomplete text is cleared.
                                mMapsActivityView.setMapTitleAddress(getString(R.string.move_the_map_or_enter_the_address_manually));
                                mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.address_not_detect),null);
                                TaxiService.getInstance().setCur_aucomp_text("");
                            }
                        });
                    }
                    // Cleared right after the lookup is created, so the guard at the top does not
                    // block the next call.
                    geoCoding = null;
            }
        }
    }

        private void settingCamera() {
            // Start priority, from lowest: device position, fallback city, first road point with a
            // nonzero latitude, then the edited point.
            LatLng start = myPosition != null ? myPosition : currentCity;
            if (mOrder != null)
                if (mOrder.getRoad() != null) {
                    if ((mOrder.getRoad().size() != 0) && (mOrder.getRoad().get(0) != null))
                        if (mOrder.getRoad().get(0).getLatitude() != 0.0) {
                            start = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
                            // Marks the first camera stop to show the stored route point instead
                            // of geocoding.
                            doGeoCoding = false;

                        }
                }
            // Example: with 3 road points, editableActivity 1 starts on point 1 and
            // editableActivity 5 on point 0; with 1 road point, point 0 is used.
            if (editableActivity > -1 && mOrder != null) {
                if ((mOrder.getRoad().size() > 1)) {
                    if ((mOrder.getRoad().size() - 1 >= editableActivity)) {
                        start = new LatLng(mOrder.getRoad().get(editableActivity).getLatitude(), mOrder.getRoad().get(editableActivity).getLongitude());

                    } else start = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
                } else if ((mOrder != null) && (mOrder.getRoad().size() == 1))
                    start = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
            }
            // The Yandex view opens at zoom 15, the Google map at zoom 17.
            if( Map_name.equals("YANDEX")){
                mapview.getMap().move(new com.yandex.mapkit.map.CameraPosition(new Point(start.latitude,start.longitude), 15,0,0));
            }else {
            setSettingsCamera(mGoogleMap, start, 17);}

        }

    private void updateCameraPosition(int FActIndex) {
        LatLng updatedPos = null;

        // Shows the stored point at FActIndex and moves both cameras there. doGeoCoding is cleared
        // whenever the road is non-empty, even if the index is out of range.
        if (mOrder != null) {
            if (mOrder.getRoad().size() > 0) {
                if ((FActIndex > -1) && (mOrder.getRoad().size() > FActIndex)) {
                    AddressPush addressPush = mOrder.getRoad().get(FActIndex);
                    if (addressPush != null) {
                        mMapsActivityView.setPlaceMapTitlePoint(addressPush.placeConstructor(AddressPush.Place.POINT),addressPush);
                        mMapsActivityView.setMapTitleAddress(addressPush.placeConstructor( AddressPush.Place.ADDRESS));
                        TaxiService.getInstance().setCur_aucomp_text(addressPush.getCity() + " , " + addressPush.getStreet() + addressPush.getHouse());
                        // A point at exactly (0.0, 0.0) is treated as having no coordinates, and
                        // the service city is used instead.
                        updatedPos = (addressPush.getLatitude() == 0.0 && addressPush.getLongitude() == 0.0)?
                                new LatLng(TaxiService.getInstance().getCity_srvice().latitude, TaxiService.getInstance().getCity_srvice().longitude):
                                new LatLng(addressPush.getLatitude(), addressPush.getLongitude());
                        mOrder.setTemp(addressPush);
                    }
                }
                doGeoCoding = false;
            }
        }
        // Nothing moves when no valid point was found.
        if (updatedPos == null) return;

        CameraPosition cameraPosition = new CameraPosition.Builder().target(updatedPos).zoom(15).bearing(0).tilt(0).build();
        // The target is stored in TaxiService before either camera moves.
        TaxiService.getInstance().setLatLng(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
        if(Map_name.equals("YANDEX")) {
            mapview.getMap().move(new com.yandex.mapkit.map.CameraPosition(new Point(cameraPosition.target.latitude, cameraPosition.target.longitude), 15, 0, 0));
        }
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }


    @Override
    public void onCameraPositionChanged(Map map, com.yandex.mapkit.map.CameraPosition cameraPosition, CameraUpdateSource cameraUpdateSource, boolean finished) {
        if(Map_name.equals("YANDEX")){
            // Only the final frame of a Yandex move is handled, so one gesture gives one update.
            if(finished) {
                TaxiService.getInstance().setLatLng(new LatLng(cameraPosition.getTarget().getLatitude(), cameraPosition.getTarget().getLongitude()));
                // The map view is looked up again on each finished move.
                mapview = mMapsActivityView.findViewById(R.id.mapview);
                mMapsActivityView.useConfirmButton(false);
                CameraPosition cameraPositions = new CameraPosition.Builder().target(new LatLng(cameraPosition.getTarget().getLatitude(),cameraPosition.getTarget().getLongitude())).zoom(cameraPosition.getZoom()).bearing(0).tilt(0).build();
                // Mirrors the Yandex target and zoom onto the Google map so getPositionOnMap and
                // later lookups agree with what the user sees; the Google map's camera stop that
                // follows is this move's one stop (onCameraIdle), as on the Google map type.
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositions));
                mMapsActivityView.useConfirmButton(true);

            }

        }

    }


}
