/*
 * Checks a database file from the command line and can write a rebuilt copy. The system block
 * roots are checked first, then every page is scanned in order; each page goes to the page,
 * B-tree, value and blob checkers. The header and per-tree counts are then compared with what the
 * scan found, and the errors are printed. Counters such as lastObjectId and the btreeCounts map
 * hold the scan's results for those comparisons. With a second path, createCopy writes header
 * roots, tree definitions and upgraded schema records into the new file. migrate then replays the
 * collected result objects, and finishCopy stores the last object ID.
 */
package com.fenvedex.engine;

public final class Doctor {

	/**
	 * Loaded once when the class initializes; it gives the loggers and is passed when opening
	 * stores.
	 */
	static Config config = Config.load(null);
	
	public static void main(String[] args) {
		if (args.length != 1 && args.length != 2) {
			StringHelper.println("Usage: java -cp objectdb.jar com.fenvedex.Doctor <old-db-file> [<new-db-file>]");
			System.exit(1);
		}
		try {
			String oldFile = args[0];
			String newFile = args.length >= 2 ? args[1] : null;
			Doctor doctor = new Doctor(oldFile, newFile);
			doctor.check();
		} catch (Throwable error) {
			error.printStackTrace();
			ErrorReporter.logError(error, config.getLoggers().get("tool.doctor"));
		}
	}

	final BTreeStore file;
	private final Snapshot snapshot;
	private final int reservedPages;
	private BTreeChecker btreeChecker;
	PageChecker pageChecker;
	ValueChecker valueChecker;
	BlobChecker blobChecker;
	/**
	 * Values found during the scan that checkHeader compares with header fields; lastIndexId
	 * starts at -100.
	 */
	int lastTypeId;
	int lastIndexId = -100;
	int lastLargeValueId;
	long lastObjectId;
	long lastTransactionId;
	int  initializedPages;
	long totalObjectCount;
    private ActiveList globalErrors = new ActiveList(4);
	/**
	 * Per-tree arrays of root page, page count and object count, created through
	 * expectedBTreeCounts.
	 */
	private IntObjectMap btreeCounts = new IntObjectMap(101, 0.5f);
	private ActiveList btreeErrors = new ActiveList(4);
	private final BTreeStore copyFile;
	/**
	 * Flat pairs of header slot and value, committed to the copy in createCopy.
	 */
	private final IntArrayList copyRoots = new IntArrayList(256);
	final ValueStore resultObjects;
	private UpdateStore updates;
	private int copyPageCount;
	/**
	 * Reference pages already given to a tree copy.
	 */
	private BitMap claimedPages;
	
	public Doctor(String oldFile, String newFile) {
		this.file = BTreeStore.open(config, oldFile, 3);
		this.snapshot = file.getSnapshot();
		this.reservedPages = file.getReservedPageCount();
		btreeChecker = new BTreeChecker(this);
		pageChecker = new PageChecker(this);
		valueChecker = new ValueChecker(this);
		blobChecker = new BlobChecker(this);
		// The copy file and result store exist only with a second path; check tests copyFile to
		// decide whether to copy.
		if (newFile != null) {
			this.copyFile = BTreeStore.open(config, newFile, 2);
			this.resultObjects = new ValueStore(config, true, "DoctorResultObjects_");
		} else {
			this.copyFile = null;
			this.resultObjects = null;
		}
	}
	
	/**
	 * Serves both as the block types whose roots scanSystemPages checks and as the pass selector
	 * in checkPage.
	 */
	private static final int[] skippedPageTypes = {0, -1, -5};
	
	static boolean isSkippedPage(Page page) {
		int type = page.getPageType();
		for (int t : skippedPageTypes) {
			if (type == t) return true;
		}
		return false;
	}

	public boolean check() {
		SystemInfo.printVersion("ObjectDB Doctor");
		boolean hasErrors;
		// The header and tree comparisons run last because they use the counts gathered by the
		// scans and the checkers' final steps.
		try {
			scanSystemPages();
			file.initSchema(false);
			scanAllPages();
			pageChecker.prepare();
			btreeChecker.finishChecks();
			checkHeader();
			checkBTrees();
		} finally {
			// Errors are reported also when the checks fail with an exception
			hasErrors = reportErrors();
			// If the try block throws, the exception propagates after this report, so the copy and
			// close below do not run.
			hasErrors |= btreeChecker.hasErrors();
			hasErrors |= pageChecker.hasErrors();
			hasErrors |= valueChecker.hasErrors();
			hasErrors |= blobChecker.hasErrors();
			if (!hasErrors) {
				StringHelper.println();
				StringHelper.println("-------------------------");
				StringHelper.println("No errors have been found");
				StringHelper.println("-------------------------");
			}
		}
				
		// The copy is made even when errors were found.
		if (copyFile != null) {
			createCopy();
			migrate();
			finishCopy();
		}
		file.close();
		return !hasErrors;
	}

	private void checkHeader() {
		// Some header fields may exceed the scanned value and are checked with <, some must match
		// exactly, and the initialized page count must be strictly greater: with 10 pages found, a
		// header value of 10 is reported.
		Page header = snapshot.getFirstPage();
		
		// Check the last transaction ID
		long expectedValue = lastTransactionId;
		long actualValue = header.readLongAt(2);
		if (actualValue < expectedValue) {
			globalErrors.add("Unexpected last transaction ID: " + actualValue + " (expected " + expectedValue + ")");
		}
		
		// Check the number of initialized pages
		expectedValue = initializedPages;
		actualValue = header.readLongAt(10);
		if (actualValue <= expectedValue) {
			globalErrors.add("Unexpected initialized page count: " + actualValue + " (expected " + expectedValue + ")");
		}
		
		// Check the last type ID
		expectedValue = lastTypeId;
		actualValue = header.readLongAt(16);
		if (actualValue != expectedValue) {
			globalErrors.add("Unexpected last type ID: " + actualValue + " (expected " + expectedValue + ")");
		}
		
		// Check the last index ID
		expectedValue = lastIndexId;
		actualValue = header.readLongAt(18);
		if (actualValue != expectedValue) {
			globalErrors.add("Unexpected last index ID: " + actualValue + " (expected " + expectedValue + ")");
		}
		
		// Check the last large value ID
		expectedValue = lastLargeValueId;
		actualValue = header.readLongAt(20);
		if (actualValue < expectedValue) {
			globalErrors.add("Unexpected last large value ID: " + actualValue + " (expected " + expectedValue + ")");
		}
		
		// Check the last object ID
		expectedValue = lastObjectId;
		actualValue = header.readLongAt(22);
		if (actualValue < expectedValue) {
			globalErrors.add("Unexpected last object ID: " + actualValue + " (expected " + expectedValue + ")");
		}
		
		// Check the total object count
		expectedValue = totalObjectCount;
		actualValue = header.readLongAt(24);
		if (actualValue != expectedValue) {
			globalErrors.add("Unexpected total object count: " + actualValue + " (expected " + expectedValue + ")");
		}
		
		// Check the total page count
		expectedValue = file.getPageCount();
		actualValue = header.readLongAt(8);
		if (actualValue != expectedValue) {
			globalErrors.add("Unexpected total page count: " + actualValue + " (expected " + expectedValue + ")");
		}
	}
	
	private void checkBTrees() {
		for (BTree tree : file.getTrees()) {
			int treeId = tree.getTreeId();
			try {
				// Special trees are exempt from the object-count condition.
				boolean isSpecial = BTree.isSpecialTree(treeId); 
				int rootPage = tree.getRootPage();
				int pageCount = file.readIntAtLeast(treeId, 0);
				long objectCount = file.readLongField(treeId, -1L);
				long[] expected = expectedBTreeCounts(treeId);
		        if (rootPage != expected[0] || pageCount != expected[1]
		        		|| (!isSpecial && objectCount != expected[2])) {
		        	StringBuilder sb = new StringBuilder(256);
		        	sb.append(tree.getName());
		        	if (rootPage != expected[0]) {
		        		// Each line shows the stored value first and the value found by the scan
		        		// as "actual".
		        		sb.append("\n  - Unexpected root page ID: ").append(rootPage);
		        		sb.append(" (actual ").append(expected[0]).append(")");
		        	}
		        	if (pageCount != expected[1]) {
		        		sb.append("\n  - Unexpected page count: ").append(pageCount);
		        		sb.append(" (actual ").append(expected[1]).append(")");
		        	}
		        	// If another mismatch already produced a message, a differing object count is
		        	// added even for a special tree.
		        	if (objectCount != expected[2]) {
			        	sb.append("\n  - Unexpected object count: ").append(objectCount);
			        	sb.append(" (actual ").append(expected[2]).append(")");
		        	}
		        	btreeErrors.add(sb.toString());
		        }
			} catch (RuntimeException e) {
				config.getLogger("doctor").log(e);
				btreeErrors.add("Unexpected exception for BTree #" + treeId + ": " + e.getMessage());
			}
		}
	}

	public long[] expectedBTreeCounts(int treeId) {
	    long[] expected = (long[])btreeCounts.get(treeId);
	    if (expected == null) {
	    	// A tree with no entry gets {-1, 0, 0}: no root, no pages, no objects. The stored
	    	// array itself is returned, so callers can update it in place.
	    	btreeCounts.put(treeId, expected = new long[] {-1, 0, 0});
	    }
	    return expected;
	}
	
	private void scanSystemPages() {
		valueChecker.begin();
		for (int blockType : skippedPageTypes) {
			int rootId = snapshot.getBlock(blockType).getRootPage();
			// A negative root means the block has none.
			if (rootId >= 0) {
				checkPage(rootId, true);
			}
		}
		valueChecker.end();
	}

	
	private void scanAllPages() {
		StringHelper.println();
		StringHelper.println("Scanning the database file...");
		valueChecker.begin();
		int pageCount = file.getPageCount();
		for (int pageNumber = 0; pageNumber < pageCount; pageNumber++) {
			// A checkpoint is taken at pages 1024, 2048 and so on, but not at page 0.
			if (pageNumber > 0 && (pageNumber % 1024) == 0) {
				file.checkpoint(pageNumber);
			}
			checkPage(pageNumber, false);
		}
		file.finishScan();
		valueChecker.end();
	}

	void checkPage(int pageNumber, boolean fixedPass) {
		Page page = new Page(file.getBuffer(), file.getPageSize());
		try {
			page.load(pageNumber);
			page.setFormat(file.getFormat());
			// In the fixed pass only listed types go on, and in the full scan only unlisted ones.
			// Any page turned away here is registered as an orphan when it is referenced and lies
			// below the reserved page count.
			if (!page.isValid() || isSkippedPage(page) != fixedPass) {
				if (page.isReferenced() && pageNumber < reservedPages) {
					btreeChecker.addOrphan(page);
				}
				return;
			}
		} catch (RuntimeException e) {
			config.getLogger("doctor").log(e);
			btreeErrors.add("Unexpected exception for page #" + page.getPageNumber() + ": " + e.getMessage());
			return;
		}
		pageChecker.checkPage(page);
		// Records are checked only on non-empty pages, and entries only when the entry count is
		// positive.
		if (!page.isEmpty()) {
			btreeChecker.checkRecords(page);
		}
		if (page.getEntryCount() > 0) {
			btreeChecker.checkEntries(page);
		}
	}

	boolean reportErrors() {
		if (!globalErrors.isEmpty()) {
            // Each list is frozen before it is read and numbered from 1.
            globalErrors.freeze();
			StringHelper.println();
			StringHelper.println("Global Value Errors");
			StringHelper.println("-------------------");
			for (int i = 0, n = globalErrors.size(); i < n; i++) {
				StringHelper.println("[" + (i + 1) + "] " + globalErrors.get(i));
			}
		}
		if (!btreeErrors.isEmpty()) {
	        btreeErrors.freeze();
			StringHelper.println();
			StringHelper.println("BTree Value Errors");
			StringHelper.println("------------------");
			for (int i = 0, n = btreeErrors.size(); i < n; i++) {
				StringHelper.println("[" + (i + 1) + "] " + btreeErrors.get(i));
			}
		}
		// Checker errors are not counted here; check combines them.
		return !globalErrors.isEmpty() || !btreeErrors.isEmpty();
	}
	
	private void createCopy() {
		StringHelper.println();
		StringHelper.println("Creating a database copy...");

		// Copy the file header
		Page firstPage = file.getSnapshot().getFirstPage();
		// Seeded from header slot 0 and raised by recordRoot whenever a higher slot is recorded.
		copyPageCount = firstPage.readIntAt(0);
		claimedPages = new BitMap();
		
		// Copy all BTrees except BTree #0:
		BTree[] btrees = file.getTrees();
		// Every tree except #0 is copied into an array one element shorter.
		BTree[] btreeCopies = new BTree[btrees.length - 1];
		int index = 0;
		for (BTree tree : btrees) {
			if (tree.getTreeId() != 0) {
			    BTree copy = tree.copy();
				// Copies start with no root. A reference page keeps its number only in the first
				// copy that claims it; later copies get -1.
				copy.setRootPage(-1);
				if (!markPage(tree.getPageRef1())) {	
					copy.setPageRef1(-1);
				}
				if (!markPage(tree.getPageRef2())) {
					copy.setPageRef2(-1);
				}
                if (!markPage(tree.getPageRef3())) {
                    copy.setPageRef3(-1);
                }
				btreeCopies[index++] = copy;
			}
		}
		
		// Copy all tree roots:
		int root = firstPage.readIntAt(2);
		// Slot 2 is recorded as its value plus one, while slots 16, 18 and 40 up to copyPageCount
		// are copied unchanged.
		recordRoot(2, root + 1);
		root = firstPage.readIntAt(16);
		recordRoot(16, root);
		root = firstPage.readIntAt(18);
		recordRoot(18, root);
		for (int offset = 40; offset < copyPageCount; offset++) {
			root = firstPage.readIntAt(offset);
			recordRoot(offset, root);
		}
		// Recorded last, so slot 0 carries the final copyPageCount.
		recordRoot(0, copyPageCount);
		
		// Copy schema values:
		CommitInfo info = file.acquireCommit(0);
		file.releaseCommit();
		ValueStore schema = new ValueStore(config, true, "DoctorTypes_");
		for (RawBytesValue record : info.getValues()) {
			byte[] value = upgradeSchema(record.getBytes());
			schema.put(new PageRecord(1, record.getTypeId(), -1, value),
					copyFile.getRevision(), false);
		}
		
		// Write all pages to the new copy:
		PageSource source = copyFile.newSession(-1);
		// Pages are advanced until the returned page number reaches copyPageCount - 1.
		while (source.advance(false) < copyPageCount - 1) {
			// continue
		}
        source.finish();
        
        // Commit the BTree copies and the tree roots:
		copyFile.acquireCommit(0);
		copyFile.commitChanges(null, true, btreeCopies, null, copyRoots.toArray());
		
		// Insert the schema into the new database:
		copyFile.acquireCommit(0);
		ValueList values = schema.toList();
		try {
			copyFile.commitChanges(values, true, null, null, null);
		} finally {
			values.close();
		}
	}
	
	private boolean markPage(int refPageNumber) {
		// Returns false if the page is already claimed; otherwise it claims the page and records
		// its slot with 0.
		if (claimedPages.get(refPageNumber)) {
			return false;
		}
		claimedPages.set(refPageNumber);
		recordRoot(refPageNumber, 0);
		return true;
	}
	
	private void recordRoot(int pageNumber, int rootPageId) {
		// Negative numbers are ignored; recording page 120 while copyPageCount is 100 raises it to
		// 121.
		if (pageNumber >= 0) {
			copyRoots.add(pageNumber);
			copyRoots.add(rootPageId);
			copyPageCount = Math.max(copyPageCount, pageNumber + 1);
		}
	}
	
	private byte[] upgradeSchema(byte[] data) {
		ByteReader source = new ByteReader(data);
		int format = source.getFormat();
		// Only format 4 records are rewritten. Every index is flagged for rebuild and the schema
		// is written back into the same array from the position where reading began. Other formats
		// are returned unchanged.
		if (format == 4) {
			int pos = source.getPosition();
    	    EntityType type = EntityType.read(format, source, file.getSchema());
    		IndexDef[] indexes = type.getIndexes().toArray();
    		for (IndexDef index : indexes) {
    			index.setRebuild(true);
    		}
    		type.writeSchema(new ByteWriter(data, pos));
		}
		return data;
	}

	private void migrate() {
		ValueList values = resultObjects.toList();
		try {
			migrateValues(values);
		} finally {
			values.close();
		}
	}

	private void migrateValues(ValueList values) {
		long n = values.size();
		ReferenceValue lastKey = null;
		HashTable missingRefs = new HashTable(11, 0.5f);
		openUpdates();
		copyFile.initSchema(false);
		Value lastOid = NullValue.INSTANCE;
		long count = 0;
		for (long i = 0; i < n; i++) {
			Value[] entry = values.get(i);
			ReferenceValue oid = (ReferenceValue)entry[0];
			// References are collected for the current oid and cleared when the oid changes. They
			// reach fixBlob only if they precede that object's data entry in list order.
			if (entry[1] instanceof ReferenceValue) {
				// Collect the references of the current key
				if (lastKey == null || !oid.equals(lastKey)) {
					lastKey = oid;
					missingRefs.clear();
				}
				missingRefs.add(entry[1]);
			} else if (!lastOid.equals(oid)) {
				// Only the first entry of every object is migrated
				lastOid = oid;
				byte[] data = ((RawBytesValue)entry[1]).getBytes();
				if (lastKey != null && lastOid.equals(lastKey)) {
					data = blobChecker.fixBlob(data, missingRefs);
				}
				PageRecord value = new PageRecord(1, oid.getTypeId(), -1, data);
				updates.put(oid.getId(), value, false);
				count++;
				// Every 20,000 objects the batch is flushed and a dot is printed; every 1,000,000
				// the count is printed.
				if (count % 20000 == 0) {
					flushUpdates();
					StringHelper.print(".");
					if (count % 1000000 == 0) {
						StringHelper.println(" " + count + " objects");
					}
				}
			}
		}
		// Flushes the objects left after the last full batch.
		flushUpdates();
		// Prints totalObjectCount from the scan, not the local count of migrated objects.
		StringHelper.println("  " + totalObjectCount + " entity objects (total) have been migrated.");
	}

	private void finishCopy() {
		Page firstPage = file.getSnapshot().getFirstPage();
		copyPageCount = Math.max(copyPageCount, firstPage.readIntAt(0));
		copyFile.acquireCommit(0);
		// Slots 22 and 23 get the low and high 32 bits of lastObjectId: 2^32 + 5 gives 5 and 1.
		copyFile.commitChanges(null, true, null, null, new int[] {
			22, (int)lastObjectId & 0xFFFFFFFF,
			23, (int)(lastObjectId >> 32)
		});
		copyFile.close();
		StringHelper.println();
		StringHelper.println("New database copy is ready at: " + copyFile.getName());
	}

	private void openUpdates() {
		if (updates != null) {
			// The previous store is closed before a new one is opened at the copy's revision.
			updates.close();
		}
		updates = new UpdateStore(config, copyFile.getRevision(), "DoctorUpdates_");
	}

	private void flushUpdates() {
		ValueSet values = updates.getValues();
		try {
			copyFile.insertChecked(null, values, -1);
		} finally {
			values.close();
		}
		// A fresh store is opened so the next batch starts empty.
		openUpdates();
	}
}
