package com.fenvedex.engine;

import com.fenvedex.spi.Tracker;

import java.util.Map;

/**
 * The tracker of one managed entity object: its manager, type, primary key, state, and the
 * record last read from or written to the database, against which changes are found at commit.
 */
public final class EntityEntry implements Tracker {

    private final AbstractEntityManager manager;
    private final UserType type;
    private final Object entity;
    private Value primaryKey;
    private EntityState state;
    private Map<String, Object> snapshot;
    private long version;
    private int operation;
    private boolean modified;

    public EntityEntry(AbstractEntityManager manager, UserType type, Object entity) {
        this.manager = manager;
        this.type = type;
        this.entity = entity;
    }

    public AbstractEntityManager getManager() {
        return manager;
    }

    public Object getEntity() {
        return entity;
    }

    public UserType getType() {
        return type;
    }

    public int getTypeId() {
        return type.getId();
    }

    public void setPrimaryKey(Value primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Value getPrimaryKey() {
        return primaryKey;
    }

    public Value obtainPrimaryKey() {
        return primaryKey;
    }

    public void setState(EntityState state) {
        this.state = state;
    }

    public EntityState getState() {
        return state;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    /** The lock level taken on the object. */
    public void setOperation(int operation) {
        this.operation = operation;
    }

    public int getOperation() {
        return operation;
    }

    /** Marks the object as changed, whatever its record shows (-1: all members). */
    public boolean beforeModifyMember(int memberIndex) {
        modified = true;
        return true;
    }

    boolean isModified() {
        return modified;
    }

    Map<String, Object> getSnapshot() {
        return snapshot;
    }

    void setSnapshot(Map<String, Object> record) {
        snapshot = record;
        modified = false;
    }

    @Override
    public String toString() {
        return type.getEntityName() + '#' + primaryKey + " (" + state + ')';
    }
}
