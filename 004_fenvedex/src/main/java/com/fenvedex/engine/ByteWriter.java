/*
 * Builds a byte array by appending big-endian values through a DataOutputStream over an in-memory
 * buffer; toByteArray returns what has been appended so far.
 */
package com.fenvedex.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes values into a byte buffer, read back by {@link ByteReader}.
 */
public final class ByteWriter {

    public static final String LINE_SEPARATOR = System.lineSeparator();

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buffer);

    public void writeInt(int v) {
        // The in-memory stream is the only target, so the checked IOException is wrapped rather
        // than declared.
        try { out.writeInt(v); } catch (IOException e) { throw new InternalException(e.getMessage(), e); }
    }

    public void writeSignedInt(int v) {
        writeInt(v);
    }

    public void writeLong(long v) {
        try { out.writeLong(v); } catch (IOException e) { throw new InternalException(e.getMessage(), e); }
    }

    public void writeByte(int v) {
        // Only the low 8 bits are kept, so 256 writes 0.
        try { out.writeByte(v); } catch (IOException e) { throw new InternalException(e.getMessage(), e); }
    }

    public void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    /** A null string is written as length -1. */
    public void writeString(String s) {
        writeBytes(s == null ? null : s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A null array is written as length -1. */
    public void writeBytes(byte[] b) {
        // Example: "ab" becomes the int 2 (00 00 00 02) then bytes 61 62; null becomes only FF FF
        // FF FF.
        writeInt(b == null ? -1 : b.length);
        if (b != null) buffer.write(b, 0, b.length);
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
