/*
 * Holds the shared setup of a query: a mutable QueryState, settings copied from an entity manager,
 * paging limits and parameters. applyProperty, setLazyFetch and replaceState call resetCache after
 * changing settings. newExecution clones the state into cachedState once and reuses that snapshot
 * until the next reset. Properties arrive either as the manager's HashMapping or as a plain Map,
 * and both routes end in applyProperty. handleCommand treats query text that starts with a fixed
 * eight-character prefix as a command instead of a query.
 */
package com.fenvedex.engine;

import java.util.Map;
import java.util.Set;

import javax.persistence.Tuple;

public abstract class QueryBase {

    protected QueryState state; /* Normal query state */
    protected QueryState cachedState; /* Cached copy of the query state */
    protected boolean cacheValid;

    protected AbstractEntityManager manager;

    protected QueryResultMode resultStrategy; /* copy of manager's setting */
    protected boolean ignoreCache; /* copy of manager's setting */
    protected HashMapping properties; /* query properties map or null */
    protected Object[] parameters;
	protected FetchPlan fetchPlan; /* copy of manager's setting */

    protected long firstResult; /* offset from the beginning of the result */
    protected long maxResults; /* limited number of results (or Long.MAX_VALUE if unlimited) */
    
    protected QueryBase(QueryState q) {
    	// Paging defaults are set before the state is installed. firstResult starts at -1 and
    	// maxResults at Long.MAX_VALUE for no limit.
    	firstResult = -1L;
    	maxResults = Long.MAX_VALUE;
        replaceState(q);
        // 3 is also the code that applyProperty picks for an unrecognized language name.
        state.language = 3;
    }
    
    protected QueryBase() {
    	this(new QueryState());
    }
    
    protected QueryBase(String text, AbstractEntityManager em, Class expectedResultClass) {
    	this();
    	state.text = text;
    	// True only when the expected class is exactly javax.persistence.Tuple; a subclass or null
    	// gives false.
    	state.tuple = (expectedResultClass == Tuple.class);
        setManager(em);
    }
    
    protected final void replaceState(QueryState q) {
        // Cloning means assignments to this query's state fields leave the caller's object
        // untouched. Any snapshot taken from the old state is dropped.
        state = (QueryState)q.clone();
        resetCache();
    }

    public final void setManager(AbstractEntityManager m) {
        manager = m;
        // The manager must be non-null. Its properties are applied last, so they can override the
        // language default and the lazy flag.
        resultStrategy = m.getResultMode();
        ignoreCache = m.getIgnoreCache();
        fetchPlan = m.getInternalFetchPlan();
        loadProperties(manager.properties);
    }

    public final void loadProperties(HashMapping m) {
        HashMapping.Entry[] entries = new HashMapping.Entry[m.size()];
        m.copyEntries(entries);
        for (HashMapping.Entry e : entries) {
            applyProperty(e.key, e.value);
        }
    }

    protected final void loadPropertyMap(Map m) {
        for (Map.Entry e : (Set<Map.Entry>) m.entrySet()) {
            applyProperty(e.getKey(), e.getValue());
        }
    }

    protected final void applyProperty(Object key, Object val) {
        if ("javax.persistence.query.timeout".equals(key)) {
        	try {
            	state.timeout = Long.parseLong(String.valueOf(val)); 
                resetCache();
        	} catch (final NumberFormatException ex) {
        		/* invalid timeout values are ignored */
        	}
        }
        // Unlike the query timeout above, a non-numeric lock timeout is not caught, so
        // NumberFormatException reaches the caller.
        if ("javax.persistence.lock.timeout".equals(key)) {
        	state.lockTimeout = Integer.parseInt(String.valueOf(val));
        	resetCache();
        }
        else if ("objectdb.result-fetch".equals(key)){
            // Any value other than "lazy" (compared without case) selects eager fetch;
            // String.valueOf turns null into "null".
            setLazyFetch("lazy".equalsIgnoreCase(String.valueOf(val)));
        }
        else if ("objectdb.query-language".equals(key)){
            // Language names map to codes: jpql gives 2 and jdoql gives 1, in any case. Every
            // other value gives 3.
            if ("jpql".equalsIgnoreCase(String.valueOf(val))) {
                state.language = 2;
            }
            else if ("jdoql".equalsIgnoreCase(String.valueOf(val))) {
                state.language = 1;
            }
            else {
                state.language = 3;
            }
            resetCache();
        }
    }

    protected final void setLazyFetch(boolean lazy) {
        // Resets the cache only on an actual change, so setting the same value again keeps the
        // snapshot.
        if (state.lazy != lazy) {
            state.lazy = lazy;
            resetCache();
        }
    }

    /* Run an objectdb command if requested */
    protected final Object handleCommand() {
        final String query = state.text;
        // Null text, or text without the prefix, returns this query itself.
        if (query == null || !query.startsWith("objectdb")) {
            return this;
        }
        else {
            // Drops the eight prefix characters and trims. For example, the prefix followed by "
            // log" gives "log".
            final String command = StringHelper.substringFrom(query, 8).trim();
            if ("log".equals(command)) {
                return getThread().getLog();
            }
            else if ("exception".equals(command)) {
                return getThread().getException();
            }
            else if ("stop".equals(command)) {
                getThread().stop();
                return null;
            }
            else {
                // The callbacks and the task factory receive this query's own properties, which
                // may be null.
                final Runnable onUpdate = properties == null ? null : (Runnable)properties.lookup("onUpdate"); 
                final Runnable onFinish = properties == null ? null : (Runnable)properties.lookup("onFinish");
                final Task task = manager.getCommandHandler().createTask(command, properties); 
                if (task != null) {
                    task.setOnUpdate(onUpdate);
                    task.setOnFinish(onFinish);
                    return task;
                }
                else {
                    throw ErrorMessages.INVALID_COMMAND.exception(command);
                }
            }
        }
    }
    
    private Task getThread() {
        // The log, exception and stop commands need a Task under "thread". If that entry is
        // missing, MISSING_PROPERTY is raised.
        final Task task = (Task)properties.get("thread");
        if (task == null) {
            throw ErrorMessages.MISSING_PROPERTY.exception("thread");
        }
        return task;
    }

    /* Discards the cached query state */
    protected final void resetCache() {
        cachedState = null;
        cacheValid = false;
    }

    /* Create new query execution object */
    protected final QueryExecution newExecution(Boolean includeRecordSize) {
        // Only the first execution after a reset clones the state; later executions share the same
        // snapshot object.
        if (cachedState == null) {
            /* snapshot the current state */
            cachedState = (QueryState)state.clone();
        }
        return new QueryExecution(cachedState, includeRecordSize, manager.getExecutionContext(), firstResult, maxResults, parameters);
    }

}
