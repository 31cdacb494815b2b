/*
 * Applies versioned records to an index tree, either alone through applyRecord or against an
 * existing entry through applyEntry. Each record becomes an insert, a delete or an update on the
 * transaction's record store. When sequence checking is on, a version that arrives out of order is
 * reported to the tree as a gap instead of being written. Split records are assembled through the
 * tree's left and right caches, and the write happens only once both halves are present. Before
 * data is written, validateRecord test-writes the record into the shared encoding buffer to check
 * that it fits.
 */
package com.fenvedex.query;

public final class IndexTreeWriter extends TreeWriterBase
{
    /**
     * May be null; every write then skips the store but still updates the tree's insert or delete
     * count.
     */
    private final RecordStore storage;
    /**
     * Read once at construction, so a later change to the session setting does not affect this
     * writer.
     */
    private final boolean sequenceCheck;

    public IndexTreeWriter(StorageSession session, TransactionContext tx, UpdateContext context, PageAllocator allocator)
    {
        super(session, tx, context, allocator);
        this.storage = tx.getRecordStore();
        this.sequenceCheck = session.isSequenceCheckEnabled();
    }

    @Override
    void applyRecord(ValueBase base, boolean force)
    {
        VersionedRecord record = (VersionedRecord) base;
        int recordType = record.getType();

        // Only a plain record or the first part of a split record (sub-version 0) is
        // version-checked here. Version 0 is rejected, version 1 is the expected first version and
        // goes on, and anything higher is registered as a gap against expected version 1 and not
        // written.
        if ((recordType == 2 || recordType == 4)) {
            if (sequenceCheck && !record.isDeleteMarker() && record.getSubVersion() == 0) {
                long version = record.getVersion();
                if (version > 1) {
                    tree.registerVersionGap(record.getKey(), version, 1L);
                    return;
                } else if (version < 1) {
                    throw ErrorMessages.UNEXPECTED_VERSION.create(path(), record.getKey().toString());
                }
            }
            // Within this branch, delete markers and type 4 records stop after the version check
            // and are never written here.
            if (record.isDeleteMarker() || recordType == 4) {
                return;
            }
        }

        validateRecord(record);

        // A pos of -1 tells writeRecordPair to take the existing half from the right cache instead
        // of reading it from the encoder.
        if (record.isSplit()) {
            writeRecordPair(-1, record);
        } else {
            writeData(record.getValue(), record.getVersion(), record.getData());
        }
    }

    private void writeData(Value key, long version, byte[] data)
    {
        // Unlike the check in applyRecord, a version above 1 here is registered as a gap but the
        // data is still written and counted.
        if (sequenceCheck && version > 1) {
            tree.registerVersionGap(key, version, 1L);
        }
        if (storage != null) {
            storage.write(key, data, 0, 1);
        }
        tree.countInsert();
    }

    @Override
    int applyEntry(int pos, Value pair, int assocPos, ValueList list, int row, int count)
    {
        VersionedRecord record = (VersionedRecord) list.get(row);
        int type = record.getType();

        // The lazy pair is resolved first so that the null and SplitRecord checks below see the
        // stored value itself.
        if (pair instanceof LazyRecord) {
            LazyRecord lazyRecord = (LazyRecord) pair;
            resolveLazy(lazyRecord);
            pair = lazyRecord.getResolved();
        }

        Value key = record.getValue();
        long version = record.getVersion();
        // Needs a positive version and non-null key and pair. Example: a stored version 5 expects
        // 6, so an incoming 8 registers a gap with expected 6 and consumes the row without
        // writing.
        if (sequenceCheck && version > 0 && !key.isNull() && !pair.isNull()) {
            // Compare with the version stored in the existing entry
            ByteReader b = reader;
            b.setPosition(assocPos);
            // The first byte at assocPos is passed to readNumber, which then reads the stored
            // version that follows it.
            long storedVersion = b.readNumber(b.readByte());
            if (version != storedVersion + 1) {
                tree.registerVersionGap(key, version, storedVersion + 1);
                return row + 1;
            }
        }

        // Type 4 writes the existing value out as a delete, type 1 may not meet an existing entry,
        // and any other type is validated and written as an update of it.
        if (type == 4) {
            if (pair instanceof SplitRecord || record.isSplit()) {
                writeRecordPair(pos, record);
            } else {
                writeOldValue(key, record.getVersion(), encoder.getBuffer(), assocPos);
            }
        } else if (type == 1) {
            throw ErrorMessages.DUPLICATE_ENTRY.create(path(), record.getValue().toString());
        } else {
            validateRecord(record);
            if (pair instanceof SplitRecord || record.isSplit()) {
                writeRecordPair(pos, record);
            } else {
                writeDiff(key, record.getVersion(), record.getData(), encoder.getBuffer(), assocPos);
            }
        }

        // A call that returns has consumed exactly one row of the list.
        return row + 1;
    }

    private void writeOldValue(Value key, long version, byte[] data, int byteOffset)
    {
        if (storage != null) {
            storage.write(key, data, byteOffset, 4);
        }
        tree.countDelete();
    }

    private void writeDiff(Value key, long version, byte[] data, byte[] assocBuf, int assocOffset)
    {
        if (storage != null) {
            storage.writeUpdate(key, data, 0, assocBuf, assocOffset);
        }
    }

    private void writeRecordPair(int pos, VersionedRecord record)
    {
        // The left half comes from the incoming record: a record with data is added to the cache,
        // and one without data looks up what an earlier part stored.
        ValueCache leftCache = tree.getLeftCache();
        Value key = record.getKey();
        byte[] leftBuf;
        if (record.getData() != null) {
            leftBuf = leftCache.addRecord(record);
        } else {
            leftBuf = leftCache.lookup(key);
        }

        ValueCache rightCache = tree.getRightCache();
        byte[] rightBuf;
        int offset;
        if (pos >= 0) {
            ByteReader b = reader;
            // Limits the reader to the encoded entry at pos, from its offset to that of pos + 1;
            // the limit is then reset to the whole buffer so that later reads are not cut short.
            b.setPosition(encoder.getOffset(pos));
            b.setLimit(encoder.getOffset(pos + 1));
            rightBuf = rightCache.addEntry(LazyRecord.unwrap(readKey(b)), b);
            offset = 0;
            b.setLimit(b.getBuffer().length);
        } else {
            rightBuf = rightCache.lookup(key);
            offset = 0;
        }

        // While either half is still null, nothing is written and both cache entries stay for a
        // later call. An empty left half means delete, an empty right half means insert, and
        // anything else is an update; both entries are then removed.
        if (leftBuf != null && rightBuf != null) {
            long version = record.getVersion();
            if (leftBuf.length == 0) {
                writeOldValue(key, version, rightBuf, offset);
            } else if (rightBuf.length == 0) {
                writeData(key, version, leftBuf);
            } else {
                writeDiff(key, version, leftBuf, rightBuf, offset);
            }
            leftCache.remove(key);
            rightCache.remove(key);
        }
    }

    private void validateRecord(VersionedRecord record)
    {
        // beginCheck and endCheck bracket the test write. A split record while pending is above
        // zero, or a record that overflows, is logged by its value and passed to
        // InternalException.check.
        beginCheck();
        if (pending > 0 && record.isSplit()
                || !checkRecordFits(record)) {
            logFailure(record.getValue());
            InternalException.check(checkRecordFits(record));
        }
        endCheck();
    }

    private boolean checkRecordFits(VersionedRecord record)
    {
        byte[] data = record.getData();
        // The free space required drops from 256 to 48 once twice the data length exceeds the
        // buffer. Example: with a 1000-byte buffer, 600 bytes of data give 1200 > 1000 and ask for
        // 48, while 400 bytes give 800 and ask for 256.
        int minSpaceLeft = (data.length << 1) > buffer.length ? 48 : 256;
        prepare(record.getValue(), minSpaceLeft);

        // The record fits when this test write leaves the buffer without overflow.
        write(data);

        return !overflowed();
    }

}
