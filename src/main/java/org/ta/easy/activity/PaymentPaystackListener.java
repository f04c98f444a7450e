/*
 * Passes Paystack payment events back to the activity. Completion and progress disable the pay
 * button, and a failure shows the payment error toast and hides the progress dialog, which
 * re-enables the button.
 */
package org.ta.easy.activity;

import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.queries.payment.paystack.PaystackHelper;

class PaymentPaystackListener implements PaystackHelper.OnPaystackListener {
   final PaymentActivity activity;

   PaymentPaystackListener(final PaymentActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onComplete() {
      activity.findViewById(R.id.btnAction).setEnabled(false);
   }

   @Override
   public void onProgress() {
      activity.findViewById(R.id.btnAction).setEnabled(false);
   }

   @Override
   public void onPaymentFailed() {
      Toasty.error(
              activity.getBaseContext(),
              R.string.payment_false,
              Toast.LENGTH_SHORT
          )
          .show();
      activity.hideProgressDialog();
   }
}
