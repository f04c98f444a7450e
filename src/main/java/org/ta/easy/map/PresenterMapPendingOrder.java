/*
 * Drives the map screen for an order in progress: it draws the order's route on the Google map
 * and, when the configured map type is YANDEX, also on a Yandex MapView, and it reacts to order
 * updates from the bound StatusObserver service. The constructor requests the Google map
 * asynchronously; onMapReady configures it and registers connection callbacks that create the
 * MarkerDrawer whose timer lookStatus restarts on status changes. doStart binds the service with
 * the current order and connects the API client, and doStop or doDestroy undo both. Service
 * callbacks arrive in mStatusObserverListener, which passes the order, route and status on to the
 * view, lookStatus and the drawing helpers. The full route comes from a JSON list stored under the
 * "route" key in the default shared preferences.
 */
package org.ta.easy.map;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.MapPendingOrder;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.service.OnStatusObserverListener;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.utils.ServiceConnectionManager;

/**
 * Presenter for the map of a pending order
 * @see iMapsWaiting.Presenter
 *
 */
public class  PresenterMapPendingOrder extends GoogleMapViewSetting2
        implements iMapsWaiting.Presenter, OnMapReadyCallback, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener {
    /**
     * Set from setSettingsMap in onMapReady; drawRoad, drawPoints and onRoute draw on it, so they
     * depend on the map being ready first.
     */
    private GoogleMap mGoogleMap;
    /**
     * Created only in the Google API client's onConnected callback, so it is null before that;
     * every use in this class checks for null.
     */
    private MarkerDrawer mMarkerDrawer;
    /**
     * Set when ServiceBinder connects and null until then; doPause detaches the listener through
     * it.
     */
    private StatusObserver mService;
    /**
     * Once true, drawRoad returns at once and onRoute stops drawing; it is also set when the
     * stored route is missing or empty, so that case is not retried.
     */
    private boolean isRouteDraw = false;
    private final Activity mParentActivity;
    private final LatLng mCoordinates;
    private final iMapsWaiting.ActivityView mMapsActivityView;
    private ServiceBinder mServiceBinder;
    /**
     * Name of the configured map type; the value "YANDEX" switches on the Yandex MapView paths
     * throughout the class.
     */
    String Map_name;
    /**
     * Looked up only when Map_name is "YANDEX" and null otherwise; each call site in this class
     * checks the same name first.
     */
    MapView mapview;
    /**
     * Counts CAR_SEARCH updates on the Google path: after the first one, the timer restart inside
     * the searchAttempts == 0 block is skipped. Reset by doStart (Google path only), doStop and
     * CAR_ON_PLACE.
     */
    int searchAttempts = 0;
    int resetCounter = 0;
    /**
     * Makes onSuccess forward the order's addresses only on the first successful update.
     */
    private boolean update = false;
    /**
     * Handed to the service by ServiceBinder, so every StatusObserver callback lands here and is
     * routed to the view, the route drawing and lookStatus.
     */
    private final OnStatusObserverListener mStatusObserverListener =
            new OnStatusObserverListener() {
        @Override
        public void onSuccess(final Order order) {
            // The order is forwarded on every update, so the view holds the latest copy, which
            // lookStatus later reads back through getOrder.
            mMapsActivityView.setOrder(order);
            if (!update) {
                if (order.getRoad() != null) {
                    mMapsActivityView.onOrderAddresses(order.getRoad());
                }
                // Set even when the road was null, so addresses are never forwarded later for this
                // instance.
                update = true;
            }
        }

        @Override
        public void onRoute(final List<LatLng> route) {
            // Draws only while the stored route has not been drawn; once drawRoad has run, these
            // updates are ignored.
            if (route != null && route.size() > 0 && !isRouteDraw) {
                final LatLng coordinate = route.get(0);
                // A first point with either coordinate exactly 0.0 is treated as having no
                // position and skipped.
                if (coordinate.longitude != 0.0 && coordinate.latitude != 0.0) {
                    setSettingsCamera(mGoogleMap, route.get(0), 15.0f);
                    // Size 1 makes drawPoints place only the start marker, e.g. a 5-point route
                    // gets a start icon at route.get(0) and nothing more.
                    drawPoints(route, 1);
                }
            }
        }

        @Override
        public void onStatusChange(OrderStatus status, boolean hasTaxiService) {
            // The hasTaxiService flag is not consulted; a null status is ignored.
            if (status != null) {
                lookStatus(status);
            }
        }
    };
    /**
     * Google map markers keyed by route index; drawRoad removes and clears them before placing the
     * start and finish markers again.
     */
    private final Map<Integer, Marker> mPoints = new HashMap<>();
    private final BitmapUtil mBitmapUtil = new BitmapUtil();

    /**
     * Constructor
     * @param mapsActivityView interface View of the parent activity
     * @param parentActivity parent activity
     * @param mapFragment reference to the class for working with the map
     * @param coordinates The coordinates at which the map will be opened
     */
    public PresenterMapPendingOrder(final MapPendingOrder mapsActivityView,
                             final Activity parentActivity,
                             final SupportMapFragment mapFragment,
                             final LatLng coordinates) {
        super(mapsActivityView);
        mCoordinates = coordinates;
        mParentActivity = parentActivity;
        mMapsActivityView = mapsActivityView;
        // onMapReady is called back later with the map; until then mGoogleMap is null.
        mapFragment.getMapAsync(this);

        // doStart replaces this binder with a new one built on the presenter itself as context.
        mServiceBinder = new ServiceBinder(mapsActivityView.getApplicationContext(),
                StatusObserver.class);
        // Read once here, so the map type stays fixed for the lifetime of this presenter.
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();
        if (Map_name.equals("YANDEX")) {
            mapview = parentActivity.findViewById(R.id.mapview);
        }
    }

    @Override
    public void doOrderRemove(final int orderID) {
        Options options = new Options(TaxiService.getInstance(), Customer.getInstance());
        // Sends a cancel request for the given order id; only failure is reported, as an error
        // toast, and the success callback does nothing.
        new org.ta.easy.queries.api.OrderQuery(options, orderID,
                new org.ta.easy.queries.api.OrderQuery.OnCancelOrderListener() {
                    @Override
                    public void onError(ServerFails fail) {
                        Toasty.error(getBaseContext(),
                                R.string.cancel_order_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {

                    }
                });
    }

    @Override
    public void doStart(final Order order) {
        // A new binder is made on each start so the current order reaches the service when it
        // connects.
        mServiceBinder = new ServiceBinder(this,
                StatusObserver.class);
        // Search counters are reset here only on the Google path; doStop resets them for both map
        // types.
        if (!Map_name.equals("YANDEX")) {
            searchAttempts = 0;
            resetCounter = 0;
        }
        if (mServiceBinder != null) {
            // updateOrder stores the order and returns the binder, so the order is in place before
            // onServiceConnected calls start.
            mServiceBinder.updateOrder(order).bindToService();
        }
        // The connection callbacks registered in onMapReady create mMarkerDrawer and draw the
        // route once the client connects.
        setGoogleApiConnect();
        if (Map_name.equals("YANDEX")) {
            // The Yandex MapView needs its own lifecycle calls; this onStart is matched by onStop
            // in doStop.
            mapview.onStart();
        }
    }

    @Override
    public void doStop() {
        searchAttempts = 0;
        resetCounter = 0;
        // Stops the marker timer started by lookStatus; the drawer is null if the API client never
        // connected.
        if (mMarkerDrawer != null) {
            mMarkerDrawer.stopTimer();
        }
        if (mServiceBinder != null) {
            mServiceBinder.unbindFromService();
        }
        setGoogleApiDisconnect();
        if (Map_name.equals("YANDEX")) {
            mapview.onStop();
        }
    }

    @Override
    public void doPause() {
        // Only detaches the listener; the service stays bound until doStop.
        if (mService != null) {
            mService.removeListener();
        }
    }

    @Override
    public void doDestroy() {
        // Destroy runs exactly the stop cleanup and nothing more.
        doStop();
    }

    /**
     * Maps each order status to a view state id (search 0, assigned 1, confirmed 2, arrived 3, in
     * car 4) and restarts the marker timer as stopTimer followed by startTimer, passing false in
     * the search states and true from the confirmed zero-driver case on. Completion and
     * cancellation disconnect the API client and hand the status to the view. A status with no
     * case here is ignored.
     */
    private void lookStatus(final OrderStatus state) {
        boolean isPhoneButtonVisible;
        switch (state) {
            case CAR_SEARCH: {
                mMapsActivityView.hideArrivalCar();
                mMapsActivityView.showSearchingCar(0);
                // Yandex never increments searchAttempts, so it restarts the timer on every
                // CAR_SEARCH update; the Google path restarts only on the first one after a reset.
                if (searchAttempts == 0) {
                    if (Map_name.equals("YANDEX")) {
                        if (mMarkerDrawer != null) {
                            mMarkerDrawer.stopTimer();
                        }
                        if (mMarkerDrawer != null) {
                            mMarkerDrawer.startTimer(false);
                        }
                    } else {
                        if (mMarkerDrawer != null) {
                            mMarkerDrawer.stopTimer();
                        }
                        if (mMarkerDrawer != null) {
                            mMarkerDrawer.startTimer(false);
                        }
                        searchAttempts++;
                        mMapsActivityView.hideArrivalCar();
                        mMapsActivityView.showSearchingCar(0);
                    }

                }
                // Independent of attempts, a drawer that currently reports no drivers gets its
                // timer restarted.
                if ((mMarkerDrawer != null) && (mMarkerDrawer.getDriverSize() == 0)) {
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.stopTimer();
                    }
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.startTimer(false);
                    }
                }
                break;
            }
            case CAR_ASSIGNED_NOT_CONFIRMED: {
                // mMarkerDrawer stays null until the Google API client connects.
                if ((mMarkerDrawer != null) && (mMarkerDrawer.getDriverSize() == 0)) {
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.stopTimer();
                    }
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.startTimer(false);
                    }
                }
                mMapsActivityView.hideArrivalCar();
                mMapsActivityView.showSearchingCar(1);
                break;
            }

            case CAR_CONFIRMED: {
                // On Yandex the timer is restarted with false first, then restarted with true
                // below if no drivers are shown.
                if (Map_name.equals("YANDEX")) {
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.stopTimer();
                    }
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.startTimer(false);
                    }
                }
                if ((mMarkerDrawer != null) && (mMarkerDrawer.getDriverSize() == 0)) {
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.stopTimer();
                    }
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.startTimer(true);
                    }
                }
                mMapsActivityView.hideArrivalCar();
                mMapsActivityView.showSearchingCar(2);
                // Hides the searching state and shows the driver card when the order has a driver
                // model, otherwise falls back to searching state 2.
                orderUpdateView(mMapsActivityView.getOrder(), R.string.car_on_theway, 2);
                // For one particular application package the text is replaced by a fixed English
                // phrase, so the view is updated a second time.
                if (getApplicationContext().getPackageName().equals("taxi.recovery_truck_near_me")) {
                    orderUpdateView(mMapsActivityView.getOrder(), "Recovery truck on the way", 2);
                }
                break;
            }
            case CAR_ON_PLACE: {
                // Arrival resets the search counter, so a later CAR_SEARCH restarts the timer
                // again.
                searchAttempts = 0;
                if ((mMarkerDrawer != null) && (mMarkerDrawer.getDriverSize() == 0)) {
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.stopTimer();
                    }
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.startTimer(true);
                    }
                }
                mMapsActivityView.hideArrivalCar();
                mMapsActivityView.showSearchingCar(3);
                orderUpdateView(mMapsActivityView.getOrder(), R.string.car_has_arrived, 3);
                break;
            }
            case PASSENGER_IN_CAR: {
                mMapsActivityView.showSearchingCar(4);
                orderUpdateView(mMapsActivityView.getOrder(), R.string.nice_trip, 4);
                // Recomputed here from the Order singleton's driver, after orderUpdateView has
                // already set it from the view's order.
                if (!Map_name.equals("YANDEX")) {
                    TaxiService instance = TaxiService.getInstance();

                    Driver driverModel = Order.getInstance().getDriverModel();
                    if (instance != null) {
                        isPhoneButtonVisible = !((BaseActivity) mMapsActivityView).getCurrentInfo().isPhonesEmpty()
                                || driverModel != null
                                && !driverModel.isPhoneEmpty();
                        mMapsActivityView.doPhoneButtonVisible(isPhoneButtonVisible);
                    }
                }
                mMapsActivityView.doSwitchCurrentStateView();
                // Unlike the other states, the cars around are cleared and the timer is started
                // without a prior stopTimer.
                if ((mMarkerDrawer != null) && (mMarkerDrawer.getDriverSize() == 0)) {
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.clearCarsInRadius();
                    }
                    if (mMarkerDrawer != null) {
                        mMarkerDrawer.startTimer(true);
                    }
                }
                break;
            }

            case ORDER_COMPLETE: {
                // Marks the order as finished on the shared TaxiService before the view handles
                // the state.
                TaxiService.getInstance().set_isOrderEnd(true);
                if (mMarkerDrawer != null) {
                    mMarkerDrawer.stopTimer();
                }
                setGoogleApiDisconnect();
                mMapsActivityView.onChangeState(state);
                break;
            }
            case ORDER_CANCELED: {
                setGoogleApiDisconnect();
                mMapsActivityView.onChangeState(state);
                break;
            }
        }
    }

    /**
     * Resolves the string resource and fills the driver card when the order has a driver model;
     * without one the view returns to searching state stateId. A null order changes nothing.
     */
    private void showOrderType(final Order order, final int text, final int stateId) {
        if (order != null) {
            final String wayMessage = getString(text);
            String model = "";
            String timeOnPost = "";
            String driver = "";
            String color = "";
            String number = "";
            String photo = "";
            String photo_car = "";

            if (order.getDriverModel() != null) {
                model = order.getDriverModel().getModelCar();
                // Formats the time until pickup with the R.string.min pattern.
                timeOnPost = getString(R.string.min, order.getTimeOnPost());
                driver = order.getDriverModel().getDriverName();
                color = order.getDriverModel().getColor();
                number = order.getDriverModel().getNumber();
                photo = order.getDriverModel().getImageDriver();
                photo_car = order.getDriverModel().getImageCar();

                if (mMapsActivityView != null) {
                    mMapsActivityView.doUpdateTaxiCarInfo(wayMessage,
                            timeOnPost,
                            model,
                            color,
                            number,
                            photo,
                            photo_car,
                            driver);
                    mMapsActivityView.showArrivalCar();
                }

            } else {
                if (mMapsActivityView != null) {
                    mMapsActivityView.hideArrivalCar();
                    mMapsActivityView.showSearchingCar(stateId);
                }
            }
        }
    }

    /**
     * Same as the overload above but takes ready text, used for the package-specific message.
     */
    private void showOrderType(final Order order, final String text,
                               final int stateId) {
        if (order != null) {
            String model = "";
            String timeOnPost = "";
            String driver = "";
            String color = "";
            String number = "";
            String photo = "";
            String photo_car = "";

            if (order.getDriverModel() != null) {
                model = order.getDriverModel().getModelCar();
                timeOnPost = getString(R.string.min, order.getTimeOnPost());
                driver = order.getDriverModel().getDriverName();
                color = order.getDriverModel().getColor();
                number = order.getDriverModel().getNumber();
                photo = order.getDriverModel().getImageDriver();
                photo_car = order.getDriverModel().getImageCar();


                if (mMapsActivityView != null) {
                    mMapsActivityView.doUpdateTaxiCarInfo(text,
                            timeOnPost,
                            model,
                            color,
                            number,
                            photo,
                            photo_car,
                            driver);
                    mMapsActivityView.showArrivalCar();
                }

            } else {
                if (mMapsActivityView != null) {
                    mMapsActivityView.hideArrivalCar();
                    mMapsActivityView.showSearchingCar(stateId);
                }
            }
        }
    }

    /**
     * The order is dereferenced before any check, so it must be non-null here. The phone button is
     * shown when the current info lists phones or the driver has one, e.g. no info phones but a
     * driver phone gives true.
     */
    private void orderUpdateView(final Order order, final int text, final int stateId) {
        Driver driver = order.getDriverModel();
        TaxiService instance = TaxiService.getInstance();
        boolean isPhoneButtonVisible;

        if (mMapsActivityView != null) {
            mMapsActivityView.hideSearchingCar();
            showOrderType(order, text, stateId);

            if (instance != null) {
                // && binds tighter than ||, so this reads: info has phones, or (a driver exists
                // and has a phone).
                isPhoneButtonVisible =
                        !((BaseActivity) mMapsActivityView)
                                .getCurrentInfo().isPhonesEmpty()
                                || driver != null
                                && !driver.isPhoneEmpty();
                mMapsActivityView.doPhoneButtonVisible(isPhoneButtonVisible);
            }
        }
    }

    /**
     * String-text twin of the method above, with the same non-null requirement on the order.
     */
    private void orderUpdateView(final Order order, final String text, final int stateId) {
        Driver driver = order.getDriverModel();
        TaxiService instance = TaxiService.getInstance();
        boolean isPhoneButtonVisible;

        if (mMapsActivityView != null) {
            mMapsActivityView.hideSearchingCar();
            showOrderType(order, text, stateId);

            if (instance != null) {
                isPhoneButtonVisible =
                        !((BaseActivity) mMapsActivityView)
                                .getCurrentInfo().isPhonesEmpty()
                                || driver != null
                                && !driver.isPhoneEmpty();
                mMapsActivityView.doPhoneButtonVisible(isPhoneButtonVisible);
            }
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // The callback runs once the Google API client connects, which is the only place the
        // marker drawer is created.
        mGoogleMap = setSettingsMap(map, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(final Bundle bundle) {
                mMarkerDrawer = new MarkerDrawer(mParentActivity, map, true);
                // drawRoad is also called at the end of onMapReady; the first call sets
                // isRouteDraw, whether it drew or found no route, so the second returns at once.
                drawRoad();
            }

            @Override
            public void onConnectionSuspended(final int cause) {
            }
        });
        // Clearing first removes any earlier overlays; the camera then opens on mCoordinates at
        // zoom 13.
        map.clear();
        setSettingsCamera(map, mCoordinates, 13.0f);
        new ChooserMap(map,
                ((BaseActivity) mMapsActivityView).getCurrentSettings()).chooserMap();
        drawRoad();
    }

    private void drawRoad() {
        List<LatLng> result;
        SharedPreferences preferences;
        Gson gson;
        Type type;
        String routeString;

        // Gson turns a missing preference, a null string, into null, which the empty check below
        // handles.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        gson = new Gson();
        type = new TypeToken<ArrayList<LatLng>>() {
        }.getType();
        routeString = preferences.getString("route", null);
        result = gson.fromJson(routeString, type);
        // The preference is read and parsed even when the route is already drawn; this check only
        // skips the drawing.
        if (isRouteDraw) {
            return;
        }
        // A missing or empty route also sets the flag, so later calls never draw it even if the
        // preference is filled afterwards.
        isRouteDraw = result == null || result.isEmpty();
        if (isRouteDraw) {
            return;
        }
        PolylineOptions options = new PolylineOptions();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<Point> sPoints = new ArrayList<>();
        for (final LatLng coordinate : result) {
            // Each point feeds the Google polyline and bounds; on Yandex it is also copied into a
            // list of Yandex Points.
            if (Map_name.equals("YANDEX")) {
                sPoints.add(new Point(coordinate.latitude, coordinate.longitude));
            }
            options.add(new LatLng(coordinate.latitude, coordinate.longitude));
            builder.include(new LatLng(coordinate.latitude, coordinate.longitude));
        }
        if (Map_name.equals("YANDEX")) {
            PolylineMapObject yandexPolyline = mapview.getMap().getMapObjects()
                    .addCollection().addPolyline(new Polyline(sPoints));
            yandexPolyline.setStrokeColor(Color.argb(255, 100, 160, 100));
            yandexPolyline.setZIndex(100f);
            Display display = mParentActivity.getWindowManager().getDefaultDisplay();
            // The corners are the Yandex world positions of the screen's top-left and bottom-right
            // pixels; getTrackZoom then zooms out until the route fits.
            getTrackZoom(
                    mapview.screenToWorld(new ScreenPoint(0f, 0f)),
                    mapview.screenToWorld(new ScreenPoint(display.getWidth(), display.getHeight())),
                    result);
        }
        com.google.android.gms.maps.model.Polyline polyline = mGoogleMap.addPolyline(options);
        // A high z-index keeps the route above other overlays.
        polyline.setZIndex(5000);
        polyline.setColor(Color.argb(255, 5, 200, 0));
        // Fits the bounds of all route points into a 700 by 700 pixel area with 14 pixels of
        // padding.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 700, 700, 14));
        // Old markers, including a start marker placed by onRoute, are removed from the map before
        // redrawing.
        if (!mPoints.isEmpty()) {
            for (Integer key : mPoints.keySet()) {
                Marker removeMarker = mPoints.get(key);
                if (removeMarker != null) {
                    removeMarker.remove();
                }
            }
            mPoints.clear();
        }
        // Passing the full size marks both the first and the last point.
        drawPoints(result, result.size());
        isRouteDraw = true;
    }

    /**
     * Places a start icon at result.get(0) and, when size reaches the last index, a finish icon at
     * the last point; points in between get no marker. For a 4-point list with size 4 the loop
     * marks i = 0 and i = 3; with size 1 only i = 0. Yandex placemarks are anchored at bottom
     * centre, so the icon's tip sits on the point.
     */
    private void drawPoints(final List<LatLng> result, final int size) {
        final Bitmap startBdmp = mBitmapUtil.getBitmap(getApplicationContext(),
                R.drawable.ic_start_vector);
        final Bitmap endBtmp = mBitmapUtil.getBitmap(getApplicationContext(),
                R.drawable.ic_finish_vector);

        if (Map_name.equals("YANDEX")) {
            mapview.getMap().getMapObjects().addPlacemark(
                    new Point(result.get(0).latitude, result.get(0).longitude),
                    ImageProvider.fromBitmap(startBdmp),
                    new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
            // The Yandex finish placemark always goes at the list's last point once size > 1, e.g.
            // size 2 on a 5-point list puts it at index 4, while the Google loop then marks no
            // finish.
            if (size > 1) {
                mapview.getMap().getMapObjects().addPlacemark(
                        new Point(result.get(result.size() - 1).latitude,
                                result.get(result.size() - 1).longitude),
                        ImageProvider.fromBitmap(endBtmp),
                        new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));

            }
        }

        for (int i = 0; i < size; i++) {
            BitmapDescriptor icon = null;
            if (i == 0) {
                // Google icons are scaled to 0.7 of the bitmap size.
                icon = mBitmapUtil.bitmapSizeByScale(startBdmp, 0.7f);
            }
            if (i > 0) {
                if (i == result.size() - 1) {
                    icon = mBitmapUtil.bitmapSizeByScale(endBtmp, 0.7f);
                }
            }
            if (icon != null) {
                final MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(result.get(i).latitude,
                                result.get(i).longitude))
                        .icon(icon);
                Marker marker = mGoogleMap.addMarker(markerOptions);
                mPoints.put(i, marker);
            }
        }
    }

    /**
     * Starts from zoom 16, not the camera's current zoom, so the first off-screen point moves the
     * camera to 15. A point counts as visible only when strictly inside 0..width and 0..height in
     * screen pixels. Returns the last zoom applied, or 16 if every point was already visible.
     */
    public double getTrackZoom(Point topLeft, Point bottomRight, List<LatLng> result) {
        // Zooms the Yandex map out step by step until every route point is on screen
        final Display display = mParentActivity.getWindowManager().getDefaultDisplay();

        Float zoom = 16.0f;
        for (int i = 0; i < result.size(); i++) {
            if (
                            0f < mapview.worldToScreen(new Point(result.get(i).latitude, result.get(i).longitude)).getX() &&
                            mapview.worldToScreen(new Point(result.get(i).latitude, result.get(i).longitude)).getX() < display.getWidth() &&
                            0f < mapview.worldToScreen(new Point(result.get(i).latitude, result.get(i).longitude)).getY() &&
                            mapview.worldToScreen(new Point(result.get(i).latitude, result.get(i).longitude)).getY() < display.getHeight()) {
            } else {
                zoom = zoom - 1;
                // Keeps the current camera target and sets azimuth and tilt to 0 while applying
                // the lower zoom.
                mapview.getMap().move(
                        new CameraPosition(
                                new Point(mapview.getMap().getCameraPosition().getTarget().getLatitude(), mapview.getMap().getCameraPosition().getTarget().getLongitude()),
                                zoom,
                                0,
                                0));
                topLeft = mapview.screenToWorld(new ScreenPoint(0f, 0f));
                bottomRight = mapview.screenToWorld(new ScreenPoint(display.getWidth(), display.getHeight()));
                // Decrementing i re-tests the same point at the new zoom, e.g. a point still off
                // screen at 15 drops the zoom to 14 on the next pass.
                i--;
            }
        }
        return zoom;
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraIdle() {

    }

    /**
     * Service connection
     * @see StatusObserver
     */
    private class ServiceBinder extends ServiceConnectionManager {
        /**
         * Order passed to StatusObserver.start on connection; set through updateOrder before
         * binding.
         */
        Order mOrder;

        public ServiceBinder(final Context context,
                             final Class<? extends Service> service) {
            super(context, service);
        }

        /**
         * Returns this so doStart can chain bindToService.
         */
        public ServiceBinder updateOrder(final Order order) {
            mOrder = order;
            return this;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            super.onServiceConnected(name, service);
            // Passing mStatusObserverListener here routes the service's callbacks to this
            // presenter.
            mService = ((StatusObserver.LocalBinder) service)
                    .getService(mStatusObserverListener);
            // Exceptions from start are printed and not rethrown.
            try {
                mService.start(mOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            super.onServiceDisconnected(name);
            // Only logs the disconnect; mService keeps its reference.
            Log.e("TEST", "onServiceDisconnected");
        }
    }
}
