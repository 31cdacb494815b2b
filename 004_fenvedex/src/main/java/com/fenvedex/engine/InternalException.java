package com.fenvedex.engine;

/**
 * An engine fault that no user action explains.
 */
public class InternalException extends RuntimeException {

    public InternalException() {
    }

    public InternalException(Throwable cause) {
        super(cause);
    }

    public InternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
