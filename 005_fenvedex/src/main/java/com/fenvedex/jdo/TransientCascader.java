/*
 * Walks objects as a TYV visitor built from the manager's UB() value, making each visited managed
 * object transient through PMImpl and recording every visited object together with a type.
 */
package com.fenvedex.jdo;

import com.fenvedex.engine.EntityEntry;
import com.fenvedex.engine.ObjectContext;
import com.fenvedex.engine.AbstractEntityManager;
import com.fenvedex.o.TYV;

public final class TransientCascader extends TYV {
	
	private final AbstractEntityManager objectManager;
	
	public TransientCascader(final AbstractEntityManager objectManager) {
		super(objectManager.UB(), 0, false);
		this.objectManager = objectManager;
	}

	/**
	 * Makes a managed visited object transient, then records the visited
	 * object together with its type.
	 */
	@Override
	public void visit(final Object pc, final int ti) {
		final EntityEntry t = ObjectContext.aq(pc);
		if (t != null) {
			// The cast assumes the manager given to the constructor is a PMImpl.
			final PMImpl pm = (PMImpl)objectManager;
			pm.makeTransient0(t);
			e.c(pc);
			e.u(t.getType());
		} else {
			// Unmanaged objects are recorded too, with their type taken from b.aj instead of from
			// an entry.
			e.c(pc);
			e.u(b.aj(pc));
		}
	}
	
}
