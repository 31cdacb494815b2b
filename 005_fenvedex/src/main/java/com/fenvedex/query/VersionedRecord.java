/*
 * Holds a key value, a version and an optional byte payload, tagged with a record type. split cuts
 * a large payload into parts keyed by SplitRecord, and a SplitRecord with zero parts marks a
 * delete. The class writes itself to a ByteWriter, reads back from a ByteReader, and orders itself
 * against other values by key.
 */
package com.fenvedex.query;

public final class VersionedRecord extends ValueBase
{

    private final long version;
    private final byte[] data;

    public VersionedRecord(int type, Value value, long version, byte[] data)
    {
        super(type, value);
        this.version = version;
        this.data = data;
    }

    /**
     * Copies only the first length bytes, so the caller's array is not kept.
     */
    public VersionedRecord(int type, Value value, long version, byte[] data, int length)
    {
        super(type, value);
        this.version = version;
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
    }

    /**
     * Builds a type 4 record without data whose SplitRecord has zero parts; isDeleteMarker reports
     * it as a delete marker, and its sub-version is position.
     */
    public VersionedRecord(VersionedRecord record, int position)
    {
        this(4, new SplitRecord(record.getValue(), position, 0, 0L, 0L), record.getVersion(), null);
    }

    public VersionedRecord[] split(int bytesPerPart)
    {
        int type = getType();
        Value value = this.value;
        long version = this.version;

        byte[] src = this.data;
        int srcSize = src.length;

        // Integer division gives the part count. Example: 10 bytes at 4 per part give maxPartIndex
        // 2 and three parts of 4, 4 and 2 bytes at offsets 0, 4 and 8. An empty payload still
        // yields one empty part.
        int maxPartIndex = (srcSize - 1) / bytesPerPart;
        int partCount = maxPartIndex + 1;

        VersionedRecord[] result = new VersionedRecord[partCount];

        int sliceLen = bytesPerPart;
        int off = 0;

        for (int partIndex = 0; partIndex < partCount; ++partIndex) {
            // The last part takes the remaining bytes
            if (partIndex == maxPartIndex) {
                sliceLen = srcSize - (partCount - 1) * bytesPerPart;
            }

            SplitRecord splitRecord = new SplitRecord(value, partIndex, partCount, off, srcSize);

            byte[] dest = new byte[sliceLen];

            System.arraycopy(src, off, dest, 0, sliceLen);

            result[partIndex] = new VersionedRecord(type, splitRecord, version, dest);

            off += sliceLen;
        }

        return result;
    }

    @Override
    public int getTypeId()
    {
        return -57;
    }

    public long getVersion()
    {
        return version;
    }

    public byte[] getData()
    {
        return data;
    }

    @Override
    public int getSize()
    {
        // Example: a value of size 12 with 100 data bytes gives 20 + 12 + 8 + 8 + 100 = 148.
        int size = 20 + value.getSize() + 8;
        if (data != null) {
            size += 8 + data.length;
        }
        return size;
    }

    @Override
    public void writeTo(ByteWriter writer)
    {
        writer.writeByte(125);
        writer.writeByte(type);
        value.writeTo(writer);
        writer.writeLong(version);
        writer.writeBytes(data);
    }

    public static Value readFrom(ByteReader reader)
    {
        // Java evaluates arguments left to right, so the fields are read in the order writeTo
        // writes them after its leading tag byte.
        return new VersionedRecord(reader.readByte(), ValueUtils.read(reader), reader.readLong(), reader.readBytes());
    }

    @Override
    public int compareTo(Object o)
    {
        if (o instanceof VersionedRecord) {
            return this.value.compareTo(((VersionedRecord) o).value);
        } else {
            // Values of other types are ordered by their type id relative to this class's id.
            return ((Value) o).getTypeId() - -57;
        }
    }

    @Override
    public int compareWith(Value pair)
    {
        if (pair instanceof SpanValue) {
            SpanValue span = (SpanValue) pair;
            int comp = getKey().compareTo(span.getKey());
            if (comp != 0) return comp;
            // With equal keys, a record at or past the span's bound sorts after it; below the
            // bound, a delete marker compares equal and any other record sorts before. Against a
            // value that is not a span, the result is never 0.
            return (getSubVersion() - span.getBound().intValue()) >= 0 ? 1 : isDeleteMarker() ? 0 : -1;
        } else {
            return getKey().compareTo(pair) >= 0 ? 1 : -1;
        }
    }

    public boolean isDeleteMarker()
    {
        return (value instanceof SplitRecord) && ((SplitRecord)value).getPartCount() == 0;
    }

    public int getSubVersion()
    {
        // A record that is not split reports sub-version 0, the same as a first part.
        return (value instanceof SplitRecord) ? ((SplitRecord)value).getPartIndex() : 0;
    }

    @Override
    public PropertyMap describe()
    {
        PropertyMap pm = super.describe();
        pm.add(new PropertyMap("Version", version));
        pm.add(DataElement.of("Data", null, data));
        return pm;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(32);
        sb.append(getLabel()).append('>').append(getValue());
        if (data != null) {
            sb.append(":byte[").append(data.length).append(']');
        } else {
            sb.append(":null");
        }
        return sb.toString();
    }


}
