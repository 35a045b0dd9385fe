package com.drataro.opensdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * The hidden WebView that runs the SDK's page; it is never added to a layout.
 */
public class TPWebView extends WebView {
    @SuppressLint("SetJavaScriptEnabled")
    public TPWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setVisibility(View.GONE);
    }
}
