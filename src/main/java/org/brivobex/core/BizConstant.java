/*
 * Holds shared zero-length arrays, so callers can return empty results without allocating new
 * ones.
 */
package org.brivobex.core;

/**
 * 共享常量。
 */
public final class BizConstant {

    public static final String[] emptyStringArray = new String[0];

    public static final int[] emptyInt = new int[0];

    private BizConstant() {
    }
}
