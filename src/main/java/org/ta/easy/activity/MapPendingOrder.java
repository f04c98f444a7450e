/*
 * Shows an order that is waiting for a car or already on its trip. The screen has a map centred on
 * the first route point or the company location, the address list, a driver-and-car card, call
 * buttons and a cancel button. onCreate builds a presenter, the lifecycle methods drive it, and it
 * reports back through the view methods (setOrder, onChangeState, showSearchingCar,
 * doUpdateTaxiCarInfo and others) that update the screen. The map type read in setResourceLayout
 * picks the layout and decides whether a Yandex MapView is also started and stopped. Event popups
 * fetched with getES for cancel, status and completion stages are chained, and each confirmation
 * is stored in shared preferences. Leaving the screen clears the shared Order singleton and
 * restarts the task on the pick-up or rating screen.
 */
package org.ta.easy.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.wajahatkarim3.easyflipview.EasyFlipView;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.dialog.PhotoPreview;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.Event_AlertDialog;
import org.ta.easy.bd.Event_AlertDialog2;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.map.PresenterMapPendingOrder;
import org.ta.easy.map.iMapsWaiting;
import org.ta.easy.queries.api.utils.Utility;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.utils.UIUtil;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;

/**
 * View side of the iMapsWaiting contract: the presenter reads the order through getOrder and
 * drives the panels through the show, hide and do methods below.
 */
public class MapPendingOrder extends BaseActivity implements iMapsWaiting.ActivityView {

    /**
     * Intent extra key for the parcelable Order, read in both onCreate and onNewIntent.
     */
    public static final String BUNDLE_KEY_ORDER = "THIS_IS_WHOLE_ORDER";
    /**
     * Name of the configured map enum constant. Only setResourceLayout assigns it, and onCreate,
     * onStart and onStop compare it with "YANDEX", so it must be set before they run.
     */
    String Map_name;
    private TextView mCurrentStatus, mTime, nameCar, colorCar, searchCar, numberCar;
    private TextView mDriverName;
    private View mCancel;
    private ImageView mPhoneButton_01, mPhoneButton_02, mPhoneButton_011, photoDriver, photoCar, photoDriver1, photoCar1;
    private FrameLayout mContainer;
    private LinearLayout linerOnCarArrive, linerSearch;

    MapView mapview;
    /**
     * Last car and driver image paths received in doUpdateTaxiCarInfo, kept so
     * doSwitchCurrentStateView can load them into the second card.
     */
    String carDriver1, carImage1;
    private EasyFlipView driverImage, driverImage1;
    /**
     * A single timer carries both flip tasks, so cancelling it in onDestroy stops both cards
     * flipping; a cancelled Timer accepts no new tasks.
     */
    private final Timer mFlipTimer = new Timer();

    private RecyclerAddressListAdapter mAdapter;
    /**
     * Created in initView, shown after the user confirms cancellation, and dismissed on pause or
     * when ORDER_CANCELED arrives.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Order shown by this screen. setOrder replaces it from saved state, the launch intent, a new
     * intent or the shared singleton.
     */
    private Order mOrder = new Order();
    private iMapsWaiting.Presenter presenterMapsWaiting;
    LinearLayout driverPanel;
    /**
     * One-shot guards that start true and are cleared once the popups for their stage have been
     * shown, so repeated status updates show each set only once per activity instance. nice_trip
     * is also cleared when the completion popups start, which stops the trip popups from appearing
     * after them.
     */
    boolean car_arrived = true, car_is_assigned = true, nice_trip = true;

    @Override
    public int setResourceLayout() {
        // The map type is re-read from settings on every call; any value other than "YANDEX" keeps
        // the default layout.
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();
        int maps = R.layout.activity_maps_waiting3;

        if (Map_name.equals("YANDEX")) {
            maps = R.layout.activity_maps_waiting3_yandex;
        }


        return maps;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A re-delivered intent only swaps mOrder. The new order reaches the presenter at the next
        // doStart, which onResume calls.
        Bundle bundle = intent.getExtras();
        if ((bundle != null) && bundle.containsKey(BUNDLE_KEY_ORDER)) {

            Order takeOrder = bundle.getParcelable(BUNDLE_KEY_ORDER);
            setOrder(takeOrder);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        // With any map type other than Yandex, mapview stays null; every later use of it sits
        // behind the same name check.
        if (Map_name.equals("YANDEX")) mapview = findViewById(R.id.mapview);

        TaxiService taxiService = TaxiService.getInstance();
        // Clears the shared end flag so that onStart leaves the screen only if the flag is set
        // true again before then.
        taxiService.set_isOrderEnd(false);
        StatusObserver.loadService(this, StatusObserver.class);
        Bundle bundle = getIntent().getExtras();
        // The order comes from the first source that has one: saved state after recreation, then
        // the launch extra, then the singleton. Only the extra path also pushes the order into the
        // singleton.
        if (savedInstanceState != null && savedInstanceState.containsKey("our_order_is")) {

            Order takeOrder = savedInstanceState.getParcelable("our_order_is");
            setOrder(takeOrder);


        } else if ((bundle != null) && bundle.containsKey(BUNDLE_KEY_ORDER)) {
            Order takeOrder = bundle.getParcelable(BUNDLE_KEY_ORDER);
            setOrder(takeOrder);
            //Обновляем ордер
            if (takeOrder != null) {
                Order.updateOrderInstance(takeOrder);
            }

        } else {
            setOrder(Order.getInstance());
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mContainer = findViewById(R.id.container);

        initView();

        BaseHelper helper = new BaseHelper(getApplicationContext());
        TaxiService taxiSer = helper.getCompanies(getCurrentIdTaxi());


        // The mOrder null check covers a bundle whose parcelable came back null. isRoadExist(0)
        // decides whether a first route point exists to centre on.
        if (mOrder != null && mOrder.isRoadExist(0)) {
            LatLng first = mOrder.getRoad(0).getLatitudeLongitude();
            // Exactly (0,0) is treated as "no coordinate". For example, a first point of latitude
            // 0.0 and longitude 0.0 makes the presenter start at the company's getLatLng()
            // instead.
            if(first.latitude==0&&first.longitude==0)
            {
                 first = taxiSer.getLatLng();
            }

            presenterMapsWaiting = new PresenterMapPendingOrder(this, this, mapFragment, first);

            // The Yandex camera uses zoom 15 with azimuth and tilt at 0.
            if (Map_name.equals("YANDEX"))
                mapview.getMap().move(new CameraPosition(new Point(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude()), 15.0f, 0.0f, 0.0f));
        } else {
            // With no route point, the presenter and the Yandex camera both start at the company
            // location.
            presenterMapsWaiting = new PresenterMapPendingOrder(this, this, mapFragment, taxiSer.getLatLng());
            if (Map_name.equals("YANDEX"))
                mapview.getMap().move(new CameraPosition(new Point(taxiSer.getLatLng().latitude, taxiSer.getLatLng().longitude), 15.0f, 0.0f, 0.0f));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key onCreate checks first, so a recreated activity restores this order
        // rather than the launch extra.
        outState.putParcelable("our_order_is", mOrder);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tree observer is added here and removed in both onStop and onPause, so each visible
        // period registers it once.
        new UIUtil().addViewTreeObserver(this, mContainer);
        // doStart is called both here and in onResume, so a fresh start calls it twice in a row
        // with the same order.
        presenterMapsWaiting.doStart(mOrder);


        if (Map_name.equals("YANDEX")) {
            // The Yandex MapView and MapKit are started together here and stopped together in
            // onStop.
            mapview = findViewById(R.id.mapview);
            mapview.onStart();

            MapKitFactory.getInstance().onStart();
        }


        // When the order has already ended, the screen leaves immediately: without driver rating
        // for the pick-up screen, else for EvaluateActivity. Both use NEW_TASK|CLEAR_TASK.
        if (TaxiService.getInstance().get_isOrderEnd())
        {
            // With driver rating off, the singleton and its route addresses are cleared and the
            // task restarts on the pick-up screen.
            if (!getCurrentSettings().isUseDriverRate()) {
                Order.getInstance().cleanAll();
                // Clears the replacement address on each route point of the singleton.
                // setAddresses(null) repeats on every pass, and an empty route clears nothing. The
                // same loop appears in every exit path below.
                for ( int i = 0; i < Order.getInstance().getRoad().size(); i++){
                    Order.getInstance().getRoad().get(i).setAddressNew(null);
                    Order.getInstance().setAddresses(null);}
                Intent mapAddressPickUpIntent_wait1 = new Intent(getBaseContext(), MapAddressPickUp.class);
                mapAddressPickUpIntent_wait1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mapAddressPickUpIntent_wait1);
                // The return keeps the rating screen from also being started.
                return;
            }


            // The id is read before cleanAll. mOrder can be the singleton itself (the fallback
            // branch in onCreate), so clearing first could lose the id passed to EvaluateActivity.
            int thisOrderId = mOrder.getIdOrder();
            Intent evaluateActivityIntent = new Intent(getBaseContext(), EvaluateActivity.class);
            evaluateActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            evaluateActivityIntent.putExtra("evaluate_order_id", thisOrderId);
            startActivity(evaluateActivityIntent);
            Order.getInstance().cleanAll();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passes the possibly replaced mOrder, so an order delivered through onNewIntent reaches
        // the presenter here.
        presenterMapsWaiting.doStart(mOrder);
    }

    @Override
    protected void onStop() {
        super.onStop();
        new UIUtil().removeViewTreeObserver(this, mContainer);
        // For Yandex maps the presenter is not stopped here; only the MapView and MapKit are.
        if (!Map_name.equals("YANDEX")) presenterMapsWaiting.doStop();

        if (Map_name.equals("YANDEX")) {
            mapview.onStop();
            MapKitFactory.getInstance().onStop();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        new UIUtil().removeViewTreeObserver(this, mContainer);
        // The presenter is paused on every pause. The progress dialog is dismissed so it does not
        // stay up over a hidden screen.
        presenterMapsWaiting.doPause();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is destroyed first, then the timer is cancelled, which ends both flip
        // tasks.
        presenterMapsWaiting.doDestroy();
        mFlipTimer.cancel();
    }

    /**
     * Shows the cancel-stage events one after another, starting at index. listAlert and list
     * must be index-aligned, and index must be below both sizes. Type id 1 gets a single-button
     * dialog that always advances on the button. Other types advance only when the dialog's check
     * passes, and the second button just closes without cancelling. The order is removed only
     * after the last event is confirmed.
     */
    public void CreateAlert2(final List<Event_AlertDialog> listAlert, final int index, final List<EventNotification> list) {


        // The type id picks the dialog class. Type 1 has a single confirm button; any other type
        // uses Event_AlertDialog2, whose confirm is gated by ifCheck and which has a second
        // button.
        if (list.get(index).getTypeId().intValue() == 1) {
            // A fresh dialog is built for this event; the matching entry in listAlert is only
            // closed, never shown by this branch.
            final Event_AlertDialog event_alertDialogg = new Event_AlertDialog(this, list.get(index));

            event_alertDialogg.create();


            event_alertDialogg.getBut1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listAlert.get(index).close();
                    // Records the confirmation under two keys per event id. For id 7 these are
                    // "event_7", holding the reusable flag, and "event_data7", holding the
                    // updated-at time converted by Utility.getDate. The same editor is applied
                    // twice, and the second apply writes the long.
                    String key = "event_" + list.get(index).getId();
                    SharedPreferences sharedPreferences = getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(key, list.get(index).getReusable());
                    editor.apply();

                    editor.putLong("event_data" + list.get(index).getId(), Utility.getDate(list.get(index).getUpdatedAt()));
                    editor.apply();

                    // Recursion moves to the next event, so the order is removed once, after the
                    // last popup. For example, with 3 events the removal runs when index is 2.
                    if (index < listAlert.size() - 1) {
                        CreateAlert2(listAlert, index + 1, list);
                    } else {

                        // The removal request is sent without showing the progress dialog; unlike
                        // the plain cancel dialog, this path leaves ORDER_CANCELED to close the
                        // screen.
                        presenterMapsWaiting.doOrderRemove(mOrder.getIdOrder());
                        for ( int i = 0; i < Order.getInstance().getRoad().size(); i++){
                            Order.getInstance().getRoad().get(i).setAddressNew(null);
                            Order.getInstance().setAddresses(null);}
                    }
                    event_alertDialogg.close();
                }

            });

        } else {
            final Event_AlertDialog2 event_alertDialogg = new Event_AlertDialog2(this, list.get(index));

            event_alertDialogg.create();


            event_alertDialogg.getBut1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When ifCheck returns false the click does nothing and the dialog stays open,
                    // so the chain cannot advance until the check passes.
                    if (event_alertDialogg.ifCheck()) {

                        String key = "event_" + list.get(index).getId();
                        SharedPreferences sharedPreferences = getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(key, list.get(index).getReusable());
                        editor.apply();

                        editor.putLong("event_data" + list.get(index).getId(), Utility.getDate(list.get(index).getUpdatedAt()));
                        editor.apply();

                        // Same advance rule as the single-button branch. For example, with 2
                        // events the order is removed when index is 1.
                        if (index < listAlert.size() - 1) {
                            CreateAlert2(listAlert, index + 1, list);
                        } else {
                            presenterMapsWaiting.doOrderRemove(mOrder.getIdOrder());
                            for ( int i = 0; i < Order.getInstance().getRoad().size(); i++){
                                Order.getInstance().getRoad().get(i).setAddressNew(null);
                                Order.getInstance().setAddresses(null);}
                        }
                        event_alertDialogg.close();
                    }

                }

            });
            // The second button only closes this dialog. The chain stops there, nothing is stored
            // and the order is kept.
            event_alertDialogg.getBut2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    event_alertDialogg.close();
                }

            });
        }


    }

    private void initView() {
        // Its height follows the number of addresses, which is why fixed size is off.
        RecyclerView list = findViewById(R.id.list);
        list.setHasFixedSize(false);
        mAdapter = new RecyclerAddressListAdapter(this);
        // The adapter supplies its own layout manager, so both must be set from the same adapter
        // instance.
        list.setLayoutManager(mAdapter.getLayoutManager());
        list.setAdapter(mAdapter);

        linerOnCarArrive = findViewById(R.id.linerOnCarArrive);
        linerSearch = findViewById(R.id.linerSearch);

        searchCar = findViewById(R.id.searchCar);

        mCurrentStatus = findViewById(R.id.timeArrival);
        mTime = findViewById(R.id.waiting);
        mDriverName = findViewById(R.id.driver);

        nameCar = findViewById(R.id.nameCar);
        colorCar = findViewById(R.id.colorCar);
        numberCar = findViewById(R.id.numberCar);

        // mPhoneButton_01 holds the view callImage011 and mPhoneButton_011 holds callImage01; the
        // status code in showSearchingCar is applied to each field as named.
        mPhoneButton_01 = findViewById(R.id.callImage011);
        mPhoneButton_011 = findViewById(R.id.callImage01);


        // The brand colour tints all three call buttons.
        int color = TaxiService.getInstance().getBrandColor();
        mPhoneButton_01.setColorFilter(color);
        mPhoneButton_011.setColorFilter(color);

        // All three buttons share one handler, which offers the company phones plus the driver
        // phone when allowed.
        mPhoneButton_01.setOnClickListener(getWhenWantToCall());
        mPhoneButton_011.setOnClickListener(getWhenWantToCall());

        mPhoneButton_02 = findViewById(R.id.callImage02);
        mPhoneButton_02.setColorFilter(color);
        // Hidden when the company has no phones. showSearchingCar makes it visible again for
        // status codes 2 and 3 without re-checking this.
        if (getCurrentInfo().isPhonesEmpty()) {
            mPhoneButton_02.setVisibility(View.GONE);
        }
        mPhoneButton_02.setOnClickListener(getWhenWantToCall());
        driverPanel = findViewById(R.id.linear_driver111);

        photoCar = findViewById(R.id.photo_car);
        photoDriver = findViewById(R.id.photo_driver);

        photoCar1 = findViewById(R.id.photo_car1);
        photoDriver1 = findViewById(R.id.photo_driver1);
        mCancel = findViewById(R.id.cancel);


        mCancel.setEnabled(true);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // If getES(5, ...) returns cancel-stage events, they are shown as a popup
                    // chain whose last confirmation removes the order. With none, a plain yes/no
                    // dialog asks instead. getES is called twice here.
                    if (TaxiService.getInstance().getES(5, MapPendingOrder.this).size() != 0) {
                        List<EventNotification> events1 = TaxiService.getInstance().getES(5, MapPendingOrder.this);
                        final SharedPreferences sharedPreferences = getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);

                        // One prepared dialog per event, index-aligned with events1 as
                        // CreateAlert2 requires. A non-empty list makes the starting index 0
                        // valid.
                        List<Event_AlertDialog> listAlert = new ArrayList<>();
                        for (int i = 0; i < events1.size(); i++) {
                            EventNotification event = events1.get(i);
                            final Event_AlertDialog event_alertDialog = new Event_AlertDialog(MapPendingOrder.this, event);
                            listAlert.add(event_alertDialog);
                        }
                        CreateAlert2(listAlert, 0, events1);
                    }
                else
                    {
                     showMessageCancelOrder(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the removal request and clears route addresses, then shows
                                // the progress dialog. ORDER_CANCELED in onChangeState, or
                                // onPause, dismisses it.
                                presenterMapsWaiting.doOrderRemove(mOrder.getIdOrder());
                                for ( int i = 0; i < Order.getInstance().getRoad().size(); i++){
                                    Order.getInstance().getRoad().get(i).setAddressNew(null);
                                    Order.getInstance().setAddresses(null);}
                                mProgressDialog.show();
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );  }
            }
        });
        driverImage = findViewById(R.id.driver_image);
        driverImage1 = findViewById(R.id.driver_image1);
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        // Touches outside do not dismiss the progress dialog while removal is pending.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.cancel_order));
        // Each call puts on mFlipTimer a task that flips its card every 4.5 s, beginning
        // immediately. The timer is cancelled in onDestroy.
        setFlippable();
        setFlippable1();
        driverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview receives the current driver model under "DRIVER_KEY"; it is read at
                // click time, so it reflects the latest setOrder.
                startActivity(new Intent(v.getContext(), PhotoPreview.class)
                        .putExtra("DRIVER_KEY", mOrder.getDriverModel()));
            }
        });
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }


    /**
     * Expects at least two listeners: index 0 is the yes button and index 1 is the no button.
     * Fewer throws ArrayIndexOutOfBoundsException.
     */
    private void showMessageCancelOrder(DialogInterface.OnClickListener... listeners) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cancel_order))
                .setMessage(R.string.ask_cancel_content)
                .setPositiveButton(android.R.string.yes, listeners[0])
                .setNegativeButton(android.R.string.no, listeners[1])
                .show();
    }

    @Override
    public void setOrder(Order order) {
        // Stores the order as given with no null check. It is called from onCreate, from
        // onNewIntent and by the presenter through the view contract.
        mOrder = order;
    }

    @Override
    public Order getOrder() {
        return mOrder;
    }

    @Override
    public void onChangeState(OrderStatus status) {

        Intent intent;
        // Only cancellation and completion are handled; every other status leaves the screen
        // unchanged.
        switch (status) {
            case ORDER_CANCELED:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // The singleton is cleared before navigating, so the pick-up screen starts without
                // the old order.
                Order.getInstance().cleanAll();
                for ( int i = 0; i < Order.getInstance().getRoad().size(); i++){
                    Order.getInstance().getRoad().get(i).setAddressNew(null);
                    Order.getInstance().setAddresses(null);}
                intent = new Intent(this, MapAddressPickUp.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // setFlags replaces rather than adds, so only NEW_TASK|CLEAR_TASK reaches the
                // intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;

            case ORDER_COMPLETE:
                // If getES(14, ...) returns completion events, navigation is deferred to the last
                // popup in CreateAlert14; otherwise it happens at once, using the same
                // rating-setting check as onStart.
                if (TaxiService.getInstance().getES(14, MapPendingOrder.this).size() != 0) {
                    List<EventNotification> events14 = TaxiService.getInstance().getES(14, MapPendingOrder.this);
                    final SharedPreferences sharedPreferences = getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);

                    List<Event_AlertDialog> listAlert = new ArrayList<>();
                    for (int i = 0; i < events14.size(); i++) {
                        EventNotification event = events14.get(i);
                        final Event_AlertDialog event_alertDialog = new Event_AlertDialog(MapPendingOrder.this, event);
                        listAlert.add(event_alertDialog);
                    }
                    CreateAlert14(listAlert, 0, events14);
                    TaxiService.getInstance().setIsstart(false);
                    nice_trip = false;
                } else {
                    if (!getCurrentSettings().isUseDriverRate()) {
                        Order.getInstance().cleanAll();
                        for ( int i = 0; i < Order.getInstance().getRoad().size(); i++){
                            Order.getInstance().getRoad().get(i).setAddressNew(null);
                            Order.getInstance().setAddresses(null);}
                        intent = new Intent(getBaseContext(), MapAddressPickUp.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        // The break leaves the switch so EvaluateActivity is not also started.
                        break;
                    }


                    // The id is read before cleanAll for the same reason as in onStart.
                    int thisOrderId = mOrder.getIdOrder();
                    intent = new Intent(getBaseContext(), EvaluateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("evaluate_order_id", thisOrderId);
                    startActivity(intent);
                    Order.getInstance().cleanAll();
                }
        }
    }

    @Override
    public void onOrderAddresses(List<AddressPush> addresses) {
        // Replaces the adapter data and redraws the whole list rather than individual rows.
        mAdapter.setDataChanged(addresses);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showSearchingCar(int get_status_ready) {


        // Status codes map to panel states: 0 searching, 1 in process, 2 car assigned, 3 car
        // arrived, 4 on the trip. Codes 0 and 1 collapse the driver panel to height 0; 2, 3 and 4
        // let it wrap its content. Any other code only reaches the common lines after the switch.
        switch (get_status_ready) {
            case 1:
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                driverPanel.setLayoutParams(layoutParams);
                mPhoneButton_01.setVisibility(View.INVISIBLE);
                mPhoneButton_011.setVisibility(View.INVISIBLE);
                mPhoneButton_02.setVisibility(View.INVISIBLE);
                searchCar.setText(getString(R.string.order_in_process));
                break;

            case 2:
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                driverPanel.setLayoutParams(layoutParams3);
                mPhoneButton_01.setVisibility(View.VISIBLE);
                mPhoneButton_02.setVisibility(View.VISIBLE);
                mPhoneButton_011.setVisibility(View.VISIBLE);
                searchCar.setText(getString(R.string.car_is_assigned));

                // Stage-11 events are passed to CreateAlert1 the first time code 2 arrives, then
                // car_is_assigned blocks them for the rest of this activity's life.
                if (TaxiService.getInstance().getES(11, MapPendingOrder.this).size() != 0 && car_is_assigned) {
                    List<EventNotification> events = TaxiService.getInstance().getES(11, MapPendingOrder.this);
                    final SharedPreferences sharedPreferences = getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);

                    List<Event_AlertDialog> listAlert = new ArrayList<>();
                    for (int i = 0; i < events.size(); i++) {
                        EventNotification event = events.get(i);
                        final Event_AlertDialog event_alertDialog = new Event_AlertDialog(MapPendingOrder.this, event);
                        listAlert.add(event_alertDialog);
                    }
                    CreateAlert1(listAlert, 0, events);
                    TaxiService.getInstance().setIsstart(false);
                    car_is_assigned = false;
                }


                break;

            case 3:
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                driverPanel.setLayoutParams(layoutParams1);

                mPhoneButton_01.setVisibility(View.VISIBLE);
                mPhoneButton_02.setVisibility(View.VISIBLE);
                mPhoneButton_011.setVisibility(View.VISIBLE);
                searchCar.setText(getString(R.string.car_arrived));

                // Same one-shot pattern for code 3, using stage 12 and car_arrived.
                if (TaxiService.getInstance().getES(12, MapPendingOrder.this).size() != 0 && car_arrived) {
                    List<EventNotification> events = TaxiService.getInstance().getES(12, MapPendingOrder.this);
                    final SharedPreferences sharedPreferences = getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);

                    List<Event_AlertDialog> listAlert = new ArrayList<>();
                    for (int i = 0; i < events.size(); i++) {
                        EventNotification event = events.get(i);
                        final Event_AlertDialog event_alertDialog = new Event_AlertDialog(MapPendingOrder.this, event);
                        listAlert.add(event_alertDialog);
                    }
                    CreateAlert1(listAlert, 0, events);
                    TaxiService.getInstance().setIsstart(false);
                    car_arrived = false;
                }


                break;

            case 4:
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // During the trip only mPhoneButton_011 stays visible; the other two are removed
                // from layout.
                mPhoneButton_01.setVisibility(View.GONE);
                mPhoneButton_02.setVisibility(View.GONE);
                mPhoneButton_011.setVisibility(View.VISIBLE);
                driverPanel.setLayoutParams(layoutParams2);
                searchCar.setText(getString(R.string.nice_trip));
                // Stage-13 events are skipped if nice_trip was already cleared, which includes
                // after completion popups have started.
                if (TaxiService.getInstance().getES(13, MapPendingOrder.this).size() != 0 && nice_trip) {
                    List<EventNotification> events13 = TaxiService.getInstance().getES(13, MapPendingOrder.this);

                    List<Event_AlertDialog> listAlert = new ArrayList<>();
                    for (int i = 0; i < events13.size(); i++) {
                        EventNotification event = events13.get(i);
                        final Event_AlertDialog event_alertDialog = new Event_AlertDialog(MapPendingOrder.this, event);
                        listAlert.add(event_alertDialog);
                    }
                    CreateAlert1(listAlert, 0, events13);
                    TaxiService.getInstance().setIsstart(false);
                    nice_trip = false;


                }
                break;
            case 0:
                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                driverPanel.setLayoutParams(layoutParams5);

                mPhoneButton_02.setVisibility(View.INVISIBLE);
                mPhoneButton_01.setVisibility(View.INVISIBLE);
                mPhoneButton_011.setVisibility(View.INVISIBLE);

                searchCar.setText(getString(R.string.searching_car));
                // One specific application package gets a fixed literal label instead of the
                // string resource.
                if (getApplicationContext().getPackageName().equals("taxi.recovery_truck_near_me")) {
                    searchCar.setText("Searching truck");
                }
                break;
        }
        // Only codes below 4 re-enable cancel. Code 4 leaves the button as it was, so once
        // doSwitchCurrentStateView has disabled it, later trip updates keep it disabled.
        if (get_status_ready < 4) mCancel.setEnabled(true);
        // The search panel is shown for every code, including values the switch does not handle.
        linerSearch.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearchingCar() {
        linerSearch.setVisibility(View.GONE);
    }

    @Override
    public void showArrivalCar() {
        mCancel.setEnabled(true);
        linerOnCarArrive.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideArrivalCar() {
        linerOnCarArrive.setVisibility(View.GONE);
    }

    @Override
    public void doUpdateTaxiCarInfo(String status, String wait, String car, String color, String number, String carImage, String carDriver, String name) {
        mCurrentStatus.setText(status);
        mTime.setText(wait);

        nameCar.setText(car);
        colorCar.setText(color);
        numberCar.setText(number);

        // A null or empty path skips loading and keeps whatever image the view had. Otherwise
        // Glide shows the placeholder until the URL built by getUrlString loads.
        if (carImage != null && !carImage.equals("")) {
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(carImage))
                    .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                    .into(photoCar);

        }

        if (carDriver != null && !carDriver.equals("")) {
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(carDriver))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_user))
                    .into(photoDriver);
        }

        mDriverName.setText(name);

        // Kept for doSwitchCurrentStateView, which fills the second card's photos from these.
        carDriver1 = carDriver;
        carImage1 = carImage;
    }

    @Override
    public void doPhoneButtonVisible(boolean isVisible) {
        // Affects only the first call button; the other two keep the visibility set by
        // showSearchingCar.
        mPhoneButton_01.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void doSwitchCurrentStateView() {
        // Disables and hides cancel, swaps the "after" view for the "before" view, and copies the
        // current driver name and photos into the second card. It relies on doUpdateTaxiCarInfo
        // having run first, or the second card gets an empty name and no photos.
        mCancel.setEnabled(false);
        mCancel.setVisibility(View.INVISIBLE);
    findViewById(R.id.before).setVisibility(View.VISIBLE);
        findViewById(R.id.after).setVisibility(View.GONE);
        TextView mDriverName1;
        mDriverName1 = findViewById(R.id.driver1);
        mDriverName1.setText(mDriverName.getText().toString());

        if (carImage1 != null && !carImage1.equals("")) {
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(carImage1))
                    .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                    .into(photoCar1);

        }
        if (carDriver1 != null && !carDriver1.equals("")) {
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(carDriver1))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_user))
                    .into(photoDriver1);
        }

    }

    private void setFlippable() {
        // Fixed-rate scheduling with delay 0 and period 4500 ms, so the first flip happens at
        // once. Timer runs on its own thread, so the flip is posted to the UI thread.
        mFlipTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        driverImage.flipTheView(true);

                    }
                });
            }
        }, 0, 4500);
    }

    private void setFlippable1() {
        // A second task on the same timer with the same timing, so both cards flip in step about
        // every 4.5 s.
        mFlipTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        driverImage1.flipTheView(true);

                    }
                });
            }
        }, 0, 4500);
    }

    private View.OnClickListener getWhenWantToCall() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Company info is re-read at each click, and permission is checked on every click;
                // on denial nothing happens.
                TaxiServiceInfo currentInfo = getCurrentInfo();

                getQueryPermission(PERMISSION_PHONE_CALL)
                        .getCheckPermission(MapPendingOrder.this,
                                new PermissionApplication.OnPermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {

                                        // The driver phone is added only when settings allow it
                                        // and the driver has a phone. Otherwise an empty string is
                                        // passed alongside the company phones.
                                        String driverPhone = "";
                                        if (mOrder.getDriverModel() != null &&
                                                getCurrentSettings().isShowDriverPhone()) {
                                            Driver driver = mOrder.getDriverModel();
                                            if (driver != null && !driver.isPhoneEmpty()) {
                                                driverPhone = driver.getPhone();
                                            }
                                        }

                                        new CustomViewHelper(MapPendingOrder.this).getCallTo(currentInfo.getPhones(), driverPhone);
                                    }

                                    @Override
                                    public void onPermissionDenied(String[] permission) {

                                    }
                                });
            }
        };
    }

    /**
     * Runs the completion-event chain in the same way as CreateAlert2. After the last event it
     * navigates just like the ORDER_COMPLETE branch: to the pick-up screen when driver rating is
     * off, else to EvaluateActivity.
     */
    public void CreateAlert14(final List<Event_AlertDialog> listAlert, final int index, final List<EventNotification> list) {
        // Unlike CreateAlert2, the prepared dialog from listAlert is shown directly and there is
        // no type check: every event gets one confirm button, and the chain only advances on it.
        listAlert.get(index).create();


        listAlert.get(index).getBut1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                listAlert.get(index).close();
                // Confirmations are stored under the same two per-event keys as in CreateAlert2,
                // for example "event_7" and "event_data7" for id 7.
                String key = "event_" + list.get(index).getId();
                SharedPreferences sharedPreferences = getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(key, list.get(index).getReusable());
                editor.apply();

                editor.putLong("event_data" + list.get(index).getId(), Utility.getDate(list.get(index).getUpdatedAt()));
                editor.apply();
                listAlert.get(index).close();
                // Recursion advances the chain. For example, with 2 events the navigation runs
                // when index is 1.
                if (index < listAlert.size() - 1) {
                    CreateAlert14(listAlert, index + 1, list);
                } else {
                    if (!getCurrentSettings().isUseDriverRate()) {
                        Order.getInstance().cleanAll();
                        for ( int i = 0; i < Order.getInstance().getRoad().size(); i++){
                            Order.getInstance().getRoad().get(i).setAddressNew(null);
                            Order.getInstance().setAddresses(null);}
                        Intent mapAddressIntent = new Intent(getBaseContext(), MapAddressPickUp.class);
                        mapAddressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mapAddressIntent);
                        // The return keeps EvaluateActivity from also being started.
                        return;
                    }


                    // The id is read before the singleton is cleared, matching the order used in
                    // onChangeState.
                    int thisOrderId = mOrder.getIdOrder();
                    Intent evaluateActivityIntent = new Intent(getBaseContext(), EvaluateActivity.class);
                    evaluateActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    evaluateActivityIntent.putExtra("evaluate_order_id", thisOrderId);
                    startActivity(evaluateActivityIntent);
                    Order.getInstance().cleanAll();



                }
            }

        });
    }
}
