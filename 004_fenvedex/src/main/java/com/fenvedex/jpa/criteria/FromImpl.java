/*
 * Models a query variable, either a root or a join, that records the joins and fetch joins created
 * from it in the order they were made. Each join method ends in addJoin: the string forms first
 * check the attribute kind, then JoinImpl.create picks the join subclass, and the result is filed
 * under either joins or fetches. Writing happens in two steps. reserveAliases first reserves
 * explicit aliases through the tree of plain joins. Then writeJpql writes the variable as its
 * writer-assigned alias, and writeJoins writes JOIN clauses recursively, plain joins before
 * fetches. m_correlationParent links a subquery variable to the variable of the enclosing query
 * that it stands for.
 */
package com.fenvedex.jpa.criteria;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.criteria.CollectionJoin;
import javax.persistence.criteria.Fetch;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.SetJoin;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

/**
 * A query variable (a root or a join), written as its alias. Its joins and fetches are written
 * in the FROM clause after it.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class FromImpl<Z, X> extends PathImpl<X> implements From<Z, X> {

    // Insertion-ordered sets keep the creation order, which is also the order the JOIN clauses are
    // written in.
    final Set<Join<X, ?>> m_joins = new LinkedHashSet<Join<X, ?>>();

    final Set<Fetch<X, ?>> m_fetches = new LinkedHashSet<Fetch<X, ?>>();

    /**
     * The variable of the enclosing query that this subquery variable stands for, or null.
     */
    FromImpl<Z, X> m_correlationParent;

    FromImpl(final PathImpl<?> parent, final Attribute<?, ?> attribute, final Class javaType, final Type<?> type) {

        super(parent, attribute, javaType);

        // The metamodel type is kept as given by the caller; JoinImpl passes null here.
        m_type = type;
    }

    public Set<Join<X, ?>> getJoins() {

        // A copy is returned, so callers cannot add joins to or remove joins from this variable
        // through it.
        return new LinkedHashSet<Join<X, ?>>(m_joins);
    }

    public Set<Fetch<X, ?>> getFetches() {

        return new LinkedHashSet<Fetch<X, ?>>(m_fetches);
    }

    public boolean isCorrelated() {

        return m_correlationParent != null;
    }

    public From<Z, X> getCorrelationParent() {

        if (m_correlationParent == null) {

            // Asking a variable that is not correlated for its parent is an error, not a null
            // result; call isCorrelated first.
            throw new IllegalStateException("Not a correlated variable");
        }

        return m_correlationParent;
    }

    /**
     * A join of the kind the attribute's collection type needs, kept with the joins or fetches.
     */
    JoinImpl addJoin(final Attribute attribute, final JoinType joinType, final boolean fetch) {

        // create picks the Map, Set, List, Collection or plain join class from the attribute's
        // kind.
        final JoinImpl join = JoinImpl.create(this, attribute, joinType, fetch);

        if (fetch) {

            // Fetches are kept apart from plain joins, so getJoins leaves them out and writeJoins
            // writes them after all the plain joins.
            m_fetches.add(join);

        } else {

            m_joins.add(join);
        }

        return join;
    }

    private JoinImpl addJoin(final String name, final JoinType joinType, final Class kind) {

        final Attribute attribute = attribute(name);

        // Example: joinSet("lines") on a list attribute fails here with "'lines' is not a
        // SetAttribute". The plain join(String) overloads pass Attribute.class, which accepts any
        // attribute.
        if (!kind.isInstance(attribute)) {

            throw new IllegalArgumentException("'" + name + "' is not a " + kind.getSimpleName());
        }

        return addJoin(attribute, joinType, false);
    }

    // ------ Joins ------

    public <Y> Join<X, Y> join(final SingularAttribute<? super X, Y> attribute) {

        // The overloads without a join type use INNER.
        return addJoin(attribute, JoinType.INNER, false);
    }

    public <Y> Join<X, Y> join(final SingularAttribute<? super X, Y> attribute, final JoinType joinType) {

        return addJoin(attribute, joinType, false);
    }

    public <Y> CollectionJoin<X, Y> join(final CollectionAttribute<? super X, Y> collection) {

        // The cast holds because create builds a CollectionJoinImpl for a collection attribute;
        // the casts in the Set, List and Map overloads hold in the same way.
        return (CollectionJoin)addJoin(collection, JoinType.INNER, false);
    }

    public <Y> SetJoin<X, Y> join(final SetAttribute<? super X, Y> set) {

        return (SetJoin)addJoin(set, JoinType.INNER, false);
    }

    public <Y> ListJoin<X, Y> join(final ListAttribute<? super X, Y> list) {

        return (ListJoin)addJoin(list, JoinType.INNER, false);
    }

    public <K, V> MapJoin<X, K, V> join(final MapAttribute<? super X, K, V> map) {

        return (MapJoin)addJoin(map, JoinType.INNER, false);
    }

    public <Y> CollectionJoin<X, Y> join(final CollectionAttribute<? super X, Y> collection, final JoinType joinType) {

        return (CollectionJoin)addJoin(collection, joinType, false);
    }

    public <Y> SetJoin<X, Y> join(final SetAttribute<? super X, Y> set, final JoinType joinType) {

        return (SetJoin)addJoin(set, joinType, false);
    }

    public <Y> ListJoin<X, Y> join(final ListAttribute<? super X, Y> list, final JoinType joinType) {

        return (ListJoin)addJoin(list, joinType, false);
    }

    public <K, V> MapJoin<X, K, V> join(final MapAttribute<? super X, K, V> map, final JoinType joinType) {

        return (MapJoin)addJoin(map, joinType, false);
    }

    public <X, Y> Join<X, Y> join(final String attributeName) {

        // The string forms of join go through the kind check in the private addJoin.
        return addJoin(attributeName, JoinType.INNER, Attribute.class);
    }

    public <X, Y> CollectionJoin<X, Y> joinCollection(final String attributeName) {

        return (CollectionJoin)addJoin(attributeName, JoinType.INNER, CollectionAttribute.class);
    }

    public <X, Y> SetJoin<X, Y> joinSet(final String attributeName) {

        return (SetJoin)addJoin(attributeName, JoinType.INNER, SetAttribute.class);
    }

    public <X, Y> ListJoin<X, Y> joinList(final String attributeName) {

        return (ListJoin)addJoin(attributeName, JoinType.INNER, ListAttribute.class);
    }

    public <X, K, V> MapJoin<X, K, V> joinMap(final String attributeName) {

        return (MapJoin)addJoin(attributeName, JoinType.INNER, MapAttribute.class);
    }

    public <X, Y> Join<X, Y> join(final String attributeName, final JoinType joinType) {

        return addJoin(attributeName, joinType, Attribute.class);
    }

    public <X, Y> CollectionJoin<X, Y> joinCollection(final String attributeName, final JoinType joinType) {

        return (CollectionJoin)addJoin(attributeName, joinType, CollectionAttribute.class);
    }

    public <X, Y> SetJoin<X, Y> joinSet(final String attributeName, final JoinType joinType) {

        return (SetJoin)addJoin(attributeName, joinType, SetAttribute.class);
    }

    public <X, Y> ListJoin<X, Y> joinList(final String attributeName, final JoinType joinType) {

        return (ListJoin)addJoin(attributeName, joinType, ListAttribute.class);
    }

    public <X, K, V> MapJoin<X, K, V> joinMap(final String attributeName, final JoinType joinType) {

        return (MapJoin)addJoin(attributeName, joinType, MapAttribute.class);
    }

    // ------ Fetches ------

    public <Y> Fetch<X, Y> fetch(final SingularAttribute<? super X, Y> attribute) {

        // Fetches use the same addJoin as joins with the fetch flag set, so each fetch is also a
        // JoinImpl.
        return addJoin(attribute, JoinType.INNER, true);
    }

    public <Y> Fetch<X, Y> fetch(final SingularAttribute<? super X, Y> attribute, final JoinType joinType) {

        return addJoin(attribute, joinType, true);
    }

    public <Y> Fetch<X, Y> fetch(final PluralAttribute<? super X, ?, Y> attribute) {

        return addJoin(attribute, JoinType.INNER, true);
    }

    public <Y> Fetch<X, Y> fetch(final PluralAttribute<? super X, ?, Y> attribute, final JoinType joinType) {

        return addJoin(attribute, joinType, true);
    }

    public <X, Y> Fetch<X, Y> fetch(final String attributeName) {

        // The string forms of fetch call addJoin directly, with no attribute kind check.
        return addJoin(attribute(attributeName), JoinType.INNER, true);
    }

    public <X, Y> Fetch<X, Y> fetch(final String attributeName, final JoinType joinType) {

        return addJoin(attribute(attributeName), joinType, true);
    }

    // ------ JPQL ------

    public void writeJpql(final JpqlWriter writer) {

        // The variable is written as the alias the writer gives it, not as a path.
        writer.append(writer.getAlias(this));
    }

    void reserveAliases(final JpqlWriter writer) {

        // Only an explicit alias is reserved here; a variable without one gets its alias from the
        // writer later.
        if (getAlias() != null) {

            writer.reserveAlias(getAlias());
        }

        // The walk goes depth-first through the plain joins only, because a fetch is written as a
        // path and has no alias.
        for (Join<X, ?> join : m_joins) {

            ((FromImpl<?, ?>)join).reserveAliases(writer);
        }
    }

    /**
     * The joins and fetches of this variable, as JOIN clauses.
     */
    void writeJoins(final JpqlWriter writer) {

        // Each join also writes its own nested joins right after itself, so a nested join follows
        // the variable it starts from.
        for (Join<X, ?> join : m_joins) {

            ((JoinImpl<?, ?>)join).writeJoin(writer);
        }

        for (Fetch<X, ?> fetch : m_fetches) {

            ((JoinImpl<?, ?>)fetch).writeJoin(writer);
        }
    }
}
