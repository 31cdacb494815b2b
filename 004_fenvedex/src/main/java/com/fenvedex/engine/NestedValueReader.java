package com.fenvedex.engine;

import com.fenvedex.spi.OType;

/**
 * A handler for reading nested key values for an index based on a given path.
 *
 */
public class NestedValueReader extends IndexFieldReader {

    private final Index descriptor;
    private final LongObjectMap cache;
    private final IndexFieldReader delegate;

    NestedValueReader(IndexManager indexManager, TypeManager typeManager, Index index) {
        super(indexManager, typeManager);
        cache = new LongObjectMap(11, .5f);
        this.descriptor = index;
        delegate = (IndexFieldReader) helper.createReader(TypeHelper.ANY, this.descriptor.getKeySpec());
    }

    @Override
    public void read(IndexReadContext context) {
        ByteReader byteReader = context.getReader();
        int tag = byteReader.readByte();

        // Single scalar node:
        if (tag < 192) {
            // The tag byte was already consumed, so the position moves back one byte so that the
            // whole value, including its tag, is read.
            byteReader.setPosition(byteReader.getPosition() - 1); // step back to the tag
            readValue(context);

        // Composite value:
        } else {
            int length = byteReader.readLength(tag);
            // This is the position just past the composite value. It lets the member and value
            // branches resume there however much their reader consumed.
            int end = byteReader.getPosition() + length;

            int typeId = byteReader.readTypeId();
            OType type = typeManager.getType(typeId);

            // Collection/array:
            if (type.isCollection() || type.isArray()) {
                int count = byteReader.readVarInt();
                // q() is called only for two or more elements. With zero or one element it is not
                // called.
                if (count > 1) {
                    context.q();
                }
                // Elements are read recursively without seeking to end, so each element read must
                // consume exactly that element.
                while (count-- > 0) {
                    read(context);
                }

            // Member of a user type:
            } else if (type.getCategory() == 5) {
                // The var int after the type id is the member index within the user type.
                IndexReader reader = getTypeReader(typeId, byteReader.readVarInt());
                reader.read(context);
                byteReader.setPosition(end);

            // Value:
            } else {
                readValue(context);
                byteReader.setPosition(end);
            }
        }
    }

    private IndexReader getTypeReader(int typeId, int index) {
        // Packs the type id into the high 32 bits and the member index into the low 32. Example:
        // type 3 with member 2 gives 0x0000000300000002.
        long key = ((long) typeId << 32) + index;
        IndexReader reader = (IndexReader) cache.get(key);
        if (reader == null) {
            UserType userType = (UserType) typeManager.getType(typeId);
            // A reader is created only on the first request for a given type and member pair.
            // Later calls reuse it from the cache.
            reader = helper.createReader(userType.getMemberType(index), descriptor.getKeySpec());
            cache.put(key, reader);
        }
        return reader;
    }

    @Override
    void readValue(IndexReadContext context) {
        delegate.readValue(context);
    }
}
