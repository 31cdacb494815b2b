/*
 * Builds and configures JPA entity managers on top of the engine's context factory, and also
 * serves as the factory's PersistenceUnitUtil. init must run first. It records the persistence
 * unit, its shared cache mode and its transaction type, looks up a JTA synchronization registry
 * when the unit uses JTA, and then applies the properties. The metamodel and criteria builder are
 * created together in initMetamodel, and their getters build them on demand while they are still
 * unset. Public methods pass runtime failures through the shared error-conversion helper, so
 * callers see its translated exceptions rather than raw engine ones.
 */
package com.fenvedex.jpa;

import com.fenvedex.OID;
import com.fenvedex.jpa.criteria.CriteriaBuilderImpl;
import com.fenvedex.engine.EntityEntry;
import com.fenvedex.engine.ErrorManager;
import com.fenvedex.engine.ClassPath;
import com.fenvedex.engine.ErrorMessages;
import com.fenvedex.engine.ObjectContext;
import com.fenvedex.engine.AbstractEntityManager;
import com.fenvedex.engine.ContextFactory;
import com.fenvedex.engine.Storage;
import com.fenvedex.engine.TypeManager;
import com.fenvedex.engine.UserException;
import com.fenvedex.engine.Value;
import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.Tracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.identity.SingleFieldIdentity;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.spi.LoadState;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * JPA Entity Manager Factory implementation.
 */
public class EMF extends ContextFactory implements EntityManagerFactory, PersistenceUnitUtil {
	
	/**
	 * Both fields are set only together, in initMetamodel; a null value means the metamodel has
	 * not been built yet.
	 */
	private transient MetamodelImpl m_metamodel;
	private transient CriteriaBuilderImpl m_criteriaBuilder;
		
	// Creation:
	
    public EMF() {
    	setClassPath(new ClassPath(classPathSource));
    }
    
    public final void init(PersistenceUnitInfo info, Map props) {
    	unitInfo = info;
    	
    	try {
    		// If a NoSuchMethodError is thrown here, the remaining steps in this block are skipped
    		// as well, so no JTA registry is looked up.
    		sharedCache.setSharedCacheMode(info.getSharedCacheMode());
			transactionType = info.getTransactionType();
			if (transactionType==PersistenceUnitTransactionType.JTA) initJtaRegistry();
    	} catch (NoSuchMethodError e) { // persistence API without these methods
    	}
    	
    	// A missing map is treated as empty, so applyProperties always receives a non-null map.
    	if (props==null) props = Collections.EMPTY_MAP;
    	applyProperties(props);
    }
    
    private void initJtaRegistry() {
    	try {
    		Context context = new InitialContext();
    		try {
    			// Two JNDI names are tried in turn: the java:comp name first, then the shorter
    			// one. If both fail, the outer catch reports NO_JTA_REGISTRY with the cause
    			// attached.
    			transactionRegistry = (TransactionSynchronizationRegistry)context.lookup("java:comp/TransactionSynchronizationRegistry");
    		} catch (Exception e) {
    			transactionRegistry = (TransactionSynchronizationRegistry)context.lookup("java:TransactionSynchronizationRegistry"); 
			} finally {
				// The naming context is closed whether the lookups succeed or fail.
				context.close();
			}
    	} catch (Exception e) {
    		throw ErrorMessages.NO_JTA_REGISTRY.create(e);
    	}
    }
	
	@Override
	protected void initMetamodel(String unitName, String config) {
		super.initMetamodel(unitName, config);
    	// These are built after the superclass step so that typeManager is ready; the criteria
    	// builder depends on the new metamodel.
    	m_metamodel = new MetamodelImpl(typeManager);
    	m_criteriaBuilder = new CriteriaBuilderImpl(m_metamodel);
	}
    
    // Manager Factory methods:
    
    public final EntityManager createEntityManager() {
    	try {
    		return (EntityManager)createManager(null, null);
    	} catch (UserException e) {
    		throw onObjectDBError(e);
    	}
    }
	
	public final EntityManager createEntityManager(Map props) {
    	try {
			// User name and password are read from the standard JDBC property keys. The whole map,
			// including those two keys, is then copied onto the new manager's properties.
			String username = props!=null? (String)props.get("javax.persistence.jdbc.user") : null;
	    	String password = props!=null? (String)props.get("javax.persistence.jdbc.password") : null;
	    	AbstractEntityManager em = createManager(username, password);
	    	if (props!=null) em.properties.putAll(props);
	    	return (EntityManager)em; 
    	} catch (UserException e) {
    		throw onObjectDBError(e);
    	}
   }
    
    @Override
    protected AbstractEntityManager newManager(Storage storage, TypeManager typeManager) {
    	// Supplies EMImpl as the concrete manager type that the base factory creates.
    	return new EMImpl(this, storage, typeManager);
    }
	
    public final Map<String,Object> getProperties() {
    	// Returns a shallow copy, so callers can change it without altering the factory's own map.
    	return new HashMap(properties);
    }
    
    public final PersistenceUnitUtil getPersistenceUnitUtil() {
    	checkOpen();
    	// The factory itself implements PersistenceUnitUtil, so no separate object is created.
    	return this;
    }
    
    public final Cache getCache() {
    	checkOpen();
    	try {
    		return createCache();
    	} catch (RuntimeException e) {
    		throw onObjectDBError(e);
    	}
    }
    
    public final Metamodel getMetamodel() {
    	checkOpen();
    	try {
    		// Builds the metamodel lazily, with no unit name or configuration, when it is still
    		// unset.
    		if (m_metamodel==null) initMetamodel(null, null);
    		return m_metamodel;
    	} catch (RuntimeException e) {
    		throw onObjectDBError(e);
    	}
    }

    public final CriteriaBuilder getCriteriaBuilder() {
    	checkOpen();
    	try {
    		if (m_criteriaBuilder==null) initMetamodel(null, null);
    		return m_criteriaBuilder;
    	} catch (RuntimeException e) {
    		throw onObjectDBError(e);
    	}
    }
    
    // PersistenceUtil methods:

	public final Object getIdentifier(Object obj) {
    	ErrorManager.assertNotNull(obj);
    	try {
    		if (obj==null) return null;
    		Tracker t = ObjectContext.getTracker(obj);
    		// Objects with no tracker have no identifier.
    		if (t==null) return null;
    		// A detached object keeps its id in its tracker, so no manager is needed to answer.
    		if (t instanceof DetachedTracker) return ((DetachedTracker)t).getObjectId();

			// Any other tracker is taken to be an entity entry belonging to a manager.
			EntityEntry ee = (EntityEntry)t;
			AbstractEntityManager em = ee.getManager();
    		if (em==null) return null;
    		// This locks the same monitor as the manager's synchronized methods, so the state
    		// check and key lookup cannot interleave with them.
    		synchronized (em) {
    			if (!ee.getState().isManaged()) return null;
    			Value key = ee.obtainPrimaryKey();
    			Object id = ee.getType().toObjectId(key, em);
				// Engine identity wrappers are unwrapped to the key value they hold, so callers
				// get the plain key rather than a wrapper.
				if (id instanceof OID) id = ((OID)id).getObjectId();
				else if (id instanceof SingleFieldIdentity) id = ((SingleFieldIdentity)id).getKeyAsObject();
				return id;
			}
    	} catch (RuntimeException e) {
    		throw onObjectDBError(e);
    	}
	}

	public final boolean isLoaded(Object obj) {
    	ErrorManager.assertNotNull(obj);
    	try {
    		// Only LOADED counts as true; NOT_LOADED and UNKNOWN both yield false.
    		return Provider.isLoaded0(obj)==LoadState.LOADED;
    	} catch (RuntimeException e) {
    		throw onObjectDBError(e);
    	}
	}

	public final boolean isLoaded(Object obj, String attributeName) {
    	ErrorManager.assertNotNull(obj);
    	ErrorManager.assertNotNull(attributeName);
    	try {
    		return Provider.isLoaded0(obj, attributeName)==LoadState.LOADED;
    	} catch (RuntimeException e) {
    		throw onObjectDBError(e);
    	}
	}
    
}
