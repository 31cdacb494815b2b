/*
 * Builds the expression tree of a criteria query, where each node writes its own JPQL into a
 * JpqlWriter. Plain Java values enter the tree through toExpression as LiteralImpl nodes, and
 * boolean expressions become predicates through toPredicate. Most nodes hold an ordered array or
 * list of parts that they hand to the writer's appendAll. Predicates keep their negation flag
 * final: not() builds a new node with the flag flipped that shares the old node's parts, and
 * writeJpql wraps a negated condition in NOT ( ... ). The CASE, simple CASE and COALESCE builders
 * work differently: they change themselves in place as calls are made and return themselves.
 */
package com.fenvedex.jpa.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.criteria.CompoundSelection;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;

/**
 * The criteria expressions. Each writes itself as JPQL; most are a sequence of parts, where a
 * String is JPQL text and an expression writes its own JPQL (values are always wrapped in a
 * LiteralImpl first).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class Expressions {

    private Expressions() {
    }

    /**
     * An expression for a value: the value itself if it is an expression, else a literal.
     */
    static ExpressionImpl toExpression(final Object value) {

        // Example: toExpression(5) gives a LiteralImpl whose Java type is Integer, while an
        // ExpressionImpl argument is returned unchanged.
        return (value instanceof ExpressionImpl) ? (ExpressionImpl)value : new LiteralImpl(value);
    }

    static Predicate toPredicate(final Expression<Boolean> expression) {

        // A boolean expression that is not a predicate is wrapped as a SimplePredicate with one
        // part, so it writes exactly as before but gains not() and the negation wrapping.
        return (expression instanceof Predicate) ? (Predicate)expression : new SimplePredicate(false, expression);
    }

    public abstract static class ExpressionImpl<T> implements Expression<T> {

        /**
         * This field is not final because the CASE, simple CASE and COALESCE builders reset it
         * each time a result or value is added.
         */
        Class m_javaType;

        private String m_alias;

        ExpressionImpl(final Class javaType) {

            m_javaType = javaType;
        }

        public abstract void writeJpql(JpqlWriter writer);

        public Class<? extends T> getJavaType() {

            return m_javaType;
        }

        public String getAlias() {

            return m_alias;
        }

        public Selection<T> alias(final String name) {

            // The alias is set on this node itself, and the node is returned rather than a copy.
            m_alias = name;

            return this;
        }

        public boolean isCompoundSelection() {

            return false;
        }

        public List<Selection<?>> getCompoundSelectionItems() {

            // CompoundSelectionImpl overrides both of these methods; an ordinary expression has no
            // items, so asking it for them is an error.
            throw new IllegalStateException("Not a compound selection");
        }

        public Predicate isNull() {

            // The parts are this expression followed by the text, so a path x writes as "x IS
            // NULL".
            return new SimplePredicate(false, this, " IS NULL");
        }

        public Predicate isNotNull() {

            return new SimplePredicate(false, this, " IS NOT NULL");
        }

        public Predicate in(final Object... values) {

            return in(Arrays.asList(values));
        }

        public Predicate in(final Expression<?>... values) {

            return in(Arrays.asList(values));
        }

        public Predicate in(final Collection<?> values) {

            // Each element goes through toExpression, so plain values and expressions can be mixed
            // in one collection.
            final InImpl in = new InImpl(this);

            for (Object value : values) {

                in.m_values.add(toExpression(value));
            }

            return in;
        }

        public Predicate in(final Expression<Collection<?>> values) {

            // The collection-valued expression becomes the single value inside the IN parentheses.
            return new InImpl(this).value(values);
        }

        public <X> Expression<X> as(final Class<X> type) {

            // No cast text is written, because the only part is this expression: the result writes
            // the same JPQL under a different Java type.
            return new FunctionImpl(type, this);
        }

        @Override
        public String toString() {

            // Only this node is written, into a new writer that keeps literals inline.
            return new JpqlWriter(false).append(this).toString();
        }
    }

    /**
     * A value, written inline or as a literal parameter; null is written as NULL.
     */
    public static class LiteralImpl<T> extends ExpressionImpl<T> {

        private final T m_value;

        LiteralImpl(final T value) {

            // A null value has no class to take, so the literal is typed as Object.
            super(value == null ? Object.class : value.getClass());
            m_value = value;
        }

        LiteralImpl(final Class<T> type, final T value) {

            super(type);
            m_value = value;
        }

        public void writeJpql(final JpqlWriter writer) {

            // The writer decides how the value appears, either inline or as a parameter.
            writer.appendLiteral(m_value);
        }
    }

    /**
     * A named (:name) or positional (?1) parameter.
     */
    public static class ParameterImpl<T> extends ExpressionImpl<T> implements ParameterExpression<T> {

        private final String m_name;

        private final Integer m_position;

        public ParameterImpl(final Class<T> type, final String name) {

            super(type);
            m_name = name;
            m_position = null;
        }

        public ParameterImpl(final Class<T> type, final int position) {

            super(type);
            m_name = null;
            m_position = position;
        }

        public String getName() {

            return m_name;
        }

        public Integer getPosition() {

            return m_position;
        }

        public Class<T> getParameterType() {

            return m_javaType;
        }

        public void writeJpql(final JpqlWriter writer) {

            // The parameter registers itself with the writer before its text is written, which is
            // how getParameters finds it. Example: the name "id" writes ":id", and position 2
            // writes "?2".
            writer.addParameter(this);
            writer.append(m_name != null ? ":" + m_name : "?" + m_position);
        }
    }

    /**
     * An expression written as its parts: functions, operators and type conversions.
     */
    public static class FunctionImpl<T> extends ExpressionImpl<T> {

        private final Object[] m_parts;

        FunctionImpl(final Class type, final Object... parts) {

            super(type);
            m_parts = parts;
        }

        public void writeJpql(final JpqlWriter writer) {

            // The parts are written in the order they were given to the constructor.
            writer.appendAll(m_parts);
        }
    }

    public abstract static class PredicateImpl extends ExpressionImpl<Boolean> implements Predicate {

        final boolean m_negated;

        PredicateImpl(final boolean negated) {

            super(Boolean.class);
            m_negated = negated;
        }

        public boolean isNegated() {

            return m_negated;
        }

        public void writeJpql(final JpqlWriter writer) {

            if (m_negated) {

                // The parentheses make NOT apply to the whole condition, so a negated OR writes as
                // NOT ((a OR b)) and not as NOT a OR b.
                writer.append("NOT (");
                writeCondition(writer);
                writer.append(")");

            } else {

                writeCondition(writer);
            }
        }

        abstract void writeCondition(JpqlWriter writer);
    }

    /**
     * A condition written as its parts, such as a comparison.
     */
    public static class SimplePredicate extends PredicateImpl {

        private final Object[] m_parts;

        SimplePredicate(final boolean negated, final Object... parts) {

            super(negated);
            m_parts = parts;
        }

        public BooleanOperator getOperator() {

            // A simple predicate has no sub-conditions, so it reports AND with an empty list.
            return BooleanOperator.AND;
        }

        public List<Expression<Boolean>> getExpressions() {

            return new ArrayList<Expression<Boolean>>();
        }

        public Predicate not() {

            // The new predicate shares the same parts array and differs only in its negation flag.
            return new SimplePredicate(!m_negated, m_parts);
        }

        void writeCondition(final JpqlWriter writer) {

            writer.appendAll(m_parts);
        }
    }

    /**
     * Conditions joined by AND or OR. With no condition, AND is true and OR is false.
     */
    public static class CompoundPredicate extends PredicateImpl {

        private final BooleanOperator m_operator;

        private final List<Expression<Boolean>> m_expressions;

        CompoundPredicate(final boolean negated, final BooleanOperator operator, final List<Expression<Boolean>> expressions) {

            super(negated);
            m_operator = operator;
            m_expressions = expressions;
        }

        public BooleanOperator getOperator() {

            return m_operator;
        }

        public List<Expression<Boolean>> getExpressions() {

            return new ArrayList<Expression<Boolean>>(m_expressions);
        }

        public Predicate not() {

            return new CompoundPredicate(!m_negated, m_operator, m_expressions);
        }

        void writeCondition(final JpqlWriter writer) {

            if (m_expressions.isEmpty()) {

                // An empty list becomes a constant comparison: an empty AND is always true and an
                // empty OR is always false.
                writer.append(m_operator == BooleanOperator.AND ? "1 = 1" : "1 = 0");

            } else if (m_expressions.size() == 1) {

                // A single condition is written bare, without parentheses or an operator.
                writer.append(m_expressions.get(0));

            } else {

                writer.append("(");

                for (int i = 0; i < m_expressions.size(); i++) {

                    // The operator's enum name supplies the keyword. Example: a, b and c joined
                    // with OR write as "(a OR b OR c)", with no separator before the first
                    // condition.
                    writer.append(i == 0 ? "" : " " + m_operator + " ").append(m_expressions.get(i));
                }

                writer.append(")");
            }
        }
    }

    public static class InImpl<T> extends PredicateImpl implements CriteriaBuilder.In<T> {

        private final Expression<? extends T> m_expression;

        /**
         * This list is package-visible so that ExpressionImpl.in(Collection) can fill it directly.
         */
        final List<Expression<?>> m_values;

        InImpl(final Expression<? extends T> expression) {

            this(false, expression, new ArrayList<Expression<?>>());
        }

        private InImpl(final boolean negated, final Expression<? extends T> expression, final List<Expression<?>> values) {

            super(negated);
            m_expression = expression;
            m_values = values;
        }

        public Expression<T> getExpression() {

            return (Expression<T>)m_expression;
        }

        public CriteriaBuilder.In<T> value(final T value) {

            m_values.add(toExpression(value));

            return this;
        }

        public CriteriaBuilder.In<T> value(final Expression<? extends T> value) {

            m_values.add(value);

            return this;
        }

        public BooleanOperator getOperator() {

            return BooleanOperator.AND;
        }

        public List<Expression<Boolean>> getExpressions() {

            return new ArrayList<Expression<Boolean>>();
        }

        public Predicate not() {

            // The negated copy shares the same values list, so a value added to either predicate
            // afterwards appears in both.
            return new InImpl(!m_negated, m_expression, m_values);
        }

        void writeCondition(final JpqlWriter writer) {

            // The whole value list is passed to the writer as a single part between the
            // parentheses.
            writer.appendAll(m_expression, " IN (", m_values, ")");
        }
    }

    /**
     * CASE WHEN condition THEN result ... ELSE result END.
     */
    public static class CaseImpl<R> extends ExpressionImpl<R> implements CriteriaBuilder.Case<R> {

        private final List<Object> m_parts = new ArrayList<Object>();

        CaseImpl() {

            super(Object.class);
        }

        public CriteriaBuilder.Case<R> when(final Expression<Boolean> condition, final R result) {

            return when(condition, toExpression(result));
        }

        public CriteriaBuilder.Case<R> when(final Expression<Boolean> condition, final Expression<? extends R> result) {

            // Parts build up in the order of the calls, so otherwise must be called last for its
            // ELSE part to come just before END.
            m_parts.addAll(Arrays.asList(" WHEN ", condition, " THEN ", result));
            // The Java type follows the result most recently added.
            m_javaType = result.getJavaType();

            return this;
        }

        public Expression<R> otherwise(final R result) {

            return otherwise(toExpression(result));
        }

        public Expression<R> otherwise(final Expression<? extends R> result) {

            // Nothing checks for an earlier ELSE; the ELSE part is simply added after whatever
            // parts are already there.
            m_parts.addAll(Arrays.asList(" ELSE ", result));

            return this;
        }

        public void writeJpql(final JpqlWriter writer) {

            // Example: when(c, r) followed by otherwise(s) writes "CASE WHEN c THEN r ELSE s END".
            writer.append("CASE").appendAll(m_parts.toArray()).append(" END");
        }
    }

    /**
     * CASE expression WHEN value THEN result ... ELSE result END.
     */
    public static class SimpleCaseImpl<C, R> extends ExpressionImpl<R> implements CriteriaBuilder.SimpleCase<C, R> {

        private final Expression<C> m_expression;

        private final List<Object> m_parts = new ArrayList<Object>();

        SimpleCaseImpl(final Expression<C> expression) {

            super(Object.class);
            m_expression = expression;
        }

        public Expression<C> getExpression() {

            return m_expression;
        }

        public CriteriaBuilder.SimpleCase<C, R> when(final C condition, final R result) {

            return when(condition, toExpression(result));
        }

        public CriteriaBuilder.SimpleCase<C, R> when(final C condition, final Expression<? extends R> result) {

            // The value to match is wrapped as a literal unless it is already an expression.
            m_parts.addAll(Arrays.asList(" WHEN ", toExpression(condition), " THEN ", result));
            m_javaType = result.getJavaType();

            return this;
        }

        public Expression<R> otherwise(final R result) {

            return otherwise(toExpression(result));
        }

        public Expression<R> otherwise(final Expression<? extends R> result) {

            m_parts.addAll(Arrays.asList(" ELSE ", result));

            return this;
        }

        public void writeJpql(final JpqlWriter writer) {

            // "CASE " keeps its trailing space before the operand, and each of the following parts
            // brings its own leading space.
            writer.appendAll("CASE ", m_expression).appendAll(m_parts.toArray()).append(" END");
        }
    }

    public static class CoalesceImpl<T> extends ExpressionImpl<T> implements CriteriaBuilder.Coalesce<T> {

        private final List<Expression<?>> m_values = new ArrayList<Expression<?>>();

        CoalesceImpl() {

            super(Object.class);
        }

        public CriteriaBuilder.Coalesce<T> value(final T value) {

            return value(toExpression(value));
        }

        public CriteriaBuilder.Coalesce<T> value(final Expression<? extends T> value) {

            m_values.add(value);
            // The Java type follows the value most recently added.
            m_javaType = value.getJavaType();

            return this;
        }

        public void writeJpql(final JpqlWriter writer) {

            writer.appendAll("COALESCE(", m_values, ")");
        }
    }

    /**
     * Several selections: a constructor call (NEW class(...)), a tuple or an array.
     */
    public static class CompoundSelectionImpl<X> extends ExpressionImpl<X> implements CompoundSelection<X> {

        private final List<Selection<?>> m_items;

        CompoundSelectionImpl(final Class<X> type, final List<Selection<?>> items) {

            super(type);
            m_items = items;
        }

        public boolean isCompoundSelection() {

            return true;
        }

        public List<Selection<?>> getCompoundSelectionItems() {

            // A read-only view of the list passed to the constructor is returned, not a copy.
            return Collections.unmodifiableList(m_items);
        }

        public void writeJpql(final JpqlWriter writer) {

            // A tuple or array result writes its items bare. Any other type writes a constructor
            // call, where getName gives the fully qualified class name.
            if (m_javaType == Object[].class || m_javaType == javax.persistence.Tuple.class) {

                // The item list is passed to the writer as one part.
                writer.append(m_items);

            } else {

                writer.appendAll("NEW " + m_javaType.getName() + "(", m_items, ")");
            }
        }
    }

    public static class OrderImpl implements Order {

        private final Expression<?> m_expression;

        private final boolean m_ascending;

        OrderImpl(final Expression<?> expression, final boolean ascending) {

            m_expression = expression;
            m_ascending = ascending;
        }

        public Order reverse() {

            // The reversed order is a new object, and the original keeps its direction.
            return new OrderImpl(m_expression, !m_ascending);
        }

        public boolean isAscending() {

            return m_ascending;
        }

        public Expression<?> getExpression() {

            return m_expression;
        }
    }
}
