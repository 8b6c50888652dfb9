/*
 * Millisecond durations of three and six seconds, built from TimeMillis.
 */
package com.evlabex.sdk.util;

public class TimeIntervals {

    public static final int THREE_SECONDS = 3 * TimeMillis.MILLIS_PER_SECOND;
    public static final int SIX_SECONDS = 6 * TimeMillis.MILLIS_PER_SECOND;

}
