package jp.obralia.opencameraandroid.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import jp.obralia.opencameraandroid.OCConsts;
import jp.obralia.opencameraandroid.util.GLog;
import jp.obralia.opencameraandroid.util.image.bitmap.BitmapUtils;

/**
 * A memory cache of decoded bitmaps for the photo editor, kept in a RetainFragment so it outlives
 * a rotation. Its size is OCConsts.IMAGE_CACHE_RATIO() screen-wide square ARGB images
 * (OCConsts.DEFAULT_PHOTO_SIZE), at most a quarter of the heap.
 *
 * <p>Bitmaps are loaded through {@link #getProcessor()}.
 */
public class ImageCacheManager {

    private final LruCache<String, Bitmap> mMemoryCache;
    private final Processor mProcessor;

    /**
     * The cache kept in the retain fragment, or a new one that the fragment then keeps.
     */
    @SuppressWarnings("unchecked")
    public static ImageCacheManager newInstance(Context context, RetainFragment retainFragment) {
        LruCache<String, Bitmap> cache = null;
        if (retainFragment != null && retainFragment.getObject() instanceof LruCache) {
            cache = (LruCache<String, Bitmap>) retainFragment.getObject();
        }
        if (cache == null) {
            cache = createCache(context.getResources());
            if (retainFragment != null) {
                retainFragment.setObject(cache);
            }
        }
        return new ImageCacheManager(cache);
    }

    private ImageCacheManager(LruCache<String, Bitmap> cache) {
        mMemoryCache = cache;
        mProcessor = new Processor();
    }

    public Processor getProcessor() {
        return mProcessor;
    }

    /** Empties the cache. */
    public void clear() {
        mMemoryCache.evictAll();
    }

    private static LruCache<String, Bitmap> createCache(Resources res) {
        long photo = OCConsts.DEFAULT_PHOTO_SIZE(res);
        long wanted = photo * photo * 4L * OCConsts.IMAGE_CACHE_RATIO() / 1024L;
        long heapQuarter = Runtime.getRuntime().maxMemory() / 1024L / 4L;
        int maxKb = (int) Math.max(1024L, Math.min(wanted, heapQuarter));
        GLog.d("ImageCacheManager", "cache size " + maxKb + " KB");
        return new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    /**
     * Loads bitmaps through the cache.
     */
    public class Processor {

        /**
         * The image under the key, decoded for a width x height display: from the cache when it
         * was loaded at that size before, else decoded and cached.
         *
         * @param key "drawable://" + a drawable resource id (OCConsts.PREFIX_DRAWABLE_CACHE), or the
         *            path of an image file (optionally "file://" + path)
         * @return the bitmap, or null when it cannot be loaded
         */
        public Bitmap getLoadBitmap(Resources res, String key, int width, int height) {
            if (key == null) {
                return null;
            }
            String cacheKey = key + "@" + width + "x" + height;
            Bitmap cached = mMemoryCache.get(cacheKey);
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
            Bitmap bitmap = decode(res, key, width, height);
            if (bitmap != null) {
                mMemoryCache.put(cacheKey, bitmap);
            }
            return bitmap;
        }

        private Bitmap decode(Resources res, String key, int width, int height) {
            if (key.startsWith(OCConsts.PREFIX_DRAWABLE_CACHE)) {
                try {
                    int resId = Integer.parseInt(key.substring(OCConsts.PREFIX_DRAWABLE_CACHE.length()));
                    return BitmapUtils.CreateUtils.decodeSampledResource(res, resId, width, height);
                } catch (NumberFormatException e) {
                    GLog.exceptionDebuggable(e);
                    return null;
                }
            }
            String path = key.startsWith("file://") ? key.substring("file://".length()) : key;
            return BitmapUtils.CreateUtils.decodeSampledFile(path, width, height);
        }
    }
}
