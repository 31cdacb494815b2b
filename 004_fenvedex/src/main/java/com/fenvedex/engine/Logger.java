package com.fenvedex.engine;

import java.util.logging.Level;

/**
 * The engine's log: system errors at WARNING, user errors at FINE, through java.util.logging.
 */
public final class Logger {

    private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.fenvedex");

    public void logSystem(Throwable err) {
        log.log(Level.WARNING, String.valueOf(err.getMessage()), err);
    }

    public void logUser(Throwable err) {
        log.log(Level.FINE, String.valueOf(err.getMessage()), err);
    }
}
