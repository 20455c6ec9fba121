package com.lormebex.sdk.callback;

import com.lormebex.sdk.bean.GumpUser;

/**
 * Callbacks a login flow reports to the caller. The negative CODE_ constants are the values passed
 * as the code of onLoginFailed.
 */
public interface LoginStateListener {

    int CODE_ERROR = -1;
    int CODE_SESSION_EXPIRED = -2;
    int CODE_PLAT_TOKEN_EXPIRED = -3;
    int CODE_NETWORK_EXCEPTION = -4;

    /**
     * <p>Login failed</p>
     *
     * @param code    error code
     * @param message error message
     */
    void onLoginFailed(int code, final String message);

    /**
     * <p>Login canceled</p>
     */
    void onLoginCanceled();

    /**
     * <p>Login succeed</p>
     *
     * @param userInfo GumpUser
     * @see GumpUser
     */
    void onLoginSuccess(GumpUser userInfo);

    /**
     * <p>Permission Denied</p>
     * @param permissions permissions not granted
     */
    void onPermissionDenied(String[] permissions);

    /**
     * <p>Logout callback</p>
     */
    void onLogout();

}
