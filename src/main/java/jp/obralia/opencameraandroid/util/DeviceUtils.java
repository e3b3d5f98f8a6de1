package jp.obralia.opencameraandroid.util;

import android.os.Build;

/**
 * Platform checks for the photo editor.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * True on Android 2.x (before Honeycomb), where bitmap pixels live in native memory outside the
     * Java heap and must be freed with Bitmap.recycle(). Such devices also get smaller undo
     * histories and image limits (see OCConsts).
     */
    public static boolean isVersionShouldUseRecycle() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }
}
