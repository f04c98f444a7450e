/*
 * Draws and animates taxi car markers and pickup-point markers on either a Google map or a Yandex
 * MapKit view, chosen by the map type name read from TaxiService settings. A timer started by
 * startTimer fires every 5 s, posts to the main looper and queries InfoCars around the camera
 * target or the order's first road point; each result goes to getMoveCarMarker, which diffs it
 * against the stored markers, removes missing cars, adds new ones and animates the rest. Pickup
 * points come from InfoPoint through showMapPointsInRadius and getPlaceMarker, which also picks
 * mPoint when the first point is within 20 m. Google markers live in mMarkers and mPoints keyed by
 * id, Yandex placemarks in the list_* maps, and the Google animation loops check mMarkers so they
 * stop driving a marker that has been removed. stopTimer cancels the timer and removes the Google
 * car markers.
 */
package org.ta.easy.map;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.RotationType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.InfoCars;
import org.ta.easy.queries.api.InfoPoint;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.utils.net.OkAsyncQuery;
import org.ta.easy.view.DriverView;

public final class MarkerDrawer {

    private static final String TAG = "MarkerDrawer";

    /**
     * Used for the camera target in every car and point query, even in Yandex mode, so it must be
     * non-null before startTimer or showMapPointsInRadius runs.
     */
    private final GoogleMap mGoogleMap;
    /**
     * Google car markers keyed by driver id. The frame loops of several animations compare the
     * entry here with the marker they move and stop once it no longer matches.
     */
    private final Map<Integer, Marker> mMarkers = new HashMap<>();
    /**
     * Google pickup-point markers keyed by point id; any removal from it also resets mPoint.
     */
    private final Map<Integer, Marker> mPoints = new HashMap<>();
    /**
     * Point chosen by getPlaceMarker when the first returned point lies under 20 m away; null
     * otherwise, and reset whenever a point query starts or a point marker is removed.
     */
    private ModelPoint mPoint = null;
    /**
     * When false, stopTimer, startTimer(boolean) and showCarsInRadius return at once;
     * startTimer(LatLng, boolean) and clearCarsInRadius do not check it.
     */
    private boolean isNeedCarShow = true;

    /**
     * Car icons at half scale, chosen per driver status by getCarImageByStatus on the Google path.
     */
    private final BitmapDescriptor car_free;
    private final BitmapDescriptor car_work;
    private final BitmapDescriptor car_rest;
    /**
     * Pickup-point icon at 0.7 scale, tinted with the points marker colour.
     */
    private final BitmapDescriptor map_point;

    /**
     * Static, so it is shared by all instances; set only when the map type is YANDEX, and every
     * Yandex path dereferences it.
     */
    static MapView mapview;
    private Timer myTimer;
    /**
     * Built only in Yandex mode; showWarningAlert uses it and is reached only from the Yandex tap
     * listener.
     */
    AlertDialog.Builder mDialog;
    /**
     * Scratch fields reused by each loop pass of the Yandex car update; their values matter only
     * within one pass.
     */
    Bitmap bitmap;
    int bitmapResId;
    PlacemarkMapObject placemark;
    Activity act;
    /**
     * Last Driver object seen per id on the Yandex path; changes are detected by comparing
     * toString() of the stored and the new driver.
     */
    Map<Integer, Driver> oldMarkers_yandex = new HashMap<>();
    /**
     * Yandex car placemarks keyed by driver id; handed to TaxiService after each update.
     */
    Map<Integer, PlacemarkMapObject> listMarker_yandex = new HashMap<>();
    Map<Integer, Bitmap> list_bitmap = new HashMap<>();
    /**
     * Heading per driver id, refreshed from Driver.getVector() before each placemark animation.
     */
    Map<Integer, Double> list_vector = new HashMap<>();
    Context context;
    /**
     * Starts at -1 and is incremented on every Yandex car update, so 0 marks the first call (state
     * reset, placemark for every driver) and later calls only create placemarks for new ids.
     */
    int updateCount = -1;
    /**
     * Name of the map type enum, read once in the constructor; "YANDEX" selects the Yandex
     * branches everywhere below.
     */
    String Map_name;
    /**
     * Yandex pickup-point placemarks keyed by point id; cleared points are moved away rather than
     * removed, so a reused id only gets its geometry back.
     */
    private final Map<Integer, PlacemarkMapObject> list_PlaceMarker_yandex = new HashMap<>();
    /**
     * Handed to TaxiService after every point sync in getPlaceMarker.
     */
    Map<Integer, PlacemarkMapObject> listMarkerPlace_yandex = new HashMap<>();
    /**
     * Tap listener per car placemark, so each placemark is given one listener only once even
     * though the update runs every tick.
     */
    Map<PlacemarkMapObject, MapObjectTapListener> list_tap_yandex = new HashMap<>();
    public static final int REQUEST_CODE_OK = 999;

    /**
     * Uses the activity's base context for resources and icons. In Yandex mode it also looks up
     * R.id.mapview in the activity's layout, so that view must already be inflated.
     */
    private MarkerDrawer(Activity activity, GoogleMap googleMap) {
        context = activity.getBaseContext();
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();

        this.act = activity;
        if (Map_name.equals("YANDEX")) {
            this.act = activity;
            mapview = activity.findViewById(R.id.mapview);
            mDialog = new AlertDialog.Builder(this.act);
        }

        mGoogleMap = googleMap;

        // Icons are decoded once here and reused for every Google marker.
        BitmapUtil mBitmap = new BitmapUtil();
        car_free = mBitmap.bitmapSizeByScale(context, R.drawable.car_free, 0.5f);
        car_work = mBitmap.bitmapSizeByScale(context, R.drawable.car_work, 0.5f);
        car_rest = mBitmap.bitmapSizeByScale(context, R.drawable.car_rest, 0.5f);
        map_point = mBitmap.bitmapSizeByScale(context, R.drawable.ic_map_marker_grey600_48dp,
                R.color.points_markers_tint_color, 0.7f);

    }

    /**
     * Public entry point; needCarShow switches off all timer-driven car drawing when false.
     */
    public MarkerDrawer(Activity activity, GoogleMap googleMap, boolean needCarShow) {
        this(activity, googleMap);

        isNeedCarShow = needCarShow;
    }

    /**
     * Cancels the car timer and removes every Google car marker; Yandex placemarks are left on the
     * map. Any exception is only logged.
     */
    public void stopTimer() {
        if (!isNeedCarShow) return;

        try {
            if (myTimer != null)
                myTimer.cancel();

            if (mGoogleMap != null) {
                if (!mMarkers.isEmpty()) {
                    // run() is called directly, so the removal happens synchronously on the
                    // calling thread rather than being posted anywhere.
                    new Runnable() {
                        @Override
                        public void run() {
                            for (final Marker marker : mMarkers.values()) {
                                marker.remove();
                            }
                            mMarkers.clear();
                        }
                    }.run();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "StopTimer error: " + e.getMessage());
        }
    }

    /**
     * Searches around the current camera target; mGoogleMap must be non-null here.
     */
    public void startTimer(final boolean showOneMarkerOnOrder) {
        if (!isNeedCarShow) return;

        startTimer(mGoogleMap.getCameraPosition().target, showOneMarkerOnOrder);
    }

    /**
     * Each call makes a new Timer and replaces myTimer, so an earlier timer keeps firing unless
     * stopTimer was called first.
     */
    public void startTimer(final LatLng loc, final boolean showOneMarkerOnOrder) {
        myTimer = new Timer();
        Log.i("infoCars", "startTimer");
        // First tick at delay 0, then every 5000 ms on the timer thread; the work is posted to the
        // main looper because map objects and the marker maps are touched there.
        myTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // Picks the query by the simple class name of the activity, the last
                        // segment after splitting on dots: "org.ta.easy.OrderActivity" gives
                        // "OrderActivity", which selects the order's pickup location instead of
                        // the camera.
                        String activityName = MarkerDrawer.this.act.getClass().getName();
                        String[] act = activityName.split("\\.");
                        if (act[act.length - 1].equals("OrderActivity")) {

                            showCarsOrderActivity(loc, showOneMarkerOnOrder);

                        } else {
                            showCars(loc, showOneMarkerOnOrder);
                        }
                    }
                });

            }
        }, 0, 5000);    //5s
    }

    /**
     * An empty list returns without touching existing markers, so cars from the last update stay
     * drawn.
     */
    public void showCarsInRadius(List<Driver> cars) {
        if (!isNeedCarShow) return;

        if (!cars.isEmpty()) {
            getMoveCarMarker(cars);
        }
    }

    /**
     * Removes Google car markers even when isNeedCarShow is false; Yandex placemarks are not
     * touched.
     */
    public void clearCarsInRadius() {

        if (mGoogleMap != null) {
            for (final Marker marker : mMarkers.values()) {
                marker.remove();
            }
            mMarkers.clear();
        }
    }

    /**
     * Resets mPoint, then asks InfoPoint for points around the camera target; onFinallyQuery is
     * passed through to the query and is run by it, not here.
     */
    public void showMapPointsInRadius(final boolean addOnMap, OkAsyncQuery.OnFinallyQuery onFinallyQuery) {
        mPoint = null;
        new InfoPoint(new Options(TaxiService.getInstance(), Customer.getInstance()), mGoogleMap.getCameraPosition().target,
                new InfoPoint.OnPointMapListener() {
                    @Override
                    public void onPointsFound(List<ModelPoint> points) {
                        // Points are drawn only at zoom 15 or more; at lower zoom all point
                        // markers are cleared even if points were found.
                        if (mGoogleMap.getCameraPosition().zoom >= 15f) {
                            // A null or empty result keeps the existing point markers and leaves
                            // mPoint null.
                            if (points != null && points.size() > 0) {
                                getPlaceMarker(points, addOnMap);
                            }
                        } else {
                            clearMapPointsInRadius();
                        }
                    }

                    @Override
                    public void onPointsEmpty() {
                        // Only mPoint is reset here; the point markers already on the map stay.
                        mPoint = null;
                    }

                    @Override
                    public void onError(ServerFails fail) {
                    }
                },
                onFinallyQuery
        );

    }

    /**
     * Returns null until a query has picked a point within range.
     */
    public ModelPoint getPoint() {
        return mPoint;
    }

    public boolean hasPoint() {
        return mPoint != null && !mPoint.isEmpty();
    }

    /**
     * Removes the Google point markers through a copy of the key set, because mPoints shrinks
     * inside the loop. The Yandex loop below runs only when mPoints was non-empty.
     */
    public void clearMapPointsInRadius() {
        if (mPoints != null && !mPoints.isEmpty()) {
            Map<Integer, Marker> tempMarkers = new HashMap<Integer, Marker>(mPoints);
            for (int key : tempMarkers.keySet()) {
                mPoints.get(key).remove();
                mPoints.remove(key);
                mPoint = null;
            }

            // Yandex placemarks are moved out of sight instead of being removed
            for (int key : list_PlaceMarker_yandex.keySet()) {
                list_PlaceMarker_yandex.get(key).setGeometry(new Point(-89.3, 0));
            }
            tempMarkers.clear();
        }
    }

    //----------------------------------- MarkerDriver----------------------------------------------
    private void showCars(LatLng loc, final boolean showOneMarkerOnOrder) {
        new InfoCars(new Options(TaxiService.getInstance(), Customer.getInstance()), mGoogleMap.getCameraPosition().target,
                new InfoCars.OnCarPositionListener() {
                    @Override
                    public void onSuccess(final List<Driver> cars) {
                        if (showOneMarkerOnOrder) {
                            if (cars.size() == 1) {
                                getMoveCarMarker(cars);
                            }
                        } else {
                            getMoveCarMarker(cars);
                        }
                    }

                    @Override
                    public void onError(ServerFails fail) {
                    }
                });
    }

    /**
     * Searches around the first road point of the current Order, so the order must hold at least
     * one road point when the timer ticks.
     */
    private void showCarsOrderActivity(LatLng loc, final boolean showOneMarkerOnOrder) {
        new InfoCars(new Options(TaxiService.getInstance(), Customer.getInstance()), new LatLng(Order.getInstance().getRoad(0).getLatitude(), Order.getInstance().getRoad(0).getLongitude()),
                new InfoCars.OnCarPositionListener() {
                    @Override
                    public void onSuccess(final List<Driver> cars) {
                        if (showOneMarkerOnOrder) {
                            if (cars.size() == 1) {
                                getMoveCarMarker(cars);
                            }
                        } else {
                            getMoveCarMarker(cars);
                        }
                    }

                    @Override
                    public void onError(ServerFails fail) {
                    }
                });
    }

    /**
     * Shared builder, replaced with a fresh MarkerOptions before each new marker so settings from
     * a previous marker do not carry over.
     */
    private MarkerOptions markerOptions = new MarkerOptions();

    /**
     * Syncs point markers with points. It removes markers whose id is absent from points, adds
     * markers for new ids, and, when addOnMap is false, computes mPoint without drawing anything.
     * points must not be empty, because its first entry is read at the end.
     */
    private void getPlaceMarker(final List<ModelPoint> points, boolean addOnMap) {

        try {
            // Iterates a copy of the keys so entries can be removed from mPoints inside the loop;
            // an id is kept only when some point in the list has it.
            Map<Integer, Marker> tempMarkers = new HashMap<Integer, Marker>(mPoints);
            for (int key : tempMarkers.keySet()) {
                boolean isNeedDeleted = true;
                for (ModelPoint model : points) {
                    if (key == model.getId()) isNeedDeleted = false;
                }

                if (isNeedDeleted) {
                    mPoints.get(key).remove();
                    mPoints.remove(key);

                    // Dropping any point marker also forgets the chosen point.
                    mPoint = null;
                }
            }

            tempMarkers.clear();

            Marker marker;
            for (ModelPoint point : points) {
                marker = mPoints.get(point.getId());

                // An existing visible marker is left as it is, so a point that keeps its id but
                // moves keeps its old Google position.
                if (marker != null && marker.isVisible()) {
                    continue;
                }

                markerOptions = new MarkerOptions();
                markerOptions.icon(map_point);
                markerOptions.alpha(0.8f);
                markerOptions.position(point.getLatLng());
                markerOptions.draggable(false);
                markerOptions.anchor(0.5f, 1f);
                markerOptions.zIndex(50f);

                // With addOnMap false nothing is drawn on either map; only the mPoint check below
                // still runs.
                if (addOnMap) {
                    marker = mGoogleMap.addMarker(markerOptions);
                    marker.setFlat(true);
                    mPoints.put(point.getId(), marker);

                    // In Yandex mode the Google marker is still created and a Yandex placemark is
                    // added too; an existing placemark, possibly parked away by
                    // clearMapPointsInRadius, is moved back to the point's coordinates.
                    if (Map_name.equals("YANDEX")) {

                        TaxiService.getInstance().addElementlistPlace_yandex(point);

                        if (!list_PlaceMarker_yandex.containsKey(point.getId())) {

                            list_PlaceMarker_yandex.put(point.getId(), mapview.getMap().getMapObjects().addPlacemark(
                                    new Point(point.getLatLng().latitude, point.getLatLng().longitude),
                                    ImageProvider.fromResource(this.context, R.drawable.ic_map_marker_grey600_48dp_red),
                                    new IconStyle().setAnchor(new PointF(0.5f, 0.9f)).setScale(0.4f)));

                        } else {
                            PlacemarkMapObject placemark = list_PlaceMarker_yandex.get(point.getId());
                            placemark.setGeometry(new Point(point.getLatLng().latitude, point.getLatLng().longitude));
                        }

                    }
                }
            }

            TaxiService.getInstance().setListMarkerPlace_yandex(listMarkerPlace_yandex);

            // Only the first point is checked: with getDistanceInMeter() of 12.5 it becomes
            // mPoint, with 25 mPoint stays null as the query start left it.
            ModelPoint point = points.get(0);
            if (point != null) {
                if (!point.isEmpty()) {
                    int radius = 20;

                    if (point.getDistanceInMeter() < radius) {
                        mPoint = point;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the sync where it happened; markers already added or removed stay
            // that way.
            Log.e("infoPoints", "Ups error: " + e.getMessage());
        }
    }

    /**
     * Syncs car markers with drv. The Google branch removes markers for missing ids, animates
     * existing ones and adds new ones; the Yandex branch keeps drivers and placemarks in the
     * list_* maps and animates placemarks whose position changed.
     */
    private void getMoveCarMarker(final List<Driver> drv) {
        if (!Map_name.equals("YANDEX")) {

            try {
                // Iterates a copy of the keys because mMarkers is modified inside the loop; a
                // marker survives only if some driver in drv has its id.
                Map<Integer, Marker> tempMarkers = new HashMap<Integer, Marker>(mMarkers);
                for (int key : tempMarkers.keySet()) {

                    boolean isNeedDeleted = true;
                    for (Driver driver : drv) {
                        if (key == driver.getId()) isNeedDeleted = false;
                    }

                    if (isNeedDeleted) {
                        mMarkers.get(key).remove();
                        mMarkers.remove(key);
                    }
                }
                tempMarkers.clear();

                Marker marker;
                for (final Driver drv_ : drv) {
                    marker = mMarkers.get(drv_.getId());
                    // The icon is picked again on every update, so a status change shows at the
                    // next tick.
                    BitmapDescriptor bitmap = getCarImageByStatus(drv_.getStatus());
                    if (marker != null && marker.isVisible()) {
                        marker.setIcon(bitmap);

                        // Transfer drivers are turned toward their direction of travel, others
                        // toward the vector reported for them.
                        if (drv_.isTransfer()) {
                            animateByBearing(marker, drv_.getId(), drv_.getLatLng(), false);
                        } else {
                            animateMarker2_1(marker, drv_.getId(), drv_.getLatLng(), drv_.getVector(), false);
                        }
                        continue;
                    }

                    // New car marker: rotated to the reported vector, centred on the position, and
                    // stacked by driver id, so higher ids draw above lower ones. The Driver is
                    // stored as the marker tag.
                    markerOptions = new MarkerOptions();
                    markerOptions.icon(bitmap);
                    markerOptions.rotation(drv_.getVector());
                    markerOptions.position(drv_.getLatLng());
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.zIndex(drv_.getId());

                    marker = mGoogleMap.addMarker(markerOptions);
                    marker.setFlat(true);
                    marker.setTag(drv_);
                    mMarkers.put(drv_.getId(), marker);
                }

            } catch (Exception e) {
                Log.e("infoCars", "Ups error: " + e.getMessage());
            }

        } else {

            // The counter is raised before the try block, so a failed first update still counts as
            // the first.
            ++updateCount;

            try {

                    // On the first update, except on the ChoiceCar screen, the remembered drivers
                    // and point placemarks are forgotten; only the maps are cleared, map objects
                    // already added are not removed here.
                    if (updateCount == 0) {
                        String activityName = MarkerDrawer.this.act.getClass().getName();
                        String[] act = activityName.split("\\.");

                        if (!act[act.length - 1].equals("ChoiceCar")) {
                            oldMarkers_yandex.clear();
                            list_PlaceMarker_yandex.clear();
                        }

                    }

                /// удаление машин, данные которых изменились или которых нет в новом списке
                // Iterates over a copy because entries are removed from oldMarkers_yandex inside
                // the loop.
                for (int key_load_driver : new HashMap<Integer, Driver>(oldMarkers_yandex).keySet()) {
                    // A stored driver counts as unchanged only if some new driver has exactly the
                    // same toString(); any difference, even for the same id, removes its placemark
                    // so it is rebuilt later in this call.
                    boolean compareData = false;
                    for (Driver driver : drv) {
                        if (oldMarkers_yandex.get(key_load_driver).toString().equals(driver.toString()))
                            compareData = true;
                    }

                    if (compareData == false) {
                        String activityName = MarkerDrawer.this.act.getClass().getName();
                        String[] act = activityName.split("\\.");

                        // On ChoiceCar nothing is removed, so cars stay on the map even when the
                        // server no longer returns them.
                        if (!act[act.length - 1].equals("ChoiceCar")) {
                            oldMarkers_yandex.remove(key_load_driver);
                            mapview.getMap().getMapObjects().remove(listMarker_yandex.get(key_load_driver));
                            listMarker_yandex.remove(key_load_driver);
                            list_vector.remove(key_load_driver);
                        }

                    }
                }

                for (final Driver drv_ : drv) {
                    // New data overwrites the stored driver by id; ids not in drv remain only
                    // where the removal above was skipped.
                    oldMarkers_yandex.put(drv_.getId(), drv_);
                }


                for (final int drv_int : oldMarkers_yandex.keySet()) {

                    // First update: a placemark is created for every remembered driver, and
                    // continue skips the icon and animation step below for this pass.
                    if (updateCount < 1) {
                        bitmapResId = 1;

                        switch (oldMarkers_yandex.get(drv_int).getStatus()) {
                            case 1:
                                bitmapResId = R.drawable.car_free; //свободен иконка
                                break;
                            case 2:
                                bitmapResId = R.drawable.car_work; //занят иконка
                                break;
                            case 3:
                                bitmapResId = R.drawable.car_rest; //перерыв иконка
                                break;

                            default:
                                bitmapResId = R.drawable.car_work;
                        }

                        // Full-size bitmap decoded from the status icon (1 free, 2 work, 3 rest,
                        // anything else work) and shown at scale 0.45, rotating with the map.
                        bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResId);
                        list_bitmap.put(drv_int, bitmap);
                        placemark = mapview.getMap().getMapObjects().addPlacemark(new Point(oldMarkers_yandex.get(drv_int).getLatLng().latitude, oldMarkers_yandex.get(drv_int).getLatLng().longitude), ImageProvider.fromBitmap(list_bitmap.get(drv_int)), new IconStyle().setAnchor(new PointF(0.5f, 0.5f)).setScale(0.45f).setRotationType(RotationType.ROTATE));
                        // Initial direction is random: Math.random() * 360 - 180 truncated to int
                        // gives a value from -180 to 179.
                        placemark.setDirection(((int) (Math.random() * 360 - 180)));
                        listMarker_yandex.put(drv_int, placemark);

                        list_vector.put(drv_int, (double) oldMarkers_yandex.get(drv_int).getVector());
                        continue;

                    } else {
                        // Later updates create a placemark only for ids that have none, then fall
                        // through to the update step like every other car.
                        if (Map_name.equals("YANDEX") && !listMarker_yandex.containsKey(drv_int)) {
                            bitmapResId = 1;
                            switch (oldMarkers_yandex.get(drv_int).getStatus()) {
                                case 1:
                                    bitmapResId = R.drawable.car_free; //свободен иконка
                                    break;
                                case 2:
                                    bitmapResId = R.drawable.car_work; //занят иконка
                                    break;
                                case 3:
                                    bitmapResId = R.drawable.car_rest; //перерыв иконка
                                    break;

                                default:
                                    bitmapResId = R.drawable.car_work;
                            }

                            bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResId);
                            list_bitmap.put(drv_int, bitmap);
                            placemark = mapview.getMap().getMapObjects().addPlacemark(new Point(oldMarkers_yandex.get(drv_int).getLatLng().latitude, oldMarkers_yandex.get(drv_int).getLatLng().longitude), ImageProvider.fromBitmap(list_bitmap.get(drv_int)), new IconStyle().setAnchor(new PointF(0.5f, 0.5f)).setScale(0.45f).setRotationType(RotationType.ROTATE));
                            placemark.setDirection(((int) (Math.random() * 360 - 180)));
                            listMarker_yandex.put(drv_int, placemark);

                            list_vector.put(drv_int, (double) oldMarkers_yandex.get(drv_int).getVector());
                        }
                    }

                    // Update step for each car that has a placemark: icon refresh, tap listener
                    // and move animation.
                    if (listMarker_yandex.get(drv_int) != null) {
                        // run() is called directly instead of start(), so this body runs
                        // synchronously on the current thread, the main thread when driven by the
                        // timer.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The icon is decoded again on every update so a changed status
                                // replaces the placemark image.
                                bitmapResId = 1;
                                switch (oldMarkers_yandex.get(drv_int).getStatus()) {
                                    case 1:
                                        bitmapResId = R.drawable.car_free; //свободен иконка
                                        break;
                                    case 2:
                                        bitmapResId = R.drawable.car_work; //занят иконка
                                        break;
                                    case 3:
                                        bitmapResId = R.drawable.car_rest; //перерыв иконка
                                        break;

                                    default:
                                        bitmapResId = R.drawable.car_work;
                                }

                                bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResId);
                                list_bitmap.put(drv_int, bitmap);
                                listMarker_yandex.get(drv_int).setIcon(ImageProvider.fromBitmap(list_bitmap.get(drv_int)), new IconStyle().setAnchor(new PointF(0.5f, 0.5f)).setScale(0.45f).setRotationType(RotationType.ROTATE));

                                String activityName = MarkerDrawer.this.act.getClass().getName();
                                String[] act = activityName.split("\\.");

                                // On ChoiceCar, tapping a car opens the driver dialog. Each
                                // placemark gets its listener once, kept in list_tap_yandex.
                                if (act[act.length - 1].equals("ChoiceCar") && !list_tap_yandex.containsKey(listMarker_yandex.get(drv_int))) {
                                    list_tap_yandex.put(listMarker_yandex.get(drv_int), new MapObjectTapListener() {
                                        @Override
                                        public boolean onMapObjectTap(MapObject mapObject, Point point) {
                                            Order order = Order.getInstance();
                                            Bundle extras = MarkerDrawer.this.act.getIntent().getExtras();

                                            if (extras != null) {
                                                if (extras.containsKey("THIS_IS_BEGIN_PLACE")) {
                                                    if (extras.containsKey("THIS_IS_OUR_ORDER")) {
                                                        order = extras.getParcelable("THIS_IS_OUR_ORDER");

                                                    }
                                                }
                                            }
                                            // The driver is looked up at tap time, so the dialog
                                            // shows the latest data stored for this id. Returning
                                            // true marks the tap as handled.
                                            showWarningAlert(MarkerDrawer.this.act, oldMarkers_yandex.get(drv_int));
                                            return true;
                                        }
                                    });
                                    listMarker_yandex.get(drv_int).addTapListener(list_tap_yandex.get(listMarker_yandex.get(drv_int)));
                                }

                                // Animates only when the placemark is more than 0.00001 degrees
                                // off in latitude or longitude, about 1.1 m of latitude; smaller
                                // differences leave the placemark still.
                                if (((Math.abs(listMarker_yandex.get(drv_int).getGeometry().getLatitude() - oldMarkers_yandex.get(drv_int).getLatLng().latitude) > 0.00001) || (Math.abs(listMarker_yandex.get(drv_int).getGeometry().getLongitude() - oldMarkers_yandex.get(drv_int).getLatLng().longitude) > 0.00001))) {
                                    list_vector.put(drv_int, (double) oldMarkers_yandex.get(drv_int).getVector());
                                    animateMarker(new LatLng(oldMarkers_yandex.get(drv_int).getLatLng().latitude, oldMarkers_yandex.get(drv_int).getLatLng().longitude), listMarker_yandex.get(drv_int), list_vector.get(drv_int), oldMarkers_yandex.get(drv_int).getVector());
                                }
                            }
                        }).run();
                    }
                }

                // Hands the current car placemarks to TaxiService after every update.
                TaxiService.getInstance().setListMarker_yandex(listMarker_yandex);

            } catch (Exception e) {
                // Any exception ends this update early; the maps keep whatever was changed before
                // it.
                Log.e("infoCars", "Ups error: " + e.getMessage());
            }

        }
    }

    /**
     * Status 1 gives car_free, 2 car_work, 3 car_rest; any other value falls back to car_work.
     */
    private BitmapDescriptor getCarImageByStatus(int status) {
        switch (status) {
            case 1: //свободен иконка
                return car_free;
            case 2: //занят иконка
                return car_work;
            case 3: //перерыв иконка
                return car_rest;

            default:
                return car_work;
        }
    }

    /**
     * The start position is taken through screen coordinates, which rounds it to a pixel.
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * the main thread here.
     */
    private void animateByBearing(final Marker marker, final int id, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // If start and target are within 0.00003 degrees on both axes the marker is not
                // moved or rotated at all.
                if (Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003 && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)
                    return;

                long elapsed = SystemClock.uptimeMillis() - start;
                // Linear progress over 4998 ms, just under the 5 s timer period, so one move ends
                // before the next update starts.
                float t = interpolator.getInterpolation((float) elapsed / 4998);

                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;

                LatLng newPosition = new LatLng(lat, lng);
                marker.setPosition(newPosition);
                // Rotation is the bearing from the start to the current position, so the car faces
                // its direction of travel.
                float finalRotation = (float) UtilPosition.calculateBearing(startLatLng, newPosition);
                marker.setRotation(finalRotation);


                // A marker removed meanwhile (its id no longer maps to it) is not moved on, so
                // it is not put back into mMarkers.
                if (t < 1.0 && mMarkers.get(id) == marker) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    // After the last frame, or once the marker was replaced or removed, visibility
                    // is set to the opposite of hideMarker.
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /**
     * Same linear move as animateByBearing, but each frame asks rotateMarker to turn toward the
     * reported vector. It does not check mMarkers, so it keeps moving a marker after it was
     * removed from the map.
     */
    private void animateMarker2_1(final Marker marker, final int id, final LatLng toPosition, final float vector, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003 && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)
                    return;

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / 4998);

                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;

                LatLng newPosition = new LatLng(lat, lng);
                marker.setPosition(newPosition);

                if (t < 1.0) {
                    rotateMarker(marker, id, vector);
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /**
     * One flag for all markers, so while any marker is turning, rotation requests for every marker
     * are dropped.
     */
    private boolean isMarkerRotating = false;
    /**
     * Blends rotation linearly from the current value to toRotation over 5000 ms in 10 ms steps,
     * with no wrap-around, so 350 to 10 passes through 180.
     */
    private void rotateMarker(final Marker marker, final int id, final float toRotation) {
        if (isMarkerRotating==false){

            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();

            final float startRotation = marker.getRotation();
            final long duration = 5000;

            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    isMarkerRotating = true;
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);

                    float rot = t * toRotation + (1 - t) * startRotation;
                    // A blended value below -180 is halved: rot -200 is shown as -100, while rot
                    // 90 is shown unchanged.
                    marker.setRotation(-rot > 180 ? rot / 2 : rot);
                    // A marker removed meanwhile is not turned on, so it is not put back.
                    if (t < 1.0 && mMarkers.get(id) == marker) {
                        // Post again 10ms later.
                        handler.postDelayed(this, 10);
                        mMarkers.put(id, marker);
                    } else {
                        // Clearing the flag lets the next rotateMarker call start a new turn.
                        isMarkerRotating = false;
                    }
                }
            });
        }
    }

    /**
     * Public ValueAnimator variant: moves the marker linearly over 4995 ms and faces it along the
     * bearing from start to current position. A null marker is ignored.
     */
    public void animateMarker3(final Marker marker, final int id, final LatLng toPosition) {
        if (marker != null) {
            Projection proj = mGoogleMap.getProjection();
            android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
            final LatLng startPosition = proj.fromScreenLocation(startPoint);

            final long duration = 4995;

            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(duration);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float v = valueAnimator.getAnimatedFraction();
                    // When start and target are this close, every frame returns without moving the
                    // marker; the end listener still stores it in mMarkers.
                    if (Math.abs(startPosition.latitude - toPosition.latitude) < 0.00003 && Math.abs(startPosition.longitude - toPosition.longitude) < 0.00003)
                        return;

                    double lng = v * toPosition.longitude + (1 - v) * startPosition.longitude;
                    double lat = v * toPosition.latitude + (1 - v) * startPosition.latitude;

                    LatLng newPosition = new LatLng(lat, lng);
                    marker.setPosition(newPosition);
                    marker.setRotation(UtilPosition.bearingTo(startPosition, newPosition));
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The marker is put back under its id when the animation ends, even if it was
                    // removed meanwhile.
                    mMarkers.put(id, marker);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Moves the marker linearly like the others and turns it by the shortest way to vector across
     * the same 4998 ms.
     */
    private void animateMarker4(final Marker marker, final int id, final LatLng toPosition, final float vector, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 4998;
        // Shortest signed rotation from the current bearing to the target one.
        final float tRotation = vector;
        final float startRotation = marker.getRotation();
        final float deltaRotation = tRotation - startRotation;
        // Worked example: start 350, target 10 gives delta -340, trueDelta 340, folded to 20; -340
        // lies in [-360, -180] so the sign is +1 and the car turns +20. Start 10, target 350 gives
        // delta 340, folded to 20 with sign -1, so it turns -20.
        final float trueDelta = Math.abs(deltaRotation) % 360.0f;
        final float rotation = (trueDelta > 180.0f ? (360.0f - trueDelta) : trueDelta)
                * ((deltaRotation >= 0 && deltaRotation <= 180) || (deltaRotation <= -180 && deltaRotation >= -360) ? 1 : -1);

        Projection proj = mGoogleMap.getProjection();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003 && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)
                    return;

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);

                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;

                marker.setPosition(new LatLng(lat, lng));
                // The % keeps the value within one turn: 10 - 20 = -10, which points the same way
                // as 350.
                marker.setRotation((startRotation + t * rotation) % 360.0f);

                if (t < 1.0 && mMarkers.get(id) == marker) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /**
     * Same as animateByBearing except the heading comes from UtilPosition.bearingTo instead of
     * calculateBearing.
     */
    private void animateMarkerTest(final Marker marker, final int id, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();

        final long duration = 4998;
        Projection proj = mGoogleMap.getProjection();
        float startRotation = marker.getRotation();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003 && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)
                    return;

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);

                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;

                LatLng newPosition = new LatLng(lat, lng);
                marker.setPosition(newPosition);
                float finalRotation = UtilPosition.bearingTo(startLatLng, newPosition);
                marker.setRotation(finalRotation);


                if (t < 1.0 && mMarkers.get(id) == marker) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /**
     * Position comes from LatLngInterpolator.LinearFixed over 4978 ms and the heading from
     * UtilPosition.getBearing between start and current position.
     */
    private void animateMarker1(final Marker marker, final int id, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();
        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003 && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)
                    return;

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / 4978);
                LatLng newPosition = latLngInterpolator.interpolate(t, startLatLng, toPosition);
                marker.setPosition(newPosition);
                marker.setRotation(UtilPosition.getBearing(startLatLng, newPosition));

                if (t < 1.0 && mMarkers.get(id) == marker) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /**
     * Shows a dialog with the driver's details and photos. Its continue button stores the driver
     * id in the current Order, returns that order as RESULT_OK under "ChoiceCarActivityResult" and
     * finishes the activity.
     */
    private void showWarningAlert(final Context context, final Driver driver) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        DriverView driverView = new DriverView(context);
        driverView.setDriverInfo(driver);

        // Photos are loaded by Glide only when the image name is non-empty, with placeholders
        // shown until the load finishes; getImageCar() and getImageDriver() must not return null.
        if (!driver.getImageCar().isEmpty()) {
            Glide
                    .with(context)
                    .load(TaxiService.getInstance().getUrlString(driver.getImageCar()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.title_car_taxi_list))
                    .into(driverView.viewCarPhoto());
        }

        if (!driver.getImageDriver().isEmpty()) {
            Glide
                    .with(context)
                    .load(TaxiService.getInstance().getUrlString(driver.getImageDriver()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_user))
                    .into(driverView.viewDriverPhoto());
        }

        alertDialog.setView(driverView);

        alertDialog.show();

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Log.i(TAG, "this is canceled");
            }
        });

        driverView.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Order singleton is changed in place, so the car choice also holds for the
                // rest of the app, not only for the returned intent.
                Order order = Order.getInstance();
                order.setIdCar(driver.getId());

                act.setResult(Activity.RESULT_OK, new Intent()
                        .putExtra("ChoiceCarActivityResult", order));
                if (alertDialog.isShowing()) alertDialog.dismiss();
                act.finish();
            }
        });
    }

    /**
     * Moves a Yandex placemark from its current geometry to toPosition over 4975 ms using
     * LatLngInterpolator.LinearFixed. Being static, it needs no instance and works on any
     * placemark given.
     */
    public static void animateMarker(final LatLng toPosition, final PlacemarkMapObject marker, final Double old_vector, final float new_vector) {
        if (marker != null) {
            final LatLng startPosition = new LatLng(marker.getGeometry().getLatitude(), marker.getGeometry().getLongitude());
            final LatLng endPosition = new LatLng(toPosition.latitude, toPosition.longitude);

            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(4975);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {

                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        LatLng newPosition2 = latLngInterpolator.interpolate(v, new LatLng(old_vector, 0), new LatLng(new_vector, 0));
                        marker.setGeometry(new Point(newPosition.latitude, newPosition.longitude));
                        // Each frame applies fraction v of the remaining turn to the current
                        // direction, not the starting one, so the heading approaches new_vector
                        // faster than linearly; with direction 0, target 90 and v 0.5 it becomes
                        // 45.
                        marker.setDirection(computeRotation(v, marker.getDirection(), new_vector));
                    } catch (Exception ex) {

                    }

                }
            });
            valueAnimator.start();
        }
    }
    /**
     * Counts only Google car markers; Yandex placemarks are not included.
     */
    public int getDriverSize() {
        return mMarkers.size();
    }
    /**
     * Returns the direction at fraction of the shortest turn from start to end, in [0, 360). Start
     * 350, end 10: (10 - 350 + 360) % 360 = 20, not above 180, so it turns +20, and at fraction
     * 0.5 gives (10 + 350 + 360) % 360 = 0.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start;
        // Java's % keeps the sign of its left operand, so this folds into [0, 360) only while end
        // - start is above -360.
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        // A folded difference above 180 is taken the other way round: start 10, end 350 gives 340,
        // so the turn is 340 - 360 = -20.
        float direction = (normalizedEndAbs > 180) ? -1 : 1;
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        // Adding 360 before % wraps negative results once; -10 becomes 350.
        return (result + 360) % 360;
    }
}
