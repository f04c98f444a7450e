/*
 * Runs a service that polls one order's status on a timer and turns each status into a
 * notification, a sound or a final action. It also relays results to one bound listener. start
 * hands the order to ManageTimerWrapper, whose doThis builds a CheckStatusOrder per tick with a
 * listener from getListener. That listener writes mOrder, mRoute, mStatus and mEvaluate, then
 * posts a message to ManageTimerHandler on the main looper, which reads those fields back and
 * calls mListener if set. A changed status goes through lookupStatus; completion, cancellation or
 * payment end the service. The "inorder" flag in "settingService" preferences marks tracking as
 * active.
 */
package org.ta.easy.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.MapPendingOrder;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.Event_AlertDialog;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CheckStatusOrder;
import org.ta.easy.queries.api.utils.Utility;
import org.ta.easy.utils.ManageTimer;
import org.ta.easy.utils.Notify;
import org.ta.easy.utils.Scoring;

public class StatusObserver extends ExtendService {

    /**
     * Built on the main looper in onCreate, so listener callbacks forwarded through it run on the
     * main thread.
     */
    private ManageTimerHandler mHandler;
    private ManageTimerWrapper mManageTimer;
    private Notify mNotify;
    private Scoring mAudioScoring;
    /**
     * Set by LocalBinder.getService and cleared by removeListener and onDestroy; the handler
     * checks it for null before every call.
     */
    private OnStatusObserverListener mListener;
    /**
     * Intent passed with every notification update; it carries the latest order under
     * "THIS_IS_WHOLE_ORDER" once a status change has been seen.
     */
    private Intent mOpenHidden;

    private List<LatLng> mRoute = new ArrayList<>();
    private Order mOrder;
    /**
     * mLastStatus is the status last passed to lookupStatus and starts as null, so the first
     * status reported by a poll always counts as a change.
     */
    private OrderStatus mLastStatus, mStatus = OrderStatus.UNKNOWN;
    /**
     * mScoring gates every sound in lookupStatus; while isBind is true, lookupStatus neither
     * updates nor cancels the notification.
     */
    private boolean mEvaluate = true, mScoring = true, isBind = false;

    public StatusObserver() {
    }

    public void removeListener() {
        mListener = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clears the shared in-order flag when the app's task is removed.
        setGlobalStateOfOrder(false);
    }

    @Override
    public void onDestroy() {
        // Resets status to UNKNOWN so a later onStartCommand on this instance shows the searching
        // notification again.
        setGlobalStateOfOrder(false);
        mManageTimer.onStop();
        mListener = null;
        mOrder = null;
        mRoute.clear();
        mStatus = OrderStatus.UNKNOWN;
        super.onDestroy();
    }

    @Override
    public Binder getBindClass() {
        // A new binder is returned on each call; the listener is registered only when the client
        // calls getService on it.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new ManageTimerHandler(getApplicationContext().getMainLooper(), this);
        mManageTimer = new ManageTimerWrapper(mHandler);
        // The notifier is created only once, even if onCreate runs again on this instance.
        if (mNotify == null)
            mNotify = new Notify(getApplicationContext(), this);
        mAudioScoring = new Scoring(this);
        setGlobalStateOfOrder(true);
        // FLAG_ACTIVITY_NEW_TASK is required because this intent is launched from a service
        // context, not from an activity.
        mOpenHidden = new Intent(getBaseContext(),MapPendingOrder.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Before any poll result arrives the status is UNKNOWN, so the searching notification is
        // shown right away.
        if (mStatus.isUnknown())
            mNotify.addContent(R.string.app_name, R.string.searching_car).show();
        // For this package the text is replaced with the truck wording and the current status is
        // not replayed.
        if(getApplicationContext().getPackageName().equals("taxi.recovery_truck_near_me")){
            if (mStatus.isUnknown())
                mNotify.addContent(R.string.app_name, "Searching truck").show();
        }
        else {
            // Replays the current status into the notification with sound off, so restarting the
            // service does not play the audio again.
            lookupStatus(mStatus, mNotify, mAudioScoring, isBind, false);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    public void setScoring(boolean val) {
        mScoring = val;
    }

    /**
     * When true, lookupStatus leaves the notification alone, including on the final states.
     */
    public void setBindValue(boolean val) {
        isBind = val;
    }

    /**
     * Ignores a null order, and also any order given while the timer is already active, so a
     * second order during polling is dropped.
     */
    public void start(Order order) {
        if (order != null && !mManageTimer.isActive()) {
            setGlobalStateOfOrder(true);
            mManageTimer
                    .setOrder(order)
                    .onStart();
        }
    }

    /**
     * Ends tracking: clears the flag, halts polling, removes the foreground notification and stops
     * the service.
     */
    private void stop() {
        setGlobalStateOfOrder(false);
        mManageTimer.onStop();
        // Wipes the whole default preference file; the "settingService" and
        // "PERSISTANT_STORAGE_NAME" files are separate and untouched.
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .clear()
                .apply();
        stopForeground(true);
        stopSelf();
    }

    private void getPayment() {
        // Sends the current mOrder as the "ORDER_UNPAID" extra; CLEAR_TASK together with NEW_TASK
        // replaces the app's existing task.
        startActivity(new Intent(getApplicationContext(), PaymentActivity.class)
                .putExtra("ORDER_UNPAID", mOrder)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Shows the dialog at index and links its first button to the next one, so dialogs appear one
     * at a time in list order. With three events, clicks on dialogs 0, 1 and 2 each save that
     * event's data, and the third click opens payment and stops the service. Both lists must have
     * the same length and index must be within range. Each recursive call runs from a click
     * handler, so calls do not pile up on the stack.
     */
    public void CreateAlert1(List<Event_AlertDialog> listAlert, int index, boolean bind, Notify notify, List<EventNotification> listEventNotification)
    {
        Event_AlertDialog alert = listAlert.get(index);
        alert.create();

        listAlert.get(index).getBut1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value under "event_<id>" is the event's reusable flag.
                String key = "event_" +String.valueOf(listEventNotification.get(index).getId());// если предыдущее событие было отмечено то добавитт в базу
                SharedPreferences settings = getSharedPreferences("PERSISTANT_STORAGE_NAME", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(key, listEventNotification.get(index).getReusable());
                editor.apply();


                key = "event_data" +String.valueOf(listEventNotification.get(index).getId()); // с каким timeout повторить оьправку
                // The event's updatedAt text is converted by Utility.getDate and stored as a long
                // under "event_data<id>".
                long updatedAt = Utility.getDate(listEventNotification.get(index).getUpdatedAt());
                editor = settings.edit();
                editor.putLong(key, updatedAt);
                editor.apply();                         
                
                listAlert.get(index).close();



                if (index < listAlert.size() - 1) {  // если еще не последнее событие то создать следущее
                      CreateAlert1(listAlert, index + 1, bind, notify, listEventNotification);
                } else {  //  последнее событие
                    if (!bind)
                        notify.cancel();
                    getPayment();  //получть платеж
                    stop();       // останавить сервис
                }
            }
        });

    }


    /**
     * A fresh listener is made for each poll. Every callback writes a field before posting, and
     * the handler reads the field only when it handles the message. If a newer poll writes first,
     * the client receives the newer value.
     */
    private CheckStatusOrder.OnStatusOrderListener getListener(){
        return new CheckStatusOrder.OnStatusOrderListener() {
            @Override
            public void onSuccess(Order order) {
                mOrder = order;
                mHandler.obtainMessage(ManageTimerHandler.SUCCESS_REQUEST_MESSAGE).sendToTarget();
            }

            @Override
            public void onRoute(List<LatLng> route) {
                // The list reference from the request is kept as is, replacing the previous route.
                mRoute = route;
                mHandler.obtainMessage(ManageTimerHandler.ROUTE_REQUEST_MESSAGE).sendToTarget();
            }

            @Override
            public void onStatusChange(OrderStatus status, boolean evaluate) {
                mStatus = status;
                mEvaluate = evaluate;

                // Notification and sound work runs only when the status differs from the one last
                // handled, so repeated polls of the same status stay silent.
                if (mLastStatus != mStatus){
                    // The order is attached before lookupStatus, so the notification's intent
                    // opens the map with the latest order known.
                    mOpenHidden.putExtra("THIS_IS_WHOLE_ORDER", mOrder);
                    lookupStatus(status, mNotify, mAudioScoring, isBind, true);
                    }

                // Posted on every poll, changed or not, so a bound client hears every status
                // result.
                mHandler.obtainMessage(ManageTimerHandler.STATUS_REQUEST_MESSAGE).sendToTarget();
            }
        };
    }

    private void setGlobalStateOfOrder(boolean active){
        getSharedPreferences("settingService", MODE_PRIVATE)
                .edit()
                .putBoolean("inorder", active)
                .apply();
    }

    private void lookupStatus(OrderStatus status, Notify notify, Scoring audio,
                              boolean bind, boolean sound){
        // Recorded first, so the status counts as handled even in cases that do nothing, such as
        // the default branch.
        mLastStatus = status;
        switch (status) {
            case CAR_SEARCH :
                // A sound plays only when a Scoring object exists, scoring is enabled and the
                // caller asked for sound; onStartCommand passes false.
                if (audio != null && mScoring && sound)
                    audio.orderOk();
                 if (!bind)
                     notify.addContent(R.string.app_name, R.string.searching_car).update(mOpenHidden);
                // For this package the generic text is shown first and then replaced by the truck
                // wording.
                if(getApplicationContext().getPackageName().equals("taxi.recovery_truck_near_me")){
                    if (!bind)
                        notify.addContent(R.string.app_name, "Searching truck").update(mOpenHidden);}

                break;
            case CAR_ASSIGNED_NOT_CONFIRMED :
                if (!bind)
                    notify.addContent(R.string.app_name, R.string.order_in_process).update(mOpenHidden);
                break;
            case CAR_CONFIRMED :
                if (audio != null && mScoring && sound)
                    audio.carOk();
                if (!bind)
                    notify.addContent(R.string.app_name, R.string.car_on_theway).update(mOpenHidden);
                if(getApplicationContext().getPackageName().equals("taxi.recovery_truck_near_me")){
                    if (!bind)
                        notify.addContent(R.string.app_name, "Recovery truck on the way").update(mOpenHidden);}
                break;
            case CAR_ON_PLACE :
                if (audio != null && mScoring && sound)
                    audio.carOnPos();
                if (!bind)
                    notify.addContent(R.string.app_name, R.string.car_has_arrived).update(mOpenHidden);
                break;
            case PASSENGER_IN_CAR :
                if (!bind)
                    notify.addContent(R.string.app_name, R.string.nice_trip).update(mOpenHidden);
                break;
            case ORDER_COMPLETE :  
                // Marks the order as ended on the shared TaxiService instance before the service
                // stops.
                TaxiService.getInstance().set_isOrderEnd(true);
                if (!bind)
                     notify.cancel();
                stop();
                break;
            case ORDER_CANCELED :
                if (audio != null && mScoring && sound)
                    audio.orderCancel();
                if (!bind)
                    notify.cancel();
                stop();
                break;
            case ORDER_UNPAID : case ORDER_PAY_FAILED:
                                    // With no pending events this goes straight to payment;
                                    // otherwise the events are shown as a dialog chain, and
                                    // payment and stop wait for the last dialog's button.
                                    if(TaxiService.getInstance().getES(15, getApplicationContext()).size() !=0) // список событий
                                    {
                                         List<EventNotification> listEventNotification = TaxiService.getInstance().getES(15, getApplicationContext()); // список событий

                                        getSharedPreferences("PERSISTANT_STORAGE_NAME", MODE_PRIVATE);

                                         List<Event_AlertDialog> listAlert = new ArrayList<>();

                                        // One dialog per event, in the same order, so indexes
                                        // match between the two lists.
                                        for (int jj = 0; jj < listEventNotification.size(); jj++) {
                                            listAlert.add(new Event_AlertDialog(getApplicationContext(), listEventNotification.get(jj)));
                                        }
                                        CreateAlert1(listAlert, 0 , bind, notify, listEventNotification);

                                        TaxiService.getInstance().setIsstart(false); // лочу событие в текущем экземпляре класса.
                                    }
                                    else {
                                        if (!bind)
                                            notify.cancel();
                                        getPayment();
                                        stop();
                                    }
                                 break;
            // UNKNOWN and any other status change nothing except mLastStatus.
            default :
                break;
        }
    }

    /**
     * Calling getService registers the caller as the listener, replacing any earlier one.
     */
    public class LocalBinder extends Binder {
        public StatusObserver getService(OnStatusObserverListener listener) {
            mListener = listener;
            return StatusObserver.this;
        }
    }

    public class ManageTimerWrapper extends ManageTimer {

        /**
         * 3000 ms, passed to ManageTimer as its delay.
         */
        private static final long DELAY = 3 * 1000;

        private Order $order;

        ManageTimerWrapper(ManageTimerHandler handler) {
            super(handler, DELAY);
        }

        public ManageTimerWrapper setOrder(Order order) {
            $order = order;
            return this;
        }

        @Override
        public void doThis(Handler handler) {
            // Each tick builds a new request for the stored order, with a new listener that
            // reports back into this service's fields.
            new CheckStatusOrder($order, getListener());
        }

        @Override
        public boolean checkThis() {
            // Always returns true, whatever the state.
            return true;
        }
    }

    /**
     * Static, and holds the service only through a WeakReference, so queued messages do not keep
     * the service alive. Messages that arrive after the service has been collected are dropped.
     */
    public static class ManageTimerHandler extends Handler {

        /**
         * The message codes carry no data; each payload is read from the service's fields when the
         * message is handled.
         */
        private static final int SUCCESS_REQUEST_MESSAGE = 2001;
        private static final int ROUTE_REQUEST_MESSAGE = 2002;
        private static final int STATUS_REQUEST_MESSAGE = 2003;

        private final WeakReference<StatusObserver> serviceReference;

        public ManageTimerHandler(Looper looper, StatusObserver service) {
            super(looper);
            serviceReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            StatusObserver service = serviceReference.get();
            if (service != null) {
                switch (message.what) {
                    case SUCCESS_REQUEST_MESSAGE:
                        if (service.mListener != null)
                            service.mListener.onSuccess(service.mOrder);
                        break;
                    case ROUTE_REQUEST_MESSAGE:
                        if (service.mListener != null)
                            service.mListener.onRoute(service.mRoute);
                        break;
                    case STATUS_REQUEST_MESSAGE:
                        if (service.mListener != null)
                            service.mListener.onStatusChange(service.mStatus, service.mEvaluate);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
