package com.fenvedex.log;

/**
 * Manages the loggers and the log file.
 */
public final class LogManager {

	/** Root logger. */
	final Logger rootLogger;

	/** Logger map. */
	final HashTable loggers;

	/** Log file entry counter. */
	long entryCount;

	/** If true, write log entries to standard output. */
	boolean stdoutEnabled;

	/** If true, write log entries to standard error. */
	boolean stderrEnabled;

	/** Log file. */
	LocalFile logFile;

	/** Log file writer. */
	FileOutput logWriter;

	/** Log file max size. */
	final long maxFileSize;

	/** Log archive path. */
	final String archivePath;

	/**
	 * Construct a new log manager.
	 *
	 * @param config configuration
	 */
	public LogManager(final Configuration config) {
		rootLogger = new Logger(this);
		loggers = new HashTable(23, 0.5f);
		// The root logger is stored under "*", so a logger node with id "*" sets the root level
		// instead of adding a logger.
		loggers.put("*", rootLogger); // NON-NLS

		XmlNode general = config.getRootNode().getChild("general"); // NON-NLS
		XmlNode log = general.getChild("log"); // NON-NLS

		// Read log configuration:
		String logPath = log.getString("path"); // NON-NLS
		maxFileSize = log.getLong("max"); // NON-NLS
		stdoutEnabled = log.getBoolean("stdout"); // NON-NLS
		stderrEnabled = log.getBoolean("stderr"); // NON-NLS

		XmlNode archive = general.getChild("log-archive"); // NON-NLS
		archivePath = archive.getString("path"); // NON-NLS

		int archiveLimit = archive.getInt("retain"); // NON-NLS

		// Scan all logger ids:
		XmlNode[] loggerNodes = general.getChildren("logger"); // NON-NLS
		// Iterating from the last node down registers the last node of an id first; earlier nodes
		// with the same id only overwrite its level, so for duplicate ids the first node's level
		// wins.
		for (int i = loggerNodes.length; i-- > 0;) {
			Logger next = new Logger(this, loggerNodes[i]);
			String id = next.getName();
			Logger existing = (Logger) loggers.get(id);
			if (existing == null) {
				loggers.put(id, next);
			} else {
				existing.setLevel(next.getLevel());
			}
		}

		// Scan possible log files:
		if (!logPath.isEmpty()) {
			String name;
			if (logFile != null) {
				name = logFile.getPath();
			} else {
				name = new StringBuilder(32).append("odb").append(SystemHelper.getDateString()).append(".log").toString();
			}
			logFile = new LocalFile(logPath, name);

			// Archive old log files:
			archiveLogs(logPath, archivePath, archiveLimit, name);
		}
	}

	/**
	 * Move old log files to the archive directory specified in configuration.
	 * Log files that are too old or empty are deleted instead.
	 *
	 * @param path      log path
	 * @param archive   log archive path
	 * @param limit     archive limit in days
	 * @param except    log file name to exclude from archive
	 */
	void archiveLogs(final String path, final String archive, final int limit, final String except) {
		// The cast keeps the final multiply in long arithmetic, so large day limits do not wrap;
		// with 1000 ms per second, 7 days gives 604,800,000 ms.
		long threshold = 86400 * SystemHelper.millisPerSecond() * (long) limit;
		long oldestTime = SystemHelper.currentTimeMillis() - threshold;

		// If the archive directory exists, perform archive clean-up:
		LocalFile archiveDirectory = new LocalFile(archive);
		// Only files matching the log name pattern are deleted here, and only when older than the
		// retention threshold.
		if (archiveDirectory.exists() && archiveDirectory.isDirectory()) {
			FileEntry[] entries = archiveDirectory.listFiles();
			FileEntry entry;
			for (int i = entries.length; i-- > 0;) {
				entry = entries[i];
				if (isLogFileName(entry.getName())) {
					if (entry.lastModified() < oldestTime) {
						entry.delete();
					}
				}
			}
		}

		// Archive old file entries from the log path:
		if (!path.equals(archive)) {
			final LocalFile logDirectory = new LocalFile(path);
			final FileEntry[] oldEntries = logDirectory.listFiles();
			FileEntry entry;
			String name;
			long oldLastMod;
			if (oldEntries.length > 0) {
				// The archive directory is created only when the log directory has entries.
				archiveDirectory.mkdirs();

				for (int i = oldEntries.length; i-- > 0;) {
					entry = oldEntries[i];

					// Perform archive or delete:
					name = entry.getName();
					// The current log file is skipped so it is not archived while in use.
					if (isLogFileName(name) && !name.equals(except)) {
						oldLastMod = entry.lastModified();
						// Files that are too old or empty are deleted rather than archived.
						if (oldLastMod < oldestTime || entry.length() == 0) {
							entry.delete();
						} else {
							entry.moveTo(archiveDirectory, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Verify that a file name in the log directory
	 * seems to be a log file of this log manager.
	 * 
	 * @param name file name
	 * @return true if and only if this is a log file
	 */
	static boolean isLogFileName(final String name) {
		// This matches generated names of the form "odb" + date + ".log".
		if (name.startsWith("odb") && name.endsWith(".log")) { // NON-NLS
			return true;
		}
		return false;
	}

	/**
	 * Set or unset writing log entries to standard output. 
	 *
	 * @param enabled if true then messages are written to standard output.
	 */
	public void setStdoutEnabled(final boolean enabled) {
		stdoutEnabled = enabled;
	}

	/**
	 * Set or unset writing log entries to standard error. 
	 *
	 * @param enabled if true then messages are written to standard error.
	 */
	public void setStderrEnabled(final boolean enabled) {
		stderrEnabled = enabled;
	}

	/**
	 * Get the root logger.
	 *
	 * @return the top level logger (the root of the logger tree)
	 */
	public Logger getRootLogger() {
		return rootLogger;
	}

	/**
	 * Get a named logger. If the logger doesn't exist then a new logger
	 * is created and registered under its closest parent.
	 *
	 * @param id name
	 * @return a logger for the named object
	 */
	public Logger getLogger(final String id) {
		synchronized (this) {
			Logger logger = (Logger) loggers.get(id);
			if (logger == null) {
				Logger parent;
				// For "a.b.c" the parent is "a.b", created recursively first; an id with no dot
				// gets the root as parent. The lock is reentrant, so the recursive call does not
				// block.
				int index = id.lastIndexOf('.');
				if (index < 0) {
					parent = rootLogger;
				} else {
					parent = getLogger(StringHelper.left(id, index));
				}
				logger = new Logger(id, parent);
				loggers.put(id, logger);
			}
			return logger;
		}
	}

	/**
	 * Write a log entry.
	 *
	 * The entry is written to standard output and standard error if enabled,
	 * and to the log file if there is one. When the log file exceeds the
	 * maximum size it is moved to the archive and a new log file is started.
	 *
	 * @param logger logger
	 * @param message log text
	 * @param mode mode (not used here)
	 */
	void writeLog(final Logger logger, final String message, final int mode) {
		synchronized (this) {
			StringBuilder buffer = new StringBuilder(256);
			buffer.append('[');
			buffer.append(SystemHelper.getTimeString());
			buffer.append(" #");
			// The counter is pre-incremented, so the first entry is numbered 1.
			buffer.append(++entryCount);
			buffer.append(" ");
			buffer.append(logger.getName());
			buffer.append("] "); // NON-NLS
			buffer.append(StringHelper.LINE_SEPARATOR);
			buffer.append(message);
			// This avoids an empty line when the message already ends with a line separator.
			if (!message.endsWith(StringHelper.LINE_SEPARATOR)) {
				buffer.append(StringHelper.LINE_SEPARATOR);
			}
			String text = buffer.toString();

			if (stdoutEnabled) {
				StringHelper.printOut(text);
			}
			if (stderrEnabled) {
				StringHelper.printErr(text);
			}

			if (logFile != null) {
				// The file is opened lazily, on the first entry written.
				startLogFile();

				logWriter.writeLine(text);
				logWriter.flush();

				// The size is checked after writing, so a file can exceed maxFileSize by up to one
				// entry.
				if (logWriter.position() > maxFileSize) {
					logFile.close();
					// If the move fails, writing continues in logFile.nextFile().
					if (!logFile.moveTo(new LocalFile(archivePath), false)) {
						logFile = logFile.nextFile();
					}
					logFile.open(1);
					logWriter = new FileOutput(logFile, 4096);
				}
			}
		}
	}

	/**
	 * If the log file is not open yet then open it for appending
	 * and write a separator line.
	 */
	void startLogFile() {
		if (!logFile.isOpen()) {
			logFile.getParentDirectory().mkdirs();
			logFile.open(4);

			logWriter = new FileOutput(logFile, 4096);
			// Seeking to the end appends to existing content instead of overwriting it.
			logWriter.seek(logFile.length());

			// A 120-dash line marks the start of each session in an appended file.
			for (int i = 0; i < 120; i++) {
				logWriter.write("-");
			}

			logWriter.writeLine();
			logWriter.writeLine();
		}
	}

	/**
	 * Write diagnostic information to the debug log channel.
	 *
	 * @param message message
	 */
	public void debug(final String message) {
		getLogger("dv").write(message); // NON-NLS
	}

	// Logger Monitoring

	/**
	 * Describe the log manager.
	 *
	 * @return the log manager description node
	 */
	public LogNode describe() {
		LogNode node = new LogNode("logManager"); // NON-NLS
		// With an empty log path, logFile stays null and the file is shown empty.
		node.setAttribute("file", logFile != null ? logFile.getPath() : ""); // NON-NLS
		node.setAttribute("stdout", stdoutEnabled); // NON-NLS
		node.setAttribute("stderr", stderrEnabled); // NON-NLS
		node.setAttribute("id", entryCount); // NON-NLS
		node.setAttribute("maxFileSize", maxFileSize); // NON-NLS
		node.setAttribute("archivePath", archivePath); // NON-NLS
		HashTableIterator item = new HashTableIterator(loggers);
		HashTable.Entry next;
		while ((next = (HashTable.Entry) item.next()) != null) {
			node.addChild(((Logger) next.value).describe());
		}
		return node;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(64);
		buffer.append("LogManager"); // NON-NLS
		buffer.append("->"); // NON-NLS
		buffer.append(logFile != null ? logFile.getPath() : "");
		return buffer.toString();
	}

}
