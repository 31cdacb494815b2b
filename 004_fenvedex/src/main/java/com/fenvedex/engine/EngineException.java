package com.fenvedex.engine;

import java.io.PrintWriter;

/**
 * A failure reported by the database side, optionally carrying the user error behind it.
 */
public class EngineException extends RuntimeException {

    private final UserException userException;

    public EngineException(String message, UserException userException) {
        super(message, userException);
        this.userException = userException;
    }

    public UserException getUserException() {
        return userException;
    }

    public void printStackTo(PrintWriter writer) {
        printStackTrace(writer);
    }
}
