package com.fenvedex.engine;

/**
 * Detaches an entity object from its manager, and the objects reached along DETACH cascades.
 */
public final class EDT extends AbstractVisitor {

    private final AbstractEntityManager manager;

    public EDT(AbstractEntityManager manager) {
        super(manager.getVisitContext(), 5, false, false);
        this.manager = manager;
    }

    @Override
    protected boolean onVisit(Object obj, EntityType2 type) {
        visitChildren(type);
        manager.detachObject(obj);
        return true;
    }
}
