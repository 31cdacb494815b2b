package com.fenvedex.engine;

/**
 * Query plan node of a <code>distinct</code> clause.
 */
public class DistinctPlan extends GroupPlan {

	/** Create a new instance. */
	public DistinctPlan(final QueryPlanNode stmtNode, final SourceNode host, final SourceNode src, final ActiveList keys) {
		// Distinct is planned as grouping on the given keys.
		super(stmtNode, host, src, keys);
	}
	
	@Override String planName() { return "distinctPlan"; }
	
	@Override public String toString() {
		return "distinct(" + this.keys + ")";
	}

}
