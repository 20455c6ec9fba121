package com.lormebex.sdk.callback;

/**
 * Outcome of GumpSDK.pay and GumpSDK.iap.
 */
public interface PurchaseCallback {

    /**
     * @param orderId the server's order id, or null when the cashier page does not name it
     */
    void onPurchaseCompleted(String orderId);

    /**
     * The player left the payment, or the server refused the order or the purchase.
     */
    void onPurchaseCanceled();
}
