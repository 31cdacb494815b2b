/*
 * Runs queries for an entity manager and turns raw storage responses into objects. executeQuery
 * checks transaction state, replaces tracked argument objects by fresh references, flushes and
 * stamps the transaction id. It then runs read-only queries through a SchemaListener created on
 * first use, and all others directly through the storage. Unless the raw response is requested,
 * fetch-list entities are loaded into the context first; the result reader then yields a unique
 * value, an eager list, set or map, or a lazy list. When compilation fails naming a type that can
 * be loaded, that type is loaded and the attempt repeated. The class also builds and runs the
 * queries that resolve inverse fields.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A query executor that processes results as object (or object field) instances.
 */
public final class ResultMode extends AbstractQueryRunner {

    private final AbstractEntityManager context;
    private final Storage storage;
    private SchemaListener queryManager; // created on the first read-only execution

    public ResultMode(AbstractEntityManager context) {
        this.context = context;
        storage = context.getStorage();
    }

    /**
     * Compiles and validates under the context lock. handleUserException either returns after the
     * type registry grew, which restarts the loop, or throws, which ends it.
     */
    public void runProgram(QueryState query) {
        for (;;) {
            try {
                synchronized (context) {
                    new QueryCompiler(query, context.getStorage(), context.getTypeManager()).compile().validate();
                }
                return;
            }
            catch (UserException ex) { // QueryCompiler throws UserExceptions
                handleUserException(ex);
            }
        }
    }

    /**
     * resultMode 1 returns the raw QueryResponse; 2 gives one object or null, 3 a list, 4 a set
     * and 5 a map, while a lazy descriptor gives a LazyResultList. Locking queries always need an
     * active transaction; other queries need one only when non-transactional read is off.
     */
    public Object executeQuery(QueryExecution query, Object args, boolean ignoreCache, FetchPlan fetchPlan, int resultMode) {
        if (!context.getNontransactionalRead()) {
            context.assertActiveTransaction("execute a query");
        }
        else {
            context.assertOpen("execute a query");
        }
        int lockMode = query.getDescriptor().lockMode;
        if (lockMode != -1) {
            context.assertActiveTransaction("lock an entity object by query");
        }

        final Object trackedArgs = trackArgs(args);
        final QueryState querySpec = query.getDescriptor();
        // The context is flushed so pending changes are visible to the query. This is skipped only
        // when ignoreCache is set and the descriptor's resultMode is 1.
        if (!ignoreCache || querySpec.resultMode != 1) {
            context.flush();
        }
        // SchemaListener stores results in its cache only for a transaction id of zero or less.
        query.setTransactionId(context.getTransactionId());

        QueryResponse response;
        if (querySpec.readOnly) {
            response = runCached(query, trackedArgs);
        }
        else {
            response = (QueryResponse) runQuery(query, trackedArgs);
        }

        // On this path the response's lists are not disposed here; the caller must release them.
        if (resultMode == 1) {
            // returned to the caller, who takes the responsibility to free it
            return response;
        }

        ValueList resultSet = response.getResultSet();
        ValueList fetchPlanSet = response.getFetchSet();

        // beginLoading is paired with endLoading in the finally block, which also runs on the
        // unique and eager return paths.
        context.beginLoading();
        LazyResultList results;
        try {
            // The fetch list is loaded into the context before the reader runs; the returned array
            // is only checked for null.
            Object[] mappedValues = loadResultObjects(fetchPlanSet, fetchPlan, lockMode);
            InternalException.check(mappedValues != null);

            ResultReader reader = response.getResultReader();
            // The reader needs the type manager and class resolver before it can read any value.
            reader.init(context.getTypeManager(), context.getClassResolver());

            if (response.isUnique()) {
                return reader.readResult(response.getUniqueValue(), context, fetchPlan, lockMode);
            }
            else if (!querySpec.lazy) {
                return readResults(resultSet, reader, fetchPlan, resultMode, lockMode);
            }
            else {
                try {
                    results = new LazyResultList(context, fetchPlan, resultSet, reader, lockMode);
                    // LazyResultList now owns the list, so nulling the variable keeps the finally
                    // block from disposing it.
                    resultSet = null; // inhibit finally
                }
                catch (Throwable e) {
                    // On failure the list is also kept from being disposed by the finally block.
                    resultSet = null;
                    throw e;
                }
            }
        }
        finally {
            // Pending work, lock mode and end of loading are handled on every exit. Then the
            // result list, unless handed to a lazy list, and the fetch list are disposed.
            context.processPending();
            context.applyLockMode(lockMode);
            context.endLoading();

            if (resultSet != null) {
                resultSet.dispose();
            }
            fetchPlanSet.dispose();
        }
        return results;
    }

    /**
     * Arguments are serialized again on each attempt; a UserException naming a type that can be
     * loaded leads to another attempt.
     */
    private Object runQuery(QueryExecution query, Object trackedArgs) {
        for (;;) {
            try {
                query.setArgs(trackedArgs, serializeArgs(trackedArgs, context));
                return storage.processQuery(query, context.getTypeManager());
            }
            catch (UserException ex) { // QueryCompiler throws UserExceptions
                handleUserException(ex);
            }
        }
    }


    // loads the objects of the fetch list into the context

    private Object[] loadResultObjects(ValueList values, FetchPlan fetchPlan, int lockMode) {
        // The size is narrowed to int. The shared empty array returned for zero entries must not
        // be written to.
        final int count = (int) values.size();
        if (count == 0) {
            return TypeHelper.EMPTY_ARRAY; // shared, do not change
        }
        // One ReadContext is reused for all entries by resetting its buffer to each entry's bytes.
        ReadContext reader = new ReadContext(context, true);
        reader.setOwnerTracker(null);
        Object[] objects = new Object[count];
        // Loading mode is switched off and pending work processed even when loading an object
        // throws.
        context.setLoading(true);
        try {
            for (int i = 0; i < count; i++) {
                // Each fetch entry pairs an object reference with that object's serialized bytes.
                RawBytesValue node = (RawBytesValue) values.get(i);
                ReferenceValue ref = (ReferenceValue) node.getReference();
                byte[] bytes = node.getBytes();
                reader.setBuffer(bytes, 0, bytes.length);
                objects[i] = context.loadObject(ref, false, reader, fetchPlan, lockMode);
            }
        }
        finally {
            context.setLoading(false);
            context.processPending();
        }
        return objects;
    }

    /**
     * Only the argument objects are set. SchemaListener decodes bytes only when no objects are
     * present, so no bytes are produced here.
     */
    private QueryResponse runCached(QueryExecution query, Object trackedArgs) {
        if (queryManager == null) {
            queryManager = new SchemaListener(context.getStorage(), context.getTypeManager());
        }
        query.setArgs(trackedArgs, null);
        return (QueryResponse) queryManager.execute(query, context);
    }

    // replaces tracked arguments by new references
    private Object trackArgs(Object args) {
        // Arrays and HashMapping values are changed in place and the same object is returned; a
        // single value is returned replaced.
        if (args == null) {
            return null;
        }
        if (args instanceof Object[]) {
            Object[] inArray = (Object[]) args;
            // Walks the array from the last index down to 0.
            for (int i = inArray.length; i-- > 0;) { // side-effect on args
                inArray[i] = trackValue(inArray[i]);
            }
            return inArray; // no need to instantiate a copy
        }
        else if (args instanceof HashMapping)  { // named parameters
            HashIterator iter = new HashIterator((HashMapping) args);
            HashMapping.MapEntry entry;
            while ((entry = (HashMapping.MapEntry) iter.next()) != null) {
                entry.value = trackValue(entry.value); // substitute the value in map
            }
            return args;
        }
        return trackValue(args); // single parameter
    }

    // replaces a tracked object by a new reference
    private Object trackValue(Object value) {
        // Values the context tracks are swapped for tracker.newRef(); untracked values pass
        // through unchanged.
        if (value == null) {
            return null;
        }
        Tracker tracker = context.findTracker(value);
        if (tracker != null) {
            value = tracker.newRef();
        }
        return value;
    }

    /**
     * Layout after the header: an int count, a boolean that is true for named parameters, then for
     * each argument an optional name string and the element. For example, Object[]{a, b} writes 2,
     * false, a, b, and a single value x writes 1, false, x. SchemaListener.readArgs reads this
     * back, and a count of 0 leaves its decoded arguments null.
     */
    public static byte[] serializeArgs(Object args, EntityContext entityMng) {
        if (args == null) {
            return null;
        }
        TypeWriter writer = new TypeWriter(entityMng, true, false);
        writer.writeHeader();
        UserType refType = entityMng.getTypeManager().getObjectType();
        if (args instanceof Object[]) {
            Object[] arrayArgs = (Object[]) args;
            writer.writeInt(arrayArgs.length);
            writer.writeBoolean(false);
            for (int i = 0; i < arrayArgs.length; i++) {
                writer.writeElement(refType, arrayArgs[i]);
            }
        }
        else if (args instanceof HashMapping)  { // named parameters
            HashMapping hashArgs = (HashMapping) args;
            writer.writeInt(hashArgs.size());
            writer.writeBoolean(true);
            HashIterator iter = new HashIterator(hashArgs);
            HashMapping.MapEntry entry;
            while ((entry = (HashMapping.MapEntry) iter.next()) != null) {
                writer.writeString((String) entry.key);
                writer.writeElement(refType, entry.value);
            }
        }
        else { // single parameter
            writer.writeInt(1);
            writer.writeBoolean(false);
            writer.writeElement(refType, args);
        }
        return writer.toByteArray();
    }

    /**
     * The long size is narrowed to int for the loops and initial capacities.
     */
    private Object readResults(ValueList resultSet, ResultReader reader, FetchPlan fetchPlan, int resultMode, int lockMode) {
        long size = resultSet.size();
        int count = (int) size;

        if (resultMode == 2) { // single result
            // Single-result mode returns null when there are no rows. With two or more rows it
            // logs a message and returns the first.
            if (size == 0) {
                return null;
            }

            if (size >= 2) { // too many results
                context.getLogManager().getLogger("object.inverse").logMessage("Too many results for inverse field (" + size + ")");
            }

            return reader.readResult(resultSet.get(0L), context, fetchPlan, lockMode);
        }

        if (resultMode == 5) { // map
            // The initial capacity is 3*count/2, for example 15 for 10 results.
            Map map = new HashMap(3*count/2, 0.75f);
            for (int i = 0; i < count; i++) {
                Object key = reader.readResult(resultSet.get(i), context, fetchPlan, lockMode);
                // A pair result maps its second element to its first. Any other result is keyed by
                // its tracker's primary key.
                if (key instanceof Object[]) {
                    Object[] pair = (Object[]) key;
                    map.put(pair[1], pair[0]);
                }
                else {
                    Tracker tracker = context.getTracker(key);
                    Value pk = tracker.obtainPrimaryKey();
                    // A comparable key is converted by the entity's type with toKeyObject; other
                    // keys use the value's plain object form.
                    if (pk instanceof ComparableValue) {
                        UserType type = (UserType) tracker.getType();
                        Object comparableKey = type.toKeyObject(pk, context);
                        map.put(comparableKey, key);
                    }
                    else {
                        map.put(pk.getObject(), key);
                    }
                }
            }
            return map;
        }

        Collection coll;
        if (resultMode == 3) { // list
            coll = new ArrayList(count);
        }
        else { // set
            // Any mode other than 3 must be 4 here; equal results collapse in the set.
            InternalException.check(resultMode == 4);
            coll = new HashSet(3*count/2, 0.75f);
        }

        for (int i = 0; i < count; i++) {
            Object entity = reader.readResult(resultSet.get(i), context, fetchPlan, lockMode);
            coll.add(entity);
        }
        return coll;
    }

    // returns when a missing type was loaded, so the caller may retry; otherwise rethrows
    private void handleUserException(UserException ex) {
        // Returns only when ex carries a typeName and loadType actually adds a type to the
        // registry; every other case ends by rethrowing ex. Any RuntimeException raised inside
        // this try, including one from loadType, is caught and dropped in favour of ex.
        try {
            String typeName = (String) ex.getParameter("typeName");
            if (typeName != null) { // model change
                TypeManager types = context.getTypeManager();
                int before = types.getTypeRegistry().size();
                types.loadType(typeName);
                if (before != types.getTypeRegistry().size()) {
                    return;
                }
                else {
                    if (ex.getCause() != null) {
                        throw (RuntimeException) ex.getCause();
                    }
                }
            }
        }
        catch (RuntimeException ignored) {
            // the original exception is thrown below
        }
        throw ex;
    }


    // --- InverseQueryEvaluator ---

    @Override
    public Object createInverseQuery(String ownerName, String inverseField, String orderFields, String selectField) {
        // Builds a query for owners whose inverseField contains the ?1 parameter. For example,
        // ownerName Order, inverseField items and orderFields "date,id" give "SELECT $$owner FROM
        // Order $$owner JOIN $$owner.items $$inv WHERE $$inv = ?1 ORDER BY
        // $$owner.date,$$owner.id". A selectField adds "$$owner." plus that field as a second
        // column.
        StringBuilder queryText = new StringBuilder(128);
        queryText.append("SELECT $$owner");
        if (selectField != null) {
            queryText.append(", $$owner.").append(selectField);
        }
        queryText.append(" FROM ").append(ownerName).append(" $$owner");
        queryText.append(" JOIN $$owner.").append(inverseField).append(" $$inv");
        queryText.append(" WHERE $$inv = ?1");
        if (orderFields != null) {
            // The $$owner. prefix is inserted after each comma, so every listed field is
            // qualified.
            queryText.append(" ORDER BY $$owner.").append(orderFields.replace(",", ",$$owner."));
        }
        QueryState q = new QueryState(queryText.toString());
        q.lazy = false; // results are loaded eagerly
        return q;
    }

    @Override
    public Object runInverseQuery(Object qSpec, ReferenceValue entity, int resultMode) {
        QueryState querySpec = (QueryState) qSpec;
        // unique is false, the range runs from -1 to Long.MAX_VALUE and argValues is null; the
        // entity becomes the single ?1 argument.
        QueryExecution query = new QueryExecution(querySpec, false, context.getSchemaId(), -1, Long.MAX_VALUE, null);
        return executeQuery(query, entity, context.getIgnoreCache(), context.getFetchPlan(), resultMode);
    }
}
