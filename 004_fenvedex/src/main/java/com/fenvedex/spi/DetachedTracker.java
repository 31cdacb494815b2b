package com.fenvedex.spi;

import com.fenvedex.engine.Value;

/**
 * Tracks an object that left its manager but keeps its identity and version.
 */
public interface DetachedTracker extends Tracker {

    Object getObjectId();

    Value getPrimaryKey();

    long getVersion();
}
