/*
 * Coordinates sign-in, session checks, password changes and logout for the SDK, turning each
 * server or provider result into a PassportCallback call. A lazily created singleton keeps the
 * last Activity passed to getInstance in a static field and builds Facebook, Google and Line
 * handlers once, according to the SDK settings at that moment. dispatchLogin routes a login type
 * to a provider flow, the quick login or a session check. Provider flows first test the stored
 * Gump session and, while it is unexpired, confirm it with the server instead of contacting the
 * provider. Successful logins set GumpSDK.productId and persist user details in GumpPreference.
 */
package com.lormebex.sdk.passport;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.lormebex.sdk.ApiEndpoints;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.api.ApiClient;
import com.lormebex.sdk.api.ApiResponse;
import com.lormebex.sdk.api.ApiStatusResponse;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.passport.AccessToken.TokenType;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.google.GoogleLoginHandler;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.line.LineLoginHandler;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.fb.FbLoginHandler;
import com.lormebex.sdk.util.LogUtil;
import com.lormebex.sdk.util.XorEncoder;
import com.lormebex.sdk.json.ResponseParser;

import java.util.Date;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PassportManager {
    private static final String TAG = "Passport";
    private static PassportManager instance = null;
    /**
     * Overwritten by every getInstance call, so methods that read this field act on whichever
     * Activity was passed most recently.
     */
    private static Activity activity;
    private FbLoginHandler fbAuth;
    private GoogleLoginHandler googleAuth;
    private LineLoginHandler lineAuth;
    /**
     * This initializer runs as part of the constructor, which getInstance only reaches after
     * storing its argument in activity, so the static field is already set when getMainLooper is
     * called.
     */
    private Handler mainHandler = new Handler(activity.getMainLooper());

    /**
     * Replaces the stored Activity on every call, even when the instance already exists, while the
     * provider handlers keep the Activity from the first call because the constructor runs only
     * once.
     */
    public static PassportManager getInstance(Activity a) {
        activity = a;
        LogUtil.debug(TAG, "activity=" + a);
        if (instance == null)
            instance = new PassportManager();

        return instance;
    }

    /**
     * A handler stays null when its provider is disabled in settings at construction; the matching
     * loginWith method then skips the provider without calling the callback.
     */
    private PassportManager() {
        if (GumpSDK.getSettings().isFbEnable())
            fbAuth = new FbLoginHandler(activity);
        if (GumpSDK.getSettings().isGoogleEnable())
            googleAuth = new GoogleLoginHandler(activity);
        if (GumpSDK.getSettings().isLineEnable())
            lineAuth = new LineLoginHandler(activity);
    }

    /**
     * Records the start time and routes by type. The fragment is read only in the Gump session and
     * account cases, so provider types do not touch it. ACCOUNT_TYPE_FB_WEB takes the same
     * Facebook path as ACCOUNT_TYPE_FB, and a type matching no case returns without calling the
     * callback.
     */
    public void dispatchLogin(Fragment fragment, int type, final PassportCallback callback) {
        loginStartTime = System.currentTimeMillis();

        LogUtil.debug(TAG, "dispatchLogin type=" + type);
        switch (type) {
            case GumpPreference.ACCOUNT_TYPE_FB:
                loginWithFacebook(callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                loginWithGoogle(callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_LINE:
                loginWithLine(callback);
                break;
            case PassportCallback.TYPE_GUMP_SESSION:
                quickLogin(fragment.getActivity(), callback);
                break;
            case PassportCallback.TYPE_ACCOUNT:
                // An account login here re-validates the stored session instead of sending
                // credentials; the password path is login.
                verifySession(fragment.getActivity(), type, callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_FB_WEB:
                loginWithFacebook(callback);
                break;
            default:
                break;
        }
    }

    /**
     * On a success code, records TYPE_GUMP_SESSION as both the last and the current login type and
     * passes a GumpUser built from the response to the callback. Unlike login, it does not store
     * the new session key through AccessToken.
     */
    public void quickLogin(final Activity activity, final PassportCallback callback) {

        ApiClient.getInstance().quickLogin().subscribe(new Subscriber<ApiResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Any Throwable from the request, whatever its cause, is reported as
                // ERROR_NETWORK.
                if (null != callback) {
                    callback.onError(PassportCallback.ERROR_NETWORK, "network error");
                }
            }

            @Override
            public void onNext(ApiResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ApiResponse resp) {
                LogUtil.info(TAG, "quickLogin resp:" + resp);
                if (resp.getCode() == ResponseParser.CODE_SUCCESS) {
                    // Set before the callback runs, so a listener already sees the new product id.
                    GumpSDK.productId = resp.getUid();
                    GumpPreference.getInstance(activity).setLastLoginType(PassportCallback.TYPE_GUMP_SESSION);
                    GumpPreference.getInstance(activity).setLoginType(PassportCallback.TYPE_GUMP_SESSION);
                    GumpUser user = new GumpUser();
                    user.setAccountType(PassportCallback.TYPE_GUMP_SESSION);
                    GumpSessionKey sessionKey = GumpSessionKey.createFromString(resp.getSessionKey());
                    user.setSessionKey(sessionKey);
                    user.setUid(resp.getUid());
                    if (callback != null) {
                        callback.onActionSucced(PassportCallback.TYPE_GUMP_SESSION, user);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(PassportCallback.ERROR_GENERIC, "quick login respose error");
                    }
                }
            }
        });
    }

    /**
     * Asks the server whether the stored Gump session is still valid for the saved uid and, if so,
     * extends its local expiry. When no session key is stored, it reports ERROR_GENERIC before any
     * request is made. The activity parameter shadows the static field, so the toasts and
     * preferences here use the caller's Activity.
     */
    private void verifySession(Activity activity, final int type, final PassportCallback callback) {
        final GumpSessionKey sessionKey = AccessToken.getCurrentAccessToken(TokenType.GUMP_SESSION);
        if (sessionKey == null) {
            if (callback != null) {
                callback.onError(PassportCallback.ERROR_GENERIC, "session is not exists");
            }
            return;
        }
        // Read once and captured by the subscriber, which on success also uses it as
        // GumpSDK.productId and as the user's uid.
        final String userId = GumpPreference.getInstance(activity).getGumpUid();
        Map<String, Object> params = ApiClient.getInstance().getBaseParams();
        params.put("sessionKey", sessionKey.token);
        params.put("userId", userId);

        ApiClient.getInstance().verifySession(params).subscribe(new Subscriber<ApiResponse>(){
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                LogUtil.showDebugToast(activity, "服务器无返回数据！！");
                if (null != callback) {
                    callback.onError(PassportCallback.ERROR_NETWORK, "network error");
                }
            }

            @Override
            public void onNext(ApiResponse response) {

                handleResponse(response);
            }

            public void handleResponse(ApiResponse resp) {
                if (resp.getCode() == ResponseParser.CODE_SUCCESS) {
                    // expiresIn counts seconds from now: a value of 3600 becomes the current time
                    // plus 3,600,000 ms. Zero or a negative value is reported as
                    // ERROR_SESSION_EXPIRED, even though the response code is a success.
                    long seconds = resp.getExpiresIn();
                    if (seconds > 0) {
                        GumpSDK.productId = userId;
                        // Keeps the same token string and replaces only the expiry date, then
                        // stores the result as the current session.
                        GumpSessionKey newSessionKey = new GumpSessionKey(sessionKey.token, new Date(seconds * 1000 + new Date().getTime()));
                        AccessToken.setCurrentAccessToken(newSessionKey);
                        GumpUser user = new GumpUser();
                        user.setUid(userId);
                        user.setSessionKey(newSessionKey);
                        // The user keeps the caller's account type (for example ACCOUNT_TYPE_FB),
                        // while the type passed to the callback is always TYPE_GUMP_SESSION.
                        user.setAccountType(type);
                        if (callback != null) {
                            callback.onActionSucced(PassportCallback.TYPE_GUMP_SESSION, user);
                        }
                    } else if (callback != null) {
                        callback.onError(PassportCallback.ERROR_SESSION_EXPIRED, "SessionKey has expired ");
                    }
                } else if (resp.getCode() == 100015 || resp.getCode() == 100016) {
                    if (callback != null) {
                        callback.onError(PassportCallback.ERROR_SESSION_EXPIRED, "SessionKey has expired ");
                    }
                } else {
                    // Any other code shows a debug toast with the whole response and then reports
                    // ERROR_GENERIC.
                    LogUtil.showDebugToast(activity, "response:" + resp);
                    if (callback != null) {
                        callback.onError(PassportCallback.ERROR_GENERIC, "verify session response has error");
                    }
                }
            }
        });
    }

    /**
     * Sends the email and the XorEncoder-encoded password, so the plain password is not put into
     * params. On success it saves the login type, last login type, quick username, uid and user
     * history, then stores the session key and sets GumpSDK.productId, all before the callback
     * runs.
     */
    public void login(Activity activity, final String username, String password, final PassportCallback callback) {

        Map<String, Object> params = ApiClient.getInstance().getBaseParams();
        params.put(ApiEndpoints.ParamKeys.KEY_EMAIL, username);
        params.put(ApiEndpoints.ParamKeys.KEY_ENCRYPT, XorEncoder.encode(password));

        ApiClient.getInstance().login(params).subscribe(new Subscriber<ApiResponse>(){

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                e.printStackTrace();
                if (null != callback) {
                    callback.onError(PassportCallback.ERROR_NETWORK, "network error");
                }
            }

            @Override
            public void onNext(ApiResponse response) {

                handleResponse(response);
            }


            public void handleResponse(ApiResponse resp) {
                if (resp.getCode() == ResponseParser.CODE_SUCCESS) {
                    GumpPreference.getInstance(activity).setLoginType(PassportCallback.TYPE_ACCOUNT);
                    GumpPreference.getInstance(activity).setLastLoginType(PassportCallback.TYPE_ACCOUNT);
                    GumpPreference.getInstance(activity).setQuickUname(username);
                    GumpPreference.getInstance(activity).setGumpUid(resp.getUid());
                    GumpPreference.getInstance(activity).addUserHistory(username);
                    GumpSessionKey sessionKey = GumpSessionKey.createFromString(resp.getSessionKey());
                    // Stored here so that later isGumpSessionValid and verifySession calls find
                    // this session.
                    AccessToken.setCurrentAccessToken(sessionKey);
                    GumpSDK.productId = resp.getUid();
                    if (null != callback) {
                        GumpUser user = new GumpUser();
                        user.setUid(resp.getUid());
                        user.setSessionKey(sessionKey);
                        user.setAccountType(PassportCallback.TYPE_ACCOUNT);
                        // The callback type is TYPE_GUMP_SESSION while the user's account type is
                        // TYPE_ACCOUNT, so listeners that need the account type must read it from
                        // the user object.
                        callback.onActionSucced(PassportCallback.TYPE_GUMP_SESSION, user);
                    }
                } else if (resp.getCode() == 100010) {
                    if (null != callback) {
                        callback.onError(PassportCallback.ERROR_PASSWORD_INVALID, "password is invilad");
                    }
                } else if (resp.getCode() == 100012) {
                    if (null != callback) {
                        callback.onError(PassportCallback.ERROR_USER_NOT_FOUND, "user is not exists");
                    }
                } else {
                    if (null != callback) {
                        callback.onError(PassportCallback.ERROR_GENERIC, "login response error");
                    }
                    LogUtil.showDebugToast(activity, "response:" + resp);
                }
            }
        });
    }

    /**
     * Encodes both passwords with XorEncoder before the request; the activity parameter is not
     * read. Success reports TYPE_ACCOUNT with a null object, and the failure codes map as in
     * login: 100010 to ERROR_PASSWORD_INVALID, 100012 to ERROR_USER_NOT_FOUND, anything else to
     * ERROR_GENERIC.
     */
    public void modifyPassword(Activity activity, String uid, String oldPassword, String newPassword, final PassportCallback callback) {

        ApiClient.getInstance().modifyPassword(uid, XorEncoder.encode(oldPassword), XorEncoder.encode(newPassword))
                .subscribe(new Subscriber<ApiStatusResponse>(){

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (null != callback)
                            callback.onError(PassportCallback.ERROR_NETWORK, "network has error");
                    }

                    @Override
                    public void onNext(ApiStatusResponse response) {

                        handleStatus(response);
                    }

                    public void handleStatus(ApiStatusResponse resp) {
                        switch (resp.getCode()) {
                            case ResponseParser.CODE_SUCCESS:
                                if (callback != null)
                                    callback.onActionSucced(PassportCallback.TYPE_ACCOUNT, null);
                                break;
                            case 100010:
                                if (callback != null)
                                    callback.onError(PassportCallback.ERROR_PASSWORD_INVALID, "password is invalid");
                                break;
                            case 100012:
                                if (callback != null)
                                    callback.onError(PassportCallback.ERROR_USER_NOT_FOUND, "user is not exists");
                                break;
                            default:
                                if (callback != null)
                                    callback.onError(PassportCallback.ERROR_GENERIC, "modpass response has error");
                                break;
                        }

                    }
                });
    }

    /**
     * Sends the username and the encoded new password with no old password. Success reports
     * TYPE_RESET_PASSWORD with a null object, code 100012 gives ERROR_USER_NOT_FOUND and other
     * codes give ERROR_GENERIC.
     */
    public void resetPassword(Activity activity, String username, String password, final PassportCallback callback) {

        ApiClient.getInstance().resetPassword(username, XorEncoder.encode(password))
                .subscribe(new Subscriber<ApiStatusResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (null != callback)
                            callback.onError(PassportCallback.ERROR_NETWORK, "network has error");
                    }

                    @Override
                    public void onNext(ApiStatusResponse response) {
                        handleStatus(response);
                    }


                    public void handleStatus(ApiStatusResponse statusResponse) {
                        // A null status response leads to no callback call at all.
                        if (statusResponse != null) {
                            if (statusResponse.getCode() == ResponseParser.CODE_SUCCESS) {
                                if (callback != null)
                                    callback.onActionSucced(PassportCallback.TYPE_RESET_PASSWORD, null);

                            } else if (statusResponse.getCode() == 100012) {
                                if (callback != null)
                                    callback.onError(PassportCallback.ERROR_USER_NOT_FOUND, "user is not exists");
                            } else {
                                if (callback != null)
                                    callback.onError(PassportCallback.ERROR_GENERIC, "reset password response has error");
                            }
                        }
                    }
                });
    }

    private long remainingDelay() {
        long passed = System.currentTimeMillis() - loginStartTime;
        long remaining = 3000 - passed;
        return remaining >= 0 ? remaining : 0;
    }

    private long loginStartTime;

    /**
     * When the stored Gump session is missing or expired, hands the current Facebook token,
     * possibly null, to the Facebook handler. Otherwise it re-validates the session with
     * ACCOUNT_TYPE_FB. With Facebook disabled at construction, the first branch does nothing and
     * the callback is not called.
     */
    public void loginWithFacebook(final PassportCallback callback) {
        if (!isGumpSessionValid()) {
            if (null != fbAuth) {
                FBAccessToken fbToken = AccessToken.getCurrentAccessToken(TokenType.FB_TOKEN);
                fbAuth.loginWithToken(fbToken, callback);
            }
        } else {
            // Passes the static activity field, that is, the Activity from the most recent
            // getInstance call.
            verifySession(activity, GumpPreference.ACCOUNT_TYPE_FB, callback);
        }
    }

    /**
     * Same flow as Facebook, using the Google handler's handleLoginResult and ACCOUNT_TYPE_GOOGLE
     * when the session is still valid.
     */
    public void loginWithGoogle(final PassportCallback callback) {
        if (!isGumpSessionValid()) {
            if (null != googleAuth) {
                GoogleAccessToken googleToken = AccessToken.getCurrentAccessToken(TokenType.GOOGLE_TOKEN);
                googleAuth.handleLoginResult(googleToken, callback);
            }
        } else {
            verifySession(activity, GumpPreference.ACCOUNT_TYPE_GOOGLE, callback);
        }
    }

    /**
     * Same flow as Facebook, using the Line handler's handleLoginResult and ACCOUNT_TYPE_LINE when
     * the session is still valid.
     */
    public void loginWithLine(final PassportCallback callback) {
        if (!isGumpSessionValid()) {
            if (null != lineAuth) {
                LineAccessToken lineToken = AccessToken.getCurrentAccessToken(TokenType.LINE_TOKEN);
                lineAuth.handleLoginResult(lineToken, callback);
            }
        } else {
            verifySession(activity, GumpPreference.ACCOUNT_TYPE_LINE, callback);
        }
    }

    /**
     * Without a stored session, reports logout success at once and sends no request. Otherwise the
     * request runs on the io scheduler and results arrive on the Android main thread. Both
     * completion and failure report TYPE_LOGOUT success, so logout never calls onError.
     */
    public void logout(final PassportCallback callback) {
        final String userId = GumpPreference.getInstance(activity).getGumpUid();
        GumpSessionKey sessionKey = AccessToken.getCurrentAccessToken(TokenType.GUMP_SESSION);
        if (sessionKey == null) {
            if (callback != null) {
                callback.onActionSucced(PassportCallback.TYPE_LOGOUT, null);
            }
            return;
        }
        ApiClient.getInstance().logout(userId, sessionKey.token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    // With an Observer, onNext and its token replacement come before onCompleted,
                    // so the local session is already replaced when the callback hears of the
                    // logout.
                    @Override
                    public void onCompleted() {
                        if (callback != null) {
                            callback.onActionSucced(PassportCallback.TYPE_LOGOUT, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the stored session is still replaced with a new
                        // WeChatAccessToken of type GUMP_SESSION, as handleBody does on success,
                        // so the local replacement happens whether or not the server answered.
                        AccessToken.setCurrentAccessToken(new WeChatAccessToken(TokenType.GUMP_SESSION));
                        if (callback != null) {
                            callback.onActionSucced(PassportCallback.TYPE_LOGOUT, null);
                        }
                    }

                    @Override
                    public void onNext(ResponseBody body) {
                        handleBody(body);
                    }

                    public void handleBody(ResponseBody body) {
                        AccessToken.setCurrentAccessToken(new WeChatAccessToken(TokenType.GUMP_SESSION));
                    }
                });
    }

    /**
     * False when no session key is stored or it has expired; this decides whether each loginWith
     * method goes to its provider or re-validates the session.
     */
    private boolean isGumpSessionValid() {
        GumpSessionKey sessionKey = AccessToken.getCurrentAccessToken(TokenType.GUMP_SESSION);
        return (sessionKey != null) && !sessionKey.isExpired();
    }

    /**
     * Reads FBAccessToken's own static accessor, called twice, rather than
     * AccessToken.getCurrentAccessToken with a token type.
     */
    public boolean isFacebookLoggedIn() {
        return FBAccessToken.getCurrentAccessToken() != null && !FBAccessToken.getCurrentAccessToken().isExpired();
    }

    public boolean isGoogleLoggedIn() {
        return AccessToken.getCurrentAccessToken(TokenType.GOOGLE_TOKEN) != null && !AccessToken.getCurrentAccessToken(TokenType.GOOGLE_TOKEN).isExpired();
    }

    /**
     * Line counts as logged in until its refresh expiry, whereas the Facebook and Google checks
     * use isExpired.
     */
    public boolean isLineLoggedIn() {
        return LineAccessToken.getCurrentAccessToken() != null && !LineAccessToken.getCurrentAccessToken().isRefreshExpired();
    }
}
