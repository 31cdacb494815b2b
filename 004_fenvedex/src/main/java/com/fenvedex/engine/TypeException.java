package com.fenvedex.engine;

/**
 * A user error about a value that could not be converted; carries that value.
 */
public class TypeException extends UserException {

    private final String value;

    public TypeException(int module, int code, String message, Throwable cause, String value) {
        super(module, code, message, cause);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
