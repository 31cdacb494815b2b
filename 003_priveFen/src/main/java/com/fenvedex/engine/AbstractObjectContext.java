package com.fenvedex.engine;

import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableUserType;
import com.fenvedex.spi.Tracker;

import javax.jdo.FetchPlan;
import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;

/**
 * Implements common functionality of internal persistent context.
 */
public abstract class AbstractObjectContext extends AbstractSession
	implements ObjectSource {

	/**
	 * Trackers of objects that cannot hold their own tracker live in this registry, shared by
	 * every context; register and unregister run while synchronized on the entry's manager.
	 */
	private static final EntityTrackerRegistry trackerRegistry =
		new EntityTrackerRegistry();

	// Global context info
	protected final Storage storage;
	/**
	 * Unique session id of this context
	 */
	protected final SessionId sessionId = new SessionId();
	/**
	 * Type metadata manager
	 */
	protected final TypeManager typeManager;
	/**
	 * The effective isolation level
	 */
	protected int isolationLevel;
	/**
	 * Created lazily by the first getRootObject call.
	 */
	protected RootObjectLookup rootObjects;

	/**
	 * Query runner of this context
	 */
	protected QueryRunner queryRunner;

	// Entity cache settings
	/**
	 * Effective value of entity cache mode. Can be one of the following values:
	 * <ul>
	 * <li>0 - default</li>
	 * <li>1 - soft references cache</li>
	 * <li>2 - weak references cache</li>
	 * </ul>
	 */
	protected final int cacheMode;
	/**
	 * The "details" setting of dirty tracking
	 */
	private final boolean dirtyCheckDetails;

	/**
	 * Whether the context is closed
	 */
	protected boolean closed;
	/**
	 * Whether an active transaction exists
	 */
	protected boolean active;
	/**
	 * Stays -1 until setTxId assigns a value.
	 */
	protected long txId = -1L;

	// Context cached resources

	/**
	 * Manager of entity data loading and object activation
	 */
	protected final EntityLoader loader;
	/**
	 * Shared data cache
	 */
	protected final DataCache dataCache;
	/**
	 * Whether dirty checking is enabled for this context (initialized from the
	 * data cache)
	 */
	protected boolean dirtyCheckEnabled;
	/**
	 * The fetch group set in use (default fetch groups or customized)
	 */
	protected FetchGroupSet fetchGroupSet;
	/**
	 * The fetch plan in use, allocated per context
	 */
	protected FetchPlan2 fetchPlan;

	/**
	 * While true, flushLoader leaves queued loads pending; refreshObject calls loader.loadPending
	 * directly and is not affected.
	 */
	private boolean flushSuppressed;

	// Context local resources

	/**
	 * Manager of entity instance identity and lifecycle
	 */
	protected final EntityRegistry entityRegistry;
	/**
	 * Entity state helper
	 */
	protected final LoadStates stateManager;
	/**
	 * Cached new and persistent states
	 */
	protected EntityState newState, persistentState;
	/**
	 * When set, applyLockMode turns requests with no lock (-1) into read locks (4), and
	 * retrieveExisting reloads entries whose state is not stable.
	 */
	protected boolean lockOnRead;
	/**
	 * Non-null only between createPendingLocks and clearPendingLocks; while set, notifyLockChange
	 * buffers keys here instead of calling the storage.
	 */
	protected TemporaryMap pendingLocks;

	/**
	 * Constructs common part of all persistent contexts.
	 * 
	 * @param cfg
	 *            Database configuration
	 * @param factory
	 *            Factory which created this context
	 * @param storage
	 *            Storage implementation
	 * @param typeManager
	 *            Type manager
	 * @param dataCache
	 *            Data cache
	 */
	AbstractObjectContext(Configuration cfg, ContextFactory factory,
		Storage storage, TypeManager typeManager, DataCache dataCache) {
		super(typeManager.getDefaultSettings());
		this.storage = storage;
		isolationLevel = storage.getIsolationLevel();
		this.typeManager = typeManager;

		// The concrete subclass must be an ObjectManager, otherwise this cast throws.
		queryRunner = new QueryRunner((ObjectManager) this);

		// Init data context
		this.dataCache = dataCache;
		dirtyCheckEnabled = dataCache.isEnabled();
		loader = new EntityLoader(this, dataCache);

		fetchGroupSet = factory.fetchGroupSet;
		// Shared with the factory until getFetchPlan makes a private copy.
		fetchPlan = factory.fetchPlan;

		entityRegistry = new EntityRegistry(this);
		stateManager = new LoadStates(this);
		newState = stateManager.newState;
		persistentState = stateManager.persistentState;

		XmlNode entities = cfg.getRoot().getChild("entities");
		// Matched case-insensitively; any other value, including a missing attribute, selects mode
		// 0.
		String cacheType = entities.getChild("cache").getAttribute("ref");
		if ("weak".equalsIgnoreCase(cacheType)) {
			cacheMode = 2;
		} else if ("soft".equalsIgnoreCase(cacheType)) {
			cacheMode = 1;
		} else {
			cacheMode = 0;
		}
		dirtyCheckDetails = entities.getChild("dirty-tracking").getBoolean(
			"details", false);
	}

	/**
	 * Resets the state manager and clears the entity registry.
	 */
	public final void resetCaches() {
		stateManager.reset();
		entityRegistry.clear();
	}

	public final Storage getStorage() {
		return storage;
	}

	public final EntityLoader getLoader() {
		return loader;
	}

	public final QueryRunner getQueryRunner() {
		return queryRunner;
	}

	public final SessionId getSessionId() {
		return sessionId;
	}

	public final int getIsolationLevel() {
		return isolationLevel;
	}

	public final TypeManager getTypeManager() {
		return typeManager;
	}

	public final boolean isDirtyCheckDetails() {
		return dirtyCheckDetails;
	}

	public final int getCacheMode() {
		return cacheMode;
	}

	public final boolean isClosed() {
		return closed;
	}

	public final boolean isOpen() {
		return !closed;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setTxId(long txId) {
		this.txId = txId;
	}

	public final long getTxId() {
		return txId;
	}

	public final boolean isDirtyCheckEnabled() {
		return dirtyCheckEnabled;
	}

	public final DataCache getDataContext() {
		return dataCache;
	}

	public final FetchPlan getFetchPlan() {
		// The factory plan is shared, so the first access replaces it with a copy owned by this
		// context, and changes don't reach other contexts.
		if (fetchPlan.getOwner() != this) {
			fetchPlan = createFetchPlan(this);
		}
		return fetchPlan;
	}

	public final FetchPlan2 createFetchPlan(Object owner) {
		return fetchPlan.copy(owner, this, fetchGroupSet);
	}

	public final FetchPlan2 getCurrentFetchPlan() {
		return fetchPlan;
	}

	public final EntityRegistry getEntityRegistry() {
		return entityRegistry;
	}

	public final LoadStates getStateManager() {
		return stateManager;
	}

	public final EntityState getNewState() {
		return newState;
	}

	public final EntityState getPersistentState() {
		return persistentState;
	}

	public static void attachTracker(Object object, EntityEntry entry) {
		// Trackable objects hold their tracker directly; all others go through the shared
		// registry.
		if (object instanceof Trackable) {
			((Trackable) object).__odbSetTracker(entry);
		} else {
			synchronized (entry.getManager()) {
				trackerRegistry.register(entry);
			}
		}
	}

	public static void detachTracker(EntityEntry entry) {
		if (entry.isRegistered()) {
			synchronized (entry.getManager()) {
				trackerRegistry.unregister(entry);
			}
		} else {
			Object entity;
			if ((entity = entry.getEntity()) instanceof Trackable) {
				((Trackable) entity).__odbSetTracker(null);
			}
		}
	}

	public static EntityEntry getEntityTracker(Object object) {
		Tracker tracker;

		// Checked before Trackable: a Trackable that is not a TrackableUserType returns null with
		// no registry lookup.
		if (object instanceof TrackableUserType) {
			tracker = ((TrackableUserType) object).__odbGetTracker();
		} else if (object instanceof Trackable) {
			return null;
		} else {
			tracker = trackerRegistry.find(object);
		}

		if (!(tracker instanceof EntityEntry)) {
			return null;
		}

		return (EntityEntry) tracker;
	}

	public static EntityEntry getEntityTrackerOrProxy(Object object) {
		Tracker tracker;

		if (object instanceof Trackable) {
			tracker = ((Trackable) object).__odbGetTracker();
		} else {
			tracker = trackerRegistry.find(object);
		}

		if (tracker instanceof EntityEntry) {
			return (EntityEntry) tracker;
		}
		// An embedded instance resolves to the entry of the entity that owns it.
		if (tracker instanceof EmbeddedTracker) {
			tracker = ((EmbeddedTracker) tracker).getOwnerTracker();
			return (EntityEntry) tracker;
		}
		return null;
	}

	public static Tracker getTracker(Object object) {
		if (object instanceof Trackable) {
			return ((Trackable) object).__odbGetTracker();
		} else {
			return trackerRegistry.find(object);
		}
	}

	public final EntityEntry getEntityChecked(Object object) {
		EntityEntry entry = getEntityTracker(object);
		if (entry != null) {
			checkOwner(object, entry);
		}
		return entry;
	}

	public final void checkOwner(Object object, EntityEntry entry) {
		ObjectManager manager = entry.getManager();
		// An entry with no manager passes; only an entry bound to another context is rejected.
		if (manager != this && manager != null) {
			throw Messages.ENTITY_NOT_OWNED.format(
				entry.toString()).withObject(object);
		}
	}

	public final ObjectRef getEntityRef(Object object) {
		EntityEntry entry = getEntityTracker(object);
		return entry != null ? entry.newRef() : null;
	}

	/**
	 * Get a tracker for an arbitrary object. If no tracker instance is found,
	 * then this method creates a detached tracker if possible; otherwise null
	 * is returned. Null is also returned for embedded instances.
	 * 
	 * @param object
	 *            entity object
	 * @return An existing tracker or a new detached tracker
	 */
	public final Tracker getTrackerOrDetached(Object object) {
		Tracker tracker = getTracker(object);

		if (tracker == null) { // Track now if possible using keys
			tracker = createDetachedTracker(object, false);
		} else if (tracker instanceof EmbeddedTracker) {
			tracker = null; // embedded instance
		}

		return tracker;
	}

	public final DetachedTracker createDetachedTracker(Object object,
		boolean strict) {
		ClassMetadata type = (ClassMetadata) typeManager.getClassMetadata(object);
		UserTypeMembers members = type.getMembers();
		// A detached tracker is built only when no key member is unset; otherwise null. The key
		// is null for a type with no key members, which strict mode rejects.
		if (!members.hasUnsetKey(object)) {
			PrimaryKey key = members.getKeyMembers().isEmpty() ? null : type
				.getMembers().readId(object);
			if (strict && key == null) {
				throw newExceptionStateMismatch(
					"invalid operation for a non enhanced type '"
						+ type.getName() + "' with no primary key", object);
			}
			long version;
			MappedMember versionMember;
			if ((versionMember = members.getVersionMember()) != null) {
				version = versionMember.getVersion(object);
			} else {
				// Types without a version member get version 0.
				version = 0;
			}
			return new DetachedTracker(type, key, version, object, this);
		}
		return null;
	}

	public final Object findObject(Object object, Object key, boolean reload) {
		// Checked first because resolveType falls back to key.getClass() when object is null.
		if (key == null) {
			throw Messages.INVALID_KEY.format("null", "a primary key");
		}
		ClassMetadata type = resolveType(object, key);
		PrimaryKey pk = resolveKey(type, key);
		LoadRequest request = new LoadRequest();
		request.typeId = type.getId();
		request.key = pk;
		// With noCreate the loader supplies the object, and retrieve throws OBJECT_REMOVED if it
		// finds none; reload also forces a read.
		request.noCreate = true;
		request.reload = reload;
		request.forceRead = reload;
		request.fetchPlan = fetchPlan;
		return retrieve(request);
	}

	protected final ClassMetadata resolveType(Object object, Object key) {
		ClassMetadata type;
		// The type may be passed as metadata, taken from an instance, or, when object is null,
		// from the key's class.
		if (object instanceof ClassMetadata) {
			type = (ClassMetadata) object;
		} else if (object != null) {
			type = (ClassMetadata) typeManager.getTypeByObject(object);
		} else {
			type = typeManager.getMetadata(key.getClass(), true);
		}
		if (!type.isEntity()) {
			throw Messages.NOT_ENTITY_TYPE.format(type.getName());
		}
		return type;
	}

	protected final PrimaryKey resolveKey(ClassMetadata type, Object key) {
		try {
			return type.getMembers().extractId(key);
		} catch (RuntimeException e) {
			// Any runtime failure while extracting the id is reported as an invalid key.
			throw Messages.INVALID_KEY.format(e, key.toString(),
				"a primary key");
		}
	}

	/**
	 * Retrieves a root object by its name.
	 * 
	 * @param name
	 *            The name of the object
	 * 
	 * @return The matching object
	 */
	public final Object getRootObject(String name) {
		checkNotClosed("retrieve a root object by its name");
		if (rootObjects == null) {
			rootObjects = new RootObjectLookup(this);
		}
		return rootObjects.find(name);
	}

	/**
	 * Loads an existing entity object immediately.
	 */
	public final void loadEntity(EntityEntry entry) {
		LoadRequest request = new LoadRequest(entry);
		request.fetchPlan = fetchPlan;
		loadWith(request);
		flushLoader();
	}

	public final Object retrieveFromRef(ObjectRef ref, boolean reload,
		FetchPolicy policy, FetchPlan2 plan, int lockType) {
		LoadRequest request = new LoadRequest();
		request.typeId = ref.getTypeId();
		request.key = ref.getKey();
		request.reload = reload;
		request.policy = policy;
		request.fetchPlan = plan;
		request.lockType = lockType;
		return retrieve(request);
	}

	public final Object retrieveByKey(int typeId, PrimaryKey key) {
		LoadRequest request = new LoadRequest();
		request.typeId = typeId;
		request.key = key;
		// Returns entities removed in the current transaction instead of throwing; onObjectDBError
		// relies on this.
		request.ignoreRemoved = true;
		return retrieve(request);
	}

	public final Object getOrCreateEntity(int typeId, PrimaryKey key) {
		// Creates and registers an entity without loading it or setting its state.
		EntityEntry entry = entityRegistry.find(typeId, key, false);
		if (entry == null) {
			ClassMetadata type = (ClassMetadata) typeManager.getMetadataById(typeId);
			entry = new EntityEntry((ObjectManager) this, type);
			entry.setPrimaryKey(key);
			entry.setEntity(type.newInstance());
			entityRegistry.register(entry, true);
		}
		return entry.getEntity();
	}

	/**
	 * Retrieves an entity object by its type ID and primary key. An existing
	 * entity object in the registry is returned when available; otherwise a
	 * new entity object is created, registered and loaded if required.
	 * 
	 * @param request
	 *            (typeId, key) data which identifies an entity in ObjectDB
	 *            storage
	 * @return The entity object
	 */
	public final Object retrieve(LoadRequest request) {
		int typeId = request.typeId;
		PrimaryKey key = request.key;
		boolean noCreate = request.noCreate;

		// Apply the lock on read setting
		applyLockMode(request);
		// Try to find equivalent live object from engine registry
		EntityEntry entry = entityRegistry.find(typeId, key, noCreate);
            if (entry != null) {
				EntityState state;
				if (!request.ignoreRemoved
					&& (state = entry.getState()) != null && state.isRemoved()) {
					throw Messages.OBJECT_REMOVED.format(
						this.toString()).withObject(entry.getEntity()).append(
						" (removed in current transaction)");
				}
				request.entry = entry;
				Object entity;
				// An entry whose entity object is gone is marked unloaded and replaced by the new
				// entry registered below.
				if ((entity = entry.getEntity()) != null) {
					return retrieveExisting(request, entity, entry);
                } else {
					// Entry without an entity object, a new entry is created below
					entry.setLoaded(false);
                }
			}

			// Obtain type definition and create new entity with accurate type
			ClassMetadata type = (ClassMetadata) typeManager.getMetadataById(typeId);
			EntityEntry newEntry = new EntityEntry((ObjectManager) this, type);
			request.entry = newEntry;
			// Mark new instance with the initial state
			newEntry.setState(stateManager.initialState);
			newEntry.setPrimaryKey(key);
			// Register new entity for all further requests of it
			entityRegistry.register(newEntry, true);

			// Create the entity object and load it if required
			Object object;
			if (!noCreate) {
				object = type.newInstance();
				newEntry.setEntity(object);
				EnhancerHelper.initialize(newEntry);
				attachTracker(object, newEntry);
				// Loads now only on reload, with an explicit fetch plan, or for a type that isn't
				// lazy-create; otherwise the object is returned unloaded.
				if (request.reload || request.fetchPlan != null
					|| !type.isLazyCreate()) {
					loadWith(request);
					flushLoader();
					newEntry.finishLoad();
				}
			} else {
				object = loadWith(request);
				// A null result means the loader found nothing for this key.
				if (object == null) {
					throw Messages.OBJECT_REMOVED.format(newEntry.toString());
				}
				flushLoader();
				newEntry.finishLoad();
			}
			return object;
	}

	/**
	 * Called when an existing object is about to be returned. This method
	 * decides whether the entity must be reloaded and also whether a lock must
	 * be acquired.
	 */
	private Object retrieveExisting(LoadRequest request, Object object,
		EntityEntry entry) {
		EntityState state = entry.getState();
		// The cached object is returned as is when no forced read or lock-on-read applies (or the
		// state is stable), and it is not a reload of a locked entry. Then a requested lock is
		// taken only for a persistent entity in an active transaction.
		if (((!request.forceRead && !lockOnRead) || state.isStable())
			&& (!request.reload || !state.isLocked())) {
			if (request.lockType != -1 && state.isPersistent() && active) {
				lockEntity(entry, request.lockType, request.timeout);
			}
		} else { // lock request or reload for a non-stable state
			// Cleared so the loader fills the existing object; pending loads are flushed only for
			// a reload.
			request.noCreate = false;
			loadWith(request);
			if (request.reload) {
				flushLoader();
				entry.finishLoad();
			}
		}
		return object;
	}

	/**
	 * Loads an entity object through the loader.
	 */
	public final Object loadWith(LoadRequest request) {
		if (!active && !nontransactionalAllowed) {
			throw request.entry.newException("read object with no active "
				+ "transaction and Nontransactional disabled");
		}
		// A negative timeout means "use the context default".
		if (request.timeout < 0) {
			request.timeout = defaultLockTimeout;
		}
		// Explicit modes on the request win over the context modes; with dirty checking disabled
		// both caches are always bypassed.
		if (isDirtyCheckEnabled()) {
			if (request.retrieveMode == null) {
				request.retrieveMode = cacheRetrieveMode;
			}
			if (request.storeMode == null) {
				request.storeMode = cacheStoreMode;
			}
		} else {
			request.retrieveMode = CacheRetrieveMode.BYPASS;
			request.storeMode = CacheStoreMode.BYPASS;
		}
		if (request.fetchPlan != null) {
			// An explicit fetch plan lifts the depth limit.
			request.maxDepth = -1;
		}
		return loader.load(request);
	}

	/**
	 * Loads state of an existing entity object according to current fetch
	 * setting.
	 */
	public final void loadObject(Object object) {
		if (object != null) {
			loader.loadGraph(object, fetchPlan,
				fetchPlan.getMaxFetchDepth(), null);
		}
	}

	/**
	 * Executes pending load operations unless flushing is suppressed.
	 */
	public final void flushLoader() {
		if (!flushSuppressed) {
			loader.loadPending();
		}
	}

	public final void setFlushSuppressed(boolean suppressed) {
		this.flushSuppressed = suppressed;
	}

	public final void refreshObject(Object object) {
		checkNotClosed("refresh an object");
		if (object == null) {
			return;
		}
		EntityEntry entry = getEntityChecked(object);
		EntityState state;
		// Transient or unstored objects are rejected; new and removed objects are accepted but not
		// reloaded.
		if (entry == null || !(state = entry.getState()).isStored()) {
			throw newExceptionStateMismatch("refresh a transient object", object);
		}
		if (!state.isNew() && !state.isRemoved()) {
			LoadRequest request = new LoadRequest(entry);
			// For a non-stable state the reload is filtered by the current state.
			if (!state.isStable()) {
				request.stateFilter = state;
			}
			// Earlier queued loads run first, so they can't overwrite the refreshed data; the
			// second call applies the refresh at once, even while flushing is suppressed.
			loader.loadPending();
			request.fetchPlan = fetchPlan;
			request.retrieveMode = CacheRetrieveMode.BYPASS;
			loadWith(request);
			loader.loadPending();
		}
	}

	public final boolean isLockOnRead() {
		return lockOnRead;
	}

	public final void applyLockMode(LoadRequest request) {
		// -1 means no lock requested; 4 is the read lock taken by lockRead.
		if (this.lockOnRead && request.lockType == -1) {
			request.lockType = 4;
		}
	}

	/**
	 * Locks an entity in the context and in the ObjectDB storage (if a
	 * transactional lock type was passed).
	 */
	protected final void lockEntity(EntityEntry entry, int lockType,
		int timeout) {
		checkActive("lock an entity object");
		if (!entry.getState().isPersistent()) {
			throw newExceptionStateMismatch(
				"lock a new (non stored yet) entity object", entry.getEntity());
		}
		if (entry.getState().isDetached()) {
			throw newExceptionStateMismatch("lock a detached entity object",
				entry.getEntity());
		}

		// Types 0-3 and 7 are kept on the entry, and the storage is notified with type 7 only when
		// the entry isn't already at 7. 4 takes a read lock, 5 and 6 a write lock; any other value
		// does nothing.
		switch (lockType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 7: { // Lock entity in session registry
				if (entry.getLockType() != 7) {
					notifyLockChange(entry, 7, 0);
				}
				entry.setLockType(lockType);
			}
				break;
			case 4: {
				lockRead(entry, timeout);
			}
				break;
			case 5:
			case 6: {
				lockWrite(entry, lockType, timeout);
			}
				break;
		}
	}

	/**
	 * Removes any lock on entity object.
	 */
	public final void unlockEntity(EntityEntry entry) {
		// -1 marks an unlocked entry, so unlocking twice is a no-op.
		if (entry.getLockType() == -1) {
			return;
		}
		notifyLockChange(entry, 7, 0);
		entry.setLockType(-1);
	}

	/**
	 * Acquires a read-lock for an entity object.
	 */
	public final void lockRead(EntityEntry entry, int timeout) {
		// Non-stable states are moved to their locked variants before the lock is recorded.
		downgradeState(entry);
		if (entry.getLockType() != 4) {
			notifyLockChange(entry, 4, timeout);
		}
		entry.setLockType(4);
	}

	/**
	 * Acquires a write-lock for an entity object.
	 */
	public final void lockWrite(EntityEntry entry, int lockType, int timeout) {
		downgradeState(entry);
		// The storage always receives type 5, while the entry keeps the requested type 5 or 6.
		if (entry.getLockType() != 5) {
			notifyLockChange(entry, 5, timeout);
		}
		entry.setLockType(lockType);
	}

	/**
	 * Downgrades locked entity state.
	 */
	public final void downgradeState(EntityEntry entry) {
		EntityState state = entry.getState();
		if (!state.isStable()) {
			if (state == stateManager.newState) {
				entry.setState(stateManager.newStateLocked);
			} else if (state == stateManager.persistentState) {
				entry.setState(stateManager.persistentStateLocked);
			} else if (state == stateManager.newReadState) {
				entry.setState(stateManager.newReadStateLocked);
			} else if (state == stateManager.newWriteState) {
				entry.setState(stateManager.newWriteStateLocked);
			} else if (state == stateManager.initialState) {
				entry.beforeAccess(-1);
			}
		}
	}

	/**
	 * Notifies lock change to the storage, or buffers it when pending locks
	 * are collected.
	 */
	public final void notifyLockChange(EntityEntry entry, int lockType,
		int timeout) {
		// Buffered locks record only the key; type and timeout come from flushPendingLocks.
		if (pendingLocks != null) {
			pendingLocks.addLock(entry.getTypeId(), entry.getPrimaryKey());
		} else {
			try {
				if (timeout < 0) {
					timeout = defaultLockTimeout;
				}
				storage.lock(sessionId, entry.getTypeId(),
					entry.getPrimaryKey(), lockType, timeout);
			} catch (UserException e) {
				// Lock failures get the entity attached; every exception is rethrown.
				if (Messages.LOCK_FAILED.matches(e)) {
					e.withObject(entry.getEntity());
				}
				throw e;
			}
		}
	}

	/**
	 * Starts buffering entity locks in a temporary map.
	 */
	public final void createPendingLocks() {
		pendingLocks = new TemporaryMap(tempDirectory, false, "PendingLocks_");
	}

	public final void flushPendingLocks(int timeout) {
		if (pendingLocks != null) {
			LockSet locks = pendingLocks.toLockSet();
			// An empty set skips the storage call; the lock set is released even when locking
			// fails. The buffer stays until clearPendingLocks.
			if (locks.getKeys().length > 0) {
				try {
					storage.lock(sessionId, locks, timeout, defaultLockTimeout);
				} finally {
					locks.release();
				}
			}
		}
	}

	public final void clearPendingLocks() {
		if (pendingLocks != null) {
			pendingLocks.dispose();
			pendingLocks = null;
		}
	}

	/**
	 * Lifecycle hooks do nothing here; subclasses override them as needed.
	 */
	public void onCreate(Object object) {
	}

	public void onDelete(Object object) {
	}

	public void onFlush(Object object) {
	}

	public void onRefresh(Object object) {
	}

	public void onEvict(Object object) {
	}

	public void onLock(Object object) {
	}

	public void onAttach(Object object, Object enhancedObject) {
	}

	public void onDetach(Object object) {
	}

	public void onReplace(Object object, Object replacement) {
	}

	public void onLoad(Object object, ClassMetadata type) {
	}

	public void onStore(Object object, ClassMetadata type) {
	}

	public void onPersist(Object object, ClassMetadata type) {
	}

	public void onRemove(Object object, ClassMetadata type) {
	}

	public void onUpdate(Object object, ClassMetadata type) {
	}

	public void onClear(Object object, ClassMetadata type) {
	}

	public void onChange(Object object, ClassMetadata type, boolean keys) {
	}

	// Static helper methods

	/**
	 * Creates state mismatch exception.
	 */
	public static UserException newExceptionStateMismatch(String op,
		Object object) {
		return Messages.STATE_MISMATCH.format(op).withObject(object);
	}

	// Common special checks

	public final void checkNotClosed(String op) {
		if (closed) {
			throw Messages.CONTEXT_CLOSED.format(op).withObject(this);
		}
	}

	public final void checkActive(String op) {
		if (!active) {
			// A closed context reports CONTEXT_CLOSED rather than CONTEXT_NOT_ACTIVE.
			checkNotClosed(op);
			throw Messages.CONTEXT_NOT_ACTIVE.format(op).withObject(this);
		}
	}

	@Override
	protected void checkNoActiveTransaction(String op) {
		if (active) {
			throw Messages.CONTEXT_ACTIVE.format(op).withObject(this);
		}
	}

	/**
	 * Adds some details to a low level engine exception.
	 */
	@Override
	public final RuntimeException onObjectDBError(RuntimeException exception) {
		if (exception instanceof UserException) {
			UserException ue = (UserException) exception;
			PrimaryKey typeId = (PrimaryKey) ue.getParameter(
				"typeId");
			PrimaryKey pk = (PrimaryKey) ue.getParameter(
				"pk");
			// Both parameters must be present; a failed lookup is ignored so the original
			// exception is still translated.
			if (typeId != null && pk != null) {
				try {
					Object entity = retrieveByKey(typeId.getTypeId(),
						pk);
					ue.setParameter("entity", entity);
				} catch (RuntimeException e) {
				}
			}
		}
		return exceptionTranslator.translate(exception);
	}
}
