package org.ta.easy.queries.payment.wayforpay;

import android.app.Activity;
import android.content.Intent;

import es.dmoral.toasty.Toasty;

import org.ta.easy.activity.menu.WebPayCard;
import org.ta.easy.queries.api.utils.Options;

/**
 * Starts card binding: requests the form through WfpQuery and opens it in WebPayCard, whose
 * result comes back to the activity under request code 7771. From API 56 WfpQuery opens
 * Cr_WebActivity itself and calls back here only with an error.
 */
public class WfpSdkWrapper {

    /**
     * The starting activity has to look for this code in onActivityResult to get WebPayCard's
     * result.
     */
    public static final int REQUEST_CODE = 7771;

    public WfpSdkWrapper(final Activity activity, Options options) {
        new WfpQuery(options, new WfpQuery.OnWfpTaskListener() {
            @Override
            public void onSuccess(String url, String param) {
                Intent intent = new Intent(activity, WebPayCard.class);
                intent.putExtra(WebPayCard.WAY_FOR_PAY_URL, url);
                intent.putExtra(WebPayCard.WAY_FOR_PAY_POST, param);
                // Started for a result, so the activity has to still be alive when the form comes
                // back.
                activity.startActivityForResult(intent, REQUEST_CODE);
            }

            @Override
            public void onError(Exception e) {
                // A failure is only shown to the user as a toast; nothing is reported back to the
                // caller.
                Toasty.error(activity, e.getMessage()).show();
            }
        }, activity);
    }
}
