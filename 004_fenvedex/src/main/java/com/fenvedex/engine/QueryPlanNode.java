package com.fenvedex.engine;

/**
 * Plans sort by ascending cost, and next links them inside a PlanList.
 */
public abstract class QueryPlanNode implements Plannable, Comparable {

   final PlanSpec  ctx;

   QueryPlanNode   next;
   int             fieldMask;
   int             paramMask;
   Bits            regMask;
   Bits[]          regMasks;
   int             regIndex;
   Bits            regBits;

   boolean         enabled;
   boolean         done;

   double          cost;

   QueryPlanNode(PlanSpec ctx) {
      this.ctx = ctx;
   }

   public final void setEnabled(boolean isEnabled) {
      enabled = isEnabled;
   }
   
   public final double getCost() {
      return cost;
   }
   
   public final QueryPlanNode getNext() {
      return next;
   }

   final public Bits getRegMask() {
      return regMask;
   }

   final public Bits getRegMaskAt(int index) {
      return regMasks[index];
   }

   final public int getFieldMask() {
      return fieldMask;
   }

   Variable getVariable() {
      return null;
   }

   public boolean usesRegister(Register reg) {
      return false;
   }

   public boolean isDistinct() {
      return false;
   }

   boolean isAvailable() {
      return true;
   }

   public int getArity() {
      return 0;
   }

   public abstract boolean accepts(int type);
   
   public int adjustIndex(int index) {
      Variable var = getVariable();
      if (var != null) {
         index = var.adjust(index);
      }
      return index;
   }
   
   public void setRegister(int index, Bits readBits) {
      this.regIndex = index;
      this.regBits = readBits;
      // readBits must be non-null, because getFilter later passes it on to createFilter.
      if (this.regBits == null) throw new InternalException();
   }
   
   /**
    * Every mask is the union of both plans. regMask and each regMasks entry are copied before the
    * union so neither source changes. second.regMasks must be at least as long as first.regMasks.
    */
   final void mergeFrom(QueryPlanNode first, QueryPlanNode second) {
      fieldMask = first.fieldMask | second.fieldMask;
      paramMask = first.paramMask | second.paramMask;
      regMask = first.regMask.copy();
      regMask.union(second.regMask);
      regMasks = first.regMasks.clone();
      for (int i = regMasks.length; i-- > 0;) {
         if (second.regMasks[i] != null) {
            if (regMasks[i] == null) {
               regMasks[i] = second.regMasks[i].copy();
            } else {
               Bits merged = regMasks[i].copy();
               merged.union(second.regMasks[i]);
               regMasks[i] = merged;
            }
         }
      }
   }
   
   public final ValueFilter getFilter() {
      return ctx.createFilter(regIndex, regBits);
   }

   public void execute(BTreeStore treeStore, ValueFilter filter, BatchQueryIterator batchQueryIterator, Object prefix)
   {
      // Each row's register must hold a ReferenceValue, possibly wrapped in RawBytesValue. Its
      // target, joined with the filter value when a filter is given, is collected under its slot.
      // The scan runs only if something was collected, and the update store is closed even when
      // execution throws.
      Register reg = createRegister(prefix);
      UpdateStore updates = new UpdateStore(ctx.getContext(), true, "QueryPlan");
      try {
         Executable exec = createExecutableFor(prefix);
         exec.open();
         while (exec.isValid()) {
            Value val = reg.getValue();
            if (val instanceof RawBytesValue) {
               val = ((RawBytesValue) val).getValue();
            }
            ReferenceValue ref = (ReferenceValue) val;
            int slot = ref.getIndex();
            val = ref.getTarget();
            if (filter != null) {
               val = new ExpressionValue(val, filter.getFilterValue());
            }
            updates.add(slot, val);
         }
         ValueSet values = updates.build();
         if (values.getValues().length > 0) {
            treeStore.scanValues(values, batchQueryIterator);
         }
      } finally {
         updates.close();
      }
   }
   
   public Register createRegister(Object prefix) {
      return null;
   }
   
   public Executable createExecutable(boolean packed) {
      throw new InternalException();
   }

   public Executable createExecutableFor(Object prefix) {
      throw new InternalException();
   }

   public final int compareTo(Object obj) {
      return TypeHelper.compare(cost, ((QueryPlanNode) obj).cost);
   }

   /**
    * Nodes compatible with 0 or with excluded registers are skipped without using a key. Excluded
    * keys are skipped without using a node, and matching stops at the first mismatch. For example,
    * with offset 0, n0 matching k0, n1 excluded and n2 matching k1, the method returns 3. It returns
    * -1 without keys.
    */
   public int matchPrefix(ExpressionNode[] nodes, boolean[] flags, int offset, Exclusion exclusion) {
      Object[] keys = getKeys();
      if (keys == null) return -1;
      int pos = offset, i = 0;
      while (pos < nodes.length && i < keys.length) {
         ExpressionNode node = nodes[pos];
         Register reg = node.getRegister();
         Object key = keys[i];
         boolean nullLeft = node.isCompatible(0);
         if (nullLeft || exclusion.excludes(reg)) {
            pos++;
         } else if (exclusion.excludes(key)) {
            i++;
         } else if (node.isRegisterOf(key)) {
            pos++;
            i++;
         } else {
            break;
         }
      }
      Boolean flag = null;
      // All matched nodes that were not skipped must share one flags entry, or the result is -1.
      // onMatched runs only when that shared value is true.
      for (i = offset; i < pos; i++) {
         ExpressionNode node = nodes[i];
         Register reg = node.getRegister();
         if (node.isCompatible(0)) continue;
         if (exclusion.excludes(reg)) continue;
         if (flag == null) {
            flag = flags[i] ? Boolean.TRUE : Boolean.FALSE;
         } else if (flag.booleanValue() != flags[i]) {
            return -1;
         }
      }
      if (flag == Boolean.TRUE) onMatched();
      return pos;
   }

   Object[] getKeys() {
      return null;
   }

   void onMatched() {
      // do nothing;
   }

   public void markDone() {
      done = true;
   }

   public abstract LogNode toLogNode(boolean forParent);

   final void describeTo(LogNode node) {
      node.put("plan", this);
      // eval is log10(cost) rounded to four decimals. For example, cost 1000 gives 3.0 and cost 2
      // gives 0.301.
      node.put("eval", String.valueOf(Math.round(10000 * Math.log10(cost)) / 10000D));
      node.put("var", new Bits(fieldMask));
      node.put("prm", new Bits(paramMask));
      node.put("reg", regMask);
   }
   
   @Override
   public abstract String toString();
}
