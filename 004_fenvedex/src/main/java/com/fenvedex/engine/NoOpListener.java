/*
 * Does nothing on open and close and always reports itself invalid; the private constructor leaves
 * the shared INSTANCE as the only object.
 */
package com.fenvedex.engine;

/**
 * A no-operation implementation.
 */
public final class NoOpListener implements Executable {
    
    public static NoOpListener INSTANCE = new NoOpListener();

    private NoOpListener() {
    }

    public void open() {
    }
    
    public boolean isValid() {
        return false;
    }
    
    public final void close() {
    }

}
