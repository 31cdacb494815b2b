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
      PageRecord pru = (PageRecord) req;
      int op = pru.getOperation();
      // Under duplicate checking, a non-pending record of operation 2 or 4 with no references
      // never gets written. Version above 1 records a duplicate expecting version 1; otherwise
      // DUPLICATE_KEY is raised. Pending records and operation 4 also stop here.
      if (op == 2 || op == 4) {
         if (checkDuplicates && !pru.isPending() && pru.getRefCount() == 0) {
            long version = pru.getVersion();
            if (version > 1L) {
               store.addDuplicate(pru.getKey(), version, 1L);
               return;
            }
            else throw ErrorMessages.DUPLICATE_KEY.error(describe(), pru.getKey().toString());
         }
         if (pru.isPending() || op == 4) return;
      }
      verifyEntry(pru);
      if (pru.isSecondary()) {
         writeSecondary(-1, pru);
      } else {
         writeValueWithCount(pru.getValue(), pru.getVersion(), pru.getData());
      }
   }

   private void writeValueWithCount(Value key, long version, byte[] data)
   {
      // A version above 1 is logged as a duplicate expecting 1, but the entry is still put and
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
      PageRecord pru = (PageRecord) list.get(index);
      int operation = pru.getOperation();
      // A LongRefValue is flushed and unwrapped before its null check and type tests.
      if (ref instanceof LongRefValue) {
         LongRefValue ptr = (LongRefValue) ref;
         flushRef(ptr);
         ref = ptr.getValue();
      }
      Value k0 = pru.getValue();
      long version = pru.getVersion();
      // Versions must be consecutive with the one stored at refOffset. For example, stored 5 and
      // incoming 7 records a duplicate expecting 6, and the entry is skipped. The list index
      // always advances by one.
      if (checkDuplicates && version > 0L && !k0.isNull() && !ref.isNull()) {
         ByteReader br = reader;
         br.seek(refOffset);
         long prevVersion = br.readLong(br.readLength());
         if (version != prevVersion + 1L) {
            store.addDuplicate(k0, version, prevVersion + 1);
            return index + 1;
         }
      }
      if (operation == 4) {
         if (ref instanceof RangeValue || pru.isSecondary()) {
            writeSecondary(refCount, pru);
         } else {
            writeNewValue(k0, pru.getVersion(), encoder.toBytes(), refOffset);
         }
      } else if (operation == 1) {
         throw ErrorMessages.MISSING_KEY.error(describe(), pru.getValue().toString());
      } else {
         verifyEntry(pru);
         if (ref instanceof RangeValue || pru.isSecondary()) {
            writeSecondary(refCount, pru);
         } else {
            writeUpdatedValue(k0, pru.getVersion(), pru.getData(), encoder.toBytes(), refOffset);
         }
      }
      return index + 1;
   }

   private void writeNewValue(Value k0, long version, byte[] data0, int refOffset)
   {
      if (index != null) {
         index.put(k0, data0, refOffset, 4);
      }
      store.flushValue();
   }

   private void writeUpdatedValue(Value k0, long version, byte[] dataN, byte[] data0, int refOffset)
   {
      if (index != null) {
         index.update(k0, dataN, 0, data0, refOffset);
      }
   }

   private void writeSecondary(int refCount, PageRecord pru)
   {
      Section sectionK = store.secondaryKeys();
      Section sectionV = store.secondaryValues();
      Value key = pru.getKey();
      byte[] dataNew;
      if (pru.getData() != null) {
         dataNew = sectionK.encodeRecord(pru);
      } else {
         dataNew = sectionK.encodeValue(key);
      }
      byte[] data0;
      // With refCount of 0 or more, the old record is read between the offsets of refCount and
      // refCount+1. The limit is then reset to the whole buffer for later reads. A refCount of -1
      // encodes from the key alone.
      if (refCount >= 0) {
         ByteReader br = reader;
         br.seek(encoder.offsetOf(refCount));
         br.limit(encoder.offsetOf(refCount + 1));
         long ptr = readRefValue(br);
         LongRefValue lr = LongRefValue.of(ptr);
         data0 = sectionV.encodeRecord(lr, br);
         br.limit(br.bytes().length);
      } else {
         data0 = sectionV.encodeValue(key);
      }
      // An empty new encoding writes data0 as new. An empty old encoding writes dataNew with a
      // count, and otherwise an update is written. Sections are released only when both encodings
      // exist.
      if (dataNew != null && data0 != null) {
         long version = pru.getVersion();
         if (dataNew.length == 0) {
            writeNewValue(key, version, data0, 0);
         } else if (data0.length == 0) {
            writeValueWithCount(key, version, dataNew);
         } else {
            writeUpdatedValue(key, version, dataNew, data0, 0);
         }
         sectionK.release(key);
         sectionV.release(key);
      }
   }

   private void verifyEntry(PageRecord pru)
   {
      beginWrite();
      // The first check skips recording the key. When secondary records are pending or the entry
      // overflows, the key is recorded, and the entry must then fit or an InternalException is
      // thrown.
      if ((pending <= 0 || !pru.isSecondary()) && checkEntry(pru)) {
         endWrite();
         return;
      }
      recordKey(pru.getValue());
      InternalException.check(checkEntry(pru));
      endWrite();
   }

   private boolean checkEntry(PageRecord pru)
   {
      byte[] data = pru.getData();
      // The limit is 48 when twice the data length exceeds the buffer, else 256. For example, 600
      // bytes against a 1000-byte buffer gives 48.
      int pageLimit = (data.length << 1) > buffer.length ? 48 : 256;
      prepare(pru.getValue(), pageLimit);
      fill(data);
      return !overflowed();
   }
}
