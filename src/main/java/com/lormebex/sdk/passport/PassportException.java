/*
 * Unchecked exception for passport failures that can carry an integer error code, set by the int
 * constructor or by the setter; when that code equals CANCELED_CODE, the message is replaced by a
 * fixed cancel text.
 */
package com.lormebex.sdk.passport;

public class PassportException extends RuntimeException {
    public static int CANCELED_CODE = 100;
    public static int ERROR_CODE = 110;
    static final long serialVersionUID = 1L;
    private int errorCode;

    public PassportException(int code) {
        this.errorCode = code;
    }

    public PassportException() {
    }

    public PassportException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Builds the message with String.format, so a pattern that does not match its arguments throws
     * before the exception exists.
     */
    public PassportException(String msgFormat, Object... args) {
        this(String.format(msgFormat, args));
    }

    public PassportException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PassportException(Throwable throwable) {
        super(throwable);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        // Every other constructor leaves errorCode at 0, so only the int constructor or
        // setErrorCode can produce the cancel text.
        return this.errorCode == CANCELED_CODE ? "Canceled by user." : super.getMessage();
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
