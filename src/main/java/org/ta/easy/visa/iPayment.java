package org.ta.easy.visa;

import android.app.Activity;
import android.text.Spanned;

import java.util.List;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

/**
 * Contract between the payment screen of an unpaid order and its presenter.
 */
public interface iPayment {

    interface Presenter {

        /**
         * Fills the ride summary; the order may be null.
         */
        void doUpdateParams(Order order);

        void doStart(Order order);

        void doStopChecker();

        void doInitBraintreeFragment(Activity activity, String token);
    }

    /**
     * Implemented by the payment screen. The presenter shows every value through these calls, with
     * texts handed over already built as Spanned.
     */
    interface ActivityView {

        void fillDateTime(String date, String time);

        /**
         * The first entry is shown as the start, the last as the finish.
         */
        void addressList(List<AddressPush> addresses);

        /**
         * val[0] is the ride time, val[1] the waiting time.
         */
        void time(Spanned... val);

        void lengthArrival(Spanned val);

        void showProgressDialog();

        void hideProgressDialog();

        void totalPrice(Spanned val);

        void paySuccessNotice();

        void showEvaluateDriver(int idOrder);

        Activity getActivity();
    }
}
