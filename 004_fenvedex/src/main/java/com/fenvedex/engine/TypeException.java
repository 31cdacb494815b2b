package com.fenvedex.engine;

/**
 * A UserException about a value that does not fit its type; it carries the value.
 */
public class TypeException extends UserException {

    private final String value;

    public TypeException(int module, int code, String message, Throwable cause, String value) {
        super(module, code, message, cause);
        this.value = value;
    }
}
