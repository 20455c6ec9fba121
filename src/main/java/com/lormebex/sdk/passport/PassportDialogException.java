/*
 * Passport exception that also carries a web view error code and a URL, both set at construction
 * and printed by toString together with the message.
 */
package com.lormebex.sdk.passport;

public class PassportDialogException extends PassportException {
    static final long serialVersionUID = 1L;
    private int webViewErrorCode;
    private String url;

    public PassportDialogException(String message, int webViewErrorCode, String url) {
        super(message);
        this.webViewErrorCode = webViewErrorCode;
        this.url = url;
    }

    public int getWebViewErrorCode() {
        return this.webViewErrorCode;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public final String toString() {
        // The message part goes through getMessage, so an error code set to CANCELED_CODE through
        // setErrorCode would print the cancel text here.
        return "{PassportDialogException: errorCode: " + getWebViewErrorCode() + ", message: " + getMessage() + ", url: " + getUrl() + "}";
    }
}
