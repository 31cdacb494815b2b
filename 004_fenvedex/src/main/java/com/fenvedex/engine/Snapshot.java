package com.fenvedex.engine;

/**
 * A snapshot created by a commit or a flush operation, holding its first page,
 * its dirty pages and the ID of the transaction that created it.
 */
public final class Snapshot implements LongValueSource
{
	/**
	 * The snapshot ID is the ID of the transaction that created it (the ID of
	 * the commit operation).
	 */
	private final long id;

	/**
	 * A reference to the previous snapshot.
	 */
	private Snapshot previous;

	/**
	 * Snapshot's usage counter.
	 */
	private int useCount;

	/**
	 * The snapshots context that contains it.
	 */
	private final SnapshotContext context;

	/**
	 * The page loader of the snapshot context, also exposed as a lock.
	 */
	private final PageLoader lock;

	/**
	 * The new file size after this snapshot (in bytes) or <code>0</code> if
	 * there is no new file size.
	 */
	private final long newFileSize;

	/**
	 * The first page of the snapshot's committed block.
	 */
	private final Page firstPage;

	/**
	 * The dirty pages of the snapshot.
	 */
	private Page[] dirtyPages;
	
	/**
	 * A list of all values that need to be cleared before the snapshot can be freed.
	 */
	private ActiveList pendingList;
	
	/**
	 * A list that exists only for flush snapshots (<code>null</code> otherwise).
	 */
	private final ActiveList flushPages;

	/**
	 * A map of the dirty pages by their page numbers (built lazily for flush snapshots).
	 * Pages that are not found in this map are loaded by the page loader. 
	 */
	private IntObjectMap pageMap;

	Snapshot(SnapshotContext context, Page firstPage)
	{
		// The initializer snapshot

		this.id = firstPage.readLong(2); // the transaction ID
		this.context = context;
		this.lock = context.getPageLoader();
		this.newFileSize = 0;
		this.firstPage = firstPage;
		dirtyPages = Page.EMPTY_ARRAY;
		flushPages = null;
		useCount = 1;
	}

	Snapshot(SnapshotContext context, long id, boolean flush, long newFileSize,
		Page[] dirtyPages, Page firstPage)
	{
		// Normal snapshots

		this.id = id;
		this.context = context;
		this.lock = context.getPageLoader();
		this.newFileSize = newFileSize;
		this.firstPage = firstPage;
		this.dirtyPages = dirtyPages;
		this.flushPages = flush ? new ActiveList(2) : null;
		useCount = 1;
	}

	/**
	 * Gets the underlying store.
	 */
	public FileStore getStore()
	{
		return context.getStore();
	}

	/**
	 * Gets the snapshot ID: the snapshot transaction ID.
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Gets a lock that instances of this class may use.
	 */
	public Object getLock()
	{
		return lock;
	}

	void setPrevious(Snapshot previous)
	{
		this.previous = previous;
	}

	Snapshot getPrevious()
	{
		return previous;
	}

	public long getNewFileSize()
	{
		return newFileSize;
	}

	/**
	 * Returns true if this snapshot is of a flush. 
	 */
	boolean isFlush()
	{
		return flushPages != null;
	}
	
	public ActiveList getFlushPages()
	{
		return flushPages;
	}
	
	public SnapshotContext getContext()
	{
		return context;
	}
	
	public BTree getBlock(int btreeNum)
	{
		return (BTree)context.getBTrees().get(btreeNum);
	}

	public void setPendingList(ActiveList pendingList)
	{
		this.pendingList = pendingList;
	}
	
	public ActiveList getPendingList()
	{
		return pendingList; 
	}
	
	public int getUseCount()
	{
		return useCount;
	}

	public void retain()
	{
		useCount++;
	}

	public int release()
	{
		return --useCount;
	}
	
	/**
	 * Searches the chain of pages that starts at the first page, and then
	 * falls back to findPageById(). 
	 */
	public Page findPage(final int pageNum)
	{
		Page page = firstPage;

		while (page != null)
		{
			if (page.getPageNumber() == pageNum)
			{
				return page;
			}
			page = page.getNext();
		}
		
		return findPageById(pageNum);
	}

	/**
	 * Finds a page among the dirty pages of a flush snapshot, or else loads it
	 * by the page loader.
	 */
	public Page findPageById(int pageId)
	{
		if (isFlush())
		{
			if (pageMap == null)
			{
				pageMap = new IntObjectMap((dirtyPages.length << 1) + 1, 0.5F);
				
				for (Page dirtyPage : dirtyPages)
				{
					pageMap.put(dirtyPage.getPageNumber(), dirtyPage);
				}
			}
			
			Object page = pageMap.get(pageId);
	
			if (page != null)
			{
				return (Page)page;
			}
		}

		return lock.loadPage(pageId, id);
	}

	/**
	 * Gets the first page of this snapshot.
	 */
	public Page getFirstPage()
	{
		return firstPage;
	}

	/**
	 * Reads the long value at offset 24 of the first page.
	 */
	public long getPageOffset()
	{
		return firstPage.readLong(24);
	}

	public Page[] getDirtyPageArray()
	{
		return dirtyPages;
	}

	public void clearDirtyPages()
	{
		dirtyPages = Page.EMPTY_ARRAY;
	}

	public Object getValueAt(long valueId)
	{
		return ((BTreeStore)getStore()).lookup(valueId, id);
	}

	public LogNode describe()
	{
		LogNode node = new LogNode("snapshot");
		node.setAttribute("transactionId", id);
		node.setAttribute("mode", isFlush() ? "flush" : "commit");
		
		if (newFileSize != 0)
		{
			node.setAttribute("newFileSize", newFileSize);
		}
		
		if (dirtyPages.length != 0)
		{
			node.setAttribute("dirtyPages", dirtyPages.length);
		}
		
		return node;
	}

	public String toString()
	{
		return "Snapshot#" + id;
	}
}
