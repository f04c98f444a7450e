package org.ta.easy.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.menu.PaymentCards;
import org.ta.easy.activity.menu.TripsListActivity1;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.map.MarkerDrawer;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.PresenterOrderConfirm;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.view.recycler.Adapter_dialog_type_list;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;
import org.ta.easy.view.recycler.RecyclerTariffListInfo;

/**
 * Order confirmation: the route, tariff, price, time, payment, bonuses and comment of the order
 * that PresenterOrderConfirm prices and places, over a small map with the cars near the pick-up
 * point. It works on the shared Order, filled from either input: the whole order as JSON from the
 * map screen ("SET_CURRENT_STATE_OF_ORDER"), or the roads, extras and car type of a past trip.
 * The newer variant of the screen (TaxiService.get_isNewOrderActivity()) picks the tariff from a
 * strip of tariff cards and the extras from their own dialog; the older one picks both in the
 * tariffs dialog.
 */
public class OrderActivity extends BaseActivity implements FOrderConfirmView {

    private static final String BUNDLE_KEY_ORDER = "SET_CURRENT_STATE_OF_ORDER";
    /**
     * Cr_WebActivity's answer, when create_order asked for a page to be opened first.
     */
    private static final int REQUEST_WEB_PAGE = 314;

    private String Map_name;
    private PresenterOrderConfirm mPresenter;
    private TaxiServiceTariffs mTariffs;
    private boolean mNewOrder;
    private RecyclerAddressListAdapter mAddressAdapter;
    private RecyclerTariffListInfo mTariffAdapter;
    /**
     * Prices of the tariff cards, keyed by the reply's "tariff" text. The adapter holds this same
     * map, so it is cleared and refilled in place, never replaced.
     */
    private final HashMap<String, String> mTariffPrices = new HashMap<>();
    private MarkerDrawer mMarkerDrawer;
    private MapView mapview;
    private ProgressDialog mProgressDialog;

    private View mTariffRow, mAdditionalRow, mPreOrderRow, mBonusRow, mMyPriceRow;
    private TextView mTariffName, mAdditionalText, mPrice, mDistance, mTime, mDiscount;
    private TextView mPreOrderText, mPaymentText, mBonusText, mMyPriceText;
    private ProgressBar mProgressBar;
    private CheckBox mBonusUse, mInvoice;
    private EditText mComment;

    /**
     * The price the rider offers; 0 when none, which create_order then leaves out.
     */
    private double mProposedPrice = 0;
    /**
     * The chosen tariff's order_type_in_app: "0" cash and card, "1" no card, "2" card only.
     */
    private String mOrderTypeInApp = "0";
    private boolean mHideCard = false;

    @Override
    public int setResourceLayout() {
        // Map_name is set only here. initView, the map and the lifecycle methods read it later, so
        // this must run before them.
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();
        if (Map_name.equals("YANDEX")) {
            // MapKit needs its key and initialization before the Yandex layout with its MapView is
            // inflated.
            MapKitFactory.setApiKey(TaxiService.getInstance().getYandex_key());
            MapKitFactory.initialize(this);
            return R.layout.activity_order_yandex;
        }
        return R.layout.activity_order;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initView, which shows or hides rows by it.
        mNewOrder = TaxiService.getInstance().get_isNewOrderActivity();
        // The extras dialog's "my price" row hands this one back through setProposePrice, so one
        // must be stored before the first price arrives.
        TaxiService.getInstance().set_ProposePrice(new ProposePrice());

        initView();

        Bundle bundle = getIntent().getExtras();
        // A trip that carries no car type gives -1, so the presenter takes the service default.
        int carType = -1;
        // With neither extra, the shared order stays as it was.
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_ORDER)) {
            setOrder(new Gson().fromJson(bundle.getString(BUNDLE_KEY_ORDER), Order.class));
        } else if (bundle != null && bundle.containsKey(TripsListActivity1.BUNDLE_TRIPS_LIST)) {
            Order order = new Order();
            ArrayList<AddressPush> roads = bundle.getParcelableArrayList(TripsListActivity1.BUNDLE_TRIPS_LIST);
            ArrayList<LatLng> route = new ArrayList<>();
            // The route is the roads' own points in order, one point per road.
            for (AddressPush road : roads) {
                route.add(road.getLatitudeLongitude());
            }
            order.setRoad(roads);
            order.setRoute(route);
            ArrayList<Integer> additional = bundle.getIntegerArrayList(TripsListActivity1.BUNDLE_TARIFFS_LIST);
            if (additional != null) {
                order.setTariffAdditional(new ArrayList<>(additional));
            }
            carType = bundle.getInt(TripsListActivity1.BUNDLE_CAR_TYPE, -1);
            setOrder(order);
        }

        // Built before the presenter starts, which gets the same tariffs.
        mTariffs = new TaxiServiceTariffs(new BaseHelper(getApplicationContext()).getSettings(TaxiServiceTariffs.TYPE));
        mPresenter = new PresenterOrderConfirm(this);
        // Runs after the order is set, since the bonus box starts from the order's flag.
        initListeners();

        // A screen made again after a configuration change neither asks about card payment nor
        // opens the tariffs again; a trip with its own car type does not open them either.
        mPresenter.setRequestRateSelection(savedInstanceState == null);
        mPresenter.doStart(getCurrentSettings(), mTariffs, getOrder(), savedInstanceState == null && carType < 0, carType);

        // The newer screen's presenter does not price the order at start.
        if (mNewOrder) {
            initTariffsList();
            update_additional_text();
            mPresenter.doCalculatePrice();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                onMapLoaded(googleMap);
            }
        });
    }

    private void initView() {
        mTariffRow = findViewById(R.id.order_tariff);
        mAdditionalRow = findViewById(R.id.order_additional);
        mPreOrderRow = findViewById(R.id.order_pre_order);
        mBonusRow = findViewById(R.id.order_bonus);
        mMyPriceRow = findViewById(R.id.order_my_price);
        mTariffName = findViewById(R.id.order_tariff_name);
        mAdditionalText = findViewById(R.id.order_additional_text);
        mPrice = findViewById(R.id.order_price);
        mDistance = findViewById(R.id.order_distance);
        mTime = findViewById(R.id.order_time);
        mDiscount = findViewById(R.id.order_discount);
        mPreOrderText = findViewById(R.id.order_pre_order_text);
        mPaymentText = findViewById(R.id.order_payment_text);
        mBonusText = findViewById(R.id.order_bonus_text);
        mMyPriceText = findViewById(R.id.order_my_price_text);
        mProgressBar = findViewById(R.id.order_progress);
        mBonusUse = findViewById(R.id.order_bonus_use);
        mInvoice = findViewById(R.id.order_invoice);
        mComment = findViewById(R.id.order_comment);
        if (Map_name.equals("YANDEX")) {
            mapview = findViewById(R.id.mapview);
        }

        RecyclerView addressList = findViewById(R.id.order_address_list);
        mAddressAdapter = new RecyclerAddressListAdapter(this);
        addressList.setLayoutManager(mAddressAdapter.getLayoutManager());
        addressList.setAdapter(mAddressAdapter);

        mAdditionalRow.setVisibility(mNewOrder ? View.VISIBLE : View.GONE);
        findViewById(R.id.order_tariffs_list).setVisibility(mNewOrder ? View.VISIBLE : View.GONE);
        // The receipt flag is only sent by the older new_order request.
        mInvoice.setVisibility(TaxiService.getInstance().getApi() < 52 ? View.VISIBLE : View.GONE);
    }

    private void initListeners() {
        // Only the older screen opens the tariffs from the tariff row; the newer one uses the
        // cards.
        if (!mNewOrder) {
            mTariffRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.doOpenTariffsSelection(mTariffs);
                }
            });
        }
        mMyPriceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the limits stored last. Until the first price arrives that is the empty
                // ProposePrice from onCreate, with required false, so the rider is told it is
                // unavailable.
                setProposePrice(TaxiService.getInstance().get_ProposePrice());
            }
        });
        mAdditionalRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.doOpenTariffsSelection2(mTariffs);
            }
        });
        mPreOrderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The newer picker writes the chosen time into mPreOrderText itself.
                if (mNewOrder)
                    mPresenter.doOpenDatePicker2(getOrder().getPreOrderTime(), mPreOrderText);
                else
                    mPresenter.doOpenDatePicker(getOrder().getPreOrderTime());
            }
        });
        findViewById(R.id.order_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentTypes();
            }
        });
        // Set before the listener is added, so the starting value does not price the order.
        mBonusUse.setChecked(getOrder().isUseBonus());
        mBonusUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getOrder().setUseBonus(isChecked);
                mPresenter.doCalculatePrice();
            }
        });
        mInvoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPresenter.setRequestInvoice(isChecked);
            }
        });
        findViewById(R.id.order_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed comment goes into the order just before it is placed.
                getOrder().setComment(mComment.getText().toString());
                // Closed by doOrderAction, or by onActivityResult when a page was opened first.
                setProgressDialogActive(true, getString(R.string.order_in_process));
                mPresenter.doActionCreateOrder(mProposedPrice, getOrder());
            }
        });
        updatePaymentText();
    }

    /**
     * The strip of tariff cards of the newer screen. Its maps are keyed by row; a tap makes the
     * row's tariff the order's and prices the order again.
     */
    private void initTariffsList() {
        HashMap<Integer, String> names = new HashMap<>();
        HashMap<Integer, Integer> carTypes = new HashMap<>();
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> notes = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();
        List<TaxiServiceTariffs.Tariff> list = mTariffs.getTariffList();
        for (int i = 0; i < list.size(); i++) {
            TaxiServiceTariffs.Tariff tariff = list.get(i);
            // A tariff with a negative id is the service default and is shown under the "defaults"
            // name.
            names.put(i, tariff.getId() < 0 ? getString(R.string.defaults) : tariff.getName());
            // The tariff keeps its car type as text; here it must hold a whole number.
            carTypes.put(i, Integer.parseInt(tariff.getCarType()));
            images.add(tariff.getImage());
            notes.add(tariff.getNote());
            descriptions.add(tariff.getDescription());
            // The newer screen's presenter does not check the starting tariff's payment.
            if (tariff.getCarType().equals(getOrder().getTariffCar())) {
                // Stores the row index of the starting tariff, not its car type.
                TaxiService.getInstance().set_Cartype(i);
                doPayCheckEnabled(tariff.getOrder_type_in_app());
            }
        }

        mTariffAdapter = new RecyclerTariffListInfo(this, names, carTypes, mTariffPrices, new HashMap<Integer, Double>(),
                this, images, notes, descriptions, mProgressBar);
        mTariffAdapter.setClickListener(new RecyclerTariffListInfo.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                TaxiServiceTariffs.Tariff tariff = mTariffs.getTariff(position);
                // A tap on a position with no tariff is ignored.
                if (tariff == null)
                    return;
                getOrder().setTariffCar(tariff.getCarType());
                doFillTariffName(tariff);
                doPayCheckEnabled(tariff.getOrder_type_in_app());
                mPresenter.doCalculatePrice();
            }
        });
        RecyclerView tariffsList = findViewById(R.id.order_tariffs_list);
        tariffsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tariffsList.setAdapter(mTariffAdapter);
    }

    /**
     * The cars near the pick-up point; MarkerDrawer looks them up around road 0 on this screen.
     */
    private void onMapLoaded(GoogleMap googleMap) {
        // Road 0 must exist; both maps centre on it at zoom 15.
        AddressPush start = getOrder().getRoad(0);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start.getLatitudeLongitude(), 15f));
        if (Map_name.equals("YANDEX")) {
            mapview.getMap().move(new CameraPosition(new Point(start.getLatitude(), start.getLongitude()), 15.0f, 0.0f, 0.0f));
        }
        mMarkerDrawer = new MarkerDrawer(this, googleMap, getCurrentSettings().isShowCarsOnMap());
        // The map can be ready after onResume has run. The timer then starts here, since onResume
        // starts it only when the drawer already exists.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            mMarkerDrawer.startTimer(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Map_name.equals("YANDEX")) {
            mapview.onStart();
            MapKitFactory.getInstance().onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMarkerDrawer != null) {
            mMarkerDrawer.startTimer(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMarkerDrawer != null) {
            // The car lookups stop while the screen is not in front.
            mMarkerDrawer.stopTimer();
        }
    }

    @Override
    protected void onStop() {
        if (Map_name.equals("YANDEX")) {
            mapview.onStop();
            MapKitFactory.getInstance().onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that is still showing, so it does not outlive the window.
        setProgressDialogActive(false, null);
        super.onDestroy();
    }

    /**
     * After a create_order that asked for a page first (status 2), the page's success places the
     * order that create_order remembered; any other end cancels that order, which OrderQuery finds
     * from id 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_WEB_PAGE)
            return;

        // The progress dialog is closed whatever the page answered.
        setProgressDialogActive(false, null);
        if (resultCode == RESULT_OK) {
            // The remembered order id is kept as text and must hold a whole number here.
            getOrder().setIdOrder(Integer.parseInt(TaxiService.getInstance().getorderId()));
            getOrder().setStatus(OrderStatus.CAR_SEARCH);
            doOrderAction(OrderAction.OPEN_ORDER);
        } else {
            Toasty.error(this, R.string.payment_false, Toast.LENGTH_SHORT).show();
            new OrderQuery(new Options(TaxiService.getInstance(), Customer.getInstance()), 0,
                    new OrderQuery.OnCancelOrderListener() {
                        @Override
                        public void onError(ServerFails error) {
                            Toasty.error(getBaseContext(), R.string.cancel_order_failed, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
        }
    }

    //------------------------------------ payment type -------------------------------------------

    /**
     * The payment types the chosen tariff allows: card only for "2", no card for "1", and card only
     * when the service takes cards and the screen has not hidden it. Cashless only when the service
     * offers it. Card, when offered, is the last row.
     */
    private ArrayList<String> getPaymentTypes() {
        ArrayList<String> types = new ArrayList<>();
        // Cash, and cashless where the service offers it, are left out only for "2", card only.
        if (!"2".equals(mOrderTypeInApp)) {
            types.add(getString(R.string.cash_2));
            if (TaxiService.getInstance().getCashless())
                types.add(getString(R.string.cashless_payment));
        }
        if (!"1".equals(mOrderTypeInApp) && !mHideCard && getCurrentSettings().isCardPayEnable())
            types.add(getString(R.string.debit_cards));
        return types;
    }

    private String getPaymentTypeName(Order.PaymentType type) {
        switch (type) {
            case CASHLESS:
                return getString(R.string.cashless_payment);
            case PAY_CARD:
                return getString(R.string.debit_cards);
            default:
                return getString(R.string.cash_2);
        }
    }

    /**
     * The list's selection lives in TaxiService while the dialog is open; closing the dialog,
     * which the list itself does when a notice is declined, applies it.
     */
    private void openPaymentTypes() {
        final ArrayList<String> types = getPaymentTypes();
        if (types.isEmpty())
            return;
        // Math.max selects row 0 when the current type is not on the list, because indexOf gives
        // -1.
        TaxiService.getInstance().set_New_dialog_type_pay(Math.max(0, types.indexOf(getPaymentTypeName(getOrder().getPaymentType()))));

        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.order_payment)
                .setView(list)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // True only when the last row is card and a default card exists; "0" means none.
        boolean cardRow = types.get(types.size() - 1).equals(getString(R.string.debit_cards))
                && !"0".equals(TaxiService.getInstance().getCard_default());
        list.setAdapter(new Adapter_dialog_type_list(types, this, cardRow, dialog));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                int selected = TaxiService.getInstance().get_New_dialog_type_pay();
                // Only an index inside the list is applied; anything else keeps the current type.
                if (selected >= 0 && selected < types.size())
                    setPaymentType(types.get(selected));
                // Runs on every close, even with no change, so choosing card without a default
                // card still leads to adding one.
                checkCardExists();
            }
        });
        dialog.show();
    }

    /**
     * A changed payment type changes the price, so the order is priced again.
     */
    private void setPaymentType(String name) {
        Order.PaymentType type = Order.PaymentType.CASH;
        if (name.equals(getString(R.string.cashless_payment)))
            type = Order.PaymentType.CASHLESS;
        else if (name.equals(getString(R.string.debit_cards)))
            type = Order.PaymentType.PAY_CARD;

        // An unchanged type is not priced again.
        if (type == getOrder().getPaymentType())
            return;
        if (type == Order.PaymentType.PAY_CARD) {
            // Card goes through doCardDefaultSelected, which also writes the payment text.
            doCardDefaultSelected();
        } else {
            getOrder().setPaymentType(type);
            updatePaymentText();
        }
        mPresenter.doCalculatePrice();
    }

    private void updatePaymentText() {
        String text = getPaymentTypeName(getOrder().getPaymentType());
        // The default card is added to the text only when one exists.
        if (getOrder().getPaymentType() == Order.PaymentType.PAY_CARD && !"0".equals(TaxiService.getInstance().getCard_default()))
            text = text + " " + TaxiService.getInstance().getCard_default();
        mPaymentText.setText(text);
    }

    /**
     * Keeps the order's payment type among those now allowed, else takes the first allowed one.
     */
    private void checkPaymentType() {
        ArrayList<String> types = getPaymentTypes();
        // An empty list keeps the current type. Otherwise the first allowed type is taken: cash,
        // or card for "2".
        if (types.isEmpty() || types.contains(getPaymentTypeName(getOrder().getPaymentType())))
            return;
        setPaymentType(types.get(0));
    }

    //------------------------------------ FOrderConfirmView --------------------------------------

    /**
     * The shared order, which the requests read as well.
     */
    @Override
    public Order getOrder() {
        return Order.getInstance();
    }

    @Override
    public void setOrder(Order order) {
        // Replaces the shared order's content, then redraws the address list from it.
        Order.updateOrderInstance(order);
        doUpdateAddressList(getOrder().getRoad());
    }

    @Override
    public void doInsertCommentToField(String comment) {
        mComment.setText(comment);
    }

    /**
     * Null when the service has no tariffs; the tariff row is then hidden.
     */
    @Override
    public void doFillTariffName(TaxiServiceTariffs.Tariff tariff) {
        if (tariff == null) {
            mTariffRow.setVisibility(View.GONE);
            return;
        }
        mTariffRow.setVisibility(View.VISIBLE);
        mTariffName.setText(tariff.getId() < 0 ? getString(R.string.defaults) : tariff.getName());
    }

    /**
     * Receives the chosen tariff's order_type_in_app.
     */
    @Override
    public void doPayCheckEnabled(String orderTypeInApp) {
        mOrderTypeInApp = orderTypeInApp;
        // A new tariff can rule out the current payment type, so it is checked again.
        checkPaymentType();
    }

    @Override
    public void doCallAddNewCard() {
        startActivity(new Intent(this, PaymentCards.class));
    }

    /**
     * Receives (limit min, balance, limit max, bonuses used on this price), in the order of the
     * get_price reply's bonus block. The row shows only where the service has bonuses.
     */
    @Override
    public void doInsertBonusToField(double min, double balance, double max, double used) {
        if (!getCurrentSettings().isUseBonusSystem())
            return;
        mBonusRow.setVisibility(View.VISIBLE);
        mBonusText.setText(getString(R.string.order_bonus_text, balance, used));
    }

    /**
     * True hides card payment.
     */
    @Override
    public void doHideUsesVisa(Boolean hide) {
        mHideCard = hide;
        checkPaymentType();
    }

    @Override
    public void doSwitchVisibilityProgressBar(int visibility) {
        mProgressBar.setVisibility(visibility);
    }

    /**
     * Receives (discount is a fixed sum, no discount, price, distance in the service's measure,
     * discount value, duration text).
     */
    @Override
    public void doInsertCalculateInformation(boolean isFixed, boolean noDiscount, double price, String distance, double discount, String durationText) {
        String currency = TaxiService.getInstance().getCurrency();
        mPrice.setText(String.format(getString(R.string.price_min), price, currency));
        mDistance.setText(getString(R.string.order_distance, distance, TaxiService.getInstance().getMeasure(this)));
        mTime.setText(durationText);
        // An empty duration hides the time field.
        mTime.setVisibility(durationText.isEmpty() ? View.GONE : View.VISIBLE);
        if (noDiscount) {
            mDiscount.setVisibility(View.GONE);
        } else {
            String value = isFixed ? String.format(getString(R.string.price_min), discount, currency)
                    : String.format(Locale.getDefault(), "%.0f%%", discount);
            mDiscount.setText(getString(R.string.order_discount, value));
            mDiscount.setVisibility(View.VISIBLE);
        }
        // The route is known now, so the tariff cards can be priced.
        if (mNewOrder)
            get_pr_tar(getOrder());
    }

    /**
     * Shown while create_order is on its way; the presenter's order action closes it.
     */
    @Override
    public void setProgressDialogActive(boolean active, String msg) {
        if (active) {
            // The dialog is made once and reused for every order attempt.
            if (mProgressDialog == null)
                mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        } else if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Prices every tariff of the order's route for the tariff cards of the newer screen, with the
     * same request as the presenter's tariffs dialog.
     */
    @Override
    public void get_pr_tar(Order order) {
        // Only the newer screen has the cards; the older one has nothing to price here.
        if (mTariffAdapter == null)
            return;
        JSONObject json = new JSONObject();
        try {
            json.put("command", "get_price_by_tariffs");
            json.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
            json.put("phone", Customer.getInstance().getPhone());
            json.put("code", Customer.getInstance().getCode());
            json.put("id_route", TaxiService.getInstance().getId_route());
            // pay_type codes: 0 cash, 1 cashless, 2 card.
            switch (order.getPaymentType()) {
                case CASHLESS:
                    json.put("pay_type", 1);
                    break;
                case PAY_CARD:
                    json.put("pay_type", 2);
                    break;
                default:
                    json.put("pay_type", 0);
                    break;
            }
            json.put("use_bonuses", order.isUseBonus());
            JSONArray additional = new JSONArray();
            for (Integer id : order.getTariffAdditional()) {
                additional.put(id);
            }
            json.put("tariff_add", additional);
            // "advanced" is sent only for a pre-order, as the time's text.
            if (order.getPreOrderTime().isPreOrder()) {
                json.put("advanced", order.getPreOrderTime().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkAsyncPost post = new OkAsyncPost(String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp()));
        post.addHeader("Content-Type", "application/json");
        post.addBodyString(json.toString());
        post.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(final String value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before parsing. A reply that fails partway keeps only the prices
                        // read before the failure, never older ones.
                        mTariffPrices.clear();
                        try {
                            JSONArray prices = new JSONObject(value).getJSONArray("get_price_by_tariffs");
                            for (int i = 0; i < prices.length(); i++) {
                                JSONObject price = prices.getJSONObject(i);
                                // The price comes as text and must parse as a number.
                                mTariffPrices.put(price.getString("tariff"), String.format(getString(R.string.price_min),
                                        Double.parseDouble(price.getString("price")), TaxiService.getInstance().getCurrency()));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Redrawn even after a parse failure, so the cleared prices show.
                        mTariffAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(String errorString) {
            }
        });
    }

    /**
     * Receives the presenter's month counted from 1; DatePickerDialog counts from 0. A date is
     * followed by its time; "now" drops the pre-order.
     */
    @Override
    public void doDatePickerShow(final PresenterOrderConfirm presenter, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int pickedDay) {
                presenter.doSaveSelectedDate(pickedYear, pickedMonth + 1, pickedDay);
                Calendar now = Calendar.getInstance();
                // The time picker starts at the current time, not at any time chosen before.
                new TimePickerDialog(OrderActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        presenter.doSaveSelectedTime(hour, minute);
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(OrderActivity.this)).show();
            }
        }, year, month - 1, day);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.order_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                presenter.doSetNowData();
            }
        });
        dialog.show();
    }

    @Override
    public void doPreOrderFieldVisible(int visibility) {
        mPreOrderRow.setVisibility(visibility);
    }

    /**
     * The presenter keeps the chosen time to itself; the order gets it here.
     */
    @Override
    public void doInsertPreOrderToField(PreOrderTime dateTime) {
        getOrder().setPreOrderTime(dateTime);
        mPreOrderText.setText(dateTime.isPreOrder() ? dateTime.toString() : getString(R.string.order_now));
    }

    @Override
    public void doUpdateAddressList(List<AddressPush> addresses) {
        mAddressAdapter.setDataChanged(addresses);
    }

    /**
     * Lets the rider pick a price from the limits, in steps; null or not enabled tells the rider it
     * cannot be done.
     */
    @Override
    public void setProposePrice(final ProposePrice proposePrice) {
        if (proposePrice == null || !proposePrice.required) {
            Toasty.info(this, R.string.order_propose_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // One value per step from min to max, with the span rounded down. E.g. min 100, max 155,
        // step 10 gives 6 values, 100 to 150. A step of 0 or less gives min alone.
        int count = proposePrice.step > 0 ? (int) ((proposePrice.max - proposePrice.min) / proposePrice.step) + 1 : 1;
        // A max below min would give 0 or fewer values; at least min is always offered.
        count = Math.max(1, count);
        String[] values = new String[count];
        int current = 0;
        for (int i = 0; i < count; i++) {
            double value = proposePrice.min + i * proposePrice.step;
            values[i] = String.format(getString(R.string.price_min), value, TaxiService.getInstance().getCurrency());
            // Starts at the last value not above the calculated price: e.g. 127 selects 120. A
            // price below min selects the first value.
            if (value <= proposePrice.value)
                current = i;
        }
        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(values);
        picker.setValue(current);
        picker.setWrapSelectorWheel(false);
        new AlertDialog.Builder(this)
                .setTitle(R.string.my_price)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The offer is worked out from the index with the same formula as the
                        // shown values.
                        mProposedPrice = proposePrice.min + picker.getValue() * proposePrice.step;
                        mMyPriceText.setText(String.format(getString(R.string.price_min), mProposedPrice, TaxiService.getInstance().getCurrency()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows the names of the extras on the order.
     */
    @Override
    public void update_additional_text() {
        StringBuilder text = new StringBuilder();
        for (TaxiServiceTariffs.Additional additional : mTariffs.getAdditionalList()) {
            if (getOrder().getTariffAdditional().contains(additional.getId())) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(additional.getName());
            }
        }
        // With no extras on the order, the "no additional" text is shown.
        mAdditionalText.setText(text.length() > 0 ? text.toString() : getString(R.string.no_additional));
    }

    /**
     * Receives (offering a price is enabled, lowest, highest, the calculated price, step). The
     * limits are kept in TaxiService for the "my price" rows of this screen and the extras dialog.
     */
    @Override
    public void doProposePriceLimit(boolean enabled, double min, double max, double price, double step) {
        ProposePrice proposePrice = new ProposePrice();
        proposePrice.required = enabled;
        proposePrice.min = min;
        proposePrice.max = max;
        proposePrice.value = price;
        proposePrice.step = step;
        TaxiService.getInstance().set_ProposePrice(proposePrice);
        // When offering is disabled, the rider's offer goes back to 0, which create_order leaves
        // out.
        if (!enabled) {
            mProposedPrice = 0;
            mMyPriceText.setText("");
        }
        mMyPriceRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Card payment, shown with the default card.
     */
    @Override
    public void doCardDefaultSelected() {
        getOrder().setPaymentType(Order.PaymentType.PAY_CARD);
        updatePaymentText();
    }

    /**
     * The rider accepted card payment for the tariff.
     */
    @Override
    public void doCardPaymentNeed(boolean needCardPayment) {
        if (needCardPayment) {
            doCardDefaultSelected();
            checkCardExists();
        }
    }

    /**
     * A rider who chose card payment without a default card ("0") is sent to add one.
     */
    private void checkCardExists() {
        // "0" means the rider has no default card.
        if (getOrder().getPaymentType() == Order.PaymentType.PAY_CARD && "0".equals(TaxiService.getInstance().getCard_default()))
            doCallAddNewCard();
    }

    @Override
    public void doCalculationDistanceError() {
        Toasty.error(this, R.string.order_distance_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * A placed order goes on to the pending-order screen; a failed one leaves the rider here to
     * try again.
     */
    @Override
    public void doOrderAction(OrderAction orderAction) {
        setProgressDialogActive(false, null);
        switch (orderAction) {
            case OPEN_ORDER:
                Intent intent = new Intent(this, MapPendingOrder.class);
                intent.putExtra(MapPendingOrder.BUNDLE_KEY_ORDER, getOrder());
                // CLEAR_TOP brings an existing MapPendingOrder forward and closes the screens
                // above it, rather than starting another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case FAIL_ORDER:
                // Nothing more for a failure; the progress dialog is already closed and the rider
                // can try again.
                break;
        }
    }

    /**
     * The limits of a price that the rider proposes, as the presenter reports them.
     */
    public static class ProposePrice {
        /**
         * The fields are filled by doProposePriceLimit. A new object has required false, so its
         * "my price" dialog does not open.
         */
        public boolean required;
        public double min;
        public double max;
        public double value;
        public double step;
    }
}
