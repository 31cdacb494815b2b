package com.fenvedex.engine;

/**
 * The life cycle states of an entity object.
 */
public final class EntityState {

    /** Not known to any manager. */
    public static final EntityState ABSENT = new EntityState("absent");
    /** Persisted in the current transaction, not yet committed. */
    public static final EntityState NEW = new EntityState("new");
    /** Loaded or committed, managed by its manager. */
    public static final EntityState MANAGED = new EntityState("managed");
    /** Removed in the current transaction. */
    public static final EntityState DELETED = new EntityState("deleted");
    /** Persisted and removed in the same transaction. */
    public static final EntityState NEW_DELETED = new EntityState("new-deleted");
    /** Left its manager. */
    public static final EntityState DETACHED = new EntityState("detached");

    private final String name;

    private EntityState(String name) {
        this.name = name;
    }

    public boolean isNotLoaded() {
        return false;
    }

    public boolean isLoaded() {
        return isManaged();
    }

    public boolean isManaged() {
        return this == NEW || this == MANAGED || this == DELETED || this == NEW_DELETED;
    }

    public boolean isDeleted() {
        return this == DELETED || this == NEW_DELETED;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isNewState() {
        return this == NEW || this == NEW_DELETED;
    }

    public boolean isNew() {
        return isNewState();
    }

    @Override
    public String toString() {
        return name;
    }
}
