package jp.obralia.opencameraandroid.util.image.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import jp.obralia.opencameraandroid.image.memento.ImageMementableManager;
import jp.obralia.opencameraandroid.photocollage.ui.photosorter.SortableImage;
import jp.obralia.opencameraandroid.util.GLog;
import jp.obralia.opencameraandroid.util.StreamUtils;

/**
 * Bitmap loading, scaling and storing for the photo editor.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decoding with memory in mind: images are subsampled while decoding and then scaled to size.
     */
    public static final class CreateUtils {

        private CreateUtils() {
        }

        /**
         * Decodes the image at the URI (content: or file:) at a size fit for editing and turns it
         * upright.
         *
         * <p>The result's shorter side is at most {@code maxSize} px and its longer side at most
         * twice that (a 4000 x 3000 photo with maxSize 1080 gives 1440 x 1080); smaller images keep
         * their size. It is then rotated clockwise by {@code rotateDegree} (0, 90, 180 or 270, from
         * the media store's ORIENTATION or the EXIF tag).
         *
         * @return the bitmap, or null when the URI cannot be read or decoded or memory runs out
         */
        public static Bitmap getSubSampledAndOrientationRevicedBitmapFromStream(ContentResolver resolver, Uri uri,
                                                                                int maxSize, int rotateDegree) {
            if (resolver == null || uri == null || maxSize <= 0) {
                return null;
            }
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                InputStream in = resolver.openInputStream(uri);
                try {
                    BitmapFactory.decodeStream(in, null, bounds);
                } finally {
                    StreamUtils.closeQuietly(in);
                }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    return null;
                }
                float scale = getFitScale(bounds.outWidth, bounds.outHeight, maxSize);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = OptionsUtils.calculateInSampleSize(bounds.outWidth, bounds.outHeight,
                        Math.round(bounds.outWidth * scale), Math.round(bounds.outHeight * scale));
                in = resolver.openInputStream(uri);
                Bitmap sampled;
                try {
                    sampled = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    StreamUtils.closeQuietly(in);
                }
                if (sampled == null) {
                    return null;
                }
                float rest = getFitScale(sampled.getWidth(), sampled.getHeight(), maxSize);
                return scaleAndRotate(sampled, rest, rotateDegree);
            } catch (IOException e) {
                GLog.exceptionDebuggable(e);
            } catch (SecurityException e) {
                GLog.exceptionDebuggable(e);
            } catch (OutOfMemoryError e) {
                GLog.e("BitmapUtils", "out of memory decoding " + uri);
            }
            return null;
        }

        /**
         * Decodes an image resource subsampled for a reqWidth x reqHeight display (the result is
         * not smaller than that unless the image is). Resources that are not bitmaps (shapes,
         * colours) are drawn into a bitmap of exactly that size. Returns null when the resource
         * cannot be loaded.
         */
        public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(res, resId, bounds);
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = OptionsUtils.calculateInSampleSize(bounds.outWidth, bounds.outHeight,
                            reqWidth, reqHeight);
                    Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
                @SuppressWarnings("deprecation")
                Drawable drawable = res.getDrawable(resId);
                return createBitmapFromDrawable(drawable, reqWidth, reqHeight);
            } catch (Resources.NotFoundException e) {
                GLog.exceptionDebuggable(e);
            } catch (OutOfMemoryError e) {
                GLog.e("BitmapUtils", "out of memory decoding resource " + resId);
            }
            return null;
        }

        /**
         * Decodes an image file subsampled for a reqWidth x reqHeight display. Returns null when it
         * cannot be decoded.
         */
        public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
            if (path == null || !new File(path).isFile()) {
                return null;
            }
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = OptionsUtils.calculateInSampleSize(bounds.outWidth, bounds.outHeight,
                        reqWidth, reqHeight);
                return BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                GLog.e("BitmapUtils", "out of memory decoding " + path);
                return null;
            }
        }

        /**
         * Draws the drawable over the whole of a new width x height bitmap (at least 1 x 1).
         * Returns null for a null drawable.
         */
        public static Bitmap createBitmapFromDrawable(Drawable drawable, int width, int height) {
            if (drawable == null) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        /** The factor (at most 1) that brings the image within maxSize on its shorter side and twice that on its longer one. */
        private static float getFitScale(int width, int height, int maxSize) {
            int shorter = Math.min(width, height);
            int longer = Math.max(width, height);
            float scale = Math.min((float) maxSize / shorter, (2f * maxSize) / longer);
            return Math.min(1f, scale);
        }

        private static Bitmap scaleAndRotate(Bitmap source, float scale, int rotateDegree) {
            int degree = ((rotateDegree % 360) + 360) % 360;
            if (scale >= 1f && degree == 0) {
                return source;
            }
            Matrix matrix = new Matrix();
            if (scale < 1f) {
                matrix.postScale(scale, scale);
            }
            if (degree != 0) {
                matrix.postRotate(degree);
            }
            Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            if (result != source) {
                BitmapReleaseUtils.releaseBitmap(source);
            }
            return result;
        }
    }

    /**
     * Decode options and image metadata.
     */
    public static final class OptionsUtils {

        private OptionsUtils() {
        }

        /**
         * The clockwise rotation (0, 90, 180 or 270) that turns the JPEG at the path upright, read
         * from its EXIF orientation tag. 0 when the file has no tag or cannot be read.
         */
        public static int getRotateDegree(String path) {
            if (path == null || path.length() == 0) {
                return 0;
            }
            try {
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } catch (IOException e) {
                return 0;
            } catch (RuntimeException e) {
                return 0;
            }
        }

        /**
         * The largest power of two that subsamples a width x height image while keeping both sides
         * at least reqWidth x reqHeight (1 when the image is already that small or a size is
         * unknown).
         */
        public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
            int inSampleSize = 1;
            if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
                return inSampleSize;
            }
            while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight) {
                inSampleSize *= 2;
            }
            return inSampleSize;
        }
    }

    /**
     * Bitmaps passed between screens and kept across a saved instance state, as PNG files.
     */
    public static final class TemporaryStoredBitmapAccessor {

        private static final String PARCEL_DIR_NAME = "opencamera_images";
        private static final long PARCEL_FILE_MAX_AGE_MS = 24L * 60 * 60 * 1000;

        /** Files already written for a bitmap object, so one bitmap is written once. */
        private static final Map<Bitmap, String> sStoredPaths = new WeakHashMap<Bitmap, String>();
        private static boolean sParcelDirSwept = false;

        private TemporaryStoredBitmapAccessor() {
        }

        /**
         * Writes the bitmap as PNG (alpha kept) to the app's cache directory under the name,
         * replacing an older file. Returns the file, or null when it could not be written.
         */
        public static File saveBitmapToLocalTmp(Context context, Bitmap bitmap, String fileName) {
            if (context == null || bitmap == null) {
                return null;
            }
            File file = new File(context.getCacheDir(), fileName);
            return writePng(bitmap, file) ? file : null;
        }

        /**
         * Reads a bitmap another screen left in the app's cache directory under the name and
         * deletes the file, so an old result is never read twice. Null when there is none.
         */
        public static Bitmap loadBitmapFromLocalTmp(Context context, String fileName) {
            if (context == null || fileName == null) {
                return null;
            }
            File file = new File(context.getCacheDir(), fileName);
            if (!file.isFile()) {
                return null;
            }
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (OutOfMemoryError e) {
                GLog.e("BitmapUtils", "out of memory decoding " + file);
                bitmap = null;
            }
            if (bitmap != null && !file.delete()) {
                GLog.d("BitmapUtils", "could not delete " + file);
            }
            return bitmap;
        }

        /**
         * Stores the bitmap so a parcel can refer to it by path: a PNG in the temporary directory
         * (the app's cache directory on Android). The same bitmap object is written only once.
         * Files older than a day are swept on the first store of the process. Returns the path, or
         * null when it could not be written.
         */
        public static synchronized String storeBitmapForParcel(Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }
            String known = sStoredPaths.get(bitmap);
            if (known != null && new File(known).isFile()) {
                return known;
            }
            File dir = getParcelDir();
            if (dir == null) {
                return null;
            }
            File file = new File(dir, UUID.randomUUID().toString() + ".png");
            if (!writePng(bitmap, file)) {
                return null;
            }
            sStoredPaths.put(bitmap, file.getAbsolutePath());
            return file.getAbsolutePath();
        }

        /**
         * Reads back a bitmap stored by {@link #storeBitmapForParcel(Bitmap)}; null when the file is
         * gone or unreadable.
         */
        public static synchronized Bitmap loadBitmapForParcel(String path) {
            if (path == null || !new File(path).isFile()) {
                return null;
            }
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    sStoredPaths.put(bitmap, path);
                }
                return bitmap;
            } catch (OutOfMemoryError e) {
                GLog.e("BitmapUtils", "out of memory decoding " + path);
                return null;
            }
        }

        private static File getParcelDir() {
            String tmp = System.getProperty("java.io.tmpdir");
            if (tmp == null) {
                return null;
            }
            File dir = new File(tmp, PARCEL_DIR_NAME);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            if (!sParcelDirSwept) {
                sParcelDirSwept = true;
                long limit = System.currentTimeMillis() - PARCEL_FILE_MAX_AGE_MS;
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.lastModified() < limit && !f.delete()) {
                            GLog.d("BitmapUtils", "could not delete " + f);
                        }
                    }
                }
            }
            return dir;
        }

        private static boolean writePng(Bitmap bitmap, File file) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file, false);
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                GLog.exceptionDebuggable(e);
                return false;
            } finally {
                StreamUtils.closeQuietly(out);
            }
        }
    }

    /**
     * Renders the finished collage.
     */
    public static final class OpenCameraFinalyzer {

        private OpenCameraFinalyzer() {
        }

        /**
         * Renders the collage as displayed into a new width x height bitmap: white, then the
         * background stretched over the whole area, then every image from bottom to top, none of
         * them marked as selected. Returns null when the size is not positive.
         */
        public static Bitmap createDisplayedBitmap(Resources res, Bitmap background, int width, int height,
                                                   ImageMementableManager imageManager) {
            if (width <= 0 || height <= 0) {
                return null;
            }
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.WHITE);
            if (background != null) {
                canvas.drawBitmap(background, null, new Rect(0, 0, width, height), null);
            }
            if (imageManager != null) {
                final Resources resources = res;
                imageManager.perfromSortableImageList(new ImageMementableManager.PerfromerSortableImageList() {
                    @Override
                    public boolean execute(SortableImage img) {
                        img.load(resources);
                        img.draw(canvas, false);
                        return true;
                    }
                });
            }
            return result;
        }
    }
}
