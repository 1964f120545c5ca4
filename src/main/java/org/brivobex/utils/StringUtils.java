/*
 * Null-tolerant checks for empty or blank strings; each negative form is the exact opposite of its
 * positive one.
 */
package org.brivobex.utils;

import java.util.Objects;

/**
 * 字符串工具。
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return Objects.isNull(value) || value.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    /**
     * null、空串或只含空白字符。
     */
    public static boolean isNullOrWhitespace(String value) {
        // isBlank also counts whitespace-only text such as " \t" as blank, which isNullOrEmpty
        // does not.
        return Objects.isNull(value) || value.isBlank();
    }

    public static boolean isNotNullOrWhitespace(String value) {
        return !isNullOrWhitespace(value);
    }
}
