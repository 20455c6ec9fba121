/*
 * Robolectric tests of the payment paths. GumpSDK.pay opens a PaymentActivity whose WebView
 * carries a JSPay bridge, GumpSDK.iap buys through PlayBilling and the SdkServer proxy, and both
 * report to one PurchaseCallback. Each test gets fresh SDK state and an initialised SDK from
 * SdkTestSupport. It then starts the payment activity by hand from the intent the game activity
 * queued. Outcomes are recorded as strings in order, so tests can wait on them and compare them.
 */
package com.lormebex.sdk;

import static com.lormebex.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.PlayBilling;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.web.JSPay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The web cashier with its JSPay bridge, and Google Play purchases through the billing and server
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private final List<String> results = new ArrayList<>();
    /**
     * Records each outcome as text, for example "completed null" when the order id is null, so
     * assertions check both the kind and the id.
     */
    private final PurchaseCallback callback = new PurchaseCallback() {
        @Override
        public void onPurchaseCompleted(String orderId) {
            results.add("completed " + orderId);
        }

        @Override
        public void onPurchaseCanceled() {
            results.add("canceled");
        }
    };
    private Activity game;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.setUpSdk();
        SdkTestSupport.initSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Bundle payInfo() {
        Bundle payInfo = new Bundle();
        payInfo.putString(ApiEndpoints.ParamKeys.KEY_AMOUNT, "4.99");
        payInfo.putString(ApiEndpoints.ParamKeys.KEY_GP_SKU_ID, "gem_pack");
        return payInfo;
    }

    /**
     * GumpSDK.pay only queues the intent, and startNext builds and starts PaymentActivity from it,
     * so each call uses up one queued start.
     */
    private PaymentActivity pay() {
        GumpSDK.pay(game, payInfo(), "1000001", callback);
        return SdkTestSupport.startNext(game, PaymentActivity.class);
    }

    private void waitForResult() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }

    @Test
    public void payOpensTheCashierAndItsCloseWinReportsTheResult() {
        // "100000" is the code that completes and an empty code cancels, which gives results in
        // that order. Each pass opens a new cashier.
        for (String code : new String[]{"100000", ""}) {
            PaymentActivity cashier = pay();
            WebView page = SdkTestSupport.findWebView(cashier.getWindow().getDecorView());
            String url = shadowOf(page).getLastLoadedUrl();
            assertTrue(url, url.startsWith(ApiEndpoints.getBaseUrl() + ApiEndpoints.PAY_PATH + "?"));
            assertTrue(url, url.contains("amount=4.99") && url.contains("userId=1000001") && url.contains("appId=" + SdkTestSupport.APP_ID));
            // The bridge is looked up under the activity's interface name, so it is the same
            // object the page's script would call.
            JSPay bridge = (JSPay) shadowOf(page).getJavascriptInterface(PaymentActivity.JS_INTERFACE_NAME);
            assertNotNull(bridge);

            // Called directly, as the page would call it. The cashier must be finishing right
            // away, with no looper run.
            bridge.closeWin(code, "", "gp");
            assertTrue(cashier.isFinishing());
        }
        assertEquals("completed null", results.get(0));
        assertEquals("canceled", results.get(1));
    }

    @Test
    public void iapUnpaidIsCanceled() {
        GumpSDK.iap(game, payInfo(), callback);
        PaymentActivity payment = SdkTestSupport.startNext(game, PaymentActivity.class);
        // Without setNextPurchasePaid the purchase is not paid, and the callback gets a cancel.
        waitForResult();
        assertEquals("canceled", results.get(0));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void iapPaidGoesThroughOrderAndServerCheck() {
        PlayBilling.setNextPurchasePaid(true);
        GumpSDK.iap(game, payInfo(), callback);
        PaymentActivity payment = SdkTestSupport.startNext(game, PaymentActivity.class);
        waitForResult();
        // Order ids built for this app look like "GP10001-..." with the test APP_ID.
        assertTrue(results.get(0), results.get(0).startsWith("completed GP" + SdkTestSupport.APP_ID + "-"));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void payWithGpFromTheCashierTellsThePage() {
        PaymentActivity cashier = pay();
        final WebView page = SdkTestSupport.findWebView(cashier.getWindow().getDecorView());
        JSPay bridge = (JSPay) shadowOf(page).getJavascriptInterface(PaymentActivity.JS_INTERFACE_NAME);

        PlayBilling.setNextPurchasePaid(true);
        bridge.webVer("2");
        bridge.payWithGP("gem_pack", "google", "info", "1");
        // The result reaches the page as a javascript: URL loaded into the WebView, so the test
        // waits for that load.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(page).getLastLoadedUrl().startsWith("javascript:");
            }
        });
        String told = shadowOf(page).getLastLoadedUrl();
        assertTrue(told, told.startsWith("javascript:gpPayResult(" + com.lormebex.sdk.payment.GooglePayment.RESULT_OK + ",'GP"));
        // A Play purchase started from the cashier is told only to the page, not to the game's
        // callback.
        assertTrue(results.isEmpty());
    }
}
