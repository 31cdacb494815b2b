/*
 * Finds an entity class's JPA life cycle callback methods by annotation and calls the one bound to
 * an event number on a given object.
 */
package com.fenvedex.engine;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

/**
 * Dispatches the life cycle events of an entity class to its callback methods. Events run 1 to
 * 7: pre-persist, post-persist, pre-remove, post-remove, pre-update, post-update, post-load.
 */
public final class EventDispatcher {

    /**
     * Slot 0 is null so event numbers 1 to 7 index this array and callbacks directly; fireEvent
     * with event 0 therefore always does nothing.
     */
    private static final Class[] EVENTS = { null, PrePersist.class, PostPersist.class, PreRemove.class,
        PostRemove.class, PreUpdate.class, PostUpdate.class, PostLoad.class };

    private final Method[] callbacks = new Method[EVENTS.length];

    /** Null when the class has no callback methods. */
    static EventDispatcher of(Class type) {
        EventDispatcher dispatcher = new EventDispatcher();
        boolean any = false;
        // Walks from the class up to, but not including, Object; a slot is filled only while
        // empty, so a subclass callback wins over a superclass one for the same event, and one
        // method with several annotations fills several slots.
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                for (int i = 1; i < EVENTS.length; i++) {
                    if (m.isAnnotationPresent((Class<? extends Annotation>)EVENTS[i]) && dispatcher.callbacks[i] == null) {
                        m.setAccessible(true);
                        dispatcher.callbacks[i] = m;
                        any = true;
                    }
                }
            }
        }
        return any ? dispatcher : null;
    }

    public void fireEvent(int event, Object obj) {
        Method m = callbacks[event];
        if (m == null) return;
        try {
            m.invoke(obj);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            // A callback's RuntimeException passes through unchanged; checked exceptions and
            // Errors are wrapped.
            if (t instanceof RuntimeException) throw (RuntimeException)t;
            throw new InternalException(t.getMessage(), t);
        } catch (IllegalAccessException e) {
            throw new InternalException(e.getMessage(), e);
        }
    }
}
