package com.ixvero.android.lib.error;

/**
 * The app's error: a code (an HmErrorType code or an HTTP status), a message and the description
 * that the server sent, which the error dialogs show.
 */
public class HmException extends Exception {

    private final int code;
    private final String description;

    public HmException(int code, String message, String description) {
        super(message);
        this.code = code;
        this.description = description;
    }

    public HmException(String message) {
        this(0, message, message);
    }

    public HmException(Exception cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        if (cause instanceof HmException) {
            this.code = ((HmException) cause).getCode();
            this.description = ((HmException) cause).getDescription();
        } else {
            this.code = 0;
            this.description = null;
        }
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
