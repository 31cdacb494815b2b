/*
 * Builds candidate query plans bottom-up over subsets of the query variables, each subset encoded
 * as a bit mask in which bit i stands for variables[i]. plan() first fills the list for each
 * bindable single variable, then walks every larger mask in ascending order and extends the plans
 * of each one-bit-smaller subset with the missing variable through scan plans and merged plans. It
 * returns the list for the full mask. The fields variable, mask, subset, mergedMask, bitFilter and
 * indexed carry state between steps, so analyzeFilter() must run for the current variable and
 * masks before planScan() or combinePlans() read them. When tracing is on, traceNode is a cursor
 * into a LogNode tree that the enter and exit methods move in matched pairs.
 */
package com.fenvedex.engine;

final class QueryPlanner {

	final QueryContext context;
	private final PlanSpec planSpec;
	private final Variable[] variables;
	private final ExpressionNode filter;
	private final boolean requiresMatch;
	private Variable variable;
	private int subset;
	private int mask;
	private int mergedMask;
	private BitMask bitFilter;
	private boolean indexed;

	// Plans and Trace
	private final PlanList[] plansByMask;
	private final Logger tracer;
	final boolean tracing;
	private LogNode traceNode;
	
   //----------------- Construction
	
	QueryPlanner(ExpressionNode filter, QueryContext context, PlanSpec planSpec) {
		this.context = context;
		this.planSpec = planSpec;
		this.variables = planSpec.getVariables();
		this.filter = filter;
		this.requiresMatch = context.requiresMatch;

		// One plan list per subset: with 3 variables there are 8 lists, and index 5 (binary 101)
		// holds plans covering variables[0] and variables[2].
		this.plansByMask = new PlanList[1 << variables.length];
		for (int i = plansByMask.length; i-- > 0;) {
			plansByMask[i] = new PlanList(false, false);
		}
		
		// Initialize Tracing
		this.tracer = context.logger;
		this.tracing = context.tracing; 
	}
		
	/**
	 * Creates plans for the query and returns the plans that cover all the
	 * query variables.
	 */
	QueryPlanNode[] plan() {

		// Create new trace tree
		startTrace();
		
		// 1/ Plan an OR filter
		if (filter instanceof OrNode) {
			// An OR filter is planned first, straight into the full-mask list, before the subset
			// search adds its own plans there.
			planEntityOrder();
		}

		// 2/ Perform dynamic programming to create the query plans for every
		//    combination of variables, from a single variable to all variables.
		// 2.1/ Create all plans for a single variable from expression conditions
		for (int i = 0; i < variables.length; i++) {
			variable = variables[i];
			mask = 1 << i;
			// subset is still 0 during this loop, since only planCombinations() assigns it, so
			// bindability and analyzeFilter() see no other variable as bound.
			if (!variable.isBindable(subset)) continue;
			if (!analyzeFilter()) continue;
			planVariable();
		}
		// 2.2/ Create all plans for multiple variable combinations
		int count = 1 << variables.length;
		// Starts at 3, the first mask with two bits, and skips powers of two because those are
		// single variables already handled. Ascending order means removing any bit gives a smaller
		// mask that is already planned: for mask 6, the subsets 4 and 2 were filled in the first
		// loop.
		for (int i = 3; i < count; i++) {
			if ((i & (i - 1)) == 0) continue;
			mask = i;
			planCombinations();
		}
		// Only the full-mask list is returned; the lists for smaller masks serve only as inputs to
		// larger ones.
		QueryPlanNode[] plans = plansByMask[count - 1].toArray();

		// Write the trace tree
		finishTrace();

		return plans;
		
	}

	private void planVariable() {
		
		// Start tracing
		enterStep();
		
		// Obtain all plans by executing all planners
		PlanList plans = plansByMask[mask];
		// A filter compatible with an empty set of bound variables is turned into condition plans;
		// otherwise the variable is planned by scanning.
		if (filter != null && filter.isCompatible(0)) {
			planWithFilter(plans);
		} else {
			planScan(plans);
		}
		
		// End tracing
		exitStep(plans);
		
	}

	private void planWithFilter(PlanList plans) {
		EmptyPlan emptyPlan = new EmptyPlan(planSpec);
		UserType userType = (UserType) variable.getType();
		// Two alternatives over the same NodeFilter: one binds through the declared user type and
		// one through the variable's raw type, each over an empty base plan.
		BindingTypePlan bindingPlan =
				new BindingTypePlan(planSpec, variable, userType, AccessValues.DEFAULT, variable.getBinding());
		BindingTypePlan typedPlan =
				new BindingTypePlan(planSpec, variable, variable.getRawType(), AccessValues.DEFAULT, variable.getBinding());
		NodeFilter nodeFilter = new NodeFilter(filter, null, null);
		addPlan(plans, new ConditionPlan(planSpec, nodeFilter, bindingPlan, emptyPlan));
		addPlan(plans, new ConditionPlan(planSpec, nodeFilter, typedPlan, emptyPlan));
	}

	private void planCombinations() {
		
		// Start tracing
		enterStep();
		
		// Obtain all plans by executing all planners
		PlanList plans = plansByMask[mask];
		// Each set bit j is tried as the last variable added, so a mask with k bits can draw on up
		// to k smaller subsets.
		for (int j = variables.length; j-- > 0;) {
			if (((mask >> j) & 1) == 0) continue;
			variable = variables[j];
			// subset is a field, read later by analyzeFilter(), applyFilter() and needsScan() for
			// this same variable.
			subset = mask & ~(1 << j);
			if (!variable.isBindable(subset)) continue;
			// A subset that produced no plans contributes nothing to this mask.
			QueryPlanNode plan = plansByMask[subset].getHead();
			if (plan == null) continue;
			combinePlans(plan, plans);
		}
		
		// End tracing
		exitStep(plans);
		
	}

	private void combinePlans(QueryPlanNode plan, PlanList plans) {
		// When the filter gives no reason to plan the new variable, the subset's plans are copied
		// unchanged into this mask's list.
		if (!analyzeFilter()) {
			while (plan != null) {
				addPlan(plans, plan);
				plan = plan.getNext();
			}
			return;
		}
		enterSubStep();
		PlanList scanPlans = new PlanList(false, false);
		// Scan plans for the new variable are built once and reused against every plan of the
		// subset.
		planScan(scanPlans);
		exitSubStep(scanPlans);
		enterAllPlans();
		while (plan != null) {
			// A plan whose field mask already holds the new variable's bit covers it and is kept
			// as is; any other plan is paired with every scan plan, giving plans times scans
			// merged plans.
			if ((((1 << variable.getIndex()) & ~plan.getFieldMask())) == 0) {
				addPlan(plans, plan);
			} else {
				QueryPlanNode scanPlan = scanPlans.getHead();
				while (scanPlan != null) {
					QueryPlanNode basePlan;
					// If the scan plan's register mask does not cover the combined filter bits,
					// the filter is applied to the base side before merging.
					if ((bitFilter != null) && !scanPlan.getRegMask().covers(bitFilter)) {
						basePlan = applyFilter(plan);
					} else {
						basePlan = plan;
					}
					addPlan(plans, new MergedPlan(basePlan, scanPlan, requiresMatch, mergedMask, bitFilter));		 
					scanPlan = scanPlan.getNext();
				}
			}
			plan = plan.getNext();
		}
		exitAllPlans();
	}

	/**
	 * Add all filters referencing variables available in plan and the new variable
	 */
	private QueryPlanNode applyFilter(QueryPlanNode plan) {
		// Only variables in subset are considered; each whose register mask, widened by the plan's
		// register mask at that index, intersects bitFilter wraps the plan in one more
		// ExpressionPlan, so the result may nest several layers.
		for (int i = variables.length; i-- > 0;) {
			if (((subset >> i) & 1) == 0) continue;
			Variable var = variables[i];
			BitMask varMask = var.getRegMask();
			if (!bitFilter.intersects(varMask)) continue;
			BitMask planMask = plan.getRegMaskAt(i);
			if (planMask != null) {
				// Copied before or-ing so the variable's own register mask stays unchanged.
				varMask = varMask.copy();
				varMask.or(planMask);
			}
			if (bitFilter.intersects(varMask)) {
				plan = new ExpressionPlan(plan, var);
			}
		}
		return plan;
	}

	private void planScan(PlanList plans) {
		VariablePlanner planner = new VariablePlanner(planSpec, this, filter, false, variable, needsScan());
		// indexed comes from the latest analyzeFilter() call, so that call must come first.
		plans.setDirty(indexed);
		planner.plan(plans);
	}

	// Fills general information extracted from filter for planVariable()
	// and planScan(). Called by plan() and combinePlans().
	private boolean analyzeFilter() {
		// Resets and recomputes mergedMask, bitFilter and indexed for the current variable, mask
		// and subset. Conjuncts matching subset and mask add their extensions, intersected into
		// bitFilter, and their direct variable masks; conjuncts matching mask among all variables
		// mark the variable found when they reference it and indexed when they reference it
		// directly.
		ExpressionNode node = filter;
		int varFlags = variable.getMask();
		int allFlags = (1 << variables.length) - 1;

		mergedMask = 0;
		bitFilter = null;
		indexed = context.isIndexed(variable);
		
		boolean found = false;
		if (node instanceof AndNode) {
			AndNode andNode = (AndNode) node;
			node = andNode.getFirst();
			do {
				if (matchesVariables(node)) {
					found = true;
					BitMask extension = node.getExtension();
					if (extension == null) {
						// As in the single-node branch, a conjunct without an extension adds nothing.
					} else if (bitFilter == null) {
						// Copied so later and() calls do not alter the node's own extension.
						bitFilter = extension.copy();
					} else {
						bitFilter.and(extension);
					}
					mergedMask |= node.getDirectVariableMask();
				}
				if (node.isMatching(mask, allFlags)) {
					if ((node.getVariableMask() & varFlags) != 0) {
						found = true;
					}
					if ((node.getDirectVariableMask() & varFlags) != 0) {
						indexed = true;
					}
				}
			} while ((node = node.getNext()) != null);
		} else if (node != null) {
			if (matchesVariables(node)) {
				found = true;
				bitFilter = node.getExtension();
				if (bitFilter != null) {
					bitFilter = bitFilter.copy();
				}
				mergedMask = node.getDirectVariableMask();
			}
			if (node.isMatching(mask, allFlags)) {
				if ((node.getVariableMask() & varFlags) != 0) {
					found = true;
				}
				if ((node.getDirectVariableMask() & varFlags) != 0) {
					indexed = true;
				}
			}
		}
		// A non-null bitFilter always gains the variable's own register bits.
		if (bitFilter != null) {
			bitFilter.or(variable.getRegMask());
		}
		// Only direct references to already bound variables are kept: mergedMask 0b110 with subset
		// 0b010 becomes 0b010.
		mergedMask &= subset;
		
		// With requiresMatch off this always returns true, so every bindable variable gets
		// planned.
		return !requiresMatch || found || indexed || bitFilter != null;

	}
	
	/**
	 * Tests a node against the current subset and mask fields, so the answer depends on the step
	 * in progress.
	 */
	boolean matchesVariables(ExpressionNode filter) {
		return filter.isMatching(subset, mask);
	}
	
	private boolean needsScan() {
		// Entity variables never request the scan; others do only when a filter exists and can
		// merge the variable at the current subset and mask.
		return !variable.getType().isEntity() && filter != null && filter.canMerge(variable, subset, mask);
	}

	private void planEntityOrder() {
		// Runs only with at least two variables and exactly one ordering term.
		if (variables.length < 2 || context.getOrderCount() != 1) return;
		
		// variable becomes variables[0] only when some variable is indexed; otherwise the field
		// keeps its prior value.
		for (Variable var : variables) {
			if (context.isIndexed(var)) {
				variable = variables[0];
				break;
			}
		}

		PlanList plans = plansByMask[plansByMask.length - 1];
		
		enterStep();
		enterSubStep();
		
		// Prepare to scan all
		mask = (1 << variables.length) - 1;
		
		// No filter is passed to the planner here; the OR node itself goes to planOr() and the
		// plans land in the full-mask list.
		VariablePlanner planner = new VariablePlanner(planSpec, this, null, true, variable, false);
		planner.planOr((OrNode) filter, 128, plans);
		
		exitSubStep(plans);
		exitStep(plans);
		
	}
	
	void addPlan(PlanList plans, QueryPlanNode plan) {
		// Print optional trace
		if (tracing) {
			// The plan is recorded under an allPlans node; if the cursor sits elsewhere, it steps
			// into the current node's allPlans child for this one plan and back out.
			if ("allPlans".equals(traceNode.getName())) {
				tracePlan(plan);
			} else { 
				enterAllPlans();				
				tracePlan(plan);
				exitAllPlans();
			}
		}
		// Add plan
		plans.add(plan);
	}

	//----------------- Trace
	
	private void startTrace() {
		if (tracing) {
			traceNode = new LogNode("query-planning");
			traceNode.setAttribute("filter", String.valueOf(filter));
		}		
	}
	
	private void finishTrace() {
		if (tracing && traceNode != null) {
			// Go back to the root node
			while (traceNode.getParent() != null) {
				// Climbing to the root lets the whole tree be written even if a step was left
				// open.
				traceNode = traceNode.getParent();
			}
			// Write the trace tree
			if (tracing) {
				tracer.write(traceNode);
			}
		}
		
	}
	
	private void enterStep() {
		if (!tracing) return;
		
		// Add node
		if (!("query-planning".equals(traceNode.getName()))) throw new InternalException();
		// Steps hang only from the root; any other cursor position means enter and exit calls are
		// out of balance, and InternalException is thrown above.
		LogNode stepNode = traceNode.addChild("step");
		stepNode.setAttribute("step", String.valueOf(mask));
		stepNode.setAttribute("var",  describeVars(mask));
		stepNode.setAttribute("filter", describeFilter(filter));
		stepNode.addChild("allPlans");
		stepNode.addChild("selectedPlans");
		traceNode = stepNode;
		
	}
	
	private void exitStep(PlanList plans) {
		if (tracing) closeTrace("step", plans);
	}
	
	private void enterSubStep() {
		if (!tracing) return;
		
		// Add node
		if (!("step".equals(traceNode.getName()))) throw new InternalException();
		// Substeps hang only from a step node, under the same balance check.
		LogNode subStepNode = traceNode.addChild("subStep");
		subStepNode.setAttribute("newVar", variable.getName());
		subStepNode.addChild("allPlans");
		subStepNode.addChild("selectedPlans");
		traceNode = subStepNode;
		
	}
	
	private void exitSubStep(PlanList plans) {
		if (tracing) closeTrace("subStep", plans);
	}
	
	void enterAllPlans() {
		// Assumes the current node has an allPlans child, which step, subStep and component nodes
		// all get when created.
		if (!tracing) return;
		
		// Move to the allPlans node
		traceNode = traceNode.getChild("allPlans");
		
	}
	
	void exitAllPlans() {
		if (!tracing) return;
		
		if (!"allPlans".equals(traceNode.getName())) throw new InternalException();
		traceNode = traceNode.getParent();
		
	}

	void tracePlan(QueryPlanNode plan) {
		traceNode.add(plan.describe(false));
	}

	void enterComponent(ExpressionNode filter) {
		if (!tracing) return;
		
		// Add node
		LogNode componentNode = traceNode.addChild("component");
		componentNode.setAttribute("filter", describeFilter(filter));
		componentNode.addChild("allPlans");
		componentNode.addChild("selectedPlans");
		traceNode = componentNode;
		
	}
	
	void exitComponent(PlanList plans) {
		if (tracing) closeTrace("component", plans);
	}

	//----------------- Internal helpers
	
	/**
	 * Retrieves a list of variable names from a given bit mask. 
	 */
	private String describeVars(int mask) {
		// Walks bits from the lowest upward: with variables a, b, c and mask 5 the result is
		// "a,c".
		StringBuilder sb = new StringBuilder(32);
		int len = variables.length;
		for (int i = 0; i < len; i++, mask >>>= 1) {
			if ((mask & 0x01) != 0) {
				if (sb.length() > 0) sb.append(',');
				sb.append(variables[i].getName());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Retrieves a filter expression for variables in variables mask.
	 * Returns "null" string if expression is null.
	 */
	private String describeFilter(ExpressionNode node) {
		if (node == null) return "null";
		// Uses the mask field, not a parameter: the whole filter prints when all its variables lie
		// in the current mask.
		if ((node.getVariableMask() & ~mask) == 0) return node.toString();

		// Compound condition - print sub conditions
		if (!(node instanceof AndNode)) return "<empty>";
		StringBuilder sb = new StringBuilder(64);
		int count = 0;
		AndNode andNode = (AndNode) node;
		node = andNode.getFirst();
		do {
			// Otherwise only conjuncts whose variables all lie in mask are listed; one prints
			// alone, several are wrapped as and(...).
			if ((node.getVariableMask() & ~mask) == 0) {
				if (count++ > 0) sb.append(',');
				sb.append(node);
			}
		} while ((node = node.getNext()) != null);

		// Trim redundant AND
		if (count == 0) return "<empty>";
		if (count > 1) sb.insert(0, "and(").append(')');

		return sb.toString();

	}
	
	private void closeTrace(String tag, PlanList plans) {
		if (!tag.equals(traceNode.getName())) throw new InternalException();
		// The selected plans are written under the closing node's selectedPlans child.
		traceNode = traceNode.getChild("selectedPlans");
		if (traceNode == null) throw new InternalException();
		if (plans != null) {
			QueryPlanNode plan = plans.getHead();
			while (plan != null) {
				tracePlan(plan);
				plan = plan.getNext();
			}
		}
		// Afterwards the cursor is back on the parent of the closed node.
		traceNode = traceNode.getParent().getParent(); // pop selectedPlans & tag
	}

}
