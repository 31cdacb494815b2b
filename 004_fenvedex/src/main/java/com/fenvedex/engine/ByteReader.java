/*
 * Reads back, in write order, the big-endian ints, longs, bytes, length-prefixed byte arrays and
 * UTF-8 strings that ByteWriter produces; reading past the end throws.
 */
package com.fenvedex.engine;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the values that {@link ByteWriter} wrote, in the same order.
 */
public final class ByteReader {

    private final ByteBuffer in;

    public ByteReader(byte[] bytes) {
        in = ByteBuffer.wrap(bytes);
    }

    public int readInt() {
        return in.getInt();
    }

    public int readSignedInt() {
        return in.getInt();
    }

    public long readLong() {
        return in.getLong();
    }

    public int readByte() {
        // Sign-extends, so a stored 0xFF reads as -1.
        return in.get();
    }

    public boolean readBoolean() {
        return in.get() != 0;
    }

    public String readString() {
        byte[] b = readBytes();
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public byte[] readBytes() {
        int len = in.getInt();
        // Length -1 is how ByteWriter marks null; any negative length gives null.
        if (len < 0) return null;
        byte[] b = new byte[len];
        in.get(b);
        return b;
    }
}
