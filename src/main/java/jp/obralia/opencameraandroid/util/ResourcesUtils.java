package jp.obralia.opencameraandroid.util;

import android.content.Context;

/**
 * String resource helpers.
 */
public final class ResourcesUtils {

    private ResourcesUtils() {
    }

    /**
     * Returns the string resource, formatted with the arguments when any are given (as
     * Context.getString(int, Object...)).
     */
    public static String getStringAtResId(Context context, int resId, Object... formatArgs) {
        if (formatArgs == null || formatArgs.length == 0) {
            return context.getString(resId);
        }
        return context.getString(resId, formatArgs);
    }
}
