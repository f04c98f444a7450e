/*
 * Runs the order confirmation screen. It takes the service settings, the tariff list and the
 * current order, picks the tariff and shows it, asks the server for a route price, handles the
 * pre-order date and time, opens dialogs for choosing a tariff and extra services, and submits the
 * order. The presenter wraps the OrderActivity that is also its view, so getString, preferences
 * and dialogs all go through that activity. It reads and writes the view, the Order and
 * TaxiService singletons and its own fields. doStart must run first because it stores the settings
 * the tariff dialogs pass to their adapters, and most changes end by calling doCalculatePrice
 * again.
 */
package org.ta.easy.orderConfirm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.Event_AlertDialog;
import org.ta.easy.bd.Event_AlertDialog2;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.CalculateRoad;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.api.utils.Utility;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.view.recycler.OnRecyclerViewCheckListener;
import org.ta.easy.view.recycler.RecyclerAdditionalListAdapter;
import org.ta.easy.view.recycler.RecyclerCarTariffListAdapter;
import org.ta.easy.view.widget.tabview.RangeView;

public class PresenterOrderConfirm extends ContextWrapper implements FPresenterOrderConfirm {
    /**
     * The activity passed to the constructor, seen through its view interface. Fields and dialogs
     * are updated through it, and saveArrayList casts it back to Activity to reach its default
     * preferences.
     */
    private final FOrderConfirmView view;
    private final OrderActivity.ProposePrice mProposePrice = new OrderActivity.ProposePrice();
    /**
     * Route points from the last onRouteListUpdate callback, replaced by a copy each time. They
     * are saved as JSON after a successful order, but only when the new order screen is not in
     * use.
     */
    private List<LatLng> mRouteList = new ArrayList<>();
    /**
     * Passed to OrderQuery when the order is created. It stays false until setRequestInvoice
     * changes it.
     */
    private boolean mRequestInvoice = false;
    /**
     * The pre-order being built. doSaveSelectedDate creates it with a date, and doSaveSelectedTime
     * adds the hour and minute. doSaveSelectedTime sets it back to null when the result fails
     * validation.
     */
    private PreOrderTime mPreOrderTime;
    /**
     * While true, doStart asks about card payment when the chosen tariff has in-app order type
     * "2". setRequestRateSelection can turn this prompt off.
     */
    protected boolean mRequestRateSelection = true;
    /**
     * Dialog of the two-tab tariff chooser. get_pr_tar shows it again once prices arrive.
     */
    AlertDialog alertDialog ;
    /**
     * Dialog of the services-only chooser. Its own confirm and cancel buttons dismiss it.
     */
    AlertDialog alertDialog2 ;
    /**
     * Both builders are made once in the constructor and reused. Each time a chooser opens, its
     * view and buttons are set again on the same builder.
     */
    final AlertDialog.Builder builder1 ;
    final AlertDialog.Builder builder2 ;
    /**
     * Stored by doStart and handed to the tariff list adapters. The tariff dialogs therefore
     * depend on doStart having run first.
     */
    TaxiServiceSettings settings;


    /**
     * The base context is the activity, so getBaseContext() returns it. The cast to Activity in
     * get_pr_tar relies on this.
     */
    public PresenterOrderConfirm(OrderActivity orderConfirm) {
        super(orderConfirm);
         this.view = orderConfirm;
         builder1 = new AlertDialog.Builder(getBaseContext());
         builder2 = new AlertDialog.Builder(getBaseContext());

    }

    public boolean isRequestInvoice() {
        return this.mRequestInvoice;
    }

    @Override
    public void setRequestInvoice(boolean requre) {
        this.mRequestInvoice = requre;
    }

    @Override
    public void setRequestRateSelection(boolean requre) {
        this.mRequestRateSelection = requre;
    }

    /**
     * Fills the view from the order, then settles which tariff the order uses. When the order has
     * no tariff, trips_car_type is used, or the service default if trips_car_type is negative. For
     * example, with trips_car_type -1 and default 3, the order gets tariff "3", and the tariff
     * with car type "3" is named in the view. Unless the new order screen is active, it may then
     * open a prompt and always recalculates the price.
     */
    @Override
    public void doStart(TaxiServiceSettings settings, TaxiServiceTariffs tariffs, Order order, boolean show_tariffs, int trips_car_type) {
        this.view.doHideUsesVisa(false);
        this.view.doUpdateAddressList(order.getRoad());
        // The pre-order field is shown only when the service allows advanced orders.
        this.view.doPreOrderFieldVisible(settings.isUseAdvancedOrder() ? View.VISIBLE : View.GONE);
        this.view.doInsertPreOrderToField(order.getPreOrderTime());
        this.view.doInsertCommentToField(order.getComment());
        this.settings=settings;
        // car_type starts as a car type number. The loop further down turns it into a list
        // position.
        int car_type = settings.getTariffDefault();

        if (tariffs.getTariffList().size() > 0) {
            if (order.getTariffCar() == null || order.getTariffCar().isEmpty()) {
                // A negative trips_car_type means the caller gave no choice, so the service
                // default takes its place.
                if (trips_car_type < 0) {
                    trips_car_type = car_type;
                }

                TaxiServiceTariffs.Tariff tariff = tariffs.getTariff(0);
                // Taken when a car type is known or there is no first tariff. The tariff to show
                // is found by comparing car type strings, ignoring case.
                if (trips_car_type >= 0 || tariff == null) {
                    order.setTariffCar(String.valueOf(trips_car_type));
                    car_type = trips_car_type;
                    Iterator<TaxiServiceTariffs.Tariff> iterator = tariffs.getTariffList().iterator();

                    while(iterator.hasNext()) {
                        TaxiServiceTariffs.Tariff tariff2 = iterator.next();
                        if (tariff2 != null && tariff2.getCarType().equalsIgnoreCase(String.valueOf(trips_car_type))) {
                            this.view.doFillTariffName(tariff2);
                            break;
                        }
                    }
                } else {
                    // Reached only when the default is also negative. The first tariff is used,
                    // and its car type is parsed as an int.
                    order.setTariffCar(tariff.getCarType());
                    car_type = Integer.parseInt(tariff.getCarType());
                    this.view.doFillTariffName(tariff);
                }
            } else {
                // The order already names a tariff, so only its display name is filled.
                Iterator<TaxiServiceTariffs.Tariff> iterator = tariffs.getTariffList().iterator();

                while(iterator.hasNext()) {
                    TaxiServiceTariffs.Tariff tariff = iterator.next();
                    if (tariff != null && tariff.getCarType().equalsIgnoreCase(order.getTariffCar())) {
                        this.view.doFillTariffName(tariff);
                        break;
                    }
                }
            }
        } else {
            this.view.doFillTariffName(null);
        }

        // Turns car_type from a car type into a list position. With car types "1", "3", "5" and
        // car_type 3, it becomes 1. If nothing matches, car_type keeps its value and is then used
        // directly as the index.
        for(int i=0;i<tariffs.getTariffList().size();i++) {
            if (Integer.parseInt(tariffs.getTariff(i).getCarType()) == car_type) {
                car_type=i;
                break;
            }
        }

        TaxiServiceTariffs.Tariff tariff = tariffs.getTariff(car_type);
        // On the new order screen no prompt opens and no price is calculated here.
        if (!(TaxiService.getInstance().get_isNewOrderActivity())) {


            // For a tariff with in-app order type "2", the user is asked about card payment. Yes
            // tells the view that card payment is needed, and no opens the tariff selection
            // instead.
            if (tariff != null && tariff.getOrder_type_in_app().equals("2") && this.mRequestRateSelection) {
                (new AlertDialog.Builder(this.getBaseContext())).setTitle(R.string.tariff).setMessage(this.getString(R.string.default_requires_payment_by_card, new Object[]{tariff.getName()})).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PresenterOrderConfirm.this.view.doCardPaymentNeed(true);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PresenterOrderConfirm.this.doOpenTariffsSelection(tariffs);
                    }
                }).create().show();
            } else if (!TaxiService.getInstance().get_isNewOrderActivity() && settings.isTariffsDialogNeedOpen() && show_tariffs) {
                this.doOpenTariffsSelection(tariffs);
            }

            // Runs right away, without waiting for an answer to the card payment prompt.
            this.doCalculatePrice();
        }
    }

    @Override
    public void doCalculatePrice() {
        // onSuccess hides the progress bar with INVISIBLE, and onRouteError hides it with GONE.
        this.view.doSwitchVisibilityProgressBar(View.VISIBLE);
        // The options come from the TaxiService, Customer and Order singletons, so the price
        // reflects whatever the Order singleton holds at this moment.
        Options options = new Options(TaxiService.getInstance(), Customer.getInstance(), Order.getInstance());

        new CalculateRoad(this.getBaseContext(), options, new CalculateRoad.OnCalculateCostListener() {
            public void onRouteListUpdate(ArrayList<LatLng> list) {
                PresenterOrderConfirm.this.mRouteList = new ArrayList(list);
            }

            // Builds the travel time text. With day 0, hours 2 and minute 15, it is the hours
            // string for 2 followed by the minute string for 15. Any day above zero shows ">" and
            // 24 hours, still followed by the minutes. With day 0 and hours 0, only the minutes
            // appear.
            public void onSuccess(Order order, double preOrder, boolean isFixed, boolean useTimeCalculation, int day, long hours, long minute) {
                StringBuilder calculationTimeString = new StringBuilder();
                String num;
                if (useTimeCalculation) {
                    if (day > 0) {
                        calculationTimeString.append(">");
                        num = PresenterOrderConfirm.this.getString(R.string.hours, new Object[]{24});
                        calculationTimeString.append(num);
                    } else if (day == 0 && hours > 0L) {
                        num = PresenterOrderConfirm.this.getString(R.string.hours, new Object[]{hours});
                        calculationTimeString.append(num);
                    }

                    num = PresenterOrderConfirm.this.getString(R.string.minute, new Object[]{minute});
                    calculationTimeString.append(num);
                }

                // Distance and cost are copied into the view's order, so that order carries the
                // values just calculated.
                PresenterOrderConfirm.this.view.getOrder().setDistance(order.getDistance());
                PresenterOrderConfirm.this.view.getOrder().setCost(order.getCost());
                // A preOrder value below zero is passed to the view as its own flag, next to the
                // raw value.
                PresenterOrderConfirm.this.view.doInsertCalculateInformation(isFixed, preOrder < 0.0D, order.getCost(), order.getDistance(), preOrder, calculationTimeString.toString());
                PresenterOrderConfirm.this.view.doSwitchVisibilityProgressBar(View.INVISIBLE);
            }

            public void onBonus(double minValue, double currentValue, double maxValue, double balanceBonus) {
                PresenterOrderConfirm.this.view.doInsertBonusToField(minValue, currentValue, maxValue, balanceBonus);
            }

            public void onProposePrice(boolean required, double minValue, double maxValue, double value, double inc) {
                PresenterOrderConfirm.this.view.doProposePriceLimit(required, minValue, maxValue, value, inc);
            }

            // ServerFails decides how to report the error, using the activity as context.
            public void onError(ServerFails failure) {
                failure.getWhichOne(PresenterOrderConfirm.this.getBaseContext());
            }

            // A cost error changes nothing in the view, and the progress bar stays visible.
            public void onCostError() {
            }

            public void onDistanceError() {
                PresenterOrderConfirm.this.view.doCalculationDistanceError();
            }

            public void onRouteError() {
                PresenterOrderConfirm.this.view.doSwitchVisibilityProgressBar(View.GONE);
            }
        });
    }

    /**
     * If TaxiService returns event notices of type 4 for this context, they are shown first
     * through CreateAlert3, and the order is sent only after the last one is confirmed. Otherwise
     * OrderQuery is sent at once. On success the view's order gets its id and the CAR_SEARCH
     * status, and the view opens it. On error the view is told the order failed.
     */
    @Override
    public void doActionCreateOrder(final double bonus, final Order order1) {
        if (TaxiService.getInstance().getES(4,getBaseContext()).size() != 0) {
            final List<EventNotification> es = TaxiService.getInstance().getES(4,getBaseContext());
            getSharedPreferences("PERSISTANT_STORAGE_NAME",MODE_PRIVATE);
            final List<Event_AlertDialog> listAlert= new ArrayList<>();
            for(int i=0;i<es.size();i++) {
                listAlert.add(new Event_AlertDialog(getBaseContext(), es.get(i)));

            }
            // Starts the chain of notices at index 0. listAlert was built from es, so both lists
            // have the same length.
            CreateAlert3(listAlert, 0, es, bonus,order1);
        } else {
            // Options uses the view's order, while the query also receives order1 unchanged from
            // the caller.
            Options options = new Options(TaxiService.getInstance(), Customer.getInstance(), this.view.getOrder());
            new OrderQuery(this.getBaseContext(), options, bonus, order1, this.isRequestInvoice(), new OrderQuery.OnCreateOrderListener() {
                public void onSuccess(int idOrder) {
                    PresenterOrderConfirm.this.view.getOrder().setIdOrder(idOrder);
                    PresenterOrderConfirm.this.view.getOrder().setStatus(OrderStatus.CAR_SEARCH);
                    PresenterOrderConfirm.this.view.doOrderAction(FOrderConfirmView.OrderAction.OPEN_ORDER);
                    if (!TaxiService.getInstance().get_isNewOrderActivity()) {
                        // The route is stored only after a successful order, and only outside the
                        // new order screen.
                        PresenterOrderConfirm.this.saveArrayList(PresenterOrderConfirm.this.mRouteList);
                    }
                }

                public void onError(ServerFails failure) {
                    PresenterOrderConfirm.this.view.doOrderAction(FOrderConfirmView.OrderAction.FAIL_ORDER);
                    failure.getWhichOne(PresenterOrderConfirm.this.getBaseContext());
                }
            }, this.getApplicationContext());
        }
    }

    /**
     * Shows the event notices one at a time, starting at the given index. The order is sent only after
     * the last notice is confirmed. Each confirmation records the notice under "event_<id>" and
     * "event_data<id>" in the PERSISTANT_STORAGE_NAME preferences. listAlert is used only for its
     * size, and it matches list one to one.
     */
    public void CreateAlert3(final List<Event_AlertDialog> listAlert, final int index, final List<EventNotification> list,final  double bonus,final Order order1){
        // A notice with type id 1 has a single confirm button. Every other type uses the second
        // dialog class, with a check and two buttons.
        if (list.get(index).getTypeId() == 1) {
            final Event_AlertDialog event_alertDialogg= new Event_AlertDialog(getBaseContext(), list.get(index));
            event_alertDialogg.create();
            event_alertDialogg.getBut1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nameEvent="event_"+list.get(index).getId();
                    SharedPreferences prefs=getSharedPreferences("PERSISTANT_STORAGE_NAME",MODE_PRIVATE);
                    // Stores the reusable flag under event_<id> and the update time under
                    // event_data<id>, in two separate edits.
                    prefs.edit().putBoolean(nameEvent, list.get(index).getReusable()).apply();
                    prefs.edit().putLong("event_data"+list.get(index).getId(), Utility.getDate(list.get(index).getUpdatedAt())).apply();
                    // Recursion opens the next notice. With three notices, confirming index 0
                    // opens index 1, confirming 1 opens 2, and confirming 2 sends the order.
                    if (index < listAlert.size()-1) {
                        CreateAlert3(listAlert, index + 1, list, bonus,order1);
                    }
                    else {
                        Options options = new Options(TaxiService.getInstance(), Customer.getInstance(), view.getOrder());
                        new OrderQuery(getBaseContext(), options, bonus, order1, isRequestInvoice(), new OrderQuery.OnCreateOrderListener() {
                            public void onSuccess(int idOrder) {
                                view.getOrder().setIdOrder(idOrder);
                                view.getOrder().setStatus(OrderStatus.CAR_SEARCH);
                                view.doOrderAction(FOrderConfirmView.OrderAction.OPEN_ORDER);
                                if (!(TaxiService.getInstance().get_isNewOrderActivity())) {
                                    saveArrayList(mRouteList);
                                }
                            }

                            public void onError(ServerFails failure) {
                                view.doOrderAction(FOrderConfirmView.OrderAction.FAIL_ORDER);
                                failure.getWhichOne(getBaseContext());
                            }
                        }, getApplicationContext());
                    }
                    // The current notice closes only after the next one has been opened or the
                    // order has been sent.
                    event_alertDialogg.close();
                }
            });

        } else {
            final Event_AlertDialog2 event_alertDialogg= new Event_AlertDialog2(getBaseContext(), list.get(index));
            event_alertDialogg.create();
            event_alertDialogg.getBut1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm button acts only while the notice's check is set. Without it the
                    // click does nothing and the notice stays open.
                    if (event_alertDialogg.ifCheck()) {
                        String nameEvent = "event_" + list.get(index).getId();
                        SharedPreferences prefs = getSharedPreferences("PERSISTANT_STORAGE_NAME", MODE_PRIVATE);
                        prefs.edit().putBoolean(nameEvent, list.get(index).getReusable()).apply();
                        prefs.edit().putLong("event_data" + list.get(index).getId(), Utility.getDate(list.get(index).getUpdatedAt())).apply();
                        if (index < listAlert.size() - 1) {
                            CreateAlert3(listAlert, index + 1, list, bonus,order1);
                        } else {
                            Options options = new Options(TaxiService.getInstance(), Customer.getInstance(), view.getOrder());
                            new OrderQuery(getBaseContext(), options, bonus, order1, isRequestInvoice(), new OrderQuery.OnCreateOrderListener() {
                                public void onSuccess(int idOrder) {
                                    view.getOrder().setIdOrder(idOrder);
                                    view.getOrder().setStatus(OrderStatus.CAR_SEARCH);
                                    view.doOrderAction(FOrderConfirmView.OrderAction.OPEN_ORDER);
                                    if (!TaxiService.getInstance().get_isNewOrderActivity()) {
                                        saveArrayList(mRouteList);
                                    }
                                }

                                public void onError(ServerFails failure) {
                                    view.doOrderAction(FOrderConfirmView.OrderAction.FAIL_ORDER);
                                    failure.getWhichOne(getBaseContext());
                                }
                            }, getApplicationContext());
                        }
                        event_alertDialogg.close();
                    }
                }
            });
            // The second button closes the notice without recording it or sending the order, which
            // ends the chain there.
            event_alertDialogg.getBut2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    event_alertDialogg.close();
                }
            });
        }
    }


    /**
     * Turns the route points into JSON with Gson and stores them under "route" in the activity's
     * default preferences. An empty list is stored as "[]".
     */
    public void saveArrayList(List<LatLng> list) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Activity) view);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        Log.i("fixCurrentCoordinates", "SharedPreferences insert order: " +
                (json != null ? json : "null"));
        editor.putString("route", json);
        editor.apply();
    }

    /**
     * Completes the pre-order with the chosen time. If no date was picked yet, today's date is
     * used. A time under 15 minutes ahead, or 7 days or more ahead, is rejected and the field goes
     * back to now. Otherwise the time is saved, shown and the price recalculated.
     */
    @Override
    public void doSaveSelectedTime(int hour, int minute) {
        // Creates mPreOrderTime with today's date, so the reads below always find a value.
        if (this.mPreOrderTime == null) {
            int year = this.getYear();
            int month = this.getMonth();
            this.doSaveSelectedDate(year, month, this.getDay());
        }

        int year = this.mPreOrderTime.getYear();
        int month = this.mPreOrderTime.getMonth();
        int day = this.mPreOrderTime.getDay();
        this.mPreOrderTime.setHour(hour);
        this.mPreOrderTime.setMinute(minute);
        // At 10:00, a chosen time of 10:10 today fails because the earliest allowed time is 10:15.
        // The field is then reset to the current moment.
        if (!this.validateDate(this.mPreOrderTime)) {
            this.mPreOrderTime = null;
            this.doSetNowData();
        } else {
            // Writes all five fields at once, hour and minute included.
            this.mPreOrderTime.setPreOrderTime(hour, minute, day, month, year);
            this.view.doInsertPreOrderToField(this.mPreOrderTime);
            if (TaxiService.getInstance().get_isNewOrderActivity()) {
                // Writes the date into the field given to doOpenDatePicker2 as day-month-year,
                // with months counted from 1.
                text_preOrder.setText(mPreOrderTime.getDay()+"-"+mPreOrderTime.getMonth()+"-"+mPreOrderTime.getYear());
            }
            this.doCalculatePrice();
        }
    }

    /**
     * Starts a new pre-order for the date and drops any earlier hour and minute. A later
     * doSaveSelectedTime sets the time.
     */
    @Override
    public void doSaveSelectedDate(int year, int month, int day) {
        this.mPreOrderTime = new PreOrderTime();
        this.mPreOrderTime.setDay(day);
        this.mPreOrderTime.setMonth(month);
        this.mPreOrderTime.setYear(year);
    }
    /**
     * Field handed in by doOpenDatePicker2 and written by doSaveSelectedTime on the new order
     * screen.
     */
    TextView text_preOrder;
    @Override
    public void doSetNowData() {
        this.view.doInsertPreOrderToField((new PreOrderTime()).atNow());
        this.doCalculatePrice();
    }

    /**
     * Accepts a time from now plus 900000 ms (15 minutes) up to, but not including, now plus 7
     * days. Null is rejected. Only the upper limit shows a toast to the user, and both limits log
     * an error.
     */
    private boolean validateDate(PreOrderTime preOrderTime) {
        if (preOrderTime != null) {
            if (preOrderTime.getInMilliseconds() < System.currentTimeMillis() + 900000L) {
                Log.e("order", "preOrder date < current time");
                return false;
            } else if (preOrderTime.getInMilliseconds() >= this.getDaysPlus(7)) {
                Log.e("order", "preOrder date > current time + 7 day");
                Toasty.info(this.getBaseContext(), R.string.travel_not_support, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Year 0 means no date was chosen, so the picker opens on today. The presenter itself is
     * passed to the view along with the date.
     */
    @Override
    public void doOpenDatePicker(PreOrderTime preOrderTime) {
        if (preOrderTime.getYear() == 0) {
            this.view.doDatePickerShow(this, this.getYear(), this.getMonth(), this.getDay());
        } else {
            this.view.doDatePickerShow(this, preOrderTime.getYear(), preOrderTime.getMonth(), preOrderTime.getDay());
        }

    }

    @Override
    public void doOpenDatePicker2(PreOrderTime preOrderTime, TextView txt) {
        text_preOrder=txt;
        if (preOrderTime.getYear() == 0) {
            this.view.doDatePickerShow(this, this.getYear(), this.getMonth(), this.getDay());
        } else {
            this.view.doDatePickerShow(this, preOrderTime.getYear(), preOrderTime.getMonth(), preOrderTime.getDay());
        }

    }

    /**
     * Returns epoch milliseconds for the current moment plus the given number of days, using
     * Calendar's default time zone.
     */
    private long getDaysPlus(int days) {
        Calendar c = Calendar.getInstance();
        // Adds whole days to the current time.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime().getTime();
    }

    private long getNow() {
        return Calendar.getInstance(Locale.getDefault()).getTime().getTime();
    }

    private int getHour() {
        // HOUR_OF_DAY runs from 0 to 23.
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
    }

    private int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    private int getDay() {
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.DAY_OF_MONTH);
    }

    private int getMonth() {
        // MONTH counts from 0. Adding 1 gives January as 1, the numbering PreOrderTime uses here.
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.MONTH) + 1;
    }

    private int getYear() {
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR);
    }

    /**
     * Inflates the layout with tariff and service tabs and opens it as the two-tab chooser.
     */
    @Override
    public void doOpenTariffsSelection(TaxiServiceTariffs tariffs) {
        LayoutInflater inflater = LayoutInflater.from(this.getBaseContext());
        @SuppressLint({"InflateParams"}) View layoutTariffs = inflater.inflate(R.layout.dialog_tariffs, null);
        showNewFuckingDialog(layoutTariffs, tariffs);
    }
    @Override
    public void doOpenTariffsSelection2(TaxiServiceTariffs tariffs ){
        LayoutInflater inflater = LayoutInflater.from(this.getBaseContext());
        @SuppressLint({"InflateParams"}) View layoutTariffs = inflater.inflate(R.layout.dialog_tariffs2, null);
        showNewFuckingDialog2(layoutTariffs, tariffs);

    }
    /**
     * Price text per car type, shared with the tariff list adapters. It is blanked for every
     * tariff while prices load, and get_pr_tar fills it in.
     */
    HashMap<String,String> pre_tarrifs_price = new HashMap<>();

    /**
     * Builds the two-tab chooser: tariffs on the first page and extra services on the second.
     * Checking a tariff writes its car type straight into the Order singleton, and the buttons
     * then apply the final choice. From API 52, prices per tariff load once the route id is known
     * and reload after each service change.
     */
    private void showNewFuckingDialog(View customView, final TaxiServiceTariffs tariffs) {
        int api=TaxiService.getInstance().getApi();
        // From API 51 on, the price column starts blank for every tariff.
        if (api>=51) {
            for (int b = 0; b < tariffs.getTariffList().size(); b++) {
                pre_tarrifs_price.put(tariffs.getTariffList().get(b).getCarType()," " );
            }
        }
         RecyclerCarTariffListAdapter tariffAdapter ;
        RecyclerAdditionalListAdapter additionalAdapter ;
        final List additions;
        final int[] tariffSelectedInd = new int[1];
        final Order order = this.view.getOrder();
        final RangeView rangeView = customView.findViewById(R.id.custom_view);
        rangeView.setTabContent(new int[]{R.string.tariff, R.string.services});
         tariffAdapter = new RecyclerCarTariffListAdapter(customView.getContext(),settings,pre_tarrifs_price);
         additionalAdapter = new RecyclerAdditionalListAdapter(customView.getContext());
        rangeView.setPageUpdate(0, tariffAdapter, tariffAdapter.getLayoutManager(), R.string.no_tariffs);
        rangeView.setPageUpdate(1, additionalAdapter, additionalAdapter.getLayoutManager(), R.string.no_additional);
        additionalAdapter.setCurrencyName(TaxiService.getInstance().getCurrency());
        int tcarIndex = 0;
        int tarifIndex;
        // Finds the list position of the order's tariff by car type. With no match, the first
        // tariff is preselected.
        for(tarifIndex = 0; tarifIndex < tariffs.getTariffList().size(); ++tarifIndex) {
            if (tariffs.getTariffList().get(tarifIndex).getCarType().equalsIgnoreCase(order.getTariffCar())) {
                tcarIndex = tarifIndex;
                break;
            }
        }

        tariffAdapter.setDataChanged(tariffs.getTariffList(), tcarIndex);
        tariffSelectedInd[0] = tcarIndex;
        // Every check event sets the Order singleton's tariff, unchecks included.
        // tariffSelectedInd only follows rows that become checked.
        tariffAdapter.setOnRecyclerViewCheckListener(new OnRecyclerViewCheckListener() {
            public void onCheck(View itemView, int position, boolean checked) {
                Order.getInstance().setTariffCar(tariffs.getTariffList().get(position).getCarType());

                if (checked) {
                    tariffSelectedInd[0] = position;
                }

            }
        });
        boolean checked = false;
        // Insertion order keeps the services in their list order for the adapter. Each value marks
        // whether the order already has that service.
        LinkedHashMap<TaxiServiceTariffs.Additional, Boolean> map = new LinkedHashMap();

        Iterator<TaxiServiceTariffs.Additional> additionalIterator = tariffs.getAdditionalList().iterator();

        while(additionalIterator.hasNext()) {
            TaxiServiceTariffs.Additional additional = additionalIterator.next();
            boolean found = false;

            int id;
            // The update clause copies the match flag into checked after each id is examined.
            for(Iterator idIterator = order.getTariffAdditional().iterator(); idIterator.hasNext(); checked = found) {

                id = (Integer)idIterator.next();
                if (id == additional.getId()) {
                    found = true;
                }
            }

            map.put(additional, checked);
        }


        additionalAdapter.setDataChanged(map);
        // additions is the order's own list, so checks edit the order at once, before any button
        // is pressed.
        additions = order.getTariffAdditional();
        additionalAdapter.setOnRecyclerViewCheckListener(new OnRecyclerViewCheckListener() {
            public void onCheck(View itemView, int position, boolean checked) {
                // From API 52, the price column is blanked before the change and reloaded after it
                // through get_pr_tar.
                if (api>=52) {
                    for (int b = 0; b < tariffs.getTariffList().size(); b++) {
                        pre_tarrifs_price.put(tariffs.getTariffList().get(b).getCarType()," " );
                    }
                    tariffAdapter.notifyDataSetChanged();
                }
                // Checking adds the service id. Unchecking removes the first equal id, so [2, 5,
                // 5] becomes [2, 5] when 5 is unchecked.
                if (checked && tariffs.getAdditional(position) != null) {
                    int additionalId = tariffs.getAdditional(position).getId();
                    additions.add(additionalId);
                } else {
                    Iterator idIterator = additions.iterator();

                    while(idIterator.hasNext()) {
                        Integer id = (Integer)idIterator.next();
                        if (tariffs.getAdditional(position) != null && id == tariffs.getAdditional(position).getId()) {
                            additions.remove(id);
                            break;
                        }
                    }
                }
                if (api>=52) {
                    get_pr_tar(order, tariffAdapter);
                }
            }
        });
         // Tapping outside cannot dismiss the dialog, so one of its two buttons closes it.
         alertDialog = builder1.setView(rangeView).setCancelable(false).setPositiveButton(R.string.complete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty list is not written back, and the order keeps its current list object.
                if (!additions.isEmpty()) {
                    order.setTariffAdditional(additions);
                }
                Log.e("dsldf3rfffsd", "id_car |+ ");

                // Confirming applies the tariff that was last checked. Cancelling resets
                // the order to the first tariff.
                TaxiServiceTariffs.Tariff tariff = tariffs.getTariff(tariffSelectedInd[0]);
                if (tariff != null) {
                    Order.getInstance().setTariffCar(tariffs.getTariff(tariffSelectedInd[0]).getCarType());
                    view.doFillTariffName(tariffs.getTariff(tariffSelectedInd[0]));
                    view.doPayCheckEnabled(tariffs.getTariff(tariffSelectedInd[0]).getOrder_type_in_app());
                }

                doCalculatePrice();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!additions.isEmpty()) {
                    order.setTariffAdditional(additions);
                }

                TaxiServiceTariffs.Tariff tariff = tariffs.getTariff(0);
                if (tariff != null) {
                    Order.getInstance().setTariffCar(tariffs.getTariff(0).getCarType());
                    view.doFillTariffName(tariffs.getTariff(0));
                    view.doPayCheckEnabled(tariffs.getTariff(0).getOrder_type_in_app());
                }

                doCalculatePrice();
            }
        }).create();

        alertDialog.show();
        // From API 52, prices are requested once the route id is no longer "-1". The check is
        // posted again every 500 ms on the handler's thread until the id is known, so that thread
        // stays free meanwhile.
        if (api>=52) {
            Handler h = new Handler();
            int delay = 500; //milliseconds

            // Waits until the route id is known, then requests the prices per tariff
            h.postDelayed(new Runnable() {
                public void run() {
                    if (TaxiService.getInstance().getId_route().equals("-1")) {
                        h.postDelayed(this, delay);
                    } else {
                        get_pr_tar(order, tariffAdapter);
                    }
                }
            }, delay);
        }
    }

    /**
     * Posts a get_price_by_tariffs request for the current route to the service host and fills
     * pre_tarrifs_price with the price text for each tariff. The map is cleared first, so no
     * prices show until the answer arrives. A failure leaves the map empty.
     */
    public void get_pr_tar(final Order order,final RecyclerCarTariffListAdapter adapter1){
        pre_tarrifs_price.clear();
        String url = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            jsonObject.put("command", "get_price_by_tariffs");
            jsonObject.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
            jsonObject.put("phone", Customer.getInstance().getPhone());
            jsonObject.put("code", Customer.getInstance().getCode());
            jsonObject.put("id_route", TaxiService.getInstance().getId_route());
            // Maps the payment type to pay_type: cash is 0, cashless 1 and card 2. Any other type
            // falls back to 0.
            switch (order.getPaymentType()) {
                case CASH: jsonObject.put("pay_type", 0); break;
                case CASHLESS: jsonObject.put("pay_type", 1); break;
                case PAY_CARD: jsonObject.put("pay_type", 2); break;
                default: jsonObject.put("pay_type", 0); break;
            }
            jsonObject.put("use_bonuses", order.isUseBonus());
            JSONArray array = new JSONArray();
            for (Integer additional : order.getTariffAdditional()) {
                array.put(additional);
            }
            jsonObject.put("tariff_add", array);
            // advanced is sent only for a pre-order, as the string form of the pre-order time.
            if (order.getPreOrderTime().isPreOrder()) {
                jsonObject.put("advanced", order.getPreOrderTime().toString());
            }
        } catch (JSONException e) {
            // A JSON error is only printed. The request still goes out with whatever fields were
            // put before it.
            e.printStackTrace();
        }

        url = String.format(url);
        OkAsyncPost preOrderPost = new OkAsyncPost(url);
        preOrderPost.addHeader("Content-Type", "application/json");

        preOrderPost.addBodyString(jsonObject.toString());
        preOrderPost.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(final String value) {
                ((Activity) getBaseContext() ).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The map and adapter are updated inside runOnUiThread on the activity
                        // behind the base context.
                        adapter1.notifyDataSetChanged();
                        try {
                            JSONArray array1 = new JSONObject(value).getJSONArray("get_price_by_tariffs");
                            for (int i = 0; i < array1.length(); i++) {
                                // An element that fails to parse is skipped, and the rest are
                                // still read.
                                try {
                                    JSONObject object = new JSONObject(array1.get(i).toString());
                                    // When getSizeId_route is above 1, the price shows as the
                                    // approximate label, the raw price and the currency. Otherwise
                                    // the price is parsed as a double and passed with the currency
                                    // to the price_min format. For example, "120" is formatted as
                                    // 120.0.
                                    if (TaxiService.getInstance().getSizeId_route() > 1)
                                        pre_tarrifs_price.put(object.getString("tariff"), getBaseContext().getResources().getString(R.string.approximate) + " " + object.getString("price") + " " + TaxiService.getInstance().getCurrency());
                                    else
                                        pre_tarrifs_price.put(object.getString("tariff"), String.format(getBaseContext().getResources().getString(R.string.price_min), Double.parseDouble(object.getString("price")), TaxiService.getInstance().getCurrency()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Shows the two-tab chooser again and redraws the list with the new
                        // prices.
                        alertDialog.show();
                        adapter1.notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onFailure(final String errorString) {

            }
        });
    }

    /**
     * Builds the services-only chooser, with its own confirm and cancel buttons and a tap area
     * that passes TaxiService's propose price to the view. Only the services page is added to the
     * RangeView. The tariff adapter still holds the selection index that confirm applies. Confirm
     * writes the services and tariff to the view's order, recalculates, asks the view to reload
     * tariff prices and refresh the services text, then dismisses.
     */
    private void showNewFuckingDialog2(View customView, final TaxiServiceTariffs tariffs){
        int api=TaxiService.getInstance().getApi();
        if (api>=52) {
            for (int b = 0; b < tariffs.getTariffList().size(); b++) {
                pre_tarrifs_price.put(tariffs.getTariffList().get(b).getCarType()," " );
            }
        }
        final int[] tariffSelectedInd = new int[1];
        final Order order = this.view.getOrder();
        final RangeView rangeView = customView.findViewById(R.id.custom_view);
        Button cancelButton=customView.findViewById(R.id.button5);
        Button confirmButton = customView.findViewById(R.id.button6);
        // The confirm button gets a rounded brand-colour background from set_buttons.
        set_buttons(confirmButton,TaxiService.getInstance().getBrandColor());
        rangeView.setTabContent(new int[]{R.string.services});
        LinearLayout linear_my_price=customView.findViewById(R.id.linear_my_price);
        linear_my_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.setProposePrice(TaxiService.getInstance().get_ProposePrice());

            }
        });
        final RecyclerCarTariffListAdapter tariffAdapter = new RecyclerCarTariffListAdapter(customView.getContext(),settings,pre_tarrifs_price);
        final RecyclerAdditionalListAdapter additionalAdapter = new RecyclerAdditionalListAdapter(customView.getContext());
        rangeView.setPageUpdate(0, additionalAdapter, additionalAdapter.getLayoutManager(), R.string.no_additional);
        additionalAdapter.setCurrencyName(TaxiService.getInstance().getCurrency());
        int tcarIndex = 0;
         for(int tarifIndex = 0; tarifIndex < tariffs.getTariffList().size(); ++tarifIndex) {
            if (tariffs.getTariffList().get(tarifIndex).getCarType().equalsIgnoreCase(order.getTariffCar())) {
                tcarIndex = tarifIndex;
                break;
            }
        }

        tariffAdapter.setDataChanged(tariffs.getTariffList(), tcarIndex);
        tariffSelectedInd[0] = tcarIndex;
        tariffAdapter.setOnRecyclerViewCheckListener(new OnRecyclerViewCheckListener() {
            public void onCheck(View itemView, int position, boolean checked) {

                if (checked) {
                    tariffSelectedInd[0] = position;
                }

            }
        });
        LinkedHashMap<TaxiServiceTariffs.Additional, Boolean> map = new LinkedHashMap();

        // A service is marked checked when its id appears anywhere in the order's service list.
        for (TaxiServiceTariffs.Additional additional : tariffs.getAdditionalList()) {
            boolean checked = false;
            for (int id : order.getTariffAdditional()) {
                if (id == additional.getId()) {
                    checked = true;
                }
            }
            map.put(additional, checked);
        }

        additionalAdapter.setDataChanged(map);
        // This is the order's own list, so checks change it at once, and cancel does not undo
        // them.
        final List additions = order.getTariffAdditional();
        additionalAdapter.setOnRecyclerViewCheckListener(new OnRecyclerViewCheckListener() {
            public void onCheck(View itemView, int position, boolean checked) {
                if (api>=52) {
                    for (int b = 0; b < tariffs.getTariffList().size(); b++) {
                        pre_tarrifs_price.put(tariffs.getTariffList().get(b).getCarType()," " );
                    }
                    tariffAdapter.notifyDataSetChanged();
                }
                   if (checked && tariffs.getAdditional(position) != null) {
                    int additionalId = tariffs.getAdditional(position).getId();
                    additions.add(additionalId);
                } else {
                    Iterator idIterator = additions.iterator();

                    while(idIterator.hasNext()) {
                        Integer id = (Integer)idIterator.next();
                        if (tariffs.getAdditional(position) != null && id == tariffs.getAdditional(position).getId()) {
                            additions.remove(id);
                            break;
                        }
                    }
                }
            }
        });
        final List additions2 = additions;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!additions2.isEmpty()) {
                    order.setTariffAdditional(additions2);
                }

                // Applies the tariff at tariffSelectedInd to the view's order, where the two-tab
                // chooser writes to the Order singleton.
                TaxiServiceTariffs.Tariff tariff = tariffs.getTariff(tariffSelectedInd[0]);
                if (tariff != null) {
                    order.setTariffCar(tariffs.getTariff(tariffSelectedInd[0]).getCarType());
                    view.doFillTariffName(tariffs.getTariff(tariffSelectedInd[0]));
                    view.doPayCheckEnabled(tariffs.getTariff(tariffSelectedInd[0]).getOrder_type_in_app());
                }
                doCalculatePrice();
                view.get_pr_tar(order);
                view.update_additional_text();
                alertDialog2.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog2.dismiss();
            }
        });
        // The builder is reused, so each opening creates a new dialog and replaces alertDialog2.
        // Both buttons dismiss whichever dialog is current at the time.
        alertDialog2 = builder2.setView(rangeView).setCancelable(false).create();
        alertDialog2.show();
    }

    /**
     * Gives the button a rounded background in color_idd, with color_idd plus 100 for the pressed,
     * focused and activated states. The empty state set comes last and matches any other state.
     * The colour list is applied only on Lollipop and later, so earlier versions get the rounded
     * shape with no colour set.
     */
    public void set_buttons(Button button, int color_idd) {
        GradientDrawable drawable = new GradientDrawable();
        int[][] states = {{android.R.attr.state_pressed},
                {android.R.attr.state_focused},
                {android.R.attr.state_activated},
                {}
        };
        int c1=color_idd+100;
        int[] colors = {c1, c1, c1, color_idd};
        ColorStateList list = new ColorStateList(states, colors);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setColor(list);
        }
        drawable.setCornerRadius(10);
        button.setBackground(drawable);
    }
}
