/*
 * Represents a join from a parent variable along one attribute, and the same class also serves as
 * a fetch join. create picks a Map, Set, List or Collection subclass from the attribute's kind and
 * otherwise builds a plain join. writeJoin writes the JOIN clause and then this join's own nested
 * joins. writeJpql writes a plain join as its alias and a fetch as its parent.attribute path. The
 * subclasses add typed model access and the JPQL INDEX, KEY, VALUE and ENTRY forms.
 */
package com.fenvedex.jpa.criteria;

import java.util.Map;

import javax.persistence.criteria.CollectionJoin;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Fetch;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.SetJoin;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SetAttribute;

/**
 * A join or a fetch join of an attribute: " [LEFT |RIGHT ]JOIN [FETCH ]parent.attribute [alias]".
 * A fetch has no alias, so it is written as its path.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class JoinImpl<Z, X> extends FromImpl<Z, X> implements Join<Z, X>, Fetch<Z, X> {

    private final JoinType m_joinType;

    private final boolean m_fetch;

    JoinImpl(final FromImpl<?, Z> parent, final Attribute<? super Z, ?> attribute, final JoinType joinType, final boolean fetch) {

        // A plural attribute contributes its element type and any other attribute its own Java
        // type. Example: a List<Line> attribute gives Line. The metamodel type is passed as null.
        super(parent, attribute, (attribute instanceof PluralAttribute)
            ? ((PluralAttribute)attribute).getBindableJavaType() : attribute.getJavaType(), null);
        m_joinType = joinType;
        m_fetch = fetch;
    }

    static JoinImpl create(final FromImpl parent, final Attribute attribute, final JoinType joinType, final boolean fetch) {

        // Set, List and Collection attributes get their own classes as well; any other attribute
        // falls through to a plain JoinImpl.
        if (attribute instanceof MapAttribute) {

            return new MapJoinImpl(parent, attribute, joinType, fetch);

        } else if (attribute instanceof SetAttribute) {

            return new SetJoinImpl(parent, attribute, joinType, fetch);

        } else if (attribute instanceof ListAttribute) {

            return new ListJoinImpl(parent, attribute, joinType, fetch);

        } else if (attribute instanceof CollectionAttribute) {

            return new CollectionJoinImpl(parent, attribute, joinType, fetch);
        }

        return new JoinImpl(parent, attribute, joinType, fetch);
    }

    /**
     * A join of a subquery that stands for this join of the enclosing query.
     */
    JoinImpl correlate() {

        // The copy keeps the same parent, attribute and join type but is never a fetch. create
        // only builds the join, so the parent's join set stays unchanged.
        final JoinImpl join = create((FromImpl)m_parent, m_attribute, m_joinType, false);

        join.m_correlationParent = this;

        return join;
    }

    public Attribute<? super Z, ?> getAttribute() {

        return (Attribute<? super Z, ?>)m_attribute;
    }

    public From<?, Z> getParent() {

        return (From<?, Z>)m_parent;
    }

    public JoinType getJoinType() {

        return m_joinType;
    }

    public void writeJpql(final JpqlWriter writer) {

        if (m_fetch) {

            // A fetch has no alias, so wherever it is used it is written as its parent followed by
            // ".attribute".
            writer.appendAll(m_parent, "." + m_attribute.getName());

        } else {

            super.writeJpql(writer);
        }
    }

    void writeJoin(final JpqlWriter writer) {

        // Example: INNER writes " JOIN ", while LEFT writes " LEFT JOIN " using the enum name.
        writer.append(m_joinType == JoinType.INNER ? " JOIN " : " " + m_joinType + " JOIN ");
        // The parent is written through its own writeJpql, usually as its alias. Example: a LEFT
        // fetch of lines from o writes " LEFT JOIN FETCH o.lines".
        writer.append(m_fetch ? "FETCH " : "").appendAll(m_parent, "." + m_attribute.getName());

        if (!m_fetch) {

            // Appending this join calls its writeJpql, which for a plain join writes the alias.
            writer.append(" ").append(this);
        }

        // Nested joins are written right after this clause, because they refer to this join's
        // alias.
        writeJoins(writer);
    }

    static class CollectionJoinImpl<Z, E> extends JoinImpl<Z, E> implements CollectionJoin<Z, E> {

        CollectionJoinImpl(final FromImpl<?, Z> parent, final Attribute<? super Z, ?> attribute, final JoinType joinType, final boolean fetch) {

            super(parent, attribute, joinType, fetch);
        }

        public CollectionAttribute<? super Z, E> getModel() {

            return (CollectionAttribute<? super Z, E>)m_attribute;
        }
    }

    static class SetJoinImpl<Z, E> extends JoinImpl<Z, E> implements SetJoin<Z, E> {

        SetJoinImpl(final FromImpl<?, Z> parent, final Attribute<? super Z, ?> attribute, final JoinType joinType, final boolean fetch) {

            super(parent, attribute, joinType, fetch);
        }

        public SetAttribute<? super Z, E> getModel() {

            return (SetAttribute<? super Z, E>)m_attribute;
        }
    }

    static class ListJoinImpl<Z, E> extends JoinImpl<Z, E> implements ListJoin<Z, E> {

        ListJoinImpl(final FromImpl<?, Z> parent, final Attribute<? super Z, ?> attribute, final JoinType joinType, final boolean fetch) {

            super(parent, attribute, joinType, fetch);
        }

        public ListAttribute<? super Z, E> getModel() {

            return (ListAttribute<? super Z, E>)m_attribute;
        }

        public Expression<Integer> index() {

            // Example: for a list join with alias l this writes "INDEX(l)", typed Integer.
            return new Expressions.FunctionImpl(Integer.class, "INDEX(", this, ")");
        }
    }

    static class MapJoinImpl<Z, K, V> extends JoinImpl<Z, V> implements MapJoin<Z, K, V> {

        MapJoinImpl(final FromImpl<?, Z> parent, final Attribute<? super Z, ?> attribute, final JoinType joinType, final boolean fetch) {

            super(parent, attribute, joinType, fetch);
        }

        public MapAttribute<? super Z, K, V> getModel() {

            return (MapAttribute<? super Z, K, V>)m_attribute;
        }

        public Path<K> key() {

            // The KEY and VALUE paths take this join as their parent and are typed by the map's
            // key type and element type.
            return new PathImpl<K>(this, "KEY", getModel().getKeyType());
        }

        public Path<V> value() {

            return new PathImpl<V>(this, "VALUE", getModel().getElementType());
        }

        public Expression<Map.Entry<K, V>> entry() {

            // Writes "ENTRY(" followed by this join's alias and ")", typed Map.Entry.
            return new Expressions.FunctionImpl(Map.Entry.class, "ENTRY(", this, ")");
        }
    }
}
