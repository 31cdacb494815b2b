/*
 * Represents one navigation step of a criteria query and writes it as JPQL. Each path keeps its
 * parent, so get calls build a chain of new child paths, and writeJpql walks back up that chain by
 * letting the parent write its own text first. Attribute paths take their metamodel type lazily
 * through getValueType, which get(String) needs to resolve the next name. KEY and VALUE paths get
 * their type in the constructor.
 */
package com.fenvedex.jpa.criteria;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.Bindable;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

/**
 * A navigation to an attribute (parent.name), or KEY(parent) / VALUE(parent) of a map join. Roots
 * and joins are paths too (FromImpl).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PathImpl<X> extends Expressions.ExpressionImpl<X> implements Path<X> {

    final PathImpl<?> m_parent;

    final Attribute<?, ?> m_attribute;

    /**
     * KEY or VALUE for the paths of a map join; null otherwise.
     */
    private final String m_function;

    /**
     * The metamodel type of the values, for navigation; null while not yet taken from the
     * attribute.
     */
    Type<?> m_type;

    // m_type stays null here and is filled by the first getValueType call.
    PathImpl(final PathImpl<?> parent, final Attribute<?, ?> attribute, final Class javaType) {

        super(javaType);
        m_parent = parent;
        m_attribute = attribute;
        m_function = null;
    }

    PathImpl(final PathImpl<?> parent, final String function, final Type<?> type) {

        super(type.getJavaType());
        m_parent = parent;
        m_attribute = null;
        m_function = function;
        m_type = type;
    }

    /**
     * The type of the values: a singular attribute's type, or the element type of a collection.
     */
    Type<?> getValueType() {

        if (m_type == null) {

            // Computed once and cached. Any attribute that is not singular is cast to
            // PluralAttribute, so a map attribute yields its element type.
            m_type = (m_attribute instanceof SingularAttribute)
                ? ((SingularAttribute)m_attribute).getType() : ((PluralAttribute)m_attribute).getElementType();
        }

        return m_type;
    }

    Attribute<?, ?> attribute(final String name) {

        final Type<?> type = getValueType();

        // Only managed types have named attributes, so navigating from a String-valued path, for
        // example, throws here before any lookup.
        if (!(type instanceof ManagedType)) {

            throw new IllegalArgumentException("Cannot navigate to '" + name + "' from a value of " + m_javaType.getName());
        }

        return ((ManagedType<?>)type).getAttribute(name);
    }

    public Bindable<X> getModel() {

        // Function paths have no attribute and so return null.
        return (m_attribute instanceof Bindable) ? (Bindable<X>)m_attribute : null;
    }

    public Path<?> getParentPath() {

        return m_parent;
    }

    public <Y> Path<Y> get(final SingularAttribute<? super X, Y> attribute) {

        return new PathImpl<Y>(this, attribute, attribute.getJavaType());
    }

    public <E, C extends java.util.Collection<E>> Expression<C> get(final PluralAttribute<X, C, E> collection) {

        return new PathImpl<C>(this, collection, collection.getJavaType());
    }

    public <K, V, M extends java.util.Map<K, V>> Expression<M> get(final MapAttribute<X, K, V> map) {

        return new PathImpl<M>(this, map, map.getJavaType());
    }

    public Expression<Class<? extends X>> type() {

        return new Expressions.FunctionImpl(Class.class, "TYPE(", this, ")");
    }

    public <Y> Path<Y> get(final String attributeName) {

        final Attribute<?, ?> attribute = attribute(attributeName);

        // The name is resolved against the metamodel now. With ManagedTypeImpl, an unknown name
        // throws IllegalArgumentException here rather than when the query is written.
        return new PathImpl<Y>(this, attribute, attribute.getJavaType());
    }

    public void writeJpql(final JpqlWriter writer) {

        if (m_function != null) {

            // Example: if the parent writes e2, this gives VALUE(e2).
            writer.appendAll(m_function + "(", m_parent, ")");

        } else {

            // Example: if the parent writes e1.address, this appends .city to give
            // e1.address.city.
            writer.appendAll(m_parent, "." + m_attribute.getName());
        }
    }
}
