package jp.obralia.opencameraandroid.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size and density conversions, read from the given Resources' display metrics.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    public static int getScreenHeight(Resources res) {
        return res.getDisplayMetrics().heightPixels;
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. A positive dp value always gives at
     * least 1 px, so getPixel(res, 1) can be used as a divisor on low-density screens too.
     */
    public static int getPixel(Resources res, float dp) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        int px = Math.round(dp * metrics.density);
        if (dp > 0 && px < 1) {
            px = 1;
        }
        return px;
    }
}
