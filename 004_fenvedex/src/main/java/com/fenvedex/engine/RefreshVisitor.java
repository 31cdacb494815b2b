/*
 * Refreshes a graph of entities from the database. Each visited object must be a managed entity
 * that is not deleted or locked. An object not in a new state gets a FindRequest that bypasses the
 * cache and uses the session's fetch plan, and the queue is processed at once before its children
 * are visited.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.Tracker;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;

public final class RefreshVisitor extends AbstractVisitor {

    private final ObjectContext session;
    private final int lockLevel;
    private final CacheStoreMode storeMode;
    
    /**
     * At -1 the request keeps its own depth; the constructor replaces it with levels.
     */
    public int depth = -1;

    public RefreshVisitor(ObjectContext manager, int lock, int levels, CacheStoreMode storeMode) {
        super(manager.getVisitContext(), 4, false, false);
        session = manager;
        lockLevel = lock;
        depth = levels;
        this.storeMode = storeMode;
    }

    @Override
    protected final boolean onVisit(Object obj, UserType type) {
        Tracker tracker = ObjectContext.getTracker(obj);
        
        EntityEntry entry;
        EntityState state;
        if (!(tracker instanceof EntityEntry) || !(state = ((entry = (EntityEntry)tracker)).getState()).isManaged() ||
                                    state.isDeleted() || state.isLocked()) {
            throw ObjectContext.newExceptionStateMismatch("refresh a non managed entity object", obj);
        }
        
        // issue a FIND request to refresh before continue with children
        if (!state.isNewState()) {
            FindRequest request = new FindRequest(entry);
            request.refresh = true;
            request.cacheRetrieveMode = CacheRetrieveMode.BYPASS;
            request.cacheStoreMode = storeMode;
            request.lockLevel = lockLevel;
            if (depth >= 0) request.depth = depth;
            request.fetchPlan = session.getFetchPlan();
            session.submitRequest(request);
            // Processing the queue here reloads each object before any of its children is visited.
            session.processQueue();
        }
        
        // continue with children
        return visitChildren(type);
    }

}
