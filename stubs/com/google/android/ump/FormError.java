// Stand-in for the consent service's form error: code and message.
package com.google.android.ump;

public class FormError {

    /** Error codes the stand-in gives. */
    public static class ErrorCode {
        /** The form asked for is not required for this user. */
        public static final int INVALID_OPERATION = 3;
    }

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
