package com.fenvedex.engine;

/**
 * Thrown on a state the engine's code never expects (a bug, not a user error).
 */
public class InternalException extends RuntimeException {

    public InternalException() {
        super("Internal error");
    }

    public InternalException(Throwable cause) {
        super("Internal error", cause);
    }
}
