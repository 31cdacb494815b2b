package com.fenvedex.engine;

/**
 * Identifies the session (entity manager) a query execution runs for.
 */
public final class SchemaId {

    private final int id;

    public SchemaId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "session " + id;
    }
}
