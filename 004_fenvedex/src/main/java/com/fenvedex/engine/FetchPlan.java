package com.fenvedex.engine;

/**
 * How deep related objects are loaded. This engine loads every reference at once.
 */
public final class FetchPlan {

    public int maxDepth = -1;
}
