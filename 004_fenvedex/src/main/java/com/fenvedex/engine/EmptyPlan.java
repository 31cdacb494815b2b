/*
 * A query plan node that yields nothing: it reports every register as empty, supports no index,
 * binds no inputs and returns a shared empty cursor, at a fixed cost of 1.
 */
package com.fenvedex.engine;

/**
 * An execution plan that selects no objects.
 *
 */
public final class EmptyPlan extends QueryPlanNode {

    public EmptyPlan(PlanSpec spec) {
        super(spec);
        
        this.regMask = BitMask.EMPTY;
        // One slot per register, so the array length still matches the spec's register count
        // although no mask is ever stored.
        this.regMasks = new BitMask[spec.getRegisters().length];
        this.cost = 1;
    }
    
    @Override
    public boolean supportsIndex(int index) {
        return false;
    }
    
    @Override
    public boolean isEmptyFor(Register r) {
        return true;
    }
    
    @Override
    public int bindInput(ExpressionNode[] expressions, boolean consistentOnly, int off, InputHints hints) {
        // Returns off unchanged because this plan consumes no expressions.
        return off;
    }

    @Override
    public Executable createCursor(boolean snapshot) {
        return NoOpListener.EMPTY;
    }

    @Override
    public LogNode describePlan(boolean detailed) {
        LogNode node = new LogNode("emptyPlan");
        describeTo(node);
        return node;
    }

    @Override
    public String toString() {
        return "empty()";
    }
}
