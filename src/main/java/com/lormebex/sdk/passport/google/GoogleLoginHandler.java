/*
 * Sends a Google access token to the backend through ApiClient to swap it for a Gump session, and
 * reports the outcome through a PassportCallback. handleLoginResult checks a per-instance
 * uploading flag and the token's expiry. exchangeToken then sets the flag and subscribes, and the
 * subscriber clears it in onCompleted or onError. On success the account type, name and uid go
 * into GumpPreference, the session key becomes the current GumpSessionKey and GumpSDK.productId is
 * set; every failure path calls logout.
 */
package com.lormebex.sdk.passport.google;

import android.app.Activity;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.api.ApiClient;
import com.lormebex.sdk.api.ApiResponse;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.PassportCallback;
import com.lormebex.sdk.passport.WeChatAccessToken;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.web.CookiesUtility;
import com.lormebex.sdk.json.ResponseParser;

import rx.Subscriber;

public class GoogleLoginHandler {

    private static final String TAG = "GoogleLoginHandler";

    private Activity activity;

    /**
     * True from the start of an exchange until the subscriber's onCompleted or onError, so a
     * second call on the same instance in that window is dropped without invoking its callback.
     */
    private boolean uploading = false;

    public GoogleLoginHandler(Activity activity) {
        this.activity = activity;
    }


    public void handleLoginResult(final GoogleAccessToken googleToken, final PassportCallback callback) {
        if (uploading) {
            LogUtil.debug(TAG, "Google login result is being uploaded,the task is duplicated.");
            return;
        }

        // An expired Google token is rejected locally with ERROR_INVALID_DATA and no request is sent.
        if (googleToken.isExpired()) {

            if (callback != null) {
                callback.onError(PassportCallback.ERROR_INVALID_DATA, "Google token is expired");
            }
            return;
        }

        exchangeToken(googleToken.getToken(), callback);
    }

    /**
     * Static so that failure paths and outside callers can reset Google state: the current token
     * is replaced with a WeChatAccessToken built with only the GOOGLE_TOKEN type, and Google
     * cookies are cleared through the application context.
     */
    public static void logout(Activity activity) {
        GoogleAccessToken.setCurrentAccessToken(new WeChatAccessToken(AccessToken.TokenType.GOOGLE_TOKEN));
        CookiesUtility.clearGoogleCookies(activity.getApplicationContext());
    }

    private void exchangeToken(String token,final PassportCallback callback) {
        uploading = true;
        // Only the token string is sent, not its expiry. A successful response relies on
        // onCompleted, not handleResponse, to clear the uploading flag.
        ApiClient.getInstance().exchangeGoogleToken(token).subscribe(new Subscriber<ApiResponse>() {
            @Override
            public void onCompleted() {
                uploading = false;
            }

            @Override
            public void onError(Throwable e) {
                // Any transport failure clears the stored Google token before reporting ERROR_NETWORK.
                uploading = false;
                logout(activity);
                if (callback != null) {
                    callback.onError(PassportCallback.ERROR_NETWORK, "transfer google token has error");
                }
            }

            @Override
            public void onNext(ApiResponse response) {
                handleResponse(response);
            }


            public void handleResponse(ApiResponse apiResponse) {

                // Only CODE_SUCCESS counts as success; a null response or any other code logs out
                // and reports ERROR_GENERIC.
                if (apiResponse != null && apiResponse.getCode() == ResponseParser.CODE_SUCCESS) {
                    // 登录成功的处理
                    GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                    GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                    GumpPreference.getInstance(activity).setQuickUname(apiResponse.getUsername());
                    GumpPreference.getInstance(activity).setGumpUid(apiResponse.getUid());


                    // The session key string from the response becomes a GumpSessionKey, which is
                    // stored as current and also attached to the GumpUser handed to the callback.
                    GumpSessionKey token = GumpSessionKey.createFromString(apiResponse.getSessionKey());

                    GumpSessionKey.setCurrentAccessToken(token);
                    // GumpSDK.productId is static, SDK-wide state and from here holds the Gump
                    // uid.
                    GumpSDK.productId = apiResponse.getUid();

                    GumpUser user = new GumpUser();
                    user.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                    user.setSessionKey(token);
                    user.setUid(apiResponse.getUid());

                    LogUtil.debug(TAG, "activity is " + ((activity == null) ? "" : "not ") + "null");

                    if (callback != null) {
                        // The callback receives TYPE_GUMP_SESSION with the built user; no other
                        // result type is produced on this path.
                        callback.onActionSucced(PassportCallback.TYPE_GUMP_SESSION, user);
                    }

                } else {
                    logout(activity);
                    if (callback != null) {
                        callback.onError(PassportCallback.ERROR_GENERIC, "transfer google token response has error");
                    }
                }

            }
        });
    }
}
