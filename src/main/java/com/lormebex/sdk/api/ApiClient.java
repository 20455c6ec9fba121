/*
 * Wraps each server call as a lazy RxJava Observable. Nothing is sent until a subscriber arrives;
 * then post builds a form from the parameter map, POSTs it on the io scheduler and emits a
 * buffered copy of the body on the main thread. Most calls start from getBaseParams and add their
 * own fields. postForResponse and postForStatus map the body through readJson into ApiResponse or
 * ApiStatusResponse, while a few calls return the raw body or a JSONObject. HTTP, network and JSON
 * errors all reach the subscriber as onError.
 */
package com.lormebex.sdk.api;

import com.lormebex.sdk.ApiEndpoints;
import com.lormebex.sdk.ApiEndpoints.ParamKeys;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.util.DeviceInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Calls of the SDK's server: a form POST to ApiEndpoints.getBaseUrl() plus the call's path. Each
 * Observable runs the request and reads its answer on the io scheduler, and delivers on the main
 * thread.
 */
public class ApiClient {

    /**
     * Created under the class lock by getInstance, so one OkHttpClient and its connection pool
     * serve every call.
     */
    private static ApiClient instance;

    private final OkHttpClient httpClient = new OkHttpClient();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * appId, channelId and deviceId, which every call sends.
     */
    public Map<String, Object> getBaseParams() {
        // A new map on each call, so callers can add fields without affecting other calls. Null
        // values are allowed here; post drops them.
        Map<String, Object> params = new HashMap<>();
        params.put(ParamKeys.KEY_APP_ID, GumpSDK.appId);
        params.put(ParamKeys.KEY_CHANNEL_ID, GumpSDK.channelId);
        params.put(ParamKeys.KEY_DEVICE_ID, DeviceInfo.getDeviceId());
        return params;
    }

    private Observable<ResponseBody> post(final String path, final Map<String, Object> params) {
        // fromCallable defers the request to subscription time, and each new subscriber sends it
        // again.
        return Observable.fromCallable(new Callable<ResponseBody>() {
            @Override
            public ResponseBody call() throws Exception {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // Null values are left out instead of being sent as the string "null". For
                    // example, exchangeLineToken can omit refresh_token this way.
                    if (param.getValue() != null) {
                        form.add(param.getKey(), String.valueOf(param.getValue()));
                    }
                }
                // The path may already carry a query, as generateOrder's does; the form fields
                // then go in the body next to it.
                Request request = new Request.Builder().url(ApiEndpoints.getBaseUrl() + path).post(form.build()).build();
                // execute() blocks, which is why subscribeOn moves this work to the io scheduler.
                Response response = httpClient.newCall(request).execute();
                // Any status outside 2xx closes the response and becomes onError, through an
                // IOException whose text names the path and the status, for example 500.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException(path + " answered HTTP " + response.code());
                }
                ResponseBody body = response.body();
                // bytes() reads the whole body and closes it, so the connection is released here.
                // The copy can still be read later on the main thread.
                return ResponseBody.create(body.contentType(), body.bytes());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<ApiResponse> postForResponse(String path, Map<String, Object> params) {
        return post(path, params).map(new Func1<ResponseBody, ApiResponse>() {
            @Override
            public ApiResponse call(ResponseBody body) {
                // A body that is not a JSON object makes readJson throw, and RxJava delivers that
                // throw as onError.
                return ApiResponse.fromJson(readJson(body));
            }
        });
    }

    private Observable<ApiStatusResponse> postForStatus(String path, Map<String, Object> params) {
        return post(path, params).map(new Func1<ResponseBody, ApiStatusResponse>() {
            @Override
            public ApiStatusResponse call(ResponseBody body) {
                return ApiStatusResponse.fromJson(readJson(body));
            }
        });
    }

    private static JSONObject readJson(ResponseBody body) {
        try {
            return new JSONObject(body.string());
        } catch (Exception e) {
            // Func1.call cannot throw checked exceptions, so JSON and IO errors are wrapped as
            // unchecked ones.
            throw new RuntimeException(e);
        }
    }

    public Observable<ResponseBody> fetchInitParams() {
        Map<String, Object> params = getBaseParams();
        // Only the init call sends the app key.
        params.put(ParamKeys.KEY_APP_KEY, GumpSDK.appKey);
        return post(ApiEndpoints.INIT_SDK_PATH, params);
    }

    public Observable<ResponseBody> fetchDisplaySwitch(String packageName, String gameVersion, String os) {
        Map<String, Object> params = getBaseParams();
        params.put(ParamKeys.KEY_PACKAGE_NAME, packageName);
        params.put(ParamKeys.KEY_GAME_VER, gameVersion);
        params.put(ParamKeys.KEY_OS, os);
        return post(ApiEndpoints.CONTENT_DISPLAY_SWITCH_PATH, params);
    }

    public Observable<ApiResponse> quickLogin() {
        return postForResponse(ApiEndpoints.QUICK_REG_LOGIN_PATH, getBaseParams());
    }

    /**
     * Unlike most calls here, the caller supplies the whole map and nothing is added to it; the
     * same holds for login.
     */
    public Observable<ApiResponse> verifySession(Map<String, Object> params) {
        return postForResponse(ApiEndpoints.CHECK_SESSION_KEY_PATH, params);
    }

    public Observable<ApiResponse> login(Map<String, Object> params) {
        return postForResponse(ApiEndpoints.GUMP_LOGIN_PATH, params);
    }

    public Observable<ApiResponse> register(String email, String encryptedPwd) {
        Map<String, Object> params = getBaseParams();
        params.put(ParamKeys.KEY_EMAIL, email);
        params.put(ParamKeys.KEY_ENCRYPT, encryptedPwd);
        return postForResponse(ApiEndpoints.GUMP_REG_PATH, params);
    }

    public Observable<ApiStatusResponse> modifyPassword(String uid, String encryptedOldPwd, String encryptedNewPwd) {
        Map<String, Object> params = getBaseParams();
        params.put(ParamKeys.KEY_USER_ID, uid);
        params.put(ParamKeys.KEY_OLD_PWD, encryptedOldPwd);
        params.put(ParamKeys.KEY_NEW_PWD, encryptedNewPwd);
        return postForStatus(ApiEndpoints.MOD_PASSWORD_PATH, params);
    }

    public Observable<ApiStatusResponse> resetPassword(String email, String encryptedPwd) {
        Map<String, Object> params = getBaseParams();
        params.put(ParamKeys.KEY_EMAIL, email);
        params.put(ParamKeys.KEY_ENCRYPT, encryptedPwd);
        return postForStatus(ApiEndpoints.RESET_PASSWORD_PATH, params);
    }

    public Observable<ApiResponse> checkFacebookLogin(String token) {
        Map<String, Object> params = getBaseParams();
        params.put("token", token);
        return postForResponse(ApiEndpoints.FACEBOOK_CHECK_LOGIN_PATH, params);
    }

    public Observable<ApiResponse> exchangeGoogleToken(String token) {
        Map<String, Object> params = getBaseParams();
        params.put("token", token);
        return postForResponse(ApiEndpoints.GOOGLE_CLIENT_LOGIN_PATH, params);
    }

    /**
     * Sends the LINE access token, or the refresh token once it has expired; the answer carries
     * the user fields and a fresh LINE token (ResponseParser reads both).
     */
    public Observable<ResponseBody> exchangeLineToken(String accessToken, String refreshToken, String lineUserId) {
        Map<String, Object> params = getBaseParams();
        params.put("access_token", accessToken);
        // Null tokens are dropped by post, so either one of the two may be missing from the form.
        params.put("refresh_token", refreshToken);
        params.put("line_user_id", lineUserId);
        return post(ApiEndpoints.LINE_LOGIN_PATH, params);
    }

    public Observable<ResponseBody> logout(String userId, String sessionKey) {
        Map<String, Object> params = getBaseParams();
        params.put(ParamKeys.KEY_USER_ID, userId);
        params.put(ParamKeys.KEY_SESSION_KEY, sessionKey);
        return post(ApiEndpoints.SESSION_KEY_PATH, params);
    }

    /**
     * Asks for an order for the cashier's url query; the answer carries its "orderId".
     */
    public Observable<JSONObject> generateOrder(String urlQuery, Map<String, Object> params) {
        // urlQuery goes on the path as a real URL query while params go in the form body, so the
        // server gets both sets, and any error text from post includes the query.
        return post(ApiEndpoints.ORDER_GENERATE_PATH + "?" + urlQuery, params).map(new Func1<ResponseBody, JSONObject>() {
            @Override
            public JSONObject call(ResponseBody body) {
                return readJson(body);
            }
        });
    }

    /**
     * Has the server check a Google Play purchase made for one of its orders.
     */
    public Observable<ApiStatusResponse> checkGooglePurchase(String orderId, String sku, String purchaseToken) {
        Map<String, Object> params = getBaseParams();
        params.put(ParamKeys.KEY_ORDER_ID, orderId);
        params.put(ParamKeys.KEY_GP_SKU_ID, sku);
        params.put("purchaseToken", purchaseToken);
        return postForStatus(ApiEndpoints.GP_PAY_PATH, params);
    }
}
