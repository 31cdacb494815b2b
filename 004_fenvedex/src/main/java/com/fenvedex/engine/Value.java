/*
 * Wraps a key object so that two wrappers are equal, and hash alike, exactly when the wrapped
 * objects are equal by their own equals, which lets keys serve in hash-based collections.
 */
package com.fenvedex.engine;

/**
 * A primary key value, compared by content.
 */
public final class Value {

    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Value && ((Value)obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
