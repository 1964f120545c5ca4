/*
 * Gives Unix time in seconds, milliseconds and nanoseconds; the nanosecond value ties
 * System.nanoTime to the wall clock once and never repeats or goes back within the process.
 */
package org.brivobex.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 时间工具。unixNano 在进程内严格递增，可作查询ID与交易时间。
 */
public final class DateUtils {

    private static final long nanoBase = System.currentTimeMillis() * 1000000L - System.nanoTime();

    private static final AtomicLong lastNano = new AtomicLong();

    private DateUtils() {
    }

    public static long unixSec() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long unixMill() {
        return System.currentTimeMillis();
    }

    public static long unixNano() {
        long now = nanoBase + System.nanoTime();
        // When two calls read the same now, say 100, the second returns 101.
        return lastNano.updateAndGet(last -> Math.max(last + 1, now));
    }
}
