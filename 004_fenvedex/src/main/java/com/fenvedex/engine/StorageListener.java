package com.fenvedex.engine;

/**
 * ListenerStorage reads the three affects flags once, when the listener is added, and only ever
 * turns them on, so later changes in their values are ignored.
 */
public interface StorageListener
{
	/**
	 * Determines whether store, update and query calls are journaled for the listener.
	 */
	boolean affectsWrites();
	
	/**
	 * Determines whether page allocation, loading, freeing and saving are journaled for the listener.
	 */
	boolean affectsReads();
	
	/**
	 * Determines whether field, option and registration changes are journaled for the listener.
	 */
	boolean affectsModifications();
	
	/**
	 * Called after each journaled call with the journal bytes and the last recorded error, if any.
	 */
	void onSync(byte[] actions, RuntimeException error);

	/**
	 * This method is called before the storage is flushed.
	 */
	void beforeFlush();
	
	/**
	 * This method is called after the storage is flushed.
	 */
	void afterFlush();
}
