package com.fenvedex.engine;

import java.util.List;

/**
 * Runs the queries of one manager: compiles the query text and runs it over the database file,
 * then applies the result range and the unique result rule.
 */
public final class QueryResultMode {

    private final AbstractEntityManager manager;

    public QueryResultMode(AbstractEntityManager manager) {
        this.manager = manager;
    }

    /**
     * Runs an execution. The mode is 3 for a result list or single result, 1 for an update; a
     * unique execution returns its one result, or fails with NO_RESULT or NON_UNIQUE_RESULT.
     */
    public Object execute(QueryExecution execution, HashMapping parameters, boolean ignoreCache, FetchPlan fetchPlan, int mode) {
        manager.checkOperation("run a query");
        QueryState state = execution.getDescriptor();
        QueryCompiler compiler = new QueryCompiler(state, manager.getTypeManager(), manager.getQueryContext());
        List<Object> results = compiler.execute(parameters);
        long first = Math.max(0, execution.getRangeStart());
        long max = execution.getRangeEnd();
        if (first > 0 || max < results.size()) {
            int from = (int)Math.min(first, results.size());
            int to = (int)Math.min(results.size(), from + Math.max(0, max));
            results = new java.util.ArrayList<Object>(results.subList(from, to));
        }
        if (Boolean.TRUE.equals(execution.getUnique())) {
            if (results.isEmpty()) throw ErrorMessages.NO_RESULT.create();
            if (results.size() > 1) throw ErrorMessages.NON_UNIQUE_RESULT.create(state.text);
            return results.get(0);
        }
        return results;
    }
}
