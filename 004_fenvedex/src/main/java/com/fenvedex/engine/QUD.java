package com.fenvedex.engine;

/**
 * A named query: its text and its hints.
 */
public final class QUD {

    private final String query;
    private final HashMapping properties = new HashMapping(5, 1.0f);

    public QUD(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public HashMapping getProperties() {
        return properties;
    }
}
