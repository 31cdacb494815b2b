/*
 * An embeddable managed type. It starts with no supertype, so only a later initAttributes call can
 * give it one.
 */
package com.fenvedex.jpa.type;

import com.fenvedex.engine.UserType;

import javax.persistence.metamodel.EmbeddableType;

public final class EmbeddableTypeImpl<X> extends ManagedTypeImpl<X> implements EmbeddableType<X> {

    public EmbeddableTypeImpl(final UserType type) {

        super(type, null);
    }

    public PersistenceType getPersistenceType() {

        return PersistenceType.EMBEDDABLE;
    }
}
