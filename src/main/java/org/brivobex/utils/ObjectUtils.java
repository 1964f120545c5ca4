/*
 * Turns loosely typed values into Integer without throwing.
 */
package org.brivobex.utils;

/**
 * 对象转换工具。
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Number 或数字文本转为 Integer，其他返回 null。
     */
    public static Integer toInt(Object value) {
        if (value instanceof Number) {
            // intValue truncates, so 3.9 gives 3, and a long outside int range wraps.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2" gives null.
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException cause) {
                return null;
            }
        }
        return null;
    }
}
