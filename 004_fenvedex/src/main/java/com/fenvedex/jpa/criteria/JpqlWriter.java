package com.fenvedex.jpa.criteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.criteria.ParameterExpression;

/**
 * Builds the JPQL text of a criteria query. With literal parameters, each literal is written as
 * :l1, :l2, ... in order and its value kept for getLiterals; otherwise literals are written
 * inline. Query variables without an alias get generated names.
 */
public final class JpqlWriter {

    private final StringBuilder m_text = new StringBuilder();

    private final boolean m_useLiteralParameters;

    private final List<Object> m_literals = new ArrayList<Object>();

    private final Set<ParameterExpression<?>> m_parameters = new LinkedHashSet<ParameterExpression<?>>();

    private final Map<Object, String> m_aliases = new IdentityHashMap<Object, String>();

    private final Set<String> m_usedAliases = new HashSet<String>();

    public JpqlWriter(final boolean useLiteralParameters) {

        m_useLiteralParameters = useLiteralParameters;
    }

    /**
     * Writes a part: a String as JPQL text, an expression as its JPQL, a collection as its parts
     * separated by commas.
     */
    public JpqlWriter append(final Object part) {

        if (part instanceof Expressions.ExpressionImpl) {

            ((Expressions.ExpressionImpl<?>)part).writeJpql(this);

        } else if (part instanceof Collection) {

            String separator = "";

            for (Object item : (Collection<?>)part) {

                m_text.append(separator);
                append(item);
                separator = ", ";
            }

        } else {

            m_text.append(part);
        }

        return this;
    }

    public JpqlWriter appendAll(final Object... parts) {

        for (Object part : parts) {

            append(part);
        }

        return this;
    }

    public void appendLiteral(final Object value) {

        if (value == null) {

            m_text.append("NULL");

        } else if (m_useLiteralParameters) {

            m_literals.add(value);
            m_text.append(":l").append(m_literals.size());

        } else if (value instanceof Number) {

            m_text.append(value);

        } else if (value instanceof Boolean) {

            m_text.append(((Boolean)value).booleanValue() ? "TRUE" : "FALSE");

        } else if (value instanceof Enum) {

            m_text.append(((Enum<?>)value).getDeclaringClass().getName()).append('.').append(((Enum<?>)value).name());

        } else {

            m_text.append('\'').append(value.toString().replace("'", "''")).append('\'');
        }
    }

    void addParameter(final ParameterExpression<?> parameter) {

        m_parameters.add(parameter);
    }

    /**
     * An alias set by the user is kept from the generated names.
     */
    void reserveAlias(final String alias) {

        m_usedAliases.add(alias);
    }

    /**
     * The variable name of a root or join: its own alias, or a generated one that no other
     * variable of the query uses.
     */
    String getAlias(final FromImpl<?, ?> from) {

        if (from.isCorrelated()) {

            return getAlias((FromImpl<?, ?>)from.getCorrelationParent());
        }

        String alias = m_aliases.get(from);

        if (alias == null) {

            alias = from.getAlias();

            for (int i = m_aliases.size() + 1; alias == null; i++) {

                if (!m_usedAliases.contains("e" + i)) {

                    alias = "e" + i;
                }
            }

            m_aliases.put(from, alias);
            m_usedAliases.add(alias);
        }

        return alias;
    }

    /**
     * The literal values in the order of their :l1, :l2, ... parameters, or null if none.
     */
    public Object[] getLiterals() {

        return m_literals.isEmpty() ? null : m_literals.toArray();
    }

    public Set<ParameterExpression<?>> getParameters() {

        return m_parameters;
    }

    @Override
    public String toString() {

        return m_text.toString();
    }
}
