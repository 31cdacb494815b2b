package com.fenvedex.engine;

/**
 * Base of engine objects that work under a configuration.
 */
public abstract class ConfigurableObject {

    protected final Config context;

    protected ConfigurableObject(Config settings) {
        context = settings;
    }
}
