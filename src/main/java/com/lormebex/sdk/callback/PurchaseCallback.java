package com.lormebex.sdk.callback;

/**
 * Outcome of GumpSDK.pay and GumpSDK.iap.
 */
public interface PurchaseCallback {

    /**
     * @param orderId the server's order id, or null when the cashier page does not name it
     */
    void onPurchaseCompleted(String orderId);

    void onPurchaseCanceled();

    /**
     * The server refused the order or the purchase.
     */
    void onPurchaseFailed(String message);
}
