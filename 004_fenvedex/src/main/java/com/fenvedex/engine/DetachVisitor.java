package com.fenvedex.engine;

/**
 * Detaches an entity object from its manager, and the objects reached along DETACH cascades.
 */
public final class DetachVisitor extends AbstractVisitor {

    private final AbstractEntityManager manager;

    public DetachVisitor(AbstractEntityManager manager) {
        super(manager.getVisitContext(), 5, false, false);
        this.manager = manager;
    }

    @Override
    protected boolean onVisit(Object obj, UserType type) {
        visitChildren(type);
        manager.detachObject(obj);
        return true;
    }
}
