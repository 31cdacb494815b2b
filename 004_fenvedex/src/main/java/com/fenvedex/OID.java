/*
 * Identifies an entity object by its class and primary key value. Two OIDs are equal when they
 * hold the same Class object and equal ids, and hashCode combines the same two parts, so OIDs can
 * serve as hash-map keys.
 */
package com.fenvedex;

/**
 * An object identity: the entity's type and primary key value.
 */
public final class OID {

    private final Class type;
    private final Object id;

    public OID(Class type, Object id) {
        this.type = type;
        this.id = id;
    }

    public Object getObjectId() {
        return id;
    }

    public Class getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OID && ((OID)obj).type == type && ((OID)obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return type.getName() + '#' + id;
    }
}
