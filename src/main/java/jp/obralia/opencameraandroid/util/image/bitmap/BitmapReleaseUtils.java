package jp.obralia.opencameraandroid.util.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import jp.obralia.opencameraandroid.util.DeviceUtils;

/**
 * Lets go of bitmaps held by views. Bitmap.recycle() is called only where the platform needs it
 * (DeviceUtils.isVersionShouldUseRecycle); elsewhere the bitmap is only detached, since it may
 * still be shared with an image loader's cache.
 */
public final class BitmapReleaseUtils {

    private BitmapReleaseUtils() {
    }

    /**
     * Detaches the image view's drawable. A null view (e.g. a cleared soft reference) is ignored.
     */
    public static void releaseBitmap(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            releaseBitmap(((BitmapDrawable) drawable).getBitmap());
        }
    }

    /** Recycles the bitmap where the platform needs it; null and recycled bitmaps are ignored. */
    public static void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && DeviceUtils.isVersionShouldUseRecycle()) {
            bitmap.recycle();
        }
    }
}
