/*
 * Describes one run of a query: the descriptor, an optional uniqueness flag, the schema id, a
 * result range, the transaction id, and the arguments both as objects and as serialized bytes.
 * write and read use the same field order, so a run can be turned into bytes and rebuilt. The
 * rebuilt run has only the argument bytes, not the argument objects. equals compares descriptor,
 * transaction id, argument bytes, range and flag, while hashCode uses descriptor and argument
 * bytes, which lets a run serve as a result-cache lookup key.
 */
package com.fenvedex.engine;

/**
 * A query execution descriptor.
 */
public final class QueryExecution {

    private final QueryState descriptor; // constant

    private int hash = -1;               // lazy initialization
    private final Boolean unique;
    private final SchemaId session;

    private final long rangeStart;
    private final long rangeEnd;

    private long transactionId;
    private long timestamp;

    /**
     * Argument objects: an Object[] for positional parameters, a HashMapping for named ones, or a
     * single value. May stay null until a receiver decodes argBytes into it.
     */
    private Object result;      // named or unnamed

    /**
     * Serialized form of the arguments; setArgs may leave it null when the objects are passed
     * directly.
     */
    private byte[] argBytes;
    private final Object[] argValues;


    public QueryExecution(QueryState descriptor, Boolean unique, SchemaId session,
            long startIndex, long endIndex, Object[] argValues) {
        this.descriptor = descriptor;
        // Null options are replaced by the shared default here, so writeTo can write them and
        // equal descriptors compare the same options.
        descriptor.ensureOptions();
        this.unique = unique;
        this.session = session;
        rangeStart = startIndex;
        rangeEnd = endIndex;
        this.argValues = argValues;
    }

    /**
     * Sets both argument forms together; a caller passing null bytes relies on the receiver using
     * the objects instead.
     */
    public void setArgs(Object result, byte[] argBytes) {
        this.result = result;
        this.argBytes = argBytes;
    }

    public QueryState getDescriptor() {
        return descriptor;
    }

    public Boolean getUnique() {
        return unique;
    }

    public SchemaId getSession() {
        return session;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setTimestamp(long timeStamp) {
        this.timestamp = timeStamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public final long getRangeStart() {
        return rangeStart;
    }

    public final long getRangeEnd() {
        return rangeEnd;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public byte[] getArgBytes() {
        return argBytes;
    }

    public Object[] getArgValues() { // may be null
        return argValues;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        final QueryExecution exec = (QueryExecution) obj;
        if (!ArrayUtil.areEqual(descriptor, exec.descriptor)) return false;
        if (transactionId != exec.transactionId) return false;
        if (!ArrayUtil.areEqual(argBytes, exec.argBytes)) return false;
        if (rangeStart != exec.rangeStart) return false;
        if (rangeEnd != exec.rangeEnd) return false;
        if (unique != exec.unique) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // hash starts at -1, and the final mask clears the sign bit, so a computed value is never
        // negative and is returned from then on. For example, a raw -5 becomes 2147483643.
        int h = hash;
        if (h >= 0) {
            return h;
        }
        else {
            h = descriptor.hashCode();
            if (argBytes != null) {
                for (final byte b : argBytes) {
                    h = 31 * h + b;
                }
            }
            hash = h & 0x7FFFFFFF;
            return hash;
        }
    }

    public void write(ByteWriter buffer) {
        descriptor.writeTo(buffer);

        // A presence flag precedes the value, so null, true and false all survive the round trip;
        // read must consume the fields in this same order.
        buffer.writeBoolean(unique != null);
        if (unique != null) {
            buffer.writeBoolean(unique);
        }
        buffer.writeLong(transactionId);
        buffer.writeBytes(argBytes);
        buffer.writeLong(rangeStart);
        buffer.writeLong(rangeEnd);
    }

    /**
     * The caller supplies the session because write does not record it; timestamp and argument
     * objects are not restored.
     */
    public static QueryExecution read(ByteReader br, SchemaId session) {
        final QueryState descriptor = QueryState.read(br);

        Boolean unique = null;
        if (br.readBoolean()) {
            unique = br.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
        }
        long transactionId = br.readLong();
        byte[] argBytes = br.readBytes();
        long rangeStart = br.readLong();
        long rangeEnd = br.readLong();

        // argValues is null here, so a rebuilt run reports no argument values.
        QueryExecution exec = new QueryExecution(descriptor, unique, session, rangeStart, rangeEnd, null);
        exec.setArgs(null, argBytes);
        exec.setTransactionId(transactionId);
        return exec;
    }

    public LogNode describe() {
        LogNode desc = new LogNode("queryRequest");
        desc.addAttribute("query", descriptor);
        // Logs the argument objects, which stay null unless set or decoded, rather than the byte
        // form.
        desc.addAttribute("args", String.valueOf(result));
        desc.addAttribute("transactionId", String.valueOf(transactionId));
        return desc;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append("query: ").append(descriptor);
        if (Boolean.TRUE.equals(unique)) {
            sb.append(", unique");
        }
        sb.append(", transactionId: ").append(transactionId);
        if (result != null) {
            sb.append(", args: ").append(result);
        }
        if (argBytes != null) {
            sb.append(", arg: byte[").append(argBytes.length).append(']');
        }
        else {
            sb.append(", no args");
        }
        return sb.toString();
    }
}
