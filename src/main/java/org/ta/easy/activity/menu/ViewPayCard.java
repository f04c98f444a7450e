/*
 * Collects card details in a card form and sends them to whichever payment gateway the launching
 * intent configured: a Rivhit card-token request, a Paystack charge, or both. Gateway parameters
 * arrive as parcelable extras, and the Paystack SDK is set up only when its parameters are
 * present. A valid submit gives each configured gateway its own progress dialog. Each gateway's
 * callbacks end in doOnFinish, which dismisses that dialog and returns a boolean under
 * BUNDLE_RESULT. Back press also returns RESULT_OK, but with false, so callers must read the
 * boolean rather than the result code.
 */
package org.ta.easy.activity.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.exceptions.ExpiredAccessCodeException;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

import com.ta.card.view.CardForm;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.paystack.PaystackCustomParameter;
import org.ta.easy.queries.payment.rivhit.RivhitCardCreate;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;
import org.ta.easy.utils.KeyboardUtils;

public class ViewPayCard extends BaseActivity {

    /**
     * Starts as an empty parameter object, so a missing extra means no Rivhit flow; getParcelable
     * can still replace it with null, which is why the submit handler checks for null as well as
     * empty.
     */
    private RivhitCustomParameter mRivhit = new RivhitCustomParameter();

    private PaystackCustomParameter mPaystack = new PaystackCustomParameter();

    public static final String BUNDLE_RIVHITPAY = "THIS_IS_OUR_RIVHIT_REQ";

    public static final String BUNDLE_PAYSTACKPAY = "THIS_IS_OUR_PAYSTACK_REQ";

    /**
     * Key of the boolean extra given to the caller: true only after a gateway callback reports
     * success.
     */
    public static final String BUNDLE_RESULT = "PayCardActivityResult";

    public static final int RIVHIT_CODE_OK = 777;

    public static final int PAYSTACK_CODE_OK = 888;

    private CardForm mCardForm;

    @Override
    public int setResourceLayout() {
        return R.layout.paycard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey(BUNDLE_RIVHITPAY)) {
                mRivhit = bundle.getParcelable(BUNDLE_RIVHITPAY);
            }
            if (bundle.containsKey(BUNDLE_PAYSTACKPAY)) {
                mPaystack = bundle.getParcelable(BUNDLE_PAYSTACKPAY);
                // The SDK is keyed and initialized only for a usable Paystack configuration, so a
                // Rivhit-only launch never touches it.
                if (mPaystack != null && !mPaystack.isEmpty()) {
                    PaystackSdk.setPublicKey(mPaystack.getToken());
                    PaystackSdk.initialize(getApplicationContext());
                }
            }
        }

        mCardForm = findViewById(R.id.card_form);
        mCardForm.cardRequired(true)
                .maskCardNumber(true)
                .maskCvv(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .cardholderName(0)
                .setup(ViewPayCard.this);
        // No keyboard submit action is registered, so a payment starts only from the btnAction
        // click below.
        mCardForm.setOnCardFormSubmitListener(null);

        set_buttons(findViewById(R.id.btnAction), TaxiService.getInstance().getBrandColor());

        findViewById(R.id.btnAction).setOnClickListener(v -> {
            KeyboardUtils.hideKeyboard(ViewPayCard.this);
            // isValid only checks the fields; validate() is called on failure so the form marks
            // the bad fields for the user.
            if (!mCardForm.isValid()) {
                mCardForm.validate();
                Toasty.error(v.getContext(), R.string.invalid_card, Toast.LENGTH_SHORT).show();
            } else {
                // The two gateway checks are independent and each builds its own dialog, because
                // each flow dismisses the dialog it was handed.
                if (mRivhit != null && !mRivhit.isEmpty()) {
                    ProgressDialog progressDialog = new ProgressDialog(v.getContext(), R.style.DialogStyle);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getString(R.string.verification_card));
                    setHebrewRivhitCard(mRivhit, mCardForm, progressDialog);
                }

                if (mPaystack != null && !mPaystack.isEmpty()) {
                    ProgressDialog progressDialog = new ProgressDialog(v.getContext(), R.style.DialogStyle);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getString(R.string.verification_card));
                    setPaystackCharge(mPaystack, mCardForm, progressDialog);
                }
            }
        });
    }

    /**
     * Every completed gateway flow ends here: dismiss the dialog, return RESULT_OK with the
     * outcome flag, and close the screen.
     */
    private void doOnFinish(ProgressDialog progressDialog, boolean isSuccess) {
        progressDialog.dismiss();
        setResult(RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, isSuccess));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving by back is reported as a failed card entry, using the same result code as a
        // finished attempt.
        setResult(RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, false));
        super.onBackPressed();
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    private void setHebrewRivhitCard(RivhitCustomParameter rivhit, CardForm cardForm, ProgressDialog progressDialog) {
        JSONObject json = new JSONObject();
        try {
            // The expiry is year-short followed by month as the form returns them, e.g. "27" and
            // "03" give "2703"; the currency, amount and create-token values are fixed here.
            json.put("CardNum", cardForm.getCardNumber())
                    .put("Cvv2", cardForm.getCvv())
                    .put("ExpDate_YYMM", String.format("%s%s", cardForm.getExpirationYearShort(), cardForm.getExpirationMonth()))
                    .put("CreditboxToken", rivhit.getToken())
                    .put("CreateToken", true)
                    .put("Currency", 1)
                    .put("Amount", 1);
        } catch (JSONException e) {
            // If a put fails, the request below is still sent with only the fields added before
            // the failure.
            e.printStackTrace();
        }

        // The dialog appears only when the request reports onBegin; success and error both close
        // the screen through doOnFinish.
        new RivhitCardCreate(rivhit, json, new RivhitCardCreate.OnCardCreateListener() {
            @Override
            public void onBegin() {
                progressDialog.show();
            }

            @Override
            public void onSuccess() {
                ViewPayCard.this.doOnFinish(progressDialog, true);
            }

            @Override
            public void onError(ServerFails faild) {
                faild.getWhichOne(getBaseContext());
                ViewPayCard.this.doOnFinish(progressDialog, false);
            }
        });
    }

    private void setPaystackCharge(PaystackCustomParameter paystack, CardForm cardForm, ProgressDialog progressDialog) {
        Charge charge = new Charge();

        // The dialog is shown before the card is built, and every later path dismisses it, either
        // through doOnFinish or directly in chargeCard.
        progressDialog.show();
        charge.setCard(loadCardFromForm(cardForm));

        if (!paystack.isEmpty()) {
            // The charge carries the access code from the parameters; no amount or email is set on
            // it here.
            charge.setAccessCode(paystack.getAccessCode());

            chargeCard(this, charge, progressDialog);
        } else {
            ViewPayCard.this.doOnFinish(progressDialog, false);
        }
    }

    /**
     * Only an expired access code closes the screen; other errors show a toast and close the
     * dialog, so the rider can correct the card and try again, or go back.
     */
    private void chargeCard(Activity activity, Charge charge, ProgressDialog progressDialog) {
        PaystackSdk.chargeCard(activity, charge, new Paystack.TransactionCallback() {
            @Override
            public void onSuccess(Transaction transaction) {
                ViewPayCard.this.doOnFinish(progressDialog, true);
            }

            @Override
            public void beforeValidate(Transaction transaction) {

            }

            @Override
            public void onError(Throwable error, Transaction transaction) {
                if (error instanceof ExpiredAccessCodeException) {
                    ViewPayCard.this.doOnFinish(progressDialog, false);
                } else {
                    progressDialog.dismiss();
                }
                // A failure can arrive before the transaction has a reference, so the toast
                // includes the reference only when one exists.
                if (transaction.getReference() != null) {
                    Toast.makeText(activity, transaction.getReference() + " concluded with error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private Card loadCardFromForm(CardForm cardForm) {
        // The builder gets placeholder expiry and CVC values; the real CVC and expiry are set on
        // the next lines.
        Card card = new Card.Builder(cardForm.getCardNumber(), 0, 0, "").build();
        card.setCvc(cardForm.getCvv());
        card.setExpiryMonth(getExpiration(cardForm.getExpirationMonth()));
        card.setExpiryYear(getExpiration(cardForm.getExpirationYear()));
        return card;
    }

    /**
     * Turns a form field into an int, returning 0 when parsing fails, including null or blank
     * input, e.g. "07" gives 7 and "" gives 0.
     */
    private int getExpiration(String val) {
        int result = 0;
        try {
            result = Integer.parseInt(val);
        } catch (Exception e) {
        }
        return result;
    }

}
