/*
 * Collects the clauses of a criteria query or subquery through chained builder calls, then renders
 * them as JPQL text through a JpqlWriter in writeJpql. The from calls add roots in call order.
 * Each where, groupBy and having call replaces what an earlier call set rather than adding to it.
 * writeJpql first reserves aliases for every root, then writes SELECT and FROM (through
 * writeFrom), then whichever of WHERE, GROUP BY, HAVING and ORDER BY are set. Subqueries made here
 * share the metamodel and hold this query as their enclosing query.
 */
package com.fenvedex.jpa.criteria;

import com.fenvedex.jpa.MetamodelImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.criteria.AbstractQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.EntityType;

/**
 * The clauses of a query or subquery, written as
 * SELECT [DISTINCT] selection FROM roots [WHERE] [GROUP BY] [HAVING] [ORDER BY].
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AbstractQueryImpl<T> implements AbstractQuery<T> {

    // Resolves entity classes for from(Class) and is handed on to every subquery.
    final MetamodelImpl m_metamodel;

    final Class<T> m_resultType;

    // Insertion order is kept, so FROM lists roots in the order from was called, and with exactly
    // one root, iteration yields it as the default selection.
    final Set<Root<?>> m_roots = new LinkedHashSet<Root<?>>();

    /**
     * Subquery variables that stand for joins of the enclosing query.
     */
    final Set<Join<?, ?>> m_correlatedJoins = new LinkedHashSet<Join<?, ?>>();

    // Stays null until something sets it; writeJpql then falls back to the single root, or fails
    // if there are zero or several roots.
    Selection<? extends T> m_selection;

    private Predicate m_restriction;

    // An empty list means writeJpql writes no GROUP BY clause.
    private List<Expression<?>> m_groupList = new ArrayList<Expression<?>>();

    private Predicate m_groupRestriction;

    private boolean m_distinct;

    // Rendered in list order after ORDER BY; an empty list writes no ORDER BY.
    List<Order> m_orderList = new ArrayList<Order>();

    AbstractQueryImpl(final MetamodelImpl metamodel, final Class<T> resultType) {

        m_metamodel = metamodel;
        m_resultType = resultType;
    }

    /**
     * All the conditions joined by AND; null (no restriction) for none.
     */
    static Predicate and(final Predicate[] restrictions) {

        // Zero predicates give null, so where() with no arguments clears the restriction. For
        // example, where(p1, p2) stores an AND over a new list [p1, p2]. Copying into an ArrayList
        // detaches the list from the caller's varargs array.
        return (restrictions.length == 0) ? null
            : new Expressions.CompoundPredicate(false, Predicate.BooleanOperator.AND, new ArrayList(Arrays.asList(restrictions)));
    }

    public <X> Root<X> from(final Class<X> entityClass) {

        // Looks up the entity type in the metamodel and then builds the root exactly as
        // from(EntityType) does.
        return from(m_metamodel.entity(entityClass));
    }

    public <X> Root<X> from(final EntityType<X> entity) {

        // Each call makes a new root object, so the same entity named twice gives two roots, each
        // with its own alias.
        final RootImpl<X> root = new RootImpl<X>(entity);

        m_roots.add(root);

        return root;
    }

    public AbstractQuery<T> where(final Expression<Boolean> restriction) {

        // A plain Boolean expression is turned into a predicate first; null clears any earlier
        // restriction.
        m_restriction = (restriction == null) ? null : Expressions.toPredicate(restriction);

        return this;
    }

    public AbstractQuery<T> where(final Predicate... restrictions) {

        m_restriction = and(restrictions);

        return this;
    }

    public AbstractQuery<T> groupBy(final Expression<?>... grouping) {

        return groupBy(Arrays.asList(grouping));
    }

    public AbstractQuery<T> groupBy(final List<Expression<?>> grouping) {

        // Copies the list, so later changes the caller makes to its own list do not alter the
        // GROUP BY clause.
        m_groupList = new ArrayList<Expression<?>>(grouping);

        return this;
    }

    public AbstractQuery<T> having(final Expression<Boolean> restriction) {

        // Same rule as where: the HAVING condition is replaced, and null clears it.
        m_groupRestriction = (restriction == null) ? null : Expressions.toPredicate(restriction);

        return this;
    }

    public AbstractQuery<T> having(final Predicate... restrictions) {

        m_groupRestriction = and(restrictions);

        return this;
    }

    public AbstractQuery<T> distinct(final boolean distinct) {

        m_distinct = distinct;

        return this;
    }

    public <U> Subquery<U> subquery(final Class<U> type) {

        // The subquery keeps this query as its enclosing query, which is how it can refer to this
        // query's roots and joins.
        return new SubqueryImpl<U>(m_metamodel, type, this);
    }

    public Set<Root<?>> getRoots() {

        // Returns a copy, so callers cannot add or remove roots through the returned set.
        return new LinkedHashSet<Root<?>>(m_roots);
    }

    public Selection<T> getSelection() {

        return (Selection<T>)m_selection;
    }

    public Predicate getRestriction() {

        return m_restriction;
    }

    public List<Expression<?>> getGroupList() {

        return new ArrayList<Expression<?>>(m_groupList);
    }

    public Predicate getGroupRestriction() {

        return m_groupRestriction;
    }

    public boolean isDistinct() {

        return m_distinct;
    }

    public Class<T> getResultType() {

        return m_resultType;
    }

    public void writeJpql(final JpqlWriter writer) {

        // Aliases are reserved for all roots before the SELECT clause is appended, because the
        // selection and the later clauses are written with those aliases.
        for (Root<?> root : m_roots) {

            ((FromImpl<?, ?>)root).reserveAliases(writer);
        }

        // With no selection, a query of a single root selects the root.
        Selection<?> selection = m_selection;

        // For example, a query with one root and no select call writes that root's alias as its
        // selection. With two roots and no selection, the exception below is thrown.
        if (selection == null && m_roots.size() == 1) {

            selection = m_roots.iterator().next();
        }

        if (selection == null) {

            throw new IllegalStateException("The query has no selection");
        }

        // appendAll takes a mix of strings and query objects; "DISTINCT " is inserted only when
        // distinct(true) was last called.
        writer.appendAll("SELECT ", m_distinct ? "DISTINCT " : "", selection, " FROM ");
        writeFrom(writer);

        if (m_restriction != null) {

            writer.appendAll(" WHERE ", m_restriction);
        }

        if (!m_groupList.isEmpty()) {

            writer.appendAll(" GROUP BY ", m_groupList);
        }

        if (m_groupRestriction != null) {

            writer.appendAll(" HAVING ", m_groupRestriction);
        }

        // The first order is prefixed with " ORDER BY " and each later one with ", ". For example,
        // orders asc(a) then desc(b) give " ORDER BY a, b DESC".
        String separator = " ORDER BY ";

        for (Order order : m_orderList) {

            writer.appendAll(separator, order.getExpression(), order.isAscending() ? "" : " DESC");
            separator = ", ";
        }
    }

    /**
     * Each root as "Entity alias" with its joins. A subquery variable that stands for one of the
     * enclosing query is not declared again; its joins are declared as "alias.attribute alias".
     */
    private void writeFrom(final JpqlWriter writer) {

        // Roots and joins that stand for variables of the enclosing query are collected here and
        // written only after all the ordinary roots.
        final List<FromImpl<?, ?>> correlated = new ArrayList<FromImpl<?, ?>>();
        // Shared by both loops, so a comma comes before every entry except the very first,
        // whichever loop writes it.
        String separator = "";

        for (Root<?> root : m_roots) {

            final RootImpl<?> rootImpl = (RootImpl<?>)root;

            // A correlated root is not declared again, because its alias is already declared by
            // the enclosing query.
            if (rootImpl.isCorrelated()) {

                correlated.add(rootImpl);

            } else {

                // Writes, for example, "Customer c" (the entity name, then the root's alias),
                // followed by that root's joins.
                writer.appendAll(separator, rootImpl.getModel().getName(), " ", rootImpl);
                rootImpl.writeJoins(writer);
                separator = ", ";
            }
        }

        // Correlated joins are added after correlated roots, so their joins are written in that
        // order.
        for (Join<?, ?> join : m_correlatedJoins) {

            correlated.add((FromImpl<?, ?>)join);
        }

        for (FromImpl<?, ?> from : correlated) {

            for (Join<?, ?> join : from.getJoins()) {

                final JoinImpl<?, ?> joinImpl = (JoinImpl<?, ?>)join;

                // Writes, for example, ", c.orders o": the correlated variable's alias, the joined
                // attribute's name, then the join's own alias. After that come any joins nested
                // under it.
                writer.appendAll(separator, from, "." + joinImpl.getAttribute().getName(), " ", joinImpl);
                joinImpl.writeJoins(writer);
                separator = ", ";
            }
        }
    }
}
