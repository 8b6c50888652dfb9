/*
 * Millisecond counts per second, minute, hour and day, each built from the one before.
 */
package com.evlabex.sdk.util;

public class TimeMillis {
    public static int MILLIS_PER_SECOND = 1000;
    public static int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    public static int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
}
