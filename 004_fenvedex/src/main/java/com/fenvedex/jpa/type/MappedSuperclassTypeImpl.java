package com.fenvedex.jpa.type;

import com.fenvedex.engine.EntityType2;

import javax.persistence.metamodel.MappedSuperclassType;

public final class MappedSuperclassTypeImpl<X> extends IdentifiableTypeImpl<X> implements MappedSuperclassType<X> {

    public MappedSuperclassTypeImpl(final EntityType2 type, final ManagedTypeImpl superType) {

        super(type, superType);
    }

    public PersistenceType getPersistenceType() {

        return PersistenceType.MAPPED_SUPERCLASS;
    }
}
