package com.fenvedex.engine;

/**
 * An error the user can act on, created from an ErrorMessage: it carries the message's module and
 * code, and a detail added after the message.
 */
public class UserException extends RuntimeException {

    private final int module;
    private final int code;
    private String detail = "";

    public UserException(int module, int code, String message, Throwable cause) {
        super(message, cause);
        this.module = module;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Attaches all the causes; the first is the direct cause, the others are added as suppressed.
     */
    public void setCauses(Throwable[] causes) {
        for (int i = 1; i < causes.length; i++) {
            addSuppressed(causes[i]);
        }
    }

    /**
     * Appends the detail to the message and returns this exception.
     */
    public UserException withDetail(String detail) {
        this.detail += detail;
        return this;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + detail;
    }
}
