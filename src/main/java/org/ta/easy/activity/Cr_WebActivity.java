package org.ta.easy.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.ta.easy.R;
import org.ta.easy.view.CustomWebView;

/**
 * Opens a payment or card-binding page with the method, body and headers that the server gave.
 * The page ends the screen through TaxiAdminWFP.closeActivity(), which counts as success; back
 * counts as failure. The caller waits for request code 314.
 */
public class Cr_WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        String method = getIntent().getStringExtra("method");
        String body = getIntent().getStringExtra("body");
        String headers = getIntent().getStringExtra("headers");

        CustomWebView webView = findViewById(R.id.wfp);
        // The interface is added before any page loads, so the page's scripts can reach
        // TaxiAdminWFP from the start.
        webView.addJavascriptInterface(new WebInterface(this), "TaxiAdminWFP");

        // Without a url the page stays blank and only back ends the screen, which counts as
        // failure.
        if (url == null)
            return;
        // A POST carries the body; a GET carries the headers, which arrive as a JSON object text.
        if ("POST".equalsIgnoreCase(method))
            webView.postUrl(url, (body == null ? " " : body).getBytes());
        else {
            Map<String, String> map = null;
            // Headers that are not JSON object text are dropped, and the GET goes out with no
            // extra headers.
            if (headers != null && headers.startsWith("{"))
                map = new Gson().fromJson(headers, new TypeToken<HashMap<String, String>>() {}.getType());
            webView.loadUrl(url, map == null ? new HashMap<String, String>() : map);
        }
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
            // Called from the page's script on the WebView's own thread, not the main one.
            setResult(RESULT_OK);
            finish();
        }
    }
}
