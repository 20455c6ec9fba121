/*
 * Shows a full-screen dialog without a title, whose WebView loads the chosen provider's login
 * start page on the SDK server, with the base parameters as the query, and exposes a JSPassport
 * object to that page. Builder collects an optional ErrorParser and Callback, and setTheme creates
 * the dialog. Every URL the page navigates to goes through the ErrorParser. A non-null error, or a
 * WebView load error, is passed to the Callback with null values and the dialog is dismissed.
 * Nothing in this class calls the Callback with values.
 */
package com.lormebex.sdk.passport;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormebex.sdk.ApiEndpoints;
import com.lormebex.sdk.api.ApiClient;
import com.lormebex.sdk.web.JSPassport;
import com.lormebex.sdk.GumpPreference;

import java.util.Map;

/**
 * The provider sign-in web page in a dialog. Its theme is the login type (5 Facebook, 8 Google,
 * 10 LINE): the page of that type's INIT_LOGIN path signs the user in and calls the JSPassport
 * bridge.
 */
public class PassportDialog extends Dialog {

    public static final String JS_INTERFACE_NAME = "JSPassport";

    private final Activity activity;
    private final Callback callback;

    public interface ErrorParser {
        /**
         * @return the error the url reports, or null for a url that is no error
         */
        Exception parseError(String url);
    }

    public interface Callback {
        void onResult(Bundle values, PassportException error);
    }

    private PassportDialog(Activity activity, int loginType, final ErrorParser errorParser, Callback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        // Must come before setContentView, because requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JSPassport(activity, loginType), JS_INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself. After an error, true stops
                // the load while the dialog closes. Without an ErrorParser, every URL loads.
                return handleError(errorParser == null ? null : errorParser.parseError(url));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older overload fires for failures of the main page, such as no network. The
                // WebView's description and code are kept together with the failing URL.
                handleError(new PassportDialogException(description, errorCode, failingUrl));
            }
        });
        setContentView(webView);
        updateLayout();
        webView.loadUrl(ApiEndpoints.getBaseUrl() + getInitLoginPath(loginType) + "?" + getQuery());
    }

    private static String getInitLoginPath(int loginType) {
        // Any type other than Google or LINE, Facebook web included, gets the Facebook page.
        switch (loginType) {
            case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                return ApiEndpoints.GOOGLE_INIT_LOGIN_PATH;
            case GumpPreference.ACCOUNT_TYPE_LINE:
                return ApiEndpoints.LINE_INIT_LOGIN_PATH;
            default:
                return ApiEndpoints.FACEBOOK_INIT_LOGIN_PATH;
        }
    }

    private static String getQuery() {
        Uri.Builder builder = new Uri.Builder();
        // The same base parameters the server calls send. The order follows the HashMap and is not
        // fixed, and a null value appears as "null".
        for (Map.Entry<String, Object> param : ApiClient.getInstance().getBaseParams().entrySet()) {
            builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        return builder.build().getEncodedQuery();
    }

    private boolean handleError(Exception error) {
        if (error == null) {
            return false;
        }
        if (callback != null) {
            // An error that is not a PassportException is wrapped, so the Callback receives a
            // PassportException in both cases.
            callback.onResult(null, error instanceof PassportException ? (PassportException) error : new PassportException(error));
        }
        // Dismissed even when no Callback is set, so any reported error closes the dialog.
        dismiss();
        return true;
    }

    /**
     * Fills the screen, also after a rotation.
     */
    public void updateLayout() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
    }

    public static class Builder {
        private final Activity activity;
        private ErrorParser errorParser;
        private Callback callback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setErrorParser(ErrorParser errorParser) {
            this.errorParser = errorParser;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Sets the login type and builds the dialog.
         */
        public PassportDialog setTheme(int loginType) {
            // The builder's fields are read at this moment; setter calls made afterwards do not
            // change the built dialog.
            return new PassportDialog(activity, loginType, errorParser, callback);
        }
    }
}
