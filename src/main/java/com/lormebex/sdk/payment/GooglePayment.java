/*
 * Runs a Google Play purchase in three asynchronous steps. startPayment asks the server for an
 * order, buy hands its orderId and the SKU to PlayBilling, and checkPurchase sends the purchase
 * token back for the server to confirm. Every failure, cancel and final answer ends in
 * finishPayment as RESULT_OK, RESULT_CANCELED or RESULT_FAILED. If setWebView supplied a cashier
 * WebView, the result goes to the page's gpPayResult function. Otherwise GumpSDK.purchaseCallback
 * hears success or cancel, and the activity finishes.
 */
package com.lormebex.sdk.payment;

import android.webkit.WebView;

import com.android.vending.billing.PlayBilling;
import com.lormebex.sdk.ApiEndpoints;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.api.ApiClient;
import com.lormebex.sdk.api.ApiStatusResponse;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.json.ResponseParser;

import java.util.Map;

import org.json.JSONObject;

import rx.Subscriber;

/**
 * A Google Play purchase: the server issues an order, Google Play sells the item, the server checks
 * the purchase. The end goes to the cashier page when there is one, else to the PurchaseCallback.
 */
public class GooglePayment {

    private static final String TAG = "GooglePayment";

    /**
     * These values go into the gpPayResult call as plain numbers.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELED = 1;
    public static final int RESULT_FAILED = 2;

    private final PaymentActivity activity;
    private final String item;
    private final String payInfo;
    private final String market;
    private final String freq;
    private final String generateOrderUrlQuery;
    private final String webVer;
    /**
     * Stays null unless setWebView is called, and finishPayment uses it to choose between the page
     * and the PurchaseCallback.
     */
    private WebView webView;

    public GooglePayment(PaymentActivity activity, String item, String payInfo, String market, String freq,
                         String generateOrderUrlQuery, String webVer) {
        this.activity = activity;
        this.item = item;
        this.payInfo = payInfo;
        this.market = market;
        this.freq = freq;
        this.generateOrderUrlQuery = generateOrderUrlQuery;
        this.webVer = webVer;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void startPayment() {
        Map<String, Object> params = ApiClient.getInstance().getBaseParams();
        params.put(ApiEndpoints.ParamKeys.KEY_GP_SKU_ID, item);
        // Null fields here, such as the four that PaymentActivity passes as null, are dropped by
        // ApiClient.post.
        params.put(ApiEndpoints.ParamKeys.KEY_PAY_INFO, payInfo);
        params.put("market", market);
        params.put("freq", freq);
        params.put("webVer", webVer);
        ApiClient.getInstance().generateOrder(generateOrderUrlQuery, params).subscribe(new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                finishPayment(RESULT_FAILED, null);
            }

            @Override
            public void onNext(JSONObject response) {
                // A missing code reads as 0 through optInt. Any code other than CODE_SUCCESS fails
                // before a purchase starts, so no order id is reported.
                if (response.optInt(ApiEndpoints.ParamKeys.KEY_CODE) == ResponseParser.CODE_SUCCESS) {
                    // optString gives an empty string if the answer lacks orderId.
                    buy(response.optString(ApiEndpoints.ParamKeys.KEY_ORDER_ID));
                } else {
                    finishPayment(RESULT_FAILED, null);
                }
            }
        });
    }

    private void buy(final String orderId) {
        PlayBilling.purchase(activity, item, orderId, new PlayBilling.PurchaseListener() {
            @Override
            public void onPurchased(String sku, String purchaseToken) {
                // The purchase counts as done only after the server check, not on Google Play's
                // own success.
                checkPurchase(orderId, purchaseToken);
            }

            @Override
            public void onCanceled() {
                // The order already exists on the server at this point, so its id is reported with
                // the cancel.
                finishPayment(RESULT_CANCELED, orderId);
            }
        });
    }

    private void checkPurchase(final String orderId, String purchaseToken) {
        ApiClient.getInstance().checkGooglePurchase(orderId, item, purchaseToken).subscribe(new Subscriber<ApiStatusResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                finishPayment(RESULT_FAILED, orderId);
            }

            @Override
            public void onNext(ApiStatusResponse response) {
                // A server code other than CODE_SUCCESS turns a completed Google Play purchase
                // into RESULT_FAILED.
                finishPayment(response.getCode() == ResponseParser.CODE_SUCCESS ? RESULT_OK : RESULT_FAILED, orderId);
            }
        });
    }

    private void finishPayment(int result, String orderId) {
        LogUtil.info(TAG, "Google Play payment " + orderId + " ended with " + result);
        if (webView != null) {
            // the cashier page shows the result and then closes through JSPay.closeWin
            webView.loadUrl("javascript:gpPayResult(" + result + ",'" + orderId + "')");
            // On this path the PurchaseCallback is not called and finish() is skipped.
            return;
        }
        if (GumpSDK.purchaseCallback != null) {
            if (result == RESULT_OK) {
                GumpSDK.purchaseCallback.onPurchaseCompleted(orderId);
            } else {
                // RESULT_CANCELED and RESULT_FAILED both arrive as onPurchaseCanceled.
                GumpSDK.purchaseCallback.onPurchaseCanceled();
            }
        }
        // Finishes PaymentActivity whether or not a callback is set.
        activity.finish();
    }
}
