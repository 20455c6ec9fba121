/*
 * Sends a Facebook access token to the backend's Facebook check-login call and, on success, turns
 * the reply into an SDK session. loginWithToken rejects expired tokens, and uploadToken then
 * subscribes to the ApiClient stream. The reply's username, uid and session key are written to
 * GumpPreference, GumpSDK.productId and the current GumpSessionKey before the callback gets a
 * GumpUser. A failed or non-success reply logs out, which replaces the current Facebook token and
 * clears Facebook cookies. A per-instance uploading flag drops repeat calls while an upload is
 * running.
 */
package com.lormebex.sdk.passport.fb;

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

public class FbLoginHandler {
    private Activity activity;
    private static final String TAG = "FBLoginHandler";
    private static final String LOG_TAG = "FBLoginHandler";
    /**
     * Set when an upload starts and cleared only when the stream completes or errors, not in
     * onNext.
     */
    private boolean uploading=false;
    public FbLoginHandler(Activity activity) {
        this.activity = activity;
    }

    public void loginWithToken(FBAccessToken token, PassportCallback callback) {
        // A repeat call during an upload returns without invoking the callback at all.
        if(uploading){
            LogUtil.debug(LOG_TAG,"FB login result is being uploaded," +
                     "the task is duplicated.");
            return;
        }
        // An expired token is reported as invalid data and never uploaded; a null callback makes
        // both outcomes silent.
        if (token.isExpired()) {
            if (callback != null) {
                callback.onError(PassportCallback.ERROR_INVALID_DATA, "FB token is expired");
            }
        } else {
            uploadToken(token.getToken(), callback);
        }
    }

    public static void logout(Activity context) {
        // Stores a WeChatAccessToken built with the FB token type as the current token, then
        // clears Facebook cookies through the application context, so context must be non-null.
        FBAccessToken.setCurrentAccessToken(new WeChatAccessToken(AccessToken.TokenType.FB_TOKEN));
        /*remove facebook cookie*/
        CookiesUtility.clearFacebookCookies(context.getApplicationContext());
    }

    private void uploadToken(String token, final PassportCallback callback) {
        uploading=true;
        ApiClient.getInstance().checkFacebookLogin(token)
                .subscribe(new Subscriber<ApiResponse>() {
                               @Override
                               public void onNext(ApiResponse resp) {
                                   handleResponse(resp);
                               }

                               @Override
                               public void onCompleted() {
                                   uploading=false;
                               }

                               @Override
                               public void onError(Throwable e) {
                                   uploading=false;
                                   logout(activity);
                                   if (callback != null) {
                                       callback.onError(PassportCallback.ERROR_NETWORK, "transfer FB token has error");
                                   }
                               }

                               public void handleResponse(ApiResponse resp) {
                                   LogUtil.info(LOG_TAG, "/v5/facebook/checklogin.do response:"+resp);
                                   // A null response or any code other than CODE_SUCCESS counts as
                                   // failure and goes to the else branch.
                                   if (resp != null && resp.getCode() == ResponseParser.CODE_SUCCESS) {
                                       // Preferences record the web Facebook login type, while the
                                       // GumpUser built below carries the plain Facebook type.
                                       GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
                                       GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
                                       GumpPreference.getInstance(activity).setQuickUname(resp.getUsername());
                                       GumpPreference.getInstance(activity).setGumpUid(resp.getUid());
                                       GumpSDK.productId = resp.getUid();
                                       GumpSessionKey accessToken =
                                               GumpSessionKey.createFromString(resp.getSessionKey());
                                       // The session key is made current before the callback runs,
                                       // so the callback can read it through GumpSessionKey.
                                       GumpSessionKey.setCurrentAccessToken(accessToken);
                                       GumpUser user = new GumpUser();
                                       user.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
                                       user.setSessionKey(accessToken);
                                       user.setUid(resp.getUid());
                                       LogUtil.debug(LOG_TAG,"activity is "+
                                       (activity==null?"":"not ")+"null");
                                       if (callback != null) {
                                           callback.onActionSucced(PassportCallback.TYPE_GUMP_SESSION, user);
                                       }
                                   } else {
                                       // Failure logs out but does not clear uploading;
                                       // onCompleted does that when the stream ends.
                                       logout(activity);
                                       if (callback != null) {
                                           callback.onError(PassportCallback.ERROR_GENERIC, "transfer FB token response has error");
                                       }
                                   }
                               }
                           }
                );

    }
}
