/*
 * Implements the JPA entity manager, its resource-local transaction and its JTA synchronization
 * callback in one object, so getTransaction and the registered synchronization are both this
 * instance. Entity operations check their arguments and then delegate to engine visitors,
 * processors and base-class helpers. Most of them are synchronized on the manager, and runtime
 * failures go through the shared error-conversion helper. When the factory holds a JTA registry,
 * the manager joins the active transaction at construction or later through joinTransaction, which
 * registers it for beforeCompletion and afterCompletion. Engine lifecycle callbacks are routed to
 * each type's event listener.
 */
package com.fenvedex.jpa;

import com.fenvedex.jpa.criteria.CriteriaQueryImpl;
import com.fenvedex.jpa.criteria.JpqlWriter;
import com.fenvedex.engine.EventDispatcher;
import com.fenvedex.engine.DetachVisitor;
import com.fenvedex.engine.MergeProcessor;
import com.fenvedex.engine.EntityEntry;
import com.fenvedex.engine.RefreshVisitor;
import com.fenvedex.engine.RemoveVisitor;
import com.fenvedex.engine.ErrorManager;
import com.fenvedex.engine.HashMapping;
import com.fenvedex.engine.LockManager;
import com.fenvedex.engine.FindRequest;
import com.fenvedex.engine.ErrorMessages;
import com.fenvedex.engine.AbstractEntityManager;
import com.fenvedex.engine.ContextFactory;
import com.fenvedex.engine.QUD;
import com.fenvedex.engine.Storage;
import com.fenvedex.engine.TypeManager;
import com.fenvedex.engine.UserType;
import com.fenvedex.engine.UserException;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * JPA Entity Manager implementation.
 */
public class EMImpl extends AbstractEntityManager implements EntityManager, EntityTransaction, Synchronization {

	/**
	 * Key of the JTA transaction this manager last joined. It is compared by reference, so each
	 * new transaction is joined once.
	 */
	private Object m_jtaTransactionKey;
	
	// Creation:

	public EMImpl(ContextFactory factory, Storage storage, TypeManager typeManager) {
		super(factory.getConfig(), factory, storage, typeManager);
		// Joins only when a registry exists and its current transaction is active; otherwise the
		// manager starts unjoined.
		if (transactionRegistry!=null && transactionRegistry.getTransactionStatus()==Status.STATUS_ACTIVE) joinTransaction();
	}
	
	// Properties:
	
	public final void setProperty(String name, Object val) {
		ErrorManager.assertNotNull(name);
		ErrorManager.assertNotNull(val);
		// The value is always stored. The keys below also change live manager settings, while any
		// other key is only stored.
		properties.put(name, val);
		// Any value whose text reads true, in any letter case, enables the setting; every other
		// value disables it.
		if ("objectdb.cascade-persist.always".equals(name)) setCascadePersistAlways("true".equalsIgnoreCase(String.valueOf(val)));
		if ("objectdb.user.classes".equals(name) && val instanceof Class[]) {
	    	// Each listed class is registered with the type manager; a value that is not a Class
	    	// array is only stored.
	    	for (Class c : (Class[])val) typeManager.getTypeOf(c);
	    }
		if ("javax.persistence.cache.retrieveMode".equals(name)) cacheRetrieveMode = (CacheRetrieveMode)val;
		if ("javax.persistence.cache.storeMode".equals(name)) cacheStoreMode = (CacheStoreMode)val;
		// The value is parsed from its text, so both the number 5000 and the string "5000" give
		// 5000; non-numeric text throws NumberFormatException.
		if ("javax.persistence.lock.timeout".equals(name)) lockTimeout = Integer.parseInt(String.valueOf(val));
	}

	public final Map<String,Object> getProperties() {
		return new HashMap(properties);
	}
	
	public final void setFlushMode(FlushModeType mode) {
		// COMMIT sets ignoreCache and AUTO clears it; getFlushMode maps the flag back the same
		// way.
		setIgnoreCache(mode==FlushModeType.COMMIT);
	}

	public final FlushModeType getFlushMode() {
		return ignoreCache? FlushModeType.COMMIT : FlushModeType.AUTO;
	}

	public final EntityManagerFactory getEntityManagerFactory() {
		return (EntityManagerFactory)factory;
	}

	public final Object getDelegate() {
		return this;
	}

	public final <T> T unwrap(Class<T> cls) {
		ErrorManager.assertNotNull(cls);
		// Only types this object is an instance of are accepted, for example EntityManager or
		// EntityTransaction; any other type fails with UNSUPPORTED_UNWRAP.
		if (!cls.isInstance(this)) throw ErrorMessages.UNSUPPORTED_UNWRAP.create(cls.getName(), "EntityManager");
		return (T)this;
	}

	public final EntityTransaction getTransaction() {
		return this;
	}

	public final Metamodel getMetamodel() {
		assertOperation("access Metamodel");
		try {
	    	return getEntityManagerFactory().getMetamodel();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final CriteriaBuilder getCriteriaBuilder() {
		assertOperation("access CriteriaBuilder");
		try {
	    	return getEntityManagerFactory().getCriteriaBuilder();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}
	
	// EntityTransaction:

	public final void begin() {
		try {
			beginTransaction();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final void commit() {
		try {
			commitTransaction();
		} catch (Throwable e) {
			// Any Throwable, including errors, is reported as COMMIT_FAILED with the original
			// message and cause.
			throw onObjectDBError(ErrorMessages.COMMIT_FAILED.create(e, e.getMessage()));
		}
	}

	public final void rollback() {
		try {
			rollbackTransaction();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}
	
	public final void joinTransaction() {
		try {
			if ( transactionRegistry==null ) {
				// Without a registry, resource-local units get a specific message; other units
				// report that no registry was found.
				if (transactionType==PersistenceUnitTransactionType.RESOURCE_LOCAL) throw ErrorMessages.RESOURCE_LOCAL_NO_JTA.create();
				throw ErrorMessages.NO_JTA_REGISTRY.create();
			}
			
			// A changed transaction key means a transaction not yet joined. The manager records
			// the key, registers itself as an interposed synchronization and begins its own
			// transaction. Repeated calls within the same transaction do nothing.
			if ( transactionRegistry.getTransactionKey()!=m_jtaTransactionKey ) {
				m_jtaTransactionKey = transactionRegistry.getTransactionKey();
				transactionRegistry.registerInterposedSynchronization(this);
				beginTransaction();
			}
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final void beforeCompletion() {
		try {
			// Flushes pending changes before the JTA transaction completes; a failure here is
			// converted and thrown back to the transaction manager.
			flushPending(false);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final void afterCompletion(int status) {
		try {
			// Only STATUS_COMMITTED commits the manager's transaction; every other status rolls it
			// back.
			if (status==Status.STATUS_COMMITTED) commitTransaction();
			else rollbackTransaction();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	// Entity manager methods:
	
	public final synchronized void persist(Object obj) {
		ErrorManager.assertNotNull(obj);
		try {
			super.persistEntity(obj, 2);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final synchronized void remove(Object obj) {
		ErrorManager.assertNotNull(obj);
		try {
			// The write check runs before the visitor, so a disallowed remove fails before any
			// object is touched.
			checkWriteOperation("remove an entity object");
			new RemoveVisitor(this).execute(obj);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final synchronized void clear() {
		try {
			clearEntities();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final void detach(Object obj) {
		ErrorManager.assertNotNull(obj);
		try {
			new DetachVisitor(this).execute(obj);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final synchronized <T> T merge(T obj) {
		ErrorManager.assertNotNull(obj);
		try {
			assertOperation("merge an entity object");
			MergeProcessor merger = new MergeProcessor(this);
			merger.execute(obj);
			// The result is the object produced by the merge processor, which need not be the
			// argument itself.
			return (T)merger.getMergedObject();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}
	
    public final <T> T find(Class<T> cls, Object id) {
		return find(cls, id, null, null);
	}

    public final <T> T find(Class<T> cls, Object id, Map<String, Object> props) {
		return find(cls, id, null, props);
	}

    public final <T> T find(Class<T> cls, Object id, LockModeType mode) {
		return find(cls, id, mode, null);
	}

    public final synchronized <T> T find(Class<T> cls, Object id, LockModeType mode, Map<String, Object> props) {
		ErrorManager.assertNotNull(cls);
		ErrorManager.assertNotNull(id);
		try {
			assertOperation("find an entity object");
			if (id==null) throw ErrorMessages.INVALID_KEY.create("null", "a primary key");
			FindRequest request = new FindRequest();
			UserType type = findEntityType(cls, id);
			// If no entity type matches this class and key, the method returns null instead of
			// throwing.
			if (type==null) return null;
			
			request.typeId = type.getId();
			request.primaryKey = toPrimaryKey(type, id);
			request.cacheable = true;
			request.allowLoad = true;
			
	    	// Hints apply only when a map is given. A map without a cache key sets that request
	    	// field to null, and a missing timeout gives -1.
	    	if (props!=null) {
	    		request.cacheRetrieveMode = (CacheRetrieveMode)props.get("javax.persistence.cache.retrieveMode");
	    		request.cacheStoreMode = (CacheStoreMode)props.get("javax.persistence.cache.storeMode");
	    		request.lockTimeout = getLockTimeoutHint(props);
	    	}
	    	
			// The lock level and session state are set regardless of hints, so a plain find still
			// carries them.
			request.lockLevel = LockManager.toLockLevel(mode);
			request.sessionState = sessionState;
			return (T)executeFind(request);
    	} catch (UserException e) {
    		// A not-found error becomes a null result; every other user error is converted and
    		// rethrown.
    		if (ErrorMessages.ENTITY_NOT_FOUND.matches(e)) return null;
    		throw onObjectDBError(e);
		} catch (RuntimeException e) {
    		throw onObjectDBError(e);
    	}
	}
    
    /**
     * Returns the timeout hint parsed from its text, or -1 when there is no map or no entry. For
     * example, a hint of "2000" gives 2000.
     */
    private int getLockTimeoutHint(Map<String, Object> props) {
    	if (props!=null) {
    		Object timeout = props.get("javax.persistence.lock.timeout");
    		if (timeout!=null) return Integer.parseInt(String.valueOf(timeout));
    	}
    	return -1;
    }
    
    public final synchronized <T> T getReference(Class<T> cls, Object id) {
    	ErrorManager.assertNotNull(cls);
		ErrorManager.assertNotNull(id);
		try {
			assertOperation("find an entity object");
			return (T)super.loadReference(cls, id, false);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

    public final synchronized boolean contains(Object obj) {
		ErrorManager.assertNotNull(obj);
		try {
	    	EntityEntry ee = findEntry(obj);
	    	// An entry owned by another manager counts as not contained.
	    	return ee!=null && ee.getManager()==this;
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}
    
    public void refresh(Object obj) {
    	refresh(obj, null, null);
	}

	public final void refresh(Object obj, LockModeType mode) {
		refresh(obj, mode, null);
	}

	public final void refresh(Object obj, Map<String, Object> props) {
		refresh(obj, null, props);
	}

	public final synchronized void refresh(Object obj, LockModeType mode, Map<String, Object> props) {
    	ErrorManager.assertNotNull(obj);
		try {
			assertOperation("refresh an entity object");
			// Starts from the manager's store mode and lets a non-null hint replace it; no
			// retrieve-mode hint is read here.
			CacheStoreMode storeMode = cacheStoreMode;
			if (props!=null) {
	    		Object store = props.get("javax.persistence.cache.storeMode");
	    		if (store!=null) storeMode = (CacheStoreMode)store;
	    	}
			
	    	int lockTimeout = getLockTimeoutHint(props);
			// The lock level comes from the mode, and the timeout comes from the hints, defaulting
			// to -1.
			new RefreshVisitor(this, LockManager.toLockLevel(mode), lockTimeout, storeMode).execute(obj);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final void lock(Object obj, LockModeType mode) {
		lock(obj, mode, null);
	}

	public final synchronized void lock(Object obj, LockModeType mode, Map<String, Object> props) {
		ErrorManager.assertNotNull(obj);
		try {
			EntityEntry ee = getEntityEntry(obj);
			// Missing and deleted entries both fail with a state mismatch before any lock is
			// taken.
			if (ee==null || ee.getState().isDeleted()) throw newExceptionStateMismatch("lock a non entity object", obj);
			int lockTimeout = getLockTimeoutHint(props);
			lockEntity(ee, LockManager.toLockLevel(mode), lockTimeout);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}
	
	public final LockModeType getLockMode(Object obj) {
		ErrorManager.assertNotNull(obj);
		try {
	    	EntityEntry ee = getEntityEntry(obj);
	    	if (ee==null) throw ErrorMessages.NOT_SUPPORTED.create("get lock mode");
	    	// The lock mode is derived from the entry's current operation.
	    	return LockManager.toLockMode(ee.getOperation());
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw onObjectDBError(e);
		}
	}
	
	// Query methods:
	
	public final synchronized Query createNamedQuery(String name) {
		ErrorManager.assertNotNull(name);
		return createNamedQuery(name, Object.class);
	}

	public final <X> TypedQuery<X> createNamedQuery(String name, Class<X> cls) {
		ErrorManager.assertNotNull(name);
		ErrorManager.assertNotNull(cls);
		try {
	    	loadResultType(cls);
	    	
			// The named query comes from the type manager, and its stored hints are copied onto
			// the new query only when there are any.
			QUD namedQuery = typeManager.getQuery(name, null);
	        JpaQuery query = new JpaQuery(namedQuery.getQuery(), this, cls);

	        HashMapping hints = namedQuery.getProperties();
			if (hints!=null && !hints.isEmpty()) query.setMapping(hints);
	        
	        return query;
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final synchronized Query createQuery(String query) {
		ErrorManager.assertNotNull(query);
		return createQuery(query, Object.class);
	}

	public final <X> TypedQuery<X> createQuery(String query, Class<X> cls) {
		ErrorManager.assertNotNull(query);
		ErrorManager.assertNotNull(cls);
		try {
			loadResultType(cls);
	        return new JpaQuery(query, this, cls);
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}
	
	/**
	 * Registers any result class other than Object with the type manager before the query object
	 * is created.
	 */
	private void loadResultType(Class cls) {
    	if (cls==Object.class) return; // untyped results register no class
		typeManager.getTypeOf(cls);
	}

	public final <T> TypedQuery<T> createQuery(CriteriaQuery<T> query) {
		ErrorManager.assertNotNull(query);
		// The criteria tree is written out as JPQL text and then run through the string-query
		// path, so both kinds of query share one query type.
		JpqlWriter writer = new JpqlWriter(true);
		((CriteriaQueryImpl)query).writeJpql(writer);
		
		TypedQuery<T> q = createQuery(writer.toString(), query.getResultType());
		Object[] params = writer.getLiterals();
		if (params!=null) {
			// Literals collected by the writer are bound in order as named parameters: three
			// literals become l1, l2 and l3.
			for (int i=0; i<params.length; i++) q.setParameter("l"+(i+1), params[i]);				
		}
		return q;
	}

	public final Query createNativeQuery(String qs) {
		try {
			// Native SQL is not supported; each overload throws UnsupportedOperationException
			// through the error-conversion helper.
			throw new UnsupportedOperationException();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final Query createNativeQuery(String qs, String mappingName) {
		try {
			throw new UnsupportedOperationException();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}

	public final Query createNativeQuery(String qs, Class cls) {
		try {
			throw new UnsupportedOperationException();
		} catch (RuntimeException e) {
			throw onObjectDBError(e);
		}
	}
	
	// Entity events:

	@Override
	public void onPrePersist(Object obj, UserType type) {
		// Each engine callback passes its own fixed event code to fire, which hands it on to the
		// type's EventDispatcher.
		fire(1, obj, type);
	}

	@Override
	public void onPostPersist(Object obj, UserType type) {
		fire(2, obj, type);
	}

	@Override
	public void onPreRemove(Object obj, UserType type) {
		fire(3, obj, type);
	}

	@Override
	public void onPostRemove(Object obj, UserType type) {
		fire(4, obj, type);
	}

	@Override
	public void onPreUpdate(Object obj, UserType type) {
		fire(5, obj, type);
	}

	@Override
	public void onPostUpdate(Object obj, UserType type) {
		fire(6, obj, type);
	}

	@Override
	public void onPostLoad(Object obj, UserType type, boolean removed) {
		fire(7, obj, type);
	}

	private void fire(int event, Object obj, UserType type) {
		try {
			// Nothing fires when the type suppresses events or has no listener.
			if (!type.isEventSuppressed()) {
				EventDispatcher listener = type.getEventListener();
				if (listener!=null) listener.fireEvent(event, obj);
			}
		} catch (RuntimeException e) {
			// A listener failure marks an active transaction rollback-only and is rethrown
			// unchanged, without conversion.
			if (isActive()) setRollbackOnly();
			throw e;
		}
	}

}
