/*
 * Wraps a Storage so that calls are written to a Journal, and after each journaled call every
 * listener receives the serialized journal and the last recorded error through onSync. Execute,
 * rollback, restore, counter changes, insert and delete are journaled whenever they are not
 * nested. Store, storeValues, updateField and query are journaled only once a write-affecting
 * listener exists, page calls once a read-affecting one exists, and field, option and registration
 * calls once a modification-affecting one exists. All overrides hold this object's monitor, and
 * each journaled call follows one sequence: set m_inCall, call the delegate, record any
 * RuntimeException and rethrow it, then in finally clear the flag, record the call and notify.
 */
package com.fenvedex.engine;

public final class ListenerStorage extends DelegatingStorage
{
	/**
	 * Built over the delegate's transaction state and fed by every journaled call; notifyListeners
	 * serializes its whole content on each notification.
	 */
	private final Journal m_journal;
	/**
	 * Replaced by a one-longer copy on each addition and never changed in place, so a loop over it
	 * keeps the array it started with.
	 */
	private StorageListener[] m_listeners;
	/**
	 * Set only while a journaled delegate call is running. Because every override holds this
	 * monitor, only the same thread can see it set, namely when the delegate calls back into this
	 * wrapper, and such nested calls pass straight through without their own journal entry.
	 */
	private boolean m_inCall;
	/**
	 * These flags are only ever turned on, by addListener, and they gate the optional journaling
	 * groups.
	 */
	private boolean m_hasWriteListeners;
	private boolean m_hasReadListeners;
	private boolean m_hasModifyListeners;
	
	public ListenerStorage(Storage storage)
	{
		super(storage);
		m_listeners = new StorageListener[0];
		// The storage must be non-null and able to return its transaction state at construction
		// time.
		m_journal = new Journal(storage.getTxState());
	}
	
	@Override
	public synchronized void flush()
	{
		// If a beforeFlush callback or the delegate flush throws, the remaining steps, including
		// every afterFlush, are skipped.
		for (StorageListener listener : m_listeners)
		{
			listener.beforeFlush();
		}
		
		super.flush();
		
		for (StorageListener listener : m_listeners)
		{
			listener.afterFlush();
		}
	}
	
	@Override
	public synchronized CommitInfo execute(int state)
	{
		if (m_inCall)
		{							
			return super.execute(state);
		}
		else
		{
			try
			{
				m_inCall = true;
				
				return super.execute(state);
				
			} catch (RuntimeException e)
			{
				// The error is recorded before the finally block runs, so the notification made in
				// that block can see it through getLastError.
				m_journal.recordError(e);
				throw e;
				
			} finally
			{
				// The finally block runs on success and on failure, so the journal gets its end
				// entry and listeners are notified even when the delegate threw; the exception
				// then continues to the caller.
				m_inCall = false;
				m_journal.endCall(state);
				notifyListeners();
			}
		}
	}
	
	@Override
	public synchronized void rollback()
	{
		if (m_inCall)
		{
			super.rollback();
			
		} else
		{
			try
			{
				m_inCall = true;
				
				super.rollback();
				
			} catch (RuntimeException e)
			{
				m_journal.recordError(e);
				throw e;
				
			} finally
			{
				m_inCall = false;
				m_journal.endRollback();
				notifyListeners();
			}
		}
	}

	@Override
	public synchronized void restore(ValueList id, boolean terminated, BTree[] dirtyTrees, int[] dirtyCounters, int[] indexedCounters)
	{
		if (m_inCall)
		{
			super.restore(id, terminated, dirtyTrees, dirtyCounters, indexedCounters);
			
		} else
		{
			try
			{
				m_inCall = true;
				
				super.restore(id, terminated, dirtyTrees, dirtyCounters, indexedCounters);
				
			} catch (RuntimeException e)
			{
				m_journal.recordError(e);
				throw e;
				
			} finally
			{
				m_inCall = false;
				m_journal.endRestore(id, terminated, dirtyTrees, dirtyCounters, indexedCounters);
				notifyListeners();
			}
		}
	}

	@Override
	public synchronized long adjustCounter(int code, long delta)
	{
		if (m_inCall)
		{
			return super.adjustCounter(code, delta);
		}
		else
		{
			// This re-enters the monitor already held by the synchronized method; Java monitors
			// are reentrant, so it does not block.
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					return super.adjustCounter(code, delta);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
					m_inCall = false;
					// The journal records the requested code and delta, not the counter value the
					// delegate returns.
					m_journal.recordCounter(code, delta);
					notifyListeners();
				}
			}
		}
	}

	@Override
	public synchronized long[] adjustCounters(int[] codes, long[] deltas)
	{
		if (m_inCall)
		{
			return super.adjustCounters(codes, deltas);
		}
		else
		{
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					return super.adjustCounters(codes, deltas);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
					m_inCall = false;
					m_journal.recordCounters(codes, deltas);
					notifyListeners();
				}
			}
		}
	}

	@Override
	public synchronized void store(BTreePath path, Value value, Constraints constraints)
	{
		// The delegate call runs under this monitor, so concurrent stores are serialized.
		if (!m_inCall && m_hasWriteListeners)
		{
			try
			{
				m_inCall = true;
				
				super.store(path, value, constraints);
				
			} catch (RuntimeException e)
			{
				m_journal.recordError(e);
				throw e;
				
			} finally
			{
				m_inCall = false;
				
				synchronized(this)
				{
					m_journal.recordStore(path, value, constraints);
				}
				
				notifyListeners();
			}
		}
		else
		{
			super.store(path, value, constraints);
		}
	}

	@Override
	public synchronized void storeValues(ValueSet values, Constraints constraints)
	{
		if (!m_inCall && m_hasWriteListeners)
		{
			try
			{
				m_inCall = true;
				
				super.storeValues(values, constraints);
				
			} catch (RuntimeException e)
			{
				m_journal.recordError(e);
				throw e;
				
			} finally
			{
				m_inCall = false;
				
				synchronized(this)
				{
					m_journal.recordStoreValues(values, constraints);
				}
				
				notifyListeners();
			}
		}
		else
		{
			super.storeValues(values, constraints);
		}
	}

	@Override
	public synchronized void updateField(BTreePath path, Value value, boolean autoRemove, int offset, Constraints constraints)
	{
		if (!m_inCall && m_hasWriteListeners)
		{
			try
			{
				m_inCall = true;
				
				super.updateField(path, value, autoRemove, offset, constraints);
				
			} catch (RuntimeException e)
			{
				m_journal.recordError(e);
				throw e;
				
			} finally
			{
				m_inCall = false;
				
				synchronized(this)
				{
					m_journal.recordUpdate(path, value, autoRemove, offset, constraints);
				}
				
				notifyListeners();
			}
		}
		else
		{
			super.updateField(path, value, autoRemove, offset, constraints);
		}
	}

	@Override
	public synchronized Object query(QueryExecution exec, TypeManager types)
	{
		// Queries belong to the write group, so they are journaled only under the same condition
		// as stores.
		if (!m_inCall && m_hasWriteListeners)
		{
			try
			{
				this.m_inCall = true;
				
				return super.query(exec, types);
				
			} catch (RuntimeException e)
			{
				m_journal.recordError(e);
				throw e;
				
			} finally
			{
				this.m_inCall = false;
				
				synchronized(this)
				{
					this.m_journal.recordQuery(exec);
				}
				
				notifyListeners();
			}
		}
		else
		{
			return super.query(exec, types);
		}
	}

	@Override
	public synchronized long allocate(long size)
	{
		if (!m_inCall && m_hasReadListeners)
		{
			// As on the write path, the whole page call runs under this monitor.
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					return super.allocate(size);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
					m_inCall = false;
					
					// The size argument is what gets recorded, not the page id that allocate
					// returns.
					m_journal.recordId(size);
					
					notifyListeners();
				}
			}
		}
		else
		{
			return super.allocate(size);
		}
	}

	@Override
	public synchronized Snapshot load(long address)
	{
		if (!m_inCall && m_hasReadListeners)
		{
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					return super.load(address);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
				
					m_inCall = false;
					
					m_journal.recordId(address);
					
					notifyListeners();
				}
			}
		}
		else
		{
			return super.load(address);
		}
	}

	@Override
	public synchronized void free(long address)
	{
		if (!m_inCall && m_hasReadListeners)
		{
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					super.free(address);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
				
					m_inCall = false;
					
					m_journal.recordFree(address);
					
					notifyListeners();
				}
			}
		}
		else
		{
			super.free(address);
		}
	}

	@Override
	public synchronized void save(Snapshot snapshot)
	{
		if (!m_inCall && m_hasReadListeners)
		{
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					super.save(snapshot);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
				
					m_inCall = false;
					
					// On this path the snapshot must be non-null, since its id is read after the
					// delegate call.
					m_journal.recordId(snapshot.getId());
					
					notifyListeners();
				}
			}
		}
		else
		{
			super.save(snapshot);
		}
	}

	@Override
	public synchronized long insert(SchemaId sid, ValueSet values, long state)
	{
		if (m_inCall)
		{							
			return super.insert(sid, values, state);
		}
		else
		{
			try
			{
				m_inCall = true;
				
				return super.insert(sid, values, state);
				
			} catch (RuntimeException e)
			{
				m_journal.recordError(e);
				throw e;
				
			} finally
			{
				m_inCall = false;
				// Insert records its arguments; the id the delegate returns is passed back to the
				// caller but not journaled.
				m_journal.recordInsert(sid, values, state);
				notifyListeners();
			}
		}
	}
	
	@Override
	public synchronized void delete(SchemaId sid, ValueSet id, long state)
	{
		if (m_inCall)
		{
			super.delete(sid, id, state);
		}
		else
		{
			try
			{
				m_inCall = true;
				
				super.delete(sid, id, state);
				
			} catch (RuntimeException e)
			{
				m_journal.recordError(e);
				throw e;
				
			} finally
			{
				m_inCall = false;
				m_journal.recordDelete(sid, id, state);
				notifyListeners();
			}
		}
	}
	
	@Override
	public synchronized void setField(SchemaId idSid, int refField, Value value, int clear, int skip)
	{
		// Field, option and registration calls are journaled only once a modification-affecting
		// listener has been added.
		if (!m_inCall && m_hasModifyListeners)
		{
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					super.setField(idSid, refField, value, clear, skip);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
				
					m_inCall = false;
					
					m_journal.recordSetField(idSid, refField, value, clear, skip);
					
					notifyListeners();
				}
			}
		}
		else
		{
			super.setField(idSid, refField, value, clear, skip);
		}
	}

	@Override
	public synchronized void setFields(SchemaId idSid, ValueSet values, int clear, int skip)
	{
		if (!m_inCall && m_hasModifyListeners)
		{
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					super.setFields(idSid, values, clear, skip);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
				
					m_inCall = false;
					
					m_journal.recordSetFields(idSid, values, clear, skip);
					
					notifyListeners();
				}
			}
		}
		else
		{
			super.setFields(idSid, values, clear, skip);
		}
	}

	@Override
	public synchronized boolean setOption(SchemaId sid, String name, boolean dependent)
	{
		if (!m_inCall && m_hasModifyListeners)
		{
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					return super.setOption(sid, name, dependent);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
				
					m_inCall = false;
					
					m_journal.recordOption(sid, name, dependent);
					
					notifyListeners();
				}
			}
		}
		else
		{
			return super.setOption(sid, name, dependent);
		}
	}

	@Override
	public synchronized void register(String entityName)
	{
		if (!m_inCall && m_hasModifyListeners)
		{
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					super.register(entityName);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
				
					m_inCall = false;
					
					m_journal.recordRegister(entityName);
					
					notifyListeners();
				}
			}
		}
		else
		{
			super.register(entityName);
		}		
	}

	@Override
	public synchronized void registerAll(String... entityNames)
	{
		if (!m_inCall && m_hasModifyListeners)
		{
			synchronized(this)
			{
				try
				{
					m_inCall = true;
					
					super.registerAll(entityNames);
					
				} catch (RuntimeException e)
				{
					m_journal.recordError(e);
					throw e;
					
				} finally
				{
				
					m_inCall = false;
					
					m_journal.recordRegisterAll(entityNames);
					
					notifyListeners();
				}
			}
		}
		else
		{
			super.registerAll(entityNames);
		}		
	}

	/**
	 * Add a listener to the list of listeners this class notifies.
	 * @param listener a class implementing the listener interface
	 */
	@Override
	public synchronized long addListener(StorageListener listener)
	{
		// The listener list and flags are updated while holding both this object's monitor and the
		// transaction state's monitor.
		synchronized (getTxState())
		{
			m_hasWriteListeners |= listener.affectsWrites();
			m_hasReadListeners |= listener.affectsReads();
			m_hasModifyListeners |= listener.affectsModifications();
			
			// With two listeners, a three-slot array is made, the two are copied, and the new
			// listener goes into index 2.
			int count = m_listeners.length;
			StorageListener[] copy = new StorageListener[count + 1];
			System.arraycopy(m_listeners, 0, copy, 0, count);
			copy[count] = listener;
			m_listeners = copy;
		
			// The value returned is the transaction state's size after registration, not the
			// delegate's addListener result.
			return getTxState().getSize();
		}
	}
	
	private synchronized void notifyListeners()
	{
		byte[] actions = m_journal.toBytes();
		// The error is whatever the journal last recorded and may be null; listeners get the same
		// byte array and error.
		RuntimeException error = this.m_journal.getLastError();
		
		for (StorageListener listener : m_listeners)
		{
			listener.onSync(actions, error);
		}
	}
}
