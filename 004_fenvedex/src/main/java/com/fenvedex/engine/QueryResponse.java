/*
 * Carries the outcome of one query execution: either a result list or a single unique value, plus
 * a fetch list of entity data, the reader that turns values into results, trackers and a
 * timestamp. isUnique is derived only from the result list being null, so exactly one of the two
 * is expected to be set. write and read share one layout of presence flags and parts. release
 * disposes the lists, and isCacheable keeps file-backed lists out of caches.
 */
package com.fenvedex.engine;

/**
 * This class represents a query response. Responses are created when a query is executed.
 */
public final class QueryResponse implements Lifecycle {

    private final ValueList resultSet;
    private final Value uniqueValue;
    private final long timestamp;
    private final ValueList fetchSet;
    private final ResultReader resultReader;
    private final TrackerSet trackers;


    public QueryResponse(ValueList resultSet, ValueList fetchSet, ResultReader resultReader, TrackerSet trackers) {
        this.resultSet = resultSet;
        this.fetchSet = fetchSet;
        uniqueValue = null;
        this.resultReader = resultReader;
        this.trackers = trackers;
        // List responses carry no timestamp and report -1.
        timestamp = -1;
    }

    public QueryResponse(Value uniqueValue, ValueList fetchSet, ResultReader resultReader, TrackerSet trackers, long timestamp) {
        this.uniqueValue = uniqueValue;
        this.fetchSet = fetchSet;
        resultSet = null;
        this.resultReader = resultReader;
        this.trackers = trackers;
        this.timestamp = timestamp;
    }

    /**
     * Wraps an int as the unique value, with no reader, trackers or fetch list.
     */
    public QueryResponse(int uniqueValue, long timestamp) {
        resultSet = null;
        fetchSet = null;
        this.uniqueValue = new IntValue(uniqueValue);
        resultReader = null;
        trackers = null;
        this.timestamp = timestamp;
    }

    public boolean isUnique() {
        return resultSet == null;
    }

    public ValueList getResultSet() {
        return resultSet;
    }

    public Value getUniqueValue() {
        return uniqueValue;
    }

    public ValueList getFetchSet() {
        return fetchSet;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ResultReader getResultReader() {
        return resultReader;
    }

    public boolean isCacheable() { // is this response cacheable?
        // A FileBackedList on either side makes the response uncacheable; SchemaListener checks
        // this before storing a result.
        return !(resultSet instanceof FileBackedList) && !(fetchSet instanceof FileBackedList);
    }


    /**
     * Layout: the timestamp, then a flag and body each for trackers, result reader and fetch list,
     * then a flag choosing the unique value (true) or the result list (false).
     */
    public void write(ByteBuilder buffer) {
        buffer.writeLong(timestamp);
        if (trackers != null) {
            buffer.writeBoolean(true);
            trackers.write(buffer);
        }
        else {
            buffer.writeBoolean(false);
        }

        if (resultReader != null) {
            buffer.writeBoolean(true);
            resultReader.write(buffer);
        }
        else {
            buffer.writeBoolean(false);
        }

        if (fetchSet != null) {
            buffer.writeBoolean(true);
            fetchSet.write(buffer);
        }
        else {
            buffer.writeBoolean(false);
        }

        if (resultSet != null) {
            // This flag is inverted relative to the others: false announces a list, true a unique
            // value.
            buffer.writeBoolean(false); // resultSet != null
            resultSet.write(buffer);
        }
        else {
            buffer.writeBoolean(true); // uniqueValue != null
            uniqueValue.write(buffer);
        }
    }

    public static QueryResponse read(ByteReader reader, TypeManager types, Config config) {
        long timestamp = reader.readLong();

        // Absent trackers become an empty TrackerSet, so a read response always has one even if
        // the writer had none.
        TrackerSet trackers = (reader.readBoolean()) ? TrackerSet.read(reader, types) : new TrackerSet(types);
        ResultReader resultReader = (reader.readBoolean()) ? ResultReader.read(reader, trackers) : null;
        ValueList fetchSet = (reader.readBoolean()) ? ValueList.read(reader, config) : null;

        if (reader.readBoolean()) {
            Value unique = ValueTypes.read(reader);
            return new QueryResponse(unique, fetchSet, resultReader, trackers, timestamp);
        }
        else {
            ValueList result = ValueList.read(reader, config);
            // The written timestamp is not passed to the list constructor, so the rebuilt list
            // response reports -1.
            return new QueryResponse(result, fetchSet, resultReader, trackers);
        }
    }


    // --- local state ---

    public void release() {
        // Only the two lists are disposed; the unique value, reader and trackers are left as they
        // are.
        if (resultSet != null) {
            resultSet.dispose();
        }
        if (fetchSet != null) {
            fetchSet.dispose();
        }
    }


    // --- describable ---

    public LogNode describe(String logLabel) {
        LogNode logMessage = new LogNode(logLabel);
        logMessage.addAttribute("isUnique", String.valueOf(isUnique()));
        if (!isUnique()) {
            // resultSet is non-null here because isUnique is false.
            logMessage.addAttribute("resultSize", String.valueOf(resultSet.size()));
        }
        if (fetchSet != null) {
            logMessage.addAttribute("fetchSize", String.valueOf(fetchSet.size()));
        }
        if (resultReader != null) {
            logMessage.addChild(resultReader.describe());
        }
        return logMessage;
    }
}
