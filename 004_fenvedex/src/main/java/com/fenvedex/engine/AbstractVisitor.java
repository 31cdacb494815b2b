package com.fenvedex.engine;

import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Walks from an entity object to the objects its members reference where the visitor's
 * operation (merge 2, remove 3, refresh 4, detach 5) cascades, visiting each object once.
 */
public abstract class AbstractVisitor {

    private final ObjectContext context;
    private final int operation;
    private final Map<Object, Object> visited = new IdentityHashMap<Object, Object>();
    private Object current;

    protected AbstractVisitor(ObjectContext context, int operation, boolean unused1, boolean unused2) {
        this.context = context;
        this.operation = operation;
    }

    public final void execute(Object obj) {
        visit(obj);
    }

    private void visit(Object obj) {
        if (obj == null || visited.put(obj, obj) != null) return;
        UserType type = context.getTypeManager().getEntityType(obj.getClass());
        Object outer = current;
        current = obj;
        try {
            onVisit(obj, type);
        } finally {
            current = outer;
        }
    }

    /** Handles one object; returns whether to go on with its children. */
    protected abstract boolean onVisit(Object obj, UserType type);

    /** Visits the objects that the current object's cascading members reference. */
    protected final boolean visitChildren(UserType type) {
        Object obj = current;
        for (MemberMeta m : type.getMetaData().getAllMembers()) {
            if (!(m.isReference() || m.isEntityCollection()) || !m.cascades(operation)) continue;
            Object v = m.getValue(obj);
            if (v == null) continue;
            for (Object child : m.isReference() ? Arrays.asList(v) : (Collection<?>)v) visit(child);
        }
        return true;
    }
}
