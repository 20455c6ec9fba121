/*
 * Exposes Java methods to the JavaScript of a web login page so the page can finish a Facebook,
 * Google or LINE login. The page calls closeWin with a uid, a provider token and a session key,
 * and the login type fixed at construction picks one of three handlers. Each handler records the
 * type and uid in GumpPreference and GumpSDK.productId, parses the provider token and the session
 * key, and makes both current. It then posts to the main looper to tell GumpSDK.loginStateListener
 * and finish the activity. Parse failures go through loginFailed instead. The page can also read
 * the app id, channel id and device id.
 */
package com.lormebex.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.util.DeviceInfo;
import com.lormebex.sdk.util.LogUtil;

public class JSPassport {

    private Context context;
    private static final String TAG = "JSPassport";
    private int loginType;

    /**
     * context must be an Activity, since the handlers cast it to finish the page; loginType should
     * be one of the three account types closeWin handles.
     */
    public JSPassport(Context context, int loginType) {
        this.context = context;
        this.loginType = loginType;
    }

    @JavascriptInterface
    public void closeWin(final String uid, final String token, final String userSessionKey) {
        LogUtil.info(TAG, "closeWin:" + loginType);
        // login types: 5 Facebook, 8 Google, 10 LINE
        switch (loginType) {
            case GumpPreference.ACCOUNT_TYPE_FB:
                fbLoginWork(uid, token, userSessionKey);
                break;
            case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                googleLoginWork(uid, token, userSessionKey);
                break;
            case GumpPreference.ACCOUNT_TYPE_LINE:
                lineLoginWork(uid, token, userSessionKey);
                break;
            // Any other login type ignores the call, so the activity is not finished and no
            // listener is told.
            default:
                break;
        }
    }

    private void lineLoginWork(final String uid, String token, String userSessionKey) {
        // Preferences and productId are written before any parsing, so they keep the new values
        // even when the token turns out invalid.
        GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
        GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
        GumpPreference.getInstance(context).setGumpUid(uid);
        GumpSDK.productId = uid;
        try {
            final LineAccessToken lineToken =
                    LineAccessToken.fromString(token);
            // Pushes the WebView's cookies to persistent storage before the token is made current.
            CookieSyncManager.createInstance(context).sync();
            LineAccessToken.setCurrentAccessToken(lineToken);
            final GumpSessionKey gumpSessionKey =
                    GumpSessionKey.createFromString(userSessionKey);
            // If the session key parse throws a PassportException, the LINE token set just above
            // stays current while the login is reported as failed.
            GumpSessionKey.setCurrentAccessToken(gumpSessionKey);
            // JavaScript interface calls arrive on a WebView background thread, so the listener
            // and finish() are run on the main thread through this post.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // With no listener registered the activity still finishes, so the login page
                    // closes either way.
                    if (GumpSDK.loginStateListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setUid(uid);
                        gumpUser.setSessionKey(gumpSessionKey);
                        gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_LINE);
                        GumpSDK.loginStateListener.onLoginSuccess(gumpUser);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            e.printStackTrace();
            loginFailed();
        }
    }

    private void fbLoginWork(final String uid, String token, String userSessionKey) {
        // Preferences get the web Facebook type, while the user handed to the listener carries the
        // plain Facebook type, matching FbLoginHandler.
        GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
        GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
        GumpPreference.getInstance(context).setGumpUid(uid);
        GumpSDK.productId = uid;
        try {
            // The token text must hold an underscore-joined token and expiry; text without an
            // underscore, or empty or null text, throws PassportException.
            final FBAccessToken accessToken = FBAccessToken.createAccessTokenFromString(token);
            CookieSyncManager.createInstance(context).sync();
            FBAccessToken.setCurrentAccessToken(accessToken);
            final GumpSessionKey gumpSessionKey =
                    GumpSessionKey.createFromString(userSessionKey);
            GumpSessionKey.setCurrentAccessToken(gumpSessionKey);
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (GumpSDK.loginStateListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setUid(uid);
                        gumpUser.setSessionKey(gumpSessionKey);
                        gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
                        GumpSDK.loginStateListener.onLoginSuccess(gumpUser);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            e.printStackTrace();
            loginFailed();
        }
    }

    /**
     * Follows the same steps as the LINE handler; only the token class and the account type
     * differ.
     */
    private void googleLoginWork(final String uid, String token, String userSessionKey) {
        LogUtil.info(TAG, "google Token received");
        GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
        GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
        GumpPreference.getInstance(context).setGumpUid(uid);
        GumpSDK.productId = uid;
        try {
            final GoogleAccessToken googleToken =
                    GoogleAccessToken.fromString(token);
            CookieSyncManager.createInstance(context).sync();
            GoogleAccessToken.setCurrentAccessToken(googleToken);
            final GumpSessionKey gumpSessionKey =
                    GumpSessionKey.createFromString(userSessionKey);
            GumpSessionKey.setCurrentAccessToken(gumpSessionKey);
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (GumpSDK.loginStateListener != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setUid(uid);
                        gumpUser.setSessionKey(gumpSessionKey);
                        gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
                        GumpSDK.loginStateListener.onLoginSuccess(gumpUser);
                    }
                    ((Activity) context).finish();
                }
            });
        } catch (PassportException e) {
            e.printStackTrace();
            loginFailed();
        }
    }

    /** A token or session key the page handed over that doesn't parse fails the login. */
    private void loginFailed() {
        // Posted to the main thread like the success path, and the activity finishes even when no
        // listener is registered.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (GumpSDK.loginStateListener != null) {
                    GumpSDK.loginStateListener.onLoginFailed(LoginStateListener.CODE_ERROR, "invalid token from the login page");
                }
                ((Activity) context).finish();
            }
        });
    }

    /**
     * Lets the page read SDK-wide values; each getter returns whatever the static field or
     * DeviceInfo holds at call time.
     */
    @JavascriptInterface
    public String getAppId() {
        return GumpSDK.appId;
    }

    @JavascriptInterface
    public String getChannelId() {
        return GumpSDK.channelId;
    }

    @JavascriptInterface
    public String getDeviceId() {
        return DeviceInfo.getDeviceId();
    }
}
