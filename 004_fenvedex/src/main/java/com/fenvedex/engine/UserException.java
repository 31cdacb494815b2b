package com.fenvedex.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * An error caused by the user of the engine (a bad argument, a missing object, a failed query).
 * Created through the items of {@link ErrorMessages}.
 */
public class UserException extends RuntimeException {

    private final int module;
    private final int code;
    private Throwable[] causes;
    private final Map<String, Object> params = new HashMap<String, Object>();
    private String detail = "";

    public UserException(int module, int code, String message, Throwable cause) {
        super(message, cause);
        this.module = module;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The code as printed in messages, e.g. "341" for code 41 of module 3.
     */
    public String getErrorCode() {
        return String.valueOf(module * 100 + code);
    }

    public void setCauses(Throwable[] causes) {
        this.causes = causes;
    }

    public Object getParam(String name) {
        return params.get(name);
    }

    public UserException setParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    /**
     * Appends the detail to the message and returns this exception.
     */
    public UserException withDetail(String detail) {
        this.detail += detail;
        return this;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + detail;
    }
}
