package com.fenvedex.engine;

/**
 * PlanList maintains a linked list of alternative query plans,
 * optionally pruned of dominated plans.
 *
 */
public final class PlanList {

   private final boolean allowDuplicates;
   private final boolean allowNonIndexed;

   private QueryPlanNode              head;
   private boolean                    dirty;

   public PlanList(boolean allowDuplicates, boolean allowNonIndexed) {
      this.allowDuplicates = allowDuplicates;
      this.allowNonIndexed = allowNonIndexed;
   }
   
   public QueryPlanNode getHead() {
      return head;
   }

   /**
    * The array is filled from the end, so plans appear oldest first, the reverse of the linked
    * list.
    */
   public QueryPlanNode[] toArray() {
      int len = 0;
      for (QueryPlanNode n = head; n != null; n = n.next) len++;
      QueryPlanNode[] plans = new QueryPlanNode[len];
      for (QueryPlanNode n = head; n != null; n = n.next) plans[--len] = n;
      return plans;
   }

   public void setDirty(boolean isDirty) {
      dirty = isDirty;
   }

   public void add(QueryPlanNode node) {
      // NegativePlan instances are dropped unless non-indexed plans are allowed. The new plan goes
      // to the head and takes the current dirty flag as its enabled state.
      if (!allowNonIndexed && node instanceof NegativePlan) return;
      if (!allowDuplicates && !removeDominated(node)) return;
      node.next = head;
      head = node;
      node.setEnabled(dirty);
   }

   // Unlinks plans superseded by plan; returns false if plan itself is not worth adding.
   private boolean removeDominated(QueryPlanNode plan) {
      QueryPlanNode previous = null;
      for (QueryPlanNode current = head; current != null; current = current.getNext()) {
         boolean keep;
         // A plan dominated by current is added only if it is strictly cheaper. When both dominate
         // each other (equal masks), the cheaper new plan replaces current. current is dropped when plan
         // dominates it at no greater cost.
         if (dominates(current, plan)) {
            if (plan.cost >= current.cost) return false;
            keep = !dominates(plan, current);
         } else if (dominates(plan, current)) {
            keep = current.cost < plan.cost;
         } else {
            keep = true;
         }
         if (keep) {
            previous = current;
         } else if (previous == null) {
            head = current.getNext();
         } else {
            previous.next = current.getNext();
         }
      }
      return true;
   }

   /**
    * Domination looks only at masks: plan must cover every register, field and parameter bit of
    * other. Cost is compared by the caller.
    */
   private static boolean dominates(QueryPlanNode plan, QueryPlanNode other) {
      return plan.regMask.contains(other.regMask) && (other.fieldMask & ~plan.fieldMask) == 0 && (other.paramMask & ~plan.paramMask) == 0;
   }
}
