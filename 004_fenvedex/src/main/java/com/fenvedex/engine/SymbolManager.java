/*
 * Builds and holds the symbol table for one query: declared and implicit parameters, declared
 * fetch variables, and variables created on first use. readParameters and readFetch walk
 * declaration tokens and register each entry, while resolveSymbol and getParameter handle names
 * met later in the query. The numeric mode sets how strict this is. In mode 1, implicit symbols
 * are refused once declarations exist, and lookups are exact. Other modes also register a
 * lowercase alias prefixed with '*'. getVariables and getParameters hand out the results and call
 * complete or finish on each one.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OType;

final class SymbolManager {
    private final QueryContext context;
    private final int mode;
    private final TypeResolver typeSystem;
    private final PlanSpec pathContext;
    /**
     * Variables are kept in creation order, and each one's slot is its index in this list.
     */
    private ActiveList variables = new ActiveList(4);
    private boolean hasVariables;
    private ActiveList parameters = new ActiveList(4);
    private boolean parametersDeclared;
    /**
     * Maps a name to a Variable, ParameterExpr or expression node; a later put under the same name
     * replaces the earlier entry.
     */
    private HashMapping symbolTable = new HashMapping(11, 0.5f);

    SymbolManager(QueryContext context, int mode, TypeResolver typeSystem, PlanSpec pathContext) {
        this.context = context;
        this.mode = mode;
        this.typeSystem = typeSystem;
        this.pathContext = pathContext;
    }

    public void readParameters(Token declaration) {
        // Without a parameter-list child nothing is read and parametersDeclared stays false, so
        // getParameter keeps accepting implicit parameters.
        Token paramListNode = declaration.findChild(165);
        if (paramListNode == null) {
            return;
        }
        Token paramNode = paramListNode.firstChild();
        do {
            String paramName = paramNode.getText();
            Token typeNode = paramNode.firstChild();
            Class type = typeSystem.resolveType(typeNode.getText(), typeNode);
            addParameter(paramName, type);
        }
        while ((paramNode = paramNode.nextSibling()) != null);
        parametersDeclared = true;
    }

    public SortNode readFetch(Token declaration) {
        SortNode sortNode = null;
        Token fetchNode = declaration.findChild(103);
        if (fetchNode == null) {
            return null;
        }
        Token varNode = fetchNode.firstChild();
        do {
            // These entries get a fresh v$ name. If a variable results, it is re-pointed at the
            // root of its source, and a reference to it is added to a single SortNode created on
            // first need. The continue jumps to the loop condition, so the next sibling is still
            // reached, and these entries never set hasVariables.
            if (varNode.getKind() == 102) {   //fetch variable with a generated name
                Variable var = defineFetchVariable(newVariableName(), varNode, varNode, true);
                if (var != null) {
                    if (sortNode == null) {
                        sortNode = new SortNode(pathContext, "fetch");
                    }
                    var.setSource(var.getSource().getRoot());
                    sortNode.addChild(context.nodeFactory.createRef(var, varNode));
                }
                continue;
            }
            
            String varName = varNode.getText();
            Token initNode = varNode.firstChild();
            // Kinds 106 and 110 define an unjoined path variable, 113 a joined one, and any other
            // kind is a type-restricted declaration.
            switch (initNode.getKind()) {
                case 106:
                case 110:
                    defineFetchVariable(varName, varNode, initNode, false);
                    break;
                case 113:
                    defineFetchVariable(varName, varNode, initNode, true);
                    break;
                default:
                    addVariableDecl(varName, varNode, initNode);
                    break;
            }
            // Any name other than "this" records that declared variables exist, which later makes
            // resolveSymbol refuse implicit variables in mode 1.
            if (!"this".equals(varName)) {
                hasVariables = true;
            }
        } while ((varNode = varNode.nextSibling()) != null);
        return sortNode;
    }
    
    ParameterExpr getParameter(Token name) {
        if ((mode == 1) && parametersDeclared) {
            throw name.error(Messages.IMPLICIT_SYMBOL.format());
        }
        // Each call appends a new parameter; a repeated name replaces the table entry while the
        // earlier parameter stays in the list.
        return addParameter(name.getText(), null);
    }
    ParameterExpr addParameter(String name, Class declaredType) {
        ParameterExpr param = new ParameterExpr(pathContext, name, declaredType);
        parameters.add(param);
        symbolTable.put(name, param);
        return param;
    }

    private void addVariableDecl(String name, Token node, Token restrictionNode) {
        Class subEntity = typeSystem.resolveType(restrictionNode.getText(), restrictionNode);
        Token whereOp = restrictionNode.firstChild();
        createVariable(name, subEntity, whereOp == null, null, false);
    }
    private  Variable defineFetchVariable(String name, Token node, Token restrictionNode, boolean join) {
        Token valueNode = restrictionNode.firstChild();
        NodeFactory factory = context.nodeFactory;
        ExpressionNode expr = factory.createNode(valueNode);
        // A plain variable reference makes the name an alias of that variable, so no new variable
        // or filter is created and null is returned.
        if (expr instanceof VariableRef) {
            symbolTable.put(name, ((VariableRef)expr).getReferent());
            return null;
        }
        
        if (!(expr instanceof NodeBase)) {
            throw valueNode.getLeaf().error(
                Messages.INVALID_PATH.format(restrictionNode.firstChild().getLeaf().getText()));
        }
        PathExpr navExpr = (PathExpr)((NodeBase)expr).getNavigation();
            
        //create fetch variable with path expression initialization
        Variable var = createVariable(name, navExpr.getMember().getValueType().getSysType(), true, navExpr, join);

        ExpressionNode filterExpr;
        // A condition becomes a join between the path and the new variable. Otherwise a reference
        // to the variable is chained before the expression and combined through operator 21.
        // Either filter is added to the query context.
        if (expr instanceof ConditionNode) {
            filterExpr = new JoinNode(restrictionNode, join, factory.createRef(navExpr, restrictionNode),
                                                             factory.createRef(var, node));
        }
        else {
            ExpressionNode init = factory.createRef(var, node);
            init.setNext(expr);
            filterExpr = OperatorFactory2.create(restrictionNode, 21, init);
        }
        context.addFilter(filterExpr);

        return var;
    }
    
    Variable resolveSymbol(PathStep base, Token name) {
        // The checks run in this order: mode 2, a token not of kind 1, a known non-variable
        // symbol, a reserved word, or a member of the "this" type all give null. A known variable
        // is bound to base and returned.
        if (mode == 2) {
            return null;
        }

        if (name.getKind() != 1) { 
            return null;
        }

        String varName = name.getText();
        Variable var;
        Object sym = lookupSymbol(varName);
        if (sym != null) {
            if (!(sym instanceof Variable)) { 
                return null;
            }
            var = (Variable)sym;
            var.bind(base, false);
            return var;
        }

        if (QueryKeywords.isReserved(varName, mode)) {
            return null;
        }
        
        Object obj = lookupSymbol("this");
        if ((obj instanceof Variable) &&
            (((UserType)((Variable)obj).getType()).getMemberTable().lookup(varName) != null)) {
            return null;
        }
        
        OType valueType = base.getField().getType();
        Class declaredClass = Object.class;
        // For a multi-valued field the implicit variable takes the element's type; any other field
        // gives Object.
        if (valueType.isMulti()) {
            declaredClass = ((MultiType)valueType).getElementType().getSysType();
        }

        if ((mode == 1) && hasVariables) {
            throw name.error(Messages.IMPLICIT_SYMBOL.format());
        }

        var = createVariable(varName, declaredClass, true, base, false);
        return var;
    }

    Variable newVariable(Class declaredType, PathExpr init) {
        String name = newVariableName();
        return createVariable(name, declaredType, true, init, false);
    }
    private String newVariableName() {
        // Tries v$1, v$2 and so on against lookupSymbol; with v$1 and v$2 already taken, the
        // result is v$3.
        int i = 1;
        while (true) {
            String name = "v$" + i;
            if (lookupSymbol(name) == null) {
                return name;
            }
            i++;
        }
    }
    private Variable createVariable(String name, Class declaredType, boolean where, PathExpr init, boolean dependent) {
        int slot = variables.size();
        Variable var = new Variable(pathContext, slot, name, declaredType, where);
        if (init instanceof PathStep) {
            var.bind((PathStep)init, dependent);
        }
        variables.add(var);
        symbolTable.put(name, var);
        // Outside mode 1 the variable is also stored under '*' plus its lowercase name, so a
        // variable named Item can be found as item or ITEM through lookupSymbol.
        if (mode != 1) {
            symbolTable.put('*' + name.toLowerCase(), var);
        }
        return var;
    }

    public void putSymbol(String sym, ExpressionNode expr) {
        symbolTable.put(sym, expr);
    }

    Object lookupSymbol(String name) {
        Object obj = symbolTable.get(name);
        // The alias is tried only after an exact miss, so an exact name always wins over a
        // case-folded one.
        if ((obj == null) && (mode != 1)) {
            obj = symbolTable.get('*' + name.toLowerCase());
        }
        return obj;
    }
    public Variable[] getVariables() {
        int count =  variables.size();
        Variable[] result = new Variable[count];
        variables.toArray(result);
        for (int i = 0; i < count; i++) {
            result[i].complete();
        }
        return result;
    }
    public ParameterExpr[] getParameters() {
        int count =  parameters.size();
        ParameterExpr[] result = new ParameterExpr[count];
        parameters.toArray(result);
        for (int i = 0; i < count; i++) {
            result[i].finish();
        }
        return result;
    }

    //LOG
    public LogNode toLogNode() {
        LogNode result = new LogNode("symbolManager");
        LogNode paramNode = result.addChild("parameters");
        int count = parameters.size();
        for (int i = 0; i < count; i++) {
            ParameterExpr param = (ParameterExpr)parameters.get(i);
            paramNode.add(param.getLog());
        }
        LogNode varNode = result.addChild("variables");
        count = variables.size();
        for (int i = 0; i < count; i++) {
            Variable var = (Variable)variables.get(i);
            varNode.add(var.getLogNode());
        }
        return result;
    }
}
