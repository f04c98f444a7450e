package org.ta.easy.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiServiceInfo;

/**
 * Dialogs a screen shows about the taxi service: the phone numbers to call, the privacy policy to
 * accept and the welcome message.
 */
public class CustomViewHelper {

    private final Activity mActivity;

    public CustomViewHelper(Activity activity) {
        mActivity = activity;
    }

    public void getCallTo(String[] phones) {
        // The same dialog without a driver row.
        getCallTo(phones, "");
    }

    /**
     * Offers the driver's phone, when there is one ("" when the service hides it), above the
     * service's phones, and calls the chosen number. The caller has the call permission already.
     */
    public void getCallTo(String[] phones, String driverPhone) {
        final List<String> numbers = new ArrayList<>();
        // numbers and titles grow together, so the index the dialog reports picks the number of
        // the tapped row.
        List<String> titles = new ArrayList<>();
        if (driverPhone != null && !driverPhone.trim().isEmpty()) {
            numbers.add(driverPhone);
            titles.add(mActivity.getString(R.string.call_driver_phone, driverPhone));
        }
        // phones must not be null. An empty array with no driver phone shows a dialog with no
        // numbers and only Cancel.
        for (String phone : phones) {
            numbers.add(phone);
            titles.add(phone);
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.call_operator)
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_CALL dials at once, with no confirmation in the dialer. Without
                        // the call permission startActivity throws SecurityException.
                        mActivity.startActivity(new Intent(Intent.ACTION_CALL,
                                Uri.fromParts("tel", numbers.get(which), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The policy text must be accepted to go on; the answer is kept as "privacy_policy_agree" in
     * the preferences the editor belongs to.
     */
    public void showOurPrivacy(Activity activity, String policy, final SharedPreferences.Editor editor) {
        TextView text = new TextView(activity);
        // 16 dp in pixels, for example 32 px at density 2.0.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        text.setText(policy);
        // The dialog cannot be cancelled and has no other button, so accepting is the only way to
        // close it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_policy_title)
                .setView(text)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_policy_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply writes to disk in the background. The value in memory changes at
                        // once.
                        editor.putBoolean("privacy_policy_agree", true).apply();
                    }
                })
                .show();
    }

    public void showWelcomeMessage(TaxiServiceInfo info) {
        new AlertDialog.Builder(mActivity)
                .setTitle(info.getName())
                .setMessage(info.getWelcome())
                .setPositiveButton(R.string.do_continue, null)
                .show();
    }
}
