package com.fenvedex.jpa.criteria;

import javax.persistence.criteria.Root;
import javax.persistence.metamodel.EntityType;

/**
 * A root of a query: written as "Entity alias" in the FROM clause.
 */
public class RootImpl<X> extends FromImpl<X, X> implements Root<X> {

    private final EntityType<X> m_entityType;

    RootImpl(final EntityType<X> entityType) {

        super(null, null, entityType.getJavaType(), entityType);
        m_entityType = entityType;
    }

    public EntityType<X> getModel() {

        return m_entityType;
    }

    /**
     * A root of a subquery that stands for a root of the enclosing query.
     */
    RootImpl<X> correlate() {

        final RootImpl<X> root = new RootImpl<X>(m_entityType);

        root.m_correlationParent = this;

        return root;
    }
}
