/*
 * Cascades a remove along the reference graph. Managed entities are passed to the manager's
 * removeObject, detached ones raise REMOVE_DETACHED_OBJECT, and children are visited after each
 * object.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.Tracker;

public final class RemoveVisitor extends AbstractVisitor {

    private final AbstractEntityManager manager;

    public RemoveVisitor(AbstractEntityManager manager) {
        super(manager.getVisitContext(), 3, false, false);
        this.manager = manager;
    }

    @Override
    protected final boolean onVisit(Object obj, UserType type) {
        Tracker track = ObjectContext.getTracker(obj);
        // An untracked object counts as detached when its metadata reports it as a persistent
        // instance; otherwise only its children are visited.
        if (track == null) {
            if (type.getMetaData().isPersistentInstance(obj)) {
                throw ErrorMessages.REMOVE_DETACHED_OBJECT.create("remove a detached entity object");
            }
            
        } else if (track instanceof DetachedTracker) {
            throw ErrorMessages.REMOVE_DETACHED_OBJECT.create("remove a detached entity object");
            
        } else {
            EntityEntry tracker = (EntityEntry) track;
            EntityState state = tracker.getState();
            
            if (state.isDeleted()) {
                // cycle prevention for deleted objects
                return false;
            }
            
            // Tracked objects that are neither deleted nor managed are left unremoved, but their
            // children are still visited.
            if (state.isManaged()) {
                // mark for deletion
                manager.removeObject(obj, tracker);
            }
        }
        
        // continue with children
        return visitChildren(type);
    }

}
