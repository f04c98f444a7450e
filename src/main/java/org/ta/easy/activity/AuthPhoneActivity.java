package org.ta.easy.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.UserTable;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Signs the rider in to the company passed in "NUMBER_PARAMS" in two steps: the phone number, for
 * which the service sends a code, then that code. The rider is then stored for the company and
 * authorized, which goes on to the map. "ERROR_PHONE", when given, is the server's reason why the
 * last sign-in was refused.
 */
public class AuthPhoneActivity extends BaseAuthorizationActivity {

    private TaxiService mService;
    private TextView mMessage;
    private EditText mPhoneField;
    private EditText mCodeField;
    private Button mAction;
    private ProgressDialog mProgressDialog;
    // The phone the code was sent to; null while the phone is being entered.
    private String mPhone = null;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_auth_phone;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.auth_title);

        mService = getIntent().getParcelableExtra("NUMBER_PARAMS");
        if (mService == null)
            mService = TaxiService.getInstance();

        mMessage = findViewById(R.id.auth_message);
        mPhoneField = findViewById(R.id.auth_phone);
        mCodeField = findViewById(R.id.auth_code);
        mAction = findViewById(R.id.auth_action);

        // The company's phone format (for example "+380#########") shows the rider what to type.
        String format = mService.getPhoneFormat();
        if (format != null && !format.isEmpty())
            mPhoneField.setHint(format);
        else
            mPhoneField.setHint(R.string.auth_phone_hint);

        String error = getIntent().getStringExtra("ERROR_PHONE");
        if (error != null && !error.isEmpty())
            showMessage(error);

        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPhone == null)
                    sendPhone();
                else
                    sendCode();
            }
        });
    }

    /**
     * From the code step, back returns to the phone step.
     */
    @Override
    public void onBackPressed() {
        if (mPhone != null) {
            mPhone = null;
            mCodeField.setText("");
            mCodeField.setVisibility(View.GONE);
            mPhoneField.setEnabled(true);
            mMessage.setVisibility(View.GONE);
            mAction.setText(R.string.auth_get_code);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mProgressDialog.dismiss();
    }

    private void sendPhone() {
        final String phone = mPhoneField.getText().toString().trim();
        if (phone.isEmpty()) {
            showMessage(getString(R.string.auth_phone_empty));
            return;
        }

        showProgress(R.string.auth_sending_code);
        new SmsCode(mService, phone, new SmsCode.OnCodeListener() {
            @Override
            public void onSuccess() {
                mProgressDialog.dismiss();
                mPhone = phone;
                mPhoneField.setEnabled(false);
                mCodeField.setVisibility(View.VISIBLE);
                mCodeField.requestFocus();
                mAction.setText(R.string.auth_sign_in);
                showMessage(getString(R.string.auth_code_sent, phone));
            }

            @Override
            public void onError(ServerFails fail) {
                mProgressDialog.dismiss();
                fail.getWhichOne(AuthPhoneActivity.this);
            }
        });
    }

    /**
     * Stores the rider with the typed code for the company, so that Authorization() signs this
     * rider in; a code the service rejects comes back through baseRegistrationLoad.
     */
    private void sendCode() {
        String code = mCodeField.getText().toString().trim();
        if (code.isEmpty()) {
            showMessage(getString(R.string.auth_code_empty));
            return;
        }

        BaseHelper helper = new BaseHelper(getApplicationContext());
        ContentValues values = new ContentValues();
        values.put(UserTable.Columns.ID, mService.getId());
        values.put(UserTable.Columns.PHONE, mPhone);
        values.put(UserTable.Columns.CODE, code);
        helper.addUser(values);
        Customer.getInstance().changeClient(helper.getCustomer(mService.getId()));

        showProgress(R.string.auth_signing_in);
        Authorization();
    }

    @Override
    public void baseRegistrationLoad() {
        showMessage(mErrorMessage != null ? mErrorMessage : getString(R.string.auth_not_authorized));
    }

    @Override
    public void baseAuthorized() {
    }

    @Override
    protected void baseAuthorizationComplete() {
        mProgressDialog.dismiss();
    }

    private void showMessage(String message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }

    private void showProgress(int message) {
        mProgressDialog.setMessage(getString(message));
        mProgressDialog.show();
    }

    /**
     * Asks the service to send a sign-in code to the phone (get_code). Sent when built; the code
     * itself reaches the rider outside the app.
     */
    public static class SmsCode extends OkAsyncQuery {

        public interface OnCodeListener {
            void onSuccess();

            void onError(ServerFails fail);
        }

        private final OnCodeListener mListener;

        private boolean mTimeOut = false;

        public SmsCode(TaxiService service, String phone, OnCodeListener listener) {
            mListener = listener;

            Uri.Builder builder = service.getServiceUri()
                    .appendQueryParameter("command", "get_code")
                    .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                    .appendQueryParameter("phone", phone);

            getQuery(builder.build());
        }

        @Override
        protected void onParse(ResponseBody response, String raw_response, String ext, int code) {
            if (mTimeOut || raw_response == null) {
                if (mListener != null)
                    mListener.onError(ServerFails.HTTP_TIMEOUT);
                return;
            }

            try {
                JSONObject e = new JSONObject(raw_response).getJSONObject("get_code");

                // A refused request (no phone, unknown company) is reported as a plain server error.
                if (mListener != null) {
                    if (e.optInt("status", 0) == 1)
                        mListener.onSuccess();
                    else
                        mListener.onError(ServerFails.SERVER_ERROR);
                }
            } catch (JSONException e) {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }
        }

        @Override
        public void onError(IOException exception, int code) {
            mTimeOut = true;
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }
}
