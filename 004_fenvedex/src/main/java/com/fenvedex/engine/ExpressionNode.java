package com.fenvedex.engine;

import java.util.Collection;
import java.util.Map;

/**
 * A node of a query expression; nodes can be chained through next.
 */
public abstract class ExpressionNode implements Cursor, Lifecycle {

    final PlanSpec plan;
    final int slot;
    final Token token;
    Register register;
    ExpressionNode next; /* Next expression or null */
    ExpressionNode nextNonNull; /* next node in the chain that has an operator */

    int variableMask; /* bit i <==> node requires variable i for calculation */
    int directVariableMask; /* mask of directly used variables */

    BitMask extension;
    BitMask[] bits; /* one entry per plan variable */

    ExpressionNode(PlanSpec plan, Token token) {
        this.plan = plan;
        // The slot is fixed from the plan context's index at construction time.
        this.slot = this.plan.getContext().index;
        this.token = token;
    }

    /* Finds the next node that has an operator and allocates the bits array. */
    public void initNext() {
        // Skips chained nodes whose getOperator() returns null.
        nextNonNull = next;
        while (nextNonNull != null && nextNonNull.getOperator() == null) {
            nextNonNull = nextNonNull.next;
        }
        // One entry per plan variable, so the array must be reallocated if the variable count
        // changes.
        bits = new BitMask[plan.getVariables().length];
    }

    public abstract int compute(BitMask registerArray);

    /**
     * If exactly one of the two nodes is an untyped parameter,
     * assigns it the type of the other node.
     */
    static void unifyRegisters(ExpressionNode left, ExpressionNode right) {
        // A side counts as typed unless it is a parameter register with no declared type.
        boolean leftTyped = !(left.getRegister() instanceof ParameterRegister);
        if (!leftTyped) {
            leftTyped = ((ParameterRegister)left.getRegister()).getDeclaredType()!=null;
        }
        boolean rightTyped = !(right.getRegister() instanceof ParameterRegister);
        if (!rightTyped) {
            rightTyped = ((ParameterRegister)right.getRegister()).getDeclaredType()!=null;
        }
        // Only when exactly one side is typed; if both or neither are typed, nothing changes.
        if (leftTyped != rightTyped) {
            ((ParameterRegister)(leftTyped ? right.getRegister() : left.getRegister())).setDeclaredType(leftTyped ? left.getType() : right.getType());
        }
    }

    public ExpressionNode withVariable(Variable newVar) {
        return this;
    }

    public final Token getToken() {
        return token;
    }

    public final Register getRegister() {
        return register;
    }

    /** The number of nodes in the chain starting at this node. */
    public final int countChain() {
        int count = 0;
        for (ExpressionNode exp = this; exp != null; exp = exp.next) {
            count++;
        }
        return count;
    }

    public abstract Class getType();

    public boolean isType(Class cl) {
        return TypeHelper.isAssignable(cl, getType());
    }

    public final boolean isBoolean() {
        return isType(Boolean.class) || TypeHelper.isBooleanType(getType(), true);
    }

    public final boolean isInteger() {
        return isType(Integer.class) || TypeHelper.isIntegerType(getType(), true);
    }

    public final boolean isDouble() {
        return isType(Double.class) || TypeHelper.isDecimalType(getType(), true);
    }

    public final boolean isString() {
        if (isType(String.class)) return true;
        final Class type = getType();
        // Object and char types are also accepted as string-compatible.
        return type == Object.class || type == char.class || type == Character.class;
    }

    public final boolean isCollection() {
        return isType(Collection.class);
    }

    public final boolean isMap() {
        return isType(Map.class);
    }

    public final boolean isCollectionOrMap() {
        return isCollection() || isMap();
    }

    public final void setValue(Value newValue) {
        register.setValue(newValue);
    }

    final void setRegister(Register reg) {
        // Copies the value into the existing register, which must already be set; the register
        // object itself is not replaced.
        register.copyFrom(reg);
    }

    final void setObject(Object object) {
        register.setObject(object);
    }

    final void setBoolean(boolean newValue) {
        register.setBoolean(newValue);
    }

    final void setNull() {
        register.setValue(NullValue.INSTANCE);
    }

    public final void setNext(ExpressionNode newNext) {
        this.next = newNext;
    }

    public final ExpressionNode getNext() {
        return next;
    }

    public final int getVariableMask() {
        return variableMask;
    }

    public final int getDirectVariableMask() {
        return directVariableMask;
    }

    public boolean canMerge(Variable v, int varMask, int directVarMask) {
        return false;
    }

    public final BitMask getExtension() {
        return extension;
    }

    public final BitMask getBit(int i) {
        return bits[i];
    }

    /** Whether all the variables of this node are in the given mask. */
    public final boolean isCompatible(int requiredVariableMask) {
        // For example, variableMask 0b101 is compatible with required mask 0b111 but not with
        // 0b011.
        return (variableMask & ~requiredVariableMask) == 0;
    }

    /** Whether this node does not use the given variable. */
    public final boolean isCompatibleWith(Variable v) {
        return (v.getMask()&variableMask) == 0;
    }

    /** Whether the variables of this node are within directVarMask
     *  but not all within a non zero varMask. */
    public final boolean isMatching(int varMask, int directVarMask) {
        // For example, with mask 0b011 and direct mask 0b111, a node using 0b100 matches, while
        // one using 0b001 fails because it lies within mask.
        if ((variableMask & ~directVarMask) != 0) return false;
        if (varMask != 0 && (variableMask & ~varMask) == 0) return false;
        return true;
    }

    public boolean isRegisterOf(Object register) {
        return this.register == register;
    }

    public int estimateCost(BinaryFormat format, boolean isUse) {
        return -1;
    }

    public int getBranchCount() {
        return 1;
    }

    public double getSelectivity() {
        return 1.05;
    }

    public void prepare() {
        /* no action. */
    }

    public final boolean isReady() {
        // prepare runs before the register value is read.
        prepare();
        return register.getValue().isDefined();
    }

    public final void prepareWith(Object valueToInit) {
        // valueToInit is ignored; this only calls prepare.
        prepare();
    }

    public abstract Cursor getOperator();

    /**
     * Combines the operators of a node and all its following nodes.
     */
    public static Cursor toOperator(ExpressionNode node) {
        Cursor op = node.getOperator();
        // Combines operators in chain order, starting with this node's own operator.
        while ((node = node.next) != null) {
            op = Operators.combine(op, node.getOperator());
        }
        return op;
    }

    public void release() {
        register.reset();
    }

    public LogNode toNode() {
        final LogNode n = new LogNode(getTypeName());
        n.put("exp", toString());
        if (getType()!=null) {
            n.put("type", getType().getName());
        }
        n.put("var", new BitMask(variableMask));
        n.put("directVar", new BitMask(directVariableMask));
        n.put("ext", extension);
        return n;
    }

    abstract String getTypeName();

    String getLabel() {
        return null;
    }

}
