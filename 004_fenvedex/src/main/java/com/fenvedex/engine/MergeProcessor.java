package com.fenvedex.engine;

import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.Tracker;

/**
 * A traversal handler for superimposing objects onto active objects.
 *
 */
public final class MergeProcessor extends AbstractVisitor {

    private final AbstractEntityManager manager;

    // The merged object:
    private Object mergedObject;

// ----------------------------------------------------------------------------

    public MergeProcessor(AbstractEntityManager manager) {
        super(manager.getVisitContext(), 2, false, false);
        this.manager = manager;
    }

// ----------------------------------------------------------------------------

    /**
     * Merges the state of a given instance into the corresponding managed object.
     */
    @Override
    protected final boolean onVisit(Object instance, UserType type) {
        Object target;
        Tracker tracker = ObjectContext.getTracker(instance);

        // Fast-track for already attached:
        if (tracker instanceof EntityEntry &&
            ((EntityEntry) tracker).getManager() == manager) {
            // An object already managed by this manager is merged in place as its own target.
            // Merging it after deletion is rejected.
            if (((EntityEntry) tracker).getState().isDeleted()) {
                throw ObjectContext.newExceptionStateMismatch("merge a deleted object", instance);
            }
            target = instance;
        } else {
            target = resolveMergeTarget(instance, type, tracker);
        }

        // Only the first target is kept, which is the root of the traversal returned by
        // getMergedObject.
        if (mergedObject == null) {
            mergedObject = target;
        }

        return visitChildren(type);
    }

    /*
     * Resolves and prepares the managed object that this transient instance will be merged into.
     */

    private Object resolveMergeTarget(Object instance, UserType type, Tracker tracker) {
        Value key;
        long version;
        // A detached instance carries its key and version. Otherwise the key is read from the
        // instance, and version -1 disables the version check below.
        if (tracker instanceof DetachedTracker) {
            DetachedTracker detached = (DetachedTracker) tracker;
            key = detached.getPrimaryKey();
            version = detached.getVersion();
        } else {
            TypeMetaData metaData = type.getMetaData();
            // A null key means the instance is treated as new.
            key = !metaData.hasPrimaryKey(instance) ? null : metaData.getPrimaryKey(instance);
            version = -1;
        }

        // The instance state is captured into this buffer before the target is located. It is then
        // replayed into the target at the end.
        ObjectWriter mergedState = new ObjectWriter(manager, true, false);
        mergedState.init();

        // Serialize transient instance:
        type.writeState(instance, mergedState);

        Object target;
        EntityEntry entry;

        // For a new instance, create a new empty instance:
        if (key == null) {
            target = type.newInstance();
            // The new managed instance is persisted empty and is filled from the buffer below.
            // entry stays null, so no owner tracker is set for the read.
            manager.persistEntity(target, 2);
            entry = null;

        // Find existing entity or create a placeholder instance:
        } else {

            FindRequest request = new FindRequest();
            request.typeId = type.getId();
            request.primaryKey = key;
            request.createPlaceholder = true;
            request.context = manager.getFetchContext();
            if (manager.isWriteLocking()) {
                // Fetch mode 5 is requested only when write locking is on.
                request.fetchMode = 5;
            }

            // Find existing object or create placeholder instance:
            target = manager.find(request);

            manager.completeFind();

            // Check optimistic conflict:
            entry = ObjectContext.getEntityEntry(target);
            long currentVersion = entry.getVersion();
            // On a version mismatch, the entity is marked modified and takes the detached version
            // instead of its current one.
            if (version >= 0 && currentVersion != version) {
                entry.beforeModifyMember(-1);
                entry.setVersion(version);
            } else {

                // Compares the contents of two objects:
                ObjectWriter currentState = new ObjectWriter(manager, true, false);
                currentState.init();
                type.writeState(target, currentState);
                // Otherwise the entity is marked modified only if its serialized state differs
                // from the merged state, so an identical merge leaves it unmodified.
                if (contentsDiffer(mergedState, currentState)) {
                    entry.beforeModifyMember(-1);
                }
            }
        }

        // Update the target from the serialized state:
        ReadContext readContext = new ReadContext(manager, true);
        readContext.setOwnerTracker(entry);
        readContext.setPendingContentEnabled(false);
        readContext.setInput(mergedState.getBuffer());
        type.readState(target, readContext);

        return target;
    }

    /*
     * Compares the contents of two object streams.
     */

    private static boolean contentsDiffer(ObjectWriter state1, ObjectWriter state2) {
        // Fast track - streams have different size:
        if (state1.size() != state2.size()) {
            return true;
        }

        // Compare streams byte by byte:
        byte[] bytes1 = state1.getBuffer();
        byte[] bytes2 = state2.getBuffer();
        // Only the first size() bytes are compared, scanning backwards from the end.
        int max = state1.size();
        while (max-- > 0) {
            if (bytes1[max] != bytes2[max]) {
                return true;
            }
        }

        return false;
    }
    
    public Object getMergedObject() {
        return mergedObject;
    }
}
