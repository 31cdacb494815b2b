package com.fenvedex.jpa.type;

import javax.persistence.metamodel.BasicType;

/**
 * A class that is neither an entity, an embeddable nor a mapped superclass.
 */
public final class BasicTypeImpl<X> extends TypeImpl<X> implements BasicType<X> {

    public BasicTypeImpl(final Class<X> javaType) {

        super(javaType);
    }

    public PersistenceType getPersistenceType() {

        return PersistenceType.BASIC;
    }
}
