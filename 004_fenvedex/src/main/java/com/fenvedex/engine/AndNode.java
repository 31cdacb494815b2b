/*
 * Evaluates a chain of boolean operands as a three-valued AND, where a null operand stands for
 * unknown.
 */
package com.fenvedex.engine;

public final class AndNode extends ExprNode {

	// /////////////////////////////////////////////////////////
	// / constructor/
	// ///////////////////////
	// /

	public AndNode(Token token, QueryNode e) {
		super(token, e);

		// initialize type //
		this.type = boolean.class;
		initNode();
	}

	// /////////////////////////////////////////////////////////
	// / implementation/
	// ///////////////////////
	// /

	// true if any matching operand can be merged with the specified variable
	public boolean canMerge(Variable v, int classIndex, int depth) {
		// Operands that do not match the class index and depth are never asked whether they can
		// merge.
		QueryNode q = this.arg;
		while (q != null) {
			if (q.isMatching(classIndex, depth))
				if (q.canMerge(v, classIndex, depth))
					return true;
			q = q.next;
		}
		return false;
	}

	// ////////////////////////
	// ///// AST ROUTINES /////
	// ////////////////////////

	@Override
	public void evaluate() {

		boolean nullable = false;

		QueryNode q = this.arg;
		// Operands are evaluated in order and the loop stops at the first false, so later operands
		// are not evaluated; a null only marks the result unknown. E.g. (null, true) gives NULL
		// and (null, false) gives FALSE. The do-while needs at least one operand.
		do {
			q.evaluate();
			if (q.register.isNull())
				nullable = true; // unknown
			else if (!q.register.getValue().booleanValue()) {
				setValue(BooleanLiteral.FALSE); // false
				return;
			}
			q = q.next;
		} while (q != null);

		setValue(nullable ? NullValue.NULL : BooleanLiteral.TRUE); // true or unknown
	}

	// ////////////////////////
	// ///// private //////////
	// ////////////////////////

	String opName() {
		return "and";
	}

}
