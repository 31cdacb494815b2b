package com.fenvedex.spi;

/**
 * A type known to the engine: an entity, embeddable or mapped superclass, or a plain system type.
 */
public interface OType {

    /** True only for the type of java.lang.Object. */
    boolean isObject();

    Class getSysType();

    boolean isEmbeddable();

    boolean isEntity();
}
