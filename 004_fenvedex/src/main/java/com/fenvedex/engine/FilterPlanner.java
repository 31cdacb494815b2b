/*
 * Builds candidate access plans for one query variable from a filter expression tree and appends
 * them to a shared PlanList. plan() is the entry point: it may add a binding plan for a join, then
 * picks either the variable's main index fields or the index definitions whose bits touch the
 * node, and calls planNode once per format. planNode dispatches on the node type to the
 * specialised planners, which turn comparisons, scans, joins and membership tests into
 * SearchLiteral or search-matcher plans, and may add a full filter scan. Every plan goes through
 * submit, which wraps it in a NegativePlan while a NOT subtree is being planned.
 */
package com.fenvedex.engine;

final class FilterPlanner
{
	private final PlanSpec m_spec;
	private final Variable m_variable;
	private final PlanList m_planList;
	/**
	 * When true, plan() skips the index-definition path for nodes that reference the variable;
	 * main-index planning for nodes without its bit is unaffected.
	 */
	private boolean m_scanForced;
	/**
	 * True only while planNode recurses into the child of a NotNode; submit reads it, and the
	 * previous value is restored afterwards so nested NOTs unwind correctly.
	 */
	private boolean m_inNot;
	
	FilterPlanner(PlanSpec spec, Variable variable, boolean forced, PlanList list)
	{
		m_spec = spec;
		m_variable = variable;
		m_scanForced = forced;
		m_planList = list;
	}
	
	/**
	 * A node can yield several plans: a binding plan from the join check, plus one group per index
	 * field or index definition chosen below.
	 */
	void plan(ExpressionNode node)
	{
		if (node instanceof JoinNode)
		{
			JoinNode joinNode = (JoinNode) node;
			ExpressionNode source = joinNode.getChild();
			// Only joins whose source side can bind this variable yield a binding plan; the check
			// asserts the join targets the same variable object.
			if (source.isCompatibleWith(m_variable))
			{
				InternalException.check(joinNode.getVariable() == m_variable);
				submit(new BindingDataPlan(m_spec, m_variable, source, source.getRegister(), joinNode.getLevel()));
			}
		}

		// The bits mark which parts of the variable the node references; an empty set sends
		// planning to the main index instead of the per-index definitions.
		Bits bits = node.getBit(m_variable.getBitIndex());
		
		if (bits.cardinality() == 0)
		{
			IndexDef_Index main = m_variable.getIndex();
			if (main != null)
			{
				for (IndexField field : main.getFields())
				{
					// Main-index fields are planned as non-custom with a scan always added, so
					// each field yields at least one filter-scan plan.
					planNode(node, field.getFormat(), false, true);
				}
			}
		}
		else if (!m_scanForced && !node.canMerge(m_variable, 0, Integer.MAX_VALUE))
		{
			for (IndexDef indexDef : m_variable.getIndexDefs())
			{
				Bits indexBits = m_variable.getIndexBits(indexDef.getId());
				// An index definition is tried only if its bit set shares a bit with the node's;
				// whether a filter scan is added depends on the spec accepting that index.
				if (indexBits.intersects(bits))
				{
					planNode(node, indexDef, true, m_spec.isUsable(indexDef));
				}
			}
		}
	}
	
	/**
	 * custom selects register binding from the format's register layout, and scan adds a catch-all
	 * filter plan over the whole node after any specific plans.
	 */
	private void planNode(ExpressionNode node, BinaryFormat format, boolean custom, boolean scan)
	{
		if (node instanceof ComparisonNode)
		{
			planComparison((ComparisonNode) node, false, format);
		}
		else if (node instanceof RowNode)
		{
			planKeyPresence(node, false, format);
		}
		else if (node instanceof JoinNode)
		{
			planJoin((JoinNode) node, format);
		}
		else if (node instanceof SearchNode)
		{
			if (node instanceof SearchNode.OrderedScan)
			{
				planOrderedScan((SearchNode.OrderedScan) node, format);
			}
			else if (node instanceof SearchNode.DescendingScan)
			{
				planDescendingScan((SearchNode.DescendingScan) node, format);
			}
			else if (node instanceof SearchNode.UniqueScan)
			{
				planUniqueScan((SearchNode.UniqueScan) node, format);
			}
		}
		else if (node instanceof CollectionNode.Member)
		{
			ExprNode member = (ExprNode) node;
			ExpressionNode collectionNode = member.getChild();
			ExpressionNode valueNode = collectionNode.getNext();

			planIdLookup(collectionNode, valueNode, format);
			planEquality(collectionNode, valueNode, format);
		}
		else if (node instanceof NotNode)
		{
			ExpressionNode child = ((NotNode) node).getChild();
			if (child instanceof ComparisonNode)
			{
				planComparison((ComparisonNode) child, true, format);
			}
			else if (child instanceof ConstantNode)
			{
				planKeyPresence(child, true, format);
			}
			
			// plans of the inner node are submitted as negative plans
			boolean wasInNot = m_inNot;
			m_inNot = true;
			planNode(child, format, custom, scan);
			m_inNot = wasInNot;
		}
		
		// The filter plan uses depth 0, breadth 0 and no start or end match, so it tests every
		// entry with the node filter rather than seeking.
		if (scan)
		{
			Register[] registers;
			NodeFilter filter;
			
			if (custom)
			{
				registers = m_variable.getRegisters(format);
				filter = new NodeFilter(node, null, new RegisterBinding(registers));
			}
			else
			{
				// Non-custom filters get one fresh register and bind through the variable itself
				// rather than through a register binding.
				registers = new Register[] {m_variable.newRegister()};
				filter = new NodeFilter(node, m_variable, null);
			}
			
			SearchLiteral literal = new SearchLiteral(0, 0, null, null, filter, null);
			submit(new BindingTypePlan(m_spec, m_variable, format, literal, registers));
		}
	}

	private void planComparison(ExprNode comparison, boolean inverse, BinaryFormat format)
	{
		int op = ((ComparisonNode) comparison).opCode();
		
		// Op codes 23 and 24 produce no plan from this method.
		if (op == 23 || op == 24)
		{
			return; 
		}
		
		ExpressionNode left = comparison.getChild();
		ExpressionNode right = left.getNext();
		
		if (left instanceof WrapperNode)
		{
			left = ((WrapperNode) left).getChild();
		}
		ExpressionNode valueNode = left;
		
		// When the variable is on the left, right becomes the original first operand and valueNode
		// the second, so afterwards right is always the variable side and valueNode the other
		// operand.
		if (left.isCompatibleWith(m_variable))
		{
			// the variable is on the left side: swap the operands
			op = ComparisonNode.mirrorOp(op);
			right = comparison.getChild();
			valueNode = right.getNext();
		}
		
		// Only a RowNode operand against a compatible variable side yields a plan; anything else
		// returns with nothing submitted.
		if ((valueNode instanceof RowNode) && right.isCompatibleWith(m_variable))
		{
			if (inverse)
			{
				op = ComparisonNode.negateOp(op);
				// negateOp returns a negative code when the operator has no negation, which the
				// check rejects.
				InternalException.check(op >= 0);
			}
			
			Register keyRegister = right.getRegister();
			Cursor assignment = right.getOperator();

			int rowCount = valueNode.estimateCost(format, true);
			// A negative cost estimate means this format cannot serve the operand, so no plan is
			// made.
			if (rowCount < 0)
			{
				return;
			}

			int fieldCount = valueNode.getBranchCount();
			
			// For an unbounded estimate or a KeyNodeCursor operand, values are fed through a new
			// element register by a ValueAssigner chained before the existing cursor. An unbounded
			// estimate then plans at depth 0.
			if (rowCount == Integer.MAX_VALUE || valueNode instanceof KeyNodeCursor)
			{
				Register element = new Register(m_spec, keyRegister.toString());
				assignment = Operators.assign(new ValueAssigner(keyRegister, element, rowCount, fieldCount), assignment);
				keyRegister = element;
				
				if (rowCount == Integer.MAX_VALUE)
				{
					rowCount = 0;
				}
			}	
			
			final SearchMatch start;
			final SearchMatch end;
			
			switch (op)
			{
				// Code 21 is planned as a direct seek with the same key match as start and end and
				// no filter, and it returns without reaching addScanTask.
				case 21 :
					
					SearchMatch equalMatcher = new SearchMatch(keyRegister, true);
					SearchLiteral seekLiteral = new SearchLiteral(rowCount, fieldCount, equalMatcher, equalMatcher, NoFilter.INSTANCE, assignment);
					Register[] registers = buildRegisters(format, rowCount, valueNode);
						
					submit(new BindingTypePlan(m_spec, m_variable, format, seekLiteral, registers));
					return;
				
				case 22 :
					
					// Code 22 uses one key match with flag true for both bounds.
					start = end = new SearchMatch(keyRegister, true);
					break;
				
				case 25 :
					
					// Codes 25 and 26 leave the start open and differ only in the end match flag,
					// false for 25 and true for 26.
					start = SearchMatch.ANY;
					end = new SearchMatch(keyRegister, false);
					break;
				
				case 26 :
					
					start = SearchMatch.ANY;
					end = new SearchMatch(keyRegister, true);
					break;
				
				case 27 :
					
					// Codes 27 and 28 have no end bound and differ only in the start match flag,
					// false for 27 and true for 28; any other code fails the check.
					start = new SearchMatch(keyRegister, false);
					end = null;
					break;
				
				default :

					InternalException.check(op == 28);
					start = new SearchMatch(keyRegister, true);
					end = null;
					break;
			}
			
			addScanTask(start, end, rowCount, fieldCount, assignment, format, valueNode);
		}
	}

	private void planKeyPresence(ExpressionNode valueNode, boolean inNot, BinaryFormat format)
	{
		int rowCount = valueNode.estimateCost(format, true);
		if (rowCount >= 0)
		{
			// The key is matched against a constant boolean schema, TRUE inside a NOT and FALSE
			// otherwise, with breadth 1 and no host cursor.
			BooleanLiteral literal = inNot ? BooleanLiteral.TRUE : BooleanLiteral.FALSE;
			SearchMatch matcher = new SearchMatch(new Schema(literal), true);
			addScanTask(matcher, matcher, rowCount, 1, null, format, valueNode);
		}
	}
	
	/**
	 * Both planners get the same operand pair; each checks a different operand for compatibility
	 * with the variable, so at most the matching one submits a plan.
	 */
	private void planJoin(JoinNode joinNode, BinaryFormat format)
	{
		ExpressionNode left = joinNode.getChild();
		ExpressionNode right = left.getNext();

		planIdLookup(left, right, format);
		planEquality(left, right, format);
	}

	private void planOrderedScan(SearchNode.OrderedScan scanNode, BinaryFormat format)
	{
		ExpressionNode left = scanNode.getChild();
		ExpressionNode right = left.getNext();
		
		if (right.isCompatibleWith(m_variable))
		{
			int rowCount = left.estimateCost(format, true);
			
			if (rowCount >= 0)
			{
				Register keyRegister = right.getRegister();
				Cursor keyOperator = right.getOperator();
				
				PrefixSearch matcher = new PrefixSearch(rowCount, keyRegister, keyOperator, right);
				Register[] registers = buildRegisters(format, rowCount, left);
				submit(new BindingTypePlan(m_spec, m_variable, format, matcher, registers));
			}
		}
	}

	private void planDescendingScan(SearchNode.DescendingScan scanNode, BinaryFormat format)
	{
		ExpressionNode left = scanNode.getChild();
		ExpressionNode right = left.getNext();
		
		if (right.isCompatibleWith(m_variable))
		{
			int rowCount = left.estimateCost(format, true);
			if (rowCount >= 0)
			{
				// The last-but-one flag is true only when the estimated cost is zero.
				RangeSearch matcher = new RangeSearch(rowCount, right.getRegister(), right.getOperator(), rowCount == 0, right);
				Register[] registers = buildRegisters(format, rowCount, left);
				
				submit(new BindingTypePlan(m_spec, m_variable, format, matcher, registers));
			}
		}
	}

	private void planUniqueScan(SearchNode.UniqueScan scanNode, BinaryFormat format)
	{
		ExpressionNode left = scanNode.getChild();
		ExpressionNode right = left.getNext();
		
		if (right.isCompatibleWith(m_variable))
		{
			int cost = left.estimateCost(format, true);
			if (cost >= 0)
			{
				Register keyRegister;
				Register linkRegister = null;
				
				// For token code 99 the key and link registers come from the first and second
				// children of the variable-side node; otherwise there is no link register.
				if (right.getToken().getCode() == 99)
				{
					// key and link registers are taken from the two operands
					ExpressionNode sourceNode = ((ExprNode) right).getChild();
					keyRegister = sourceNode.getRegister();
					linkRegister = sourceNode.getNext().getRegister();
				}
				else
				{
					keyRegister = right.getRegister();
				}
				
				LinkSearch matcher = new LinkSearch(cost, keyRegister, linkRegister, right.getOperator(), cost == 0, right);
				Register[] registers = buildRegisters(format, cost, left);
				
				submit(new BindingTypePlan(m_spec, m_variable, format, matcher, registers));
			}
		}
	}

	/**
	 * Plans a lookup by the value of a compatible non-unique variable node.
	 */
	private void planIdLookup(ExpressionNode valueNode, ExpressionNode keyNode, BinaryFormat format)
	{
		if (valueNode.isCompatibleWith(m_variable))
		{
			if (!m_variable.isUnique())
			{
				int cost = keyNode.estimateCost(format, true);
				// The && binds before ||, so the lookup is planned either for a zero cost with an
				// id length of 1, or for any format when the estimate is unbounded.
				if (cost == 0 && format.getIdLength() == 1 || cost == Integer.MAX_VALUE)
				{
					ValueSearch matcher = new ValueSearch(valueNode.getRegister(), valueNode.getOperator(), null, valueNode);
					// An unbounded estimate is planned at depth 0, as in planComparison.
					Register[] registers = buildRegisters(format, cost == Integer.MAX_VALUE ? 0 : cost, keyNode);
					submit(new BindingTypePlan(m_spec, m_variable, format, matcher, registers));
				}
			}
		}
	}
	
	/**
	 * Plans an equality scan for a compatible key node against a collection node of zero cost.
	 */
	private void planEquality(ExpressionNode collectionNode, ExpressionNode keyNode, BinaryFormat format)
	{
		if (keyNode.isCompatibleWith(m_variable))
		{
			if (collectionNode.estimateCost(format, false) == 0)
			{
				SearchMatch matcher = new SearchMatch(keyNode.getRegister(), true);
				// Equality plans always use depth 0 and breadth 1, with the key node's operator as
				// host.
				addScanTask(matcher, matcher, 0, 1, keyNode.getOperator(), format, collectionNode);
			}
		}
	}
	
	/**
	 * Every range or key plan goes through here, so the registers are always laid out by
	 * buildRegisters at the given depth.
	 */
	private void addScanTask(ValueMatch start, ValueMatch end, int depth, int breadth, Cursor host, BinaryFormat format,
									 ExpressionNode node)
	{
		SearchLiteral lookup = new SearchLiteral(depth, breadth, start, end, null, host);
		Register[] registers = buildRegisters(format, depth, node);
		submit(new BindingTypePlan(m_spec, m_variable, format, lookup, registers));
	}
	
	/**
	 * Fixed formats need one register; otherwise the cost picks which slot of the format's layout
	 * the node's register replaces. With layout [r0, r1, r2] and cost 1 the result is [r0, node,
	 * r2]. A cost at or beyond the layout length throws.
	 */
	private Register[] buildRegisters(BinaryFormat format, int cost, ExpressionNode node)
	{
		if (format.isFixed())
		{
			return new Register[] {node.getRegister()};
		}
		
		// The layout is cloned so the variable's shared register array is not altered by the slot
		// write.
		Register[] registers = m_variable.getRegisters(format).clone();
		registers[cost] = node.getRegister();
		
		return registers;
	}
	
	private void submit(QueryPlanNode plan)
	{
		if (m_inNot)
		{
			plan = new NegativePlan(plan);
		}
		
		m_planList.add(plan);
	}
	
}
