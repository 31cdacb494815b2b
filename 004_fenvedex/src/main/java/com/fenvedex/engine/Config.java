package com.fenvedex.engine;

/**
 * Engine settings shared by a factory and its managers.
 */
public final class Config {

    private final Logger logger = new Logger();

    public Logger getLogger() {
        return logger;
    }
}
