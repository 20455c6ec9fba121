/*
 * Runs a payment from the pay-info Bundle in the launching intent. buildQuery joins that Bundle,
 * the signed-in user id and the base parameters into one encoded query. By default a JavaScript
 * WebView loads the cashier page with that query and exposes JSPay to it. When the boolean extra
 * "inflateView" is false, no view is set and GooglePayment buys the pay info's SKU, reusing the
 * query for its order request.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.lormebex.sdk.api.ApiClient;
import com.lormebex.sdk.payment.GooglePayment;
import com.lormebex.sdk.web.JSPay;

import java.util.Map;

/**
 * @Description payment: the web cashier with its JSPay bridge, or (iap) a Google Play purchase
 * straight away
 */
public class PaymentActivity extends Activity {

	public static final String JS_INTERFACE_NAME = "JSPay";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle payInfo = getIntent().getBundleExtra(ApiEndpoints.ParamKeys.KEY_PAY_INFO);
		String query = buildQuery(payInfo);
		if (getIntent().getBooleanExtra("inflateView", true)) {
			WebView webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new JSPay(this, webView, query), JS_INTERFACE_NAME);
			setContentView(webView);
			webView.loadUrl(ApiEndpoints.getBaseUrl() + ApiEndpoints.PAY_PATH + "?" + query);
		} else {
			// No WebView is handed to GooglePayment, so it reports to GumpSDK.purchaseCallback and
			// finishes this activity.
			new GooglePayment(this, payInfo.getString(ApiEndpoints.ParamKeys.KEY_GP_SKU_ID), null, null, null, query, null)
					.startPayment();
		}
	}

	/**
	 * The pay info, the signed-in user and the base parameters as an url query.
	 */
	private static String buildQuery(Bundle payInfo) {
		Uri.Builder builder = new Uri.Builder();
		if (payInfo != null) {
			for (String key : payInfo.keySet()) {
				// Values of any type are turned into strings, and a null value becomes the text
				// "null".
				builder.appendQueryParameter(key, String.valueOf(payInfo.get(key)));
			}
		}
		if (GumpSDK.productId != null) {
			builder.appendQueryParameter(ApiEndpoints.ParamKeys.KEY_USER_ID, GumpSDK.productId);
		}
		for (Map.Entry<String, Object> param : ApiClient.getInstance().getBaseParams().entrySet()) {
			builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
		}
		// Returns the encoded form, for example a=1&b=x%20y, ready to follow a "?".
		return builder.build().getEncodedQuery();
	}
}
