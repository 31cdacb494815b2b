/*
 * Combines several query-plan inputs over one variable by "and" or "or". The constructor wraps
 * each input that is not a merge in a SelectionPlan on the variable's register. It also derives
 * the required register mask and sets the cost to the summed input cost times 1.3. setRegister
 * splits incoming register bits among the inputs and records each input's share in branchBits.
 * build passes those shares, navMask, regMask and the prepared flag to a MergeExecutor. count,
 * prepare and markDone recurse into every input.
 */
package com.fenvedex.engine;

/**
 * A node in the optimizer query plan that merges the results of two or more
 * input plans by a logical "and" or "or".
 */
public final class MergePlan extends QueryPlanNode {

    private final Variable variable; // The merged variable
    private final int operator;      // The relation between the sources (73 - and, 128 - or)
    private final QueryPlanNode[] inputs;   // The sources
    private final long navMask; // One bit per source
    private final Bits[] branchBits;
    private boolean prepared;

    /**
     * Only the first cnt entries of inputs are kept; bit i of navMask refers to input i.
     */
    public MergePlan(final PlanSpec planSpec, final Variable variable, final int operator, final QueryPlanNode[] inputs, final int cnt, final long navMask) {
        super(planSpec);
        this.variable = variable;
        this.operator = operator;
        this.inputs = new QueryPlanNode[cnt];
        for (int i = cnt; i-- > 0;) {
            QueryPlanNode in = inputs[i];
            if (!in.isMerge()) { // Wrap a source that is not a merge plan
                in = new SelectionPlan(in, new Register[]{variable.getRegister()}, new boolean[]{false           },
                        new VariableOperand(variable.getRegister()), null, variable);
            }
            this.inputs[i] = in;
        }
        this.navMask = navMask;
        fieldMask = variable.getFieldMask();
        regMask = new Bits();
        // For "and", regMask is the union of the regMasks of the inputs whose navMask bit is set;
        // for example, navMask 0b101 takes inputs 0 and 2. For "or" it stays empty.
        if (operator == 73) {
            regMask = regMask.copy();
            for (int i = inputs.length; i-- > 0;) {
                if ((navMask >>> i & 1L) == 1L) {
                    regMask.or(inputs[i].regMask);
                }
            }
        }
        // Sized by the plan's register count, with only the merged variable's slot filled.
        regMasks = new Bits[planSpec.getRegisters().length];
        regMasks[variable.getIndex()] = regMask;
        // One slot per kept input; a slot stays null until setRegister gives that input a nonempty
        // share.
        branchBits = new Bits[cnt];
        cost = 0;
        for (int i = cnt; i-- > 0;) {
            cost += inputs[i].getCost();
        }
        // For example, inputs costing 10 and 20 give 30 * 1.3 = 39.
        cost *= 1.3;
    }

    @Override
    public void setRegister(final int id, final Bits value) {
        super.setRegister(id, value);

        // For "and" with a nonempty value, the value is narrowed by the variable mask. Inputs are
        // visited from last to first. Each input's share comes from assigning the remaining bits
        // to a copy of its regMask, and that share is then removed from the remainder with andNot.
        // Lower-index inputs therefore see only what later ones left.
        if (operator != 128 && value.cardinality() != 0) {
            Bits bits = value.copy();
            bits.assign(variable.mask());
            for (int i = inputs.length; i-- > 0;) {
                final QueryPlanNode input = inputs[i];
                Bits subMask = input.regMask.copy();
                subMask.assign(bits);
                bits.andNot(subMask);
                if (subMask.cardinality() != 0) {
                    branchBits[i] = subMask;
                }
                input.setRegister(id, subMask);
            }
        } else {
            // For "or", or for an empty value, every input receives Bits.EMPTY.
            for (final QueryPlanNode input : inputs) {
                input.setRegister(id, Bits.EMPTY);
            }
        }
    }

    @Override
    public int count() {
        int cnt = 0;
        for (int i = inputs.length; i-- > 0;) {
            cnt += inputs[i].count();
        }
        return cnt;
    }

    @Override
    Variable getVariable() {
        return variable;
    }

    @Override
    boolean isMerge() {
        return true;
    }

    @Override
    public boolean reachesNav(final int regIndex) {
        // "or" always reports true; "and" reports true only when some input does.
        if (operator == 128) {
            return true;
        } else {
            for (final QueryPlanNode input : inputs) {
                if (input.reachesNav(regIndex)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean usesReg(final Register reg) {
        for (final QueryPlanNode input : inputs) {
            if (input.usesReg(reg)) {
                return true;
            }
        }
        return false;
    }

    @Override
    Object[] getRegs() {
        return new Register[]{variable.getRegister()};
    }

    @Override
    void prepare() {
        // build reads this flag, so prepare has to run before build for the executor to see it.
        prepared = true;
        for (int i = inputs.length; i-- > 0;) {
            inputs[i].prepare();
        }
    }

    @Override
    public void markDone() {
        super.markDone();
        for (int i = inputs.length; i-- > 0;) {
            inputs[i].markDone();
        }
    }

    @Override
    public Executable build(final boolean optional) {
        final Executable[] executors = new Executable[inputs.length];
        for (int i = executors.length; i-- > 0;) {
            executors[i] = inputs[i].build(false);
        }
        return new MergeExecutor(variable, prepared, executors, navMask, regMask, branchBits);
    }
    
    @Override
    public LogNode describe(final boolean tree) {
        LogNode logNode = new LogNode("mergePlan");
        describeTo(logNode);
        logNode.put("oper", getOperatorName());
        if (regMask != null) {
            logNode.put("reqNav", regMask);
        }
        // With tree set, each input's description is added as a child in input order.
        if (tree) {
            for (int i = 0, l = inputs.length; i < l; i++) {
                logNode.addChild(inputs[i].describe(true));
            }
        }
        return logNode;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(64);
        buf.append(getOperatorName()).append('(');
        for (int i = 0, l = inputs.length; i < l; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(inputs[i]);
        }
        buf.append(')');
        return buf.toString();
    }

    /**
     * Any operator other than 73 or 128 throws InternalException, which also affects describe and
     * toString.
     */
    public String getOperatorName() {
        switch (operator) {
        case 73:
            return "and";
        case 128:
            return "or";
        default:
            throw new InternalException();
        }
    }
}
