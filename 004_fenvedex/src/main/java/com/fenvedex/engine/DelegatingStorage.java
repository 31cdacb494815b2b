package com.fenvedex.engine;

/**
 * A delegating wrapper for a Storage instance.
 * This class forwards all the public methods to a delegate Storage instance.
 */

public class DelegatingStorage implements Storage
{
	/**
	 * Every Storage call without an override here reaches this instance unchanged, so subclasses
	 * only override the calls they need to change.
	 */
	private final Storage m_delegate;

	/**
	 * The delegate is stored as given and is used for the whole life of this wrapper.
	 */
	public DelegatingStorage(Storage delegate)
	{
		m_delegate = delegate;
	}

	public void flush()
	{
		m_delegate.flush();
	}

	public boolean isOpen()
	{
		return m_delegate.isOpen();
	}

	public String getName()
	{
		return m_delegate.getName();
	}

	public boolean isReadOnly()
	{
		return m_delegate.isReadOnly();
	}

	public boolean isClosed()
	{
		return m_delegate.isClosed();
	}

	public int getState()
	{
		return m_delegate.getState();	
	}

	public Config getConfig()
	{
		return m_delegate.getConfig();
	}

	public boolean isEnabled()
	{
		return m_delegate.isEnabled();
	}

	public BTreeStore getTxState()
	{
		return m_delegate.getTxState();
	}

	public CommitInfo execute(int state)
	{
		return m_delegate.execute(state);
	}

	public void rollback()
	{
		m_delegate.rollback();
	}

	public void restore(ValueList id, boolean terminated, BTree[] dirtyTrees, int[] dirtyCounters, int[] indexedCounters)
	{
		m_delegate.restore(id, terminated, dirtyTrees, dirtyCounters, indexedCounters);
	}

	public long adjustCounter(int code, long delta)
	{
		return m_delegate.adjustCounter(code, delta);
	}

	public long[] adjustCounters(int[] codes, long[] deltas)
	{
		return m_delegate.adjustCounters(codes, deltas);
	}

	public void store(BTreePath path, Value value, Constraints constraints)
	{
		m_delegate.store(path, value, constraints);
	}

	public void storeValues(ValueSet values, Constraints constraints)
	{
		m_delegate.storeValues(values, constraints);
	}

	public void updateField(BTreePath path, Value value, boolean autoRemove, int offset, Constraints constraints)
	{
		m_delegate.updateField(path, value, autoRemove, offset, constraints);
	}

	/**
	 * Both arguments are forwarded unchanged, and the delegate's result is returned as is.
	 */
	public Object query(QueryExecution exec, TypeManager types)
	{
		return m_delegate.query(exec, types);
	}

	public long allocate(long page)
	{
		return m_delegate.allocate(page);
	}

	public Snapshot load(long pageId)
	{
		return m_delegate.load(pageId);
	}

	public void free(long pageId)
	{
		m_delegate.free(pageId);
	}

	public void save(Snapshot snapshot)
	{
		m_delegate.save(snapshot);
	}

	public long insert(SchemaId sid, ValueSet values, long state)
	{
		return m_delegate.insert(sid, values, state);
	}

	public void delete(SchemaId sid, ValueSet id, long state)
	{
		m_delegate.delete(sid, id, state);
	}

	public void setField(SchemaId idSid, int refField, Value value, int version, int ver2)
	{
		m_delegate.setField(idSid, refField, value, version, ver2);
	}

	public void setFields(SchemaId idSid, ValueSet values, int version, int ver2)
	{
		m_delegate.setFields(idSid, values, version, ver2);
	}

	public boolean setOption(SchemaId sid, String key, boolean required)
	{
		return m_delegate.setOption(sid, key, required);
	}

	public void register(String entityName)
	{
		m_delegate.register(entityName);
	}

	public void registerAll(String... entityNames)
	{
		m_delegate.registerAll(entityNames);
	}

	public void setHandler(HashMapping handler)
	{
		m_delegate.setHandler(handler);
	}

	public void setNamedHandler(String name, HashMapping handler, ActiveList list)
	{
		m_delegate.setNamedHandler(name, handler, list);
	}

	public DebugNode getErrors()
	{
		return m_delegate.getErrors();
	}

	public Task openCursor(String cursorName, HashMapping currentObjectHandler)
	{
		return m_delegate.openCursor(cursorName, currentObjectHandler);
	}

	/**
	 * This method is final, so no subclass can intercept session opening; sessions are always
	 * opened directly on the delegate.
	 */
	public final ServerBase openSession(String name, HashMapping handler)
	{
		return m_delegate.openSession(name, handler);
	}

	/**
	 * Subclasses that keep their own listeners override this method; otherwise the listener is
	 * registered with the delegate.
	 */
	public long addListener(StorageListener listener)
	{
		return m_delegate.addListener(listener);
	}

}
