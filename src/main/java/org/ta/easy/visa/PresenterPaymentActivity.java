package org.ta.easy.visa;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CheckStatusOrder;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.PayOrder;
import org.ta.easy.queries.payment.wayforpay.CardAvailable;
import org.ta.easy.utils.ManageTimer;

/**
 * Presenter of the payment screen of an unpaid order. It fills the ride summary, polls the
 * order's status every 3 seconds until the server reports it complete (paid), and, for the
 * WayForPay payment systems, pays with the customer's default card when one is on file.
 * @see iPayment.Presenter
 */
public class PresenterPaymentActivity extends ContextWrapper implements iPayment.Presenter {

    private final iPayment.ActivityView mView;
    private final PaymentChecker mChecker;
    private Order mOrder;

    public PresenterPaymentActivity(iPayment.ActivityView view) {
        super(view.getActivity());
        mView = view;
        mChecker = new PaymentChecker(new Handler(Looper.getMainLooper()));
    }

    /**
     * The date is split into its day and its time of day (without seconds); times are in minutes,
     * the distance in the company's unit.
     */
    @Override
    public void doUpdateParams(Order order) {
        // A null order is ignored, and the previous summary stays.
        if (order == null)
            return;
        mOrder = order;

        // A date "D T" with T as "hh:mm:ss" gives D and "hh:mm". Without a space, the time is left
        // empty.
        String[] dateTime = order.getDate().split(" ");
        // Math.min guards against a time part shorter than five characters.
        String time = dateTime.length > 1 ? dateTime[1].substring(0, Math.min(5, dateTime[1].length())) : "";
        mView.fillDateTime(dateTime[0], time);
        mView.addressList(order.getRoad());
        // Only the number of minutes is set in bold inside each sentence.
        mView.time(
                Html.fromHtml(getString(R.string.payment_ride_time, "<b>" + getString(R.string.min, String.valueOf(order.getRideTime())) + "</b>")),
                Html.fromHtml(getString(R.string.payment_wait_time, "<b>" + getString(R.string.min, String.valueOf(order.getWaitTime())) + "</b>")));
        mView.lengthArrival(Html.fromHtml(getString(R.string.payment_length, "<b>" + order.getDistance() + "</b>",
                TaxiService.getInstance().getMeasure(this))));
        mView.totalPrice(Html.fromHtml(getString(R.string.payment_total,
                "<b>" + getString(R.string.price_min, order.getCost(), TaxiService.getInstance().getCurrency()) + "</b>")));
    }

    /**
     * Runs on every start of the screen: the status polling starts (again), and the WayForPay
     * systems (3, and 6, its variant without a form body) look for a default card. Other systems
     * only have the progress dialog hidden here.
     */
    @Override
    public void doStart(Order order) {
        // A null order starts neither polling nor payment.
        if (order == null) {
            mView.hideProgressDialog();
            return;
        }
        mOrder = order;
        // Polling starts before the payment try, so either one may report success first. Both
        // paths check isActive before moving on.
        mChecker.onStart();

        // The payment system is read from the settings on every start.
        switch (TaxiService.getInstance().getSettings().getIdPaymentSys()) {
            case 3:
            case 6:
                payByDefaultCard();
                break;
            default:
                mView.hideProgressDialog();
                break;
        }
    }

    @Override
    public void doStopChecker() {
        mChecker.onStop();
    }

    /**
     * No Braintree drop-in is bundled, so the token is not used.
     */
    @Override
    public void doInitBraintreeFragment(Activity activity, String token) {
    }

    /**
     * With a default card the order is paid with it at once; without one the customer is told
     * that a card is needed (the screen's add-card button binds one, and the next start pays).
     */
    private void payByDefaultCard() {
        new CardAvailable(new CardAvailable.OnCardAvailableListener() {
            @Override
            public void onCheck() {
                mView.showProgressDialog();
            }

            @Override
            public void onSuccess() {
                new PayOrder(mOrder.getIdOrder(), null, new PayOrder.OnPayListener() {
                    @Override
                    public void onSuccess(boolean is_evaluated) {
                        mView.hideProgressDialog();
                        // The checker may have seen the payment first and moved on already.
                        if (mChecker.isActive()) {
                            mView.paySuccessNotice();
                            mView.showEvaluateDriver(mOrder.getIdOrder());
                        }
                    }

                    @Override
                    public void onWeb(String url) {
                    }

                    @Override
                    public void onError(ServerFails type) {
                        mView.hideProgressDialog();
                        type.getWhichOne(getBaseContext());
                    }
                });
            }

            @Override
            public void onCardEmpty() {
                mView.hideProgressDialog();
                // A missing default card is reported as CARD_NOT_FOUND.
                ServerFails.CARD_NOT_FOUND.getWhichOne(getBaseContext());
            }

            @Override
            public void onError(ServerFails err) {
                mView.hideProgressDialog();
                err.getWhichOne(getBaseContext());
            }
        });
    }

    /**
     * Polls the order's status; a complete order is paid, so the screen moves on to the rating.
     */
    private class PaymentChecker extends ManageTimer {

        /**
         * The polling interval is 3 seconds, in milliseconds.
         */
        private static final long DELAY = 3 * 1000;

        PaymentChecker(Handler handler) {
            super(handler, DELAY);
        }

        @Override
        public void doThis(Handler handler) {
            // mOrder is set in doStart before the checker starts, so it holds the order being
            // paid.
            new CheckStatusOrder(mOrder, new CheckStatusOrder.OnStatusOrderListener() {
                @Override
                public void onSuccess(Order order) {
                }

                @Override
                public void onRoute(List<LatLng> route) {
                }

                @Override
                public void onStatusChange(OrderStatus status, boolean evaluate) {
                    // A reply that arrives after the checker stopped is dropped, so the screen
                    // moves on only once.
                    if (isActive() && status == OrderStatus.ORDER_COMPLETE) {
                        mView.paySuccessNotice();
                        mView.showEvaluateDriver(mOrder.getIdOrder());
                    }
                }
            });
        }

        /**
         * The screen has no stop call of its own when it is left unpaid, so polling ends once it
         * is finishing or gone.
         */
        @Override
        public boolean checkThis() {
            return !mView.getActivity().isFinishing() && !mView.getActivity().isDestroyed();
        }
    }
}
