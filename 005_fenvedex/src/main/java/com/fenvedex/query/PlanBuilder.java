/*
 * Builds the executable Plan for a compiled query from the state in QueryDescriptor and
 * QueryContext. buildPlan either makes a single direct plan for a local query or asks WherePlanner
 * for candidate plans from the where filter. Every candidate then goes through the same sequence
 * of wrappers (filter expansion, entity locks, grouping, distinct, sorting), and the cheapest one
 * is kept. Aggregate assignments are merged on top of the result. finishPlan is a separate later
 * call that clears the result sink for sort or distinct roots and prepares the chosen plan.
 */
package com.fenvedex.query;

import com.fenvedex.spi.OType;

public final class PlanBuilder {

    private final QueryDescriptor queryState;
    private final QueryContext queryContext;
    private final QueryProgram program;

    PlanBuilder(
            QueryDescriptor queryState,
            QueryContext queryContext,
            QueryProgram program) {
        this.queryState = queryState;
        this.queryContext = queryContext;
        this.program = program;
    }

    /**
     * When there are assignments and no group keys, no row plan is built, so the result consists
     * only of the assignment plans.
     */
    Plan buildPlan() {
        if (queryState.local) {
            return buildLocalPlan();
        }

        Plan plan;

        if (queryContext.assignments != null
                && (queryContext.groupKeys == null || queryContext.groupKeys.isEmpty())) {
            plan = null;
        } else {
            SelectNode node = queryContext.whereNode;
            ExprNode filter = node == null ? null : node.getFirst();

            WherePlanner strategy = new WherePlanner(
                    filter,
                    queryContext,
                    program);

            plan = selectCheapest(
                    strategy.createPlans());
        }

        plan = wrapParameterSources(plan);
        return plan;
    }

    /**
     * A local query scans only the first program variable, reading it from a "local" register that
     * is also set as the program's parameter register. The where filter is applied with
     * ValueFilter, and the single plan still goes through selectCheapest, so it gets the same
     * wrappers.
     */
    private Plan buildLocalPlan() {
        Register reg = new Register(program, "local");
        program.setParamRegister(reg);
        Plan plan;
        Variable var;

        var = program.getVariables()[0];

        plan = new DirectPlan(
                program,
                var,
                null,
                reg,
                false);

        if (queryContext.whereNode != null) {
            plan = ValueFilter.wrap(
                    plan,
                    var,
                    queryContext.whereNode.getFirst());
        }

        return selectCheapest(
                new Plan[] { plan });
    }

    /**
     * Each wrapper replaces array entries in place, so later wrappers wrap the earlier ones, and
     * sorting ends up outermost. Optimization and logging of the final plans only happen when the
     * stats level is 200 or less. Only a strictly lower cost replaces the current choice, so on a
     * tie the earlier plan wins.
     */
    private Plan selectCheapest(Plan[] plans) {
        wrapFilters(plans);
        wrapEntityLocks(plans);
        wrapGroups(plans);
        wrapDistinct(plans);
        wrapProjection(plans);

        if (queryContext.stats.getLevel() <= 200) {

            PlanOptimizer.optimize(plans);

            StepLogger logger = new StepLogger("finalPlans");
            for (int i = 0; i < plans.length; i++) {
                logger.add(plans[i]
                        .describe(
                                true));
            }
            queryContext.stats.log(logger);
        }

        Plan result = null;
        double cost = Double.MAX_VALUE;

        for (Plan plan : plans) {
            double planCost = plan.getCost();
            if (planCost < cost) {
                result = plan;
                cost = planCost;
            }
        }

        return result;
    }

    /**
     * The covered mask is read once per plan before any wrapping. Every variable whose mask bits
     * outside stepMask are not all covered adds one more ExpandPlan layer around that plan.
     */
    private void wrapFilters(Plan[] plans) {
        BitMask mask;

        int length = plans.length;
        while (length-- > 0) {
            mask = plans[length].getCoveredMask();
            for (Variable var : program.getVariables()) {
                BitMask varMask = var.getMask().copy();
                varMask.andNot(queryContext.stepMask);

                if (!mask.containsAll(varMask)) {
                    plans[length] = new ExpandPlan(
                            plans[length],
                            var);
                }
            }
        }
    }

    private void wrapGroups(Plan[] plans) {

        ObjectStack groupKeys = queryContext.groupKeys;
        if (groupKeys == null) {
            return;
        }

        int length = plans.length;
        while (length-- > 0) {
            plans[length] = new GroupPlan(
                    plans[length],
                    queryContext.groupExprs,
                    queryContext.groupOptions,
                    groupKeys);
        }
    }

    /**
     * Collects the operand registers whose type is an entity, then wraps each plan in a FixedPlan
     * listing the entity registers that plan does not cover. If there are no entity registers, or
     * a plan covers all of them, no FixedPlan is added.
     */
    private void wrapEntityLocks(Plan[] plans) {

        if (queryState.skipEntityLocks) {
            return;
        }

        int length = 0;
        Register reg;
        OType type;

        ObjectStack entityRegs = new ObjectStack(4);
        ValueOperand[] operands;
        operands = queryContext.operandSource.getOperands();

        length = operands.length;
        for (int i = 0; i < length; i++) {
            reg = (Register) operands[i];

            type = reg.getType();

            if (type != null) {
                if (type.isEntity()) {
                    entityRegs.add(reg);
                }
            }
        }

        int count;

        count = entityRegs.size();
        if (count == 0) {
            return;
        }

        Register[] allEntityRegs = new Register[count];
        entityRegs.toArray(allEntityRegs);

        length = plans.length;
        while (length-- > 0) {
            Plan plan = plans[length];

            // After the entity registers are copied into allEntityRegs, entityRegs is reused as
            // scratch space for each plan.
            entityRegs.clear();
            for (Register entityReg : allEntityRegs) {
                if (!plan.covers(entityReg)) {
                    entityRegs.add(entityReg);
                }
            }

            if (!entityRegs.isEmpty()) {
                Register[] regs = new Register[entityRegs.size()];
                entityRegs.toArray(regs);
                plans[length] = new FixedPlan(
                        plan,
                        regs);
            }
        }
    }

    /**
     * Local or grouped queries get a DistinctPlan on every candidate. Otherwise the selected
     * variables of entity type (after removing any WrapperNode) are combined into a bit set, and
     * only plans whose requiresDistinct accepts it are wrapped. Example: entity variables with
     * bits 1 and 4 give entityBits 5.
     */
    private void wrapDistinct(Plan[] plans) {
        SelectNode selectNode;
        ExprNode next;

        ObjectStack distinctKeys = queryContext.distinctKeys;

        if (distinctKeys == null) {
            return;
        }

        selectNode = queryContext.selectNode;
        if (queryState.local
                || queryContext.groupExprs != null) {
            int length = plans.length;
            while (length-- > 0) {
                plans[length] = new DistinctPlan(
                        plans[length],
                        selectNode,
                        null,
                        distinctKeys);
            }
        }

        else {
            int entityBits = 0;

            ExprNode node;

            node = selectNode.getFirst();
            while (node != null) {
                next = node.getNext();
                if (node instanceof WrapperNode) {
                    node = ((WrapperNode) node).getOperand();
                }

                if (node instanceof VariableNode) {
                    Variable var = ((VariableNode) node)
                            .getVariable();
                    if (var.getType()
                            .isEntity()) {
                        entityBits |= var.getBit();
                    }
                }

                node = next;
            }
            int length = plans.length;
            while (length-- > 0) {
                Plan plan = plans[length];
                if (plan.requiresDistinct(entityBits)) {
                    plans[length] = new DistinctPlan(
                            plan,
                            selectNode,
                            null,
                            distinctKeys);
                }
            }
        }
    }

    /**
     * Extracts the sort keys, removing a DistinctExpression (which sets that key's flag) and then
     * any WrapperNode. matchOrder reports how many leading keys a plan already delivers in order;
     * only a full match avoids sorting. Example: with 3 keys and a plan ordered on the first 2,
     * lead is 2, so a SortPlan is added. The ValueSource and interrupt checker built here are
     * shared by every SortPlan this call creates.
     */
    private void wrapProjection(Plan[] plans) {

        SelectNode sortNode = queryContext.sortNode;
        if (sortNode == null) {
            return;
        }

        int keyCount = sortNode.size();
        ExprNode[] keyNodes;
        Register[] keyRegs;
        boolean[] flags;

        keyNodes = new ExprNode[keyCount];
        keyRegs = new Register[keyCount];
        flags = new boolean[keyCount];
        ExprNode next;
        ExprNode arg = sortNode.getFirst();

        for (int i = 0; arg != null; i++) {
            next = arg.getNext();
            if (arg instanceof DistinctExpression) {
                arg = ((DistinctExpression) arg)
                        .getOperand();
                flags[i] = true;
            }

            if (arg instanceof WrapperNode) {
                arg = ((WrapperNode) arg).getOperand();
            }

            keyNodes[i] = arg;
            keyRegs[i] = arg.getRegister();

            arg = next;
        }

        InterruptChecker interruptChecker = InterruptCheckers.create(
                queryContext.resultSink,
                sortNode.getSizeHint());
        ValueSource valueSource;
        valueSource = new ValueSource(keyRegs);
        valueSource.setState(queryContext.valueState);

        int length = plans.length;
        while (length-- > 0) {
            Plan plan = plans[length];

            int lead = plan
                    .matchOrder(keyNodes, flags, 0, queryContext.rowLimit);
            if (lead != keyCount) {
                plans[length] = new SortPlan(
                        plan,
                        keyRegs,
                        flags,
                        valueSource,
                        interruptChecker,
                        sortNode);
            } else {
                plans[length]
                        .markSorted();
            }
        }
    }

    /**
     * Walks the assignments from last to first, and each AssignPlan becomes the left side of a
     * MergePlan over the plan built so far. Example: assignments [A, B] over plan P give Merge(A,
     * Merge(B, P)); with no plan, the result is Merge(A, B).
     */
    private Plan wrapParameterSources(Plan plan) {
        AssignPlan assignPlan;

        ObjectStack nodes = queryContext.assignments;

        if (nodes != null) {
            int length = nodes.size();

            while (length-- > 0) {
                assignPlan = new AssignPlan(
                        program,
                        (AssignNode) nodes.get(length));

                if (plan == null) {
                    plan = assignPlan;
                } else {
                    plan = new MergePlan(
                            assignPlan,
                            plan,
                            false,
                            0,
                            new BitMask());

                }
            }
        }
        return plan;
    }

    /**
     * Only the root plan's class is checked: a sort or distinct root clears the result sink before
     * the plan is given level 1 and prepared with the query's step flags and mask.
     */
    void finishPlan(Plan plan) {

        if (plan instanceof SortPlan
                || plan instanceof DistinctPlan) {
            queryContext.resultSink = null;
        }

        plan.setLevel(1);

        plan.prepare(
                queryContext.stepFlags,
                queryContext.stepMask);
    }
}
