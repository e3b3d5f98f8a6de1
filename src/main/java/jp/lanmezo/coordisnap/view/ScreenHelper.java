/*
 * Static helpers that read a context's display metrics, plus an orientation check made through the
 * application context.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import jp.lanmezo.coordisnap.Application;

/**
 * Screen size, orientation and density conversions.
 */
public final class ScreenHelper {

    private ScreenHelper() {
    }

    /**
     * Density-independent pixels to pixels, rounded: 5dp is 15px at density 3.0.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 1dp at density 1.5 gives 2px.
        return Math.round(dp * density);
    }

    public static int getScreenWidthInPx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeightInPx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Orientation of the application's current configuration.
     */
    public static boolean isLandscape() {
        Context context = Application.getContext();
        // Falls back to the system resources when Application.getContext() returns null, so the
        // check still gives an answer.
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
