/*
 * Acts as the JPA persistence provider and as its load-state utility. In standalone use it finds
 * the named unit through a class loader, lets caller properties override the unit's own, declines
 * units that name a different provider, and builds an EMF. In container use it tries to register
 * the class transformer and then builds the EMF the same way. The load-state checks inspect
 * tracked wrappers and entity entries from ObjectContext, and runtime failures are converted
 * through ClassPath.
 */
package com.fenvedex.jpa;

import com.fenvedex.JEnhancerAgent;
import com.fenvedex.engine.ClassPath;
import com.fenvedex.engine.EntityEntry;
import com.fenvedex.engine.EntityState;
import com.fenvedex.engine.MemberMeta;
import com.fenvedex.engine.ErrorMessages;
import com.fenvedex.engine.ObjectContext;
import com.fenvedex.engine.PersistenceUnits;
import com.fenvedex.engine.UserException;
import com.fenvedex.engine.PersistenceExceptions;
import com.fenvedex.engine.UserType;
import com.fenvedex.spi.TrackableSysType;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.spi.LoadState;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.ProviderUtil;

public class Provider implements PersistenceProvider, ProviderUtil {
	
	public final EMF createEntityManagerFactory(String dbName, Map properties) {
		
		try {
			
			// The thread context loader is preferred, and this class's own loader is used only
			// when none is set.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			
			if (loader == null) {
				
				loader = getClass().getClassLoader();
			} 
			
			final PersistenceUnitInfo cfg = PersistenceUnits.INSTANCE.findUnitInfo(loader, dbName);
			
			if (cfg == null) {
				
				// Returning null instead of throwing follows the JPA convention that lets
				// bootstrap code try other providers for this unit.
				return null;
			}
			
			properties = mergeProperties(cfg, properties);
			
			// Make sure that the provider can handle the persistence unit
			final Object value = properties.get("javax.persistence.provider");
			// A string value of the provider property overrides the class name declared by the
			// unit; a value of any other type is ignored.
			final String provider = (value instanceof String) ? (String)value :  cfg.getPersistenceProviderClassName();
	
			// The unit is accepted when no provider is named, when the name equals the short
			// provider name ignoring case, or when it equals this class's name.
			if ((provider != null) && (!"objectdb".equalsIgnoreCase(provider)) && (!getClass().getName().equals(provider))) {

				return null;
			}
			
			return newEMF(cfg, properties);

		} catch (UserException ue) {
			
			throw PersistenceExceptions.create(true, ue);
		}
	}
	
	public final EMF createContainerEntityManagerFactory(PersistenceUnitInfo cfg, Map properties) {
		
		try {
			
			try {
				
				// Any Throwable from registration is swallowed, so the factory is still created
				// without the transformer.
				cfg.addTransformer(JEnhancerAgent.THIS);
				
			} catch (Throwable t) {
				
				// ignored: the factory is created without the transformer
			}
			
			properties = mergeProperties(cfg, properties);
			
			return newEMF(cfg, properties);
			
		} catch (UserException ue) {
			
			throw PersistenceExceptions.create(true, ue);
		}
	}

	private EMF newEMF(final PersistenceUnitInfo cfg, final Map properties) {
		
		final EMF emf = new EMF();
		
		emf.init(cfg, properties);
		
		return emf;
	}
	
	private static Map mergeProperties(final PersistenceUnitInfo cfg, final Map properties) {
		
		// Without caller properties the unit's own map is returned unchanged; otherwise a copy is
		// made, so caller entries override unit entries without altering the unit's map.
		if (properties == null) {
			
			return cfg.getProperties();
		}
		
		final Map map = new HashMap(cfg.getProperties());
		
		map.putAll(properties);
		
		return map;
	}

	public final ProviderUtil getProviderUtil() {
		
		return this;
	}
	
	public final LoadState isLoaded(Object entity) {
		
		try {
		
			return isLoaded0(entity);
			
		} catch (RuntimeException re) {
			
			throw ClassPath.translate(re);
		}
	}

	public static LoadState isLoaded0(Object entity) {

		
		if (entity instanceof TrackableSysType) {
			
			// For a tracked wrapper, null content reads as loaded and any content as unknown.
			return (((TrackableSysType)entity).__odbGetContent() == null) ? LoadState.LOADED : LoadState.UNKNOWN;
		}
			
		EntityState state = ObjectContext.stateOf(entity);

		if (state.isNotLoaded()) {
			
			return LoadState.NOT_LOADED;
			
		} else if (state.isLoaded()) {
			
			return LoadState.LOADED;
			
		} else {
		
			return LoadState.UNKNOWN;
		}
	}
	
	public final LoadState isLoadedWithoutReference(Object entity, String attr) {

		// No check is made here; the answer is always UNKNOWN.
		return LoadState.UNKNOWN;
	}

	public final LoadState isLoadedWithReference(Object entity, String attr) {

		try {
			
			return isLoaded0(entity, attr);
			
		} catch (RuntimeException re) {
			
			throw ClassPath.translate(re);
		}
	}

	public static LoadState isLoaded0(Object entity, String attr) {

		final EntityEntry entry = ObjectContext.findEntry(entity);
		
		if (entry == null) {

			// An object with no entity entry cannot be judged, so the answer is UNKNOWN rather
			// than NOT_LOADED.
			return LoadState.UNKNOWN;
		}
		
		if (isLoadedMember(entry, attr)) {
			
			return LoadState.LOADED;
		}
		
		return LoadState.NOT_LOADED;
	}

	private static boolean isLoadedMember(final EntityEntry entry, final String fieldOrPropertyName) {

		try {
			
			if (entry.getState().isNotLoaded()) {
				
				return false;
			}
			
			final UserType type = entry.getType();
			
			final MemberMeta member = type.getMembers().findMember(fieldOrPropertyName);
			
			if (member == null) {
				
				// An unknown attribute name raises an error rather than reading as not loaded.
				throw ErrorMessages.MEMBER_NOT_FOUND.newException("Field or property " + fieldOrPropertyName, type.getName());
			}
			
			final Object value = member.getValue(entry.getEntity());
			
			if (value instanceof TrackableSysType) {
				
				return ((TrackableSysType)value).__odbGetContent() == null;
			}
			
			// A value that has no entity entry, such as a basic value, counts as loaded; a
			// referenced entity counts as loaded unless its own state is not-loaded.
			final Object refEntry = ObjectContext.findEntry(value);
			
			if (!(refEntry instanceof EntityEntry)) {
				
				return true;
			}
			
			return !((EntityEntry)refEntry).getState().isNotLoaded();
			
		} catch (RuntimeException re) {
			
			throw ClassPath.translate(re);
		}
	}
}
