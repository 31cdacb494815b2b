/*
 * Executes queries on a storage with two optional caches sized from the database/query-cache
 * settings: compiled programs keyed by descriptor and responses keyed by query run, each disabled
 * by a limit of 0. execute first tries the result cache, then decodes arguments, takes or compiles
 * a program, runs it outside the lock, and stores the program and, when allowed, the response.
 * recordUpdate keeps the latest update stamp per type id. isCacheValid rejects a cached response
 * once any type it depends on was updated after the response's stamp. Counters for executions and
 * hits are kept for the getters.
 */
package com.fenvedex.engine;

/**
 * Manages the execution of queries in a storage, with optional caching of programs and results.
 */
public final class SchemaListener extends ConfigurableComponent implements StoreListener {

    private final Logger log = configuration.getLogManager().getLogger("query.manager");
    private final boolean logEnabled;

    private final Storage storage;
    private final TypeManager types;

    private Cache results;              // caching results may be disabled
    /**
     * Maps a type id to the stamp of its latest update; it exists only while results are cached.
     */
    private IntObjectMap resultTimes; // required only if results are cached
    private Cache programs;             // caching programs may be disabled

    /**
     * resultHits and programHits change under the instance lock.
     */
    private long executions;
    private long resultHits;
    private long programHits;

    public SchemaListener(Storage storage, TypeManager types) {
        super(storage.getConfiguration());
        // Logging is on only for levels of 100 or less, and this is decided once here.
        logEnabled = log.getLevel() <= 100;
        this.storage = storage;
        this.types = types;

        XmlNode cacheConfig = configuration.getSettings().getNode("database", "query-cache");

        // cache may be disabled by setting number of results to zero
        long resultCountLimit = cacheConfig.getLong("results");
        // Zero disables the result cache, and the update-time map with it.
        if (resultCountLimit == 0) { // cancel
            results = null;
            resultTimes = null;
        }
        else if (results == null) {
            results = new Cache(29, 0.4f, 0, resultCountLimit);
            resultTimes = new IntObjectMap(23, 0.5f);
        }
        else {
            results.setCapacity(resultCountLimit);
        }

        // cache may be disabled by setting number of programs to zero
        int programCountLimit = cacheConfig.getInt("programs");
        // Zero disables program caching, so a program is compiled on every execution.
        if (programCountLimit == 0) { // cancel
            programs = null;
        }
        else if (programs == null) {
            programs = new Cache(29, 0.4f, programCountLimit, 0);
        }
        else {
            programs.setCapacity(programCountLimit);
        }
    }

    public long getExecutions() {
        return executions;
    }

    public long getResultHits() {
        return resultHits;
    }

    public long getProgramHits() {
        return programHits;
    }


    // --- Storage-API ---

    @Override
    public void onCommit() { }

    @Override
    public Object execute(QueryExecution query, Object callback) {
        final QueryState qState = query.getDescriptor();
        final long stamp = query.getTransactionId();
        // The cache bypass checks argValues, not the argument objects or bytes.
        final boolean hasArgs = (query.getArgValues() != null);
        EntityContext entityMng = (EntityContext) callback;
        executions++; // not atomic
        final int lockMode = qState.lockMode;

        if (logEnabled) {
            // With logging on, arguments are decoded before logging so that describe shows them.
            entityMng = readArgs(query, entityMng, stamp);
            this.log.log(query.describe());
        }

        // Query results may be resolved locally when:
        // 1. Caching query results is enabled
        // 2. The query has no arguments
        // 3. The query doesn't lock records
        // 4. The query doesn't return a single value
        // 5. The query descriptor exists on cache
        // 6. The cached result is still valid
        //
        if (results != null && !hasArgs && lockMode == -1 && !qState.isSingle()) {
            synchronized (this) {
                CachedResult entry = (CachedResult) results.get(query);
                if (entry != null) {
                    if (isCacheValid(entry)) {
                        QueryResponse result = entry.getResponse();
                        if (logEnabled) {
                            log.log(result.describe("validCachedQueryResponse"));
                        }
                        resultHits++;
                        return result;
                    }
                    else {
                        if (logEnabled) {
                            log.log(entry.getResponse().describe("invalidCachedQueryResponse"));
                        }
                        // A stale entry is removed and execution continues as a miss.
                        results.remove(entry);
                    }
                }
            }
        }

        // Without logging, decoding waits until after the cache check, so a cache hit skips it.
        if (!logEnabled) {
            entityMng = readArgs(query, entityMng, stamp);
        }

        // lookup for a query program in cache
        // if not found, we create a new one
        //
        CachedProgram cachedProgram = null;
        QueryProgram program = null;
        // Lookup and compilation happen under the instance lock; only program.execute runs outside
        // it.
        synchronized (this) {
            if (programs != null) {
                cachedProgram = (CachedProgram) programs.get(qState);
                if (cachedProgram != null) {
                    program = cachedProgram.getProgram();
                }
            }
            if (program == null) {
                QueryCompiler compiler = new QueryCompiler(qState, storage, types);
                program = compiler.compile();
                if (logEnabled) {
                    log.log(program.describe("newQueryProgram"));
                }
            }
            else { // use the cached program
                programHits++;
                if (logEnabled) {
                    log.log(program.describe("cachedQueryProgram"));
                }
            }
        }

        // Runs outside the lock, so several executions may run concurrently.
        QueryResponse queryResponse = program.execute(query, lockMode, entityMng);

        if (logEnabled) {
            log.log(queryResponse.describe("newQueryResponse"));
        }
        synchronized (this) {
            if (programs != null) {
                // A program cache entry is created on first use and always updated with the
                // program just used.
                if (cachedProgram == null) {
                    cachedProgram = new CachedProgram(qState);
                    programs.add(cachedProgram);
                }
                cachedProgram.setProgram(program);
            }
            if (results != null) {
                if (stamp <= 0 && program.isCacheable() && queryResponse.isCacheable()) {
                    // ATTENTION: caching works only for non-transactional result sets!
                    CachedResult entry = new CachedResult(query, queryResponse, program.getClassIds());
                    // The program's class ids let isCacheValid check only the types this result
                    // depends on.
                    results.add(entry);
                }
            }
        }

        return queryResponse;
    }


    // --- local ---

    private EntityContext readArgs(QueryExecution query, EntityContext callback, final long trnStamp) {
        // Decodes the argument bytes only when no argument objects are set, using the layout
        // ResultMode.serializeArgs writes: an int count, then, if the count is non-zero, a named
        // flag and the elements. A missing context is replaced by a StoreContext for the given
        // transaction stamp.
        EntityContext entityMng = callback;
        if (query.getResult() == null && query.getArgBytes() != null) {
            if (entityMng == null) {
                entityMng = new StoreContext(storage, types, trnStamp);
            }
            ReadContext reader = new ReadContext(entityMng, true);
            reader.setPendingContentEnabled(false);
            reader.setBuffer(query.getArgBytes(), 0);

            int count = reader.readInt();
            if (count != 0) {
                if (reader.readBoolean()) { // named parameters
                    // The capacity is 2*count+1, for example 7 for 3 names.
                    HashMapping map = new HashMapping(2 * count + 1, 0.5f);
                    for (int i = 0; i < count; i++) {
                        map.put(reader.readString(), reader.readElement());
                    }
                    query.setResult(map);
                }
                else {
                    Object[] args = new Object[count];
                    for (int i = 0; i < count; i++) {
                        args[i] = reader.readElement();
                    }
                    query.setResult(args);
                }
            }
        }
        return entityMng;
    }

    @Override
    public synchronized void recordUpdate(long stamp, int typeId) {
        if (resultTimes != null) {
            SharedValues.CountValue timeOfUpdate = (SharedValues.CountValue) resultTimes.get(typeId);
            if (timeOfUpdate == null) {
                resultTimes.put(typeId, new SharedValues.CountValue(stamp));
            }
            else {
                timeOfUpdate.set(stamp);
            }
        }
    }

    /**
     * Without class ids, an entry stays valid only while its stamp is at least the storage's
     * latest commit stamp. With class ids, it turns invalid once one type's update stamp exceeds
     * it: for an entry stamp of 50, an update at 60 invalidates it but an update at 50 does not.
     * Types never updated do not count.
     */
    private boolean isCacheValid(CachedResult qResult) {
        long resultStamp = qResult.getStamp();
        int[] classIds = qResult.getClassIds();
        if (classIds == null) {
            return resultStamp >= storage.getCommitInfo().getStamp();
        }
        else {
            for (final int id : classIds) {
                SharedValues.CountValue timeOfUpdate = (SharedValues.CountValue) resultTimes.get(id);
                if (timeOfUpdate != null) {
                    if (timeOfUpdate.get() > resultStamp) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * The per-type update times are kept.
     */
    public void clearCaches() {
        synchronized (this) {
            if (results != null) {
                results.clear();
            }
            if (programs != null) {
                programs.clear();
            }
        }
    }
}
