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

   // Unlinks plans superseded by pln; returns false if pln itself is not worth adding.
   private boolean removeDominated(QueryPlanNode pln) {
      QueryPlanNode prv = null;
      for (QueryPlanNode cur = head; cur != null; cur = cur.getNext()) {
         boolean keep;
         // A plan dominated by cur is added only if it is strictly cheaper. When both dominate
         // each other (equal masks), the cheaper new plan replaces cur. cur is dropped when pln
         // dominates it at no greater cost.
         if (dominates(cur, pln)) {
            if (pln.cost >= cur.cost) return false;
            keep = !dominates(pln, cur);
         } else if (dominates(pln, cur)) {
            keep = cur.cost < pln.cost;
         } else {
            keep = true;
         }
         if (keep) {
            prv = cur;
         } else if (prv == null) {
            head = cur.getNext();
         } else {
            prv.next = cur.getNext();
         }
      }
      return true;
   }

   /**
    * Domination looks only at masks: pln1 must cover every register, field and parameter bit of
    * pln2. Cost is compared by the caller.
    */
   private static boolean dominates(QueryPlanNode pln1, QueryPlanNode pln2) {
      return pln1.regMask.contains(pln2.regMask) && (pln2.fieldMask & ~pln1.fieldMask) == 0 && (pln2.paramMask & ~pln1.paramMask) == 0;
   }
}
