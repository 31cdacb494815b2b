/*
 * Caps how many query, insert and delete calls can run against the delegate at once, using a fair
 * semaphore with the given number of permits, so waiting callers are served in arrival order.
 * Every other call passes through without any limit.
 */
package com.fenvedex.engine;

import java.util.concurrent.Semaphore;

public final class SemaphoreStorage extends DelegatingStorage
{
	private final Semaphore m_semaphore;

	public SemaphoreStorage(Storage base, int limit)
	{
		super(base);
		m_semaphore = new Semaphore(limit, true);
	}
	
	@Override
	public Object query(QueryExecution exec, TypeManager types)
	{
		try
		{
			m_semaphore.acquire();
			
		} catch (InterruptedException e)
		{
			// An interrupt while waiting becomes an InternalException, and no permit is held, so
			// the finally release is never reached.
			throw new InternalException(e);
		}
		try
		{
			return super.query(exec, types);
			
		} finally
		{
			m_semaphore.release();	
		}
	}

	@Override
	public long insert(SchemaId sid, ValueSet values, long state)
	{
		try
		{
			m_semaphore.acquire();
			
		} catch (InterruptedException e)
		{
			throw new InternalException(e);
		}
		try
		{
			return super.insert(sid, values, state);
			
		} finally
		{
			m_semaphore.release();	
		}
	}

	@Override
	public void delete(SchemaId sid, ValueSet id, long state)
	{
		try
		{
			m_semaphore.acquire();
			
		} catch (InterruptedException e)
		{
			throw new InternalException(e);
		}
		try
		{
			super.delete(sid, id, state);
			
		} finally
		{
			m_semaphore.release();	
		}
	}

}
