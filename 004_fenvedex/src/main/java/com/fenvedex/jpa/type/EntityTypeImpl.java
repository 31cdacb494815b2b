/*
 * An entity type in the metamodel, whose JPQL name comes from the engine type's entity name. As a
 * bindable it stands for itself, with its own class as the bindable Java type.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.engine.UserType;

import javax.persistence.metamodel.EntityType;

public final class EntityTypeImpl<X> extends IdentifiableTypeImpl<X> implements EntityType<X> {

    /**
     * The JPQL entity name: @Entity(name) or the simple class name.
     */
    private final String m_name;

    public EntityTypeImpl(final UserType type, final ManagedTypeImpl superType) {

        super(type, superType);
        m_name = type.getEntityName();
    }

    public String getName() {

        return m_name;
    }

    public PersistenceType getPersistenceType() {

        return PersistenceType.ENTITY;
    }

    public BindableType getBindableType() {

        return BindableType.ENTITY_TYPE;
    }

    public Class<X> getBindableJavaType() {

        return getJavaType();
    }
}
