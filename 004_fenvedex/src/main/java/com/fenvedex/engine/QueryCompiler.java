/*
 * Works in two phases over shared cursor state. The constructor tokenizes the text, recording each
 * token's character offset, and parses the tokens by recursive descent into select paths, a WHERE
 * tree of Object arrays and ORDER BY keys, so syntax and unknown-field errors are thrown when the
 * compiler is built. execute then scans the stored records of each type that types.getSubTypes
 * returns for the FROM type. It keeps the rows whose condition tests TRUE under three-valued
 * logic, sorts them, and projects each row into stored values or loaded entity objects, dropping
 * duplicates for DISTINCT.
 */
package com.fenvedex.engine;

import com.fenvedex.jpa.criteria.Expressions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Parameter;

/**
 * Compiles and runs a JPQL select query over one entity class:
 * SELECT [DISTINCT] item [, item] FROM Entity [[AS] alias] [WHERE condition]
 * [ORDER BY path [ASC|DESC] [, ...]]. An item is the alias or a path of fields; a field without
 * the alias belongs to the FROM entity. Conditions compare paths, parameters (:name, ?1) and
 * literals with = <> != < <= > >=, test IS [NOT] NULL, and combine with AND, OR, NOT and
 * parentheses. A comparison with null is unknown, so a parameter bound to null matches nothing.
 * Other constructs fail here with a query syntax error.
 */
public final class QueryCompiler {

    private final String text;
    private final TypeManager types;
    private final AbstractEntityManager manager;
    private final List<String> tokens = new ArrayList<String>();
    /**
     * Parallel to tokens: the character offset where each token starts, used to place syntax
     * errors.
     */
    private final List<Integer> positions = new ArrayList<Integer>();
    private final Set<String> parameterNames = new LinkedHashSet<String>();
    /**
     * Index of the next unread token, shared by every parsing method.
     */
    private int pos;

    private boolean distinct;
    /**
     * Each select item as a checked path with any alias removed; an empty path stands for the FROM
     * entity itself.
     */
    private final List<String[]> select = new ArrayList<String[]>();
    private UserType from;
    private String alias;
    /**
     * Null when there is no WHERE clause; otherwise a tree whose nodes start with an operator
     * string, such as {"=", left, right} or {"AND", a, b}.
     */
    private Object[] where;
    private final List<String[]> orderBy = new ArrayList<String[]>();
    /**
     * Parallel to orderBy: true for a DESC key.
     */
    private final List<Boolean> descending = new ArrayList<Boolean>();

    public QueryCompiler(QueryState state, TypeManager types, AbstractEntityManager manager) {
        text = state.text;
        this.types = types;
        this.manager = manager;
        tokenize();
        parse();
    }

    /** The parameters the query uses. */
    public Set<Parameter<?>> getParameters() {
        Set<Parameter<?>> set = new LinkedHashSet<Parameter<?>>();
        for (String name : parameterNames) {
            // Positional parameters are stored by their digits, so ?1 yields a parameter with
            // position 1 and :name yields a named one.
            if (Character.isDigit(name.charAt(0))) set.add(new Expressions.ParameterImpl<Object>(Object.class, Integer.parseInt(name)));
            else set.add(new Expressions.ParameterImpl<Object>(Object.class, name));
        }
        return set;
    }

    // ------ Parsing ------

    private UserException error(String message) {
        // Points at the start of the current token, or past the end of the text when all tokens
        // are used.
        int at = pos < positions.size() ? positions.get(pos) : text.length();
        return ErrorMessages.QUERY_SYNTAX.create(text, String.valueOf(at), message);
    }

    /**
     * A string token keeps its opening quote as a marker and turns a doubled quote into one, so
     * 'It''s' becomes the token 'It's with no closing quote.
     */
    private void tokenize() {
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            int start = i;
            if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                for (i++; ; i++) {
                    if (i >= n) { pos = tokens.size(); throw ErrorMessages.QUERY_SYNTAX.create(text, String.valueOf(start), "unterminated string"); }
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < n && text.charAt(i + 1) == '\'') { sb.append('\''); i++; }
                        else { i++; break; }
                    } else sb.append(text.charAt(i));
                }
                tokens.add(sb.toString());
            } else if (Character.isJavaIdentifierPart(c) || ((c == ':' || c == '?') && i + 1 < n && Character.isJavaIdentifierPart(text.charAt(i + 1)))) {
                // A colon or question mark directly followed by a word character starts a
                // parameter token such as :name or ?1; on its own it becomes a single-character
                // token.
                i++;
                // A dot stays inside a token only when the token began with a digit and a digit
                // follows, so 3.5 is one token while p.name is three.
                while (i < n && (Character.isJavaIdentifierPart(text.charAt(i))
                        || (text.charAt(i) == '.' && Character.isDigit(c) && i + 1 < n && Character.isDigit(text.charAt(i + 1))))) i++;
                tokens.add(text.substring(start, i));
            } else if ((c == '<' || c == '>' || c == '!') && i + 1 < n && (text.charAt(i + 1) == '=' || (c == '<' && text.charAt(i + 1) == '>'))) {
                // Only <=, >=, != and <> are joined into one token.
                tokens.add(text.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
            // Recorded after every branch so that positions keeps exactly one entry per token.
            positions.add(start);
        }
    }

    private String peek() {
        // An empty string at the end makes accept fail and makes identifier and operand report a
        // syntax error instead of reading past the list.
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String keyword) {
        // Keywords match regardless of case, so select and SELECT both work.
        if (peek().equalsIgnoreCase(keyword)) { pos++; return true; }
        return false;
    }

    private void expect(String keyword) {
        if (!accept(keyword)) throw error("'" + keyword + "' expected");
    }

    private String identifier() {
        String t = peek();
        if (t.isEmpty() || !Character.isJavaIdentifierStart(t.charAt(0))) throw error("identifier expected");
        pos++;
        return t;
    }

    private String[] path() {
        List<String> parts = new ArrayList<String>();
        parts.add(identifier());
        while (accept(".")) parts.add(identifier());
        return parts.toArray(new String[parts.size()]);
    }

    private void parse() {
        expect("SELECT");
        distinct = accept("DISTINCT");
        do {
            int at = pos;
            String[] p = path();
            // A path followed by a parenthesis is a function call such as COUNT(p); pos goes back
            // so the error points at the function name.
            if (peek().equals("(")) { pos = at; throw error("unsupported select expression"); }
            select.add(p);
        } while (accept(","));
        expect("FROM");
        String entity = identifier();
        from = types.findEntityType(entity);
        if (from == null) { pos--; throw ErrorMessages.UNKNOWN_TYPE.create(entity); }
        accept("AS");
        String t = peek();
        // The alias is optional: a following keyword such as WHERE or ORDER is not taken as one.
        if (!t.isEmpty() && Character.isJavaIdentifierStart(t.charAt(0)) && !isKeyword(t)) alias = identifier();
        if (accept("WHERE")) where = or();
        if (accept("ORDER")) {
            expect("BY");
            do {
                orderBy.add(check(path()));
                // ASC and a missing direction both mean ascending.
                descending.add(accept("DESC") ? Boolean.TRUE : (accept("ASC") ? Boolean.FALSE : Boolean.FALSE));
            } while (accept(","));
        }
        // Any token left over, for example a GROUP BY clause, is reported here.
        if (pos < tokens.size()) throw error("unexpected '" + peek() + "'");
        // Select paths are checked only now, because the alias they may start with is read after
        // them; WHERE and ORDER BY paths come after FROM and are checked as they are parsed.
        for (int i = 0; i < select.size(); i++) select.set(i, check(select.get(i)));
    }

    private static boolean isKeyword(String t) {
        return Arrays.asList("WHERE", "ORDER", "GROUP", "HAVING", "JOIN", "INNER", "LEFT").contains(t.toUpperCase());
    }

    /** Checks that every field of a path exists; an unqualified path starts at the FROM entity. */
    private String[] check(String[] p) {
        // Resolves each part against the type reached so far and rewrites it to the declared field
        // name, since lookup ignores case. Example: with alias p, p.Address.city checks address on
        // the FROM type, then city on the entity type of address, and returns {address, city}. A
        // part that follows a non-reference field fails because type becomes null.
        int first = (alias != null && p[0].equalsIgnoreCase(alias)) ? 1 : 0;
        UserType type = from;
        for (int i = first; i < p.length; i++) {
            if (type == null) throw ErrorMessages.MEMBER_NOT_FOUND.create(p[i], p[i - 1]);
            MemberMeta m = type.getMetaData().findMemberIgnoreCase(p[i]);
            if (m == null) throw ErrorMessages.MEMBER_NOT_FOUND.create("Field " + p[i], type.getName());
            p[i] = m.getName();
            type = m.isReference() ? types.getEntityType(m.getJavaType()) : null;
        }
        // Only the alias by itself gives an empty path, the marker for the whole entity.
        String[] q = new String[p.length - first];
        System.arraycopy(p, first, q, 0, q.length);
        return q;
    }

    /**
     * Precedence comes from the call chain: NOT binds tighter than AND, AND binds tighter than OR,
     * and chains group to the left, so a OR b AND c becomes {"OR", a, {"AND", b, c}}.
     */
    private Object[] or() {
        Object[] left = and();
        while (accept("OR")) left = new Object[] { "OR", left, and() };
        return left;
    }

    private Object[] and() {
        Object[] left = not();
        while (accept("AND")) left = new Object[] { "AND", left, not() };
        return left;
    }

    private Object[] not() {
        if (accept("NOT")) return new Object[] { "NOT", not() };
        if (accept("(")) {
            Object[] e = or();
            expect(")");
            return e;
        }
        Object[] left = operand();
        // IS NULL and IS NOT NULL produce nodes with one operand.
        if (accept("IS")) {
            boolean negated = accept("NOT");
            expect("NULL");
            return new Object[] { negated ? "NOTNULL" : "NULL", left };
        }
        String op = peek();
        if (!Arrays.asList("=", "<>", "!=", "<", "<=", ">", ">=").contains(op)) throw error("unsupported condition");
        pos++;
        // != is stored as <> so that test handles a single inequality operator.
        return new Object[] { op.equals("!=") ? "<>" : op, left, operand() };
    }

    /** A path {"P", parts}, a parameter {"?", name} or a literal {"L", value}. */
    private Object[] operand() {
        String t = peek();
        if (t.isEmpty()) throw error("operand expected");
        char c = t.charAt(0);
        // The name is kept without its : or ? prefix and recorded so that execute can require a
        // value for it.
        if (c == ':' || c == '?') {
            pos++;
            parameterNames.add(t.substring(1));
            return new Object[] { "?", t.substring(1) };
        }
        // Drops the quote marker that tokenize put in front.
        if (c == '\'') { pos++; return new Object[] { "L", t.substring(1) }; }
        if (Character.isDigit(c)) {
            pos++;
            // A trailing L is dropped, so 10L reads as 10. A dot makes a BigDecimal, otherwise a
            // Long, and a value too large for a long is reported as an invalid number at its own
            // token.
            String num = t.replaceAll("[lL]$", "");
            if (num.contains(".")) return new Object[] { "L", new BigDecimal(num) };
            try {
                return new Object[] { "L", Long.valueOf(num) };
            } catch (NumberFormatException e) {
                pos--;
                throw error("invalid number");
            }
        }
        if (accept("TRUE")) return new Object[] { "L", Boolean.TRUE };
        if (accept("FALSE")) return new Object[] { "L", Boolean.FALSE };
        // A NULL literal makes any comparison with it unknown.
        if (accept("NULL")) return new Object[] { "L", null };
        int at = pos;
        String[] p = path();
        if (peek().equals("(")) { pos = at; throw error("unsupported function"); }
        return new Object[] { "P", check(p) };
    }

    // ------ Running ------

    /** Runs the query over the database file with the given parameter values. */
    public List<Object> execute(Map<Object, Object> parameters) {
        for (String name : parameterNames) {
            // Every parameter must be present in the map, though it may be bound to null;
            // positional ones are looked up by their digits as a string key.
            if (parameters == null || !parameters.containsKey(name)) throw ErrorMessages.QUERY_PARAMETER.create(name);
        }
        Storage storage = manager.getStorage();
        List<Object[]> rows = new ArrayList<Object[]>();
        // Each scanned record r gives its id as r[0] and its field map as r[1]; each row also
        // carries the type it was scanned under.
        for (UserType t : types.getSubTypes(from)) {
            for (Object[] r : storage.scan(t.getName())) {
                Object[] row = { t, r[0], r[1] };
                // Only TRUE keeps a row; FALSE and unknown both drop it.
                if (Boolean.TRUE.equals(test(where, row, parameters))) rows.add(row);
            }
        }
        if (!orderBy.isEmpty()) {
            // Collections.sort is stable, so rows with equal keys keep their scan order.
            Collections.sort(rows, new Comparator<Object[]>() {
                public int compare(Object[] a, Object[] b) {
                    for (int i = 0; i < orderBy.size(); i++) {
                        int c = compareValues(value(orderBy.get(i), a), value(orderBy.get(i), b));
                        // The first key that differs decides, and a DESC key negates its result.
                        if (c != 0) return descending.get(i) ? -c : c;
                    }
                    return 0;
                }
            });
        }
        List<Object> results = new ArrayList<Object>();
        Set<Object> seen = new java.util.HashSet<Object>();
        for (Object[] row : rows) {
            Object[] items = new Object[select.size()];
            for (int i = 0; i < items.length; i++) {
                String[] p = select.get(i);
                // An empty path loads the entity object of the row, and any value that is a stored
                // reference is loaded as an entity object too.
                Object v = p.length == 0 ? manager.loadEntity((UserType)row[0], row[1], (Map<String, Object>)row[2]) : value(p, row);
                items[i] = v instanceof EntityRef ? manager.loadRef((EntityRef)v) : v;
            }
            Object result = items.length == 1 ? items[0] : items;
            // Duplicates are found by the single item or by the list of items, which compares
            // element by element; the first row in sorted order is kept.
            if (distinct && !seen.add(items.length == 1 ? items[0] : Arrays.asList(items))) continue;
            results.add(result);
        }
        return results;
    }

    /** The stored value at the end of a path, following references through their records. */
    private Object value(String[] path, Object[] row) {
        // The whole entity is represented as a reference, which is what ordering or comparing by
        // the alias works with.
        if (path.length == 0) return new EntityRef(((UserType)row[0]).getName(), row[1]);
        Map<String, Object> record = (Map<String, Object>)row[2];
        Object v = null;
        for (int i = 0; i < path.length; i++) {
            v = record.get(path[i]);
            if (i + 1 < path.length) {
                // A missing or non-reference value midway along the path, or a reference whose
                // record is gone, yields null rather than an error.
                if (!(v instanceof EntityRef)) return null;
                record = manager.getStorage().get(((EntityRef)v).type, ((EntityRef)v).id);
                if (record == null) return null;
            }
        }
        return v;
    }

    private Object operandValue(Object[] operand, Object[] row, Map<Object, Object> parameters) {
        if (operand[0].equals("?")) return parameters.get(operand[1]);
        if (operand[0].equals("L")) return operand[1];
        return value((String[])operand[1], row);
    }

    /** TRUE, FALSE, or null for unknown. */
    private Boolean test(Object[] cond, Object[] row, Map<Object, Object> parameters) {
        if (cond == null) return Boolean.TRUE;
        String op = (String)cond[0];
        if (op.equals("AND") || op.equals("OR")) {
            Boolean a = test((Object[])cond[1], row, parameters), b = test((Object[])cond[2], row, parameters);
            // The decisive value settles the result even when the other side is unknown: FALSE AND
            // unknown is FALSE, and TRUE OR unknown is TRUE, but TRUE AND unknown stays unknown.
            Boolean decisive = op.equals("AND") ? Boolean.FALSE : Boolean.TRUE;
            if (decisive.equals(a) || decisive.equals(b)) return decisive;
            return (a == null || b == null) ? null : Boolean.valueOf(!decisive);
        }
        if (op.equals("NOT")) {
            Boolean a = test((Object[])cond[1], row, parameters);
            return a == null ? null : Boolean.valueOf(!a);
        }
        Object a = operandValue((Object[])cond[1], row, parameters);
        if (op.equals("NULL")) return Boolean.valueOf(a == null);
        if (op.equals("NOTNULL")) return Boolean.valueOf(a != null);
        Object b = operandValue((Object[])cond[2], row, parameters);
        // A null operand makes =, <> and ordering comparisons unknown.
        if (a == null || b == null) return null;
        // Entity objects become references so they can equal the references stored in records.
        a = toRef(a);
        b = toRef(b);
        if (op.equals("=")) return Boolean.valueOf(equalValues(a, b));
        if (op.equals("<>")) return Boolean.valueOf(!equalValues(a, b));
        int c = compareValues(a, b);
        return Boolean.valueOf(op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0);
    }

    /** An entity object given as a parameter is compared by its reference. */
    private Object toRef(Object v) {
        // A managed object uses its entry's key; an unmanaged one whose key is set uses that key;
        // any other value is returned unchanged.
        if (v == null || !TypeManager.isEntityClass(v.getClass())) return v;
        EntityEntry e = ObjectContext.findEntry(v);
        if (e != null) return new EntityRef(e.getType().getName(), e.getPrimaryKey().getValue());
        UserType t = types.getEntityType(v.getClass());
        return t.getMetaData().hasPrimaryKey(v) ? new EntityRef(t.getName(), t.getMetaData().getPrimaryKey(v).getValue()) : v;
    }

    private static boolean equalValues(Object a, Object b) {
        // Numbers compare by value across classes, so Long 2 equals BigDecimal 2.0, and an enum
        // equals the string of its name.
        if (a instanceof Number && b instanceof Number) return compareValues(a, b) == 0;
        if (a instanceof Enum && b instanceof String) return ((Enum)a).name().equals(b);
        return a.equals(b);
    }

    /** Orders values: nulls first, numbers by value, other comparable values naturally. */
    private static int compareValues(Object a, Object b) {
        // Null sorts first: null against 5 gives 0 - 1 = -1, and two nulls are equal.
        if (a == null || b == null) return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        if (a instanceof Number && b instanceof Number) {
            // Converting through toString lets Integer, Long, Double and BigDecimal values compare
            // exactly with one another.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof EntityRef && b instanceof EntityRef) return compareValues(((EntityRef)a).id, ((EntityRef)b).id);
        // Otherwise b must be an instance of a's comparable class, or an INVALID_VALUE error is
        // thrown.
        if (a instanceof Comparable && a.getClass().isInstance(b)) return ((Comparable)a).compareTo(b);
        throw ErrorMessages.INVALID_VALUE.create(a + " cannot be compared with " + b);
    }
}
