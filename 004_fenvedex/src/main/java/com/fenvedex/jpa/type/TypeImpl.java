package com.fenvedex.jpa.type;

import javax.persistence.metamodel.Type;

/**
 * Base of the metamodel types: a Java class with its persistence type.
 */
public abstract class TypeImpl<X> implements Type<X> {

    private final Class<X> m_javaType;

    TypeImpl(final Class<X> javaType) {

        m_javaType = javaType;
    }

    public Class<X> getJavaType() {

        return m_javaType;
    }

    @Override
    public String toString() {

        return m_javaType.getName();
    }
}
