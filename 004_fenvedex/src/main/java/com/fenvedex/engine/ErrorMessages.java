package com.fenvedex.engine;

/**
 * The engine's error messages; $1, $2, ... in a template are replaced by the parameters.
 */
public final class ErrorMessages {

    public static final ErrorMessage INVALID_VALUE = new ErrorMessage(1, 101, "Invalid value: $1");
    public static final ErrorMessage VALIDATION_FAILED = new ErrorMessage(1, 131, "Failed to validate XML $1: $2");
    public static final ErrorMessage XML_SYNTAX_ERROR = new ErrorMessage(1, 132, "XML syntax error: $1");
}
