/*
 * Cascades a persist operation along references, passing each referenced entity to the manager's
 * persistObject with the visitor's target state and level, and descending into non-empty
 * containers so the entities inside them are reached as well.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Tracker;

/**
 * A visitor to cascade persist operation along a reference graph.
 */
public final class CascadePersistVisitor extends AbstractVisitor {
    
    private final AbstractEntityManager manager;
    private final EntityState state;
    private final int level;
    private boolean persistNow;
    
    public CascadePersistVisitor(AbstractEntityManager manager, int ancestor, EntityState state, 
            int level, boolean persistNow) {
        super(manager.getVisitContext(), ancestor, true, true);
        this.manager = manager;
        this.state = state;
        this.level = level;
        this.persistNow = persistNow;
    }
    
    @Override
    public void visitReference(Object obj) {
        OType type = types.getTypeOfInstance(obj);
        if (type.isEntity()) {
            // In immediate mode only persistObject is called, and this visitor does not descend
            // into the entity itself.
            if (persistNow) {
                manager.persistObject(obj, state, level);
                
            } else {
                // Otherwise an entity is persisted and descended into only if it has no
                // EntityEntry tracker or its entry is in a state other than the target, so an
                // object already in the target state stops the walk.
                Tracker tracker = ObjectContext.getTracker(obj);
                if (tracker == null || !(tracker instanceof EntityEntry)) {
                    manager.persistObject(obj, state, level);
                    cascadeInto(obj, type);
                    
                } else {
                    EntityState entryState = ((EntityEntry)tracker).getState();
                    // An entry that is removable but not deleted is also skipped, while a deleted
                    // entry in a state other than the target is persisted again.
                    if (entryState != state && !(entryState.isRemovable() && !entryState.isDeleted())) 
                    {
                        manager.persistObject(obj, state, level);
                        cascadeInto(obj, type);
                    }
                }
            }            
            
        } else if (type.isContainer() && containers.isNonEmpty(obj)) {
            cascadeInto(obj, type);            
        }
    }

}
