package com.lormebex.sdk.passport;

public class PassportDialogException extends PassportException {
    static final long serialVersionUID2 = 1L;
    private int errorCode2;
    private String url;

    public PassportDialogException(String message, int errorCode2, String url) {
        super(message);
        this.errorCode2 = errorCode2;
        this.url = url;
    }

    public int getErrorCode2() {
        return this.errorCode2;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public final String toString() {
        return "{PassportDialogException: errorCode: " + getErrorCode2() + ", message: " + getMessage() + ", url: " + getUrl() + "}";
    }
}
