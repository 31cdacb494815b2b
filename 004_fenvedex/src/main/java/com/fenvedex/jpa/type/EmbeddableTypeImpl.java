package com.fenvedex.jpa.type;

import com.fenvedex.engine.EntityType2;

import javax.persistence.metamodel.EmbeddableType;

public final class EmbeddableTypeImpl<X> extends ManagedTypeImpl<X> implements EmbeddableType<X> {

    public EmbeddableTypeImpl(final EntityType2 type) {

        super(type, null);
    }

    public PersistenceType getPersistenceType() {

        return PersistenceType.EMBEDDABLE;
    }
}
