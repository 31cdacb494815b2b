/*
 * Builds candidate query plans for one query variable and adds them to a PlanList. plan first adds
 * one BindingTypePlan per usable format (the entity type, the primary index, and each indexed
 * secondary index with a nonzero statistics count), each wrapped in FilterPlans for the filter
 * terms that match the context's variables. It then splits the filter by AND and OR and plans each
 * child, either recursively or through a nested QueryPlanner. combinePlans takes one plan from
 * each child's list in every combination, and selectBest merges and orders each combination into
 * one plan. Context calls come in pairs: enterAllPlans with exitAllPlans and enterComponent with
 * exitComponent, each pair around the planning it brackets.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OType;

import java.util.Comparator;

final class VariablePlanner {

    private static final Comparator BTP_ORDER = new BtpOrderComparator();
    private static final Comparator NULL_LAST_ORDER = new PlanNodeOrderComparator();

    private final PlanSpec store;
    private final QueryPlanner context;
    private final ExpressionNode filter;
    private final boolean planChildrenAsQueries;
    /**
     * Handed unchanged to each FilterPlanner created for leaf filter terms.
     */
    private boolean forceScan;

    private Variable variable;

    VariablePlanner(PlanSpec store, QueryPlanner context, ExpressionNode filter, boolean planChildrenAsQueries, Variable variable, boolean forceScan) {
        this.context = context;
        this.filter = filter;
        this.store = store;
        this.planChildrenAsQueries = planChildrenAsQueries;
        this.variable = variable;
        this.forceScan = forceScan;
    }

    /**
     * The segment plans are added between enterAllPlans and exitAllPlans, while filter-driven
     * planning runs after exitAllPlans, and its leaf branch opens its own enter/exit pair. A type
     * that is neither entity nor object adds no segment here and gets plans only from the filter.
     */
    void plan(PlanList result) {
        context.enterAllPlans();

        OType type = variable.getType();
        if (type.isEntity()) {
            addSegment((EntityType) type, result);
            BinaryFormat primaryIndex = variable.getPrimaryIndex();
            // The primary index is added only when it exists and is not empty; the loop below
            // compares by identity to skip it.
            if (primaryIndex != null && !primaryIndex.isEmpty()) {
                addSegment(primaryIndex, result);
            }
            for (IndexDef idx : variable.getIndexes()) {
                // idx != primaryIndex keeps the primary index from being added twice. Indexes whose
                // statistics count is zero are never used.
                if (idx != primaryIndex && variable.getIndexStatistics(idx.getId()).count() > 0) {
                    // An index with statistics must also be indexed in the store before it is
                    // offered as a plan.
                    if (store.isIndexed(idx)) {
                        addSegment(idx, result);
                    }
                }
            }

        } else if (type.isObject()) {
            Attributes attrs = variable.getAttributes();
            if (attrs.isDefined()) {
                addSegment((EntityType) type, result);
            } else {
                // An object type without defined attributes still gets one plan, an EmptyPlan,
                // rather than no plan at all.
                context.addPlan(result, new EmptyPlan(store));
            }
        }

        context.exitAllPlans();
        if (filter != null) {
            planFilter(filter, result);
        }
    }

    /**
     * Wraps the binding plan once per filter term that matches the context's variables. With
     * filter "a AND b" where both match, the result is FilterPlan(FilterPlan(btp, a), b), so the
     * first child sits innermost. The do-while needs an AND node to have at least one child.
     */
    private void addSegment(BinaryFormat format, PlanList result) {
        Register[] regs = variable.getRegistersFor(format);
        QueryPlanNode plan = new BindingTypePlan(store, variable, format, AccessValues.NONE, regs);
        if (filter instanceof AndNode) {
            ExpressionNode child = ((ExprNode)filter).getFirstChild();
            do { plan = filterPlan(plan, child); } while ((child = child.getNext()) != null);
        } else if (filter != null) {
            plan = filterPlan(plan, filter);
        }
        context.addPlan(result, plan);
    }

    private QueryPlanNode filterPlan(QueryPlanNode plan, ExpressionNode f) {
        // Terms that mention variables outside the current context are not applied here and leave
        // the plan unchanged.
        if (!context.matchesVariables(f)) {
            return plan;
        }
        return wrapPlan(plan, variable, f);
    }

    // Children of an AND node are planned with op 73, children of an OR node with op 128
    private void planFilter(ExpressionNode f, PlanList result) {
        if (f instanceof AndNode) {
            planChildren((AndNode) f, 73, result);
        } else if (f != filter || context.matchesVariables(f)) {
            if (f instanceof OrNode) {
                planChildren((OrNode) f, 128, result);
            } else if (f != null) {
                // Leaf terms are planned by a FilterPlanner that writes straight into the given
                // result list.
                context.enterAllPlans();
                FilterPlanner planner = new FilterPlanner(store, variable, forceScan, result);
                planner.plan(f);
                context.exitAllPlans();
            }
        }
    }

    // Plan valid compatible children
    void planChildren(ExprNode expr, int op, PlanList result) {
        int size = expr.getChildCount();
        ExpressionNode[] toMerge = new ExpressionNode[size];
        int nChildren = 0;
        int nNonCompatible = size;
        ExpressionNode current = expr.getFirstChild();
        do {
            // For OR, or when expr is not the top filter, every child is kept; for the top-level
            // AND only children matching the context's variables are kept.
            if (op == 128 || expr != filter || context.matchesVariables(current)) {
                if (!current.isCompatibleWith(variable)) {
                    toMerge[nChildren++] = current;
                } else {
                    toMerge[--nNonCompatible] = current; // We just collect tailing children
                }
            }
        } while ((current = current.getNext()) != null);
        PlanList[] plans = new PlanList[nChildren];
        for (int i = 0; i < plans.length; i++) {
            ExpressionNode child = toMerge[i];
            // Each kept child gets its own PlanList, filled between enterComponent and
            // exitComponent. For AND a MergeFilterPlan for the child is appended, so selectBest
            // can later apply that child as a filter over a merged plan.
            context.enterComponent(child);
            PlanList childPlans = new PlanList(true, false);
            plans[i] = childPlans;
            if (!planChildrenAsQueries) {
                planFilter(child, childPlans);
            } else {
                QueryPlanner planner = new QueryPlanner(child, context.scope, store);
                for (QueryPlanNode n : planner.plan()) {
                    childPlans.add(n);
                }
            }
            context.exitComponent(childPlans);
            if (op == 73) {
                childPlans.add(new MergeFilterPlan(store, child));
            }

            // Stop when a child has no plan
            if (childPlans.getHead() == null) {
                return;
            }
        }
        ExpressionNode[] incompatible = null;
        if (nNonCompatible < size) {
            int newSize = size - nNonCompatible;
            incompatible = new ExpressionNode[newSize];
            System.arraycopy(toMerge, nNonCompatible, incompatible, 0, newSize);
        }
        // If every child went to the incompatible end, nothing is combined and nothing is added.
        if (nChildren > 0) {
            combinePlans(plans, op, incompatible, result);
        }
    }

    // Tries every combination of one plan from each plan list
    void combinePlans(PlanList[] plans, int op, ExpressionNode[] incompatible, PlanList result) {
        int size = plans.length;

        QueryPlanNode[] btps = new QueryPlanNode[size];
        QueryPlanNode[] sort = new QueryPlanNode[size];

        for (int i = size; i-- > 0;) {
            btps[i] = plans[i].getHead();
        }

        boolean end = false;
        while (!end) {
            System.arraycopy(btps, 0, sort, 0, size);
            QueryPlanNode bestPlan = selectBest(sort, op);
            int i = 0;
            while (i < size && btps[i].getNext() == null) {
                btps[i] = plans[i].getHead(); // Reset plan
                i++;
            }
            if (i < size) {
                btps[i] = btps[i].getNext();
            } else { // We scanned all plan lists
                end = true;
            }
            if (bestPlan != null) {
                if (incompatible == null) {
                    context.addPlan(result, bestPlan);
                } else if (op == 128) {
                    emitPair(bestPlan, incompatible, result);
                } else {
                    InternalException.check(op == 73);
                    emitSingle(bestPlan, incompatible, result);
                }
            }
        }
    }

    /**
     * BTP_ORDER places binding plans first, grouped by format id and then by sort-key rank, so
     * that mergeable plans sit next to each other. The walk merges each into a running plan. On
     * success the earlier slot is nulled and the merged plan replaces the later slot. On failure
     * the running plan becomes next, and the earlier one stays in place.
     */
    private QueryPlanNode selectBest(QueryPlanNode[] btps, int op) {
        int size = btps.length;

        // Sort binding type plans first
        ArrayUtil.sort(btps, size, BTP_ORDER);

        // Find the best btp and merge related btps
        QueryPlanNode ret = btps[0];
        if (ret instanceof BindingTypePlan) {
            for (int i = 1; i < size; i++) {
                QueryPlanNode next = btps[i];
                if (next instanceof BindingTypePlan) {
                    BindingTypePlan merged = ((BindingTypePlan)ret).merge((BindingTypePlan)next, op);
                    if (merged != null) {
                        btps[i - 1] = null;
                        ret = merged;
                        btps[i] = ret;
                    } else {
                        ret = next;
                    }
                } else {
                    break;
                }
            }
        }

        // Put negative plans, merge filters and nulls last
        ArrayUtil.sort(btps, size, NULL_LAST_ORDER);

        // Find the start of the merge filters
        while (size > 0 && btps[size - 1] == null) {
            size--;
        }
        int mergeStart = size;
        while (mergeStart > 0 && btps[mergeStart - 1] instanceof MergeFilterPlan) {
            mergeStart--;
        }
        // Find the start of the negative nodes
        int negStart = mergeStart;
        while (negStart > 0 && btps[negStart - 1] instanceof NegativePlan) {
            negStart--;
        }
        // A combination with only negative plans, merge filters or nulls yields no plan. Under OR,
        // any negative plan also yields no plan.
        if (negStart == 0) { // No positive plan
            return null;
        } else if (mergeStart == negStart || op != 128) {
            // For non-OR ops processed has the low negStart bits set; negStart 3 gives (1 << 3) -
            // 1 = 7, binary 111. OR passes 0.
            long processed = op == 128 ? 0L : (1 << negStart) - 1;
            if (mergeStart > 1) {
                ret = new MergePlan(store, variable, op, btps, mergeStart, processed);
            } else {
                ret = btps[0];
            }
        } else {
            return null;
        }

        // Apply the merge filters
        for (int i = mergeStart; i < size; i++) {
            ret = wrapPlan(ret, variable, ((MergeFilterPlan)btps[i]).getFilter());
        }
        // For non-entity types only plans whose count() is at most 1 are kept.
        if (variable.getType().isEntity() || ret.count() <= 1) {
            return ret;
        }
        return null;
    }

    /**
     * For container types, when the filter uses the variable's bit and the plan's register mask
     * lacks it, an ExpandPlan is inserted first so the filter sees the expanded elements. The
     * returned node is a FilterPlan in every case.
     */
    static QueryPlanNode wrapPlan(QueryPlanNode plan, Variable variable, ExpressionNode f) {
        if (variable.getType().isContainer()) {
            Bit bit = f.getBit(variable.getOrdinal());
            if (bit != null && !plan.getRegMask().contains(bit)) {
                plan = new ExpandPlan(plan, variable);
            }
        }
        return new FilterPlan(plan, f);
    }

    /**
     * ORs the collected children into a left-nested filter, ((a OR b) OR c), and adds two
     * ConditionPlans that pair bestPlan with a full type scan and with a primary-index scan. This
     * requires the variable's type to be an EntityType.
     */
    private void emitPair(QueryPlanNode bestPlan, ExpressionNode[] incompatible, PlanList result) {
        Filter joinCondition = new NodeFilter(incompatible[0], null, null);
        for (int i = 1, l = incompatible.length; i < l; i++) {
            joinCondition = OrFilterOp.of(joinCondition, new NodeFilter(incompatible[i], null, null));
        }

        BindingTypePlan mainPlan = new BindingTypePlan(store, variable, (EntityType) variable.getType(), AccessValues.NONE, variable.getRegisters());
        BindingTypePlan idxPlan = new BindingTypePlan(store, variable, variable.getPrimaryIndex(), AccessValues.NONE, variable.getRegisters());

        result.add(new ConditionPlan(store, joinCondition, mainPlan, bestPlan));
        result.add(new ConditionPlan(store, joinCondition, idxPlan, bestPlan));
    }

    /**
     * ANDs the collected children the same left-nested way and adds one ConditionPlan whose other
     * branch is an EmptyPlan.
     */
    private void emitSingle(QueryPlanNode bestPlan, ExpressionNode[] incompatible, PlanList result) {
        Filter joinCondition = new NodeFilter(incompatible[0], null, null);
        for (int i = 1, l = incompatible.length; i < l; i++) {
            joinCondition = AndFilter.of(joinCondition, new NodeFilter(incompatible[i], null, null));
        }
        result.add(new ConditionPlan(store, joinCondition, bestPlan, new EmptyPlan(store)));
    }

    // Orders binding type plans first, by format id and then by sort key rank
    static final class BtpOrderComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            // Non-binding plans compare equal to each other and sort after every binding plan, so
            // their relative order is left to the sort.
            if (!(a instanceof BindingTypePlan)) {
                return (b instanceof BindingTypePlan) ? 1 : 0;
            }
            if (!(b instanceof BindingTypePlan)) {
                return -1;
            }
            BindingTypePlan btpA = (BindingTypePlan) a;
            BindingTypePlan btpB = (BindingTypePlan) b;
            int balance = (btpA.getFormat().getId() - btpB.getFormat().getId());
            if (balance != 0) {
                return balance;
            }
            return btpA.getSortKey().getRank() - btpB.getSortKey().getRank();
        }

    }

    // Orders other plans first by reversed cost, then negative plans, merge filters and nulls
    static final class PlanNodeOrderComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            if (a == null) {
                return (b == null) ? 0 : 1;
            }
            if (b == null) {
                return -1;
            }
            if (a instanceof MergeFilterPlan) {
                return (b instanceof MergeFilterPlan) ? 0 : 1;
            }
            if (b instanceof MergeFilterPlan) {
                return -1;
            }
            if (a instanceof NegativePlan) {
                return (b instanceof NegativePlan) ? 0 : 1;
            }
            if (b instanceof NegativePlan) {
                return -1;
            }
            return TypeHelper.compare(((QueryPlanNode) b).getCost(), ((QueryPlanNode) a).getCost()); // Use reversed order
        }

    }
}
