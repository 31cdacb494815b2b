package com.fenvedex.engine;

import java.io.Serializable;

/**
 * A stored reference to an entity object: its class name and primary key.
 */
public final class EntityRef implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String type;
    public final Object id;

    public EntityRef(String type, Object id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EntityRef && ((EntityRef)obj).type.equals(type) && ((EntityRef)obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + id.hashCode();
    }
}
