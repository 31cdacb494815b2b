package com.fenvedex.engine;

/**
 * The outcome of an update or delete query: how many objects it changed.
 */
public final class QueryResult {

    private final Long count;
    private final long affectedEntryPos;

    public QueryResult(long count, long affectedEntryPos) {
        this.count = count;
        this.affectedEntryPos = affectedEntryPos;
    }

    public Long getCount() {
        return count;
    }

    public long getAffectedEntryPos() {
        return affectedEntryPos;
    }
}
