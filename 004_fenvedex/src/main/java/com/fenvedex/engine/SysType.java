package com.fenvedex.engine;

import com.fenvedex.spi.OType;

/**
 * A type that is no entity: a basic value type, or Object itself.
 */
public final class SysType implements OType {

    private final Class type;

    public SysType(Class type) {
        this.type = type;
    }

    public boolean isObject() {
        return type == Object.class;
    }

    public Class getSysType() {
        return type;
    }

    public boolean isEmbeddable() {
        return false;
    }

    public boolean isEntity() {
        return false;
    }
}
