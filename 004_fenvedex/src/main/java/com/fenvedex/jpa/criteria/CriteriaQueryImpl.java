/*
 * Builds a criteria query and returns the same instance from each setter so calls can be chained.
 * select and multiselect set the selection, and orderBy sets the ordering list. where, groupBy,
 * having and distinct pass their arguments to AbstractQueryImpl. Nothing is rendered ahead of
 * time: getParameters and toString each write the whole query into a fresh JpqlWriter, so each
 * call reflects the query as it stands at that moment.
 */
package com.fenvedex.jpa.criteria;

import com.fenvedex.jpa.MetamodelImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;

/**
 * A criteria query. EMImpl.createQuery(CriteriaQuery) writes it as JPQL (writeJpql) and runs that
 * text as an ordinary query.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CriteriaQueryImpl<T> extends AbstractQueryImpl<T> implements CriteriaQuery<T> {

    public CriteriaQueryImpl(final MetamodelImpl metamodel, final Class<T> resultType) {

        super(metamodel, resultType);
    }

    public CriteriaQuery<T> select(final Selection<? extends T> selection) {

        // This replaces any earlier selection, including one set by multiselect.
        m_selection = selection;

        return this;
    }

    /**
     * By the result type: Tuple gives a tuple, Object[] (or Object with several items) an array,
     * Object with one item that item, any other class a constructor call.
     */
    public CriteriaQuery<T> multiselect(final List<Selection<?>> selections) {

        // The caller's list is copied, so changing that list afterwards does not change the
        // selection.
        final List<Selection<?>> items = new ArrayList<Selection<?>>(selections);

        if (m_resultType == Tuple.class || m_resultType == Object[].class) {

            m_selection = new Expressions.CompoundSelectionImpl(m_resultType, items);

        } else if (m_resultType == Object.class) {

            // Example: with an Object result type, multiselect(a) selects a by itself, while
            // multiselect(a, b) selects an Object[] compound of a and b.
            m_selection = (items.size() == 1) ? (Selection)items.get(0)
                : new Expressions.CompoundSelectionImpl(Object[].class, items);

        } else {

            // Any other result type becomes a constructor call, which CompoundSelectionImpl writes
            // as NEW followed by the class name and the items.
            m_selection = new Expressions.CompoundSelectionImpl(m_resultType, items);
        }

        return this;
    }

    public CriteriaQuery<T> multiselect(final Selection<?>... selections) {

        // The fixed-size list from Arrays.asList is fine here because the list overload copies it.
        return multiselect(Arrays.asList(selections));
    }

    public CriteriaQuery<T> where(final Expression<Boolean> restriction) {

        super.where(restriction);

        return this;
    }

    public CriteriaQuery<T> where(final Predicate... restrictions) {

        super.where(restrictions);

        return this;
    }

    public CriteriaQuery<T> groupBy(final Expression<?>... grouping) {

        super.groupBy(grouping);

        return this;
    }

    public CriteriaQuery<T> groupBy(final List<Expression<?>> grouping) {

        super.groupBy(grouping);

        return this;
    }

    public CriteriaQuery<T> having(final Expression<Boolean> restriction) {

        super.having(restriction);

        return this;
    }

    public CriteriaQuery<T> having(final Predicate... restrictions) {

        super.having(restrictions);

        return this;
    }

    public CriteriaQuery<T> orderBy(final Order... orders) {

        return orderBy(Arrays.asList(orders));
    }

    public CriteriaQuery<T> orderBy(final List<Order> orders) {

        // The orders are copied, and they replace the previous ordering instead of being added to
        // it.
        m_orderList = new ArrayList<Order>(orders);

        return this;
    }

    public CriteriaQuery<T> distinct(final boolean distinct) {

        super.distinct(distinct);

        return this;
    }

    public List<Order> getOrderList() {

        // A copy is returned, so callers cannot change the query's ordering through it.
        return new ArrayList<Order>(m_orderList);
    }

    public Set<ParameterExpression<?>> getParameters() {

        final JpqlWriter writer = new JpqlWriter(false);

        // Parameters are collected as a side effect of writing, because each ParameterImpl
        // registers itself with the writer when it is written.
        writeJpql(writer);

        return writer.getParameters();
    }

    /**
     * The JPQL text with the literals written inline.
     */
    @Override
    public String toString() {

        final JpqlWriter writer = new JpqlWriter(false);

        writeJpql(writer);

        return writer.toString();
    }
}
