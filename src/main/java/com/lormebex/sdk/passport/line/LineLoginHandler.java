/*
 * Exchanges a Line token for a Gump session through ApiClient and reports the outcome on a
 * PassportCallback. handleLoginResult drops calls while an exchange is running and rejects tokens
 * past their refresh window. exchangeToken sends either the access token or the refresh token,
 * then parses the raw JSON body itself. A parsed Line token replaces the current one; parsed user
 * info is written to GumpPreference, the current GumpSessionKey and GumpSDK.productId, and
 * failures call logout.
 */
package com.lormebex.sdk.passport.line;

import android.app.Activity;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.api.ApiClient;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.json.ResponseParser;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.PassportCallback;
import com.lormebex.sdk.passport.WeChatAccessToken;
import com.lormebex.sdk.util.LogUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class LineLoginHandler {

    private static final String TAG = "LineLoginHandler";

    private Activity activity;

    /**
     * Set when an exchange starts and cleared only in onCompleted or onError, so repeat calls in
     * the meantime return without calling back.
     */
    private boolean uploading = false;

    public LineLoginHandler(Activity activity) {
        this.activity = activity;
    }

    public void handleLoginResult(final LineAccessToken lineToken,final PassportCallback callback) {
        if (uploading) {
            LogUtil.debug(TAG, "Line login result is being uploaded,the task is duplicated.");
            return;
        }

        // Only the refresh window is checked here, so an access token that expired less than ten
        // days ago still goes on to the exchange using its refresh token.
        if (lineToken.isRefreshExpired()) {
            if (callback != null) {
                callback.onError(PassportCallback.ERROR_INVALID_DATA, "Line token is expired");
            }
            return;
        }

        exchangeToken(lineToken,callback);
    }

    /**
     * Replaces the current token with a WeChatAccessToken built with only the LINE_TOKEN type;
     * unlike the Google handler, no cookies are cleared.
     */
    public static void logout() {
        LineAccessToken.setCurrentAccessToken(new WeChatAccessToken(AccessToken.TokenType.LINE_TOKEN));
    }

    private void exchangeToken(final LineAccessToken accessToken,final PassportCallback callback) {

        uploading = true;
        // Exactly one credential is filled: while the access token is unexpired the call sends
        // (token, "", userId), and once it has expired it sends ("", refreshToken, userId).
        ApiClient.getInstance().exchangeLineToken(accessToken.isExpired() ? "":accessToken.getToken(), accessToken.isExpired() ? accessToken.getRefreshToken():"",accessToken.getUserId()).subscribe(new Subscriber<ResponseBody>() {
            @Override
            public void onCompleted() {
                uploading = false;
            }

            @Override
            public void onError(Throwable e) {
                uploading = false;
                // Transport failures clear the Line token and pass the exception message on with
                // ERROR_NETWORK.
                logout();
                if (callback != null) {
                    callback.onError(PassportCallback.ERROR_NETWORK, e.getMessage());
                }
            }

            @Override
            public void onNext(ResponseBody responseBody) {

                handleResponse(responseBody);
            }


            public void handleResponse(ResponseBody responseBody) {

                JSONObject apiResponse = null;
                try {
                    // A body that fails to read or to parse as JSON leaves apiResponse null and
                    // falls through to the error path below.
                    apiResponse = new JSONObject(responseBody.string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (apiResponse != null) {

                    UserInfo userInfo = ResponseParser.parseUserInfo(apiResponse);
                    // The Line token is stored before user info is checked, so when userInfo is
                    // null, logout runs after it.
                    LineAccessToken lineToken = ResponseParser.parseLineToken(apiResponse);
                    if (lineToken != null) {
                        LineAccessToken.setCurrentAccessToken(lineToken);
                    }
                    if (userInfo != null) {
                        // 登录成功的处理


                        GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
                        GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
                        GumpPreference.getInstance(activity).setQuickUname(userInfo.uname);
                        GumpPreference.getInstance(activity).setGumpUid(userInfo.uid);


                        // The user's session key string becomes the current GumpSessionKey and is
                        // attached to the GumpUser passed to the callback.
                        GumpSessionKey token = GumpSessionKey.createFromString(userInfo.sessionKey);

                        GumpSessionKey.setCurrentAccessToken(token);
                        GumpSDK.productId = userInfo.uid;

                        GumpUser user = new GumpUser();
                        user.setAccountType(GumpPreference.ACCOUNT_TYPE_LINE);
                        user.setSessionKey(token);
                        user.setUid(userInfo.uid);

                        LogUtil.debug(TAG, "activity is " + ((activity == null) ? "" : "not ") + "null");

                        if (callback != null) {
                            callback.onActionSucced(PassportCallback.TYPE_GUMP_SESSION, user);
                        }

                        return;

                    }
                }

                // Reached when the body is unreadable or has no user info; logs out and reports
                // ERROR_GENERIC.
                logout();
                if (callback != null) {
                    callback.onError(PassportCallback.ERROR_GENERIC, "response error");
                }

            }
        });
    }
}
