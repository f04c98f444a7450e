package org.ta.easy.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view for the payment pages: JavaScript is on, so a page can call the interface that the
 * screen adds, and links open inside the view.
 */
public class CustomWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links in this view. With no client set, a link would open in
        // the browser app.
        setWebViewClient(new WebViewClient());
    }
}
