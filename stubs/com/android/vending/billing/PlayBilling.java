package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

import java.util.UUID;

/**
 * Stand-in for Google Play billing, which can't be had here. It answers unpaid: every purchase
 * ends canceled by the user, unless a test's own call to setNextPurchasePaid made the next one
 * paid. Results arrive on the main thread, as the store's would.
 */
public class PlayBilling {

    public interface PurchaseListener {
        void onPurchased(String sku, String purchaseToken);

        void onCanceled();
    }

    private static boolean nextPurchasePaid = false;

    /**
     * For tests only: the next purchase is paid.
     */
    public static void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    public static void purchase(Activity activity, final String sku, String developerPayload, final PurchaseListener listener) {
        final boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onPurchased(sku, UUID.randomUUID().toString());
                } else {
                    listener.onCanceled();
                }
            }
        });
    }
}
