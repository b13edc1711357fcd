package com.transsion.palmsdk.ui;

import app.store.JsConfigBridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the account web pages (user centre, user profile) at the "target_url" extra. The page's
 * script reads the cloud config through the "PalmConfig" interface.
 */
public class PalmWebActivity extends Activity {

    public WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsConfigBridge(getApplicationContext()), "PalmConfig");
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("target_url"));
    }
}
