package com.lormebex.sdk.callback;

/**
 * Single yes/no outcome callback for operations that report only success or failure.
 */
public interface ResultCallback {

    /**
     * <p> Result callback</p>
     *
     * @param result true if success, false otherwise
     */
    void onResult(boolean result);

}
