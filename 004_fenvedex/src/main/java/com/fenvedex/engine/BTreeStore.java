/*
 * Extends the file store with BTree-based reads, writes, counters, locks and name registration,
 * and upgrades the storage format when it opens. Reads open a snapshot session, turn a BTreePath
 * into tree indexes (cached per snapshot context), and run one task or a parallel TaskGroup per
 * tree, closing the session in a finally block. Writes hold the lockManager monitor while they
 * check locks, index values through IndexTask on a PageSource and commit it. Commits follow
 * acquireCommit, then commitChanges, and the commitPending flag makes concurrent committers wait.
 * Schema, listener and the affectedPages cache are shared state that commits refresh.
 */
package com.fenvedex.engine;

/**
 * A {@link Storage} implementation on top of {@link FileStore}.
 * Provides indexed search and updates based on the BTree algorithm.
 */
public final class BTreeStore extends FileStore implements Storage {

	// The active schema instace
	private TypeManager schema;

	// The index manager of the active schema
	private IndexManager indexManager;

	// An optional external listener
	private StoreListener listener;

	// A cached array of count slots of non-embedded types (see getAffectedPages())
	private int[] affectedPages;

	// A synchronization monitor that guards commits and locking structures
	private final LockManager lockManager = new LockManager();

	// A mapping between registered names and their owners (name -> owner)
	private final HashMapping namedSessions = new HashMapping(11, (float) 0.5);

	// A single-commit guard for concurrent committers (see acquireCommit())
	private boolean commitPending;

	/**
	 * Creates (or opens) a {@link BTreeStore} instance.
	 *
	 * @param cfg the configuration instance
	 * @param fileName the database file, passed to the file store
	 * @param aMode passed to the file store
	 * @return a new {@link BTreeStore} instance
	 */
	public static BTreeStore open(final Config cfg, final String fileName, final int aMode) {
		// The constructor has already loaded the tree descriptors and run the version upgrades, so
		// start() runs on a store at the current version.
		final BTreeStore store = new BTreeStore(cfg, fileName, aMode);
		store.start();
		return store;
	}

	// Private constructor
	private BTreeStore(final Config cfg, final String fileName, final int aMode) {
		// The file store must be open before loadTreeIds, because the tree map comes from the
		// committed snapshot.
		super(cfg, fileName, aMode);

		// Loading the trees comes before the upgrade loop, so each upgrade step opens its sources
		// against a known tree map.
		loadTreeIds();

		// Upgrade the storage step by step up to the current version
		while (getStoredVersion() < 203L) {
			// Each pass raises the version by exactly one, so a store several versions behind
			// replays every step in order; one that is already at 203 skips the loop.
			upgradeVersion();
		}
	}

	/**
	 * Advances the storage version by one step and records the new version in the header page.
	 */
	private void upgradeVersion() {
		// The version is raised before the bootstrap runs, so applyBootstrap gets the target
		// version and not the old one.
		applyBootstrap(++version);
		final PageSource source = openSource(-1, null);
		final Page page = source.getPage(0);
		// The header page is copied into a writable page and then patched, so every header field
		// except the version carries over unchanged into the new revision.
		final Page master = source.getWritablePage(page);
		master.copyFrom(page, page.getSize());
		ByteWriter.writeInt(master.getBytes(), 48, version); // the version is kept at offset 48
		// Committing the source makes the new stored version visible, and that ends the
		// constructor loop once it reaches 203.
		source.commit();
	}

	/**
	 * Performs the upgrade step of a given version.
	 *
	 * @param bootstrap the version being applied
	 */
	@Override
	protected void applyBootstrap(final int bootstrap) {
		// Only version 203 has work to do, and every other version just moves the stored number
		// forward.
		switch (bootstrap) {
		case 203: {
			// Create an initial system BTree
			final PageSource source = openSource(-1, null);
			// A one-element tree array is passed as the changed trees, so this source commit adds
			// the initial system tree.
			final BTree[] list = { IndexTask.createInitialTree(), };
			new IndexTask(source, null, list, null, null).execute();
			source.commit();
		}
		}
	}

	// ---------------------------------
	// Schema handling methods
	// ---------------------------------

	/**
	 * Sets a new {@link TypeManager} instance if none is set yet.
	 *
	 * @param justScheme passed to the new {@link TypeManager}
	 */
	public void initSchema(final boolean justScheme) {
		// Later calls do nothing, so a schema set earlier through setSchema is never replaced
		// here.
		if (schema == null) {
			final ClassLoader classLoader = getClass().getClassLoader();
			final ClassCache classCache = new ClassCache(environment, Defaults.INSTANCE, classLoader);
			setSchema(new TypeManager(this, classLoader, classCache, Defaults.INSTANCE, null, new ClassPath(environment), justScheme));
		}
	}

	/**
	 * Sets a new (non-null) schema to be used by this engine.
	 *
	 * @param typeManager a new {@link TypeManager} to use
	 */
	public void setSchema(final TypeManager typeManager) {
		// The limit check comes before the assignment, so a rejected TypeManager leaves the
		// previous schema and index manager in place.
		if (!environment.isUnlimited() && !typeManager.isWithinLimits()) throw ErrorMessages.SCHEMA_LIMIT.create();
		schema = typeManager;
		// A new IndexManager is built on every schema change, so it always matches the active
		// schema.
		indexManager = new IndexManager(schema);
		// checkLimits runs after the switch, so an OBJECT_LIMIT failure here is thrown with the
		// new schema already assigned.
		checkLimits();
	}

	/**
	 * Loads the descriptors of all the BTrees into the committed snapshot context.
	 */
	private void loadTreeIds() {
		final IntObjectMap trees = getCommittedSnapshot().getContext().getTrees();
		// Tree 0 is always mapped to BTree.MASTER before anything else, because the TREES records
		// that are scanned next are read through the trees map.
		trees.put(0, BTree.MASTER);
		// Revision 0 means nothing has been committed yet, so there are no TREES records to read
		// and the initial trees are built instead.
		if (getCurrentRevision() == 0) {
			// No committed revision yet - create the initial trees
			final PageSource source = openSource(-1, null);
			new IndexTask(source).execute();
			source.commit();
		} else {
			final ResultCollector collector = new ResultCollector(getCurrentRevision());
			// Each TREES record holds one serialized BTree; each is decoded into the map under its
			// own id, so a later duplicate id replaces an earlier one.
			scanAll(BTreePath.TREES, collector);
			final ByteReader reader = new ByteReader();
			final RawBytesValue[] pairs = collector.getResults();
			for (final RawBytesValue pair : pairs) {
				reader.reset(pair.getBytes(), 0);
				final BTree tree = BTree.read(reader);
				trees.put(tree.getId(), tree);
			}
		}
	}

	/**
	 * Sets up an external listener.
	 *
	 * @param aListener the external storage listener
	 */
	public void setListener(final StoreListener aListener) {
		this.listener = aListener;
	}

	/**
	 * Sets up a {@link SchemaListener} for the active schema.
	 */
	public void createListener() {
		// Uses the schema that is active when this is called; a later setSchema does not update
		// the listener.
		setListener(new SchemaListener(this, schema));
	}

	// ---------------------------------
	// Store interface methods
	// ---------------------------------

	public boolean isLocal() {
		return true;
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public boolean isReplicated() {
		// Always throws, so callers must not ask this store about replication.
		throw new InternalException();
	}

	/**
	 * @return this database instance
	 */
	@Override
	public BTreeStore getStore() {
		return this;
	}

	// ---------------------------------
	// Schema and counters
	// ---------------------------------

	/**
	 * @return this database {@link TypeManager} (may be <code>null</code>)
	 */
	public TypeManager getSchema() {
		return schema;
	}

	/**
	 * @return the {@link IndexManager} for the current schema (may be <code>null</code>)
	 */
	public IndexManager getIndexManager() {
		return indexManager;
	}

	/**
	 * Returns a counter value of a given snapshot.
	 *
	 * @param rev required snapshot revision or -1
	 * @return a long counter value
	 */
	public long readLong(final long rev) {
		// Every counter and slot read below opens its own snapshot and closes it in finally, so
		// the value is consistent for that one revision.
		final Snapshot snapshot = openSession(rev);
		try {
			return snapshot.getSequence();
		} finally {
			closeSession(snapshot);
		}
	}

	/**
	 * @return a combined 64-bit value read from the count slots of a given tree
	 */
	public long readLongField(final int index, final long rev) {
		final Snapshot snapshot = openSession(rev);
		try {
			final BTree tree = snapshot.getTree(index);
			// A missing tree or a tree without a count slot reads as 0 instead of failing.
			if (tree == null) return 0;
			final int primary = tree.getCountSlot();
			if (primary == -1) return 0;
			final int secondary = tree.getHighCountSlot();
			final Page page = snapshot.getHeaderPage();
			long value = page.readInt(primary);
			if (secondary >= 0) {
				// The high slot, when present, supplies the upper 32 bits; for example low word 5
				// and high word 2 give 5 | (2 << 32) = 8589934597.
				value = (value & 0xFFFFFFFFL) | ((long) page.readInt(secondary)) << 32;
			}
			return value;
		} finally {
			closeSession(snapshot);
		}
	}

	/**
	 * @return the maximum between the stored value of a given tree (or 0) and a given value
	 */
	public int readIntAtLeast(final int index, final int next) {
		final Snapshot snapshot = openSession(-1);
		try {
			final BTree tree = snapshot.getTree(index);
			int stored = 0;
			if (tree != null) {
				final int slot = tree.getValueSlot();
				if (slot != -1) {
					stored = snapshot.getHeaderPage().readInt(slot);
				}
			}
			// For example a stored 7 and next 5 give 7; a missing tree or slot counts as 0, so
			// next -3 gives 0.
			return Math.max(stored, next);
		} finally {
			closeSession(snapshot);
		}
	}

	/**
	 * Searches records that match a given value.
	 *
	 * @param path the tree path to search under all involved trees
	 * @param value the value to match
	 */
	@Override
	public void search(final BTreePath path, final Value value, final Constraints constraints) {
		final Snapshot snapshot = openSession(constraints.getRevision());
		try {
			final int[] ids = getTreeIds(path, snapshot);
			// The fast path needs a single primary tree, because matchPage walks one tree by
			// primary key.
			if (ids.length == 1 && !BTree.isSecondary(path.getId())) {
				// Try the fast literal search method
				if (matchPage(snapshot, ids[0], value, constraints)) return;
			}
			// The same value is given as both bounds, so the generic scan matches exactly that
			// key.
			final SearchLiteral plan = new SearchLiteral(0, 1, value, value, null, null);
			scanRecords(path, plan, constraints);
		} finally {
			closeSession(snapshot);
		}
	}

	/**
	 * An optimized version of {@link #search} that works directly with a closest target page.
	 *
	 * @param snapshot a database snapshot instance
	 * @param id the tree number to search
	 * @param value a non-null match primary key
	 * @param constraints a settings instance
	 * @return <code>true</code> if a conclusive result was handled, otherwise <code>false</code>
	 */
	private boolean matchPage(final Snapshot snapshot, final int id, final Value value, final Constraints constraints) {
		// The descent starts at the root page of tree id and goes down page.getLevel() times,
		// reusing the same reader on each page.
		Page page = snapshot.getPage(id);
		byte[] bytes = page.getBytes();
		final ByteReader reader = constraints.getReader();
		reader.setSnapshot(snapshot);
		reader.setBytes(bytes);
		// Descend to the leaf level
		for (int i = page.getLevel(); i-- > 0;) {
			// The child pointer sits in the last 4 bytes of the entry after the one findChild
			// returns, hence the +1 and the -4.
			final int pos = page.findChild(value, reader, snapshot) + 1;
			final int child = ByteReader.readInt(bytes, page.getEntryEnd(pos) - 4);
			// Each inner page is released as soon as its child pointer is read, so only one page
			// is pinned at a time.
			page.release();
			page = snapshot.getPage(child);
			bytes = page.getBytes();
			reader.setBytes(bytes);
		}
		try {
			final int pos = page.findEntry(value, reader, snapshot);
			// A negative position means the key is absent, which settles the answer, so true is
			// returned without calling accept.
			if (pos < 0) return true;
			reader.setBytes(page.getBytes());
			page.seekEntry(reader, pos);
			final Value match = ValueTypes.read(reader);
			// A range entry cannot settle a single-key match, so false tells the caller to fall
			// back to the generic scan.
			if (match instanceof RangeValue) return false;
			final int treeId = page.getTreeId();
			if (constraints.getLockType() != -1) {
				// The lock is taken before accept, so a failed lock throws before any result
				// reaches the constraints.
				applyLock(constraints.getOwner(), treeId, value, constraints.getLockType(), constraints.getLockFlags());
			}
			constraints.accept(treeId, value, reader);
			return true;
		} finally {
			page.release();
		}
	}

	/**
	 * Validates entries from a given list of values (disjunctive values mode).
	 *
	 * @param aList the value lists per tree
	 * @param constraints contains a checker object that decides on the decoding result
	 */
	@Override
	public void scanValues(final ValueSet aList, final Constraints constraints) {
		final Snapshot snapshot = openSession(constraints.getRevision());
		try {
			final ValueList[] list = aList.getLists();
			if (list.length == 1) {
				final ValueList sub = list[0];
				final int id = sub.getTreeId();
				final int index = snapshot.getTree(id).getIndex();
				// Short-circuit order matters: matchPage is tried only for a primary tree with
				// exactly one value, and a ReadTask runs when it is skipped or returns false; a
				// negative index skips the tree entirely.
				if (index >= 0 && (BTree.isSecondary(id) || sub.size() != 1 || !matchPage(snapshot, index, sub.get(0), constraints))) {
					new ReadTask(null, snapshot, index, sub, constraints, lockManager).execute();
				}
			} else if (list.length > 1) {
				// With several lists each tree gets its own ReadTask in one group, and the
				// snapshot stays open until group.execute returns.
				final TaskSet tasks = getTasks();
				final TaskGroup group = new TaskGroup(null, 0);
				for (final ValueList sub : list) {
					final int index = snapshot.getTree(sub.getTreeId()).getIndex();
					if (index >= 0) {
						tasks.submit(new ReadTask(group, snapshot, index, sub, constraints, lockManager));
					}
				}
				group.execute();
			}
		} finally {
			closeSession(snapshot);
		}
	}

	/**
	 * Validates entries from a given list of values (disjunctive values mode).
	 *
	 * @param path the tree path to search under all involved trees
	 * @param list a list of values
	 * @param constraints contains a checker object that decides on the decoding result
	 */
	@Override
	public void scanRange(final BTreePath path, final ValueList list, final Constraints constraints) {
		final Snapshot snapshot = openSession(constraints.getRevision());
		try {
			final int[] ids = getTreeIds(path, snapshot);
			// An empty id array runs nothing; a single tree runs inline without a TaskGroup.
			if (ids.length == 1) {
				new ReadTask(null, snapshot, ids[0], list, constraints, lockManager).execute();
			} else if (ids.length > 1) {
				final TaskSet tasks = getTasks();
				final TaskGroup group = new TaskGroup(null, 0);
				for (final int id : ids) {
					tasks.submit(new ReadTask(group, snapshot, id, list, constraints, lockManager));
				}
				group.execute();
			}
		} finally {
			closeSession(snapshot);
		}
	}

	/**
	 * Loads multiple records using one of the available planning algorithms.
	 *
	 * @param path the tree path to search under all involved trees
	 * @param plan a search planning algorithm and its search parameters
	 * @param constraints contains a limiting instance for the search results
	 */
	public void scanRecords(final BTreePath path, final ValueResult plan, final Constraints constraints) {
		final Snapshot snapshot = openSession(constraints.getRevision());
		try {
			final int[] ids = getTreeIds(path, snapshot);
			if (ids.length == 1) {
				// Same dispatch as scanRange, with RangeTask running the given plan on each tree.
				new RangeTask(null, snapshot, ids[0], plan, constraints, lockManager).execute();
			} else if (ids.length > 1) {
				final TaskSet tasks = getTasks();
				final TaskGroup group = new TaskGroup(null, 0);
				for (final int id : ids) {
					tasks.submit(new RangeTask(group, snapshot, id, plan, constraints, lockManager));
				}
				group.execute();
			}
		} finally {
			closeSession(snapshot);
		}
	}

	/**
	 * Loads all visible records under a given path.
	 *
	 * @param path the tree path to search under all involved trees
	 * @param constraints contains a limiting instance for the search results
	 */
	public void scanAll(final BTreePath path, final Constraints constraints) {
		final Snapshot snapshot = openSession(constraints.getRevision());
		try {
			final int[] ids = getTreeIds(path, snapshot);
			if (ids.length == 1) {
				// Same dispatch again, with ArrayRecordLoader reading every visible record of each
				// tree.
				new ArrayRecordLoader(null, snapshot, ids[0], constraints, lockManager).execute();
			} else if (ids.length > 1) {
				final TaskSet tasks = getTasks();
				final TaskGroup group = new TaskGroup(null, 0);
				for (final int id : ids) {
					tasks.submit(new ArrayRecordLoader(group, snapshot, id, constraints, lockManager));
				}
				group.execute();
			}
		} finally {
			closeSession(snapshot);
		}
	}

	/**
	 * Loads records starting from a given value, either using
	 * ascending or descending order.
	 *
	 * @param path the tree path to search under all involved trees
	 * @param start the value to start from (or <code>null</code>)
	 * @param isAsc selects which bound <code>start</code> sets
	 * @param recs maximum results
	 * @param constraints contains a limiting instance for the search results
	 */
	public void iterate(final BTreePath path, Value start, final boolean isAsc, int recs, final Constraints constraints) {
		// A null start value leaves both bounds open, so the scan begins at the first (or last)
		// record.
		final SearchMatch startMatch = start != null ? new SearchMatch(new Schema(start), false) : null;
		SearchLiteral plan;
		// Ascending puts the start value in the fourth SearchLiteral slot and descending in the
		// third.
		if (isAsc) {
			plan = new SearchLiteral(0, 1, null, startMatch, null, null);
		} else {
			plan = new SearchLiteral(0, 1, startMatch, null, null, null);
		}
		final Snapshot snapshot = openSession(constraints.getRevision());
		final BTreeIterator cursor = createIterator(snapshot, path, plan, isAsc, constraints);
		try {
			// recs limits the records the cursor advances over; recs 0 reads nothing, and reaching
			// the limit before the end sends no end mark.
			while (recs-- > 0) {
				// The end mark is reported only when the cursor is exhausted
				if (!cursor.next()) {
					constraints.accept(-1, null, null);
					return;
				}
			}
		} finally {
			cursor.close();
			closeSession(snapshot);
		}
	}

	/**
	 * Returns a new <code>BTreeIterator</code> cursor.
	 *
	 * @param snapshot a valid snapshot instance
	 * @param path the tree path to search under all involved trees
	 * @param plan the selected search settings and path
	 * @param isAsc passed to the created iterators
	 * @param constraints contains a limiting instance for the search results
	 * @return a new {@link BTreeIterator} instance
	 */
	public BTreeIterator createIterator(final Snapshot snapshot, final BTreePath path, final SearchParams plan, final boolean isAsc, final Constraints constraints) {
		final int[] indexes = getTreeIds(path, snapshot);
		final int len = indexes.length;
		final boolean isPrimary = !BTree.isSecondary(path.getId());
		if (len == 1) {
			// Only a single-tree cursor follows the strict setting from the constraints.
			final boolean strictLimits = constraints.isStrict();
			if (isPrimary) {
				return new PrimaryIterator(snapshot, indexes[0], plan, isAsc, constraints, strictLimits);
			} else {
				return new SecondaryIterator(snapshot, indexes[0], plan, isAsc, constraints, strictLimits);
			}
		}
		// With several trees each child cursor is forced strict and ChainedCursor walks them one
		// after another; zero trees give an empty chain.
		final ChildCursor[] children = new ChildCursor[len];
		for (int i = 0; i < len; i++) {
			if (isPrimary) {
				children[i] = new PrimaryIterator(snapshot, indexes[i], plan, isAsc, constraints, true);
			} else {
				children[i] = new SecondaryIterator(snapshot, indexes[i], plan, isAsc, constraints, true);
			}
		}
		return new ChainedCursor(children);
	}

	// ---------------------------------
	// Database operations
	// ---------------------------------

	/**
	 * Retrieves a record value by its primary key.
	 *
	 * @param pk the PK value of the referred object instance
	 * @param txAndDeletes the revision of the search
	 * @return the found record value or <code>null</code>
	 */
	public Value lookup(final long pk, final long txAndDeletes) {
		// The key is wrapped as a LongValue because search matches against the OBJECTS tree's
		// primary key values.
		final LongValue id = new LongValue(pk);
		final ResultCollector collector = new ResultCollector(txAndDeletes);
		search(BTreePath.OBJECTS, id, collector);
		final RawBytesValue[] records = collector.getResults();
		// Only the first result is decoded; an empty result gives null.
		if (records.length == 0) return null;
		final RawBytesValue record = records[0];
		return ValueTypes.read(new ByteReader(record.getBytes()));
	}

	/**
	 * Returns the tree indexes of a given non-null path (cached per snapshot context).
	 *
	 * @param path a valid non-null immutable tree path
	 * @param snapshot a valid snapshot instance
	 * @return a cached array of tree indexes
	 */
	private int[] getTreeIds(final BTreePath path, final Snapshot snapshot) {
		final SnapshotContext context = snapshot.getContext();
		final HashMapping cache = context.getPathCache();
		// The cache is read without a monitor; a miss is computed and stored under this store's
		// monitor, and the stored array is shared by every caller for that context.
		int[] result = (int[]) cache.get(path);
		if (result == null) {
			synchronized (this) {
				result = collectTreeIds(path, context);
				cache.put(path, result);
			}
		}
		return result;
	}

	/**
	 * Returns the tree indexes of all the steps of a given tree path.
	 *
	 * @param path the tree path or a null reference
	 * @return a newly allocated tree index array (never <code>null</code>)
	 */
	private int[] collectTreeIds(final BTreePath path, final SnapshotContext context) {
		final IntObjectMap trees = context.getTrees();
		final IntArrayList result = new IntArrayList(4);
		// The loop goes through every step of the chained path, so a path of two steps adds the
		// trees of both.
		for (BTreePath step = path; step != null; step = step.getNext()) {
			final int id = step.getId();
			// The subtypes flag of the given path applies to all its steps
			if (path.includesSubtypes()) {
				final UserType type = (UserType) schema.getType(id);
				if (type != null) {
					// With subtypes, every type id from the UserType is added, so one step can
					// add many trees; a type the schema does not know adds nothing.
					final int[] typeIds = type.getTypeIds(true);
					for (int j = 0, size = typeIds.length; j < size; j++) {
						addTreeId(typeIds[j], trees, result);
					}
				}
			} else {
				addTreeId(id, trees, result);
			}
		}
		return result.toArray();
	}

	/**
	 * Adds the index of a given tree to a given list if it is available.
	 *
	 * @param id the tree ID
	 * @param trees the list of all available Trees
	 * @param result the resulting list of tree indexes
	 */
	private void addTreeId(final int id, final IntObjectMap trees, final IntArrayList result) {
		final BTree tree = (BTree) trees.get(id);
		final int i = (tree != null) ? tree.getIndex() : -1;
		// A missing tree or a negative index means the tree is not available, so it is left out of
		// the result.
		if (i >= 0) {
			result.add(i);
		}
	}

	/**
	 * Executes a query statement through the listener.
	 *
	 * @param exec an execution plan
	 * @param schema not passed on
	 * @return the execution result
	 */
	@Override
	public Object execute(final QueryExecution exec, final TypeManager schema) {
		// Needs a listener set through setListener or createListener; the schema argument is
		// replaced with null.
		return listener.execute(exec, null);
	}

	/**
	 * Blocks concurrent commits and returns the current commit information.
	 *
	 * @param lastRevision the last viewed revision
	 * @return a {@link CommitInfo} instance or <code>null</code> if <code>lastRevision</code> is up-to-date
	 */
	@Override
	public CommitInfo acquireCommit(final int lastRevision) {
		// A positive lastRevision that equals the stored value returns null before any guard is
		// taken, so nothing has to be released in that case.
		if ((lastRevision > 0) && (lastRevision == readLongField(-1, -1))) return null;
		synchronized (this) {
			// Any InterruptedException is swallowed and the loop waits again, so a waiter only
			// leaves when releaseCommit clears the flag.
			while (commitPending) {
				// Commit is pending. Wait for the other threads to complete their work
				try {
					wait();
				} catch (final InterruptedException exception) {
					// Try again
				}
			}
			// The flag stays set until releaseCommit, which commitChanges calls in its finally
			// block.
			commitPending = true;
			final ResultCollector collector = new ResultCollector(getCurrentRevision());
			scanAll(BTreePath.SCHEMA, collector);
			final Page page = getWorkingSnapshot().getHeaderPage();
			// The schema records come from the current revision and the ints from the working
			// header page, both read while the guard is held.
			return new CommitInfo(collector.getResults(), page.readInt(16), page.readInt(18), page.readInt(0));
		}
	}

	/**
	 * Releases the commit guard (see <code>acquireCommit()</code>).
	 */
	@Override
	public void releaseCommit() {
		synchronized (this) {
			commitPending = false;
			notifyAll();
		}
	}

	/**
	 * Commits changes to the primary storage file.
	 *
	 * @param values an optional list of modified values
	 * @param isNew <code>false</code> is rejected unless the environment is unlimited
	 * @param changedTrees the updated trees (may be <code>null</code>)
	 * @param updates passed to the index task
	 * @param counters passed to the index task
	 */
	@Override
	public void commitChanges(final ValueList values, final boolean isNew, final BTree[] changedTrees, final int[] updates, final int[] counters) {
		try {
			synchronized (lockManager) {
				// Check the limits
				if (!environment.isUnlimited() && !isNew) throw ErrorMessages.SCHEMA_LIMIT.create();
				// Populate the BTree fields from their current versions
				if (changedTrees != null) {
					for (final BTree tree : changedTrees) {
						final BTree old = getWorkingSnapshot().getTree(tree.getId());
						if (old != null) {
							// Each changed tree gets the fields of its working version, so
							// descriptors the caller built partially keep the stored state.
							tree.mergeFrom(old);
						}
					}
				}
				final PageSource source = openSource(-1, null);
				if (values != null) {
					// The values are prepared before IndexTask reads them.
					values.prepare(-1);
				}
				new IndexTask(source, values, changedTrees, updates, counters).execute();
				source.commit();
			}
		} finally {
			// Release the commit guard
			releaseCommit();
		}
		// The schema refresh and listener notice run after the guard is released, under this
		// store's monitor, so the next committer does not wait for them.
		synchronized (this) {
			// Refresh the schema and reset the affected pages cache
			if (schema != null) {
				schema.refresh(false, null, null);
				// The count-slot cache is cleared only when a schema exists, since
				// getAffectedPages builds it from the schema's types.
				affectedPages = null;
			}
			// Notify the listener
			if (listener != null) {
				listener.onCommit();
			}
		}
	}

	// ---------------------------------
	// Session operations
	// ---------------------------------

	/**
	 * Increases a given counter and returns its old value.
	 *
	 * @param counter the index of a counter
	 * @param count the counter delta (may be zero)
	 * @return the counter value before the update
	 */
	public final long addCounter(final int counter, final long count) {
		// Read and write happen under the lockManager monitor, so concurrent adds are not lost;
		// for example value 10 and count 3 store 13 and return 10.
		synchronized (lockManager) {
			final Page page = getWorkingSnapshot().getHeaderPage();
			final long value = page.readLong(counter);
			page.writeLong(counter, value + count);
			return value;
		}
	}

	/**
	 * Increases a given list of counters and returns their old values.
	 *
	 * @param counters the list of counter indexes
	 * @param counts the list of counter deltas (may be zeros)
	 * @return the counters values (their old value)
	 */
	public final long[] addCounters(final int[] counters, final long[] counts) {
		synchronized (lockManager) {
			final Page page = getWorkingSnapshot().getHeaderPage();
			final int len = counters.length;
			final long[] values = new long[len];
			// Counters are updated in array order; a counter listed twice gets both deltas, and
			// its second old value includes the first delta.
			for (int i = 0; i < len; i++) {
				final int counter = counters[i];
				final long value = page.readLong(counter);
				values[i] = value;
				page.writeLong(counter, value + counts[i]);
			}
			return values;
		}
	}

	/**
	 * Acquires a snapshot (released by {@link #releaseSession(long)}) and returns its revision.
	 *
	 * @param rev a required revision or -1
	 * @return the revision of the acquired snapshot
	 */
	public final long getCount(final long rev) {
		// The snapshot is left open on purpose; the caller must pass the returned revision to
		// releaseSession.
		final Snapshot snapshot = openSession(rev);
		return snapshot.getRevision();
	}

	/**
	 * Releases a reference to a given revision.
	 *
	 * @param rev the revision to release
	 */
	public final void releaseSession(final long rev) {
		final Snapshot snapshot = findSnapshot(rev);
		// An unknown revision is ignored, so releasing twice or releasing a stale revision does
		// nothing.
		if (snapshot != null) {
			closeSession(snapshot);
		}
	}

	/**
	 * Inserts a provided list of values onto their target indexes.
	 *
	 * @param owner the owner
	 * @param aList an array of all value lists to insert in this operation
	 * @param rev the base revision
	 * @return the revision of the resulting snapshot
	 */
	public final long insert(final SchemaId owner, final ValueSet aList, final long rev) {
		synchronized (lockManager) {
			// With add false any lock held by another owner throws before anything is indexed, and
			// the returned list is not needed.
			checkLocks(aList, owner, false);
			// openSource first applies pending batches of an older revision, so indexing starts
			// from one merged snapshot.
			final PageSource source = openSource(rev, owner);
			// Index all key values
			new IndexTask(source, indexManager, aList).execute();
			checkLimits();
			// Keep the values as pending in the new snapshot
			final Snapshot snapshot = source.getSnapshot();
			final ActiveList temps = snapshot.getPending();
			// The batch is also kept as pending on the new snapshot, so openSource can replay it
			// for later callers based on an older revision.
			temps.add(aList);
			notifyListener(aList);
			return snapshot.getRevision();
		}
	}

	/**
	 * Inserts a provided list of values using transactional index validation.
	 *
	 * @param owner the owner
	 * @param aList an array of all value lists to insert in this operation
	 * @param rev the base revision
	 */
	public final void insertChecked(final SchemaId owner, final ValueSet aList, final long rev) {
		synchronized (lockManager) {
			final PageSource source = openSource(rev, owner);
			// Collect the found locks (released here on failure)
			ActiveList locks = checkLocks(aList, owner, true);
			try {
				// Index all key values
				final IndexTask task = new IndexTask(source, indexManager, aList);
				environment.getTaskManager().submit(task);
				// The task runs on the task manager, and this thread waits for it while still
				// holding the lockManager monitor.
				task.waitForCompletion();
				checkLimits();
				notifyListener(aList);
				// Commit the modified pages with the found locks
				source.commit().setLocks(locks);
				// Clearing the local hands ownership of the locks to the committed source, so the
				// finally block no longer releases them.
				locks = null;
			} finally {
				if (locks != null) {
					lockManager.release(getCurrentRevision(), locks);
				}
			}
		}
	}

	/**
	 * Notifies an optional external listener of the updated trees.
	 *
	 * @param aList a list of all the indexed values
	 */
	private void notifyListener(final ValueSet aList) {
		final StoreListener listener = this.listener;
		if (listener != null) {
			final long rev = getCurrentRevision();
			final ValueList[] lists = aList.getLists();
			for (final ValueList list : lists) {
				int index = list.getTreeId();
				// Tree ids of 0 or below are not reported.
				if (index > 0) {
					listener.onUpdate(rev, index);
				}
			}
		}
	}

	/**
	 * Opens a new PageSource from a given snapshot revision.
	 *
	 * @param rev a storage revision
	 * @param owner the caller's owner (not used here)
	 * @return a new {@link PageSource} instance
	 */
	private PageSource openSource(long rev, final Object owner) {
		// Index the pending values of an older revision to get a single snapshot
		if (rev >= 0 && rev < getCurrentRevision()) {
			// The old snapshot is used only to read its pending list and is closed right after.
			final Snapshot snapshot = openSession(rev);
			final ActiveList temps = snapshot.getPending();
			closeSession(snapshot);
			// rev -1 makes the first sub-source start from the latest revision.
			rev = -1;
			final int last = temps.size();
			for (int i = 0; i < last; i++) {
				// Index each pending batch into its own sub-revision
				final PageSource source = super.createSource(rev);
				new IndexTask(source, indexManager, (ValueSet) temps.get(i)).execute();
				// Carry the pending list to the new sub-revision
				final Snapshot next = source.getSnapshot();
				// The whole pending list, not only batch i, is carried to each new sub-revision.
				next.getPending().addAll(temps);
				// Store the new snapshot for the next iteration (if any)
				rev = next.getRevision();
			}
		}
		// When no replay happened this opens the requested revision, or the latest one for -1;
		// after a replay it opens the last sub-revision.
		return super.createSource(rev);
	}

	/**
	 * Validates that the object counts stay below 2^20 unless the environment is unlimited.
	 */
	private void checkLimits() {
		// The cheap total-count test runs first; only when it reaches 2^20 are the per-type slots
		// summed, for example 1048575 passes and 1048576 goes on to the sum.
		if (!environment.isUnlimited() && (current.getTotalCount() & ~0xfffffL) != 0) {
			long total = 0;
			final Page page = current.getHeaderPage();
			for (final int index : getAffectedPages()) {
				total += page.readInt(index);
			}
			// The same 2^20 mask is applied to the sum of non-embedded type counts, so embedded
			// types never trigger OBJECT_LIMIT.
			if ((total & ~0xfffffL) != 0) {
				throw ErrorMessages.OBJECT_LIMIT.create();
			}
		}
	}

	/**
	 * Returns the count slots of the trees of all non-embedded types
	 * (cached until commit or {@link #resetAffectedPages()}).
	 *
	 * @return a cached array of count slots
	 */
	private int[] getAffectedPages() {
		if (affectedPages == null) {
			final IntArrayList affectedIds = new IntArrayList(4);
			// The current snapshot may have no context yet, so the working snapshot's context is
			// used instead.
			SnapshotContext context = current.getContext();
			if (context == null) {
				context = getWorkingSnapshot().getContext();
			}
			final IntObjectMap trees = context.getTrees();
			for (final UserType type : schema.getTypes(1)) {
				if (!type.isEmbedded()) {
					// Types without a tree or without a count slot add nothing to the cached
					// array.
					final BTree tree = (BTree) trees.get(type.getId());
					if (tree != null) {
						final int i = tree.getCountSlot();
						if (i >= 0) {
							affectedIds.add(i);
						}
					}
				}
			}
			// The array stays cached until commitChanges or resetAffectedPages clears it, so
			// schema changes in between are not seen.
			affectedPages = affectedIds.toArray();
		}
		return affectedPages;
	}

	/**
	 * Clears the cached count slots.
	 */
	public void resetAffectedPages() {
		affectedPages = null;
	}

	// ---------------------------------
	// Object management and locking
	// ---------------------------------

	/**
	 * Adds a lock on a given value of a given tree.
	 * Throws an exception if the lock cannot be acquired.
	 *
	 * @param owner the lock owner
	 * @param index the target tree
	 * @param value the locked value
	 * @param lockType the lock type
	 * @param flags the lock flags
	 */
	@Override
	public void applyLock(final SchemaId owner, final int index, final Value value, final int lockType, final int flags) {
		// Lock type 7 is forced without a check and cannot fail here; any other type that tryLock
		// refuses throws LOCK_FAILED.
		if (lockType == 7) {
			lockManager.forceLock(owner, index, value);
		} else if (!lockManager.tryLock(owner, index, value, lockType, flags)) {
			final BTree tree = getWorkingSnapshot().getTree(index);
			// The message says Read only for type 4 and Write for every other refused type.
			final String mode = (lockType == 4) ? "Read" : "Write";
			throw ErrorMessages.LOCK_FAILED.create(mode, tree.getName(), value.toString())
					.addInfo("typeId", new IntValue(index))
					.addInfo("pk", value);
		}
	}

	/**
	 * Applies locks for a batch set of values.
	 *
	 * @param owner the lock owner
	 * @param values the values to lock
	 * @param type the lock type
	 * @param flags the wanted lock flags
	 */
	public void applyLocks(final SchemaId owner, final ValueSet values, final int type, final int flags) {
		// The whole batch is locked under the lockManager monitor, so inserts and commits that use
		// that monitor cannot run between its values.
		synchronized (lockManager) {
			for (final ValueList batch : values.getLists()) {
				final int id = batch.getTreeId();
				// Each list is locked from its last value to its first.
				for (int i = (int) batch.size(); i-- > 0;) {
					applyLock(owner, id, batch.get(i), type, flags);
				}
			}
		}
	}

	/**
	 * Registers a unique name for a given owner.
	 *
	 * @param owner the owner
	 * @param name the unique registered name
	 * @param onlyNew the expected existence of the name in the store
	 * @return <code>false</code> if the registration is rejected
	 */
	public boolean tryRegister(final SchemaId owner, final String name, final boolean onlyNew) {
		// The check and the update happen under this store's monitor, so two owners cannot both
		// register the same name.
		synchronized (this) {
			final ResultCollector collector = new ResultCollector(-1);
			search(BTreePath.NAMES, StringValue.of(name), collector);
			final boolean exists = collector.getResults().length > 0;
			if (exists != onlyNew) return false;
			final Object old = namedSessions.get(name);
			// The same owner may register again, but a name held by a different owner is rejected.
			if (old != null && old != owner) return false;
			namedSessions.put(name, owner);
			return true;
		}
	}

	/**
	 * Unregisters a single name.
	 *
	 * @param name the unique registration name
	 */
	public void unregister(String name) {
		synchronized (this) {
			namedSessions.remove(name);
		}
	}

	/**
	 * Unregisters a batch of names.
	 *
	 * @param names the registered names
	 */
	public void unregisterAll(final String... names) {
		synchronized (this) {
			for (final String name : names) {
				namedSessions.remove(name);
			}
		}
	}

	/**
	 * Also releases the locks kept by the committed snapshot.
	 */
	@Override
	protected void onRelease() {
		// The file store's release runs first, then the locks attached to the committed snapshot
		// (by insertChecked) are released under its revision.
		super.onRelease();
		final Snapshot snapshot = getCommittedSnapshot();
		final ActiveList locks = snapshot.getLocks();
		if (locks != null) {
			lockManager.release(snapshot.getRevision(), locks);
		}
	}

	/**
	 * Checks that the inserted values are not locked by another owner.
	 *
	 * @param aItems the list of all inserted values
	 * @param owner the owner
	 * @param add <code>true</code> to collect the found locks
	 * @return the found locks or <code>null</code>
	 */
	private ActiveList checkLocks(final ValueSet aItems, final Object owner, final boolean add) {
		final LockManager mgr = lockManager;
		// With no locks at all the scan is skipped and null is returned.
		if (mgr.isEmpty()) return null;
		ActiveList locks = null;
		for (final ValueList items : aItems.getLists()) {
			final int id = items.getTreeId();
			// Lists with negative tree ids are not checked.
			if (id < 0) {
				continue;
			}
			final int size = (int) items.size();
			for (int i = size; i-- > 0;) {
				// Every item must be a PageRecord; its value is the key looked up in the lock
				// manager.
				final Value value = ((PageRecord) items.get(i)).getValue();
				final LockManager.Lock lock = mgr.find(id, value);
				if (lock == null) {
					continue;
				} else if (lock.getOwner() != owner) {
					throw ErrorMessages.LOCK_CONFLICT.create(getTreeName(id), value.toString());
				} else if (add) {
					// Keep a reference to the found lock for commit/rollback time
					lock.setRevision(getCurrentRevision());
					if (locks == null) {
						locks = new ActiveList(8);
					}
					locks.add(lock);
				}
			}
		}
		return locks;
	}

	/**
	 * Closes the store and detaches the external listener.
	 */
	@Override
	public void close() {
		// The lockManager monitor is taken before this store's monitor, so a shutdown cannot
		// overlap a write; the listener is closed only once because the field is cleared.
		synchronized (lockManager) {
			super.shutdown();
			synchronized (this) {
				if (listener != null) {
					listener.close();
					listener = null;
				}
			}
		}
	}

	// ---------------------------------
	// Delegating methods
	// ---------------------------------

	public final String getName() {
		return super.getFileName();
	}

	public final int getRevision() {
		return super.getRevisionNumber();
	}

	public Config getConfig() {
		return super.getConfiguration();
	}

	public Snapshot openSession(final long rev) {
		return super.acquireSnapshot(rev);
	}

	public void closeSession(final Snapshot snapshot) {
		super.releaseSnapshot(snapshot);
	}

	@Override
	public final long getCurrentRevision() {
		return super.getCurrentRevision();
	}

	// ---------------------------------
	// Administration and statistics
	// ---------------------------------

	/**
	 * @return <code>true</code> if the storage is active
	 */
	public final boolean isActive() {
		return super.isOpen();
	}

	/**
	 * Adds a name entry for this store.
	 *
	 * @param fields a target mapping
	 */
	@Override
	public void describe(final HashMapping fields) {
		fields.put("name", "Store");
	}

	/**
	 * Adds the LockManager if it matches the given attributes.
	 *
	 * @param type the requested kind (only "LockManager" is handled)
	 * @param match a non-null content or field matcher
	 * @param out a list for all found matches
	 */
	@Override
	public void collectLocks(final String type, final HashMapping match, final ActiveList out) {
		if ("LockManager".equals(type) && LockUtil.matches(lockManager, match)) {
			out.add(lockManager);
		}
	}

	/**
	 * @return a tree structure containing this database statistics
	 */
	@Override
	public DebugNode getStats() {
		final DebugNode node = super.getDebugInfo();
		node.addArray("BTrees", getTrees());
		node.add(getLastEvents());
		return node;
	}

	/**
	 * @return a debug tree structure containing up to 1000 last events
	 */
	public final DebugNode getLastEvents() {
		final Snapshot snapshot = openSession(-1);
		try {
			final ResultCollector collector = new ResultCollector(snapshot.getRevision());
			// Reads up to 1000 EVENTS records ascending from Constants.BOUND, using the revision
			// of the snapshot opened above.
			iterate(BTreePath.EVENTS, Constants.BOUND, true, 1000, collector);
			final PairValue[] events = collector.getPairs();
			final DebugNode node = new DebugNode("Last Events", Integer.valueOf(events.length));
			for (int i = 0; i < events.length; i++) {
				final DebugNode child = new DebugNode(events[i].getKey(), null);
				InfoWriter.write(child, (ComparableValue) events[i].getValue());
				node.add(child);
			}
			return node;
		} finally {
			closeSession(snapshot);
		}
	}

	/**
	 * @return an array of sorted <code>BTree</code> descriptors.
	 */
	public BTree[] getTrees() {
		final IntObjectMap trees = getCommittedSnapshot().getContext().getTrees();
		// The array is a sorted copy, so callers can reorder it without touching the snapshot's
		// tree map.
		final BTree[] array = new BTree[trees.size()];
		trees.toArray(array);
		ArrayUtil.sort(array);
		return array;
	}

	// ---------------------------------
	// Tasks
	// ---------------------------------

	/**
	 * Starts a task by its name in a new thread.
	 *
	 * @param impl the task name
	 * @param description the task parameters
	 * @return a started Task instance or null
	 */
	@Override
	public Task startTask(final String impl, final HashMapping description) {
		final ServerBase task = createTask(impl, description);
		if (task == null) return null;
		final TaskThread thread = new TaskThread();
		thread.start(task);
		return thread;
	}

	/**
	 * Creates a new task by its name.
	 *
	 * @param impl the task name
	 * @param description the task parameters
	 * @return a new task instance or null
	 */
	public ServerBase createTask(final String impl, final HashMapping description) {
		// Only the name "backup" gives a task; any other name yields null, and startTask then
		// returns null without starting a thread.
		if ("backup".equals(impl)) return new BackupTool(this, description);
		return null;
	}

	/**
	 * @return the name of a given tree index (<code>BTree #</code> may be returned instead)
	 */
	public String getTreeName(final int i) {
		final BTree tree = getCommittedSnapshot().getTree(i);
		// For example a missing tree index 12 gives "BTree #12".
		return (tree != null) ? tree.getName() : "BTree #" + i;
	}

	/**
	 * Prefixes the associated tree name for a given record.
	 *
	 * @param aRef the value to describe
	 */
	public String describeRecord(final ReferenceValue aRef) {
		final int i = aRef.getTreeId();
		// For example tree "Person" at index 12 with key 5 gives "Person(12):5".
		return getTreeName(i) + '(' + i + "):" + aRef.getKey();
	}

	/**
	 * Dumps a given path as a string.
	 *
	 * @param path the tree path or a null reference
	 * @return the tree names of the path, with '+' after steps that include subtypes
	 */
	public Object toString(BTreePath path) {
		final StringBuilder result = new StringBuilder(256);
		while (path != null) {
			final int id = path.getId();
			// Each step's own subtypes flag is shown, so a two-step path whose first step has it
			// prints "A+B".
			final String name = getWorkingSnapshot().getTree(id).getName();
			result.append(StringHelper.escape(name));
			if (path.includesSubtypes()) {
				result.append('+');
			}
			path = path.getNext();
		}
		return result.toString();
	}

	// ---------------------------------
	// Unsupported methods
	// ---------------------------------

	public void fail(final ClassFileWriter error) {
		throw new InternalException();
	}

	/**
	 * @return always -1
	 */
	@Override
	public long getLimit(final StorageListener peer) {
		// Always -1 whatever the peer.
		return -1;
	}

}
