/*
 * Logging front end over android.util.Log that drops everything below WARN. It appends a stack
 * trace when given a throwable and adds a file-and-line suffix taken from the call stack.
 * Error-level calls also pass the throwable to Crashlytics.
 */
package jp.lanmezo.coordisnap.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public abstract class GLog {

    private static final String CALLER_INFO_FORMAT = " @%s:%s";

    public static void v(final String tag, final String log) {
        if (isLoggable(Log.VERBOSE))
            printLog(Log.VERBOSE, tag, log, null);
    }

    public static void d(final String tag, final String log) {
        if (isLoggable(Log.DEBUG))
            printLog(Log.DEBUG, tag, log, null);
    }

    public static void i(final String tag, final String log) {
        if (isLoggable(Log.INFO))
            printLog(Log.INFO, tag, log, null);
    }

    public static void w(final String tag, final String log) {
        w(tag, log, null);
    }

    public static void w(final String tag, final String log, final Throwable err) {
        if (isLoggable(Log.WARN))
            printLog(Log.WARN, tag, log, err);
    }

    public static void e(final String tag, final String log) {
        e(tag, log, null);
    }

    public static void e(final String tag, final String log, final Throwable err) {
        if (isLoggable(Log.ERROR)) {
            printLog(Log.ERROR, tag, log, err);
            Crashlytics.logException(err);
        }
    }

    /**
     * The threshold is fixed, so v, d and i never print, while w and e always do.
     */
    private static boolean isLoggable(final int level) {
        return Log.WARN <= level;
    }

    private static void printLog(final int priority, final String tag, final String log, final Throwable err) {
        final StringBuilder msg = new StringBuilder(50).append(log);
        msg.append(getErrorStackTrace(err));
        msg.append(getCallerInfo());

        // An empty tag is replaced with CoordiSnap.
        Log.println(priority, tag.isEmpty() ? "CoordiSnap" : tag, msg.toString());
    }

    private static String getErrorStackTrace(final Throwable err) {
        return (err == null) ? ""
                : new StringBuilder(400).append("\n").append(Log.getStackTraceString(err)).toString();
    }

    private static String getCallerInfo() {
        // The flag is false, so the early return is skipped and caller info is always appended.
        final boolean dumpCallerInfo = false;
        if (dumpCallerInfo)
            return "";

        // stacks[3] is the frame that called the logging method
        final StackTraceElement[] stacks = (new Throwable()).getStackTrace();
        // With fewer than four frames there is no frame to report, and nothing is appended.
        if (stacks == null || stacks.length < 4)
            return "";

        // Frame 0 is getCallerInfo, frame 1 is printLog and frame 2 is the logging method that
        // called printLog.
        final StackTraceElement callerElement = stacks[3];
        return String.format(CALLER_INFO_FORMAT, callerElement.getFileName(), callerElement.getLineNumber());
    }
}
