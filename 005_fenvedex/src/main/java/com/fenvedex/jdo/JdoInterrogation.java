/*
 * Answers JDO state queries for any object by looking up its tracker in ObjectContext and
 * branching on the tracker's kind: a null or EMT tracker means the object is not managed, a
 * DetachedTracker answers from its own data, and an EntityEntry defers to its manager. The
 * persistent, new and deleted flags all read one STA value produced by getState. getObjectId,
 * isTransactional and isDirty synchronize on the manager before reading the entry. Every method
 * turns a RuntimeException into the one built by newException.
 */
package com.fenvedex.jdo;

import com.fenvedex.engine.Config;
import com.fenvedex.o.EMT;
import com.fenvedex.engine.EntityEntry;
import com.fenvedex.o.JDE;
import com.fenvedex.engine.ObjectContext;
import com.fenvedex.o.STA;
import com.fenvedex.o.STM;
import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.Tracker;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.StateInterrogation;

/**
 * @exclude
 */
public final class JdoInterrogation implements StateInterrogation {

	public PersistenceManager getPersistenceManager(Object pc) {
		try {
			EntityEntry t = ObjectContext.ar(pc);
			return t == null ? null : (PersistenceManager)t.getManager();
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public Object getObjectId(Object pc) {
		try {
			if (pc == null) { return null; }
			Tracker t = ObjectContext.getTracker(pc);
			// An unmanaged object has no id, so null is returned rather than an error.
			if (t instanceof EMT || t == null) { return null; }
			if (t instanceof DetachedTracker) {
				return ((DetachedTracker)t).getObjectId();
			}
			// The cast assumes a managed entry's manager is a PMImpl; a ClassCastException here is
			// converted by newException like any other failure.
			PMImpl pm = (PMImpl)((EntityEntry)t).getManager();
			if (pm == null) { return null; }
			synchronized (pm) {
				return pm.getObjectIdByInfo((EntityEntry)t);
			}
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public Object getTransactionalObjectId(Object pc) {
		try {
			// No separate transactional id is kept, so this returns exactly what getObjectId
			// returns.
			return getObjectId(pc);
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public Object getVersion(Object pc) {
		try {
			Tracker t = ObjectContext.getTracker(pc);
			// Only these two tracker kinds carry a version; any other kind, and a null tracker
			// (instanceof is false for null), yields null.
			if (!(t instanceof EntityEntry || t instanceof DetachedTracker)) { return null; }
			return t.getVersion();
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public Boolean isPersistent(Object pc) {
		try {
			return getState(pc).u() ? Boolean.TRUE : Boolean.FALSE;
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public Boolean isTransactional(Object pc) {
		try {
			EntityEntry t = ObjectContext.aq(pc);
			if (t == null) { return Boolean.FALSE; }
			ObjectContext manager = t.getManager();
			if (manager == null) { return Boolean.FALSE; }
			// Checked while holding the object context lock:
			synchronized (manager) {
				return t.y() ? Boolean.TRUE : Boolean.FALSE;
			}
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public Boolean isDirty(Object pc) {
		try {
			if (pc == null) { return null; }
			Tracker t = ObjectContext.getTracker(pc);
			// Unlike the managed-without-manager case below, which answers FALSE, an unmanaged
			// object answers null.
			if (t instanceof EMT || t == null) { return null; }
			if (t instanceof DetachedTracker) {
				// A detached object has no manager to lock, so its flag is read directly.
				return t.isDirty();
			}
			ObjectContext manager = ((EntityEntry)t).getManager();
			if (manager == null) { return Boolean.FALSE; }
			// Checked while holding the object context lock:
			synchronized (manager) {
				return t.isDirty();
			}
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public Boolean isNew(Object pc) {
		try {
			return getState(pc).y() ? Boolean.TRUE : Boolean.FALSE;
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public Boolean isDeleted(Object pc) {
		try {
			return getState(pc).z() ? Boolean.TRUE : Boolean.FALSE;
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public Boolean isDetached(Object pc) {
		try {
			return (ObjectContext.getTracker(pc) instanceof DetachedTracker) ? Boolean.TRUE : Boolean.FALSE;
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	/**
	 * Maps every case to one STA so the flag queries need no branching: unmanaged gives STM.y(),
	 * detached gives STM.S() when dirty and STM.R() when clean, and a managed entry gives its own
	 * state, or STM.y() if that is null.
	 */
	private STA getState(Object pc) {
		try {
			if (pc == null) { return STM.y(); }
			Tracker t = ObjectContext.getTracker(pc);
			if (t instanceof EMT || t == null) { return STM.y(); }
			if (t instanceof DetachedTracker) {
				return t.isDirty() ? STM.S() : STM.R();
			}
			STA state = ((EntityEntry)t).getState();
			return state != null ? state : STM.y();
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	public boolean makeDirty(Object pc, String fieldName) {
		try {
			EntityEntry t = ObjectContext.ar(pc);
			if (t != null) {
				t.makeDirty(fieldName);
			}
			// True is returned even when no entry was found and nothing was marked.
			return true;
		} catch (RuntimeException ex) {
			throw newException(ex);
		}
	}

	/**
	 * Returns rather than throws, so callers write "throw newException(ex)" and the compiler sees
	 * that the catch block ends there.
	 */
	private RuntimeException newException(RuntimeException ex) {
		Config cfg = Config.l(null);
		return new JDE(cfg).g(ex);
	}

}
