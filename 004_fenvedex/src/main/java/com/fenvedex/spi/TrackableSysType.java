package com.fenvedex.spi;

/**
 * A system value (collection, map, date) that tracks its own changes; its content is null while
 * it is not loaded.
 */
public interface TrackableSysType {

    Object __odbGetContent();
}
