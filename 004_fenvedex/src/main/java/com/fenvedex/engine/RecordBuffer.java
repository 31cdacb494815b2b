/*
 * Accumulates field values, one per writeValue call, in a growing byte buffer and counts them.
 * writeTo then emits the count followed by the raw bytes. The metadata getters return constructor
 * values, and isComplete returns true.
 */
package com.fenvedex.engine;

/**
 *
 * RecordBuffer collects written field values in a byte buffer.
 */
public final class RecordBuffer extends Constraints {

    private final SchemaId schemaId;
    private final long version;
    private final int slot;
    private final int kind;
    
    private int count;
    private ByteBuilder buffer;

    public RecordBuffer(SchemaId schemaId, long version, int slot, int kind) {
        this.buffer = new ByteBuilder(128);
        this.schemaId = schemaId;
        this.version = version;
        this.slot = slot;
        this.kind = kind;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getSlot() {
        return slot;
    }

    @Override
    public SchemaId getSchemaId() {
        return schemaId;
    }

    @Override
    public int getTypeCode() {
        return kind;
    }

    @Override
    public synchronized void writeValue(int fsnt, Value valueToEncode, ByteReader bytes) {
        count++;
        // Every call adds to count. A negative field number writes only -1, with no value or
        // payload. Otherwise the number is followed by the encoded value, the count of bytes left
        // in the reader, and those bytes.
        if (fsnt < 0) {
            buffer.writePackedInt(-1);
        }
        else {
            buffer.writePackedInt(fsnt);
            valueToEncode.write(buffer);
            final int sz = (int)bytes.getRemaining();
            buffer.writePackedInt(sz);
            bytes.copyTo(sz, buffer);
        }
    }

    public void writeTo(ByteWriter output) {
        output.writeCount(count);
        output.write(buffer.getBuffer(), 0, buffer.getLength());
    }

}
