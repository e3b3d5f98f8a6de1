package jp.obralia.opencameraandroid.util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Flushes (when the stream is Flushable) and closes the stream, ignoring null and any
     * IOException.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        if (stream instanceof Flushable) {
            try {
                ((Flushable) stream).flush();
            } catch (IOException e) {
                GLog.exceptionDebuggable(e);
            }
        }
        try {
            stream.close();
        } catch (IOException e) {
            GLog.exceptionDebuggable(e);
        }
    }
}
