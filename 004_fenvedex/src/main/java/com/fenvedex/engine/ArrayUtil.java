/*
 * Static helper that compares two values with null handling, comparing arrays by content where
 * plain equals would compare them by identity.
 */
package com.fenvedex.engine;

import java.util.Arrays;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    /** Null-safe equality that compares arrays by content. */
    public static boolean areEqual(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof byte[] && b instanceof byte[]) return Arrays.equals((byte[])a, (byte[])b);
        // Nested arrays are compared element by element with deepEquals; other primitive arrays,
        // such as int[], fall through to equals.
        if (a instanceof Object[] && b instanceof Object[]) return Arrays.deepEquals((Object[])a, (Object[])b);
        return a.equals(b);
    }
}
