/*
 * Adapts the engine's query base to the JPA TypedQuery interface. Setters write flush, lock,
 * range, hint and parameter settings into inherited fields and the shared query state, and the
 * three execution methods read them back. Named and positional parameters share one string-keyed
 * map that is created on the first bind, with a position stored under its decimal text, so
 * position 1 and the name "1" are the same slot. Each execution method locks on the entity manager
 * and runs through the inherited result strategy. Runtime exceptions pass through the manager's
 * error hook before they escape, and setters return this so calls can be chained.
 */
package com.fenvedex.jpa;

import com.fenvedex.jpa.criteria.Expressions;
import com.fenvedex.engine.AbstractEntityManager;
import com.fenvedex.engine.DateValue;
import com.fenvedex.engine.ErrorManager;
import com.fenvedex.engine.ErrorMessages;
import com.fenvedex.engine.HashMapping;
import com.fenvedex.engine.LockManager;
import com.fenvedex.engine.QueryCompiler;
import com.fenvedex.engine.QueryExecution;
import com.fenvedex.engine.QueryBase;
import com.fenvedex.engine.QueryState;
import com.fenvedex.engine.QueryResult;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Parameter;
import javax.persistence.TemporalType;
import javax.persistence.TypedQuery;

public class JpaQuery<X> extends QueryBase implements TypedQuery<X> {

	protected JpaQuery(String text, AbstractEntityManager em, Class resultClass) {
		
		super(text, em, resultClass);
	}
	
	protected JpaQuery() {
	}
	
	protected JpaQuery(QueryState q) {
		
		super(q);
	}
	
	// ------ Query Metadata ------
	
	public final TypedQuery<X> setFlushMode(FlushModeType flushMode) {
		
		// COMMIT maps to ignoring the cache; any other mode, including null, clears the flag, so
		// getFlushMode then reports AUTO.
		ignoreCache = (flushMode == FlushModeType.COMMIT);

		return this;
	}

	public final FlushModeType getFlushMode() {
		
		return ignoreCache ? FlushModeType.COMMIT : FlushModeType.AUTO;
	}
	
	public final TypedQuery<X> setLockMode(LockModeType lockMode) {
		
		// The JPA mode is stored as an engine lock level in the shared state, and getLockMode
		// converts it back through LockManager, so reading it back depends on those two
		// conversions matching.
		state.lockMode = LockManager.toLockLevel(lockMode);
		
		return this;
	}
	
	public final LockModeType getLockMode() {
		
		return LockManager.toLockModeType(state.lockMode);
	}
	
	/** Applies the hints of a named query. */
	public final void setMapping(HashMapping hints) {
		
		loadPropertyMap(hints);
	}
	
	// ------ Result Range ------
	
	public final TypedQuery<X> setFirstResult(int startPosition) {
		
		firstResult = startPosition;
		
		return this;
	}
	
	public final int getFirstResult() {
		
		// firstResult is held in a wider field and narrowed here; a stored start of zero or below,
		// e.g. -5, reads back as 0, while setFirstResult stores the raw value unchecked.
		final int first = (int)firstResult;
		
		return first <= 0 ? 0 : first;
	}
	
	public final TypedQuery<X> setMaxResults(int maxResult) {
		
		maxResults = maxResult;
		// Unlike setFirstResult, changing the limit also marks hasMaxResults in the shared state
		// and calls resetCache.
		state.hasMaxResults = true;
		
		resetCache();
	
		return this;
	}
	
	public final int getMaxResults() {
		
		// Narrowed from the wider field without clamping, unlike getFirstResult.
		return (int)maxResults;
	}
	
	// ------ Query Hints ------
	
	public final Set<String> getSupportedHints() {
		
		// A fresh set is built on every call, so a caller that changes it does not affect later
		// calls.
		return new HashSet<String>(Arrays.asList(new String [] {
			
			// JPA standard hints
			"javax.persistence.query.timeout", "javax.persistence.lock.timeout",
			
			// ObjectDB specific hints
			"objectdb.query-language", "objectdb.result-fetch",
		}));
	}
	
	public final TypedQuery<X> setHint(String hintName, Object value) {
		
		// Both name and value must be non-null. applyProperty interprets the hint, and any runtime
		// exception it throws reaches the caller only after the manager's error hook has converted
		// it.
		ErrorManager.assertNotNull(hintName); ErrorManager.assertNotNull(value);
		
		try {
			
			applyProperty(hintName, value);
			
			return this;
			
		} catch (RuntimeException re) {
			
			throw manager.onObjectDBError(re);
		}
	}
	
	public final Map<String, Object> getHints() {
		
		// Values are read back from the shared state, not from what setHint received. A language
		// code of 2 reads as JPQL, 1 as JDOQL and any other value as ODBQL, and the lock timeout
		// is widened to long.
		final Map<String, Object> hints = new HashMap<String, Object>(11, 0.5F);
		
		hints.put("javax.persistence.query.timeout", state.timeout);
		hints.put("javax.persistence.lock.timeout", (long)state.lockTimeout);
		hints.put("objectdb.result-fetch", state.lazy ? "lazy" : "eager");
		hints.put("objectdb.query-language", state.language == 2 ? "JPQL" : (state.language == 1) ? "JDOQL" : "ODBQL");
		
		return hints;
	}
	
	// ------ Unwrapping ------
	
	@SuppressWarnings("unchecked")
	public final <T> T unwrap(Class<T> cls) {
		
		ErrorManager.assertNotNull(cls);
		
		// Only types this object already is are accepted, e.g. TypedQuery.class or JpaQuery.class;
		// the query itself is returned, not a separate engine object.
		if (!cls.isInstance(this)) {
			
			throw ErrorMessages.UNSUPPORTED_UNWRAP.newException(cls.getName(), "Query");
		}
			
		return (T)this;
	}
	
	// ------ Positional and Named Parameters ------
	
	public final TypedQuery<X> setParameter(String name, Object value) {
		
		ErrorManager.assertNotNull(name);
		
		// The map is created on the first bind, so before any bind getParameterValue returns null
		// and isBound returns false.
		if (properties == null) {
			
			properties = new HashMapping(7, 1.0F);
		}
		
		// A null value is still stored as an entry, so isBound reports it bound, and binding a
		// name again replaces the earlier value.
		properties.put(name, value);
		
		return this;
	}
	
	public final TypedQuery<X> setParameter(String name, Date value, TemporalType temporalType) {

		return setParameter(name, fixTemporalArg(value, temporalType));
	}
	
	public final TypedQuery<X> setParameter(String name, Calendar value, TemporalType temporalType) {
		
		// The Calendar becomes a Date first, so the DATE or TIME truncation of the Date overload
		// applies to it too.
		return setParameter(name, value.getTime(), temporalType);
	}
	
	public final TypedQuery<X> setParameter(int position, Object value) {
		
		// A position is stored under its decimal string, e.g. position 2 under "2", which is also
		// how getParameterValue(int) and isBound look it up.
		return setParameter(String.valueOf(position), value);
	}
	
	public final TypedQuery<X> setParameter(int position, Date value, TemporalType temporalType) {

		return setParameter(position, fixTemporalArg(value, temporalType));
	}
	
	public final TypedQuery<X> setParameter(int position, Calendar value, TemporalType temporalType) {
		
		return setParameter(position, value.getTime(), temporalType);
	}
	
	public final <T> TypedQuery<X> setParameter(Parameter<T> param, T value) {

		ErrorManager.assertNotNull(param);

		// The name takes precedence; only when it is null is the position used, and that position
		// must then be non-null.
		if (param.getName() != null) {
			
			setParameter(param.getName(), value);
			
		} else {
			
			setParameter(param.getPosition().intValue(), value);
		}

		return this;
	}
	
	public final TypedQuery<X> setParameter(Parameter<Calendar> param, Calendar value, TemporalType temporalType) {

		// TemporalType is ignored for Calendar values
		
		return setParameter(param, value);
	}

	/**
	 * As with the Calendar overload, the temporal type is not applied here, unlike the name and
	 * position overloads, which truncate through fixTemporalArg.
	 */
	public final TypedQuery<X> setParameter(Parameter<Date> param, Date value, TemporalType temporalType) {

		return setParameter(param, value);
	}
	
	private static Date fixTemporalArg(final Date value, final TemporalType temporalType) {
		
		// DATE keeps only the date part and TIME only the time-of-day part, via DateValue, each in
		// a new Date so the caller's object is untouched; TIMESTAMP or null returns the same Date
		// instance.
		if (temporalType == TemporalType.DATE) {
			
			return new Date(DateValue.toDateOnly(value.getTime()));
		
		} else if (temporalType == TemporalType.TIME) {
			
			return new Date(DateValue.toTimeOnly(value.getTime()));
		}

		return value;
	}

	public final Object getParameterValue(String name) {
		
		ErrorManager.assertNotNull(name);
		
		return (properties == null) ? null : properties.get(name);
	}
	
	public final Object getParameterValue(int position) {
		
		return getParameterValue(String.valueOf(position));
	}

	@SuppressWarnings("unchecked")
	public final <T> T getParameterValue(Parameter<T> param) {

		ErrorManager.assertNotNull(param);
		
		if (param.getName() != null) {
			
			return (T) getParameterValue(param.getName());
			
		} else {
			
			return (T) getParameterValue(param.getPosition().intValue());
		}
	}
	
	public final boolean isBound(final Parameter<?> param) {
		
		ErrorManager.assertNotNull(param);
		
		if (properties == null) {
			
			return false;
		}
		
		String key = null;
		
		if (param.getName() != null) {
			
			key = param.getName();
			
		} else {
			
			// Uses the same key format as setParameter(int, ...), so a value bound with
			// setParameter(3, v) is found under "3".
			key = param.getPosition().toString();
		}
		
		return properties.containsKey(key);
	}
	
	public final Parameter<?> getParameter(String name) {
		
		return getParameter(name, Object.class);
	}
	
	public final <T> Parameter<T> getParameter(String name, Class<T> type) {
		
		ErrorManager.assertNotNull(name); 
		
		// The parameter object is built from the arguments alone, without checking that the query
		// text declares such a parameter.
		return new Expressions.ParameterImpl<T>(type, name);
	}

	public final Parameter<?> getParameter(int position) {
		
		return getParameter(position, Object.class);
	}

	public final <T> Parameter<T> getParameter(int position, Class<T> type) {
		
		return new Expressions.ParameterImpl<T>(type, position);
	}
	
	public final Set<Parameter<?>> getParameters() {
		
		// The query is compiled from the current state on every call to collect its declared
		// parameters.
		return new QueryCompiler(state, manager.getTypeManager(), manager.getQueryContext()).getParameters();
	}
	
	// ------ Query Execution ------
	
	@SuppressWarnings("unchecked")
	public final List<X> getResultList() {

		try {
			
			synchronized (manager) {
				
				// A result other than this means handleCommand answered the call itself; that
				// result is returned directly, and a non-list result is wrapped in a one-element
				// list.
				Object result = handleCommand();
				
				if (result != this) {
					
					return (result instanceof List) ? (List<X>)result : Collections.singletonList((X)result);
				}
				
				// This passes Boolean.FALSE, while getSingleResult passes TRUE; the remaining
				// execute arguments are the same in both.
				final QueryExecution execution = newExecution(Boolean.FALSE);
				
				return (List<X>) resultStrategy.execute(execution, properties, ignoreCache, fetchPlan, 3);
			}
			
		} catch (RuntimeException e) {
			
			throw manager.onObjectDBError(e);
		}
	}

	@SuppressWarnings("unchecked")
	public final X getSingleResult() {
		
		try {

			synchronized (manager) {
				
				Object result = handleCommand();
				
				if (result != this) {
					
					return (X) result;
				}
				
				final QueryExecution execution = newExecution(Boolean.TRUE);
				
				return (X) resultStrategy.execute(execution, properties, ignoreCache, fetchPlan, 3);
			}
			
		} catch (RuntimeException e) {
			
			throw manager.onObjectDBError(e);
		}
	}

	public final int executeUpdate() {
		
		try {

			synchronized (manager) {
				
				// The check runs before operationType is set, so a refused call leaves the state
				// unchanged.
				manager.checkOperation("run update query");
			
				state.operationType = 3;
				
				final QueryExecution execution = newExecution(Boolean.FALSE);
				
				final QueryResult result = (QueryResult)resultStrategy.execute(execution, properties, ignoreCache, fetchPlan, 1);
				
				final long affectedEntryPos = result.getAffectedEntryPos();
				
				// The manager is told through afterUpdate only when the position is positive; zero
				// or below skips that step.
				if (affectedEntryPos > 0) {
					
					manager.afterUpdate(affectedEntryPos);
				}
				
				// The engine's count is narrowed to int for the JPA return type.
				return result.getCount().intValue();
			}
			
		} catch (RuntimeException e) {
			
			throw manager.onObjectDBError(e);
		}
	}
}
