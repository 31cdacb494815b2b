/*
 * Compiles a tree of ExpressionToken nodes into ExprNode plan nodes for one QueryProgram.
 * compileNode dispatches on the numeric token type to helper methods, which call back into
 * compileNode for child tokens and link sibling results into chains with setNext. Bare names are
 * resolved in this order: the symbol table, then a member of "this", then a class name. Dotted
 * access first tries navigation or a call on the left value, and otherwise falls back to static
 * calls, persistent metadata values or static fields. Some constructs also add join conditions or
 * assignments to the shared CompileContext, so the order of compilation affects what it holds.
 */
package com.fenvedex.query;

import com.fenvedex.spi.OType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.jdo.JDOHelper;

final class ExpressionCompiler {

    /**
     * Collects join conditions and assignments produced as side effects of compiling relations,
     * inverse fields and subquery aggregates.
     */
    private final CompileContext context;
    /**
     * Passed to Keywords.isValidName when checking named parameters; when it is 2,
     * compileFieldAccess also refuses to navigate from a register whose type is a MutableType.
     */
    private final int mode;
    private final SymbolTable symbols;
    private final CallResolver callResolver;
    /**
     * Resolves class names for static calls, static fields, instanceof and type checks, and
     * supplies type info for class literals.
     */
    private final ResultSpec classResolver;
    private final QueryProgram program;

    /**
     * Maps a token to its already compiled node; it is created on first use by cacheNode, and
     * compileNode wraps a hit in a WrapperNode instead of compiling the token again.
     */
    private ParamMap subtreeCache;
    /**
     * While set, naming a Variable raises this handler's error, and subquery aggregates are only
     * accepted while it is non-null.
     */
    private ParamHandler paramHandler;

    ExpressionCompiler(
            CompileContext context,
            int mode,
            ResultSpec classResolver,
            SymbolTable symbols,
            QueryProgram program) {
        this.context = context;
        this.mode = mode;
        this.classResolver = classResolver;
        this.symbols = symbols;
        this.callResolver = new CallResolver(program);
        this.program = program;
    }

    void setParamHandler(ParamHandler handler) {
        this.paramHandler = handler;
    }

    /**
     * Compiles every child of the token, in order, into one SelectNode. The do-while compiles the
     * first child before any null check, so the token must have at least one child. When the root
     * token's type is 104, each child node is also cached under its token, so any later compile of
     * that same token returns a WrapperNode around the shared node.
     */
    SelectNode compileTree(ExpressionToken token) {
        SelectNode list = new SelectNode(program, token);
        boolean cacheEnabled = token.getType() == 104;
        token = token.getFirstChild();
        do {
            ExprNode childNode = compileNode(token);
            if (cacheEnabled) {
                cacheNode(token, childNode);
            }
            list.add(childNode);
            token = token.getNext();
        } while (token != null);
        return list;
    }

    ExprNode compileNode(ExpressionToken token) {
        // A cache hit is wrapped rather than returned directly, so that callers can chain the
        // wrapper with setNext without overwriting the next link of the shared node.
        if (subtreeCache != null) {
            ExprNode node = (ExprNode) subtreeCache.get(token);
            if (node != null) {
                return new WrapperNode(token, node);
            }
        }

        ExpressionToken firstChild = token.getFirstChild();

        switch (token.getType()) {
        case 1:
        case 169:
            return resolveName(token);
        case 2:
            return new LiteralPlan(program, token, token.getValue(),
                    token.getValueType());
        case 6:
            return compileFieldOrCall(token);
        case 7:
        case 8:
            return compileParameter(token);
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
            return compileUnary(token, token.getType());
        // Type 29 compiles like a sequence (type 115) and then negates it.
        case 29:
            return new NotExpression(token, compileSequence(token));
        // Type 31 is the negated form of the type 119 null or membership check.
        case 31:
            return new NotExpression(token, compileIsNull(token));
        case 42:
        case 128:
            return new OrExpression(token, compileChain(
                    token,
                    token.getType(),
                    null));
        case 44:
        case 73:
            return new AndExpression(token, compileChain(
                    token,
                    token.getType(),
                    null));
        case 51:
        case 52:
        case 55:
        case 56:
        case 57:
        case 121:
            return compileBinary(token);
        case 59:
            return compileInstanceOf(token);
        // Types 61 and 62 are compiled as two-operand comparisons with the fixed patterns 22 and
        // 24 instead of their own token type.
        case 61:
            return compileUnary(token, 22);
        case 62:
            return compileUnary(token, 24);
        case 63:
            return compileCollectionOp(token);
        // Type 64 is the negated form of the type 63 empty check.
        case 64:
            return new NotExpression(token, compileCollectionOp(token));
        case 71:
        case 136:
        case 137:
            return BinaryNode.create(token, compileArguments(firstChild));
        case 77:
        case 88:
        case 118:
        case 120:
        case 139:
            return compileSubquery(token);
        case 78:
            return compileUpdateOp(token);
        case 80:
        case 112:
        case 141:
            return new LiteralPlan(program, token, token.getText(),
                    String.class);
        case 87:
        case 114:
        case 116:
        case 117:
        case 138:
        case 142:
        case 147:
            return StringNode.create(
                    token,
                    compileArguments(firstChild));
        case 89:
            return program.currentDateExpression(token);
        case 90:
            return program.currentTimeExpression(token);
        case 91:
            return program.currentTimestampExpression(token);
        // Type 99 adds no node of its own and compiles to whatever its single child compiles to.
        case 99:
            return compileNode(firstChild);
        case 115:
            return compileSequence(token);
        case 119:
            return compileIsNull(token);
        case 123:
            return compileNot(token);
        case 134:
            return new CollectionNode.Literal(token,
                    compileArguments(firstChild), false);
        case 144:
            return compileCast(token);
        case 170:
            return compileTypeCheck(token);
        case 181:
        case 182:
        case 183:
        case 184:
        case 185:
        case 186:
            // For types 181 to 186, an argument list child (type 14) makes a DateNode; without
            // one, the token is resolved like a plain name.
            if (firstChild != null
                    && firstChild.getType() == 14) {
                return new DateNode(
                        token,
                        compileArguments(firstChild));
            }
            return resolveName(token);
        default:
            // Any type not listed above must be 93, otherwise the internal check fails.
            InternalException.check(token.getType() == 93);
            return new DistinctExpression(compileNode(firstChild));
        }
    }

    /**
     * Turns a symbol-table row into the plan node for its kind: a Variable becomes a VariableNode,
     * a Navigator a NavigatorNode, and any other row a literal declared as Variable.class. While a
     * param handler is set, a Variable is rejected here, and the error is positioned at the name
     * token.
     */
    ExprNode compileTreeRow(Row row, ExpressionToken token) {
        if (paramHandler != null && row instanceof Variable) {

            token = token.getNameToken();
            throw token.withPosition(
                    paramHandler.error(
                            token.getText()));
        }

        ExprNode result;

        if (row instanceof Variable) {
            result = new VariableNode(
                    program,
                    (Variable) row,
                    token);
        } else if (row instanceof Navigator) {
            result = NavigatorNode.create(
                    program,
                    token,
                    (Navigator) row);
        } else {
            result = new LiteralPlan(
                    program,
                    token,
                    row,
                    Variable.class);
        }

        return result;
    }

    /**
     * The map is created lazily with initial capacity 11 and load factor 0.5; caching a token that
     * is already present replaces its node.
     */
    void cacheNode(ExpressionToken token, ExprNode node) {
        if (subtreeCache == null) {
            subtreeCache = new ParamMap(11, 0.5f);
        }
        subtreeCache.put(token, node);
    }

    /**
     * Looks the name up in the symbol table first: a QueryParameter becomes a ParamNode, a stored
     * ExprNode is returned as is, and any other entry is treated as a Row. When the name is
     * unknown and "this" is bound to a Variable, the name is tried as a member of this. If that
     * fails with a UserException the handler does not match, the failure is dropped and the name
     * is resolved as a class. A class that cannot be found becomes a syntax error, and any other
     * resolution error propagates.
     */
    private ExprNode resolveName(ExpressionToken token) {
        String varname = token.getText();

        Object object = symbols.lookup(varname);

        if (object instanceof QueryParameter) {
            QueryParameter param = (QueryParameter) object;
            return new ParamNode(program, param, token);
        }
        if (object != null) {
            if (object instanceof ExprNode) {
                return (ExprNode) object;
            }
            Row row = (Row) object;
            return compileTreeRow(row, token);
        }
        if (symbols.lookup("this") instanceof Variable) {
            try {
                // A synthetic type 169 token named "this" goes back through compileNode and
                // resolveName, so it resolves to the symbol-table entry for "this".
                ExprNode node = compileImplicitMember(
                        compileNode(new ExpressionToken(169, "this")),
                        varname,
                        token);
                if (node != null) {
                    return node;
                }
            } catch (UserException failure) {
                if (paramHandler != null
                        && paramHandler.matches(failure)) {
                    throw token.getNameToken().withPosition(
                            paramHandler.error(varname));
                }
            }
        }

        try {
            Class type = classResolver.resolveClass(
                    varname,
                    token);
            TypeInfo info = classResolver.getTypeInfo(type);
            return new LiteralPlan(program, token, info);
        } catch (UserException ex) {
            if (!ErrorMessages.CLASS_NOT_FOUND.matches(
                    ex)) {
                throw ex;
            }
            throw token.syntaxError();
        }
    }

    /**
     * Type 7 is a named parameter whose child must be a valid name for the current mode; type 8 is
     * positional, and its child must be of type 2, which gives a key such as "?1" for the child
     * text "1". The first use of a key registers the parameter through symbols.addParameter, and
     * later uses return the same QueryParameter. A key that is already bound to something other
     * than a parameter is a syntax error.
     */
    private ExprNode compileParameter(ExpressionToken token) {
        ExpressionToken arg = token.getFirstChild();
        Object object;
        String varName;
        if (token.getType() == 7) {

            if (!Keywords.isValidName(arg, mode)) {
                throw arg.syntaxError();
            }
            varName = arg.getText();
        } else {

            InternalException.check(token.getType() == 8);

            if (arg.getType() != 2) {
                throw arg.syntaxError();
            }
            varName = "?" + arg.getText();
        }
        object = symbols.lookup(varName);
        if (object == null) {
            object = symbols.addParameter(arg);
        } else if (!(object instanceof QueryParameter)) {
            throw arg.syntaxError();
        }

        QueryParameter param = (QueryParameter) object;
        return new ParamNode(program, param, token);
    }

    /**
     * A first child on the name token means it carries call arguments, so the name is compiled as
     * a method call on self; otherwise it is compiled as a field access.
     */
    private ExprNode compileImplicitMember(
            ExprNode self,
            String identifier,
            ExpressionToken token) {
        ExpressionToken arguments = token.getFirstChild();
        if (arguments != null) {
            return compileCallOnNode(token, self, identifier, arguments);
        }
        return compileFieldAccess(token, self, token, identifier);
    }

    /**
     * The first child is the left operand, the second child is the member name, and an optional
     * third child holds call arguments. An argument child of type 15 means there is no call, so
     * the field path below is used.
     */
    private ExprNode compileFieldOrCall(ExpressionToken token) {
        ExpressionToken left = token.getFirstChild();
        ExpressionToken right = left.getNext();

        String identifier = right.getText();

        if (left.getType() == 6) {
            left.getFullText();
        } else {
            left.getText();
        }

        ExpressionToken arguments = right.getNext();
        if (arguments != null
                && arguments.getType() != 15) {
            // The call is first tried as an instance call on the compiled left value; if that
            // throws, the left text is retried as a class name for a static call. "JDOHelper" maps
            // directly to the javax.jdo class, and if the static attempt also fails, the original
            // exception is rethrown.
            try {
                return compileCallOnNode(
                        token,
                        compileNode(left),
                        identifier,
                        arguments);
            } catch (RuntimeException ex) {
                try {
                    ExprNode arglist = compileArguments(arguments);
                    String className = left.getFullText();
                    Class type = "JDOHelper".equals(className)
                            ? JDOHelper.class
                            : classResolver.resolveClass(className, null);
                    return callResolver.resolveCall(
                            token,
                            type,
                            null,
                            identifier,
                            arglist);
                } catch (UserException e2) {
                    throw ex;
                }
            }
        }

        // As a field, the member is first tried as navigation from the left value. If that throws,
        // the left text is treated as a class, and its persistent metadata value is checked first,
        // then a public static field whose value is read once at compile time and used as a
        // literal.
        try {
            return compileFieldAccess(
                    token,
                    compileNode(left),
                    right,
                    identifier);
        } catch (RuntimeException ex) {
            String className = left.getFullText();

            Class type;

            try {
                type = classResolver.resolveClass(
                        className,
                        null);
            } catch (Exception e2) {
                throw ex;
            }

            try {
                ExprNode node = findPersistentField(type, identifier, token);
                if (node != null) {
                    return node;
                }

                Field field = type.getField(identifier);
                field.setAccessible(true);
                int mod = field.getModifiers();

                if ((mod & Modifier.STATIC) != 0) {

                    Object fieldValue = field.get(null);
                    return new LiteralPlan(program, token, fieldValue, field.getType());
                }
            } catch (NoSuchFieldException e2) {
            } catch (Exception e2) {
                // Other reflection failures rethrow the original navigation error, while a missing
                // field, or a field that is not static, falls through to the FIELD_NOT_FOUND error
                // below.
                throw ex;
            }

            throw right.withPosition(ErrorMessages.FIELD_NOT_FOUND.error(identifier,
                    type.getName()));
        }
    }

    /**
     * A "contains" call on a RelationNode with exactly one argument (a trailing type 15 token is
     * allowed) becomes a JoinNode between the relation and the member variable that
     * symbols.getMemberVariable returns. When there is no such variable, the call is resolved like
     * any other instance call, with no static class.
     */
    private ExprNode compileCallOnNode(
            ExpressionToken token,
            ExprNode left,
            String identifier,
            ExpressionToken firstArg) {

        ExpressionToken arg0;

        if ("contains".equals(identifier)
                && left instanceof RelationNode) {
            Relation relation = ((RelationNode) left).getRelation();

            arg0 = firstArg.getFirstChild();
            ExpressionToken more = arg0.getNext();

            if (relation != null
                    && (more == null
                            || more.getType() == 15)) {
                Variable var = symbols.getMemberVariable(relation, arg0);
                if (var != null) {
                    return new JoinNode(
                            null,
                            false,
                            left,
                            compileTreeRow(var, null));
                }
            }
        }

        ExprNode arglist = compileArguments(firstArg);

        return callResolver.resolveCall(
                token,
                null,
                left,
                identifier,
                arglist);
    }

    /**
     * The token must be a type 14 argument list. Returns null when it has no arguments, and
     * otherwise returns the head of a setNext chain of the compiled arguments, skipping every type
     * 15 token.
     */
    private ExprNode compileArguments(ExpressionToken token) {

        InternalException.check(token.getType() == 14);

        token = token.getFirstChild();
        if (token == null
                || token.getType() == 15) {
            return null;
        }

        ExprNode first = compileNode(token);
        ExprNode last = first;

        while ((token = token.getNext()) != null) {
            if (token.getType() != 15) {
                ExprNode node = compileNode(token);
                last.setNext(node);
                last = node;
            }
        }
        return first;
    }

    /**
     * Navigation needs the target type of the left register to be an UpdateTypeInfo, and in mode 2
     * the left register must not be a MutableType. Mapped members are handled first: hidden ones
     * are refused, inverse ones become a new variable joined back through the mappedBy member,
     * relations go through resolveRelation, and the rest become a MemberNode. Unmapped names are
     * looked up in persistent metadata and then as public static final fields. A non-static public
     * field gives a MemberNode, and any failure in this lookup is reported as FIELD_NOT_FOUND.
     */
    private ExprNode compileFieldAccess(
            ExpressionToken token,
            ExprNode left,
            ExpressionToken right,
            String identifier) {
        OType otype = left.getRegister().getType();
        OType targetType = otype.getTargetType();

        if ((otype instanceof MutableType && mode == 2)
                || !(targetType instanceof UpdateTypeInfo)) {
            throw ErrorMessages.INVALID_NAVIGATION.error(
                    otype.getName(),
                    identifier);
        }
        UpdateTypeInfo info = (UpdateTypeInfo) targetType;
        MemberMap members = info.getMembers();
        if (members == null) {
            throw right.withPosition(
                    ErrorMessages.FIELD_NOT_FOUND
                            .error(identifier, otype.getName()));
        }

        FieldMapping mapping = members.getMember(identifier);

        if (mapping != null) {
            FieldDescriptor field = mapping.getField();
            if (field.isHidden()) {
                throw right.withPosition(
                        ErrorMessages.INACCESSIBLE_FIELD.error(identifier, otype.getName()));
            }
            // For an inverse field, a fresh variable of the mapped value type is returned. The
            // condition that links its mappedBy navigation back to the left value is added to the
            // context instead of being returned.
            if (field.isInverse()) {
                info = (UpdateTypeInfo) mapping.getValueType();
                Variable var = symbols.createVariable(info.getSysType(), null);
                ExprNode node = new VariableNode(program, var, right);
                if (left instanceof VariableNode) {
                    var.setOrigin(((VariableNode) left).getVariable());
                }
                ExprNode inverse = compileTreeRow(
                        (Relation) var.navigate(
                                info.getMembers().getMember(field.getMappedBy())),
                        right);
                context.addCondition(
                        new JoinNode(
                                null,
                                false,
                                inverse,
                                left));

                return node;
            }

            // The cache WrapperNode is looked through so that a cached link node can still be
            // navigated.
            ExprNode target = left instanceof WrapperNode
                    ? ((WrapperNode) left).getOperand()
                    : left;
            if (target instanceof LinkNode) {
                ExprNode relation = resolveRelation(
                        token,
                        right,
                        target,
                        otype,
                        mapping);
                if (relation != null) {
                    // When the left value came from the cache, the navigation is registered as an
                    // assignment Result and that Result is returned, instead of the bare relation.
                    if (target == left) {
                        return relation;
                    }
                    AssignNode.Result res = new AssignNode.Result(
                            right,
                            relation);
                    context.addAssignment(res);
                    return res;
                }
            }

            return new MemberNode(token, left, identifier);
        }

        Field field;
        try {
            Class type = otype.getSysType();

            ExprNode node = findPersistentField(type, identifier, token);
            if (node != null) {
                return node;
            }

            field = type.getField(identifier);
            field.setAccessible(true);
            int mod = field.getModifiers();

            if ((mod & Modifier.STATIC) != 0) {
                if ((mod & Modifier.FINAL) == 0) {
                    throw token.withPosition(ErrorMessages.NON_FINAL_STATIC_FIELD.error(
                            identifier, otype.getName()));
                }

                Object fieldValue = field.get(null);
                return new LiteralPlan(program, token, fieldValue, field.getType());
            }
        } catch (Exception ex) {
            throw right.withPosition(ErrorMessages.FIELD_NOT_FOUND.error(
                    identifier,
                    otype.getName()));
        }

        return new MemberNode(token, left, identifier);

    }

    /**
     * Scans the declared metadata fields of a persistable type for an exact name match and returns
     * that field's value as a literal typed by its type definition's Java type. Returns null for
     * types that are not persistable and for names with no match.
     */
    private ExprNode findPersistentField(
            Class type,
            String identifier,
            ExpressionToken token) {
        OType otype = classResolver.getType(type);
        if (otype.isPersistable()) {
            for (FieldDescriptor fieldSource : ((UpdateTypeInfo) otype).getMetadata().getFields()) {
                if (identifier.equals(fieldSource.getName())) {
                    return new LiteralPlan(
                            program,
                            token,
                            fieldSource.getValue(),
                            fieldSource
                                    .getTypeDef()
                                    .getJavaType());
                }
            }
        }
        return null;
    }

    /**
     * Finds the navigator for a mapped member starting from a variable, an embedded node on an
     * embeddable type, or a relation node, and compiles it as a row. Returns null when none of
     * these cases applies or navigate yields nothing, so the caller falls back to a MemberNode.
     */
    private ExprNode resolveRelation(
            ExpressionToken token,
            ExpressionToken right,
            ExprNode node,
            OType targetType,
            FieldMapping field) {
        if (node instanceof VariableNode) {
            Navigator nav = ((VariableNode) node).getVariable().navigate(field);
            if (nav != null) {
                return compileTreeRow(nav, right);
            }
        }
        if (node instanceof EmbeddedNode
                && targetType.isEmbeddable()) {
            EmbeddedNode embedded = (EmbeddedNode) node;
            EmbeddedNavigator embeddedNav = embedded.getBase().resolveMember(embedded, field);
            if (embeddedNav != null) {
                return compileTreeRow(embeddedNav, right);
            }
        } else if (node instanceof RelationNode) {

            // A relation node needs its own variable before it can be navigated further;
            // ensureRelationVar creates it on first use.
            Navigator nav = ensureRelationVar(node).navigate(field);
            if (nav != null) {
                return compileTreeRow(nav, right);
            }
        }
        return null;
    }

    /**
     * Returns the variable bound to the node's navigator and creates it on the first call. Because
     * setVariable stores it on the navigator, the join condition is added to the context only once
     * per navigator. The param handler is cleared while the join is built, so compileTreeRow does
     * not reject the new Variable, and it is restored in finally. An embedded navigator is linked
     * by a pattern 21 comparison of the new variable with the node; others get a JoinNode.
     */
    private Variable ensureRelationVar(ExprNode node) {
        Navigator nav = ((NavigatorNode) node).getNavigator();
        Variable var = nav.getVariable();

        if (var == null) {
            OType type = nav.getSource().getType();
            var = symbols
                    .createVariable(
                            type.getTargetType().getSysType(),
                            ((NavigatorNode) node).getNavigator());
            nav.setVariable(var);

            ParamHandler savedHandler = paramHandler;
            paramHandler = null;
            try {
                ExprNode varNode = compileTreeRow(var, null);
                ExprNode join;
                if (nav instanceof EmbeddedNavigator) {

                    varNode.setNext(node);
                    join = ComparisonNode.create(
                            null,
                            21,
                            varNode);
                } else {
                    join = new JoinNode(null, true, node, varNode);
                }
                context.addCondition(join);
            } finally {
                paramHandler = savedHandler;
            }
        }
        return var;
    }

    /**
     * Aggregates are only valid while a param handler is set, and the handler is cleared while the
     * argument compiles. A leading type 94 argument marks the aggregate as distinct and is
     * skipped. The resulting AssignNode is both registered in the context and returned as the
     * expression.
     */
    private ExprNode compileSubquery(ExpressionToken token) {
        ParamHandler savedHandler = paramHandler;
        if (savedHandler == null) {
            throw token.withPosition(
                    ErrorMessages.MISPLACED_AGGREGATE.error(token.getText()));
        }
        paramHandler = null;

        ExpressionToken args = token.getFirstChild();

        InternalException.check(
                args.getType() == 14);

        ExpressionToken subquery;
        subquery = args.getFirstChild();

        boolean distinct = false;
        if (subquery.getType() == 94) {
            subquery = subquery.getNext();
            distinct = true;
        }
        ExprNode node = compileNode(subquery);
        paramHandler = savedHandler;
        AssignNode assign = AssignNode.create(token, distinct, node);
        context.addAssignment(assign);

        return assign;
    }

    /**
     * Compiles the single operand and wraps it in an EmptyCheck with the flag false; type 64
     * negates this result.
     */
    private ExprNode compileCollectionOp(ExpressionToken token) {

        ExpressionToken arg = token.getFirstChild();
        ExprNode result = compileNode(arg);

        result = new CollectionNode.EmptyCheck(
                token,
                result,
                false);

        return result;
    }

    /**
     * The operand chain is built as right then left. When there is no second child, right is a
     * null literal, which makes this a check against null.
     */
    private ExprNode compileIsNull(ExpressionToken token) {
        ExpressionToken arg = token.getFirstChild();
        ExprNode left = compileNode(arg);
        ExprNode right;
        if ((arg = arg.getNext()) != null) {
            right = compileNode(arg);
        } else {

            right = new LiteralPlan(program, token, (Object) null,
                    Object.class);
        }
        right.setNext(left);
        return new CollectionNode.MemberCheck(token, right);
    }

    /**
     * Compiles the first token directly, then appends its siblings until the end or the first type
     * 15 token. A sibling of type 99 is replaced by its child before it is compiled.
     */
    private ExprNode compileList(ExpressionToken token) {
        ExprNode first = compileNode(token);
        ExprNode last = first;

        while ((token = token.getNext()) != null
                && token.getType() != 15) {
            int pattern = token.getType();
            ExpressionToken element = token;
            if (pattern == 99) {
                element = token.getFirstChild();
            }
            ExprNode node = compileNode(element);
            last.setNext(node);
            last = node;

        }
        return first;
    }

    /**
     * Builds a two-operand comparison with the given pattern. A missing or type 15 second operand
     * is replaced by a null literal.
     */
    private ExprNode compileUnary(ExpressionToken token, int pattern) {
        ExpressionToken arg = token.getFirstChild();
        ExprNode first = compileNode(arg);

        if ((arg = arg.getNext()) == null
                || arg.getType() == 15) {

            first.setNext(
                    new LiteralPlan(program, token, (Object) null,
                            Object.class));
        } else {
            ExprNode second = compileNode(arg);
            first.setNext(second);
        }

        return ComparisonNode.create(token, pattern, first);
    }

    /**
     * The source is the first child of the target's sibling, and the operation is the source's
     * next sibling. The target node is chained to the source, while a WrapperNode around it is
     * chained to the operation, so one target node is used in two chains without its own next link
     * changing. The result is the AND of a pattern 28 comparison on the first chain and a pattern
     * 26 comparison on the second.
     */
    private ExprNode compileUpdateOp(ExpressionToken action) {
        ExpressionToken target = action.getFirstChild();
        ExpressionToken source = target.getNext().getFirstChild();
        ExpressionToken operation = source.getNext();

        ExprNode targetNode = compileNode(target);
        targetNode.setNext(compileNode(source));
        ExprNode wrappedNode = new WrapperNode(target, targetNode);

        wrappedNode.setNext(compileNode(operation));

        if (targetNode instanceof NavigatorNode) {
            ((NavigatorNode) targetNode).getNavigator().markUsed();
        }

        ExprNode checkPre = ComparisonNode.create(action, 28,
                targetNode);
        checkPre.setNext(ComparisonNode.create(action, 26,
                wrappedNode));
        return new AndExpression(action, checkPre);
    }

    /**
     * Compiles the children of the token as one list (see compileList) and wraps them in a
     * StringNode.List.
     */
    private ExprNode compileSequence(ExpressionToken token) {
        ExpressionToken arg = token.getFirstChild();
        ExprNode result = compileList(arg);
        result = new StringNode.List(token, result);
        return result;
    }

    /**
     * Flattens nested tokens of the same type into one operand chain, which comes out in reverse
     * order. Example: for X(X(a,b),c), the inner call returns b linked to a, and the outer call
     * links c to that chain, giving c, b, a.
     */
    private ExprNode compileChain(ExpressionToken token, int pattern,
            ExprNode node) {
        ExprNode result;
        if (token.getType() == pattern) {
            ExpressionToken second = token.getFirstChild();
            ExprNode first = compileChain(second, pattern, node);
            result = compileChain(second.getNext(), pattern, first);
        } else {
            result = compileNode(token);
            result.setNext(node);
        }
        return result;
    }

    /**
     * When ComparisonNode.fromToken maps the operand's type to a pattern other than 23 or 24, the
     * operand's own operands are compiled as a comparison with that pattern and no NOT node is
     * made. In every other case the operand is negated, and a NotExpression operand has its NOT
     * removed instead of gaining a second one.
     */
    private ExprNode compileNot(ExpressionToken token) {
        ExpressionToken arg = token.getFirstChild();

        int pattern = ComparisonNode.fromToken(arg.getType());
        if (pattern < 0 || pattern == 23
                || pattern == 24) {
            ExprNode expr = compileNode(arg);
            if (expr instanceof NotExpression) {
                return ((NotExpression) expr).getOperand();
            }
            return new NotExpression(token, expr);
        }

        return compileUnary(arg, pattern);
    }

    /**
     * The second operand is optional; with only one child, BinaryNode.create receives a chain of
     * length one.
     */
    private ExprNode compileBinary(ExpressionToken token) {
        ExpressionToken arg = token.getFirstChild();
        ExprNode first = compileNode(arg);

        if ((arg = arg.getNext()) != null) {
            first.setNext(compileNode(arg));
        }
        return BinaryNode.create(token, first);
    }

    /**
     * The first child must be a type 14 list, and only the first entry in that list is compiled
     * and cast.
     */
    private ExprNode compileCast(ExpressionToken token) {
        ExpressionToken arg = token.getFirstChild();

        InternalException.check(
                arg.getType() == 14);

        ExprNode node = compileNode(arg.getFirstChild());
        return TypeNode.create(token, node);
    }

    /**
     * The class to test against is named by this token's own text, not by a child token.
     */
    private ExprNode compileInstanceOf(ExpressionToken token) {
        ExprNode node = compileNode(token.getFirstChild());
        return TypeNode.createInstanceOf(
                token,
                node,
                classResolver.resolveClass(
                        token.getText(), null));
    }

    /**
     * The class name is the full text of the second child, so a dotted name is kept whole.
     */
    private ExprNode compileTypeCheck(ExpressionToken token) {
        ExpressionToken left = token.getFirstChild();
        ExprNode node = compileNode(left);

        String name = left.getNext().getFullText();

        return TypeNode.createTypeCheck(token, node,
                classResolver.resolveClass(name, null));
    }

}
