/*
 * Lets the customer pay for a finished order and manage saved payment cards. onCreate reads the
 * unpaid order from the intent, builds the card list and hands the order to a presenter, which
 * fills in the trip details through the view callbacks such as fillDateTime, addressList, time and
 * totalPrice. A token is requested for the service's payment system. The pay button then pays
 * through Paystack, through Rivhit, or by posting a JSON pay_order command whose reply can open a
 * web form, show an error, or move on to rating the driver or to the map. The card list reloads on
 * start, on swipe, after a card is added and after each card change.
 */
package org.ta.easy.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.menu.PaymentCards;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.Event_AlertDialog;
import org.ta.easy.bd.Event_AlertDialog2;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.api.utils.Utility;
import org.ta.easy.queries.payment.PayOrder;
import org.ta.easy.queries.payment.PaymentsToken;
import org.ta.easy.queries.payment.paystack.PaystackHelper;
import org.ta.easy.queries.payment.rivhit.RivhitCardAvailable;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;
import org.ta.easy.queries.payment.wayforpay.QueryCardMenage;
import org.ta.easy.queries.payment.wayforpay.QueryCards;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerCardsListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;
import org.ta.easy.visa.PresenterPaymentActivity;
import org.ta.easy.visa.iPayment;

/**
 * Serves as the presenter's view and as the card menu listener. Its own onClick is empty; every
 * button gets its own anonymous listener in onCreate.
 */
public class PaymentActivity extends BaseActivity
        implements iPayment.ActivityView, OnRecyclerViewMenuListener, View.OnClickListener {

    public static final String BUNDLE_KEY_SETUP = "TAXI_SERVICE_SETUP";
    /**
     * Intent extra holding the unpaid Order as a Parcelable. onCreate reads it into mOrder, which
     * the presenter and every pay path then use.
     */
    public static final String BUNDLE_KEY_ORDER = "ORDER_UNPAID";

    RecyclerView list;
    private StatusObserver.ManageTimerHandler mHandler;
    private StatusObserver.ManageTimerWrapper mManageTimer;
    private TextView historyDate;
    private TextView historyTime;
    private TextView historyAddressStart;
    private TextView historyAddressFinish;
    private iPayment.Presenter presenter;
    private TextView mTimeRide;
    private TextView mLenght;
    private TextView mTimeWait;
    private ProgressDialog mProgressDialog;
    private Order mOrder;
    /**
     * Set only when the token for payment system 4 arrives. While it is null, the pay button skips
     * the Paystack path.
     */
    private PaystackHelper mPaystackHelper;
    private String mToken;
    SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerCardsListAdapter mAdapter;
    private final int BRAINTREE_REQUEST_CODE_OK = 222;
    /**
     * Copied from the service settings in onCreate. When it is false, a successful pay_order reply
     * opens the map instead of the driver rating screen.
     */
    private boolean mShowEvaluate = true;



    /**
     * Loads the customer's saved cards for the current service and customer. On success it
     * replaces the adapter data. Both outcomes stop the swipe spinner, so a pull-to-refresh never
     * stays spinning. An error is shown as a toast with the exception message.
     */
    private void getRequestCards(RecyclerCardsListAdapter adapter) {
        new QueryCards(new Options(TaxiService.getInstance(), Customer.getInstance()), new QueryCards.OnWfpCardsListener() {
            @Override
            public void onSuccess(List<Cards> cardsList) {
                adapter.setDataChanged(cardsList);
                swipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onError(final Exception ex) {
                Toasty.error(getApplicationContext(), ex.getMessage()).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once and captured by the pay-button listener, so every tap uses the payment system
        // read here.
        final TaxiServiceSettings taxiServiceSettings = getCurrentSettings();
        Bundle intent_extras = getIntent().getExtras();
        if (intent_extras != null) {
            if (intent_extras.containsKey(BUNDLE_KEY_ORDER))
                mOrder = intent_extras.getParcelable(BUNDLE_KEY_ORDER);
        }

        mAdapter = new RecyclerCardsListAdapter(this, false);
        mAdapter.setOnRecyclerViewMenuListener(this);
        StatefulRecyclerView rv = findViewById(R.id.list);
        rv.setEmptyView(findViewById(R.id.empty_view));
        rv.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));
        rv.setLayoutManager(mAdapter.getLayoutManager());
        rv.setAdapter(mAdapter);


        // Pulling down the list reloads the cards through the same query that onStart uses.
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRequestCards(mAdapter);
            }
        });
        mShowEvaluate = taxiServiceSettings.isUseDriverRate();

        // Must run before the presenter is built and before showProgressDialog, because
        // initProgressBar creates mProgressDialog and the show/hide methods dereference it.
        initView();
        presenter = new PresenterPaymentActivity(this);
        // The presenter gets the order before the token request starts.
        presenter.doUpdateParams(mOrder);
        showProgressDialog();
        // The pay button starts disabled and gray, and is re-enabled with the brand color after
        // 4000 ms. hideProgressDialog also enables it, so it can become tappable sooner while it
        // is still gray.
        findViewById(R.id.btnAction).setEnabled(false);
        findViewById(R.id.btnAction).setBackgroundColor(Color.GRAY);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.btnAction).setEnabled(true);
                set_buttons(findViewById(R.id.btnAction), TaxiService.getInstance().getBrandColor());
            }
        }, 4000);
        // Requests a token for the company's payment system; only 1 and 4 use it.
        initPaymentToken(savedInstanceState, taxiServiceSettings.getIdPaymentSys());
        // If the service returns notifications for 3, they are shown one after another through
        // CreateAlert2 before the card-adding wrapper opens. With none, the wrapper opens at once.
        findViewById(R.id.btn_Cardadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaxiService.getInstance().getES(3, PaymentActivity.this).size() != 0) {
                    List<EventNotification> list = TaxiService.getInstance().getES(3, PaymentActivity.this);
                    List<Event_AlertDialog> alertList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        EventNotification n = list.get(i);
                        alertList.add(new Event_AlertDialog(PaymentActivity.this, n));

                    }
                    CreateAlert2(alertList, 0, list);
                } else {
                    // When the card-adding result comes back under WfpSdkWrapper.REQUEST_CODE and
                    // reports WebPaySuccess, onActivityResult reloads the cards.
                    new WfpSdkWrapper(PaymentActivity.this, new Options(TaxiService.getInstance(), Customer.getInstance()));
                }
            }
        });
        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Paystack (once its token came) and Rivhit pay through their own requests.
                if (mPaystackHelper != null) {
                    mPaystackHelper.initPay(mOrder.getIdOrder(), new PaymentPaystackListener(PaymentActivity.this));
                    return;
                }
                // Rivhit runs its own check-then-pay flow in initPayHebrew instead of the generic
                // pay_order post.
                if (taxiServiceSettings.getIdPaymentSys() == PaymentCards.PAYMENT_SYS_RIVHIT) {
                    initPayHebrew();
                    return;
                }
                String strUrl;

                // The generic path posts to the service's own host over https.
                strUrl = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());



                // If a put throws, the exception is only logged and the partial body is still
                // sent.
                JSONObject json = new JSONObject();
                try {
                    json.put("command", "pay_order");
                    json.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
                    json.put("phone", Customer.getInstance().getPhone());
                    json.put("code", Customer.getInstance().getCode());
                    json.put("id_order", String.valueOf(mOrder.getIdOrder()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                strUrl = String.format(strUrl);
                // The button stays off until the reply comes, so one tap sends one request.
                view.setEnabled(false);
                OkAsyncPost okAsyncPost = new OkAsyncPost(strUrl);
                okAsyncPost.addHeader("Content-Type", "application/json");
                okAsyncPost.addBodyString(json.toString());
                // The reply callback re-enables the button on the UI thread before any parsing. A
                // reply that cannot be parsed therefore still frees the button.
                okAsyncPost.doRequest(new OkAsyncPost.CustomCallback() {
                    @Override
                    public void onSucess(String data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                            }
                        });
                        // A reply that is not JSON, or that has no pay_order object, is dropped
                        // with nothing shown.
                        JSONObject reply=null;
                        try {
                            reply= new JSONObject(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (reply == null) {
                            return;
                        }
                        final JSONObject payReply= reply.optJSONObject("pay_order");
                        if (payReply == null) {
                            return;
                        }

                        // status 2: the payment continues in a web form
                        if (payReply.optInt("status", -1) != -1) {
                            // For example, {"pay_order":{"status":2,"data":{...}}} opens
                            // Cr_WebActivity with url, method, body and the order id, under
                            // request code 314. Any missing string falls back to a single space.
                            if (payReply.optInt("status", -1) == 2) {
                                // If "data" is missing, page is null and the runnable throws on the
                                // UI thread.
                                final JSONObject page = payReply.optJSONObject("data");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent web = new Intent(getActivity(), Cr_WebActivity.class);
                                        web.putExtra("url",page.optString("url",  " "));
                                        web.putExtra("method",page.optString("method"," "));
                                        web.putExtra("body",page.optString("body"," "));
                                        web.putExtra("idOrder", String.valueOf(mOrder.getIdOrder()));
                                        getActivity().startActivityForResult(web, 314);
                                    }
                                });
                            }
                        }
                                    // A missing status, or one that optInt cannot read as a
                                    // number, defaults to -1. The user then sees error_data, or
                                    // "ERROR" when that is absent.
                                    if ( payReply.optInt("status", -1) == -1){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toasty.error(getActivity(), payReply.optString("error_data", "ERROR"), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                    }
                                // Status 1 means paid. Because this branch already checks
                                // mShowEvaluate, showEvaluateDriver always opens the rating screen
                                // here, after the presenter's checker is stopped. Otherwise the
                                // map opens with the back stack cleared.
                                if (payReply.optInt("status", -1) == 1) {
                                    if (mShowEvaluate) {
                                        paySuccessNotice();
                                        showEvaluateDriver(mOrder.getIdOrder());
                                    } else {
                                        Intent intent = new Intent(PaymentActivity.this, MapAddressPickUp.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }


                    }

                    @Override
                    public void onFailure(String ErrorValue) {
                        // A network failure closes the screen, and onDestroy then clears the
                        // shared Order.
                        finish();

                    }

                });

            }
        });
    }

    /**
     * Shows the notice at index. Confirming it stores its state and moves on to the next
     * one. After the last notice it creates the card-adding wrapper. index must be a valid index
     * into list, and listAlert only supplies the count.
     */
    public void CreateAlert2(final List<Event_AlertDialog> listAlert, final int index, final List<EventNotification> list) {
        // Notifications of type 1 use a one-button dialog that always moves on. Other types use a
        // dialog whose confirm does nothing until ifCheck is true, and whose second button ends
        // the chain.
        if (list.get(index).getTypeId() == 1) {

            final Event_AlertDialog event_alertDialogg = new Event_AlertDialog(PaymentActivity.this, list.get(index));


            event_alertDialogg.create();
            event_alertDialogg.getBut1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the reusable flag under "event_<id>" and the parsed updated time
                    // under "event_data<id>". For id 7, the keys are event_7 and event_data7.
                    String key = "event_" + list.get(index).getId();

                    SharedPreferences.Editor editor = getSharedPreferences("PERSISTANT_STORAGE_NAME", MODE_PRIVATE).edit();
                    editor.putBoolean(key, list.get(index).getReusable());
                    editor.apply();
                    editor.putLong("event_data" + list.get(index).getId(), Utility.getDate(list.get(index).getUpdatedAt()));
                    editor.apply();
                    // With three notices, confirming index 0 or 1 recurses to the next one, and
                    // confirming index 2 opens the card-adding wrapper. The next dialog is created
                    // before the current one closes.
                    if ((index) < (listAlert.size() - 1)) {
                        CreateAlert2(listAlert, (index + 1), list);
                    } else {
                        new WfpSdkWrapper(PaymentActivity.this, new Options(TaxiService.getInstance(), Customer.getInstance()));

                    }
                    event_alertDialogg.close();
                }
            });
        } else {
            final Event_AlertDialog2 event_alertDialogg = new Event_AlertDialog2(PaymentActivity.this, list.get(index));
            event_alertDialogg.create();
            event_alertDialogg.getBut1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (event_alertDialogg.ifCheck()) {
                        String key = "event_" + list.get(index).getId();
                        SharedPreferences.Editor editor = getSharedPreferences("PERSISTANT_STORAGE_NAME", MODE_PRIVATE).edit();
                        editor.putBoolean(key, list.get(index).getReusable());
                        editor.apply();
                        editor.putLong("event_data" + list.get(index).getId(), Utility.getDate(list.get(index).getUpdatedAt()));
                        editor.apply();
                        if ((index) < (listAlert.size() - 1)) {
                            CreateAlert2(listAlert, (index + 1), list);
                        } else {
                            new WfpSdkWrapper(PaymentActivity.this, new Options(TaxiService.getInstance(), Customer.getInstance()));
                        }
                        event_alertDialogg.close();
                    }
                }
            });
            event_alertDialogg.getBut2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes without storing anything and without opening the card-adding wrapper.
                    event_alertDialogg.close();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the screen becomes visible again, for example on returning from the web
        // form or the card screen, so both cards and order state are refreshed.
        getRequestCards(mAdapter);
        presenter.doStart(mOrder);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Order.getInstance().cleanAll();
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Result of the card-adding flow. Only a WebPaySuccess value reloads the cards; any other
        // value is ignored.
        if (resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (requestCode == WfpSdkWrapper.REQUEST_CODE) {
                if (extras != null && extras.containsKey("WFPayCardActivityResult")) {
                    switch (extras.getString("WFPayCardActivityResult", "")) {
                        case "WebPaySuccess":
                            getRequestCards(mAdapter);
                            break;
                    }
                }
            }
        }

        // Checked separately from the block above. Any result other than RESULT_OK, for any
        // request code including the web form and card adding, shows the payment failure toast and
        // hides the dialog, which also re-enables the pay button.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ViewPayCard.RIVHIT_CODE_OK:
                    // A successful Rivhit card screen only shows the progress dialog again;
                    // nothing in this class hides it on that path.
                    showProgressDialog();
                    break;
                case ViewPayCard.PAYSTACK_CODE_OK:
                    // Paystack results are forwarded only when the helper exists, that is, only
                    // after its token arrived.
                    if (mPaystackHelper != null)
                        mPaystackHelper.onActivityResult(requestCode, data);
                    break;
            }
        } else {
            Toasty.error(getBaseContext(), R.string.payment_false, Toast.LENGTH_SHORT).show();
            hideProgressDialog();
        }

    }

    /**
     * The dialog cannot be dismissed by the user and is shown as soon as it is built, so the
     * screen stays blocked until a token callback or a failure hides it.
     */
    private void initProgressBar() {
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.updating_data));
        showProgressDialog();
    }

    private void initView() {
        historyDate = findViewById(R.id.history_date);
        historyTime = findViewById(R.id.history_time);
        historyAddressStart = findViewById(R.id.history_address_start);
        historyAddressFinish = findViewById(R.id.history_address_finish);
        mTimeRide = findViewById(R.id.ride_value);
        mLenght = findViewById(R.id.order_lenght);
        mTimeWait = findViewById(R.id.waiting_value);
        initProgressBar();
    }


    /**
     * Only shows the progress dialog; no request starts here.
     */
    public void payBrainTree() {
        showProgressDialog();
    }

    @Override
    public void fillDateTime(String startDate, String endDate) {
        historyDate.setText(startDate);
        historyTime.setText(endDate);
    }

    @Override
    public void addressList(List<AddressPush> addressStackList) {
        // The first address fills the start field and the last fills the finish field. A
        // one-element list puts the same address in both, and null entries are skipped one by one.
        if (addressStackList == null || addressStackList.size() <= 0)
            return;

        if (addressStackList.get(0) != null)
            historyAddressStart.setText(addressStackList.get(0).getOneStr());
        if (addressStackList.get(addressStackList.size() - 1) != null)
            historyAddressFinish.setText(addressStackList.get(addressStackList.size() - 1).getOneStr());
    }

    @Override
    public void time(Spanned... val) {
        // Needs at least two values: index 0 is the ride time and index 1 the waiting time.
        mTimeRide.setText(val[0], TextView.BufferType.SPANNABLE);
        mTimeWait.setText(val[1], TextView.BufferType.SPANNABLE);
    }

    @Override
    public void lengthArrival(Spanned val) {
        mLenght.setText(val, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void showProgressDialog() {
        // Both show and hide check isShowing, so repeated calls are harmless.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void hideProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Every path that hides the dialog through this method also makes the pay button tappable
        // again.
        findViewById(R.id.btnAction).setEnabled(true);
    }

    @Override
    public void totalPrice(final Spanned val) {
        TextView price = findViewById(R.id.pay_taxi);
        price.setText(val, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void paySuccessNotice() {
        // Only stops the presenter's checker; the navigation happens in showEvaluateDriver.
        presenter.doStopChecker();
    }

    @Override
    public void showEvaluateDriver(int idOrder) {
        // The map is the default target. With mShowEvaluate set, the rating screen opens instead
        // and gets the order id as "evaluate_order_id". Both targets clear the back stack.
        Intent intent = new Intent(getBaseContext(), MapAddressPickUp.class);
        if (mShowEvaluate) {
            intent = new Intent(getBaseContext(), EvaluateActivity.class);
            intent.putExtra("evaluate_order_id", idOrder);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The token is used only for systems 1 and 4. System 1 stores it, sets up the Braintree
     * fragment through the presenter and hides the dialog. System 4 creates the Paystack helper,
     * which switches the pay button to the Paystack path. The bundle argument is not read.
     */
    private void initPaymentToken(final Bundle bundle, final int idPaymentSys) {
        new PaymentsToken(new PaymentsToken.OnPaymentTokenListener() {
            @Override
            public void onSuccess(String token) {
                switch (idPaymentSys) {
                    case 1:
                        mToken = token;
                        presenter.doInitBraintreeFragment(PaymentActivity.this, token);
                        hideProgressDialog();
                        break;
                    case 3:
                        break;
                    case 4:
                        mPaystackHelper = new PaystackHelper(PaymentActivity.this, token);
                        hideProgressDialog();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError(ServerFails fail) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }


    /**
     * The check callbacks arrive in this order: onCheck blocks the UI, then onSuccess pays the
     * order, onCardEmpty opens the card screen, or onError unblocks the UI.
     */
    private void initPayHebrew() {
        new RivhitCardAvailable(new RivhitCardAvailable.OnCardAvailableListener() {

            @Override
            public void onCheck() {
                showProgressDialog();
                findViewById(R.id.btnAction).setEnabled(false);
            }

            @Override
            public void onSuccess() {
                // On success the checker stops and the rating or map screen opens. On error the
                // dialog is dismissed and the button re-enabled.
                new PayOrder(mOrder.getIdOrder(), null, new PayOrder.OnPayListener() {
                    @Override
                    public void onSuccess(boolean isCash) {
                        hideProgressDialog();
                        paySuccessNotice();
                        showEvaluateDriver(mOrder.getIdOrder());
                    }

                    @Override
                    public void onError(ServerFails fail) {
                        fail.getWhichOne(getBaseContext());
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        findViewById(R.id.btnAction).setEnabled(true);
                    }

                    @Override
                    public void onWeb(String form) {

                    }
                });
            }

            @Override
            public void onCardEmpty(RivhitCustomParameter req) {
                // With no stored card, ViewPayCard receives the Rivhit request under
                // "THIS_IS_OUR_RIVHIT_REQ", and its result returns under RIVHIT_CODE_OK.
                hideProgressDialog();
                Intent intent = new Intent(PaymentActivity.this, ViewPayCard.class)
                        .putExtra("THIS_IS_OUR_RIVHIT_REQ", req);
                startActivityForResult(intent, ViewPayCard.RIVHIT_CODE_OK);
            }

            @Override
            public void onError(ServerFails fail) {
                hideProgressDialog();
                findViewById(R.id.btnAction).setEnabled(true);
                fail.getWhichOne(getBaseContext());
            }
        });
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_payment;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void onMenuItemClick(View view, int position, MenuItem menuItem) {
        // "Set default" applies immediately. Delete first asks for confirmation and reads the card
        // from the adapter only when OK is pressed.
        switch (menuItem.getItemId()) {
            case R.id.menu_default:
                setCardManage(mAdapter.getItem(position), QueryCardMenage.Action.DEFAULT, mAdapter);
                break;
            case R.id.menu_delete:
                new AlertDialog
                        .Builder(PaymentActivity.this)
                        .setMessage(R.string.payment_card_will_be_deleted)
                        .setTitle(R.string.remove_card)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setCardManage(mAdapter.getItem(position), QueryCardMenage.Action.DELETE, mAdapter);
                            }
                        })
                        .create()
                        .show();
                break;
        }
    }

    @Override
    public Activity getActivity() {
        // Lets the presenter and the reply callbacks start activities from this screen.
        return this;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * One query handles both DEFAULT and DELETE. On success a new default card's number is stored
     * as the default, and the list is reloaded.
     */
    private void setCardManage(final Cards cards, QueryCardMenage.Action action, final RecyclerCardsListAdapter adapter) {
        new QueryCardMenage(new Options(TaxiService.getInstance(), Customer.getInstance()), cards.getId(), action, new QueryCardMenage.OnWfpSetDefaultListener() {
            @Override
            public void onSuccess() {
                if (action == QueryCardMenage.Action.DEFAULT)
                    TaxiService.getInstance().setCard_default(cards.getCardNumber());
                getRequestCards(adapter);
            }

            @Override
            public void onError(final Exception ex) {
                // On error the list is not reloaded, so it keeps showing the state from before the
                // change.
                Toasty.error(getApplicationContext(), ex.getMessage()).show();

            }
        });
    }
}
