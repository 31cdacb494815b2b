package com.fenvedex.engine;

import java.util.Properties;

/**
 * Engine settings shared by a factory and its managers.
 */
public final class Config {

    private final Properties settings = new Properties();
    private final Logger logger = new Logger();

    public String get(String name) {
        return settings.getProperty(name);
    }

    public void set(String name, String value) {
        settings.setProperty(name, value);
    }

    public Logger getLogger() {
        return logger;
    }
}
