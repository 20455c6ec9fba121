/*
 * Exposes payment actions to the JavaScript of a payment page hosted in a PaymentActivity. The
 * page reports its version through webVer, starts a Google Play purchase with payWithGP, and asks
 * whether Google Play is installed with hasGP. It ends the flow with closeWin, which finishes the
 * activity and reports to GumpSDK.purchaseCallback.
 */
package com.lormebex.sdk.web;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.payment.GooglePayment;
import com.lormebex.sdk.util.DeviceInfo;
import com.lormebex.sdk.util.LogUtil;

public class JSPay {
    private static final String TAG = "JSPay";
    private PaymentActivity context;
    private WebView web;
    private String generateOrderUrlQuery;
    private String webVer;

    public JSPay(Context context, WebView webView, String urlQuerys) {
        // The cast throws ClassCastException for any context that is not a PaymentActivity.
        this.context = (PaymentActivity) context;
        this.generateOrderUrlQuery = urlQuerys;
        web = webView;
    }

    @JavascriptInterface
    public void webVer(String ver) {
        webVer = ver;
    }

    @JavascriptInterface
    public void closeWin(final String code, String msg, String payType) {
        context.finish();
        if (GumpSDK.purchaseCallback != null) {
            // An empty or null code means cancel; any other code reports completion with no
            // purchase data.
            if (TextUtils.isEmpty(code)) {
                GumpSDK.purchaseCallback.onPurchaseCanceled();
            } else {
                GumpSDK.purchaseCallback.onPurchaseCompleted(null);
            }
        }
    }

    @JavascriptInterface
    public void payWithGP(String item, String market, String payInfo, String freq) {
        if (context != null) {
            GooglePayment googlePayment =
                    new GooglePayment(context, item, payInfo, market, freq, generateOrderUrlQuery, webVer);
            googlePayment.setWebView(web);
            googlePayment.startPayment();
        }
    }

    @JavascriptInterface
    public void payWithBlue(int amount, int score, String cutenum, String payInfo) {
        LogUtil.info(TAG, "Blue payment has been not supported!");
    }

    @JavascriptInterface
    public boolean hasGP() {
        return DeviceInfo.isGooglePlayInstalled();
    }
}
