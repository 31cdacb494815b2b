package com.fenvedex.engine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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

    /** The characters from start up to (not including) end. */
    public static String substring(String s, int start, int end) {
        return s.substring(start, end);
    }

    /** Up to len characters from start (fewer at the end of the string). */
    public static String substringLength(String s, int start, int len) {
        return s.substring(start, Math.min(start + len, s.length()));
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

    /** Reads a UTF-8 text file. */
    public static String readText(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void println(String line) {
        System.out.println(line);
    }

    public static void printLine(String line) {
        System.out.println(line);
    }
}
