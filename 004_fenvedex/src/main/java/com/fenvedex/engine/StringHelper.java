package com.fenvedex.engine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * String, text file and console helpers.
 */
public final class StringHelper {

    /**
     * The characters from start up to (not including) end.
     */
    public static String substring(String s, int start, int end) {
        return s.substring(start, end);
    }

    public static String substringFrom(String s, int start) {
        return s.substring(start);
    }

    /**
     * Up to length characters from start (fewer at the end of the string).
     */
    public static String substringLength(String s, int start, int length) {
        return s.substring(start, Math.min(start + length, s.length()));
    }

    /**
     * The first length characters; the whole string for a negative length.
     */
    public static String head(String s, int length) {
        return length < 0 ? s : s.substring(0, length);
    }

    public static String tail(String s, int start) {
        return s.substring(start);
    }

    /**
     * Reads a UTF-8 text file.
     */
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
}
