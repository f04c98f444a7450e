/*
 * Shows a web page for adding a card. It posts the form body from the extras to the URL from the
 * extras, and lets page script close the screen with a success result through a JavaScript bridge.
 * Back press returns a failure string instead, and both paths use RESULT_OK. The caller must
 * therefore read BUNDLE_RESULT to tell them apart. If either extra is missing or empty, no page is
 * loaded.
 */
package org.ta.easy.activity.menu;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.view.CustomWebView;

public class WebPayCard extends BaseActivity {

    public static final String WAY_FOR_PAY_URL = "WFP_URL";

    public static final String WAY_FOR_PAY_POST = "WFP_POST";

    public static final String BUNDLE_RESULT = "WFPayCardActivityResult";

    public static final String WAY_FOR_PAY_SUCCESS = "WebPaySuccess";

    public static final String WAY_FOR_PAY_FAILED = "WebPayFailed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        CustomWebView customWebView;
        String wfpUrl = null;
        String wfpPost = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            wfpUrl = bundle.getString(WAY_FOR_PAY_URL);
            wfpPost = bundle.getString(WAY_FOR_PAY_POST);
        }
        // Both the URL and the POST body must be non-empty before the page is requested.
        if (wfpUrl != null && !wfpUrl.isEmpty() && wfpPost != null && !wfpPost.isEmpty()) {
            customWebView = findViewById(R.id.wfp);
            customWebView.addJavascriptInterface(new WebInterface(this), "TaxiAdminWFP");
            // The body is sent as the string's bytes in the platform default charset.
            customWebView.postUrl(wfpUrl, wfpPost.getBytes());
        }
    }

    private void closeActivity() {
        setResult(RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, WAY_FOR_PAY_SUCCESS));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, WAY_FOR_PAY_FAILED));
        super.onBackPressed();
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_wfp_add_card;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    class WebInterface extends ContextWrapper {
        WebInterface(Context base) {
            super(base);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void closeActivity() {
            WebPayCard.this.closeActivity();
        }
    }
}
