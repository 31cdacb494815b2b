/*
 * Implements the JPA CriteriaBuilder by making each expression a sequence of parts, in which JPQL
 * text fragments alternate with operand expressions. These parts are held in
 * Expressions.FunctionImpl, SimplePredicate or CompoundPredicate. The Class passed to fn becomes
 * the expression's reported Java type and has no effect on the text. Plain Java operands pass
 * through ex to become expressions before they are placed among the parts. Queries created here
 * share the builder's metamodel. The counter for unnamed parameters is the only state that changes
 * after construction.
 */
package com.fenvedex.jpa.criteria;

import com.fenvedex.jpa.MetamodelImpl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.persistence.Tuple;
import javax.persistence.criteria.CompoundSelection;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;

/**
 * Builds criteria queries and their expressions. Every expression is written as the JPQL it
 * stands for; a construct the engine's JPQL does not support fails where that JPQL is compiled.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class CriteriaBuilderImpl implements CriteriaBuilder {

    // Handed to every query this builder creates, so that from(Class) can resolve entities.
    private final MetamodelImpl m_metamodel;

    /**
     * Numbers the parameters made without a name (param1, param2, ...), so they can be bound.
     */
    private int m_parameterCount;

    public CriteriaBuilderImpl(final MetamodelImpl metamodel) {

        m_metamodel = metamodel;
    }

    // Turns a plain Java value into an expression, so the overloads that take a Y, Number, String,
    // char or int operand can place it among the parts like any other expression.
    private static Expressions.ExpressionImpl ex(final Object value) {

        return Expressions.toExpression(value);
    }

    // The parts are written in order. For example, fn(Long.class, "COUNT(", x, ")") renders as
    // "COUNT(" + x's JPQL + ")", and getJavaType reports Long.
    private static Expression fn(final Class type, final Object... parts) {

        return new Expressions.FunctionImpl(type, parts);
    }

    // Builds a condition from the parts in order. The leading false is passed to SimplePredicate
    // as it stands.
    private static Predicate pred(final Object... parts) {

        return new Expressions.SimplePredicate(false, parts);
    }

    // The operands are copied into a mutable list. Zero operands are allowed, which is how
    // conjunction and disjunction are built.
    private static Predicate compound(final Predicate.BooleanOperator operator, final Expression... expressions) {

        return new Expressions.CompoundPredicate(false, operator, new ArrayList(Arrays.asList(expressions)));
    }

    // ------ Queries and selections ------

    public CriteriaQuery<Object> createQuery() {

        // With no result class, the query's result type is Object.
        return new CriteriaQueryImpl<Object>(m_metamodel, Object.class);
    }

    public <T> CriteriaQuery<T> createQuery(final Class<T> resultClass) {

        return new CriteriaQueryImpl<T>(m_metamodel, resultClass);
    }

    public CriteriaQuery<Tuple> createTupleQuery() {

        return new CriteriaQueryImpl<Tuple>(m_metamodel, Tuple.class);
    }

    public <Y> CompoundSelection<Y> construct(final Class<Y> resultClass, final Selection<?>... selections) {

        // construct, tuple and array differ only in the result class recorded alongside the same
        // list of selections.
        return new Expressions.CompoundSelectionImpl<Y>(resultClass, Arrays.asList(selections));
    }

    public CompoundSelection<Tuple> tuple(final Selection<?>... selections) {

        return new Expressions.CompoundSelectionImpl<Tuple>(Tuple.class, Arrays.asList(selections));
    }

    public CompoundSelection<Object[]> array(final Selection<?>... selections) {

        return new Expressions.CompoundSelectionImpl<Object[]>(Object[].class, Arrays.asList(selections));
    }

    public Order asc(final Expression<?> x) {

        // true marks ascending; AbstractQueryImpl appends " DESC" only when this flag is false.
        return new Expressions.OrderImpl(x, true);
    }

    public Order desc(final Expression<?> x) {

        return new Expressions.OrderImpl(x, false);
    }

    // ------ Aggregates ------

    public <N extends Number> Expression<Double> avg(final Expression<N> x) {

        // AVG is always typed Double, whatever numeric type x has.
        return fn(Double.class, "AVG(", x, ")");
    }

    public <N extends Number> Expression<N> sum(final Expression<N> x) {

        // Keeps x's Java type, whereas sumAsLong and sumAsDouble fix the type to Long and Double.
        return fn(x.getJavaType(), "SUM(", x, ")");
    }

    public Expression<Long> sumAsLong(final Expression<Integer> x) {

        return fn(Long.class, "SUM(", x, ")");
    }

    public Expression<Double> sumAsDouble(final Expression<Float> x) {

        return fn(Double.class, "SUM(", x, ")");
    }

    public <N extends Number> Expression<N> max(final Expression<N> x) {

        return fn(x.getJavaType(), "MAX(", x, ")");
    }

    public <N extends Number> Expression<N> min(final Expression<N> x) {

        return fn(x.getJavaType(), "MIN(", x, ")");
    }

    public <X extends Comparable<? super X>> Expression<X> greatest(final Expression<X> x) {

        // greatest and least produce the same MAX and MIN text as max and min, but they accept any
        // Comparable type, such as strings or dates.
        return fn(x.getJavaType(), "MAX(", x, ")");
    }

    public <X extends Comparable<? super X>> Expression<X> least(final Expression<X> x) {

        return fn(x.getJavaType(), "MIN(", x, ")");
    }

    public Expression<Long> count(final Expression<?> x) {

        return fn(Long.class, "COUNT(", x, ")");
    }

    public Expression<Long> countDistinct(final Expression<?> x) {

        // For example, countDistinct(x) renders as "COUNT(DISTINCT x)" and is typed Long.
        return fn(Long.class, "COUNT(DISTINCT ", x, ")");
    }

    // ------ Subqueries ------

    public Predicate exists(final Subquery<?> subquery) {

        // For example, this renders as "EXISTS " followed by the subquery's JPQL.
        return pred("EXISTS ", subquery);
    }

    public <Y> Expression<Y> all(final Subquery<Y> subquery) {

        // all, some and any are typed like the subquery's result, so they fit as the right operand
        // of a comparison. For example, greaterThan(x, all(sq)) renders as "x > ALL " followed by
        // the subquery.
        return fn(subquery.getJavaType(), "ALL ", subquery);
    }

    public <Y> Expression<Y> some(final Subquery<Y> subquery) {

        return fn(subquery.getJavaType(), "SOME ", subquery);
    }

    public <Y> Expression<Y> any(final Subquery<Y> subquery) {

        return fn(subquery.getJavaType(), "ANY ", subquery);
    }

    // ------ Boolean operators ------

    public Predicate and(final Expression<Boolean> x, final Expression<Boolean> y) {

        return compound(Predicate.BooleanOperator.AND, x, y);
    }

    public Predicate and(final Predicate... restrictions) {

        // An empty array gives an AND with no operands, the same as conjunction().
        return compound(Predicate.BooleanOperator.AND, restrictions);
    }

    public Predicate or(final Expression<Boolean> x, final Expression<Boolean> y) {

        return compound(Predicate.BooleanOperator.OR, x, y);
    }

    public Predicate or(final Predicate... restrictions) {

        return compound(Predicate.BooleanOperator.OR, restrictions);
    }

    public Predicate not(final Expression<Boolean> restriction) {

        // A Boolean expression that is not a predicate is converted first, so that not() can be
        // applied to it.
        return Expressions.toPredicate(restriction).not();
    }

    public Predicate conjunction() {

        // An AND with no operands; how an empty compound is rendered is up to CompoundPredicate.
        return compound(Predicate.BooleanOperator.AND);
    }

    public Predicate disjunction() {

        return compound(Predicate.BooleanOperator.OR);
    }

    public Predicate isTrue(final Expression<Boolean> x) {

        // A predicate is already a condition and is returned unchanged; any other Boolean
        // expression x becomes "x = TRUE".
        return (x instanceof Predicate) ? (Predicate)x : pred(x, " = TRUE");
    }

    public Predicate isFalse(final Expression<Boolean> x) {

        // A predicate is negated through not(); any other Boolean expression x becomes "x =
        // FALSE".
        return (x instanceof Predicate) ? ((Predicate)x).not() : pred(x, " = FALSE");
    }

    public Predicate isNull(final Expression<?> x) {

        return pred(x, " IS NULL");
    }

    public Predicate isNotNull(final Expression<?> x) {

        return pred(x, " IS NOT NULL");
    }

    // ------ Comparisons ------

    public Predicate equal(final Expression<?> x, final Expression<?> y) {

        return pred(x, " = ", y);
    }

    public Predicate equal(final Expression<?> x, final Object y) {

        // The Object overloads wrap y through ex, so equal(a, 5) is built like equal(a,
        // literal-of-5).
        return pred(x, " = ", ex(y));
    }

    public Predicate notEqual(final Expression<?> x, final Expression<?> y) {

        return pred(x, " <> ", y);
    }

    public Predicate notEqual(final Expression<?> x, final Object y) {

        return pred(x, " <> ", ex(y));
    }

    public <Y extends Comparable<? super Y>> Predicate greaterThan(final Expression<? extends Y> x, final Expression<? extends Y> y) {

        return pred(x, " > ", y);
    }

    public <Y extends Comparable<? super Y>> Predicate greaterThan(final Expression<? extends Y> x, final Y y) {

        return pred(x, " > ", ex(y));
    }

    public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(final Expression<? extends Y> x, final Expression<? extends Y> y) {

        return pred(x, " >= ", y);
    }

    public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(final Expression<? extends Y> x, final Y y) {

        return pred(x, " >= ", ex(y));
    }

    public <Y extends Comparable<? super Y>> Predicate lessThan(final Expression<? extends Y> x, final Expression<? extends Y> y) {

        return pred(x, " < ", y);
    }

    public <Y extends Comparable<? super Y>> Predicate lessThan(final Expression<? extends Y> x, final Y y) {

        return pred(x, " < ", ex(y));
    }

    public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(final Expression<? extends Y> x, final Expression<? extends Y> y) {

        return pred(x, " <= ", y);
    }

    public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(final Expression<? extends Y> x, final Y y) {

        return pred(x, " <= ", ex(y));
    }

    public <Y extends Comparable<? super Y>> Predicate between(final Expression<? extends Y> v, final Expression<? extends Y> x, final Expression<? extends Y> y) {

        // Renders as "v BETWEEN x AND y"; the bounds are written in the order they are given.
        return pred(v, " BETWEEN ", x, " AND ", y);
    }

    public <Y extends Comparable<? super Y>> Predicate between(final Expression<? extends Y> v, final Y x, final Y y) {

        return pred(v, " BETWEEN ", ex(x), " AND ", ex(y));
    }

    public Predicate gt(final Expression<? extends Number> x, final Expression<? extends Number> y) {

        // gt, ge, lt and le write the same text as greaterThan and its siblings but are limited to
        // numeric operands.
        return pred(x, " > ", y);
    }

    public Predicate gt(final Expression<? extends Number> x, final Number y) {

        return pred(x, " > ", ex(y));
    }

    public Predicate ge(final Expression<? extends Number> x, final Expression<? extends Number> y) {

        return pred(x, " >= ", y);
    }

    public Predicate ge(final Expression<? extends Number> x, final Number y) {

        return pred(x, " >= ", ex(y));
    }

    public Predicate lt(final Expression<? extends Number> x, final Expression<? extends Number> y) {

        return pred(x, " < ", y);
    }

    public Predicate lt(final Expression<? extends Number> x, final Number y) {

        return pred(x, " < ", ex(y));
    }

    public Predicate le(final Expression<? extends Number> x, final Expression<? extends Number> y) {

        return pred(x, " <= ", y);
    }

    public Predicate le(final Expression<? extends Number> x, final Number y) {

        return pred(x, " <= ", ex(y));
    }

    // ------ Arithmetic ------

    public <N extends Number> Expression<N> neg(final Expression<N> x) {

        // Renders as "-x" with no parentheses, unlike the binary operators below.
        return fn(x.getJavaType(), "-", x);
    }

    public <N extends Number> Expression<N> abs(final Expression<N> x) {

        return fn(x.getJavaType(), "ABS(", x, ")");
    }

    public <N extends Number> Expression<N> sum(final Expression<? extends N> x, final Expression<? extends N> y) {

        // Binary arithmetic is wrapped in parentheses so that nesting keeps its grouping. For
        // example, prod(sum(a, b), c) gives "((a + b) * c)". The type comes from the first
        // expression operand.
        return fn(x.getJavaType(), "(", x, " + ", y, ")");
    }

    public <N extends Number> Expression<N> sum(final Expression<? extends N> x, final N y) {

        return fn(x.getJavaType(), "(", x, " + ", ex(y), ")");
    }

    public <N extends Number> Expression<N> sum(final N x, final Expression<? extends N> y) {

        // When the left operand is a plain number, the type is taken from the expression y
        // instead.
        return fn(y.getJavaType(), "(", ex(x), " + ", y, ")");
    }

    public <N extends Number> Expression<N> prod(final Expression<? extends N> x, final Expression<? extends N> y) {

        return fn(x.getJavaType(), "(", x, " * ", y, ")");
    }

    public <N extends Number> Expression<N> prod(final Expression<? extends N> x, final N y) {

        return fn(x.getJavaType(), "(", x, " * ", ex(y), ")");
    }

    public <N extends Number> Expression<N> prod(final N x, final Expression<? extends N> y) {

        return fn(y.getJavaType(), "(", ex(x), " * ", y, ")");
    }

    public <N extends Number> Expression<N> diff(final Expression<? extends N> x, final Expression<? extends N> y) {

        return fn(x.getJavaType(), "(", x, " - ", y, ")");
    }

    public <N extends Number> Expression<N> diff(final Expression<? extends N> x, final N y) {

        return fn(x.getJavaType(), "(", x, " - ", ex(y), ")");
    }

    public <N extends Number> Expression<N> diff(final N x, final Expression<? extends N> y) {

        return fn(y.getJavaType(), "(", ex(x), " - ", y, ")");
    }

    public Expression<Number> quot(final Expression<? extends Number> x, final Expression<? extends Number> y) {

        // A quotient is typed Number, because its type is not derived from the operands.
        return fn(Number.class, "(", x, " / ", y, ")");
    }

    public Expression<Number> quot(final Expression<? extends Number> x, final Number y) {

        return fn(Number.class, "(", x, " / ", ex(y), ")");
    }

    public Expression<Number> quot(final Number x, final Expression<? extends Number> y) {

        return fn(Number.class, "(", ex(x), " / ", y, ")");
    }

    public Expression<Integer> mod(final Expression<Integer> x, final Expression<Integer> y) {

        // For example, mod(a, 3) renders as "MOD(a, " + the literal's text + ")" and is typed
        // Integer.
        return fn(Integer.class, "MOD(", x, ", ", y, ")");
    }

    public Expression<Integer> mod(final Expression<Integer> x, final Integer y) {

        return fn(Integer.class, "MOD(", x, ", ", ex(y), ")");
    }

    public Expression<Integer> mod(final Integer x, final Expression<Integer> y) {

        return fn(Integer.class, "MOD(", ex(x), ", ", y, ")");
    }

    public Expression<Double> sqrt(final Expression<? extends Number> x) {

        return fn(Double.class, "SQRT(", x, ")");
    }

    // ------ Type conversions: JPQL has no cast, so the operand is written as it is ------

    public Expression<Long> toLong(final Expression<? extends Number> number) {

        // The rendered text is exactly the operand's, and only the type reported by getJavaType
        // changes to Long.
        return fn(Long.class, number);
    }

    public Expression<Integer> toInteger(final Expression<? extends Number> number) {

        return fn(Integer.class, number);
    }

    public Expression<Float> toFloat(final Expression<? extends Number> number) {

        return fn(Float.class, number);
    }

    public Expression<Double> toDouble(final Expression<? extends Number> number) {

        return fn(Double.class, number);
    }

    public Expression<BigDecimal> toBigDecimal(final Expression<? extends Number> number) {

        return fn(BigDecimal.class, number);
    }

    public Expression<BigInteger> toBigInteger(final Expression<? extends Number> number) {

        return fn(BigInteger.class, number);
    }

    public Expression<String> toString(final Expression<Character> character) {

        return fn(String.class, character);
    }

    // ------ Literals and parameters ------

    public <T> Expression<T> literal(final T value) {

        // A null literal is rejected, because nullLiteral carries the type that a bare null
        // cannot.
        if (value == null) {

            throw new IllegalArgumentException("A literal cannot be null; use nullLiteral");
        }

        return new Expressions.LiteralImpl<T>(value);
    }

    public <T> Expression<T> nullLiteral(final Class<T> resultClass) {

        return new Expressions.LiteralImpl<T>(resultClass, null);
    }

    public <T> ParameterExpression<T> parameter(final Class<T> paramClass) {

        // Synchronized so that concurrent callers get distinct numbers. The counter is never
        // reset, so the first call gives "param1", the next "param2", and so on across every query
        // made by this builder.
        synchronized (this) {

            return parameter(paramClass, "param" + (++m_parameterCount));
        }
    }

    public <T> ParameterExpression<T> parameter(final Class<T> paramClass, final String name) {

        // The name is used as given; whether two parameters share a name is not checked here.
        return new Expressions.ParameterImpl<T>(paramClass, name);
    }

    // ------ Collections ------

    public <C extends Collection<?>> Predicate isEmpty(final Expression<C> collection) {

        // For example, this renders as "c IS EMPTY", where c is the collection expression's JPQL.
        return pred(collection, " IS EMPTY");
    }

    public <C extends Collection<?>> Predicate isNotEmpty(final Expression<C> collection) {

        return pred(collection, " IS NOT EMPTY");
    }

    public <C extends Collection<?>> Expression<Integer> size(final Expression<C> collection) {

        return fn(Integer.class, "SIZE(", collection, ")");
    }

    public <C extends Collection<?>> Expression<Integer> size(final C collection) {

        // Evaluated in Java when called: for a list of 3 elements this is the literal 3, so later
        // changes to the collection are not seen.
        return literal(collection.size());
    }

    public <E, C extends Collection<E>> Predicate isMember(final Expression<E> elem, final Expression<C> collection) {

        return pred(elem, " MEMBER OF ", collection);
    }

    public <E, C extends Collection<E>> Predicate isMember(final E elem, final Expression<C> collection) {

        // The plain element is wrapped through ex before " MEMBER OF ".
        return pred(ex(elem), " MEMBER OF ", collection);
    }

    public <E, C extends Collection<E>> Predicate isNotMember(final Expression<E> elem, final Expression<C> collection) {

        return pred(elem, " NOT MEMBER OF ", collection);
    }

    public <E, C extends Collection<E>> Predicate isNotMember(final E elem, final Expression<C> collection) {

        return pred(ex(elem), " NOT MEMBER OF ", collection);
    }

    public <V, M extends Map<?, V>> Expression<Collection<V>> values(final M map) {

        // Wraps the map's values() view as a literal. values() and keySet() never return null, so
        // the null check in literal does not trip here.
        return literal(map.values());
    }

    public <K, M extends Map<K, ?>> Expression<Set<K>> keys(final M map) {

        return literal(map.keySet());
    }

    // ------ Strings ------

    public Predicate like(final Expression<String> x, final Expression<String> pattern) {

        return pred(x, " LIKE ", pattern);
    }

    public Predicate like(final Expression<String> x, final String pattern) {

        return pred(x, " LIKE ", ex(pattern));
    }

    public Predicate like(final Expression<String> x, final Expression<String> pattern, final Expression<Character> escapeChar) {

        // Renders as "x LIKE pattern ESCAPE e"; the char overloads wrap the escape character
        // through ex.
        return pred(x, " LIKE ", pattern, " ESCAPE ", escapeChar);
    }

    public Predicate like(final Expression<String> x, final Expression<String> pattern, final char escapeChar) {

        return pred(x, " LIKE ", pattern, " ESCAPE ", ex(escapeChar));
    }

    public Predicate like(final Expression<String> x, final String pattern, final Expression<Character> escapeChar) {

        return pred(x, " LIKE ", ex(pattern), " ESCAPE ", escapeChar);
    }

    public Predicate like(final Expression<String> x, final String pattern, final char escapeChar) {

        return pred(x, " LIKE ", ex(pattern), " ESCAPE ", ex(escapeChar));
    }

    public Predicate notLike(final Expression<String> x, final Expression<String> pattern) {

        return pred(x, " NOT LIKE ", pattern);
    }

    public Predicate notLike(final Expression<String> x, final String pattern) {

        return pred(x, " NOT LIKE ", ex(pattern));
    }

    public Predicate notLike(final Expression<String> x, final Expression<String> pattern, final Expression<Character> escapeChar) {

        return pred(x, " NOT LIKE ", pattern, " ESCAPE ", escapeChar);
    }

    public Predicate notLike(final Expression<String> x, final Expression<String> pattern, final char escapeChar) {

        return pred(x, " NOT LIKE ", pattern, " ESCAPE ", ex(escapeChar));
    }

    public Predicate notLike(final Expression<String> x, final String pattern, final Expression<Character> escapeChar) {

        return pred(x, " NOT LIKE ", ex(pattern), " ESCAPE ", escapeChar);
    }

    public Predicate notLike(final Expression<String> x, final String pattern, final char escapeChar) {

        return pred(x, " NOT LIKE ", ex(pattern), " ESCAPE ", ex(escapeChar));
    }

    public Expression<String> concat(final Expression<String> x, final Expression<String> y) {

        return fn(String.class, "CONCAT(", x, ", ", y, ")");
    }

    public Expression<String> concat(final Expression<String> x, final String y) {

        return fn(String.class, "CONCAT(", x, ", ", ex(y), ")");
    }

    public Expression<String> concat(final String x, final Expression<String> y) {

        return fn(String.class, "CONCAT(", ex(x), ", ", y, ")");
    }

    public Expression<String> substring(final Expression<String> x, final Expression<Integer> from) {

        return fn(String.class, "SUBSTRING(", x, ", ", from, ")");
    }

    public Expression<String> substring(final Expression<String> x, final int from) {

        return fn(String.class, "SUBSTRING(", x, ", ", ex(from), ")");
    }

    public Expression<String> substring(final Expression<String> x, final Expression<Integer> from, final Expression<Integer> len) {

        return fn(String.class, "SUBSTRING(", x, ", ", from, ", ", len, ")");
    }

    public Expression<String> substring(final Expression<String> x, final int from, final int len) {

        return fn(String.class, "SUBSTRING(", x, ", ", ex(from), ", ", ex(len), ")");
    }

    public Expression<String> trim(final Expression<String> x) {

        return fn(String.class, "TRIM(", x, ")");
    }

    public Expression<String> trim(final Trimspec ts, final Expression<String> x) {

        // The Trimspec enum's name is spliced into the text, so LEADING gives "TRIM(LEADING FROM
        // x)".
        return fn(String.class, "TRIM(" + ts + " FROM ", x, ")");
    }

    public Expression<String> trim(final Expression<Character> t, final Expression<String> x) {

        return fn(String.class, "TRIM(", t, " FROM ", x, ")");
    }

    public Expression<String> trim(final Trimspec ts, final Expression<Character> t, final Expression<String> x) {

        // For example, BOTH with character c gives "TRIM(BOTH c FROM x)".
        return fn(String.class, "TRIM(" + ts + " ", t, " FROM ", x, ")");
    }

    public Expression<String> trim(final char t, final Expression<String> x) {

        // The char overloads wrap the character through ex and delegate to the expression forms.
        return trim(ex(t), x);
    }

    public Expression<String> trim(final Trimspec ts, final char t, final Expression<String> x) {

        return trim(ts, ex(t), x);
    }

    public Expression<String> lower(final Expression<String> x) {

        return fn(String.class, "LOWER(", x, ")");
    }

    public Expression<String> upper(final Expression<String> x) {

        return fn(String.class, "UPPER(", x, ")");
    }

    public Expression<Integer> length(final Expression<String> x) {

        return fn(Integer.class, "LENGTH(", x, ")");
    }

    public Expression<Integer> locate(final Expression<String> x, final Expression<String> pattern) {

        // The arguments are swapped for JPQL: the pattern is written first and the searched string
        // second, as in "LOCATE(pattern, x)".
        return fn(Integer.class, "LOCATE(", pattern, ", ", x, ")");
    }

    public Expression<Integer> locate(final Expression<String> x, final String pattern) {

        return fn(Integer.class, "LOCATE(", ex(pattern), ", ", x, ")");
    }

    public Expression<Integer> locate(final Expression<String> x, final Expression<String> pattern, final Expression<Integer> from) {

        // The start position comes last, giving "LOCATE(pattern, x, from)".
        return fn(Integer.class, "LOCATE(", pattern, ", ", x, ", ", from, ")");
    }

    public Expression<Integer> locate(final Expression<String> x, final String pattern, final int from) {

        return fn(Integer.class, "LOCATE(", ex(pattern), ", ", x, ", ", ex(from), ")");
    }

    // ------ Date and time ------

    public Expression<Date> currentDate() {

        // The keyword is written alone, with no parentheses or operands.
        return fn(Date.class, "CURRENT_DATE");
    }

    public Expression<Timestamp> currentTimestamp() {

        return fn(Timestamp.class, "CURRENT_TIMESTAMP");
    }

    public Expression<Time> currentTime() {

        return fn(Time.class, "CURRENT_TIME");
    }

    // ------ IN, CASE, COALESCE, NULLIF, functions ------

    public <T> In<T> in(final Expression<? extends T> expression) {

        // Returns an empty IN builder for the expression; the values are added to it afterwards.
        return new Expressions.InImpl<T>(expression);
    }

    public <Y> Expression<Y> coalesce(final Expression<? extends Y> x, final Expression<? extends Y> y) {

        // Builds a COALESCE by chaining value() calls. The overload with a plain y passes y to the
        // value overload that takes a plain value.
        return new Expressions.CoalesceImpl<Y>().value(x).value(y);
    }

    public <Y> Expression<Y> coalesce(final Expression<? extends Y> x, final Y y) {

        return new Expressions.CoalesceImpl<Y>().value(x).value(y);
    }

    public <Y> Expression<Y> nullif(final Expression<Y> x, final Expression<?> y) {

        // For example, this renders as "NULLIF(x, y)" and is typed like x.
        return fn(x.getJavaType(), "NULLIF(", x, ", ", y, ")");
    }

    public <Y> Expression<Y> nullif(final Expression<Y> x, final Y y) {

        return fn(x.getJavaType(), "NULLIF(", x, ", ", ex(y), ")");
    }

    public <T> Coalesce<T> coalesce() {

        return new Expressions.CoalesceImpl<T>();
    }

    public <C, R> SimpleCase<C, R> selectCase(final Expression<? extends C> expression) {

        // The wildcard type is narrowed by an unchecked cast, so that SimpleCaseImpl can be typed
        // by C.
        return new Expressions.SimpleCaseImpl<C, R>((Expression<C>)expression);
    }

    public <R> Case<R> selectCase() {

        return new Expressions.CaseImpl<R>();
    }

    public <T> Expression<T> function(final String name, final Class<T> type, final Expression<?>... args) {

        // The argument list goes in as a single part between name + "(" and ")". For example,
        // function("UPPER", String.class, x) has the parts "UPPER(", [x] and ")". How the list's
        // items are separated is up to the writer.
        return fn(type, name + "(", Arrays.asList(args), ")");
    }
}
