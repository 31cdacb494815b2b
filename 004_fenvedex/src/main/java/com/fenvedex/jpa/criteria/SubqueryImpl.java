/*
 * Implements a criteria subquery by keeping its clauses in an AbstractQueryImpl and forwarding
 * nearly every Subquery method to it, returning this so calls can be chained. Correlation makes
 * roots and joins of the enclosing query usable inside. Each correlated copy records its parent,
 * and JpqlWriter.getAlias gives a correlated root or join the parent's alias, so both queries name
 * the same variable. writeJpql puts the inner query's text in parentheses so it can stand inside
 * an outer expression.
 */
package com.fenvedex.jpa.criteria;

import com.fenvedex.jpa.MetamodelImpl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.criteria.AbstractQuery;
import javax.persistence.criteria.CollectionJoin;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.SetJoin;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.EntityType;

/**
 * A subquery, written as "(SELECT ...)". Its clauses are kept in an AbstractQueryImpl.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SubqueryImpl<T> extends Expressions.ExpressionImpl<T> implements Subquery<T> {

    // Holds the selection, roots, restrictions, grouping and correlated joins, and is created with
    // the same result type as this expression.
    private final AbstractQueryImpl<T> m_query;

    // The enclosing query handed in at construction; it is only returned by getParent.
    private final AbstractQuery<?> m_parent;

    SubqueryImpl(final MetamodelImpl metamodel, final Class<T> type, final AbstractQuery<?> parent) {

        super(type);
        m_query = new AbstractQueryImpl<T>(metamodel, type);
        m_parent = parent;
    }

    public Subquery<T> select(final Expression<T> expression) {

        // Set directly on the inner query rather than through a method, so a second call replaces
        // the earlier selection.
        m_query.m_selection = expression;

        return this;
    }

    public Subquery<T> where(final Expression<Boolean> restriction) {

        m_query.where(restriction);

        return this;
    }

    public Subquery<T> where(final Predicate... restrictions) {

        m_query.where(restrictions);

        return this;
    }

    public Subquery<T> groupBy(final Expression<?>... grouping) {

        m_query.groupBy(grouping);

        return this;
    }

    public Subquery<T> groupBy(final List<Expression<?>> grouping) {

        m_query.groupBy(grouping);

        return this;
    }

    public Subquery<T> having(final Expression<Boolean> restriction) {

        m_query.having(restriction);

        return this;
    }

    public Subquery<T> having(final Predicate... restrictions) {

        m_query.having(restrictions);

        return this;
    }

    public Subquery<T> distinct(final boolean distinct) {

        m_query.distinct(distinct);

        return this;
    }

    public <Y> Root<Y> correlate(final Root<Y> parentRoot) {

        // The new root is a fresh root of the parent's entity type and is added to the roots like
        // one from from(). Each call adds another copy, even for the same parent root.
        final RootImpl<Y> root = ((RootImpl<Y>)parentRoot).correlate();

        m_query.m_roots.add(root);

        return root;
    }

    private JoinImpl correlateJoin(final Join parentJoin) {

        final JoinImpl join = ((JoinImpl)parentJoin).correlate();

        // Correlated joins go into their own collection, not the roots, and getCorrelatedJoins
        // reports them.
        m_query.m_correlatedJoins.add(join);

        return join;
    }

    // The typed overloads below all share correlateJoin and only cast its result to the requested
    // join interface.
    public <X, Y> Join<X, Y> correlate(final Join<X, Y> parentJoin) {

        return correlateJoin(parentJoin);
    }

    public <X, Y> CollectionJoin<X, Y> correlate(final CollectionJoin<X, Y> parentCollection) {

        return (CollectionJoin)correlateJoin(parentCollection);
    }

    public <X, Y> SetJoin<X, Y> correlate(final SetJoin<X, Y> parentSet) {

        return (SetJoin)correlateJoin(parentSet);
    }

    public <X, Y> ListJoin<X, Y> correlate(final ListJoin<X, Y> parentList) {

        return (ListJoin)correlateJoin(parentList);
    }

    public <X, K, V> MapJoin<X, K, V> correlate(final MapJoin<X, K, V> parentMap) {

        return (MapJoin)correlateJoin(parentMap);
    }

    public AbstractQuery<?> getParent() {

        return m_parent;
    }

    public Expression<T> getSelection() {

        return (Expression<T>)m_query.m_selection;
    }

    public Set<Join<?, ?>> getCorrelatedJoins() {

        // A new set is built on each call, so changing it leaves the subquery's correlated joins
        // as they are.
        return new LinkedHashSet<Join<?, ?>>(m_query.m_correlatedJoins);
    }

    public <X> Root<X> from(final Class<X> entityClass) {

        return m_query.from(entityClass);
    }

    public <X> Root<X> from(final EntityType<X> entity) {

        return m_query.from(entity);
    }

    public <U> Subquery<U> subquery(final Class<U> type) {

        // The nested subquery shares this one's metamodel and has this subquery as its parent.
        return new SubqueryImpl<U>(m_query.m_metamodel, type, this);
    }

    public Set<Root<?>> getRoots() {

        return m_query.getRoots();
    }

    public Predicate getRestriction() {

        return m_query.getRestriction();
    }

    public List<Expression<?>> getGroupList() {

        return m_query.getGroupList();
    }

    public Predicate getGroupRestriction() {

        return m_query.getGroupRestriction();
    }

    public boolean isDistinct() {

        return m_query.isDistinct();
    }

    public Class<T> getResultType() {

        return m_query.getResultType();
    }

    public void writeJpql(final JpqlWriter writer) {

        // The parentheses let the written SELECT sit as an operand inside an outer expression.
        writer.append("(");
        m_query.writeJpql(writer);
        writer.append(")");
    }
}
