/*
 * Writes page records into the store, singly through writeEntry or from a batch list through
 * writeBatchEntry, and mirrors each value into the tree's index when there is one. When the store
 * checks duplicates, versions that do not follow on are logged with store.addDuplicate instead of
 * being written. Secondary records and range references go through writeSecondary, which builds
 * old and new encodings from the store's secondary sections.
 */
package com.fenvedex.engine;

public final class PagedWriter extends PageWriter
{
   private final IndexReader index;
   private final boolean checkDuplicates;

   public PagedWriter(PageSource store, Tree tree, Pointer ptr, Page page)
   {
      super(store, tree, ptr, page);
      index = tree.getIndex();
      checkDuplicates = store.isCheckingDuplicates();
   }

   @Override
   void writeEntry(Request req, boolean commit)
   {
      PageRecord record = (PageRecord) req;
      int op = record.getOperation();
      // Operations 2 and 4 on a non-pending record with no references count as duplicates: a
      // version above 1 is logged from version 1 and the entry skipped, otherwise DUPLICATE_KEY is
      // thrown.
      if (op == 2 || op == 4) {
         if (checkDuplicates && !record.isPending() && record.getRefCount() == 0) {
            long version = record.getVersion();
            if (version > 1L) {
               store.addDuplicate(record.getKey(), version, 1L);
               return;
            }
            else throw ErrorMessages.DUPLICATE_KEY.error(describe(), record.getKey().toString());
         }
         if (record.isPending() || op == 4) return;
      }
      verifyEntry(record);
      if (record.isSecondary()) {
         writeSecondary(-1, record);
      } else {
         writeValueWithCount(record.getValue(), record.getVersion(), record.getData());
      }
   }

   private void writeValueWithCount(Value key, long version, byte[] data)
   {
      // The duplicate is logged, but unlike the check in writeEntry the value is still indexed and
      // flushed.
      if (checkDuplicates && version > 1L) {
         store.addDuplicate(key, version, 1L);
      }
      if (index != null) {
         index.put(key, data, 0, 1);
      }
      store.flushEntry();
   }

   @Override
   int writeBatchEntry(int refCount, Value ref, int refOffset, ValueList list, int index, int prevRefCount)
   {
      PageRecord record = (PageRecord) list.get(index);
      int operation = record.getOperation();
      if (ref instanceof LongRefValue) {
         LongRefValue ptr = (LongRefValue) ref;
         // A long reference is flushed and unwrapped first, so the null and RangeValue tests below
         // see the wrapped value.
         flushRef(ptr);
         ref = ptr.getValue();
      }
      Value value = record.getValue();
      long version = record.getVersion();
      // The previous version is read from the stored reference at refOffset. For example, a
      // previous version of 5 expects version 6; version 8 logs a duplicate from 6 and moves on to
      // the next index.
      if (checkDuplicates && version > 0L && !value.isNull() && !ref.isNull()) {
         ByteReader br = reader;
         br.seek(refOffset);
         long prevVersion = br.readLong(br.readLength());
         if (version != prevVersion + 1L) {
            store.addDuplicate(value, version, prevVersion + 1);
            return index + 1;
         }
      }
      // Operation 4 writes a new value, operation 1 throws MISSING_KEY, and every other operation
      // is verified and written as an update.
      if (operation == 4) {
         if (ref instanceof RangeValue || record.isSecondary()) {
            writeSecondary(refCount, record);
         } else {
            writeNewValue(value, record.getVersion(), encoder.toBytes(), refOffset);
         }
      } else if (operation == 1) {
         throw ErrorMessages.MISSING_KEY.error(describe(), record.getValue().toString());
      } else {
         verifyEntry(record);
         if (ref instanceof RangeValue || record.isSecondary()) {
            writeSecondary(refCount, record);
         } else {
            writeUpdatedValue(value, record.getVersion(), record.getData(), encoder.toBytes(), refOffset);
         }
      }
      return index + 1;
   }

   private void writeNewValue(Value key, long version, byte[] data, int refOffset)
   {
      if (index != null) {
         index.put(key, data, refOffset, 4);
      }
      store.flushValue();
   }

   private void writeUpdatedValue(Value key, long version, byte[] newData, byte[] oldData, int refOffset)
   {
      if (index != null) {
         index.update(key, newData, 0, oldData, refOffset);
      }
   }

   private void writeSecondary(int refCount, PageRecord record)
   {
      Section keySection = store.secondaryKeys();
      Section valueSection = store.secondaryValues();
      Value key = record.getKey();
      byte[] newData;
      if (record.getData() != null) {
         newData = keySection.encodeRecord(record);
      } else {
         newData = keySection.encodeValue(key);
      }
      byte[] oldData;
      // With a slot given, the old encoding is read between that slot's offset and the next one's,
      // then the limit is reset to the whole buffer; writeEntry passes -1, so the old form comes
      // from the key.
      if (refCount >= 0) {
         ByteReader br = reader;
         br.seek(encoder.offsetOf(refCount));
         br.limit(encoder.offsetOf(refCount + 1));
         long ptr = readRefValue(br);
         oldData = valueSection.encodeRecord(LongRefValue.of(ptr), br);
         br.limit(br.bytes().length);
      } else {
         oldData = valueSection.encodeValue(key);
      }
      // An empty new encoding writes oldData as new. An empty old encoding writes newData with a
      // count, and otherwise an update is written. Sections are released only when both encodings
      // exist.
      if (newData != null && oldData != null) {
         long version = record.getVersion();
         if (newData.length == 0) {
            writeNewValue(key, version, oldData, 0);
         } else if (oldData.length == 0) {
            writeValueWithCount(key, version, newData);
         } else {
            writeUpdatedValue(key, version, newData, oldData, 0);
         }
         keySection.release(key);
         valueSection.release(key);
      }
   }

   private void verifyEntry(PageRecord record)
   {
      beginWrite();
      // The key is recorded only when the first check overflows, or at once for secondary records
      // while pending is positive; the second check's result goes to InternalException.check.
      if ((pending <= 0 || !record.isSecondary()) && checkEntry(record)) {
         endWrite();
         return;
      }
      recordKey(record.getValue());
      InternalException.check(checkEntry(record));
      endWrite();
   }

   private boolean checkEntry(PageRecord record)
   {
      byte[] data = record.getData();
      // For example, with a 100-byte buffer, 60 bytes of data doubles to 120 and gets a limit of
      // 48, while 40 bytes gets 256.
      int pageLimit = (data.length << 1) > buffer.length ? 48 : 256;
      prepare(record.getValue(), pageLimit);
      fill(data);
      return !overflowed();
   }
}
