package com.fenvedex.engine;

/**
 * Holds query text and other state information.
 */
public final class QueryState implements Cloneable {

    /**
     * Cached hash code. Nothing here resets it, so text and options must not change after the
     * first hashCode call while this state is a cache key.
     */
    private int hash = -1; // negative means that hash value hasn't been computed yet.

    /**
     * Holds the query level.
     */
    public int level = 3;

    /**
     * Holds the query text.
     */
    public String text;

    /**
     * Holds the query options.
     */
    public QueryOptions options = null;

    /**
     * Holds the result mode constant.
     */
    public int resultMode = 1;

    /**
     * Holds true when the query is read-only.
     */
    public boolean readOnly;

    public boolean ordered;

    public boolean pending;

    /**
     * Holds true when the results are loaded lazily.
     */
    public boolean lazy;

    /**
     * Holds the query timeout.
     */
    public long timeout;

    /**
     * Holds the lock mode, or -1 when the query does not lock.
     */
    public int lockMode = -1;

    /**
     * Holds the maximum amount of results.
     */
    public int maxResults;
    /**
     * Holds the query language: 1 JDOQL, 2 JPQL, 3 the engine's own.
     */
    public int language;
    /**
     * Holds true when results are Tuples.
     */
    public boolean tuple;
    /**
     * Holds the lock timeout in milliseconds, or -1 when none is set.
     */
    public int lockTimeout = -1;
    /**
     * Holds true when a maximum result count was set explicitly.
     */
    public boolean hasMaxResults;
    /**
     * Holds the operation: 3 for an update or delete.
     */
    public int operationType;


    public QueryState() {
    }

    public QueryState(String text) {
        this.text = text;
    }

    public QueryState(String text, int level) {
        this.level = level;
        this.text = text;
    }

    public QueryState(QueryOptions options) {
        this.options = options;
    }

    /**
     * Copies every field, including the cached hash. Options are cloned so that changes to the
     * copy's options do not reach this state.
     */
    @Override
    public Object clone() {
        try {
            QueryState clone = (QueryState) super.clone();

            // deep clone
            if (options != null) clone.options = (QueryOptions) options.clone();
            return clone;
        }
        catch (CloneNotSupportedException e) {
            throw new InternalException(); // can't occur
        }
    }

    // replaces missing options with the shared default instance
    public void ensureOptions() {
        if (options == null) options = QueryOptions.DEFAULT;
    }

    /**
     * Result mode 3 marks a single-value query, which SchemaListener never serves from its result
     * cache.
     */
    public boolean isSingle() {
        return resultMode == 3;
    }

    /**
     * Compares the fields that affect compilation and results. States differing only in readOnly,
     * pending or timeout are equal, so they share cache entries.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        final QueryState state = (QueryState) obj;
        if (level != state.level) return false;
        if (!ArrayUtil.areEqual(text, state.text)) return false;
        if (!ArrayUtil.areEqual(options, state.options)) return false;
        if (resultMode != state.resultMode) return false;
        if (ordered != state.ordered) return false;
        if (lazy != state.lazy) return false;
        if (lockMode != state.lockMode) return false;
        if (maxResults != state.maxResults) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Only text and options feed the hash, and both are also compared in equals. The start
        // value is -1, so with both null the mask gives 2147483647. The mask keeps the result
        // non-negative, apart from the -1 marker.
        if (hash < 0) {
            if (text != null) {
                hash = text.hashCode();
            }
            if (options != null) {
                hash = (hash * 31) + options.hashCode();
            }
            hash &= 0x7fffffff;
        }
        return hash;
    }


    /**
     * Field order must match read() exactly. Options must be non-null here; QueryExecution's
     * constructor calls ensureOptions.
     */
    public final void writeTo(ByteWriter buffer) {
        buffer.writeInt(level);
        buffer.writeString(text);
        options.write(buffer);
        buffer.writeInt(resultMode);
        buffer.writeBoolean(readOnly);
        buffer.writeBoolean(ordered);
        buffer.writeBoolean(pending);
        buffer.writeByte(level);
        buffer.writeBoolean(lazy);
        buffer.writeLong(timeout);
        buffer.writeSignedInt(lockMode);
        buffer.writeInt(maxResults);
    }

    /**
     * Mirrors writeTo field by field, so a change to one must be made in the other.
     */
    public static QueryState read(ByteReader br) {
        QueryState s = new QueryState();
        s.level = br.readInt();
        s.text = br.readString();
        s.options = QueryOptions.read(br);
        s.resultMode = br.readInt();
        s.readOnly = br.readBoolean();
        s.ordered = br.readBoolean();
        s.pending = br.readBoolean();
        s.level = br.readByte();
        s.lazy = br.readBoolean();
        s.timeout = br.readLong();
        s.lockMode = br.readSignedInt();
        s.maxResults = br.readInt();
        return s;
    }

    @Override
    public String toString() {
        return text;
    }
}
