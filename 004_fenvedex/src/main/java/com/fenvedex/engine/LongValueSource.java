package com.fenvedex.engine;

/**
 * Supplies values by a long position.
 */
public interface LongValueSource {
    
    //
    // Return the value at the given position.
    //
    public Object getValueAt(long position);
}
