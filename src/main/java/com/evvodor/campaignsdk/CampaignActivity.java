/*
 * Opens a full-screen WebView with JavaScript on and loads the URL from the launching intent's
 * "cu" extra. The plain WebViewClient makes the WebView follow links itself instead of passing
 * them to a browser.
 */
package com.evvodor.campaignsdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the campaign page whose URL CampaignAgent passes as "cu".
 */
public class CampaignActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("cu"));
    }
}
