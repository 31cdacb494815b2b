package com.fenvedex.engine;

/**
 * Options of a query beyond its text: whether results are read only and whether pending changes
 * of the manager are ignored.
 */
public final class QueryOptions implements Cloneable {

    public static final QueryOptions DEFAULT = new QueryOptions();

    public boolean readOnly;
    public boolean ignoreCache;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalException(); // can't occur
        }
    }

    public void write(ByteWriter buffer) {
        buffer.writeBoolean(readOnly);
        buffer.writeBoolean(ignoreCache);
    }

    public static QueryOptions read(ByteReader br) {
        QueryOptions o = new QueryOptions();
        o.readOnly = br.readBoolean();
        o.ignoreCache = br.readBoolean();
        return o;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof QueryOptions && ((QueryOptions)obj).readOnly == readOnly
            && ((QueryOptions)obj).ignoreCache == ignoreCache;
    }

    @Override
    public int hashCode() {
        return (readOnly ? 2 : 0) + (ignoreCache ? 1 : 0);
    }
}
