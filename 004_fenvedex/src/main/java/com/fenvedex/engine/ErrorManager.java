package com.fenvedex.engine;

/**
 * Checks arguments and turns engine errors into the exceptions of the JPA API.
 */
public final class ErrorManager {

    public static void assertNotNull(Object value) {
        ErrorTranslator.assertNotNull(value);
    }

    public RuntimeException translate(RuntimeException e) {
        return ClassPath.translate(e);
    }
}
