package com.fenvedex.engine;

import com.fenvedex.spi.Tracker;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A context of entity objects. Knows, for the whole process, which tracker each managed object
 * has, by object identity (entity classes need no enhancement).
 */
public abstract class ObjectContext {

    private static final Map<Object, Tracker> TRACKERS = new IdentityHashMap<Object, Tracker>();

    static void setTracker(Object obj, Tracker tracker) {
        synchronized (TRACKERS) {
            if (tracker == null) TRACKERS.remove(obj);
            else TRACKERS.put(obj, tracker);
        }
    }

    public static Tracker getTracker(Object obj) {
        synchronized (TRACKERS) {
            return TRACKERS.get(obj);
        }
    }

    /** The entry of a managed object, or null. */
    public static EntityEntry findEntry(Object obj) {
        Tracker t = getTracker(obj);
        return (t instanceof EntityEntry) ? (EntityEntry)t : null;
    }

    public static EntityEntry getEntityEntry(Object obj) {
        return findEntry(obj);
    }

    /** The state of any object; ABSENT for one that no manager holds. */
    public static EntityState stateOf(Object obj) {
        EntityEntry e = obj == null ? null : findEntry(obj);
        return e == null ? EntityState.ABSENT : e.getState();
    }

    public static UserException newExceptionStateMismatch(String operation, Object obj) {
        return ErrorMessages.STATE_MISMATCH.create(operation, String.valueOf(obj));
    }

    public abstract ObjectContext getVisitContext();

    public abstract TypeManager getTypeManager();

    public abstract FetchPlan getFetchPlan();

    /** Queues a request to load an object's state from the database. */
    public abstract void submitRequest(FindRequest request);

    /** Runs the queued requests. */
    public abstract void processQueue();
}
