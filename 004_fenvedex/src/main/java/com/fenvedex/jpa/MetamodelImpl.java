/*
 * Builds and caches the JPA metamodel view of the engine's types. Each engine type is converted
 * once into a TypeImpl and stored in m_sysTypeToType under its Java class. A managed type has its
 * attributes initialized after its supertype's metamodel type has been obtained, recursing up the
 * hierarchy. The three set getters rebuild their cached lists only when the type manager's error
 * count differs from the last one seen, and return a new set each time. The class lookups share
 * obtainType and translate runtime failures through the type manager's error handler.
 */
package com.fenvedex.jpa;

import com.fenvedex.jpa.type.BasicTypeImpl;
import com.fenvedex.jpa.type.EmbeddableTypeImpl;
import com.fenvedex.jpa.type.EntityTypeImpl;
import com.fenvedex.jpa.type.ManagedTypeImpl;
import com.fenvedex.jpa.type.MappedSuperclassTypeImpl;
import com.fenvedex.jpa.type.TypeImpl;
import com.fenvedex.engine.ErrorManager;
import com.fenvedex.engine.HashMapping;
import com.fenvedex.engine.ErrorMessages;
import com.fenvedex.engine.TypeManager;
import com.fenvedex.engine.UserType;
import com.fenvedex.spi.OType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.metamodel.EmbeddableType;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.Type;

public final class MetamodelImpl implements Metamodel {
    
    private final TypeManager m_typeManager;
    
    private final ErrorManager m_errorManager;

    /**
     * Maps each Java class to its built type; entries are only added here, so a class keeps one
     * metamodel instance for the life of this object.
     */
    private final HashMapping m_sysTypeToType = new HashMapping(11, 0.5f);

    /**
     * Starts at -1, so the first prepareTypeLists call rebuilds the lists unless the manager
     * reports a count of -1.
     */
    private int m_typeUpdateCount = -1;

    private List<ManagedType<?>> m_managedTypeList;

    private List<EntityType<?>> m_entityTypeList;

    private List<EmbeddableType<?>> m_embeddableTypeList;

    public MetamodelImpl(final TypeManager typeManager) {

        m_typeManager = typeManager;
        m_errorManager = m_typeManager.getErrorHandler();
    }
    
    public TypeManager getTypeManager() {
        
        return m_typeManager;
    }
    
    public Set<ManagedType<?>> getManagedTypes() {

        prepareTypeLists();
        
        // Copying into a new LinkedHashSet keeps the cached list out of callers' reach and
        // preserves the order in which the types were listed.
        return new LinkedHashSet(m_managedTypeList);
    }

    public Set<EntityType<?>> getEntities() {
        
        prepareTypeLists();
        
        return new LinkedHashSet(m_entityTypeList);
    }

    public Set<EmbeddableType<?>> getEmbeddables() {
        
        prepareTypeLists();
        
        return new LinkedHashSet(m_embeddableTypeList);
    }

    public <X> ManagedType<X> managedType(Class<X> cls) {
        
        ErrorManager.assertNotNull(cls);

        try {
            
            // obtainType returns null for object types, and null is not a ManagedType, so such a
            // class ends in the invalid-type exception, which the catch below then translates.
            final Type<X> managed = obtainType(cls);

            if (managed instanceof ManagedType) {
                
                return (ManagedType<X>)managed;
            }

            throw ErrorMessages.INVALID_METAMODEL_TYPE.newException(cls.getName(), "a managed type");

        } catch (RuntimeException ex) {
            
            throw m_errorManager.translate(ex);
        }
    }

    public <X> EntityType<X> entity(Class<X> cls) {
        
        ErrorManager.assertNotNull(cls);

        try {
            
            final Type<X> entity = obtainType(cls);

            if (entity instanceof EntityType) {
                
                return (EntityType<X>)entity;
            }

            throw ErrorMessages.INVALID_METAMODEL_TYPE.newException(cls.getName(), "an entity type");

        } catch (RuntimeException ex) {
            
            throw m_errorManager.translate(ex);
        }
    }

    public <X> EmbeddableType<X> embeddable(Class<X> cls) {
        
        ErrorManager.assertNotNull(cls);

        try {
            
            final Type<X> embeddable = obtainType(cls);

            if (embeddable instanceof EmbeddableType) {
                
                return (EmbeddableType<X>)embeddable;
            }

            throw ErrorMessages.INVALID_METAMODEL_TYPE.newException(cls.getName(), "an embeddable type");

        } catch (RuntimeException ex) {
            
            throw m_errorManager.translate(ex);
        }
    }

    private void prepareTypeLists() {
        
        // The error count serves as a change marker: while it stays the same, the lists from the
        // previous build are reused.
        final int currentErrorCount = m_typeManager.getErrorCount();
        
        if (currentErrorCount == m_typeUpdateCount) {
            
            return;
        }
        
        m_typeUpdateCount = currentErrorCount;
        
        // The lists are filled in locals and assigned to the fields only at the end, so an
        // exception part way through leaves the earlier lists in place.
        final List<ManagedType<?>> managedTypeList = new ArrayList(12);
        final List<EntityType<?>> entityTypeList = new ArrayList(8);
        final List<EmbeddableType<?>> embeddableTypeList = new ArrayList(4);

        m_typeManager.initialize(null);

        for (UserType entityType : m_typeManager.getEntityTypes(7)) {
            
            final Type type = obtainType(entityType);
            
            if (type instanceof ManagedType) {
                
                final ManagedType managedType = (ManagedType)type;
                
                managedTypeList.add(managedType);

                // Mapped superclasses are added to the managed list but to neither of the other
                // two, since only ENTITY and EMBEDDABLE have cases.
                switch (managedType.getPersistenceType()) {
                    
                    case ENTITY: {
                        
                        entityTypeList.add((EntityType)managedType);

                        break;
                    }
                        
                    case EMBEDDABLE: {
                        
                        embeddableTypeList.add((EmbeddableType)managedType);
                    }
                }
            }
        }

        m_managedTypeList = managedTypeList;
        m_entityTypeList = entityTypeList;
        m_embeddableTypeList = embeddableTypeList;
    }
    
    public Type obtainType(final Class type) {
        
        // A cache hit skips the type manager; on a miss the class is resolved to an engine type
        // and built through the other overload.
        Type mtype = (Type)m_sysTypeToType.get(type);

        if (mtype == null) {
            
            mtype = obtainType(m_typeManager.getTypeOf(type));
        }

        return mtype;
    }
    
    public Type obtainType(final OType jType) {
        
        // Object types have no metamodel type, so null is returned and nothing is cached.
        if (jType.isObject()) {
        
            return null;
        }
        
        final Class type = jType.getSysType();

        TypeImpl mtype = (TypeImpl)m_sysTypeToType.get(type);

        if (mtype == null) {
            
            mtype = buildType(jType);

            // The new type is cached before initAttributes runs, so any obtainType call for the
            // same class during initialization finds it instead of building a second instance.
            m_sysTypeToType.put(type, mtype);

            if (mtype instanceof ManagedTypeImpl) {
                
                final ManagedTypeImpl impl = (ManagedTypeImpl)mtype;
                final UserType entityType = (UserType)jType;
                // The supertype's metamodel type is obtained, and built first if it is not cached,
                // so it can be handed to initAttributes alongside this type.
                final ManagedTypeImpl superImpl = (ManagedTypeImpl)obtainType(entityType.getSuperType());

                impl.initAttributes(entityType, superImpl, this);
            }
        }

        return mtype;
    }

    /**
     * Embeddable is tested before entity. An entity marked as a mapped superclass becomes
     * MappedSuperclassTypeImpl. Everything else, including an UserType that is neither, becomes
     * a BasicTypeImpl.
     */
    private TypeImpl buildType(final OType jType) {

        if (jType instanceof UserType) {
            
            final UserType entityType = (UserType)jType;
            
            if (jType.isEmbeddable()) {
                
                return new EmbeddableTypeImpl(entityType);

            } else if (jType.isEntity()) {
                
                // Resolving the supertype here can recurse up the hierarchy, building each
                // ancestor before this type is constructed.
                final ManagedTypeImpl superType = (ManagedTypeImpl)obtainType(entityType.getSuperType());
                
                if (entityType.getMetaData().isMappedSuperclass()) {
        
                    return new MappedSuperclassTypeImpl(entityType, superType);
        
                } else {
        
                    return new EntityTypeImpl(entityType, superType);
                }
            }
        }
        
        // Non-managed class (not MappedSuperclass, Embedded or Entity)
        
        return new BasicTypeImpl(jType.getSysType());
    }
}
