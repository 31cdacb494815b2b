package com.fenvedex.engine;

import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.OReader;
import com.fenvedex.spi.OType;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.Tracker;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class is associated with a managed
 * entity object in order to maintain its metadata and its 
 * lifecycle state. 
 */
public final class EntityEntry extends AbstractTracker implements EntityTracker {
    
    /**
     * base manager
     */
    private AbstractEntityManager manager;
    
    /**
     * entity target object
     */
    private Object entity;
    
    /**
     * detailed entity type
     */
    private EntityType2 type;
    
    /**
     * primary key
     */
    private KeyValue primaryKey;
         
    /**
     * the current state of the entity
     */
    private EntityState state;

    /**
     * bit flags:
     * bit 0-15: version (0xFFFF for versions of 0xFFFF and above)
     * bit 16-19: operation code + 1
     * bit 20: pending flag
     * bit 22: flushed flag
     * bit 24: tracking flag
     * bit 27: marked flag
     * bit 30: detached flag
     */
    private int flags; 
    
    /**
     * extended data fields:
     * for optimistic: version (long)
     * for tracking: image (bytes)
     */
    private HashEntry extra;
    
    /*
     * HashMap Link
     */
    EntityEntry mapLink;
    
    /**
     * maintains the lifespan sequential links
     */
    EntityEntry nextEntry;
    EntityEntry prevEntry;
    
    
    public EntityEntry(AbstractEntityManager manager, EntityType2 type) {
        this.manager = manager;
        this.type = type;    
    }

    
    /*
     * Managers API
     */
    
    public AbstractEntityManager getManager() {
        return manager;
    }

    public TypeManager getMetaModel() {
        return type.getTypeManager();
    }

    public void setEntity(Object entity) {
        // A null entity is rejected, so a null from getEntity means only that a weak or soft
        // referent was collected.
        if (entity == null) throw new RuntimeException();
        this.entity = entity;        
    }
    
    @Override
    public Object getEntity() {
        // The field holds either the entity itself or a Reference to it; null is returned once the
        // referent has been collected.
        Object entity = this.entity;
        if (entity instanceof Reference<?>) {
            return ((Reference)entity).get();
        }
        return entity;
    }
    
    /**
     * Reference strength follows the state: flushable entries are always made strong so pending
     * changes cannot be garbage collected.
     */
    public void applyReference() {
        // only non flushable entities of weak candidate types can have a weak reference
        if (!state.isFlushable()) {
            if (type.isWeakCandidate()) {
                makeWeakOrSoft();
                return;
            }            
        }
        tryStrongRef();
    }
    
    /**
     * Returns false when the referent is already cleared; the field then keeps the empty
     * Reference.
     */
    public boolean tryStrongRef() {
        if (entity instanceof Reference<?>) {
            Object ref = ((Reference)entity).get();
            if (ref == null) return false;
            entity = ref;
        }
        return true;
    }
    
    /**
     * Mode 2 gives a weak and mode 1 a soft reference; any other mode keeps the strong reference.
     * An existing Reference is never rewrapped, so switching modes affects only entries that are
     * currently strong.
     */
    private void makeWeakOrSoft() {
        if (!(entity instanceof Reference<?>)) {
            int mode = manager.getReferenceMode();
            if  (mode == 2) {
                entity = new WeakReference(entity);
            } else if (mode == 1) {
                entity = new SoftReference(entity);            
            }            
        }
    }
    
    public void setType(EntityType2 type) {
        this.type = type;
    }
    
    @Override
    public EntityType2 getType() {
        return type;
    }
    
    @Override
    public int getTypeId() {
        return type.getId();
    }
    
    public void setPrimaryKey(KeyValue primaryKey) {
        this.primaryKey = primaryKey;
    }
    
    @Override
    public KeyValue getPrimaryKey() {
        return primaryKey;
    }
    
    @Override
    public KeyValue obtainPrimaryKey() {
        // lazy key value creation
        if (primaryKey == null) {
            // Serialization is done only to obtain a key; the result is whatever primaryKey holds
            // afterwards.
            EntityCodec.flushEntity(this);
        }
        return primaryKey;
    }

    public void detach(boolean base) {
        // cancel a pending operation
        if (hasOperation()) {
            // This must happen before the manager is released below, since the cancellation goes
            // through it.
            manager.cancelPendingOperation(this);
        }
        
        if (base) {
            // Bit 30 is the detached flag; newTypeReader stops binding the owner tracker once it
            // is set.
            flags |= 0x40000000;
            Object entity = getEntity();
            if (entity != null) {
                if (entity instanceof Trackable) {
                    Tracker qc =  getDetachTracker(manager);
                    ((Trackable)entity).__odbSetTracker(qc);
                }
                // free sco tracker resources
                for (MemberMeta qm : type.getMetaData().getWalker().getMembers()) {
                    Object val = qm.getValue(entity);
                    if (val instanceof TrackableSysType) {
                        TrackableSysType sco = (TrackableSysType) val;
                        // The SCO is emptied and the member is replaced by its plain writeReplace
                        // value, so the detached entity keeps no tracker.
                        sco.__odbSetContent(null);
                        qm.setValue(entity, sco.writeReplace());
                    }
                }
                // resolve and replace lazy values
                for (MemberMeta qm : type.getMetaData().getLazyMembers().getMembers()) {
                    Object val = qm.getValue(entity);
                    if (val instanceof LazyValue) {
                        // Lazy values are resolved here while the manager is still set, because
                        // afterwards nothing can load them.
                        qm.setValue(entity, ((LazyValue)val).resolve());
                    }
                }
            }
        }
        
        // release external resources
        manager = null;
        state = null;
    }
    
    /*
     * State control
     */
    
    public void setState(EntityState state) {
        this.state = state;
        // This is called after the assignment so the reference strength reflects the new state.
        applyReference();
    }
    
    /**
     * Perform a direct state change.
     */
    public void changeState(EntityState state) {
        // This is a no-op for the same state. The order is: leave the old list, clear the links,
        // set the state, then join the new list.
        if (this.state != state) {        
            if (this.state != null) {
                // remove from the current detailed state list
                this.state.detachEntry(this);
                // clear the list links
                nextEntry = null;
                // Stale neighbours from the old list must not carry over into the new list.
                prevEntry = null;
            }
            
            setState(state);
   
            // register to the new state list
            state.attachEntry(this);
        }
    }
    
    public EntityState getState() {
        return state;
    }
    
    public EntityEntry getPrevEntry() {
        return prevEntry;
    }
    
    public EntityEntry getNextEntry() {
        return nextEntry;
    }
       
    
    /*
     * Version support
     */
    
    public void setVersion(long version) {
        // Versions below 0xFFFF are kept in the low 16 bits, for example 5 stored as 0x0005. From
        // 0xFFFF up, the bits hold 0xFFFF and the value goes to extra, for example 70000 goes to
        // extra.version.
        if (version < 0xFFFF) { // 0xFFFF marks an extended version
            flags = (flags & 0xFFFF0000) | (int)version;
        } else {
            flags |= 0xFFFF;
            if (extra == null) extra = new HashEntry();
            extra.version = version;
        }
        
        // optimistic externally managed version field
        MemberMeta extBasic = type.getMetaData().getVersionMember();
        if (extBasic != null) {
            extBasic.setVersionValue(getEntity(), version);
        }
    }
    
    @Override
    public long getVersion() {
        int val = flags & 0xFFFF;
        // This relies on extra being present whenever the low bits read 0xFFFF.
        if (val == 0xFFFF) {
            return extra.version;
        }
        return val;
    }

    
    /*
     * Operation Support
     */
    
    public void setOperation(int operation) {
        // make sure that a managed removed is still tracked
        if (operation == 3 || operation == 6) {
            // Operations 3 and 6 first run a whole-object write transition with member index -1.
            beforeModifyMember(-1);            
        }
        // set operation field
        flags &= 0xFFF0FFFF;
        // The operation is stored plus one, so zero bits mean none. For example, operation 3 is
        // stored as 4<<16, which is 0x40000. Valid range is -1 to 14.
        flags |= ((operation+1) << 16);
    }
        
    public int getOperation() {
        int val = flags;
        val = val >> 16;
        // Yields -1 when bits 16-19 are clear.
        return (val & 0xF)-1;
    }
    
    public int getOperationType() {
        return LockManager.operationType(getOperation());
    }
    
    public boolean hasOperation() {
        return getOperationType() != -1;
    }


    /*
     * Pending state
     *
     * Used to reflect a pending attach operation.
     */
    
    public void attachTo(ObjectContext oc) {
        // The pending bit (20) is set before the state change; checkNotPending throws until
        // clearPendingFlag runs.
        flags |= 0x100000;
        changeState(oc.getStates().attachedState);        
        if (entity == null) throw ErrorMessages.INVALID_ENTITY_STATE.format(toString());
        // Dropping extra discards the snapshot, dirty bits, extended version and identity map
        // node.
        extra = null;
    }

    public void clearPendingFlag() {
        flags &= 0xFFEFFFFF;
    }
    
    
    /**
     * Tracking Flag
     */
    
    public void setTrackingFlag(boolean all) {
        if (all) {
            flags |= 0x1000000; 
        } else {
            flags &= 0xFEFFFFFF;
        }        
    }

    public boolean isTrackingFlag() {
        return ((flags & 0x1000000) != 0) ;
    }
    
    /*
     * Flushed Flag
     */
    public void setFlushedFlag(boolean flushed) {
        if (flushed) {
            flags |= 0x400000;
        } else {
            flags &= 0xFFBFFFFF;
        }        
    }

    public boolean isFlushedFlag() {
        return((flags & 0x400000) != 0);
    }

    
    /*
     * Optimized Transition Marker 
     */
    
    public void setMarkedFlag() {
        flags |= 0x8000000;
    }

    public void clearMarkedFlag() {
        // Clears bit 27 only.
        flags &= 0XF7FFFFFF;
    }

    /**
     * The property is read once at class load. Only "true", in any case, disables the
     * optimisation.
     */
    static boolean optimizationDisabled = Boolean.valueOf(System.getProperty("com.fenvedex.disable.optimization.small"));
    
    public boolean isMarkedOptimizable() {
        if (optimizationDisabled) return false;
        return (flags & 0x8000000) != 0;
    }

    
    /*
     * Dirty checking
     */
    
    @Override
    public boolean isDirty() {
        // Outside a transaction, only a removed entry counts as dirty.
        if (!state.isTransactional()) {
            return state.isRemoved();
        } 
        
        // transactional
        if (!isModified()) return false;
        
        // apply tracking transition
        ObjectContext oc = manager;
        // This performs the write transition; a notification is sent only when the state actually
        // changed.
        if (markMemberChanged(null, false)) {
            oc.notifyModified(getEntity(), type);
        }
        return true;
    }
  
    /**
     * Requires a snapshot in extra. Throws if the extracted primary key differs from the stored
     * one, unless an IdClass is used.
     */
    boolean isModified() {
        // no entity object to compare
        Object target = getEntity();
        if (target == null) return false;
        
        // check if primary key has changed 
        TypeMetaData meta = type.getMetaData();
        if (!meta.getKeyMeta().isIdClass()) {
            KeyValue newval = meta.extractKey(target);
            boolean invalid = primaryKey != null && !newval.equals(primaryKey);
            if (invalid) throw newStateMismatch("modify a primary key of a managed object");
        }
        
        // compare the current content with the snapshot
        byte[] buffer = EntityCodec.serialize(this);
        byte[] image=  extra.snapshot;
        
        if (image.length < buffer.length) return true;
        // Compares from the last byte backwards over the length of the current image.
        for (int i = buffer.length; i-- >0;) {
            if (buffer[i] != image[i]) return true;
        }
        return false;        
    }
    
    /**
     * Returns the members dirty info.
     * @return bitmap
     */
    public MemberBits getDirtyMembers() {
        if (extra == null) 
            throw newStateMismatch("check member dirty when tracking is disabled");
        // May be null when tracking is on but no member has been marked yet.
        return extra.dirtyMembers;        
    }

    public void setSnapshot(byte[] snapshot, boolean format) {
        if (extra == null) extra = new HashEntry();
        extra.snapshot = EntityCodec.toBytes(this, snapshot, format);
    }
    
    public boolean hasSnapshot() {
        return extra != null && extra.snapshot != null;
    }

    public void restoreSnapshot() {
        if (extra != null && extra.snapshot != null) {
            EntityCodec.deserialize(this, extra.snapshot);
        }
    }
   
    public void evictEntity() {
        Object target = getEntity();
        // Eviction clears the in-memory content, so the snapshot is dropped with it.
        if (target != null) type.evict(target);
        clearSnapshot();        
    }
    
    /*
     * Extra Data Support
     */
    
    public void clearSnapshot() {
        if (extra != null) {
            extra.snapshot = null;
            extra.dirtyMembers = null;
        }
    }
    
    /*
     * Map Link
     */    
    public void setMapLink(EntityTracker tracker) {
        mapLink = (EntityEntry) tracker;
    }
    
    public EntityTracker getMapLink() {
        return mapLink;
    }

    
    /**
     * Indicates if an entry should be kept in the map,
     * i.e. its entity object has not been garbage collected.
     */
    public boolean isNotCollected() {
        // detached and pending objects have hard ref      
        if (!(entity instanceof Reference<?>)) return true;
        return ((Reference)entity).get() != null;
    }
        
    
    /*
     * Method to be called on untracking/map removal
     */
    public void removeFromContext(boolean all) {
        // decouple from arrangement
        ObjectContext.untrackEntry(this);
        // only entries with a primary key are in the identity map
        if (getPrimaryKey() != null) {
           // detach must come last, because the earlier steps still use the manager and the state
           // that it nulls.
           manager.getIdentityMap().removeEntry(this);
        }
        // clean lifecycle list and permanent fields
        state.detachEntry(this);
        detach(all);        
    }
       

    /*
     * Snapshot Comparison
     */

    void reportChangedReferences() {
        // Works only with tracking on and a snapshot to compare against.
        if (!isTrackingFlag() || !hasSnapshot()) return;
        
        TypeMetaData meta = type.getMetaData();
        if (!meta.supports(6)) return;
        
        // before image
        HashTable map = new HashTable(11, 0.5f);
        TypeManager types = getMetaModel();
        ObjectWalker walker = meta.getWalker();
        ByteReader reader = new ByteReader(extra.snapshot);
        reader.seekTo(0);
        // The before image walk passes true and the after image walk passes false. References left
        // in the map afterwards are treated as orphans and deleted.
        walker.walk(reader, types, map, true);
        // after image
        reader.setBuffer(EntityCodec.serialize(this), 0);
        reader.seekTo(0);
        walker.walk(reader, types, map, false);
        
        // delete all   
        if (map.isEmpty()) return;
        Object[] list = map.toArray();
        for (int i = 0, n = list.length; i < n; i++) {
            ReferenceValue refNode = (ReferenceValue) list[i];
            Object orphan = manager.findEntity(refNode.getEntityType(), refNode.getKeyValue());
            manager.deleteOrphan(orphan);
        }        
    }


    /*
     * Lifecycles monitors
     */

    private boolean markMemberChanged(MemberMeta meta, boolean markOrphan) {
        // detached entry
        if (manager == null) {
            return false;
        }
        
        // tracking modification
        synchronized (manager) {
            // check primary key mutation
            if (state.isManaged() && meta != null && meta.getFieldMeta().isIdentity()) {
                // Identity members of a managed entity are immutable.
                throw newStateMismatch("modify a primary key of a managed object");                
            }

            // start transaction and optimize detailed state
            boolean modified = transitionForWrite();

            if (meta != null) {
                // mark orphan for assignment
                if (markOrphan && meta.getFieldMeta().isDependent()) {
                    collectTrackableOrphan(meta.getValue(getEntity()));
                }
                // add member info if tracking needed
                if (manager.isTrackingEnabled()) {
                    if (extra == null) extra = new HashEntry();
                    if (extra.dirtyMembers == null) extra.dirtyMembers = new MemberBits();
                    // Dirty bits are recorded only while the manager has tracking enabled.
                    extra.dirtyMembers.set(meta.getMemberIx());                    
                }
            }
            
            return modified;
        }
    }
    
    /**
     * Transitions the entry for a write operation.
     * @return true if state changed, false otherwise
     */
    public boolean transitionForWrite() {
        // resolve context and state
        ObjectContext oc = manager;
        ObjectStates states = oc.getStates();
        EntityState ps = getState();

        if (!oc.isActive()) {
            // not managed objects are not tracked outside a transaction
            if (!ps.isManaged()) {
                // An unmanaged object outside a transaction is left untouched and reports no
                // change.
                return false;
            }
            // non transactional write can be disabled
            if (!oc.getNontransactionalWrite()) {
                throw ErrorMessages.MODIFY_MANAGED_OBJECT.format("modify a managed object");
            }
        }

        // A pending operation is completed first, moving to the new, active or inactive state.
        if (ps.isPendingWrite()) {
            // complete pending operation
            if (ps.isNewState()) {
                changeState(states.newState);
            } else if (oc.isActive()) {
                changeState(states.activeState);
            } else {
                changeState(states.inactiveState);
            }
        }
        
        // check if field write is allowed
        if (ps.isRemoved()) {
            if (SystemInfo.TCK_MODE && ps.isDeleted()) {
                throw newStateMismatch("modify a deleted object");
            }
            // A removed entry gets no transition. In TCK mode, writing a deleted one throws.
            return false;
        }
            
        if (!ps.isManaged()) {
            // check entity data freeze
            if (!ps.isTransactional()) setSnapshot(null, false);
            changeState(oc.getStates().detachedState);
            return false;
        }
    
        if (ps.isTransactional()) {
            // lock in pessimistic mode
            if (!ps.isRemoved() && oc.isPessimistic()) {
                oc.lockEntity(this, 5, oc.lockMode);                
            }   
            // optimize detailed state
            EntityState realState = oc.getCurrentState();
            // With an operation pending, only a pinnable current state is kept; otherwise
            // nonTxState is used.
            if (hasOperation() && !realState.isPinnable()) realState = states.nonTxState;
            changeState(realState);
            
        } else if (ps != oc.getCurrentState()) {
            // refresh and prepare for snapshot
            FindRequest req = new FindRequest(this);
            if (oc.isPessimistic()) req.lockLevel = 5;
            req.fetchPlan = oc.getFetchPlan();
            oc.submitRequest(req);
            oc.processQueue();
            checkNotPending();
            
        } else {

            if (oc.isPessimistic()) {
                oc.lockEntity(this, 5, oc.lockMode);
            }            
            // A snapshot is taken here only when values must be restorable.
            if (oc.getRestoreValues()) {
                setSnapshot(null, true);
            }
        }
        
        // register write access
        oc.trackWrite(getEntity(), getType());
        
        // force version update 
        if (oc.isActive()) {
            // This overrides the state chosen above.
            changeState(states.activeState);
        } else {
            changeState(states.inactiveState);
        }
        // The version grows by one per transition, for example 7 becomes 8; past 0xFFFE it moves
        // to extra.
        setVersion(getVersion() + 1);
        
        return true;
    }        

    /*
     * Identity Map Tracking
     */        
    
    public boolean hasDetachTracker() {
        return extra != null && extra.tracker != null;
    }
    
    /**
     * The identity map stores this HashEntry, not the entry, so put and remove need the same extra
     * instance.
     */
    EntityTracker ensureTracking() {
        if (extra == null) extra = new HashEntry();
        if (extra.tracker == null) extra.setTracker(this);
        return extra;
    }
    
        
    /*
     * Debug and Validation
     */
    
    public void checkNotPending() {
        // Bit 20 is the pending flag set by attachTo.
        if ((flags & 0x100000) == 0) return;
        throw ErrorMessages.INVALID_ENTITY_STATE.format(toString()).withObject(getEntity());
    }

    
    public UserException newStateMismatch(String msg) {
        return ObjectContext.newExceptionStateMismatch(msg, getEntity()).withDetail(": " + this);
    }
    
    
    /*
     * Java Serialization Support 
     */
    
    @SuppressWarnings("unused")
    private Object writeReplace() {
        // Under Java serialization, a managed entry is written as a DetachedTracker and any other
        // entry as null.
        if (state != null && state.isManaged()) {
            return getDetachTracker(null);
        } else {
            return null;
        }
    }

    @Override
    public Tracker getDetachTracker(Object owner) {
        return new DetachedTracker(type, primaryKey, getVersion(), getEntity(), owner);
    }

    
    /*
     * Trackable support with limitations
     */
    
    @Override
    public void collectTrackableOrphan(Object val) {
        // Collections and maps are delegated, entities are deleted as orphans, and embeddables are
        // searched through their dependent members. Other values are ignored.
        if (val instanceof Collection || val instanceof Map<?,?>) {
            collectAllOrphans(val);
            
        } else if (val != null) {
            OType val_type = getMetaModel().getTypeOfInstance(val);
            if (val_type.isEntity()) {
                manager.deleteOrphan(val);
            } else if (val_type.isEmbeddable()) {
                for (MemberMeta qm : ((EntityType2)val_type).getMetaData().getWalker().getMembers()) {
                    if (qm.getFieldMeta().isDependent()) {
                        collectTrackableOrphan(qm.getValue(val));
                    }
                }
            }
        }
    }
    
    @Override
    public void beforeAccess(int memberix) {
        // Nothing is done for a detached entry (null state) or an inaccessible one.
        if (state == null || !state.isAccessible()) {
            return;
        }
        
        try {
            if (!state.isRemoved()) {
                // refresh when the state is not current or a pessimistic lock is missing
                ObjectContext oc = manager;                
                if (oc != null) {
                    // A refresh happens when the entry's state is not the context's current state,
                    // or when a pessimistic context holds no operation lock for it.
                    if (state != oc.getCurrentState() || (oc.isPessimistic() && !hasOperation())) {
                        synchronized (oc) {
                            oc.refreshEntity(this);
                        }
                        checkNotPending();
                    }
                }
            } else if (SystemInfo.TCK_MODE && state.isDeleted()) {
                throw newStateMismatch("access a deleted object");
            }
        } catch (RuntimeException ex) {
            throw manager.onObjectDBError(ex);
        }
    }
    
    @Override
    protected void flushQueue() {
        manager.processQueue();
    }

    @Override
    public boolean beforeModifyMember(int memberix) {
        try {
            // A negative index means a whole-object change with no specific member.
            MemberMeta meta = (memberix >= 0) ? type.getMetaData().getMember(memberix) : null;
            // Only direct member assignment looks for orphans; the SCO and embedded paths pass
            // false.
            return markMemberChanged(meta, true);
        } catch (RuntimeException ex) {
            throw manager.onObjectDBError(ex);
        }
    }

    @Override
    public boolean beforeModifySCO(TrackableSysType field) {
        try {
            // internally managed member
            return markMemberChanged((MemberMeta) field.__odbGetMember(), false);
        } catch (RuntimeException ex) {
            throw manager.onObjectDBError(ex);
        }
    }

    @Override
    public boolean beforeModifyEmbedded(int memberix) {
        try {
            MemberMeta meta = type.getMetaData().getMember(memberix);
            return markMemberChanged(meta, false);
        } catch (RuntimeException ex) {
            throw manager.onObjectDBError(ex);
        }
    }

    @Override
    public void afterModify() {
        // notify flush container
        manager.notifyModified(getEntity(), type);
    }

    @Override
    protected boolean shouldRemoveOrphans(TrackableSysType value) {
        // Orphans are removed here only when the tracking flag is off and the value is dependent
        // on a managed, non-removed entity.
        return !isTrackingFlag() && value.__odbIsDepended() && state.isManaged() && !state.isRemoved();
    }

    @Override
    public OReader newTypeReader() {
        // bridge with owner fields
        AbstractEntityManager oc = manager;
        boolean loadFields = false;
        ReadContext lc = new ReadContext(oc, loadFields);
        
        // The owner is bound only while the entry has a state and the detached bit is clear.
        if (state != null && (flags & 0x40000000) == 0) {
            lc.setOwnerTracker(this);
        }
        return lc;
    }
    
    /*
     * Load Inverse Hook
     */
    
    @Override
    public Object loadInverse(MemberMeta meta) {
        ObjectContext oc  = manager;
        // Returns null when the entry is detached, the context is closed or the entity has been
        // collected.
        if (oc == null) return null;
                
        // synchronized on the context to prevent concurrent operation
        synchronized(oc) {
            Object ref = getEntity();
            if (oc.isClosed() || ref == null) return null;        
            return meta.loadValue(newRef(), oc.getLoadContext());
        }
    }

    
    /*
     * SCO Support - replacing sco values
     */
    
    @Override
    public void extractCollection(Collection collection, OType cont_type, byte[] bytes) {
        super.extractCollection(collection, cont_type, bytes);
        // Every extracted element is passed to the manager so nested values are tracked.
        for (Object e : collection) {
            manager.trackNested(e);
        }
    }

    @Override
    public void extractMap(Map map, OType cont_type, byte[] bytes) {
        super.extractMap(map, cont_type, bytes);
        Set<?> set = map.entrySet();
        for (Object me : set) {
            Map.Entry<?, ?> me_entry = (Map.Entry<?,?>) me;
            manager.trackNested(me_entry.getKey());
            manager.trackNested(me_entry.getValue());
        }
    }

    
    /*
     * CMP Debug
     */
    @Override
    public boolean equals(Object other) {
        // Keys must be equal and the type ids related by isSubtypeId; hashCode uses the key alone
        // to stay consistent with this.
        EntityEntry ent = (EntityEntry) other;
        // types can be child/parent if equal identity
        return primaryKey.equals(ent.primaryKey) && type.getTypeManager().isSubtypeId(ent.type.getId(), type.getId()); 
    }
    
    @Override
    public int hashCode() {
        return primaryKey.hashCode();
    }
    
    @Override
    public String toString() {
        return type.getName() + '#' + getPrimaryKey();
    }    
        
}
