/*
 * Feeds the values held in a source register to a target register one at a time. open() picks the
 * iteration mode: a single reference, a reader over the source, or an array built from the source
 * object. Each isValid() call then writes the next item to the target, or binds it to the
 * variables, and advances. close() releases both registers.
 */
package com.fenvedex.engine;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Simple iterator operator over values.
 */
public final class ValueIterator implements Executable {
  
  // init:
  final Registers source;
  final Variables variables;
  final Registers target;
  /**
   * When true, an empty source yields one null item instead of none.
   */
  private final boolean yieldNull;
  // private, state:
  private int index;
  private int count;
  private ReadContext reader;
  private Object items;

  /**
   * Constructs a new {@link ValueIterator}.
   * @param source the source value(s) holder.
   * @param target the result registers holder. The content of source will be written back to target.
   */
  public ValueIterator(final Variables variables, final Registers target, final Registers source, final boolean yieldNull) {
    this.variables = variables;
    this.target = target;
    this.source = source;
    this.yieldNull = yieldNull;
  }
  
  @Override
  public void open() {
    final Value value = source.getValue();
    if(value instanceof ReferenceValue) {
      // No reader needed:
      this.items = value;
      this.index = 0;
      this.count = 1;
    } else {
      if(source.hasReader()) {
        reader = source.getReader();
        if(reader != null) {
          if(source.getType().isMulti()) {
            index = 0;
            count = reader.count();
          } else {
            // Single value - written from the source:
            index = -1;
            count = 1;
          }
        }
      } else {
        reader = null;
      }
      
      // Every non-reader source is turned into an array so isValid can use Array.get; for example,
      // a three-element collection gives count 3.
      if(reader == null) {
        final Object object = source.getObject();
        if(object == null) {
          items = TypeHelper.EMPTY;
        } else if(object instanceof Collection<?>) {
          items = ((Collection<?>)object).toArray();
        } else if(object.getClass().isArray()) {
          items = object;
        } else {
          items = new Object[] { object };
        }
        index = 0;
        count = Array.getLength(items);
      }
      
      // The reader is dropped so the single null goes through the array path.
      if(count == 0 && yieldNull) {
        reader = null;
        count = 1;
        items = new Object[] { null };
      }
    }
  }

  @Override
  public boolean isValid() {
    // This method is both the test and the step: each true result has already written one item and
    // advanced index.
    if(index >= count)
      return false;
    if(items instanceof ReferenceValue) {
      writeReference((ReferenceValue)items);
      index++;
    } else {
      if(reader != null) {
        if(index >= 0) {
          target.writeRange(reader);
        } else {
          target.writeFrom(source);
          index = 0;
        }
      } else {
        final Object val = Array.get(items, index);
        if(val instanceof ReferenceValue)
          writeReference((ReferenceValue) val);
        else
          target.writeObject(val);
      }
      index++;
    }
    return true;
  }
  
  private void writeReference(final ReferenceValue ref) {
    // With variables present, a reference is bound rather than written to the target.
    if(variables != null) {
      variables.bind(ref);
    } else {
      target.writeRef(ref);
    }
  }
  
  @Override
  public final void close() {
    target.close();
    source.close();
    reader = null;
    items = null;
  }
  
}
