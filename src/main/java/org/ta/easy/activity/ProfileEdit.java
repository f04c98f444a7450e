/*
 * Shows only the profile inputs that the passed requirements mark as required, filling them from
 * the customer passed in the intent. On save it checks that each shown input is non-empty and
 * sends the values with SetProfile. On success it writes a local user row, switches the current
 * client to that row and goes on with Authorization(). The progress dialog appears before the
 * request and is dismissed on pause, on a request error and when authorization completes.
 */
package org.ta.easy.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.UserTable;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Asks for the profile fields the company requires ("USER_PROFILE_FIELDS"), filled in with what
 * the rider already has ("USER_PROFILE_DATA"), sends them to the service, stores them with the
 * rider and goes on with the authorization.
 */
public class ProfileEdit extends BaseAuthorizationActivity {

    /**
     * Says which user table columns are required. onCreate and saveProfile both call it, so the
     * intent must carry USER_PROFILE_FIELDS or those calls hit a null reference.
     */
    private Requirements mFields;
    /**
     * The rider's data from the intent. It prefills the shown inputs and supplies the stored
     * values for columns that were not required.
     */
    private Customer mCustomer;
    // The form's fields by user table column, in the order they are shown.
    private final Map<String, EditText> mViews = new LinkedHashMap<>();
    /**
     * Built once in onCreate, so onPause and the callbacks can always dismiss it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_profile_edit;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.profile_title);

        mFields = getIntent().getParcelableExtra("USER_PROFILE_FIELDS");
        mCustomer = getIntent().getParcelableExtra("USER_PROFILE_DATA");

        mViews.put(UserTable.Columns.FNAME, findViewById(R.id.profile_fname));
        mViews.put(UserTable.Columns.LNAME, findViewById(R.id.profile_lname));
        mViews.put(UserTable.Columns.MNAME, findViewById(R.id.profile_mname));
        mViews.put(UserTable.Columns.EMAIL, findViewById(R.id.profile_email));
        // Inputs that are not required keep the layout's own visibility and text, and saveProfile
        // never reads them.
        for (Map.Entry<String, EditText> field : mViews.entrySet()) {
            if (mFields.isRequired(field.getKey())) {
                field.getValue().setVisibility(View.VISIBLE);
                field.getValue().setText(getValue(mCustomer, field.getKey()));
            }
        }

        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.profile_saving));

        findViewById(R.id.profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mProgressDialog.dismiss();
    }

    /**
     * Every required field must be filled; the rest keep the rider's current values.
     */
    private void saveProfile() {
        // Holds the trimmed values in display order, and that order is also the order of the query
        // parameters.
        final Map<String, String> profile = new LinkedHashMap<>();
        for (Map.Entry<String, EditText> field : mViews.entrySet()) {
            if (mFields.isRequired(field.getKey())) {
                String value = field.getValue().getText().toString().trim();
                // The first blank required input stops the save before the dialog shows, so
                // nothing is sent. For example, an FNAME of "  " trims to "" and only the toast
                // appears.
                if (value.isEmpty()) {
                    Toast.makeText(this, R.string.profile_field_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                profile.put(field.getKey(), value);
            }
        }

        mProgressDialog.show();
        // The current client's phone and code authenticate the request, not those of the passed
        // customer.
        new SetProfile(TaxiService.getInstance(), Customer.getInstance(), profile, new SetProfile.OnProfileListener() {
            @Override
            public void onSuccess() {
                int id = TaxiService.getInstance().getId();
                ContentValues values = new ContentValues();
                values.put(UserTable.Columns.ID, id);
                values.put(UserTable.Columns.PHONE, Customer.getInstance().getPhone());
                values.put(UserTable.Columns.CODE, Customer.getInstance().getCode());
                // All four profile columns get a value. For example, if only FNAME and EMAIL are
                // required, LNAME and MNAME are taken from mCustomer.
                for (String column : mViews.keySet()) {
                    values.put(column, profile.containsKey(column) ? profile.get(column) : getValue(mCustomer, column));
                }
                BaseHelper helper = new BaseHelper(getApplicationContext());
                helper.addUser(values);
                // Reads the row back by service id, so the current client matches what was stored.
                Customer.getInstance().changeClient(helper.getCustomer(id));

                // The dialog stays up here and is dismissed in baseAuthorizationComplete.
                Authorization();
            }

            @Override
            public void onError(ServerFails fail) {
                mProgressDialog.dismiss();
                fail.getWhichOne(ProfileEdit.this);
            }
        });
    }

    /**
     * Maps a column to the customer's getter. Every column other than the three name columns,
     * EMAIL included, yields the email.
     */
    private static String getValue(Customer customer, String column) {
        switch (column) {
            case UserTable.Columns.FNAME:
                return customer.getFname();
            case UserTable.Columns.LNAME:
                return customer.getLname();
            case UserTable.Columns.MNAME:
                return customer.getMname();
            default:
                return customer.getEmail();
        }
    }

    /**
     * The service no longer accepts the rider's phone and code: back to the phone sign-in, with
     * the server's reason when it sent one.
     */
    @Override
    public void baseRegistrationLoad() {
        // Passes the service back so the phone screen can rebuild its request, and adds the error
        // text only when one was recorded.
        Intent intent = new Intent(this, AuthPhoneActivity.class);
        intent.putExtra("NUMBER_PARAMS", TaxiService.getInstance());
        if (mErrorMessage != null)
            intent.putExtra("ERROR_PHONE", mErrorMessage);
        // CLEAR_TOP together with finish() drops this screen so the user cannot return to the form
        // with stale credentials.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Left empty, so reaching the authorized state does nothing on this screen.
     */
    @Override
    public void baseAuthorized() {
    }

    @Override
    protected void baseAuthorizationComplete() {
        mProgressDialog.dismiss();
    }

    /**
     * Sends the rider's profile fields (set_profile), keyed by user table column. Sent when built.
     */
    public static class SetProfile extends OkAsyncQuery {

        public interface OnProfileListener {
            void onSuccess();

            void onError(ServerFails fail);
        }

        private final OnProfileListener mListener;

        /**
         * Set by onError. Once it is true, onParse reports HTTP_TIMEOUT instead of reading the
         * body.
         */
        private boolean mTimeOut = false;

        public SetProfile(TaxiService service, Customer client, Map<String, String> profile, OnProfileListener listener) {
            mListener = listener;

            // The fixed parameters identify the company and the rider, and the profile columns
            // follow as extra parameters named after the columns.
            Uri.Builder builder = service.getServiceUri()
                    .appendQueryParameter("command", "set_profile")
                    .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                    .appendQueryParameter("phone", client.getPhone())
                    .appendQueryParameter("code", client.getCode());
            for (Map.Entry<String, String> field : profile.entrySet())
                builder.appendQueryParameter(field.getKey(), field.getValue());

            getQuery(builder.build());
        }

        @Override
        protected void onParse(ResponseBody response, String raw_response, String ext, int code) {
            // A missing body is treated the same as a transport failure, and the listener is
            // optional throughout.
            if (mTimeOut || raw_response == null) {
                if (mListener != null)
                    mListener.onError(ServerFails.HTTP_TIMEOUT);
                return;
            }

            try {
                JSONObject e = new JSONObject(raw_response).getJSONObject("set_profile");

                if (mListener != null) {
                    // A missing status counts as 0, which means failure. A missing error code
                    // gives 0, and that 0 is passed to ServerFails.getWhichOne.
                    if (e.optInt("status", 0) == 1)
                        mListener.onSuccess();
                    else
                        mListener.onError(ServerFails.getWhichOne(e.optInt("error", 0)));
                }
            } catch (JSONException e) {
                // Invalid JSON or a response without a set_profile object is reported as
                // SERVER_ERROR.
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }
        }

        @Override
        public void onError(IOException exception, int code) {
            // The flag is set before the listener is notified, so a later parse cannot report
            // success.
            mTimeOut = true;
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }
}
