package com.fenvedex.engine;

/**
 * String helpers that tolerate out-of-range positions.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /** The text from position pos on; empty past the end. */
    public static String substringFrom(String s, int pos) {
        return s.substring(Math.max(0, Math.min(pos, s.length())));
    }

    public static String tail(String s, int pos) {
        return substringFrom(s, pos);
    }

    public static String tailFrom(String s, int pos) {
        return substringFrom(s, pos);
    }

    /** The first len characters; empty for a negative len. */
    public static String head(String s, int len) {
        return s.substring(0, Math.max(0, Math.min(len, s.length())));
    }

    public static void println(String line) {
        System.out.println(line);
    }

    public static void printLine(String line) {
        System.out.println(line);
    }
}
