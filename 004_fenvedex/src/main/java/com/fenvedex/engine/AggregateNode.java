/*
 * Builds and runs the aggregate expressions of a query (count, sum, avg, any, max, min), picked by
 * the kind code of a token. Each node reads the current value from its argument's Register through
 * source. accumulate folds that value into running state kept in a shared Object[] at the index
 * that assignSlot gave the node, and emitResult turns that state into the node's value. Distinct
 * aggregates gather values into a HashTable in the slot and fold them only in emitResult. A
 * successful tryUseIndex binds row and bounds to an index instead, and compute then skips the
 * node.
 */
package com.fenvedex.engine;

import java.math.BigInteger;

public abstract class AggregateNode extends ExprNode {

	// /////////////////////////////////////////////////////////
	// / factory/
	// ///////////////////////
	// /

	public static AggregateNode create(Token token, boolean distinct,
			QueryNode e) {
		// The token's kind code alone picks the subclass; the distinct flag is passed on to count,
		// sum and avg only, while max, min and any are always built non-distinct.
		int kind = token.getKind();
		switch (kind) {
		case 77:
			return new AvgNode(token, e, distinct);
		case 88:
			return new CountNode(token, e, distinct);
		case 118:
			return new MaxNode(token, e);
		case 120:
			return new MinNode(token, e);
		case 139:
			return new SumNode(token, e, distinct);
		default:
			// Every kind not listed above is checked with InternalException.check against 74
			// before an AnyNode is built for it.
			InternalException.check(kind == 74);
			return new AnyNode(token, e);
		}
	}

	// /////////////////////////////////////////////////////////
	// / instance info/
	// ///////////////////////
	// /

	final boolean distinct, nullable;

	/**
	 * Captured from the argument at construction; accumulate reads the current value from it each
	 * time it is called.
	 */
	Register source;
	/**
	 * Index into the vars array passed to accumulate and emitResult; set by assignSlot.
	 */
	int slot;

	// index optimization
	ROW row; // may be null !!!
	/**
	 * Set only by a successful tryUseIndex; once non-null, compute returns 0 for this node.
	 */
	BTreePath bounds;

	// /////////////////////////////////////////////////////////
	// / constructor/
	// ///////////////////////
	// /

	AggregateNode(Token token, QueryNode e, boolean distinct,
			boolean nullable) {
		super(token, e);
		this.source = e.getRegister();
		this.distinct = distinct;
		this.nullable = nullable;
	}

	// /////////////////////////////////////////////////////////
	// / implementation /
	// ///////////////////////
	// /

	public int compute(BitMask bits) {

		// nodes that use index bounds are not computed here
		if (this.bounds != null)
			return 0;

		return super.compute(bits);
	}

	public final boolean isNullable() {
		return this.nullable;
	}

	public boolean tryUseIndex() {
		return false;
	}

	public final ROW getRow() {
		return this.row;
	}

	public final BTreePath getBounds() {
		return this.bounds;
	}

	/**
	 * Claims one slot at sp and returns the next free index; e.g. sp 3 gives slot 3 and returns 4.
	 * AvgNode claims two.
	 */
	public int assignSlot(int sp) {
		this.slot = sp;
		return sp + 1;
	}

	public final void accumulate(Object[] vars) {
		// Null argument values are skipped entirely, so they never reach the set or
		// accumulateValue.
		if (this.source.isNull())
			return;
		if (this.distinct) {
			HashTable set = (HashTable) vars[this.slot];
			// The set is created lazily on the first non-null value, so an input with no values
			// leaves the slot null, which emitResult treats as empty.
			if (set == null)
				vars[this.slot] = set = new HashTable(9, 0.5f);
			set.add(this.source.getValue());
		} else
			accumulateValue(this.source.getValue(), vars);
	}

	/**
	 * Called only for non-distinct nodes; each subclass keeps its running state in vars[slot], and
	 * AvgNode also in vars[slot + 1].
	 */
	public abstract void accumulateValue(Value val, Object[] vars);

	public abstract void emitResult(Object[] vars);

	/**
	 * Evaluation does nothing here; the node's value is set only through emitResult.
	 */
	@Override
	public void evaluate() {
	}

	@Override
	public CLK getClock() {
		return null;
	}

	/**
	 * Produces e.g. count<distinct>(x) for a distinct count over the argument x.
	 */
	public String toString() {
		StringBuilder s = new StringBuilder(64);
		s.append(opName());
		if (this.distinct)
			s.append("<distinct>");
		s.append('(').append(this.arg).append(')');
		return s.toString();
	}

	// /////////////////////////////////////////////////////////
	// / CountNode/
	// ///////////////////////
	// /

	static final class CountNode extends AggregateNode {

		// /////////////////////////////////////////////////////////
		// / constructor /
		// ///////////////////////
		// /

		CountNode(Token token, QueryNode e, boolean distinct) {
			// Nullable only when distinct; the result type is long whatever the argument type.
			super(token, e, distinct, distinct);
			this.type = long.class;
		}

		// ////////////////////////
		// ///// overrides ////////
		// ////////////////////////

		public boolean tryUseIndex() {
			// Only a bare variable reference with no path qualifies; that variable becomes the row
			// and its own bounds serve the count.
			if (this.arg instanceof VariableRef) {
				Variable var = ((VariableRef) this.arg).getVariable();
				if (var.getPath() == null) {
					this.row = var;
					this.bounds = var.getBounds();
					return true;
				}
			}
			return false;
		}

		// ////////////////////////
		// ///// accumulation /////
		// ////////////////////////

		public void accumulateValue(Value val, Object[] vars) {
			// The value itself is ignored; the slot holds a CountValue created at 1 and then
			// incremented in place.
			Value sum = (Value) vars[this.slot];
			if (sum == null)
				vars[this.slot] = new LongValue.CountValue(1L);
			else
				((LongValue.CountValue) sum).increment();
		}

		public void emitResult(Object[] vars) {
			Object sum;
			// No values gives zero rather than null; a distinct count is the size of the gathered
			// set.
			if ((sum = vars[this.slot]) == null)
				setValue(LongValue.ZERO);
			else if (this.distinct)
				setValue(LongValue.valueOf(((HashTable) sum)
						.size()));
			else
				setValue((Value) sum);
		}

		// ////////////////////////
		// ///// protected ////////
		// ////////////////////////

		String opName() {
			return "count";
		}

	}

	// /////////////////////////////////////////////////////////
	// / SumNode/
	// ///////////////////////
	// /

	static final class SumNode extends AggregateNode {

		// /////////////////////////////////////////////////////////
		// / constructor /
		// ///////////////////////
		// /

		SumNode(Token token, QueryNode e, boolean distinct) {
			super(token, e, distinct, distinct);
			specifyAutoCast(1, 1);
			applyNarrowTypeConversion(e);

			// Integer argument types other than BigInteger are summed as long, so an int argument
			// yields a long sum; every other type, BigInteger included, keeps its own type.
			Class type = e.getType();
			if (TypeHelper.isIntegerType(type, false)
					&& (type != BigInteger.class))
				this.type = long.class;
			else
				this.type = type;
		}

		// ////////////////////////
		// ///// accumulation /////
		// ////////////////////////

		public void accumulateValue(Value val, Object[] vars) {
			// The first value is stored as is, and each later one is combined with add, whose
			// result is stored back into the slot.
			Value sum = (Value) vars[this.slot];
			if (sum == null)
				vars[this.slot] = val;
			else
				vars[this.slot] = sum.add(val);
		}

		public void emitResult(Object[] vars) {
			Object sum;
			// No values at all gives null. For distinct, the set holds at least one element once
			// the slot is non-null, so the first next() seeds the accumulator and the loop adds
			// the rest.
			if ((sum = vars[this.slot]) == null)
				setNull();
			else if (this.distinct) {
				HashIterator iterator = new HashIterator((HashTable) sum);
				Value accumulator = (Value) ((HashTable.HashSetEntry) iterator
						.next()).getElement();
				HashTable.HashSetEntry entry;
				while ((entry = (HashTable.HashSetEntry) iterator.next()) != null)
					accumulator = accumulator.add((Value) entry
							.getElement());
				setValue(accumulator);
			} else
				setValue((Value) sum);
		}

		// ////////////////////////
		// ///// protected ////////
		// ////////////////////////

		String opName() {
			return "sum";
		}

	}

	// /////////////////////////////////////////////////////////
	// / AvgNode/
	// ///////////////////////
	// /

	static final class AvgNode extends AggregateNode {

		// /////////////////////////////////////////////////////////
		// / constructor /
		// ///////////////////////
		// /

		AvgNode(Token token, QueryNode e, boolean distinct) {
			super(token, e, distinct, distinct);
			specifyAutoCast(1, 1);
			applyNarrowTypeConversion(e);
			this.type = double.class;
		}

		// ////////////////////////
		// ///// overrides ////////
		// ////////////////////////

		public int assignSlot(int sp) {
			// Takes two slots, the running sum at slot and a CountValue at slot + 1; e.g. sp 4
			// gives slot 4, count slot 5, and returns 6.
			return super.assignSlot(sp) + 1; // reserve count slot
		}

		// ////////////////////////
		// ///// accumulation /////
		// ////////////////////////

		public void accumulateValue(Value val, Object[] vars) {

			// Values without hasValue are skipped, so they count towards neither the sum nor the
			// count.
			if (val.hasValue()) {
				Value sum = (Value) vars[this.slot];
				if (sum == null) {
					// With typeCode 1 the first value is kept as is; otherwise it is converted to
					// a DoubleValue, so the running sum starts as a double.
					if (this.typeCode == 1)
						vars[this.slot] = val;
					else
						vars[this.slot] = new DoubleValue(
								val.doubleValue());
					vars[this.slot + 1] = new LongValue.CountValue(
							1L);
				} else {
					vars[this.slot] = sum.add(val);
					((LongValue.CountValue) vars[this.slot + 1])
							.increment();
				}
			}
		}

		public void emitResult(Object[] vars) {
			Object sum;
			// No values gives null. Distinct values are summed from the set and divided by the set
			// size; otherwise the sum is divided by the count slot, e.g. 2, 4 and 9 give 15 / 3 =
			// 5.
			if ((sum = vars[this.slot]) == null)
				setNull();
			else if (this.distinct) {
				HashTable set = (HashTable) sum;
				HashIterator iterator = new HashIterator(set);
				Value accumulator = (Value) ((HashTable.HashSetEntry) iterator
						.next()).getElement();
				HashTable.HashSetEntry entry;
				while ((entry = (HashTable.HashSetEntry) iterator.next()) != null)
					accumulator = accumulator.add((Value) entry
							.getElement());
				setValue(accumulator.divide(set.size()));
			} else
				setValue(((Value) sum).divide(((Value) vars[this.slot + 1])
						.longValue()));
		}

		// ////////////////////////
		// ///// protected ////////
		// ////////////////////////

		String opName() {
			return "avg";
		}

	}

	// /////////////////////////////////////////////////////////
	// / AnyNode/
	// ///////////////////////
	// /

	static class AnyNode extends AggregateNode {

		// /////////////////////////////////////////////////////////
		// / constructors /
		// ///////////////////////
		// /

		AnyNode(Token token, QueryNode e) {
			// Never distinct, always nullable, and typed as the argument.
			super(token, e, false, true);
			this.type = e.getType();
		}

		// ////////////////////////
		// ///// overrides ////////
		// ////////////////////////

		public final boolean tryUseIndex() {

			// A key cursor qualifies only at index level 0; the index itself becomes the row and
			// its variable's bounds the range.
			if (this.arg instanceof KeyNodeCursor) {
				KeyIndex index = ((KeyNodeCursor) this.arg).getKeyIndex();
				if (index.getLevel() == 0) {
					this.row = index;
					this.bounds = index.getVariable().getBounds();
					return true;
				}
			} else if (this.arg instanceof RowNode) {
				ROW row = ((RowNode) this.arg).getRow();
				Index index = row.getIndex();
				if (index != null) {
					// Each field's estimated cost decides: 0 binds a new BTreePath on that field's
					// key, Integer.MAX_VALUE binds the row variable's bounds, and any other cost
					// moves on to the next field; if no field decides, false is returned.
					for (IndexField indexField : index.getFields()) {
						BinaryFormat format = indexField.getFormat();
						int cost = this.arg.estimateCost(format, false);
						if (cost == 0) {
							this.row = row;
							this.bounds = new BTreePath(format
									.getKey(), false, null);
							return true; // done
						} else if (cost == Integer.MAX_VALUE) {
							// A row set earlier is kept here; only bounds is replaced.
							if (this.row == null)
								this.row = row;
							this.bounds = ((Variable) row)
									.getBounds();
							return true; // done
						}
					}
				}
			}

			return false;
		}

		// ////////////////////////
		// ///// accumulation /////
		// ////////////////////////

		public void accumulateValue(Value val, Object[] vars) {
			// Keeps the first value seen; later ones are ignored.
			if (vars[this.slot] == null)
				vars[this.slot] = val;
		}

		public void emitResult(Object[] vars) {
			Object value;
			if ((value = vars[this.slot]) == null)
				setNull();
			else
				setValue((Value) value);
		}

		// ////////////////////////
		// ///// protected ////////
		// ////////////////////////

		String opName() {
			return "any";
		}

	}

	// /////////////////////////////////////////////////////////
	// / MaxNode/
	// ///////////////////////
	// /

	static final class MaxNode extends AnyNode {

		// /////////////////////////////////////////////////////////
		// / constructors /
		// ///////////////////////
		// /

		MaxNode(Token token, QueryNode e) {
			super(token, e);
		}

		// ////////////////////////
		// ///// accumulation /////
		// ////////////////////////

		public void accumulateValue(Value val, Object[] vars) {
			// Replaces only on strictly greater, so among equal values the first one seen is kept.
			Value max;
			if ((max = (Value) vars[this.slot]) == null
					|| val.compareTo(max) > 0)
				vars[this.slot] = val;
		}

		// ////////////////////////
		// ///// protected ////////
		// ////////////////////////

		String opName() {
			return "max";
		}

	}

	// /////////////////////////////////////////////////////////
	// / MinNode/
	// ///////////////////////
	// /

	static final class MinNode extends AnyNode {

		// /////////////////////////////////////////////////////////
		// / constructors /
		// ///////////////////////
		// /

		MinNode(Token token, QueryNode e) {
			super(token, e);
		}

		// ////////////////////////
		// ///// accumulation /////
		// ////////////////////////

		public void accumulateValue(Value val, Object[] vars) {
			Value min;
			// Replaces only on strictly smaller, so among equal values the first one seen is kept.
			if ((min = (Value) vars[this.slot]) == null
					|| val.compareTo(min) < 0)
				vars[this.slot] = val;
		}

		// ////////////////////////
		// ///// protected ////////
		// ////////////////////////

		String opName() {
			return "min";
		}

	}

	// ///////////////////////////////////////////////////////////////////////
	// ///// an "any" node that shares the register of its argument //////////
	// ///////////////////////////////////////////////////////////////////////

	public static class PlainAnyNode extends AnyNode {

		// /////////////////////////////////////////////////////////
		// / constructors /
		// ///////////////////////
		// /

		public PlainAnyNode(Token token, QueryNode e) {
			super(token, e);
			// Replaces the register set up by the constructor chain with the argument's own, so
			// both nodes share one Register object.
			this.register = e.register;
		}

	}

}
