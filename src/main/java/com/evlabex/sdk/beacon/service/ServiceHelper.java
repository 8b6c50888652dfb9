/*
 * Keeps a time-stamped RSSI history per beacon key and returns a sliding-window mean.
 * BeaconService calls average once for each parsed advertisement, with elapsed realtime, and feeds
 * the result to the beacon's distance. The window length is static, so setPeriod changes it for
 * every instance.
 */
package com.evlabex.sdk.beacon.service;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Averages each beacon's RSSI over the samples of the last period, before its distance is
 * computed. Older samples drop out of the average.
 */
public class ServiceHelper {
    /**
     * This is a 20-second default, read on every call, so a change takes effect at the next
     * sample.
     */
    private static long period = 20000L;

    /**
     * beacon key to its samples, oldest first, each {time, rssi}
     */
    private final Map<String, Deque<long[]>> samples = new HashMap<>();

    /**
     * @param milliseconds the window over which each beacon's RSSI is averaged
     */
    public static void setPeriod(long milliseconds) {
        period = milliseconds;
    }

    /**
     * Adds one sample taken at now, and returns the mean RSSI of the samples within the period.
     */
    double average(String key, int rssi, long now) {
        // A key's history is created on its first sample and kept across scan cycles.
        Deque<long[]> list = samples.get(key);
        if (list == null) {
            list = new ArrayDeque<>();
            samples.put(key, list);
        }
        list.addLast(new long[]{now, rssi});
        // A sample exactly one period old stays. The new sample has age 0, so with a non-negative
        // period the list is never empty and the division below is safe. Example: -70 at 0, -80 at
        // 15000, -76 at 25000 drops the first and returns -78.
        while (now - list.peekFirst()[0] > period) {
            list.removeFirst();
        }
        double sum = 0;
        for (long[] sample : list) {
            sum += sample[1];
        }
        return sum / list.size();
    }
}
