/*
 * Level-named helpers that prefix each tag with "Loc_", format the message with String.format and
 * pass it to android.util.Log. Each returns Log's result, or 0 when the level is filtered out.
 * isLoggable returns true for every tag and level, so every call is written.
 */
package com.evlabex.loc.util;

import android.util.Log;

public class Logger {
    public static int verbose(String tag, String format, Object... args) {
        if (isLoggable(tagOf(tag), Log.VERBOSE)) {
            return Log.v(tagOf(tag), format(format, args));
        } else {
            return 0;
        }
    }

    public static int warn(String tag, String format, Object... args) {
        if (isLoggable(tagOf(tag), Log.WARN)) {
            return Log.w(tagOf(tag), format(format, args));
        } else {
            return 0;
        }
    }

    public static int error(String tag, String format, Object... args) {
        if (isLoggable(tagOf(tag), Log.ERROR)) {
            return Log.e(tagOf(tag), format(format, args));
        } else {
            return 0;
        }
    }

    private static boolean isLoggable(String tag, int level) {
        return true;
    }

    private static String format(String format, Object... args) {
        try {
            // A null format falls back to "Loc_" (the prefixed empty tag) as the pattern. A bad
            // pattern or mismatched arguments throw, and the catch instead builds plain text from
            // the format and each argument.
            return String.format(format == null ? tagOf("") : format, args);
        } catch (RuntimeException e) {
            // return as much info as we can
            StringBuilder b = new StringBuilder();
            b.append("format: " + format); // may be null!
            b.append(" args: ");
            for (Object arg : args) {
                b.append(arg.toString() + ", ");
            }
            return b.toString();
        }
    }

    private static String tagOf(String tag) {
        return "Loc_" + tag;
    }
}
