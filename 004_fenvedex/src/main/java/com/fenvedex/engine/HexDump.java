/*
 * Builds a tree of DebugNodes that shows a byte range as rows of up to ten decimal byte values,
 * each followed by the printable characters. Ranges over 100 bytes are split recursively into
 * groups of a power-of-ten size. The typed helpers read one value at an offset and dump its bytes
 * with that value as the label.
 */
package com.fenvedex.engine;

import java.text.NumberFormat;

public final class HexDump {

    public static DebugNode dumpRange(String title, Object value, byte[] data, int offset, int end) {
        boolean hasChildren = false;
        int pageSize = end - offset;
        int rangeSize = 10;
        // The group size grows tenfold while the range exceeds ten groups. 250 bytes give size 100
        // and nodes 0-100, 100-200 and 200-250, and each of those splits into 10-byte rows.
        while (pageSize > rangeSize * 10) {
            hasChildren = true;
            rangeSize *= 10;
        }
        // Rounds up; an empty range gives one empty row.
        int n = (pageSize - 1)  / rangeSize + 1;
        DebugNode[] nodes = new DebugNode[n];
        for (int i = 0; i < n; i++) {
            int start = offset + i * rangeSize;
            int rangeEnd = Math.min(start + rangeSize, end);
            DebugNode node;
            if (hasChildren) {
                node = dumpRange("Bytes " + start + "-" + rangeEnd, null, data, start, rangeEnd);
            } else {
                node = hexRow(data, start, rangeEnd);
            }
            nodes[i] = node;
        }
        return new DebugNode(title, value, nodes);
    }

    public static DebugNode dump(String title, Object value, byte[] data) {
        if (data == null) {
            return new DebugNode(title, value + " -> null");
        }
        return dumpRange(title, value, data, 0, data.length);
    }

    private static DebugNode hexRow(byte[] data, int start, int end) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(false);
        nf.setMinimumIntegerDigits(4);
        StringBuilder sb = new StringBuilder(128);
        sb.append(nf.format(start)).append("-");
        sb.append(nf.format(end - 1)).append("  ");
        nf.setMinimumIntegerDigits(3);
        for (int i = start; i < end; i++) {
            int b = data[i] & 0xFF;
            if (b == 0) {
                // A zero byte takes the same four columns as a three-digit value and its space.
                sb.append(" -  ");
            } else {
                sb.append(nf.format(b)).append(' ');
            }
        }
        // Pads a short row so the character column lines up: 7 bytes give k = 7 and three pads.
        int k = (end - start - 1) % 10 + 1;
        while (k++ < 10) {
            sb.append("    ");
        }
        sb.append(' ');
        for (int i = start; i < end; i++) {
            int b = data[i] & 0xFF;
            // Bytes below 32 are shown as a space.
            sb.append(b >= 32 ? (char)b : ' ');
        }
        return new DebugNode(sb.toString(), null);
    }
    
    public static DebugNode dumpByte(String title, byte[] data, int offset) {
        byte value = ByteReader.readByte(data, offset);
        return dumpRange(title, String.valueOf((int)value), data, offset, offset + 1);
    }

    public static DebugNode dumpShort(String title, byte[] data, int offset) {
        short value = ByteReader.readShort(data, offset);
        return dumpRange(title, String.valueOf((int)value), data, offset, offset + 2);
    }

    public static DebugNode dumpInt(String title, byte[] data, int offset) {
        int value = ByteReader.readInt(data, offset);
        return dumpRange(title, String.valueOf(value), data, offset, offset + 4);
    }

    public static DebugNode dumpLong(String title, byte[] data, int offset) {
        long value = ByteReader.readLong(data, offset);
        return dumpRange(title, String.valueOf(value), data, offset, offset + 8);
    }

    public static DebugNode dumpDouble(String title, byte[] data, int offset) {
        long value = ByteReader.readLong(data, offset);
        // The 8 bytes are read as a long and shown through formatMillis.
        return dumpRange(title, SystemInfo.formatMillis(value), data, offset, offset + 8);
    }
}
