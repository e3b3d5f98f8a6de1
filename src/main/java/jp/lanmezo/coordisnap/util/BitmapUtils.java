/*
 * Decodes images from content URIs or file paths into Bitmaps held near 1920 pixels per side, and
 * turns them upright from their EXIF orientation. Each decode first reads only the bounds through
 * sizeInfo, derives an inSampleSize from them, then decodes for real; rotation follows as a
 * separate createBitmap pass. Helpers also write a bitmap to a fixed JPEG in the cache directory
 * and release a bitmap shown in an ImageView.
 */
package jp.lanmezo.coordisnap.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Bound in pixels used for both width and height when choosing the sample size.
     */
    public static final int POST_IMAGE_MAX_SIZE = 1920;

    /**
     * 回転を補正するファクトリーメソッド
     */
    public static Bitmap getBitmapImageFromUri(Context contxt, Uri uri) {
        System.gc();
        Bitmap bitmapImage = null;
        Bitmap rotateBitmapImage = null;
        try {
            ContentResolver resolver = contxt.getContentResolver();
            InputStream input = resolver.openInputStream(uri);
            Size size = sizeInfo(input);
            input.close();

            // The bounds-only pass consumed the stream, so it is reopened for the real decode.
            input = resolver.openInputStream(uri);
            // Downsampling happens only when both sides exceed the bound, so a 4000×1000 image is
            // decoded at full size.
            if (size.width > POST_IMAGE_MAX_SIZE && size.height > POST_IMAGE_MAX_SIZE) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                int scaleWidth = size.width / POST_IMAGE_MAX_SIZE;
                int scaleHeight = size.height / POST_IMAGE_MAX_SIZE;
                int scale = Math.max(scaleWidth, scaleHeight);

                options.inJustDecodeBounds = false;
                // Example: 4000×3000 gives 2 and 1, scale 2 and sample size 3, so roughly a third
                // of each side.
                options.inSampleSize = scale + 1;

                bitmapImage = BitmapFactory.decodeStream(input, null, options);

            } else {
                bitmapImage = BitmapFactory.decodeStream(input, null, null);
            }

            input.close();

            int orientation = 0;

            // URIs from the Google Photos content provider skip the orientation lookup and keep 0
            // degrees.
            if(!uri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                orientation = GetImageOrientation(contxt, uri);
            }

            Matrix mat = new Matrix();
            mat.postRotate(orientation);

            int sw = bitmapImage.getWidth();
            int sh = bitmapImage.getHeight();

            rotateBitmapImage = Bitmap.createBitmap(bitmapImage, 0, 0, sw, sh, mat, true);
        } catch (Exception e) {
            GLog.e("Bitmap Utils", e.getMessage());
            // On any failure the unrotated bitmap is returned, which is null if decoding itself
            // failed.
            rotateBitmapImage = bitmapImage;
        }

        return rotateBitmapImage;
    }

    /**
     * Resolves the URI to a file path through the MediaStore DATA column, then reads that file's
     * EXIF orientation; a null cursor or an unreadable file gives 0.
     */
    private static int GetImageOrientation(Context _context, Uri _uri) {
        int orientation = 0;

        ContentResolver resolver = _context.getContentResolver();
        String[] columns = { MediaStore.Images.ImageColumns.DATA };
        Cursor cursor = resolver.query(_uri, columns, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            String imageFilePath = cursor.getString(0);
            cursor.close();

            ExifInterface ei = null;
            try {
                ei = new ExifInterface(imageFilePath);
            } catch (IOException e) {
                GLog.e("GetImageOrientation", e.getMessage());
                return orientation;
            }
            int exif_orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (exif_orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    orientation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Returns null when decoding fails; otherwise returns the decoded bitmap rotated by the file's
     * EXIF data.
     */
    public static Bitmap getBitmapImage(String path) {
        Bitmap bitmap = decodeLargeFile(path);

        if (bitmap == null)
            return null;

        return rotateImage(bitmap, path);
    }

    public static Bitmap decodeLargeFile(String path) {
        return decodeLargeFile(path, POST_IMAGE_MAX_SIZE, POST_IMAGE_MAX_SIZE);
    }

    public static Size sizeInfo(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new Size(options.outWidth, options.outHeight);
    }

    public static Size sizeInfo(InputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        return new Size(options.outWidth, options.outHeight);
    }

    public static Bitmap decodeLargeFile(String path, int maxWidth, int maxHeight) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            Size size = sizeInfo(path);
            int scaleWidth = size.width / maxWidth;
            int scaleHeight = size.height / maxHeight;
            // Sample size is scale + 1, so at least 1: a 1000×800 image gives 0, 0 and sample 1,
            // while 3840×2160 gives 2, 1 and sample 3.
            int scale = Math.max(scaleWidth, scaleHeight);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale + 1;
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            GLog.e("Bitmap", "OutOfMemoryError 1st", e);

            System.gc();

            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e2) {
                GLog.e("Bitmap", "OutOfMemoryError 2nd", e2);
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Always writes to the same upload.jpg in the cache directory, so each call overwrites the
     * last one; the File is returned even when writing failed.
     */
    public static File createTempFile(Context contxt, Bitmap bitmap) {
        File tempFile = null;

        try {
            tempFile = new File(contxt.getCacheDir(), "upload.jpg");
            FileOutputStream out = new FileOutputStream(tempFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            GLog.e("Bitmap", "Failed to save temp file.", e);
        }

        return tempFile;
    }

    /**
     * Returns src itself when no rotation is needed or the EXIF data can't be read; otherwise
     * returns a new rotated bitmap, and src is not recycled here.
     */
    public static Bitmap rotateImage(Bitmap src, String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int rotate = exifToDegrees(exifOrientation);

            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotate);

                src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            }

        } catch (IOException e) {
            GLog.e("", "Failed srotateImage.", e);
        }
        return src;
    }

    public static void releaseBitmapView(ImageView imageView, Bitmap bitmap) {

        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // The current height is kept as the view's minimum so that clearing the drawable
            // doesn't collapse the layout.
            int height = imageView.getHeight();
            imageView.setMinimumHeight(height);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Values other than the three rotations, such as the flips and transposes, map to 0 degrees.
     */
    private static int exifToDegrees(int exifOrientation) {
        int rotation = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270;
        }
        return rotation;
    }


    private static class Size {
        final int width;
        final int height;

        Size(int w, int h) {
            width = w;
            height = h;
        }
    }
}
