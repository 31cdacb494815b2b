package com.fenvedex.engine;

/**
 * Content checker for a single page.
 * <p>
 * Section entries are checked by the doctor's value checker and
 * object references are recorded by the {@link BlobChecker}.
 */
final class PageChecker {
  
  private final Doctor doctor;
  private final BTreeStore store;
  private final Snapshot snapshot;
  private ActiveList pageErrors = new ActiveList(4);
  private ActiveList indexErrors = new ActiveList(4);
  
  PageChecker(final Doctor doctor) {
    this.doctor = doctor;
    this.store = doctor.file;
    this.snapshot = store.getSnapshot();
  }
  
  /**
   * Any runtime failure while checking this page becomes one page error instead of aborting the
   * whole scan. Per-entry failures are already caught inside checkEntries, so one bad entry does
   * not hide the rest.
   */
  void check(final Page page) {
    try {
      checkHeader(page);
      checkEntries(page);
    } catch(final RuntimeException e) {
      final int pno = page.getNumber();
      pageErrors.add(new DoctorException(pno, "Page #" + pno + " unexpected exception: " + e.getMessage(), e));
    }
  }
  
  private void checkHeader(final Page page) {
    final int pno = page.getNumber();
    final byte status = page.getBytes()[0];
    // Only the two low status bits may be set. For example, 5 (bits 0 and 2) is reported.
    if((status & ~3) != 0) {
      pageErrors.add(new DoctorException(pno, "Page #" + pno + " has unexpected flags: " + status));
    }
    
    final int level = page.getLevel();
    if(level < 0 || level > 16) {
      pageErrors.add(new DoctorException(pno, "Page #" + pno + " has unexpected level: " + level));
    }
    
    final int count = page.getCount();
    // A sanity bound only: the entry count can never exceed the page's byte length.
    if(count > page.getBytes().length) {
      pageErrors.add(new DoctorException(pno, "Page #" + pno + " has too many entries: " + count));
    }
    
    final int treeId = page.getTreeId();
    // The page's tree id must resolve to a block in the current snapshot.
    if(snapshot.getBlock(treeId) == null) {
      pageErrors.add(new DoctorException(pno, "Page #" + pno + " has invalid BTree reference: " + treeId));
    }
    
    // Update last transaction and page#:
    doctor.lastTransactionId = Math.max(doctor.lastTransactionId, page.getTransactionId());
    // Update max initialized page#:
    doctor.initializedPages = Math.max(doctor.initializedPages, page.getNumber());
    
    // Update BTree statistics:
    final long[] stats = doctor.expectedBTreeCounts(treeId);
    if(page.isTreeRoot())
      stats[0] = pno;
    stats[1]++;
  }
  
  private void checkEntries(final Page page) {
    // Verify that TOC is sorted
    int pno = page.getNumber();
    final int count = page.getCount();
    // TOC offsets must strictly increase. Starting at -1 accepts offset 0 for the first entry,
    // while equal offsets are reported. Reporting does not stop the loop.
    int previousOffset = -1;
    for(int i=0; i < count; i++) {
      final int offset = page.getEntryOffset(i);
      if(offset <= previousOffset)
        pageErrors.add(new DoctorException(pno, "Page #" + pno + " has unsorted entry TOC (entry " + i + ")"));
      previousOffset = offset;
    }
    final ByteReader in;
    Value key;
    Value previousKey = null;
    // Verify entry keys:
    in = new ByteReader(page.getBytes());
    in.setContext(snapshot);
    // Keys must strictly increase, so a duplicate key is reported as unsorted.
    for(int i=0; i < count; i++) {
      try {
        page.readEntry(in, i);
        key = ValueTypes.read(in);
        // Verify key sort order
        if(previousKey != null && previousKey.compareTo(key) >= 0)
          pageErrors.add(new DoctorException(pno, "Page #" + pno + " has unsorted entries"));
        previousKey = key;
        
        // A section (range) entry is legal only as entry 0. Elsewhere it is thrown and reported
        // with the entry number by the catch below.
        if(key instanceof RangeValue) {
          if(i != 0)
            throw new DoctorException(pno, "Page #" + pno + " has a non first section entry");
          doctor.valueChecker.check(page, (RangeValue)key, in.getSlice());
          // Skips the rest of the section entry so the extra-bytes check below does not fire.
          in.skipEntry();
        } else if(page.getLevel() > 0)
          checkReference(page, key, in);
        else
          checkEntry(page.getTreeId(), page.getNumber(), i, key, in);
        
        // Verify that the entry has no extra bytes
        final long rem = in.remaining();
        // Every entry checker must consume its entry exactly. Leftover bytes mean the entry was
        // not fully understood.
        if(rem > 0)
          pageErrors.add(new DoctorException(pno, "Page #" + pno + " entry " + i + " (key " + key + ") has " + rem + " extra byte" + (rem == 1 ? "" : "s")));
      } catch(final DoctorException dpe) {
        pageErrors.add(new DoctorException(pno, dpe.getMessage() + " (at entry " + i + ").", dpe));
      } catch(final RuntimeException re) {
        // Only unexpected exceptions are also logged with their stack trace. DoctorExceptions are
        // just collected.
        Doctor.storage.getLog("doctor").logError(re);
        pageErrors.add(new DoctorException(pno, "Unexpected exception in page #" + pno + " entry #" + i + ": " + re.getMessage(), re));
      }
    }
  }
  
  private void checkReference(final Page page, final Value key, final ByteReader in) {
    final int ref = in.readInt();
    // The child reference must fall within [0, page count). Recursion happens only for skipped
    // pages.
    if(ref < 0 || ref >= store.getPageCount()) {
      final int pno = page.getNumber();
      pageErrors.add(new DoctorException(pno, "Page #" + pno + " has invalid reference from key " + key + " to child page #" + ref + '.'));
    } else if(Doctor.isSkippedPage(page)) {
      // Recursive check of skipped, unused section:
      doctor.checkPage(ref, true);
    }
  }
  
  /**
   * Checks the current entry.
   * @param treeId the BTree number of the specified page, i.e. the collection/index of the current entry.
   * @param pno the page number, used for error reporting.
   * @param eno the entry number in the current page, used for error reporting.
   * @param in a reader of the entry values. (section entries and child page references are excluded)
   */
  void checkEntry(final int treeId, final int pno, final int eno, final Value key, final ByteReader in) {
    // Negative tree ids select the fixed system trees. Any other id is either a composite BTree or
    // a collection of objects.
    switch(treeId) {
      case -51: checkDateKey(pno, key, in); break;
      case -5: checkLargeKey(pno, key, in); break;
      case -2: checkRootKey(pno, key, in); break;
      case -1: checkTypeKey(pno, key, in); break;
      case 0: checkNumberKey(pno, key, in); break;
      default:
        if(BTree.isBTreeCode(treeId))
          checkCompositeKey(treeId, pno, key, in);
        else
          // Object entries of a type
          checkTreeEntry(treeId, pno, eno, key, in);
        break;
    }
    
    // Update counters:
    if(treeId > -100)
      doctor.expectedBTreeCounts(treeId)[2]++;
  }
  
  /** Verification of BTree #0 entries, which have number keys. */
  private void checkNumberKey(final int pno, final Value key, final ByteReader in) {
    if(!(key instanceof NumberValue)) {
      throw new DoctorException(pno, "Page #" + pno + " has a non number BTree key " + key + " (" + ValueTypes.classForCode(key.typeCode()).getName() + ')');
    }
    BTree.skipKey(in);
    // Tracks the smallest number key seen so far.
    doctor.minKey = Math.min(doctor.minKey, key.asLong());
  }
  
  /** Verification of large values BTree. */
  private void checkLargeKey(final int pno, final Value key, final ByteReader in) {
    if(!(key instanceof NumberValue)) {
      throw new DoctorException(pno, "Page #" + pno + " has a non number large key " + key + " (" + ValueTypes.classForCode(key.typeCode()).getName() + ')');
    }
    
    ValueTypes.read(in);
    doctor.lastLargeValueId = Math.max(doctor.lastLargeValueId, key.asLong());
  }
  
  /** Verification of Roots BTree pages and entries. */
  private void checkRootKey(final int pno, final Value key, final ByteReader in) {
    if(!(key instanceof StringValue)) {
      throw new DoctorException(pno, "Page #" + pno + " has a non String root key " + key + " (" + ValueTypes.classForCode(key.typeCode()).getName() + ')');
    }
    
    final Value value = ValueTypes.read(in);
    if(!(value instanceof ReferenceValue))
      throw new DoctorException(pno, "Page #" + pno + " has a non reference root value " + value + " (" + ValueTypes.classForCode(value.typeCode()).getName() + ')');
  }
  
  /** Verification of Date key BTree pages and entries. */
  private void checkDateKey(final int pno, final Value key, final ByteReader in) {
    if(!(key instanceof DateValue)) {
      throw new DoctorException(pno, "Page #" + pno + " has a non Date key " + key + " (" + ValueTypes.classForCode(key.typeCode()).getName() + ')');
    }
    
    // read the entry values
    while(in.remaining() > 0) {
      final Value value = ValueTypes.read(in);
      if(!(value instanceof ComparableValue))
        throw new DoctorException(pno, "Page #" + pno + " has a non composite value " + value + " (" + ValueTypes.classForCode(value.typeCode()).getName() + ')');
    }
  }
  
  /** Verification of type entries and pages. */
  private void checkTypeKey(final int pno, final Value key, final ByteReader in) {
    if(!(key instanceof NumberValue)) {
      throw new DoctorException(pno, "Page #" + pno + " has a non number type key " + key + " (" + ValueTypes.classForCode(key.typeCode()).getName() + ')');
    }
    
    // Type Entries Page
    final BaseDbType type = Session.readType(in, null);
    // Key 0 must be exactly the entry whose type reads as null. In every other case a type must be
    // present.
    if((key.asLong() == 0) != (type == null))
      throw new DoctorException(pno, "Page #" + pno + " has an invalid type #" + key);
    
    if(type == null) {
      // With no type, the object meta that follows is skipped so the extra-bytes check still
      // holds.
      ObjectMeta.skip(in);
    }
    // Update last type ID:
    doctor.lastTypeId = Math.max(doctor.lastTypeId, key.asLong());
  }
  
  /** Verification of instance pages and entries of a collection. */
  private void checkTreeEntry(final int treeId, final int pno, final int eno, final Value key, final ByteReader in) {
    // check object data
    // Update object count:
    doctor.totalObjectCount++;
    
    // Read the fields, so that we set:
    // 1. fieldCount to the actual number of fields
    // 2. first (invalid) field
    final int start = in.getPosition();
    final int id = in.readId(treeId);
    final int code = in.readTypeCode();
    
    // Update index:
    final IndexReader index = store.getIndexManager().getIndex(treeId);
    if(index != null) {
      index.update(key, in.getBytes(), start, 1);
    }
    
    final UserType type = (UserType)store.getSchema().getType(treeId);
    MemberMeta first = null;
    MemberMeta[] expected = null;
    // Per-field first-byte checks apply only to objects of the type's default code. Other codes
    // get only the field count check.
    if(code == type.defaultType())
      expected = type.getMeta().getFields().toArray();
    final int expectedCount = type.getFieldsFor(code).length;
    int fieldCount = 0;
    if(type.getMeta().usesSpecialKey()) {
      doctor.maxKey = Math.max(doctor.maxKey, key.getSize());
    }
    final int bodyStart = in.getPosition(); // body start position
    for(long rem=in.remaining(); rem > 0; rem=in.remaining()) {
      final int tag = in.readByte();
      
      // Only the first mismatching field is kept. Checking stops once one is found, though fields
      // are still counted.
      if(expected != null && fieldCount < expected.length && first == null) {
        // Verify field X value if this is expected type:
        final MemberMeta field = expected[fieldCount];
        if(!field.getType().checkFirstByte(tag))
          first = field;
      }
      fieldCount++; // NOTE incremental
        
      // skip field value
      ValueTypes.skipTagged(tag, in);
    }
    if(fieldCount != expectedCount || first != null) {
      // Invalid number of fields:
      final StringBuilder bldr = new StringBuilder(256);
      bldr.append("Page #").append(pno);
      bldr.append(" entry ").append(eno);
      bldr.append(" has unexpected ");
      // When both are wrong, only the field count is reported.
      if(fieldCount != expectedCount) {
        bldr.append("field count (").append(fieldCount);
        bldr.append(" instead of ").append(expectedCount);
        bldr.append(")");
      } else if(first != null) {
        bldr.append("value for field ").append(first.getName());
      }
      bldr.append("\n  ");
      bldr.append(store.describeRecord(new ReferenceValue(id, key)));
      pageErrors.add(new DoctorException(pno, bldr.toString()));
    } else {
      final ValueStore list = doctor.resultObjects;
      if(list != null) {
        final ReferenceValue ref = new ReferenceValue(id, key);
        // Rewinds so the stored slice covers the whole record, including the id and type code.
        in.seek(start);
        final ComparableValue record = new ComparableValue(new Value[] {
          ref, new RawBytesValue(Constants.DEFAULT_VALUE, in.getSlice())
        });
        list.add(record);
      }
      
      // Back to the body start, so record() sees only field values.
      in.seek(bodyStart);
      // Record all references of the object
      doctor.blobChecker.record(id, key, in);
    }
  }
  
  /** Verification of collection-BTree pages. */
  private void checkCompositeKey(final int treeId, final int pno, final Value key, final ByteReader in) {
    final UpdateStore indexes = store.getIndexManager().getUpdates();
    // Collect sorted list of composite BTree members:
    Value previous; Value current; previous = null;
    // Values under one composite key must strictly ascend, and each is queued as a kind-4
    // LeafEntry.
    for(long rem=in.remaining(); rem > 0; rem=in.remaining()) {
      current = ValueTypes.read(in);
      // verify sort order
      if(previous != null && previous.compareTo(current) >= 0)
        throw new DoctorException(pno, "Page #" + pno + " has unsorted values for key " + key + ": " + previous + " >> " + current + '.');
      previous = current;
      
      // Collect the index entry for the later index check
      indexes.add(treeId, new LeafEntry(4, key, previous));
    }
  }
  
  void checkIndexes() {
    final ValueSet indexes = store.getIndexManager().getValueSet();
    try {
      final ValueList[] lists = indexes.takeLists();
      for(final ValueList list : lists)
        checkIndex(list);
    } finally {
      // Lists are released even if checking one of them throws.
      indexes.release();
    }
    
  }
  
  private void checkIndex(final ValueList list) {
    final int treeId = list.getTreeId();
    int actualCount = 0;
    int expectedCount = 0;
    final long size = list.size();
    LeafEntry last = null;
    for(long i=0; i < size; i++) {
      final LeafEntry entry = (LeafEntry) list.get(i);
      // Kind 1 entries are counted against all other kinds. For example, 3 kind-1 and 2 others
      // gives "has 2 entries instead of 3".
      if(entry.getKind() == 1) {
        expectedCount++;
      } else {
        actualCount++;
      }
      
      if(last != null) {
        last = null;
      } else {
        last = entry;
      }
    }
    
    if(expectedCount != actualCount) {
      final StringBuilder bldr = new StringBuilder(256);
      bldr.append("Index ").append(store.getTreeName(treeId));
      bldr.append(" requires rebuild.");
      if(expectedCount != actualCount) {
        bldr.append("\n  - has " + actualCount + " entries instead of " + expectedCount);
      }
      this.indexErrors.add(bldr.toString());
    }
  }
  
  /**
   * Reports accumulated page and index verification errors, if any.
   * @return <code>true</code> if errors were reported or <code>false</code> if none was found.
   */
  boolean hasErrors() {
    // Errors are sorted, then printed numbered from 1. Page errors hold DoctorExceptions, while
    // index errors hold plain strings.
    if(!pageErrors.isEmpty()) {
      pageErrors.sort();
      StringHelper.println();
      StringHelper.println("Page Content Errors");
      StringHelper.println("-------------------");
      final int sz = pageErrors.size();
      for(int i=0; i < sz; i++)
        StringHelper.println("[" + (i + 1) + "] " + ((DoctorException) pageErrors.get(i)).getMessage());
    }
    // Report index errors
    if(!indexErrors.isEmpty()) {
      indexErrors.sort();
      StringHelper.println();
      StringHelper.println("Index Errors");
      StringHelper.println("------------");
      final int sz = indexErrors.size();
      for(int i=0; i < sz; i++)
        StringHelper.println("[" + (i + 1) + "] " + indexErrors.get(i));
    }
    return !pageErrors.isEmpty() || !indexErrors.isEmpty();
  }

}
