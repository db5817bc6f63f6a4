/*
 * Sends all app logging to android.util.Log under one tag. The format helpers pass a message
 * through unchanged when no arguments are given, so a literal percent sign needs no escaping; with
 * arguments the message goes through String.format.
 */
package logging;

import android.util.Log;

/**
 * The app's one logger over android.util.Log. Messages with arguments go through String.format.
 */
public abstract class Logger {
    private static final String TAG = "Downloader";

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable throwable) {
        Log.d(TAG, "", throwable);
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warning(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, "", throwable);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
