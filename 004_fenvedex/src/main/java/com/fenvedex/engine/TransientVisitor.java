/*
 * Passes each visited object that has an entity entry to the persistence manager's makeTransient0
 * and leaves objects without one as they are; returning true keeps the walk going.
 */
package com.fenvedex.engine;

import com.fenvedex.jdo.PMImpl;

/**
 * A visitor to cascade transient state along reference graph.
 */
public final class TransientVisitor extends AbstractVisitor {
    
    private final PMImpl persistenceManager;

    public TransientVisitor(PMImpl persistenceManager) {
        super(persistenceManager.getVisitContext(), 0, true, false);
        this.persistenceManager = persistenceManager;
    }

    @Override
    protected boolean onVisit(Object obj, UserType type) {
        EntityEntry ent = ObjectContext.getEntry(obj);
        if (ent != null) {
            persistenceManager.makeTransient0(ent);
        }
        return true;
    }

}
