/*
 * Wraps another Storage and forwards each call to it through DelegatingStorage, declaring most
 * overrides synchronized so that those calls run one at a time under this wrapper's monitor.
 * Holding the lock for a whole forwarded call means a second thread entering any synchronized
 * method waits until the first returns from the wrapped session.
 */
package com.fenvedex.engine;

public final class SynchronizedSession extends DelegatingStorage {

    /**
     * The lock is this wrapper instance, not the wrapped session, so code that keeps a direct
     * reference to the session and calls it elsewhere does not wait on this monitor.
     */
    public SynchronizedSession(Storage session) {
        super(session);
    }

    @Override public synchronized void flush() { super.flush(); }
    /**
     * Each call takes and releases the lock on its own, so a caller that checks isOpen or
     * isReadOnly and then calls execute or store can see the state change between the two calls
     * unless it synchronizes on this wrapper itself.
     */
    @Override public synchronized boolean isOpen() { return super.isOpen(); }
    @Override public synchronized String getName() { return super.getName(); }
    @Override public synchronized boolean isReadOnly() { return super.isReadOnly(); }
    @Override public synchronized boolean isClosed() { return super.isClosed(); }

    @Override public synchronized int getState() { return super.getState(); }
    @Override public final synchronized Config getConfig() { return super.getConfig(); }
    @Override public synchronized boolean isEnabled() { return super.isEnabled(); }

    /**
     * Commands, rollback and restore share the one monitor with the field and value updates below,
     * so a rollback cannot interleave with a store or insert made through this wrapper.
     */
    @Override public synchronized CommitInfo execute(int cmd) { return super.execute(cmd); }
    @Override public synchronized void rollback() { super.rollback(); }
    @Override public synchronized void restore(ValueList invalid, boolean exit, BTree[] btrees, int[] filter, int[] filterx) { super.restore(invalid, exit, btrees, filter, filterx); }
    @Override public synchronized long adjustCounter(int idx, long val) { return super.adjustCounter(idx, val); }
    @Override public synchronized long[] adjustCounters(int[] rowidx, long[] vals) { return super.adjustCounters(rowidx, vals); }
    @Override public synchronized void store(BTreePath path, Value val, Constraints constraints) { super.store(path, val, constraints); }
    @Override public synchronized void storeValues(ValueSet updates, Constraints constraints) { super.storeValues(updates, constraints); }
    @Override public synchronized void updateField(BTreePath path, Value val, boolean force, int storeOp, Constraints constraints) { super.updateField(path, val, force, storeOp, constraints); }
    /**
     * Only the call itself runs under the lock; the returned object is used by the caller after
     * the monitor is released.
     */
    @Override public synchronized Object query(QueryExecution q, TypeManager m) { return super.query(q, m); }
    @Override public synchronized long allocate(long size) { return super.allocate(size); }
    @Override public Snapshot load(long pos) { return super.load(pos); }
    @Override public synchronized void free(long pos) { super.free(pos); }
    @Override public void save(Snapshot snapshot) { super.save(snapshot); }

    @Override public synchronized long insert(SchemaId schemaId, ValueSet values, long hint) { return super.insert(schemaId, values, hint);   }
    @Override public synchronized void delete(SchemaId schemaId, ValueSet oids, long oidKey) { super.delete(schemaId, oids, oidKey); }
    /**
     * setFields and setField take the lock too, like insert, delete and setOption around them.
     */
    @Override public synchronized void setFields(SchemaId schemaId, ValueSet values, int mask, int storeOp) { super.setFields(schemaId, values, mask, storeOp); }
    @Override public synchronized void setField(SchemaId idx, int fieldIdx, Value value, int mask, int storeOp) { super.setField(idx, fieldIdx, value, mask, storeOp); }
    @Override public synchronized boolean setOption(SchemaId schemaId, String option, boolean value) { return super.setOption(schemaId, option, value); }

    /**
     * Handler and address registration use the same monitor as storage operations, so a
     * long-running query made through this wrapper delays these calls until it returns.
     */
    @Override public synchronized void register(String multicastAddress) { super.register(multicastAddress); }
    @Override public synchronized void registerAll(String... multicastAddresses) { super.registerAll(multicastAddresses); }
    @Override public synchronized void setHandler(HashMapping callCtx) { super.setHandler(callCtx); }
    @Override public synchronized void setNamedHandler(String name, HashMapping callCtx, ActiveList sessionTasks) { super.setNamedHandler(name, callCtx, sessionTasks); }
    @Override public synchronized DebugNode getErrors() { return super.getErrors(); }
    /**
     * Only the opening of the cursor is serialized; later use of the returned Task is not covered
     * by this wrapper's lock.
     */
    @Override public synchronized Task openCursor(String query, HashMapping hints) { return super.openCursor(query, hints); }
}
