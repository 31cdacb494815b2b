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
    protected final boolean onVisit(Object instance, EntityType2 uty) {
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
            target = resolveMergeTarget(instance, uty, tracker);
        }

        // Only the first target is kept, which is the root of the traversal returned by
        // getMergedObject.
        if (mergedObject == null) {
            mergedObject = target;
        }

        return visitChildren(uty);
    }

    /*
     * Resolves and prepares the managed object that this transient instance will be merged into.
     */

    private Object resolveMergeTarget(Object instance, EntityType2 uty, Tracker tracker) {
        Value key;
        long version;
        // A detached instance carries its key and version. Otherwise the key is read from the
        // instance, and version -1 disables the version check below.
        if (tracker instanceof DetachedTracker) {
            DetachedTracker detached = (DetachedTracker) tracker;
            key = detached.getPrimaryKey();
            version = detached.getVersion();
        } else {
            TypeMetaData mmm = uty.getMetaData();
            // A null key means the instance is treated as new.
            key = !mmm.hasPrimaryKey(instance) ? null : mmm.getPrimaryKey(instance);
            version = -1;
        }

        // The instance state is captured into this buffer before the target is located. It is then
        // replayed into the target at the end.
        ObjectWriter tyw = new ObjectWriter(manager, true, false);
        tyw.init();

        // Serialize transient instance:
        uty.writeState(instance, tyw);

        Object target;
        EntityEntry ent;

        // For a new instance, create a new empty instance:
        if (key == null) {
            target = uty.newInstance();
            // The new managed instance is persisted empty and is filled from the buffer below. ent
            // stays null, so no owner tracker is set for the read.
            manager.persistEntity(target, 2);
            ent = null;

        // Find existing entity or create a placeholder instance:
        } else {

            FindRequest lrq = new FindRequest();
            lrq.typeId = uty.getId();
            lrq.primaryKey = key;
            lrq.createPlaceholder = true;
            lrq.context = manager.getFetchContext();
            if (manager.isWriteLocking()) {
                // Fetch mode 5 is requested only when write locking is on.
                lrq.fetchMode = 5;
            }

            // Find existing object or create placeholder instance:
            target = manager.find(lrq);

            manager.completeFind();

            // Check optimistic conflict:
            ent = ObjectContext.getEntityEntry(target);
            long vcurrent = ent.getVersion();
            // On a version mismatch, the entity is marked modified and takes the detached version
            // instead of its current one.
            if (version >= 0 && vcurrent != version) {
                ent.beforeModifyMember(-1);
                ent.setVersion(version);
            } else {

                // Compares the contents of two objects:
                ObjectWriter tycurrent = new ObjectWriter(manager, true, false);
                tycurrent.init();
                uty.writeState(target, tycurrent);
                // Otherwise the entity is marked modified only if its serialized state differs
                // from the merged state, so an identical merge leaves it unmodified.
                if (contentsDiffer(tyw, tycurrent)) {
                    ent.beforeModifyMember(-1);
                }
            }
        }

        // Update the target from the serialized state:
        ReadContext readContext = new ReadContext(manager, true);
        readContext.setOwnerTracker(ent);
        readContext.setPendingContentEnabled(false);
        readContext.setInput(tyw.getBuffer());
        uty.readState(target, readContext);

        return target;
    }

    /*
     * Compares the contents of two object streams.
     */

    private static boolean contentsDiffer(ObjectWriter tyw1, ObjectWriter tyw2) {
        // Fast track - streams have different size:
        if (tyw1.size() != tyw2.size()) {
            return true;
        }

        // Compare streams byte by byte:
        byte[] a1 = tyw1.getBuffer();
        byte[] a2 = tyw2.getBuffer();
        // Only the first size() bytes are compared, scanning backwards from the end.
        int max = tyw1.size();
        while (max-- > 0) {
            if (a1[max] != a2[max]) {
                return true;
            }
        }

        return false;
    }
    
    public Object getMergedObject() {
        return mergedObject;
    }
}
