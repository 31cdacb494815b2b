package com.fenvedex.spi;

/**
 * Tracks the persistence state of one object for the engine.
 */
public interface Tracker {
}
