/*
 * Static entry point the host game calls. init stores the app credentials and application context,
 * restores saved tokens and fetches server init parameters, then reports the outcome through
 * InitializeCallback. start, logout, pay and iap open ContainerActivity or PaymentActivity, or
 * clear login state, using GumpPreference for the stored login type. The login listener and
 * purchase callback are public static fields that other classes read, as ContainerActivity does on
 * a cancelled login, so each registration replaces the previous one. checkRisk asks the server
 * whether payment content should be displayed and reports a boolean.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lormebex.sdk.api.ApiClient;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportCallback;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.passport.google.GoogleLoginHandler;
import com.lormebex.sdk.passport.fb.FbLoginHandler;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.json.ResponseParser;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

/**
 * @Description sdk api
 */
public class GumpSDK {

	private static final String TAG = "GumpSDK";

    public static final String VERSION_NAME = "4.6.4";

    public static final int VERSION_CODE = 61;

	private static Context appContext;

	public static String appId;
    public static String appKey;
    public static String channelId;
	public static String productId;
    public static String wechatId;
    public static int vkId;
	/**
	 * Set through setUserStateListener and null until then, and every use shown here checks for
	 * null first.
	 */
	public static LoginStateListener loginStateListener = null;
	public static PurchaseCallback purchaseCallback = null;

	private static final SDKSettings settings = new SDKSettings();

	public static final class CODE {
		public static final int OK = 0;
		public static final int ERR_LOGIN_FAILED = 100;
		public static final int ERR_LOGIN_CANCELED = 110;
		public static final int ERR_FETCH_INIT_PARAMS = 130;
	}


	static {
        // Default channel before init, which overwrites it, with "1000" again when the
        // four-argument form is used.
        channelId = "1000";
	}

	public static void init(Context context, String appId, String appKey, InitializeCallback callback) {
		init(context, appId, appKey, "1000", callback);
	}

	/**
	 * 初始化
	 *
	 * @param context
	 * @param appId
	 */
	public static void init(Context context, String appId, String appKey, String channel, final InitializeCallback callback) {
		LogUtil.info(TAG, "GumpSDK " + VERSION_NAME + " initializing...");
        LogUtil.info(TAG, "appId=" + appId);
		GumpSDK.appId = appId;
		GumpSDK.appKey = appKey;
        GumpSDK.channelId = channel;
		// Only the application context goes into the static field, so the Activity passed in is
		// not held after init.
		appContext = context.getApplicationContext();
        // The app id is also saved in GumpPreference before the network request starts.
        GumpPreference.getInstance(context).setAppId(appId);
		// Saved tokens are loaded again on every init, before the init parameters arrive.
		AccessTokenManager.getInstance().restoreAll();
        // The callback is answered from this subscription: ERR_FETCH_INIT_PARAMS on a network
        // error, otherwise decided in onNext, while onCompleted reports nothing.
        ApiClient.getInstance().fetchInitParams().subscribe(new Subscriber<ResponseBody>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
                }
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                JSONObject responseJO = null;
                try {
                    responseJO = new JSONObject(responseBody.string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only CODE_SUCCESS counts as success; a failed parse, any other code or a
                // missing "data" object reports ERR_FETCH_INIT_PARAMS.
                if (responseJO != null
                        && responseJO.optInt(ApiEndpoints.ParamKeys.KEY_CODE)
                        == ResponseParser.CODE_SUCCESS) {
                    JSONObject data = responseJO.optJSONObject("data");
                    // wechatId and vkId change only on success, and optString and optInt give ""
                    // and 0 when a field is absent.
                    wechatId = data.optString("wechatId");
                    vkId = data.optInt("vkId");
                    if (callback != null) {
						callback.initComplete(CODE.OK);
                    }
                } else {
                    if (callback != null) {
						callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
                    }
                }
            }
        });
	}

	public static Context getApplicationContext() {
		return appContext;
	}

	public static String getVersion() {
		return VERSION_NAME;
	}

	public static SDKSettings getSettings() {
		return settings;
	}


	/**
	 * Set the listener of login
	 */
	public static void setUserStateListener(LoginStateListener listener) {
		loginStateListener = listener;
	}

	private static void startContainer(Activity context, int type) {
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtra("action_type", type);
		context.startActivity(intent);
	}

	/**
	 * Invoke user select view
	 *
	 */
	public static void start(Activity context) {
		// The stored login type selects the screen: -1 after logout opens sign-in, and a provider
		// type tries that provider's token.
		startContainer(context, GumpPreference.getInstance(context).getLoginType());
	}


	/**
	 * Force logout
	 */
	public static void logout(Activity context) {
		//clear login type
		GumpPreference.getInstance(context).setLoginType(-1);

        // The provider logout is chosen from the last login type, which this method does not
        // clear. Only FB_WEB and GOOGLE have a provider step, and other types go straight to the
        // passport logout.
        if (GumpPreference.getInstance(context).getLastLoginType()
                == GumpPreference.ACCOUNT_TYPE_FB_WEB) {
            FbLoginHandler.logout(context);
        } else if (GumpPreference.getInstance(context).getLastLoginType()
                == GumpPreference.ACCOUNT_TYPE_GOOGLE) {
            GoogleLoginHandler.logout(context);
        }

		// Errors from the passport logout are ignored, so the listener hears onLogout only when
		// the request succeeds.
		PassportManager.getInstance(context).logout(new PassportCallback() {
            @Override
            public void onError(int errcode, String e) {
            }

            @Override
            public void onActionSucced(int requestCode, Object result) {
                // Only TYPE_LOGOUT from PassportManager.logout is treated as a finished logout.
                if (requestCode == PassportCallback.TYPE_LOGOUT && loginStateListener != null) {
					loginStateListener.onLogout();
                }
            }
        });

	}

	/**
	 * Pay money
	 *
	 * @param context
	 * @param payInfo  param
	 * @param productId
	 * @param callback pay callback
	 */
	public static void pay(Activity context, Bundle payInfo, String productId, PurchaseCallback callback) {
		// The product id is kept in a static field for later readers, then the three-argument pay
		// runs.
		GumpSDK.productId = productId;
		pay(context, payInfo, callback);
	}

	/**
	 * Pay money
	 *
	 * @param context
	 * @param payInfo param
	 * @param callback pay callback
	 */
	public static void pay(Activity context, Bundle payInfo, PurchaseCallback callback) {
        // The callback is static, so a second pay or iap before the first finishes replaces it.
        GumpSDK.purchaseCallback = callback;
        Intent intent = new Intent(context, PaymentActivity.class);
        // inflateView true is the only difference from iap, which passes false.
        intent.putExtra("inflateView", true);
        intent.putExtra(ApiEndpoints.ParamKeys.KEY_PAY_INFO, payInfo);
		context.startActivity(intent);
	}

	/**
	 * IAP payment
	 * @param context
	 * @param payInfo param
	 * @param callback pay callback
	 */
	public static void iap(Activity context, Bundle payInfo, PurchaseCallback callback) {
		GumpSDK.purchaseCallback = callback;
		Intent intent = new Intent(context, PaymentActivity.class);
		intent.putExtra("inflateView", false);
		intent.putExtra(ApiEndpoints.ParamKeys.KEY_PAY_INFO, payInfo);
		context.startActivity(intent);
	}

	public static void checkRisk(final Context context, final ResultCallback callback) {
		PackageInfo packageInfo = null;
		try {
			// The package's own versionName is needed for the request, and GET_ACTIVITIES only
			// changes what extra data the lookup fills.
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// The third value joins OS release and model with a slash, so release "13" and model
			// "ModelA" send "13/ModelA".
			ApiClient.getInstance().fetchDisplaySwitch(context.getPackageName(), packageInfo.versionName, Build.VERSION.RELEASE + "/" + Build.MODEL)
					.subscribe(new Subscriber<ResponseBody>() {
						@Override
						public void onCompleted() {
						}

						@Override
						public void onError(Throwable e) {
							// A failed request reports false, the same result as the server
							// turning display off.
							e.printStackTrace();
							if (callback != null) {
								callback.onResult(false);
							}
						}

						@Override
						public void onNext(ResponseBody result) {
							if (result != null) {
								try {
                                    JSONObject jo = new JSONObject(result.string());
                                    LogUtil.debug(TAG, "/content_display_switch.do==>" + jo.toString());
                                    // A missing or non-boolean "data" value gives false.
                                    boolean curShowPayment = jo.optBoolean("data", false);
									if (callback != null) {
										callback.onResult(curShowPayment);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					});
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
