/*
 * Callback contract for passport operations: success arrives with a positive operation type and a
 * result object, failure with a negative error code and a message.
 */
package com.lormebex.sdk.passport;

public interface PassportCallback {
    int TYPE_ACCOUNT = 1;
    int TYPE_RESET_PASSWORD = 2;
    int TYPE_LOGOUT = 3;
    int TYPE_GUMP_SESSION = 4;

    int ERROR_GENERIC = -1;
    int ERROR_PASSWORD_INVALID = -2;
    int ERROR_USER_NOT_FOUND = -3;
    int ERROR_NETWORK = -4;
    int ERROR_SERVER = -5;
    int ERROR_INVALID_DATA = -6;
    int ERROR_SESSION_EXPIRED = -7;

    void onActionSucced(int type, Object obj);

    void onError(int errCode, String errorMsg);
}
