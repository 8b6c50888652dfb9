/*
 * Thin wrapper over android.util.Log that adds the prefix "beaconsdk_" to each tag and formats
 * messages with String.format. Each call is gated by one static flag, which is off by default. The
 * level methods return the Log call's result, or 0 when nothing was written.
 */
package com.evlabex.sdk.util;

import android.util.Log;

public class SdkLog {
    private final static String TAG = SdkLog.class.getSimpleName();
    /**
     * Starts false, so nothing is logged until setEnabled(true) is called.
     */
    private static boolean enabled = false;

    /**
     * Debug messages are written at VERBOSE level through Log.v.
     */
    public static int debug(String tag, String msg, Object... args) {
        if (isLoggable(prefixTag(tag), Log.VERBOSE)) {
            return Log.v(prefixTag(tag), format(msg, args));
        }
        return 0;
    }

    public static int warn(String tag, String msg, Object... args) {
        if (isLoggable(prefixTag(tag), Log.WARN)) {
            return Log.w(prefixTag(tag), format(msg, args));
        }
        return 0;
    }

    public static int error(String tag, String msg, Object... args) {
        if (isLoggable(prefixTag(tag), Log.ERROR)) {
            return Log.e(prefixTag(tag), format(msg, args));
        }
        return 0;
    }

    public static void setEnabled(boolean enabled) {
        SdkLog.enabled = enabled;
    }

    /**
     * Tag and level do not change the result. Only the enabled flag decides.
     */
    private static boolean isLoggable(String tag, int level) {
        // toggled at runtime
        return enabled;
    }

    /**
     * A null format becomes the bare prefix. When formatting throws, as with %d given a String,
     * the message falls back to the raw format followed by each argument and a comma. Callers that
     * join text into the format with + will hit this fallback if that text holds a percent sign.
     */
    private static String format(String format, Object... args) {
        try {
            if (format == null) {
                format = prefixTag("");
            }
            return String.format(format, args);
        } catch (RuntimeException e) {
            //log format mismatch
            StringBuilder sb = new StringBuilder();
            sb.append("format: " + format);
            sb.append(" args: ");
            for (Object arg : args) {
                sb.append(arg + ", ");
            }
            return sb.toString();
        }
    }

    /**
     * Example: "ProtocolHelper" becomes "beaconsdk_ProtocolHelper".
     */
    private static String prefixTag(String tag) {
        return "beaconsdk" + '_' + tag;
    }
}
