package com.fenvedex.engine;

//
// A plan that filters merged results by an expression.
// 
public final class MergeFilterPlan extends QueryPlanNode {
    
    //
    // The filter condition that is evaluated for each instance.
    //
    private final ExpressionNode filter;
    
    /**
     * The filter is stored as given. toString dereferences it, so a null filter fails there.
     */
    public MergeFilterPlan(PlanSpec spec, ExpressionNode filter) {
        super(spec);
        this.filter = filter;
    }
    
    public ExpressionNode getFilter() {
        return filter;
    }
    
    //
    // Not supported by this plan.
    //
    @Override
    public boolean supportsIndex(int field) {
        // Always throws, so callers must not ask this plan about index support.
        throw new InternalException();
    }
    
    @Override
    public LogNode describe(boolean verbose) {
        LogNode node = new LogNode("mergeFilterPlan");
        describeTo(node);
        return node;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("mergeFilter(").append(filter.toString()).append(')');
        return sb.toString();
    }
}
