/*
 * Runs one compiled query against storage. Setters and initialize supply the variables,
 * parameters, registers, plan, cursor and value source. execute then sets a timeout deadline and
 * the current-time values, binds parameters, and holds either a snapshot or a transaction id. It
 * then dispatches on descriptor.type to an update, a delete or a row-returning read: reads skip
 * leading rows, collect one value or a list and may lock the referenced records, while updates and
 * deletes build versioned records and commit them. The finally block of execute always calls
 * cleanup, which releases what execute acquired so the program can run again.
 */
package com.fenvedex.query;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public final class QueryProgram
{

    private final QueryDescriptor descriptor;

    private Variable[] variables;

    private QueryParameter[] parameters;

    /**
     * Navigators in push order; pushNavigator returns each one's index in this stack.
     */
    private ObjectStack navStack = new ObjectStack(4);

    /**
     * When set, it receives the request's parameter array on every execute and is cleared by
     * cleanup.
     */
    private Register paramRegister;

    /**
     * Once set by markFinished, collectLockIds returns null.
     */
    private boolean finished;

    /**
     * Read only when the request's first result is negative; together they give the first and end
     * row of the result window.
     */
    private Register rangeStart;
    private Register rangeEnd;

    private final StorageManager storage;
    private final SchemaManager metadata;

    /**
     * Each execute acquires the snapshot if storage returns one, and otherwise a transaction whose
     * id is kept here; cleanup releases whichever was acquired.
     */
    private long transactionId;
    private Snapshot snapshot;

    private ResultSink resultSink;

    private Plan plan;
    private QueryCursor cursor;

    /**
     * Applies when the request leaves distinct unset.
     */
    private boolean defaultDistinct;

    private ValueSource valueSource;
    private InterruptChecker interruptChecker;

    private UpdateTarget updateTargets;

    private ResultSpec resultSpec;

    private ResultWriter resultWriter;

    private String stepTrace;

    /**
     * Set as soon as any current date, time or timestamp expression is built. It turns on the
     * refresh in updateCurrentTimes and makes the program uncacheable.
     */
    private boolean usesCurrentTime;
    private Register currentDateRegister;
    private Register currentTimeRegister;
    private Register currentTimestampRegister;

    /**
     * Absolute deadline in milliseconds, or 0 for no timeout.
     */
    private long timeoutStart;
    /**
     * Number of checkTimeout calls left before the clock is read again.
     */
    private int timeoutCounter;

    public QueryProgram(StorageManager storage, SchemaManager metadata, QueryDescriptor descriptor)
    {
        this.storage = storage;
        this.metadata = metadata;
        this.descriptor = descriptor;
    }

    public int pushNavigator(Navigator nav)
    {
        // The index is taken before adding, so the first navigator gets 0 and the next gets 1.
        int index = navStack.size();
        navStack.add(nav);
        return index;
    }

    public ValueSource collectValues(int type, BitFilter filter)
    {
        ObjectStack values = new ObjectStack(4);
        // A variable adds its own value when any of its flag bits overlap type, and then always
        // adds further values through its own collectValues with the filter.
        for (Variable var : variables) {
            if ((var.getFlags() & type) != 0) {
                values.add(var.getValue());
            }
            var.collectValues(filter, values);
        }
        return ValueSource.of(values);
    }

    public void setParameters(QueryParameter[] params)
    {
        this.parameters = params;
    }

    public void setVariables(Variable[] variables)
    {
        this.variables = variables;
    }

    public void setRange(Register start, Register end)
    {
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    public void initialize(Plan plan, boolean distinct, InterruptChecker interruptChecker, ValueSource values, UpdateTarget updateTargets)
    {
        this.plan = plan;
        // The trace is built only when there is a plan. The cursor is created once here and reused
        // by every execute after a reset.
        if (plan != null) {
            buildTrace();
        }
        this.cursor = plan != null ? plan.createCursor(descriptor.cursorOptions) : null;
        this.defaultDistinct = distinct;
        this.interruptChecker = interruptChecker;
        this.valueSource = values;
        this.updateTargets = updateTargets;
    }

    public void setParamRegister(Register register)
    {
        this.paramRegister = register;
    }

    public void setResultSpec(ResultSpec spec)
    {
        this.resultSpec = spec;
    }

    public void reset()
    {
        if (updateTargets != null) {
            // Unbinds the update targets between runs.
            updateTargets.bind(null, null);
        }
    }

    public LiteralPlan currentDateExpression(ExpressionToken token)
    {
        // The register is created on first use and shared by every CURRENT_DATE literal. All of
        // them see the value updateCurrentTimes writes at the start of execute, and the time and
        // timestamp variants work the same way.
        if (currentDateRegister == null) {
            usesCurrentTime = true;
            currentDateRegister = new Register(this, "CURRENT_DATE");
        }
        return new LiteralPlan(this, token, currentDateRegister, Date.class);
    }

    public LiteralPlan currentTimeExpression(ExpressionToken token)
    {
        if (currentTimeRegister == null) {
            usesCurrentTime = true;
            currentTimeRegister = new Register(this, "CURRENT_TIME");
        }
        return new LiteralPlan(this, token, currentTimeRegister, Time.class);
    }

    public LiteralPlan currentTimestampExpression(ExpressionToken token)
    {
        if (currentTimestampRegister == null) {
            usesCurrentTime = true;
            currentTimestampRegister = new Register(this, "CURRENT_TIMESTAMP");
        }
        return new LiteralPlan(this, token, currentTimestampRegister, Timestamp.class);
    }

    private void updateCurrentTimes()
    {
        if (usesCurrentTime) {
            // One clock reading feeds all three registers, so date, time and timestamp agree
            // within an execution.
            long millis = System.currentTimeMillis();
            if (currentDateRegister != null) {
                currentDateRegister.set(DateValue.date(millis));
            }
            if (currentTimeRegister != null) {
                currentTimeRegister.set(DateValue.time(millis));
            }
            if (currentTimestampRegister != null) {
                currentTimestampRegister.set(new DateValue(millis));
            }
        }
    }

    public SchemaConfig getConfig()
    {
        return metadata.getConfig();
    }

    public ResultWriter getResultWriter()
    {
        return resultWriter;
    }

    public final QueryDescriptor getDescriptor()
    {
        return descriptor;
    }

    public Variable[] getVariables()
    {
        return this.variables;
    }

    public SchemaManager getMetadata()
    {
        return metadata;
    }

    public StorageManager getStorage()
    {
        return storage;
    }

    public ResultSink getResultSink()
    {
        // Created lazily with the current transaction id. execute replaces it with the caller's
        // sink and cleanup clears it, so a later call builds a fresh one.
        if (resultSink == null) {
            resultSink = new MemoryResultSink(this.storage, this.metadata, this.getTransactionId());
        }
        return resultSink;
    }

    public Snapshot getSnapshot()
    {
        return snapshot;
    }

    public long getTransactionId()
    {
        return transactionId;
    }

    public void markFinished()
    {
        finished = true;
    }

    public int[] collectLockIds()
    {
        // Otherwise it gathers the class ids of every variable that has any.
        if (finished) return null;
        IntArrayList lockIds = new IntArrayList(4);
        for (Variable var : variables) {
            int[] classIds = var.getClassIds();
            if (classIds != null) {
                lockIds.addAll(classIds);
            }
        }
        return lockIds.toArray();
    }

    public boolean isReadable(BlockRef block)
    {
        // Permanent blocks are readable without a snapshot. Other blocks are checked against the
        // query's snapshot or, when none is held, against storage's current one.
        if (block.isPermanent()) return true;

        Snapshot shot = snapshot;
        if (shot == null) shot = storage.getSnapshots().current();
        return shot.lookup(block.getBlockId()).isVisible();
    }


    public QueryResult execute(QueryRequest request, int lockMode, ResultSink resultSink)
    {
        // Example: a timeout of 5000 read at clock T gives the deadline T + 5000, while 0 leaves
        // no deadline.
        timeoutStart = descriptor.timeout;
        if (timeoutStart != 0) {
            timeoutStart += System.currentTimeMillis();
        }
        updateCurrentTimes();
        this.resultSink = resultSink;
        // A distinct flag on the request overrides the program default.
        boolean distinct = (request.getDistinct() != null) ? request.getDistinct() : defaultDistinct;
        long shotId = request.getSnapshotId();
        snapshot = storage.acquireSnapshot(shotId);
        if (snapshot != null) {
            transactionId = snapshot.getTransactionId();
        } else {
            transactionId = storage.acquireTransaction(shotId);
        }
        // The id is handed back on the request and, for an in-memory sink, to the sink, so both
        // refer to the same transaction.
        request.setTransactionId(transactionId);
        if (resultSink instanceof MemoryResultSink) {
            ((MemoryResultSink)resultSink).setTransactionId(transactionId);
        }

        try {
            /* 1. Bind parameters */
            bindParameters(request.getParameters());

            // A register-bound query requires the array form of parameters; a missing array fails
            // InternalException.check.
            if (paramRegister != null) {
                Object[] params = request.getParameterArray();
                InternalException.check(params != null);
                paramRegister.setValues(params);
            }

            /* 2. Execute */
            switch (descriptor.type) {
                // Updates and deletes return here; the finally block still runs cleanup.
                case 4:
                    return executeUpdate(request, lockMode);
                case 5:
                    return executeDelete(request, lockMode);
            }

            // A peek run builds no ResultWriter, so getCursorRows returns an empty list.
            if (!descriptor.peek) {
                resultWriter = new ResultWriter(this);
            }

            // Skip the first rows
            long rows = request.getFirstResult();
            long maxRows = request.getMaxResults();

            // A negative first result takes the window from the range registers. Example: start 10
            // and end 25 skip 10 rows and allow 15. Without registers nothing is skipped, and the
            // request's max results stay as they are.
            if (rows < 0) {
                if (rangeStart != null) {
                    rows = rangeStart.get().longValue();
                    maxRows = rangeEnd.get().longValue() - rows;
                } else {
                    rows = 0;
                }
            }

            if (cursor != null) {
                // The cursor is rewound, then advanced once for each skipped row.
                cursor.reset();
                while (rows-- > 0) {
                    cursor.next();
                }
            } else if (interruptChecker != null) {
                interruptChecker.check(null);
            }

            if (descriptor.peek) {
                // A peek passes -1 to LockMode.resolve instead of the caller's mode.
                lockMode = -1;
            }

            int defaultLockMode = LockMode.resolve(lockMode);

            // Distinct yields one value and otherwise a list of up to maxRows values. In both
            // cases the referenced records are locked when the resolved mode is not -1.
            if (distinct) {
                Value result = fetchValue(maxRows);
                if (defaultLockMode != -1) {
                    lockRows(result, defaultLockMode, request.getSessionId(), descriptor.lockTimeout);
                }
                return new QueryResult(result, getCursorRows(), updateTargets, this.resultSpec, -1L, stepTrace);
            } else {
                ValueList results = fetchRows(maxRows);
                if (defaultLockMode != -1) {
                    lockRows(results, defaultLockMode, request.getSessionId(), descriptor.lockTimeout);
                }
                return new QueryResult(results, getCursorRows(), updateTargets, this.resultSpec, stepTrace);
            }
        } finally {
            cleanup();
        }
    }

    private Value fetchValue(long maxRows)
    {
        // With a cursor there must be a first row and maxRows must be above zero. The value is
        // evaluated at that row, and a second row is an error only when maxRows is above 1.
        // Example: with maxRows 1, any number of rows is accepted and the first is returned.
        if (cursor != null && (!cursor.next() || maxRows <= 0)) {
            throw ErrorMessages.NO_RESULT.create();
        }

        if (interruptChecker != null) {
            interruptChecker.check(null);
        }
        Value value = valueSource.evaluate();
        if (cursor != null && maxRows > 1 && cursor.next()) {
            throw ErrorMessages.MULTIPLE_RESULTS.create();
        }
        return value;
    }

    private ValueList fetchRows(long maxRows)
    {
        ValueSource valueSource = this.valueSource;
        InterruptChecker interruptChecker = this.interruptChecker;
        QueryCursor cursor = this.cursor;

        QueryValueBuilder resultBuilder = new QueryValueBuilder(getConfig(), false, "QueryProgram_");

        if (cursor != null) {
            // Two loops keep the interrupt check out of the path that has no checker.
            if (interruptChecker == null) {
                // The limit is tested before cursor.next, so the cursor never moves past the last
                // row taken. Example: maxRows 2 calls next at most twice and stores at most two
                // values.
                while (maxRows-- > 0 && cursor.next()) {
                    resultBuilder.add(valueSource.evaluate());
                }
            } else {
                while (maxRows-- > 0 && cursor.next()) {
                    interruptChecker.check(null);
                    resultBuilder.add(valueSource.evaluate());
                }
            }
        } else {
            // Without a cursor the value source is evaluated once, giving a single-element result.
            resultBuilder.add(valueSource.evaluate());
        }
        return resultBuilder.build();
    }


    QueryResult executeUpdate(final QueryRequest request, final int lockMode)
    {
        ValueSource valueSource = this.valueSource;
        InterruptChecker interruptChecker = this.interruptChecker;
        QueryCursor cursor = this.cursor;

        ByteReader reader = new ByteReader();
        UpdateRecordBuilder record = new UpdateRecordBuilder();

        ProgramCache programs = new ProgramCache(11, 0.5f);

        SchemaConfig config = storage.getConfig();
        int maxRecordCount = storage.getMaxRecordCount();

        LockCollector lockCollector = new LockCollector(config, maxRecordCount, "UpdateQuery_");

        int updateCount = 0;

        // targets[0] supplies no field name; the fields to update are the names of targets 1 to
        // n-1.
        UpdateTarget[] targets = updateTargets.toArray();
        int targetsUpdated = targets.length - 1;
        final String[] updatedFields = new String[targetsUpdated];
        for (int i = 0; i < targetsUpdated; i++) {
            updatedFields[i] = targets[i + 1].getFieldName();
        }

        for (cursor.reset(); cursor.next(); ) {
            if (interruptChecker != null) {
                interruptChecker.check(null);
            }

            ValueOutput[] values = valueSource.getOutputs();

            // Output 0 yields the record being updated.
            Value v = values[0].evaluate();
            // A plain reference carries no record bytes to rewrite, so it is skipped.
            if (v instanceof RecordRef) {
                continue;
            }

            RecordValueWrapper wrapper = (RecordValueWrapper) v;
            RecordRef recordRef = (RecordRef) wrapper.getRef();

            // The record bytes hold a flags byte, an optional version, an optional class id and
            // the field count, followed by the fields that program.apply reads.
            reader.reset(wrapper.getBytes(), 0);

            // Flag 1: a version follows, flag 2: a class id follows
            int flags = reader.readByte();
            long version = 0;
            if ((flags & 1) != 0) {
                version = reader.readLong();
            }

            int classId = recordRef.getClassId();
            if ((flags & 2) != 0) {
                classId = reader.readInt();
            }

            int fieldsExpected = reader.readCompactInt();

            // The cache key puts the class id in the high 32 bits and the field count in the low
            // bits. Example: class 7 with 3 fields gives 0x0000000700000003, so one UpdateProgram
            // is built per combination and reused for later rows.
            long classCombo = ((long) classId << 32) | fieldsExpected;
            UpdateProgram program = (UpdateProgram) programs.get(classCombo);
            if (program == null) {
                String[] fields = ((UpdateTypeInfo) metadata.getType(classId)).getFieldNames(fieldsExpected);

                program = new UpdateProgram(updatedFields, values, fields);

                programs.put(classCombo, program);
            }

            // The rewritten record has flags 1, meaning a version follows and no class id does,
            // and the version is incremented, so a stored 4 is written as 5.
            record.setPosition(0);
            record.writeByte(1);
            record.writeLong(version + 1);

            record.writeCompactInt(fieldsExpected);

            program.apply(reader, record);

            // The update is a type 3 record keyed by the reference, with version 0 and the
            // rewritten bytes as data.
            VersionedRecord update = new VersionedRecord(3, recordRef.getKey(), 0, record.toByteArray());

            lockCollector.addRecord(recordRef.getClassId(), update, true);

            ++updateCount;
        }

        // With nothing updated there is no commit, and -1 is returned as the transaction id; the
        // acquired id is kept for cleanup to release.
        long resultId;
        if (updateCount > 0) {
            resultId = transactionId = storage.commitUpdates(request.getSessionId(), lockCollector.finish(), transactionId);
        } else {
            resultId = -1;
        }

        return new QueryResult(updateCount, resultId, stepTrace);
    }

    QueryResult executeDelete(QueryRequest request, int lockMode)
    {
        ValueSource valueSource = this.valueSource;
        InterruptChecker interruptChecker = this.interruptChecker;
        QueryCursor cursor = this.cursor;

        SchemaConfig config = storage.getConfig();
        int maxRecordCount = storage.getMaxRecordCount();

        LockCollector deleteLocks = new LockCollector(config, maxRecordCount, "DeleteQuery_");
        // A second collector is built only when a lock mode is given. Its locks are taken after
        // the loop and before the commit.
        LockCollector lockCollector = (lockMode != -1) ? new LockCollector(config, maxRecordCount, "DeleteQueryLock_") : null;

        int deleteCount = 0;

        for (cursor.reset(); cursor.next(); ) {
            if (interruptChecker != null) {
                interruptChecker.check(null);
            }

            Value result = valueSource.evaluate();

            // A wrapped record is unwrapped to its reference, and results that are not references
            // are skipped.
            if (result instanceof RecordValueWrapper) {
                result = ((RecordValueWrapper)result).getRef();
            }

            if (!(result instanceof RecordRef)) {
                continue;
            }

            RecordRef ref = (RecordRef) result;

            // A delete is a type 4 record with version 0 and no data.
            VersionedRecord delete = new VersionedRecord(4, ref.getKey(), 0, null);

            deleteLocks.addRecord(ref.getClassId(), delete, true);

            if (lockCollector != null) {
                lockCollector.addRef(ref);
            }

            ++deleteCount;
        }

        SessionId session = request.getSessionId();

        if (lockCollector != null) {
            storage.lock(session, lockCollector.finish(), lockMode, descriptor.lockTimeout);
        }

        long resultId;
        if (deleteCount > 0) {
            // As with updates, a commit happens only when something was deleted, and its id
            // replaces transactionId.
            resultId = transactionId = storage.commitUpdates(session, deleteLocks.finish(), transactionId);
        } else {
            resultId = -1;
        }

        return new QueryResult(deleteCount, resultId, stepTrace);
    }

    private ValueList getCursorRows()
    {
        if (resultWriter == null) return EmptyValueList.INSTANCE;
        return resultWriter.getRows();
    }

    public void checkTimeout()
    {
        // Example: after a clock read the counter is 100, so the next 100 calls only decrement it
        // and the call after them reads the clock again.
        if (timeoutStart == 0) {
            return;
        } else if (timeoutCounter > 0) {
            --timeoutCounter;
        } else {
            if (System.currentTimeMillis() >= timeoutStart) {
                throw ErrorMessages.QUERY_TIMEOUT.create(String.valueOf(descriptor.timeout));
            }
            timeoutCounter = 100;
        }
    }

    public boolean isCacheable()
    {
        // A program that reads the current time is not cacheable, and neither is one the
        // descriptor marks uncacheable.
        if (descriptor.uncacheable) return false;
        if (usesCurrentTime) return false;
        return true;
    }

    private void bindParameters(Object params)
    {
        // Four forms are accepted. A ParamMap is matched by name and must hold every declared
        // parameter, and keys beyond those are not checked. An array must match the count exactly
        // and binds by position. Any other non-null object binds to the first parameter with no
        // count check, and null requires that no parameters are declared.
        if (params instanceof ParamMap) {
            ParamMap paramMap = (ParamMap) params;
            for (int i = parameters.length; i-- > 0; ) {
                String paramName = parameters[i].getName();
                if (!paramMap.containsKey(paramName)) {
                    throw ErrorMessages.MISSING_PARAMETER.create(paramName);
                }
                bindParameter(parameters[i], paramMap.get(paramName));
            }

        } else if (params instanceof Object[]) {
            Object[] paramArray = (Object[]) params;
            checkParamCount(paramArray.length);
            for (int i = parameters.length; i-- > 0; ) {
                bindParameter(parameters[i], paramArray[i]);
            }

        } else if (params != null) {
            bindParameter(parameters[0], params);

        } else {
            checkParamCount(0);
        }
    }

    private void checkParamCount(int argc)
    {
        // A null parameter array counts as zero parameters.
        int expected = parameters == null ? 0 : parameters.length;
        if (argc < expected) {
            throw ErrorMessages.TOO_FEW_PARAMETERS.create();
        } else if (argc > expected) {
            throw ErrorMessages.TOO_MANY_PARAMETERS.create();
        }
    }

    private void bindParameter(QueryParameter param, Object obj)
    {
        Class expectedClass = param.getType();
        // Null is accepted for reference types but rejected for primitive ones.
        if (obj == null && expectedClass.isPrimitive()) {
            throw ErrorMessages.INVALID_PARAMETER.create(param.getName()).appendMessage(" (null for a primitive type)");
        }
        try {
            // Value instances bind as they are and anything else goes through setObject; a
            // ClassCastException from either is reported as an invalid parameter with its name.
            if (obj instanceof Value) {
                param.setValue((Value) obj);
            } else {
                param.setObject(obj);
            }
        } catch (ClassCastException e) {
            throw ErrorMessages.INVALID_PARAMETER.createWithCause(e, param.getName());
        }
    }

    private void lockRows(ValueList result, int lockMode, SessionId session, int lockTimeout)
    {
        // Locks for all rows are collected first and requested from storage in one call.
        LockCollector lockCollector = new LockCollector(getConfig(), true, "QueryLocks_");
        LockSet locks = null;
        try {
            long rows = result.size();
            for (long i = 0; i < rows; ++i) {
                collectLocks(result.get(i), lockCollector);
            }
            locks = lockCollector.finish();
            storage.lock(session, locks, lockMode, lockTimeout);
        } finally {
            // The LockSet is released once finish has produced it; if an exception came earlier,
            // the collector is discarded instead.
            if (locks != null) {
                locks.release();
            } else {
                lockCollector.discard();
            }
        }
    }

    private void collectLocks(Value v, LockCollector lockCollector)
    {
        // References are added, wrappers are unwrapped and composites are walked recursively; any
        // other value adds nothing.
        if (v instanceof RecordRef) {
            lockCollector.addRef((RecordRef)v);

        } else if (v instanceof RecordValueWrapper) {
            collectLocks(((RecordValueWrapper)v).getRef(), lockCollector);

        } else if (v instanceof CompositeValue) {
            for (Value element : ((CompositeValue)v).getElements()) {
                collectLocks(element, lockCollector);
            }
        }
    }

    private void lockRows(Value result, int lockMode, SessionId session, int lockTimeout)
    {
        // The single-value path locks each reference at once through lockObject instead of
        // collecting the locks.
        if (result instanceof RecordRef) {
            RecordRef ref = (RecordRef) result;
            storage.lockObject(session, ref.getClassId(), ref.getKey(), lockMode, lockTimeout);

        } else if (result instanceof RecordValueWrapper) {
            lockRows(((RecordValueWrapper)result).getRef(), lockMode, session, lockTimeout);

        } else if (result instanceof CompositeValue) {
            for (Value element : ((CompositeValue)result).getElements()) {
                lockRows(element, lockMode, session, lockTimeout);
            }
        }
    }

    public void cleanup()
    {
        // Releases whichever of snapshot or transaction execute acquired.
        if (snapshot != null) {
            storage.releaseSnapshot(snapshot);
            snapshot = null;
        } else {
            storage.releaseTransaction(transactionId);
        }

        if (resultWriter != null) {
            resultWriter.close();
            resultWriter = null;
        }

        // The cursor is closed but kept, and the next execute calls reset on it.
        if (cursor != null) cursor.close();


        this.resultSink = null;

        if (paramRegister != null) {
            paramRegister.clear();
        }

        if (valueSource != null) {
            valueSource.close();
        }
    }


    private void buildTrace()
    {
        // Steps are numbered from 1. Example: two steps give "[step 1]", the first step, "[step
        // 2]" and the second step, each followed by ByteWriter's line separator.
        ObjectStack steps = new ObjectStack(4);
        plan.collectSteps(steps);

        StringBuilder sb = new StringBuilder();
        int stepsCount = steps.size();
        for (int i = 0; i < stepsCount; ++i) {
            sb.append("[step ").append(i + 1).append(']');
            sb.append(ByteWriter.LINE_SEPARATOR);
            sb.append(steps.get(i));
            sb.append(ByteWriter.LINE_SEPARATOR);
        }

        this.stepTrace = sb.toString();
    }

    public StepLogger createLogger(String sql)
    {
        StepLogger logger = new StepLogger(sql);
        // The plan's description is added only when a plan exists.
        if (plan != null) {
            logger.add(plan.describe(true));
        }
        return logger;
    }

}
