/*
 * Wraps another Storage and passes every call, with its arguments and result, to that delegate
 * unchanged, so a subclass can override only the calls it wants to intercept and inherit plain
 * pass-through for the rest. The delegate is fixed at construction and holds all real state. The
 * wrapper keeps no state of its own, so each call's behaviour, return value and exceptions are
 * exactly the delegate's. The listener and semaphore wrappers build on it by overriding a few
 * methods and calling super to reach the delegate.
 */
package com.fenvedex.engine;

/**
 * A delegating wrapper for a Storage instance.
 * This class forwards all the public methods to a delegate Storage instance.
 */

public class DelegatingStorage implements Storage
{
	/**
	 * The wrapped storage that receives every call; it is set once and never replaced.
	 */
	private final Storage delegate;

	/**
	 * The delegate is not null-checked here, so a null one only fails at the first forwarded call.
	 */
	public DelegatingStorage(Storage delegate)
	{
		this.delegate = delegate;
	}

	public void flush()
	{
		delegate.flush();
	}

	public boolean isOpen()
	{
		return delegate.isOpen();
	}

	public String getName()
	{
		return delegate.getName();
	}

	public boolean isReadOnly()
	{
		return delegate.isReadOnly();
	}

	public boolean isClosed()
	{
		return delegate.isClosed();
	}

	public int getState()
	{
		return delegate.getState();	
	}

	public Config getConfig()
	{
		return delegate.getConfig();
	}

	public boolean isEnabled()
	{
		return delegate.isEnabled();
	}

	public BTreeStore getTxState()
	{
		return delegate.getTxState();
	}

	/**
	 * The returned CommitInfo comes straight from the delegate; subclasses that journal this call
	 * still hand back the same object.
	 */
	public CommitInfo execute(int state)
	{
		return delegate.execute(state);
	}

	public void rollback()
	{
		delegate.rollback();
	}

	public void restore(ValueList id, boolean terminated, BTree[] dirtyTrees, int[] dirtyCounters, int[] indexedCounters)
	{
		delegate.restore(id, terminated, dirtyTrees, dirtyCounters, indexedCounters);
	}

	public long adjustCounter(int code, long delta)
	{
		return delegate.adjustCounter(code, delta);
	}

	public long[] adjustCounters(int[] codes, long[] deltas)
	{
		return delegate.adjustCounters(codes, deltas);
	}

	public void store(BTreePath path, Value value, Constraints constraints)
	{
		delegate.store(path, value, constraints);
	}

	public void storeValues(ValueSet values, Constraints constraints)
	{
		delegate.storeValues(values, constraints);
	}

	public void updateField(BTreePath path, Value value, boolean autoRemove, int offset, Constraints constraints)
	{
		delegate.updateField(path, value, autoRemove, offset, constraints);
	}

	public Object query(QueryExecution exec, TypeManager types)
	{
		return delegate.query(exec, types);
	}

	public long allocate(long page)
	{
		return delegate.allocate(page);
	}

	public Snapshot load(long pageId)
	{
		return delegate.load(pageId);
	}

	public void free(long pageId)
	{
		delegate.free(pageId);
	}

	public void save(Snapshot snapshot)
	{
		delegate.save(snapshot);
	}

	public long insert(SchemaId sid, ValueSet values, long state)
	{
		return delegate.insert(sid, values, state);
	}

	public void delete(SchemaId sid, ValueSet id, long state)
	{
		delegate.delete(sid, id, state);
	}

	public void setField(SchemaId idSid, int refField, Value value, int version, int ver2)
	{
		delegate.setField(idSid, refField, value, version, ver2);
	}

	public void setFields(SchemaId idSid, ValueSet values, int version, int ver2)
	{
		delegate.setFields(idSid, values, version, ver2);
	}

	public boolean setOption(SchemaId sid, String key, boolean required)
	{
		return delegate.setOption(sid, key, required);
	}

	public void register(String entityName)
	{
		delegate.register(entityName);
	}

	public void registerAll(String... entityNames)
	{
		delegate.registerAll(entityNames);
	}

	public void setHandler(HashMapping handler)
	{
		delegate.setHandler(handler);
	}

	public void setNamedHandler(String name, HashMapping handler, ActiveList list)
	{
		delegate.setNamedHandler(name, handler, list);
	}

	public DebugNode getErrors()
	{
		return delegate.getErrors();
	}

	public Task openCursor(String cursorName, HashMapping currentObjectHandler)
	{
		return delegate.openCursor(cursorName, currentObjectHandler);
	}

	/**
	 * Declared final, so no subclass can intercept session opening; it always reaches the delegate
	 * directly, even through the listener or semaphore wrappers.
	 */
	public final ServerBase openSession(String name, HashMapping handler)
	{
		return delegate.openSession(name, handler);
	}

	/**
	 * Returns whatever id the delegate assigns; ListenerStorage overrides this to keep its own
	 * listener list instead of forwarding.
	 */
	public long addListener(StorageListener listener)
	{
		return delegate.addListener(listener);
	}

}
