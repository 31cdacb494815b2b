/*
 * Adds open, validity check and close calls to the Lifecycle contract.
 */
package com.fenvedex.engine;

public interface Executable extends Lifecycle {

    public abstract void open();

    public abstract boolean isValid();

    public abstract void close();
    
}
