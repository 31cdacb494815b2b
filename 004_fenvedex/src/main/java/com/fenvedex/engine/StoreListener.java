/*
 * Contract for running a query and receiving commit and per-type update notifications.
 */
package com.fenvedex.engine;

public interface StoreListener {

    void onCommit();

    Object execute(QueryExecution execution, Object callback);

    void recordUpdate(long stamp, int typeId);

    void clearCaches();
}
