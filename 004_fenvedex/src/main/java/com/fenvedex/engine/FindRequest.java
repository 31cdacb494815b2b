package com.fenvedex.engine;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;

/**
 * A request to find one entity object by type and primary key, or to load again the state of a
 * managed one.
 */
public final class FindRequest {

    public int typeId;
    public Value primaryKey;
    public EntityEntry entry;
    public boolean refresh;
    public boolean cacheable;
    public boolean allowLoad;
    public boolean createPlaceholder;
    public CacheRetrieveMode cacheRetrieveMode;
    public CacheStoreMode cacheStoreMode;
    public int lockTimeout = -1;
    public int lockLevel;
    public int depth = -1;
    public int fetchMode;
    public FetchPlan fetchPlan;
    public Object context;
    public Object sessionState;

    public FindRequest() {
    }

    public FindRequest(EntityEntry entry) {
        this.entry = entry;
        typeId = entry.getType().getId();
        primaryKey = entry.getPrimaryKey();
    }
}
