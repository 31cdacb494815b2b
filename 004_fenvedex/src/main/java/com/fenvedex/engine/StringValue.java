/*
 * Holds a string as its encoded bytes and supplies ordering, hashing, prefix tests and the written
 * form used by the engine's value types. Ordering between strings is plain unsigned byte order.
 * When the next encoded item is a string, compareEncoded and matchPrefix work directly on the
 * encoded buffer without building a second value; for any other item they decode it and fall back
 * to the general value comparison.
 */
package com.fenvedex.engine;

public class StringValue extends Value {
    public static final StringValue EMPTY = new StringValue("");
    private final byte[] bytes;
    private int hashCache = -1;

    public StringValue(String str) {
        this.bytes = toBytes(str);
    }

    public static StringValue of(String str) {
        // Zero-length input always yields the shared EMPTY instance; a null argument fails with a
        // NullPointerException on length().
        return (str.length() == 0) ? EMPTY : new StringValue(str);
    }

    public static byte[] toBytes(String str) {
        char[] chars = str.toCharArray();
        byte[] bytes = new byte[ByteWriter.byteLength(chars)];
        ByteWriter.encodeChars(bytes, 0, chars);
        return bytes;
    }

    public StringValue(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final int typeCode() {
        return -25;
    }

    @Override
    public Object javaValue() {
        return stringValue();
    }

    @Override
    public final String stringValue() {
        return ByteReader.decodeString(bytes, 0, bytes.length);
    }

    @Override
    public int size() {
        return 28 + bytes.length;
    }

    @Override
    public boolean isString() {
        return true;
    }

    @Override
    public Value commonPrefix(Value value) {
        if (!(value instanceof StringValue)) {
            return this;
        }
        byte[] bytes2 = ((StringValue) value).bytes;
        byte[] bytes = this.bytes;
        int minLength = Math.min(bytes.length, bytes2.length);
        // The scan starts at index 1, and the kept length runs one byte past the first difference.
        // For example, this [a,b,c,d] against [a,b,x,y] stops at i=2, is incremented to 3, and
        // returns the bytes [a,b,c]. If that length reaches this value's own length, this is
        // returned unchanged.
        int i = 1;
        while ((i < minLength) && (bytes[i] == bytes2[i])) {
            i++;
        }
        i++;
        if (i >= bytes.length) {
            return this;
        }
        byte[] result = new byte[i];
        System.arraycopy(bytes, 0, result, 0, i);
        return new StringValue(result);
    }

    @Override
    public void write(ByteWriter writer) {
        writeBytes(bytes, writer);
    }

    public static void writeBytes(byte[] bytes, ByteWriter writer) {
        int length = bytes.length;
        writeLength(length, writer);
        writer.writeBytes(bytes, 0, length);
    }

    public static void writeLength(int length, ByteWriter writer) {
        // Lengths up to 62 fit in one byte as 0x80 plus the length, so 5 is written as 0x85. From
        // 63 up, the marker 0xBF is followed by a full int. Single-byte codes end at 0xBE, so 0xBF
        // is never read as a length.
        if (length < 63) {
            writer.writeByte(0x80 | length);
        } else {
            writer.writeByte(0xBF);
            writer.writeInt(length);
        }
    }

    @Override
    public final int compareTo(Object other) {
        if (other instanceof StringValue) {
            byte[] thisBytes = bytes;
            byte[] otherBytes = ((StringValue)other).bytes;
            int thisLength = thisBytes.length;
            int otherLength = otherBytes.length;
            int minLength = Math.min(thisLength, otherLength);
            for (int i = 0; i < minLength; i++) {
                // Bytes compare as unsigned values, and when one array is a prefix of the other
                // the shorter one sorts first. The raw difference is returned, not just its sign.
                int diff = (thisBytes[i] & 0xFF) - (otherBytes[i] & 0xFF);
                if (diff != 0) {
                    return diff;
                }
            }
            return thisLength - otherLength;
        } else {
            Value value = (Value)other;
            // A non-string with a higher type code than this class's makes this value sort after
            // it. Otherwise the other value's own comparison is used with its sign flipped.
            return (value.typeCode() > -25)
                   ? 1
                   : -value.compareTo(this);
        }
    }
    
    @Override
    public int compareEncoded(ByteReader reader, boolean lower) {
        int code = reader.readCode();
        // Codes 0x80 through 0xBF are exactly the ones writeLength produces, so the bytes are
        // compared in place in the reader's buffer and then skipped. The result is folded to -1, 0
        // or 1.
        if ((code >= 128) && (code < 192)) {
            byte[] thisBytes = bytes;
            int thisLength = thisBytes.length;
            byte[] otherBytes = reader.getBuffer();
            int otherLength = reader.readLength(code);
            int otherIndex = reader.getOffset();
            reader.skip(otherLength);
            int minLength = Math.min(thisLength, otherLength);
            for (int i = 0; i < minLength; i++) {
                int diff = (thisBytes[i] & 0xFF) - (otherBytes[i+otherIndex] & 0xFF);
                if (diff != 0) {
                    return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
                }
            }
            int diff = thisLength - otherLength;
            return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
        } else {
            // Code 0 is a stored null: with lower set the result is Integer.MIN_VALUE, otherwise
            // 1. Any other code is decoded into a value and passed to compareTo.
            return (code == 0)
                    ? (lower ? Integer.MIN_VALUE : 1) //null < this
                    : compareTo(ValueTypes.read(code, reader));
        }
    }
    
    @Override
    public Value matchPrefix(ReadContext context) {
        int code = context.nextCode();
        if ((code >= 128) && (code < 192)) {
            byte[] thisBytes = bytes;
            int thisLength = thisBytes.length;
            int otherLength = context.nextLength(code);
            int otherIndex = context.getPosition();
            context.advance(otherLength);
            // A stored string shorter than this one can't start with it; the context has already
            // been advanced past it before returning.
            if (otherLength < thisLength) {
                return BooleanLiteral.FALSE;
            }
            byte[] otherBytes = context.getBytes();
            for (int i = 0; i < thisLength; i++) {
                if (otherBytes[otherIndex++] != thisBytes[i]) {
                    return BooleanLiteral.FALSE;
                }
            }
            return BooleanLiteral.TRUE;
        } else {
            Value value = ValueTypes.readFrom(code, context);
            return value.startsWith(this);
        }
    }
    
    @Override
    public Value startsWith(Value value) {
        if (value instanceof StringValue) {
            byte[] thisBytes = bytes;
            byte[] otherBytes = ((StringValue)value).bytes;
            int otherLength = otherBytes.length;
            if (thisBytes.length < otherLength) {
                return BooleanLiteral.FALSE;
            }
            for (int i = 0; i < otherLength; i++) {
                if (thisBytes[i] != otherBytes[i]) {
                    return BooleanLiteral.FALSE;
                }
            }
            return BooleanLiteral.TRUE;
        } else {
            return super.startsWith(value);
        }
    }

    @Override
    public final int hashCode() {
        int hashCode = hashCache;
        // The cache holds -1 until first use, and a computed hash is masked to non-negative, so it
        // passes this check on every later call. The loop is seeded with that -1 and adds signed
        // byte values.
        if (hashCode >= 0) {
            return hashCode;
        }
        byte[] thisBytes = bytes;
        int thisLength = thisBytes.length;
        for (int i = 0; i < thisLength; i++) {
            hashCode = 31 * hashCode + thisBytes[i];
        }
        hashCache = hashCode & 0x7FFFFFFF;
        return hashCache;
    }

    @Override
    public final String toString() {
        return '\'' + stringValue() + '\'';
    }
}
