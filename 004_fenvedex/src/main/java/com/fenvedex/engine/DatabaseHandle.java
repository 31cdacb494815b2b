/*
 * Keeps one shared handle per database name in a static map, guarded by a static lock. Each open
 * call raises that handle's open count, and each close call lowers it. The first openStore call
 * may run crash recovery, then opens the B-tree store and, for read-only access, wraps it. The
 * last close logs, flushes and drops the store, then removes the handle from the map. A shutdown
 * hook flushes every store that is still open.
 */
package com.fenvedex.engine;

public final class DatabaseHandle extends ConfigurableBase implements Database {

    /**
     * Maps each database name to its shared handle; entries are added in open, removed by the last
     * close and read by the shutdown hook.
     */
    static final HashMapping openHandles;
    static final Object lock; // Used to synchronized creation of store managers from multiple threads

    private final Logger log;
    private String databaseName;
    /**
     * Count of open calls not yet matched by close; only changed while holding lock.
     */
    private int openCount;
    /**
     * Null until the first openStore and again after the last close; the shutdown hook reads it
     * directly.
     */
    Storage store;	// An open store session

	/**
	 * Returns the registered handle or creates one, and every call raises openCount; for example,
	 * two opens followed by one close leave the count at 1 and the store open.
	 */
	public static DatabaseHandle open(Config config, String databaseName) {
		synchronized (lock) {
			DatabaseHandle handle = (DatabaseHandle)openHandles.get(databaseName);
            if (handle == null) {
    			handle = new DatabaseHandle(config, databaseName);
                openHandles.put(databaseName, handle);
        	}
			handle.openCount++;
			return handle;
		}
	}

    private DatabaseHandle(Config config, String databaseName) {
        super(config);
        this.databaseName = databaseName;
        this.log = config.getLogManager().getLogger("store");
    }

    public String getDatabaseName() {
    	return databaseName;
    }

    /**
     * The store is created once per handle, so later calls get the same instance whatever flags
     * they pass.
     */
    public Storage openStore(String ids, String osv, boolean exclusive, boolean readOnly) {
		synchronized(lock) {
			if (store == null) {
        		// Apply recovery if the database was not closed in the last session
        		checkRecovery();
	        	int accessMode = exclusive ? 4 : 3;
        		final BTreeStore btreeStore = BTreeStore.open(config, databaseName, accessMode);
        		// Only the read-only path goes through wrapStore; otherwise the raw BTreeStore is
        		// returned.
        		store = readOnly ? wrapStore(btreeStore) : btreeStore;
        		log.info("Database '" + databaseName + "' is opened by " + SystemInfo.runtimeName());
        		logEvent(store, "Database opened");
        	}
            return store;
        }
	}

	/**
	 * Does nothing unless both recovery and recording are enabled under the database node. If the
	 * recording's active marker exists, the database file is moved to a unique "_nonclosed" name
	 * and the backup for the last version is copied into its place; with no backup,
	 * RECOVERY_FAILED is thrown.
	 */
	private void checkRecovery() {
        XmlNode xmlNode = config.getXml().child("database");
        if (!xmlNode.child("recovery").getBoolean("enabled")) {
            return;
        }
        xmlNode = xmlNode.child("recording");
        if (xmlNode.getBoolean("enabled")) { // Is recording enabled?
            final ClassFileWriter file = new ClassFileWriter(databaseName);
            final boolean active = ((ClassFileWriter)RecoveryManager.forRecording(file, xmlNode).get("active")).exists();
            if (active) { // was the Db not closed during the last session?
                // Move the non closed database file aside
                final ClassFileWriter nonClosed = file.getParent().resolve(file.getName() + "_" + "nonclosed").makeUnique();
                // A missing file skips the rename; a rename that fails throws
                // DATABASE_RENAME_FAILED.
                if (file.exists() && !file.renameTo(nonClosed.getName())) {
                    throw ErrorMessages.DATABASE_RENAME_FAILED.create(databaseName);
                }
                RecoveryManager recoveryManager = new RecoveryManager(file, config);
                final ClassFileWriter backup = recoveryManager.findBackup(recoveryManager.getLastVersion());
                if (backup != null) {
                    backup.copyTo(file, false);
                } else {
                	throw ErrorMessages.RECOVERY_FAILED.create(databaseName);
                }
            }
        }
	}

    /**
     * Builds the layers from inside out; for example, synchronized set and max-threads 4 give
     * SemaphoreStorage(SynchronizedSession(store)), and a ListenerStorage may go on the outside.
     */
    private Storage wrapStore(BTreeStore store) {
        Storage wrapper = store;
        // Do we need to use a synchronized wrapper?
        XmlNode xmlNode = config.getXml().findChild("database", "processing");
        if (xmlNode != null && xmlNode.getBoolean("synchronized", false)) {
            wrapper = new SynchronizedSession(wrapper);
        }
        // Check maximum number of threads
        final int threads = xmlNode != null ? xmlNode.getInt("max-threads") : 0;
        if (threads > 0) {
            wrapper = new SemaphoreStorage(wrapper, threads);
        }
        // Is recording enabled?
        xmlNode = config.getXml().findChild("database", "recording");
        if (xmlNode != null && xmlNode.getBoolean("enabled")) {
            RecordingListener listener = new RecordingListener(store, config);
            // Add a listener wrapper if the store does not accept the listener
            if (wrapper.addListener(listener) < 0) {
            	wrapper = new ListenerStorage(wrapper);
            	wrapper.addListener(listener);
            }
        }
        return wrapper;
    }

    public void onStoreOpened(final Storage session) {
    }

    public void close() {
		synchronized (lock) {
			// Only the call that brings the count to zero releases the store, so a later open
			// creates a fresh handle.
			if (--openCount == 0) {
        		log.info("Database '" + store.getName() + "' is closed by " + SystemInfo.runtimeName());
                logEvent(store, "Database closed");
        		store.flush();
                store = null;
                openHandles.remove(databaseName);
            }
        }
    }
    
    private void logEvent(final Storage source, final String desc) {
    }

	static {
		openHandles = new HashMapping(11, 0.5f);
		lock = new Object();
		// The hook flushes every open store in the map; a Throwable is printed and ends the loop,
		// so stores after it are not flushed.
		Runtime.getRuntime().addShutdownHook(new Thread("ODB-FileCloser") {
        	private final HashMapping handles = openHandles;
			@Override
			public void run() {
				try {
					final HashIterator iterator = new HashIterator(handles);
					HashMapping.MapEntry entry;
					while ((entry = (HashMapping.MapEntry)iterator.next()) != null) {
						final Storage store = ((DatabaseHandle)entry.value).store;
						if (store != null && store.isOpen()) {
							store.flush();
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
}
