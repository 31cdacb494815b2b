/*
 * Turns load requests for tracked entity entries into populated entity objects, using one of three
 * sources: a buffer the request already carries, the data cache, or a fetch from storage. Requests
 * wait in pendingRequests, and loadPending drains them in batches. Storage calls back into loaded
 * for each record; loaded instantiates the entity if needed and reads it through applyBuffer and
 * finishEntity. A change of lock code can force the queue to be drained before the new request is
 * queued. The fetch and prefetch methods walk object graphs with a fetch plan, share
 * visitedObjects to stop cycles, and defer change notifications while a drain is running.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OType;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;

/**
 * Facilitates the retrieval of entity object instances.
 * @see AbstractObjectContext
 */
public final class EntityLoader extends LoaderBase implements LoadListener {

    private final AbstractObjectContext objectManager;
    private final SessionId sessionId;
    private final TypeManager typeRegistry;
    private final Storage storage;
    private final DataCache dataCache;

    /**
     * Requests waiting to be fetched; loadBatch moves all of them into requestSet and clears this
     * stack.
     */
    private final ObjectStack pendingRequests = new ObjectStack(4);
    /**
     * Requests of the batch now being fetched; loaded finds them by type id and key, and enqueue
     * skips any request already in it.
     */
    private final LoadRequestSet requestSet = new LoadRequestSet();
    /**
     * Nonzero while loadPending is draining; it blocks reentry and makes addDeferred postpone
     * change notifications.
     */
    private int loadDepth;

    /**
     * Starts at -1 so the first differing request sets lockType; lockType and lockMode reach
     * storage through the LoadListener getters.
     */
    private int currentLockCode = -1;
    private int lockMode;
    private int lockType = -1;

    private FetchPlan2 fetchPlan;
    private int nestingLevel;
    /**
     * Identity set shared by fetchObject, prefetchEntity and prefetchValue to visit each object
     * once; cleared when loadDepth or nestingLevel drops back to zero.
     */
    private final IdentityHashSet visitedObjects = new IdentityHashSet(11, 0.5f);
    /**
     * Object and type pairs pushed by addDeferred during a drain, replayed by loadPending after
     * each batch.
     */
    private ObjectStack deferredObjects = new ObjectStack(4);

    /**
     * Counts batches attempted, including ones that threw.
     */
    private long loadCount;

    public EntityLoader(AbstractObjectContext objectManager, DataCache dataCache) {
        this.objectManager = objectManager;
        this.sessionId = objectManager.getSessionId();
        this.typeRegistry = objectManager.getTypeManager();
        this.storage = objectManager.getStorage();
        this.dataCache = dataCache;
    }

    public long getLoadCount() {
        return loadCount;
    }

    /**
     * Loads the entity object of a lazy instance or real entity objects from the persistency engine.
     * @param req object of the request.
     * @return the loaded entity.
     */
    public Object load(LoadRequest req) {

        if (LockModes.lockTypeOf(req.lockCode) != -1) {
            // If the required modes require entity locking,
            // assure no cache is used
            req.retrieveMode = CacheRetrieveMode.BYPASS;
        }

        // A request plan replaces the loader-wide plan that fetchValue consults at later depth
        // levels.
        if (req.fetchPlan != null) {
            this.fetchPlan = req.fetchPlan;
        }

        EntityEntry entry = req.entry;

        // A supplied buffer is read directly, without consulting the cache or storage.
        if (req.buffer != null) {
            Object entity = entry.getEntity();
            applyBuffer(req, req.buffer, entry); // already has buffer
            return entity;
        }

        // On a cache hit the cached bytes are wrapped in a fresh FetchPolicy and read without
        // going through applyBuffer, so nothing is written back to the cache.
        if (req.retrieveMode == CacheRetrieveMode.USE) {
            DataCache.CacheEntry cached = dataCache.lookup(entry, req.path);

            if (cached != null) {

                /* object instantiation */
                Object entity = entry.getEntity();
                // A lazy entry may have no object yet; the type id stored in the cache entry
                // chooses the class, and the tracker is attached before fields are read.
                if (entity == null) {
                    ClassMetadata type = (ClassMetadata) typeRegistry.getTypeById(cached.typeId);
                    entity = type.newInstance();
                    entry.setType(type);
                    entry.setEntity(entity);
                    EnhancementUtil.prepareEntity(entry);
                    AbstractObjectContext.attachTracker(entity, entry);
                }

                FetchPolicy buffer = new FetchPolicy(objectManager, true);
                byte[] data = cached.data;
                buffer.setBytes(data, 0, data.length);
                // Mark and reset bracket the field read, so the buffer is rewound to the start of
                // the field data before finishEntity.
                int dataOff = buffer.mark();
                EnhancementUtil.readFields(entry, buffer);
                buffer.reset(dataOff);
                finishEntity(entry, req, buffer); // already has buffer
                return entity;
            }
        }
        // When there is no object yet, the load is forced now. Setting inProgress makes
        // finishEntity call startLoad, and only the outermost caller, which found inProgress
        // false, calls finishLoad.
        Object entity = entry.getEntity();
        if (entity == null) {
            boolean inProgress = req.inProgress;
            req.inProgress = true;
            enqueue(req);
            loadPending();
            entity = entry.getEntity();
            if (!inProgress) {
                entry.finishLoad();
            }
        } else {
            // An existing object is only queued; its data arrives with the next drain.
            enqueue(req);
            // do not force loading now
        }
        return entity;
    }

    /**
     * Queues a request unless it is already in the running batch. With an empty queue, a new lock
     * code is adopted at once. With queued requests and no batch running, the queue is drained
     * first under the old lock code. With a batch running, the request is pushed without changing
     * the lock code.
     */
    private void enqueue(LoadRequest req) {
        if (requestSet.contains(req)) {
            return;
        }
        int lockCode = req.lockCode;
        if (lockCode != currentLockCode) {
            if (pendingRequests.isEmpty()) {
                updateLockType(lockCode);
                lockMode = req.lockMode;
            } else {
                if (requestSet.isEmpty()) {
                    // change of lock type - actual loading must now be performed before enqueueing
                    loadPending(); // loads and resets the set of pending requests
                    updateLockType(lockCode);
                    lockMode = req.lockMode;
                }
            }
        }
        pendingRequests.push(req);
    }

    /**
     * Recomputes lockType only on a real change; any lock type other than -1 needs an active
     * context, which checkActive verifies.
     */
    private void updateLockType(int lockCode) {

        if (lockCode != currentLockCode) {
            currentLockCode = lockCode;
            lockType = LockModes.lockTypeOf(lockCode);

            if (lockType != -1) { // retrieval with a lock
                objectManager.checkActive("lock an entity object by retrieval");
            }
        }
    }

    /**
     * Forces the loading of pending entities.
     * Can be called recursively (as a result of finalizing loads).
     */
    public void loadPending() {
        // A nested call returns at once; the outer loop still fetches anything queued meanwhile,
        // because it repeats until pendingRequests is empty.
        if (loadDepth > 0) {
            return;
        }
        ++loadDepth;
        try {
            while (!pendingRequests.isEmpty()) {
                loadBatch();
                // The deferred stack is swapped for a fresh one before replay, so onChange calls
                // that defer more work use the new stack. Pairs are read from the top, with the
                // object at i and its type at i + 1, and passed with cascade true.
                ObjectStack deferred = deferredObjects;
                if (!deferred.isEmpty()) {
                    deferredObjects = new ObjectStack(4);
                    for (int i = deferred.size() - 2; i >= 0; i -= 2) {
                        Object object = deferred.get(i);
                        ClassMetadata type = (ClassMetadata) deferred.get(i + 1);
                        objectManager.onChange(object, type, true);
                    }
                }
            }
        } finally {
            --loadDepth;
            if (loadDepth == 0) {
                visitedObjects.clear();
            }
        }
    }

    private void loadBatch() {

        // A batch may start only after the previous one was completed or cleared.
        InternalException.check(requestSet.isEmpty());

        final int batchSize = pendingRequests.size();
        if (batchSize == 0) {
            return;
        }
        try {
            // A single request is fetched by primary key, with the fetch spec of its type for the
            // request path. Larger batches are copied into a temporary map, and its lock set is
            // fetched. The lock set is released and the map closed even on failure.
            if (batchSize == 1) {
                LoadRequest req = (LoadRequest) pendingRequests.get(0);
                requestSet.add(req);
                pendingRequests.clear();

                EntityEntry entry = req.entry;
                FetchSpec fetchSpec = entry.getType().getFetchSpec(req.path);
                storage.fetch(fetchSpec, entry.getPrimaryKey(), this);
            } else {
                ObjectStack requests = pendingRequests;
                LoadRequestSet set = requestSet;
                for (int i = batchSize; i-- > 0;) {
                    set.add((LoadRequest) requests.get(i));
                }
                requests.clear();

                TemporaryMap requestMap = new TemporaryMap(objectManager.getTempStore(), true, "EntityLoader_");
                try {
                    set.copyTo(requestMap);
                    LockSet lockSet = requestMap.getLockSet();
                    try {
                        storage.fetchLocked(lockSet, this);
                    } finally {
                        lockSet.release();
                    }
                } finally {
                    requestMap.close();
                }
            }
        } catch (RuntimeException e) {
            // Dropping the failed batch lets the next loadBatch pass its precondition; the queue
            // was already cleared.
            requestSet.clear();
            throw e;
        } finally {
            // load counter
            loadCount++;
        }
        // complete the loaded requests unless called recursively
        if (loadDepth <= 1 && !requestSet.isEmpty()) {
            // The iterator is created before requestSet is cleared, and each request of the batch
            // then has its entry completed through the object context.
            RequestIterator i = new RequestIterator(requestSet);
            requestSet.clear();
            RequestItem item;
            while ((item = i.next()) != null) {
                ((LoadRequest) item).entry.complete(objectManager);
            }
        }
    }

    /**
     * Caches the raw record when the cache is enabled and the store mode is not BYPASS. REFRESH
     * overwrites an existing entry, while other modes only add a missing one. It then reads the
     * fields, rewinds the buffer and finishes the entity.
     */
    private void applyBuffer(LoadRequest req, BufferAccess buffer, EntityEntry entry) {
        if (dataCache.isEnabled() && req.storeMode != CacheStoreMode.BYPASS) {
            ClassMetadata type = entry.getType();
            Value key = entry.getPrimaryKey();
            if (req.storeMode == CacheStoreMode.REFRESH
                || !dataCache.contains(type.getSysType(), key)) { // might have been added meanwhile - do not replace
                dataCache.put(type, key, buffer.getData(), true);
            }
        }
        int dataOff = buffer.mark();
        EnhancementUtil.readFields(entry, (FetchPolicy) buffer);
        buffer.reset(dataOff);
        finishEntity(entry, req, buffer);
    }

    /**
     * Applies the per-request outcome in order: the retrieval lock, the resolved state,
     * validation, startLoad for forced loads, and the restore snapshot when the entry is
     * persistent or the context asks for it. Last comes a plan-driven walk when the request has a
     * plan.
     */
    private void finishEntity(EntityEntry entry, LoadRequest req, BufferAccess buffer) {
        Object entity = entry.getEntity();

        int lockCode = req.lockCode;
        if (lockCode != -1) { // retrieval lock
            entry.setLockType(lockCode);
        }

        entry.setState(resolveState(entry, req));

        entry.validate();

        if (req.inProgress) {
            entry.startLoad();
        }

        if (entry.isPersistent() || objectManager.getRestoreValues()) {
            entry.restoreValues(buffer != null ? buffer.getData() : null, true);
        }

        if (req.fetchPlan != null) {
            fetchValue(entity, entry.getType(), req.depth, req.callback, true);
        }
    }

    /**
     * Uses the request state, or the context's new state when the request has none. If its
     * persistent flag differs from the entry's, the state is swapped for the canonical state with
     * the same persistence and dirtiness; for example, a dirty persistent state becomes
     * states.persistentDirty.
     */
    private EntityState resolveState(EntityEntry entry, LoadRequest req) {
        EntityState state = req.state;
        LoadStates states = objectManager.getStateManager();

        if (state == null) {
            state = objectManager.getNewState();
        }
        boolean persistent = entry.isPersistent();
        if (state.isPersistent() != persistent) { // transient dirty -> persistent, or vice versa
            if (state.isPersistent()) {
                if (state.isDirty()) {
                    state = states.persistentDirty;
                } else {
                    state = states.persistent;
                }
            } else {
                if (state.isDirty()) {
                    state = states.transientDirty;
                } else {
                    state = states.transientState;
                }
            }
        }
        return state;
    }

    // ///////////////////////////////////////////////////////////////////
    // / Implementation of interface LoadListener
    // ///////////////////////////////////////////////////////////////////
    @Override
    public long getVersion() {
        // The current transaction id is reported as the version of this read.
        return objectManager.getTxId();
    }
    @Override
    public boolean isCacheable() {
        return true;
    }
    @Override
    public int getLockType() {
        return lockType;
    }
    @Override
    public SessionId getSession() {
        return sessionId;
    }
    @Override
    public int getLockMode() {
        return lockMode;
    }
    @Override
    public BufferAccess newBuffer() {
        // Storage buffers are FetchPolicy instances built with false (cache hits use true);
        // applyBuffer casts them back to FetchPolicy.
        return new FetchPolicy(objectManager, false);
    }
    @Override
    public void loaded(int typeId, Value key, BufferAccess buffer) {

        // Callbacks are serialized on the loader. A record matching no request is logged and
        // skipped. A stored type id that differs from the entry's replaces the entry type before
        // instantiation, so the object gets the stored class.
        synchronized (this) {
            LoadRequest req = requestSet.find(typeId, key);
            if (req == null) {
                OType type = typeRegistry.getTypeById(typeId);
                objectManager.getLogger().channel("load").error(
                    new InternalException("Unexpected request " + type.getName() + ":" + key));
                return;
            }
            EntityEntry entry = req.entry;
            if (entry.getTypeId() != typeId) {
                entry.setType((ClassMetadata) typeRegistry.getTypeById(typeId));
            }

            /* object instantiation */
            if (entry.getEntity() == null) {
                ClassMetadata type = entry.getType();
                Object entity = type.newInstance();
                entry.setEntity(entity);
                EnhancementUtil.prepareEntity(entry);
                AbstractObjectContext.attachTracker(entity, entry);
            }

            applyBuffer(req, buffer, entry);
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // / Manual eager fetching of specific entity objects/values
    // ///////////////////////////////////////////////////////////////////

    public void fetch(Object object, FetchPlan2 plan, int depth, FetchCallback callback) {
        // Untracked objects are ignored. An entry still needing data is loaded with the plan,
        // depth and callback; otherwise the plan is installed and the graph is walked from the
        // object.
        EntityEntry entry = AbstractObjectContext.getEntityTracker(object);
        if (entry != null) {
            entry.startLoad();
            FetchState fetchState = entry.getFetchState();
            if (fetchState.needsLoad()) {
                load(new LoadRequest(entry), plan, depth, callback);
            } else {
                fetchPlan = plan;
                fetchObject(object, entry.getType(), depth, callback);
            }
        }
    }

    /**
     * An object already in visitedObjects is skipped, which stops cycles; only the outermost call,
     * tracked by nestingLevel, clears the set.
     */
    private void fetchObject(Object object, OType type, int depth, FetchCallback callback) {
        if (visitedObjects.add(object)) {
            ++nestingLevel;
            fetchValue(object, type, depth, callback, true);
            if (--nestingLevel == 0) {
                visitedObjects.clear();
            }
        }
    }

    /**
     * The callback sees the object first, and non-persistable types stop here. A depth of exactly
     * 0 uses FetchDefaults.DEFAULT, and any other depth, negative included, uses the plan for the
     * type. Members are then visited with depth minus one. When change is set, a notification with
     * the chosen callback's cascading flag is issued or deferred.
     */
    private void fetchValue(Object object, OType type, int depth, FetchCallback callback, boolean change) {

        if (callback != null) {
            callback.visit(object, type, depth, this);
        }

        if (!type.isPersistable()) {
            return; // nothing to fetch
        }

        FetchCallback next;

        if (depth != 0) {
            next = fetchPlan.forType((ClassMetadata) type);
        } else {
            next = FetchDefaults.DEFAULT;
        }

        if (change) {
            addDeferred(object, (ClassMetadata) type, next.isCascading());
        }
        next.visit(object, type, depth - 1, this);
    }

    /**
     * During a drain the notification waits in deferredObjects; outside one it goes to onChange at
     * once with the given cascade flag.
     */
    private void addDeferred(Object object, ClassMetadata type, boolean cascade) {
        if (loadDepth > 0) {
            deferredObjects.push(object);
            deferredObjects.push(type);
        } else {
            objectManager.onChange(object, type, cascade);
        }
    }

    /**
     * Tracked objects are prefetched as entities, other non-null values as plain values.
     */
    public void prefetch(Object object, int depth, FetchCallback callback) {
        if (object != null) {
            EntityEntry entry = AbstractObjectContext.getEntityTracker(object);
            if (entry != null) {
                prefetchEntity(entry, depth, callback);
            } else {
                prefetchValue(object, depth, callback);
            }
        }
    }

    private void prefetchEntity(EntityEntry entry, int depth, FetchCallback callback) {
        // The entry, not its entity, is recorded in visitedObjects.
        if (!visitedObjects.add((Object)entry)) {
            return; // prevent cycles
        }
        FetchState fetchState = entry.getFetchState();
        // An entry needing data is loaded with the current plan unless it is already in the
        // running batch; a loaded entry is walked without a change notification.
        if (fetchState.needsLoad()) {
            LoadRequest req = new LoadRequest(entry);
            if (!requestSet.contains(req)) {
                load(req, fetchPlan, depth, callback);
            }
        } else {
            fetchValue(entry.getEntity(), entry.getType(), depth, callback, false);
        }
    }

    /**
     * The plan, depth and callback travel on the request so finishEntity can continue the walk
     * after the data is read; the context sets the lock mode before loading.
     */
    private void load(LoadRequest req, FetchPlan2 plan, int depth, FetchCallback callback) {
        // prepare recursive fetching
        req.fetchPlan = plan;
        req.depth = depth;
        req.callback = callback;
        objectManager.applyLockMode(req);
        load(req);
    }

    /**
     * Only container values are guarded by visitedObjects; other values are walked every time they
     * are reached.
     */
    private void prefetchValue(Object value, int depth, FetchCallback callback) {
        OType type = typeRegistry.getTypeOf(value);
        if (!type.isContainer() || visitedObjects.add(value)) {
            fetchValue(value, type, depth, callback, false);
        }
    }
}
