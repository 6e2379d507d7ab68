/*
 * Routes three log levels through one formatter; debug and log are aliases of d and info.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * printf-style logging to android.util.Log: each call formats fmt with args (fmt is logged as it
 * is when no args are given).
 */
public class LogUtil {
    public static String format(String fmt, Object... args) {
        // With no args the text is not parsed, so a message such as "100%" logs as is instead of
        // throwing.
        if (args == null || args.length == 0) {
            return fmt;
        }
        // Locale.ENGLISH keeps numbers in ASCII digits whatever the device locale.
        return String.format(Locale.ENGLISH, fmt, args);
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void debug(String tag, String fmt, Object... args) {
        d(tag, fmt, args);
    }

    public static void info(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void log(String tag, String fmt, Object... args) {
        info(tag, fmt, args);
    }

    public static void error(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }
}
