/*
 * Keeps an entity manager's persistence context. Managed objects live in an insertion-ordered map
 * keyed by type name and primary key, and each has an EntityEntry holding its state and last
 * stored record. persistEntity and find add entries: persist assigns or checks the key, and find
 * loads records from Storage and registers them. removeObject only marks an entry, and
 * commitTransaction turns new, changed managed and deleted entries into one batch of puts and
 * deletes for Storage.commit. Every checked operation requires the manager to be open, and commit,
 * rollback and the rollback-only flag require beginTransaction first. Rollback and close both
 * detach every object, and the event hooks are empty here.
 */
package com.fenvedex.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * An entity manager's persistence context over one database file: the managed objects by type
 * and primary key, and a local transaction whose commit writes the persisted, removed and
 * changed objects (changes are found by comparing each object with its last stored record).
 */
public abstract class AbstractEntityManager extends ObjectContext {

    /**
     * Shared by all managers and incremented under the class lock in the constructor, so each
     * manager gets its own SchemaId: the first gets 1, the second 2.
     */
    private static int sessionCount;

    public final HashMapping properties = new HashMapping();
    protected final ContextFactory factory;
    protected final TypeManager typeManager;
    protected final Storage storage;
    protected final TransactionSynchronizationRegistry transactionRegistry;
    protected final PersistenceUnitTransactionType transactionType;
    protected CacheRetrieveMode cacheRetrieveMode = CacheRetrieveMode.USE;
    protected CacheStoreMode cacheStoreMode = CacheStoreMode.USE;
    protected int lockTimeout = -1;
    protected boolean ignoreCache;
    protected Object sessionState;

    private final Config config;
    private final SchemaId session;
    private final QueryResultMode resultMode = new QueryResultMode(this);
    private final FetchPlan fetchPlan = new FetchPlan();
    private final CommandHandler commandHandler = new CommandHandler();
    /**
     * Keys are [type name, primary key] lists, which compare by content; the insertion order fixes
     * the order of the puts and deletes at commit.
     */
    private final Map<List<Object>, EntityEntry> entries = new LinkedHashMap<List<Object>, EntityEntry>();
    /**
     * Refresh requests wait here from submitRequest until processQueue.
     */
    private final List<FindRequest> queue = new ArrayList<FindRequest>();
    private boolean open = true;
    private boolean active;
    private boolean rollbackOnly;
    private boolean cascadePersistAlways;

    protected AbstractEntityManager(Config config, ContextFactory factory, Storage storage, TypeManager typeManager) {
        this.config = config;
        this.factory = factory;
        this.storage = storage;
        this.typeManager = typeManager;
        transactionRegistry = factory.transactionRegistry;
        transactionType = factory.transactionType;
        properties.putAll(factory.properties);
        // The lock keeps two managers built at the same time from reading the same count.
        synchronized (AbstractEntityManager.class) {
            session = new SchemaId(++sessionCount);
        }
    }

    // Settings:

    public final void setCascadePersistAlways(boolean always) {
        cascadePersistAlways = always;
    }

    public final void setIgnoreCache(boolean ignore) {
        ignoreCache = ignore;
    }

    public final boolean getIgnoreCache() {
        return ignoreCache;
    }

    public final Config getConfig() {
        return config;
    }

    public final Storage getStorage() {
        return storage;
    }

    @Override
    public final TypeManager getTypeManager() {
        return typeManager;
    }

    public final QueryResultMode getResultMode() {
        return resultMode;
    }

    public final FetchPlan getInternalFetchPlan() {
        return fetchPlan;
    }

    @Override
    public final FetchPlan getFetchPlan() {
        return fetchPlan;
    }

    public final SchemaId getExecutionContext() {
        return session;
    }

    public final AbstractEntityManager getQueryContext() {
        return this;
    }

    @Override
    public final ObjectContext getVisitContext() {
        return this;
    }

    public final AbstractEntityManager getFetchContext() {
        return this;
    }

    public final CommandHandler getCommandHandler() {
        return commandHandler;
    }

    /** No lock is taken when objects are written. */
    public final boolean isWriteLocking() {
        return false;
    }

    public final RuntimeException onObjectDBError(RuntimeException e) {
        return factory.onObjectDBError(e);
    }

    // Checks:

    public final void assertOperation(String operation) {
        // Once close has set open to false, every operation that checks this fails with CLOSED.
        if (!open) throw ErrorMessages.CLOSED.create("EntityManager");
    }

    public final void checkOperation(String operation) {
        assertOperation(operation);
    }

    public final void checkWriteOperation(String operation) {
        assertOperation(operation);
    }

    public final boolean isOpen() {
        return open;
    }

    public final void close() {
        try {
            assertOperation("close");
            // Rolling back already detaches everything; clearEntities covers the case with no
            // transaction. The factory is told only after open is false.
            if (active) rollbackTransaction();
            clearEntities();
            open = false;
            factory.managerClosed(this);
        } catch (RuntimeException e) {
            // Failures pass through the factory's onObjectDBError, which decides what the caller
            // gets.
            throw onObjectDBError(e);
        }
    }

    // Transactions:

    public final void beginTransaction() {
        assertOperation("begin a transaction");
        // Transactions cannot nest.
        if (active) throw ErrorMessages.TRANSACTION_STATE.create("already active");
        active = true;
        // A new transaction does not inherit the rollback-only mark of an earlier one.
        rollbackOnly = false;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setRollbackOnly() {
        if (!active) throw onObjectDBError(ErrorMessages.TRANSACTION_STATE.create("not active"));
        rollbackOnly = true;
    }

    public final boolean getRollbackOnly() {
        if (!active) throw onObjectDBError(ErrorMessages.TRANSACTION_STATE.create("not active"));
        return rollbackOnly;
    }

    public final void rollbackTransaction() {
        if (!active) throw ErrorMessages.TRANSACTION_STATE.create("not active");
        active = false;
        // Field values in the objects are not restored; the objects are detached, so their unsaved
        // changes are no longer tracked or written.
        clearEntities();
    }

    /** Writes the transaction's changes to the database file; a failure rolls it back. */
    public final void commitTransaction() {
        if (!active) throw ErrorMessages.TRANSACTION_STATE.create("not active");
        if (rollbackOnly) {
            // The transaction is ended before the error is thrown, so the caller gets the
            // exception with the manager already inactive.
            rollbackTransaction();
            throw ErrorMessages.TRANSACTION_STATE.create("marked for rollback only");
        }
        try {
            writeChanges();
        } catch (RuntimeException e) {
            // Rolls back only if still active, so a second 'not active' error cannot replace the
            // original exception.
            if (active) rollbackTransaction();
            throw e;
        }
        // After a successful commit the objects stay managed, with snapshots matching what was
        // written.
        active = false;
    }

    private void writeChanges() {
        // New objects reachable along cascading references are persisted first, so they take part
        // in this commit.
        flushPending(false);
        List<Object[]> puts = new ArrayList<Object[]>();
        List<Object[]> deletes = new ArrayList<Object[]>();
        List<EntityEntry> written = new ArrayList<EntityEntry>();
        // Works on a copy of the entries, so callbacks that persist or detach objects cannot
        // disturb the loop.
        for (EntityEntry e : new ArrayList<EntityEntry>(entries.values())) {
            EntityState state = e.getState();
            Object obj = e.getEntity();
            if (state == EntityState.DELETED) {
                // A delete needs only the type name and key.
                deletes.add(new Object[] { e.getType().getName(), e.getPrimaryKey().getValue() });
            } else if (state == EntityState.NEW || state == EntityState.MANAGED) {
                Map<String, Object> record = e.getType().toRecord(obj, this);
                // An unflagged managed object whose record equals its snapshot is skipped: for
                // example, a loaded pilot with unchanged name and points writes nothing.
                if (state == EntityState.MANAGED && !e.isModified() && record.equals(e.getSnapshot())) continue;
                if (state == EntityState.MANAGED) {
                    onPreUpdate(obj, e.getType());
                    // onPreUpdate may change the object, so the record is built again after it;
                    // new objects had their hook at persist time.
                    record = e.getType().toRecord(obj, this);
                }
                puts.add(new Object[] { e.getType().getName(), e.getPrimaryKey().getValue(), record });
            } else {
                // DETACHED and NEW_DELETED entries write nothing; a new object removed before
                // commit never reaches the store.
                continue;
            }
            written.add(e);
        }
        // Entry states and snapshots change only after this call returns, so a failing write
        // leaves them as they were before the commit.
        storage.commit(puts, deletes);
        int p = 0;
        for (EntityEntry e : written) {
            Object obj = e.getEntity();
            if (e.getState() == EntityState.DELETED) {
                detachEntry(e);
                onPostRemove(obj, e.getType());
            } else {
                boolean isNew = e.getState() == EntityState.NEW;
                // Non-deleted entries in written are in the same order as puts, so p pairs them.
                // For example, written = [A new, B deleted, C managed] gives puts [A, C]: A takes
                // puts[0] and C puts[1]. The snapshot becomes the record just written, which the
                // next commit compares against.
                e.setSnapshot((Map<String, Object>)puts.get(p++)[2]);
                e.setState(EntityState.MANAGED);
                if (isNew) onPostPersist(obj, e.getType());
                else onPostUpdate(obj, e.getType());
            }
        }
        for (EntityEntry e : new ArrayList<EntityEntry>(entries.values())) {
            // Objects persisted and then removed within this transaction are dropped from tracking
            // without touching the store.
            if (e.getState() == EntityState.NEW_DELETED) detachEntry(e);
        }
    }

    /** Persists the new objects that managed objects reach through cascading references. */
    public final void flushPending(boolean all) {
        assertOperation("flush");
        int count;
        // Passes repeat until the entry count stops changing, so objects added during one pass are
        // cascaded from in the next. Removed and detached entries are not cascaded from.
        do {
            count = entries.size();
            for (EntityEntry e : new ArrayList<EntityEntry>(entries.values())) {
                if (e.getState() == EntityState.NEW || e.getState() == EntityState.MANAGED) cascade(e.getEntity(), e.getType(), 1);
            }
        } while (count != entries.size());
    }

    public final void flush() {
        try {
            assertOperation("flush");
            // Needs a transaction, yet only cascades persists; nothing reaches storage until
            // commit.
            if (!active) throw ErrorMessages.NO_TRANSACTION.create("flush");
            flushPending(false);
        } catch (RuntimeException e) {
            throw onObjectDBError(e);
        }
    }

    // Persist, remove, detach:

    /** Makes an object managed, to be stored at commit; cascades along PERSIST references. */
    public final void persistEntity(Object obj, int mode) {
        assertOperation("persist an entity object");
        EntityEntry e = findEntry(obj);
        // An object tracked by another manager cannot be persisted here.
        if (e != null && e.getManager() != this) throw ErrorMessages.ENTITY_EXISTS.create(String.valueOf(obj));
        if (e != null) {
            // Persisting a removed object undoes the removal: DELETED goes back to MANAGED and
            // NEW_DELETED to NEW.
            if (e.getState() == EntityState.DELETED) e.setState(EntityState.MANAGED);
            if (e.getState() == EntityState.NEW_DELETED) e.setState(EntityState.NEW);
        } else {
            UserType type = typeManager.getEntityType(obj.getClass());
            onPrePersist(obj, type);
            TypeMetaData meta = type.getMetaData();
            MemberMeta idMember = meta.getIdMember();
            Object id;
            // A type without an id member gets a storage-generated long kept only in the entry. A
            // generated id member with no key set gets the next storage number, converted and
            // written into the object. Otherwise the object's own key must be set and unused both
            // here and in the store.
            if (idMember == null) {
                id = Long.valueOf(storage.nextId(type.getName()));
            } else if (idMember.isGenerated() && !meta.hasPrimaryKey(obj)) {
                // The number is converted to the id field's type: for example, next number 7 for
                // an int id becomes Integer 7.
                id = convertKey(Long.valueOf(storage.nextId(type.getName())), idMember.getJavaType());
                idMember.setValue(obj, id);
            } else {
                if (!meta.hasPrimaryKey(obj)) throw ErrorMessages.INVALID_KEY.create("null", type.getName());
                id = idMember.getValue(obj);
                if (entries.containsKey(key(type, id)) || storage.get(type.getName(), id) != null) {
                    throw ErrorMessages.ENTITY_EXISTS.create(type.getEntityName() + '#' + id);
                }
            }
            e = new EntityEntry(this, type, obj);
            e.setPrimaryKey(new Value(id));
            e.setState(EntityState.NEW);
            register(e);
        }
        // Cascading also runs for objects already tracked, so persisting one again picks up
        // references added since.
        cascade(obj, e.getType(), 1);
    }

    /** Persists the referenced objects that are not managed here, along cascading members. */
    private void cascade(Object obj, UserType type, int operation) {
        for (MemberMeta m : type.getMetaData().getAllMembers()) {
            // Only references and entity collections count, and only when they cascade the given
            // operation (every call here passes 1) or when cascadePersistAlways is set.
            if (!(m.isReference() || m.isEntityCollection()) || !(m.cascades(operation) || cascadePersistAlways)) continue;
            Object v = m.getValue(obj);
            // A single reference is wrapped as a one-element list, so both kinds are walked alike.
            Collection refs = v == null ? null : m.isReference() ? Arrays.asList(v) : (Collection)v;
            if (refs == null) continue;
            for (Object r : refs) {
                EntityEntry refEntry = r == null ? null : findEntry(r);
                // Persists references that are untracked or removed; a reference held by another
                // manager makes persistEntity throw ENTITY_EXISTS.
                if (r != null && (refEntry == null || refEntry.getManager() != this || refEntry.getState().isDeleted())) persistEntity(r, 2);
            }
        }
    }

    /** Marks a managed object for deletion at commit. */
    public final void removeObject(Object obj, EntityEntry tracker) {
        if (tracker.getManager() != this) throw newExceptionStateMismatch("remove an object of another manager", obj);
        onPreRemove(obj, tracker.getType());
        // A new object removed before commit becomes NEW_DELETED, so commit skips and detaches it;
        // any other becomes DELETED and is deleted from storage at commit.
        tracker.setState(tracker.getState() == EntityState.NEW ? EntityState.NEW_DELETED : EntityState.DELETED);
    }

    /** Detaches every managed object. */
    public final void clearEntities() {
        // Works on a copy because detachEntry removes entries from the map.
        for (EntityEntry e : new ArrayList<EntityEntry>(entries.values())) detachEntry(e);
    }

    /** Detaches one managed object of this manager. */
    public final void detachObject(Object obj) {
        EntityEntry e = findEntry(obj);
        if (e != null && e.getManager() == this) detachEntry(e);
    }

    private void detachEntry(EntityEntry e) {
        entries.remove(key(e.getType(), e.getPrimaryKey().getValue()));
        setTracker(e.getEntity(), null);
        e.setState(EntityState.DETACHED);
    }

    private void register(EntityEntry e) {
        entries.put(key(e.getType(), e.getPrimaryKey().getValue()), e);
        // register and detachEntry keep the map and the object's tracker in step.
        setTracker(e.getEntity(), e);
    }

    private static List<Object> key(UserType type, Object id) {
        // List equality compares elements with equals, so Long 7 and Integer 7 are different keys;
        // convertKey brings user ids to the id field's type for this reason.
        return Arrays.asList(type.getName(), id);
    }

    public final void lockEntity(EntityEntry entry, int lockLevel, int timeout) {
        // Only records the level on the entry; no lock is taken in storage.
        entry.setOperation(lockLevel);
    }

    // Find and load:

    public final UserType findEntityType(Class cls, Object id) {
        return typeManager.getEntityType(cls);
    }

    /** The primary key for an id given by the user, converted to the id field's type. */
    public final Value toPrimaryKey(UserType type, Object id) {
        MemberMeta idMember = type.getMetaData().getIdMember();
        // Types without an id member use long keys, which match the generated ones.
        Object key = convertKey(id, idMember == null ? Long.class : idMember.getJavaType());
        if (key == null) throw ErrorMessages.INVALID_KEY.create(String.valueOf(id), type.getName());
        return new Value(key);
    }

    private static Object convertKey(Object id, Class type) {
        // Numbers are narrowed as longValue, intValue or shortValue do, so Integer 5 becomes Long
        // 5 for a long id, and 3000000000L becomes -1294967296 for an int id. A number becomes its
        // text for a String id. Any other value must already be an instance of the type, or null
        // is returned, which toPrimaryKey reports as INVALID_KEY.
        if (type == long.class || type == Long.class) return id instanceof Number ? (Object)((Number)id).longValue() : null;
        if (type == int.class || type == Integer.class) return id instanceof Number ? (Object)((Number)id).intValue() : null;
        if (type == short.class || type == Short.class) return id instanceof Number ? (Object)((Number)id).shortValue() : null;
        if (type == String.class && id instanceof Number) return id.toString();
        return type.isInstance(id) ? id : null;
    }

    /** Finds the object of a request; fails with ENTITY_NOT_FOUND when there is none. */
    public final Object executeFind(FindRequest request) {
        Object obj = find(request);
        if (obj == null) throw ErrorMessages.ENTITY_NOT_FOUND.create(request.primaryKey.toString());
        return obj;
    }

    /**
     * The managed object of a request's type (or a subtype) and key, loaded when needed; with
     * createPlaceholder a missing one is created as new, else null.
     */
    public final Object find(FindRequest request) {
        UserType type = typeManager.getEntityType(request.typeId);
        Object id = request.primaryKey.getValue();
        // The context is searched before the store across the type's subtypes, so a managed object
        // is returned with its unsaved changes, and a removed one reads as not found.
        for (UserType t : typeManager.getSubTypes(type)) {
            EntityEntry e = entries.get(key(t, id));
            if (e != null) return e.getState().isDeleted() ? null : e.getEntity();
        }
        for (UserType t : typeManager.getSubTypes(type)) {
            Map<String, Object> record = storage.get(t.getName(), id);
            if (record != null) return loadEntity(t, id, record);
        }
        // With createPlaceholder, a new instance gets the requested key and is persisted as new,
        // so it is stored at the next commit.
        if (!request.createPlaceholder) return null;
        Object obj = type.newInstance();
        type.getMetaData().getIdMember().setValue(obj, id);
        persistEntity(obj, 2);
        return obj;
    }

    public final void completeFind() {
        // every find loads its object at once
    }

    public final Object loadReference(Class cls, Object id, boolean unused) {
        FindRequest request = new FindRequest();
        UserType type = findEntityType(cls, id);
        request.typeId = type.getId();
        request.primaryKey = toPrimaryKey(type, id);
        // Fails with ENTITY_NOT_FOUND when no object of that key exists, instead of returning
        // null.
        return executeFind(request);
    }

    /** The managed object of a stored record, created and filled when it is not managed yet. */
    public final Object loadEntity(UserType type, Object id, Map<String, Object> record) {
        EntityEntry e = entries.get(key(type, id));
        // An object that is already managed is returned unchanged, and the record is ignored.
        if (e != null) return e.getEntity();
        Object obj = type.newInstance();
        e = new EntityEntry(this, type, obj);
        e.setPrimaryKey(new Value(id));
        e.setState(EntityState.MANAGED);
        // The object is registered before it is filled, so references back to it met during
        // fromRecord resolve through loadRef to this object instead of loading a second copy.
        register(e);
        type.fromRecord(obj, record, this, true);
        // With the loaded record as its snapshot, an untouched object is skipped at commit.
        e.setSnapshot(record);
        onPostLoad(obj, type, false);
        return obj;
    }

    /** The object a stored reference points to, or null when it no longer exists. */
    public final Object loadRef(EntityRef ref) {
        Class c = typeManager.loadClass(ref.type);
        if (c == null) throw ErrorMessages.UNKNOWN_TYPE.create(ref.type);
        UserType type = typeManager.getEntityType(c);
        EntityEntry e = entries.get(key(type, ref.id));
        if (e != null) return e.getEntity();
        Map<String, Object> record = storage.get(ref.type, ref.id);
        // A reference whose record no longer exists gives null.
        return record == null ? null : loadEntity(type, ref.id, record);
    }

    /** The stored reference to an entity object that a member of owner holds. */
    final EntityRef refOf(Object value, MemberMeta member, Object owner) {
        EntityEntry e = findEntry(value);
        // A live object of this context is referenced by its entry's type and key.
        if (e != null && e.getManager() == this && !e.getState().isDeleted()) {
            return new EntityRef(e.getType().getName(), e.getPrimaryKey().getValue());
        }
        UserType type = typeManager.getEntityType(value.getClass());
        // An untracked object or one of another manager is referenced by its own key without
        // checking the store; a removed object of this manager, or one without a key, fails.
        if ((e == null || e.getManager() != this) && type.getMetaData().hasPrimaryKey(value)) {
            return new EntityRef(type.getName(), type.getMetaData().getPrimaryKey(value).getValue());
        }
        throw ErrorMessages.UNMANAGED_REFERENCE.create(String.valueOf(value), owner.getClass().getName() + '.' + member.getName());
    }

    // Refresh:

    @Override
    public final void submitRequest(FindRequest request) {
        queue.add(request);
    }

    /** Loads the state of each queued object again from the database. */
    @Override
    public final void processQueue() {
        List<FindRequest> requests = new ArrayList<FindRequest>(queue);
        // The queue is copied and cleared first, so requests added while processing wait for the
        // next call.
        queue.clear();
        for (FindRequest r : requests) {
            EntityEntry e = r.entry;
            Map<String, Object> record = storage.get(e.getType().getName(), e.getPrimaryKey().getValue());
            if (record == null) throw ErrorMessages.ENTITY_NOT_FOUND.create(String.valueOf(e.getEntity()));
            e.getType().fromRecord(e.getEntity(), record, this, true);
            // The snapshot is reset, so the refreshed state counts as unchanged at commit.
            e.setSnapshot(record);
        }
    }

    /** Called after an update query; objects are loaded again on their next query. */
    public final void afterUpdate(long affectedEntryPos) {
    }

    // Entity events (the JPA manager fires them):

    public void onPrePersist(Object obj, UserType type) {
    }

    public void onPostPersist(Object obj, UserType type) {
    }

    public void onPreRemove(Object obj, UserType type) {
    }

    public void onPostRemove(Object obj, UserType type) {
    }

    public void onPreUpdate(Object obj, UserType type) {
    }

    public void onPostUpdate(Object obj, UserType type) {
    }

    public void onPostLoad(Object obj, UserType type, boolean removed) {
    }
}
