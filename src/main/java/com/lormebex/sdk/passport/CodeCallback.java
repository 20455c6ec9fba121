/*
 * Single-method callback that is handed an integer error code.
 */
package com.lormebex.sdk.passport;

public interface CodeCallback {
    void onCodeReceived(int errorCode);
}
