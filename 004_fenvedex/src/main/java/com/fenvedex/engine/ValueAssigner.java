package com.fenvedex.engine;

/**
 * Copies the dereferenced value of a source register into a target register,
 * sliced when the value is comparable.
 */
public final class ValueAssigner implements Cursor {

   private final Register source;
   private final Register target;
   private final int start;
   private final int length;

   public ValueAssigner(Register source, Register target, int start, int length) {
      this.source = source;
      this.target = target;
      this.start = start;
      this.length = length;
   }

   /**
    * Reference chains are followed to the final target first. Only comparable values are cut to
    * start/length; others pass whole. A null becomes NullValue.INSTANCE, so the target never
    * stores null.
    */
   public void assign(Object object) {
      Value val = source.getValue();
      while (val instanceof ReferenceValue) {
         val = ((ReferenceValue) val).getTarget();
      }
      if (val instanceof ComparableValue) {
         val = val.slice(start, length);
      } else if (val == null) {
         val = NullValue.INSTANCE;
      }
      target.store(val);
   }
}
