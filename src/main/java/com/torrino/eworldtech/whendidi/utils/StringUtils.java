package com.torrino.eworldtech.whendidi.utils;

/**
 * Null-safe checks for empty or whitespace-only text.
 */
public class StringUtils {

    public static boolean isBlank(String text) {
        // Whitespace-only text counts as blank, because trim removes it; null counts as blank too.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
