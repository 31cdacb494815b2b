/*
 * Plan node bound to one KeyIndex: it merges only with that index's variable and accepts as its
 * register an Object[] operand holding its token first and the index length second.
 */
package com.fenvedex.engine;

public final class KeyNodeCursor extends NodeBase {

   private final KeyIndex node;

   KeyNodeCursor(PlanSpec ctx, KeyIndex node, Token token) {
      super(ctx, node, token);
      this.node = node;
   }

   @Override
   public void initNext() {
      super.initNext();
      directVariableMask = variableMask;
      bits[getTokenObject().getIndex()] = extension;
   }

   @Override
   public boolean canMerge(Variable var, int mask, int freeVarMask) {
      return node.getVariable() == var;
   }

   @Override
   public KeyIndex getNode() {
      return node;
   }

   @Override
   public boolean isRegisterOf(Object operand) {
      if (!(operand instanceof Object[])) return false;
      Object[] ary = (Object[])operand;
      // For example, {token, 3} matches only when the index length is 3.
      return ary[0] == getTokenObject() && ((Integer)ary[1]).intValue() == node.getLength();
   }
}
