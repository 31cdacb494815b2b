/*
 * Metamodel type for a mapped superclass, passing the engine's user type and its super type to the
 * identifiable-type base and always reporting MAPPED_SUPERCLASS as its persistence type.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.engine.UserType;

import javax.persistence.metamodel.MappedSuperclassType;

public final class MappedSuperclassTypeImpl<X> extends IdentifiableTypeImpl<X> implements MappedSuperclassType<X> {

    public MappedSuperclassTypeImpl(final UserType type, final ManagedTypeImpl superType) {

        super(type, superType);
    }

    public PersistenceType getPersistenceType() {

        return PersistenceType.MAPPED_SUPERCLASS;
    }
}
