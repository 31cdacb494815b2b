/*
 * Combines two filters so a value passes only when both accept it, and rebuilds the pair when
 * either side is transformed. Instances come only from of, which drops null sides and collapses
 * identical ones, so callers may pass null.
 */
package com.fenvedex.engine;

public final class AndFilter implements Filter, FilterTransformer {

	/**
	 * of(null, b) returns b, of(a, null) and of(a, a) return a, and only two different non-null
	 * filters yield a new AndFilter.
	 */
	public static Filter of(Filter first, Filter second) {
		if (first == null)
			return second;
		else if ((second == null) || (first == second))
			return first;
		else
			return new AndFilter(first, second);
	}

	private final Filter first, second;

	private AndFilter(Filter first, Filter second) {
		this.first = first;
		this.second = second;
	}

	// ////////////////////////////////
	// //// Filter implementation /////
	// ////////////////////////////////

	public void init() {
		this.first.init();
		this.second.init();
	}

	/**
	 * Short-circuits: second is not consulted once first rejects the value.
	 */
	public boolean accept(int kindIndex, Value val) {
		return this.first.accept(kindIndex, val)
				&& this.second.accept(kindIndex, val);
	}

	// //////////////////////////////////////////////
	// //// FilterTransformer implementation /////
	// //////////////////////////////////////////////

	public Object transform(Object kind, Snapshot snapshot) {
		Filter filter1 = this.first;
		if (filter1 instanceof FilterTransformer)
			filter1 = (Filter) ((FilterTransformer) filter1)
					.transform(kind, snapshot);

		Filter filter2 = this.second;
		if (filter2 instanceof FilterTransformer)
			filter2 = (Filter) ((FilterTransformer) filter2)
					.transform(kind, snapshot);

		// Returns this when neither side changed; otherwise it rebuilds through of, so a side
		// transformed to null drops out.
		if ((filter1 == this.first) && (filter2 == this.second))
			return this;
		else
			return AndFilter.of(filter1, filter2);
	}

	public boolean canTransform(Object kind, Dictionary dictionary) {

		// Both sides must be transformers and both must agree; one plain filter makes the whole
		// pair non-transformable.
		if ((this.first instanceof FilterTransformer)
				&& (this.second instanceof FilterTransformer)) {
			FilterTransformer filter1 = (FilterTransformer) this.first;
			FilterTransformer filter2 = (FilterTransformer) this.second;
			return filter1.canTransform(kind, dictionary)
					&& filter2.canTransform(kind, dictionary);
		} else
			return false;
	}

	// /////////////////////////////////
	// //// overrides/////
	// /////////////////////////////////

	public String toString() {
		return "and(" + this.first + "," + this.second + ')';
	}

}
