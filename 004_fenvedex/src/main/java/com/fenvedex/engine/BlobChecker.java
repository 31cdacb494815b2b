package com.fenvedex.engine;

/**
 * Records the references between objects in a value store, and
 * reports references to missing objects.
 */
final class BlobChecker {
  private final Doctor doctor;
  private final BTreeStore store;
  private ValueStore refs;
  
  BlobChecker(final Doctor doctor) {
    this.refs = new ValueStore(Doctor.storage, true, "DoctorRefHandler_");
    this.doctor = doctor;
    this.store = doctor.file;
  }

  /**
   * Records the object and all the references in the body entry denoted by the reader.
   * 
   * @param id the object id.
   * @param key the object key.
   * @param in a reader of the body field values.
   */
  public void record(final int id, final Value key, final ByteReader in) {
    // Record the object itself:
    final ReferenceValue objectRef = new ReferenceValue(id, key);
    final ComparableValue marker = new ComparableValue(new Value[] { objectRef, NullValue.INSTANCE });
    refs.add(marker);
    
    // Check fields for references:
    for(long remaining=in.remaining(); remaining > 0; remaining=in.remaining()) {
      final int tag = in.readByte();
      if(ReferenceValue.isReferenceTag(tag)) {
        // Found a reference:
        final ReferenceValue targetRef = (ReferenceValue)ValueTypes.read(tag, in);
        final ComparableValue pair = new ComparableValue(new Value[] { targetRef, objectRef });
        refs.add(pair);
      } else if(tag < 128) {
        // Skip inline values:
        ValueTypes.skipTagged(tag, in);
      } else {
        final int len = in.readSize(tag);
        // Sized values up to tag 192 are skipped by length. Above that, a zero count byte was
        // already read, hence len - 1.
        if(tag <= 192)
          in.seek(in.getPosition() + len);
        else if(in.readVarInt() == 0)
          in.seek(in.getPosition() + len - 1);
        else
          in.skip();
      }
    }
  }
  
  /**
   * @return <code>true</code> if the reference list has any missing element.
   */
  boolean reportMissing() {
    // Scan the reference list for missing objects:
    final ValueList missing = refs.openList();
    try {
      return scanList(missing);
    } finally {
      missing.close();
    }
  }

  private boolean scanList(final ValueList list) {
    final long sz = list.size();
    // Find missing references and write log:
    Value previous = NullValue.INSTANCE; // the last existing record
    Value lastMissing = NullValue.INSTANCE;  // the last reported missing record
    long errs = 0;
    for(long i = 0; i < sz; i++) {
      final Value pair[] = list.getValues(i);
      if(pair[1].isNull()) {
        // Existing object marker:
        previous = pair[0];
        continue;
      }
      if(pair[0].equals(previous)) {
        // Referenced object exists
        continue;
      }
      if(errs == 0) {
        // First error
        StringHelper.println();
        StringHelper.println("Missing Objects (Broken References)");
        StringHelper.println("-----------------------------------");
      }
      if(!pair[0].equals(lastMissing)) {
        // Report new missing reference:
        StringHelper.println("[" + (++errs) + "] " + store.describeRecord((ReferenceValue) pair[0]));
        StringHelper.println("Referenced by:");
        lastMissing = pair[0];
      }
      
      StringHelper.println("  - " + store.describeRecord((ReferenceValue) pair[1]));
      final ValueStore resolved = doctor.resultObjects;
      if(resolved != null) {
        // The pair is stored reversed, as (holder, missing object).
        final ComparableValue reversed = new ComparableValue(new Value[] { pair[1], pair[0] });
        resolved.add(reversed);
      }
    }
    return (errs != 0);
  }
  
  /**
   * Replaces in a body all reference values that are contained in the specified HashTable.
   * @return the processed body.
   */
  public byte[] filter(final byte[] body, final HashTable missingRefs) {
    final ByteReader in = new ByteReader(body);
    in.setLimit(body.length);
    final ByteBuilder out = new ByteBuilder(body.length);
    
    // Reading the id and type code only moves past the header, which is then copied verbatim.
    in.readId(0);
    in.readTypeCode();
    
    // copy the header
    copyRange(in, 0, out);
    
    while(in.remaining() > 0) {
      filterValue(in, out, missingRefs);
    }
    
    return out.toByteArray();
  }
  
  private void filterValue(final ByteReader in, final ByteBuilder out, final HashTable missingRefs) {
    final int start = in.getPosition();
    final int tag = in.readByte();
    if(ReferenceValue.isReferenceTag(tag)) {
      // compare with the table and copy if not found
      final ReferenceValue ref = (ReferenceValue)ValueTypes.read(tag, in);
      if(missingRefs.contains(ref)) {
        // found missing reference - write a zero tag
        out.writeByte(0);
      } else {
        copyRange(in, start, out);
      }
    } else if(tag < 128) {
      // skip inline values:
      ValueTypes.skipTagged(tag, in);
      copyRange(in, start, out);
    } else {
      final int len = in.readSize(tag);
      final int end = in.getPosition() + len;
      if(tag <= 192) {
        in.seek(end);
        copyRange(in, start, out);
      } else {
        final int count = in.readVarInt();
        if(count == 0) {
          in.seek(end);
          copyRange(in, start, out);
        } else {
          // non empty array: decode each item and compare with the table
          final int code = in.readTypeCode(); // array entry type code
          
          // write the array header; the length is patched at the end
          final int lenPos = out.getPosition();
          out.writeByte(0);
          out.writeVarInt(count);
          out.writeInt(code);
          
          while(in.getPosition() < end) {
            filterValue(in, out, missingRefs);
          }
          
          out.patchLength(lenPos);
        }
      }
    }
  }

  /**
   * Copies the bytes from start up to the reader's current position.
   */
  private void copyRange(final ByteReader in, final int start, final ByteBuilder out) {
    final int pos = in.getPosition();
    out.writeBytes(in.getBytes(), start, pos - start);
  }

}
