package com.fenvedex.engine;

import javax.persistence.Cache;
import javax.persistence.SharedCacheMode;

/**
 * The factory's second level cache. Objects are always read from the database file, so the
 * cache holds nothing and evicting does nothing.
 */
public final class SharedCache implements Cache {

    private SharedCacheMode mode = SharedCacheMode.UNSPECIFIED;

    public void setSharedCacheMode(SharedCacheMode mode) {
        if (mode != null) this.mode = mode;
    }

    public boolean contains(Class cls, Object primaryKey) {
        return false;
    }

    public void evict(Class cls, Object primaryKey) {
    }

    public void evict(Class cls) {
    }

    public void evictAll() {
    }
}
