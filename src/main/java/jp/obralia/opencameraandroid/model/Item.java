/*
 * Describes one downloadable picture: a full image URL and a thumbnail URL, each with a declared
 * byte size. Both are cached in the app's private files directory under a name built from the hash
 * code of the URL. The `exists` checks and the file getters share that naming, so a file saved
 * under `getImageFile` is the one `isImageFileExists` finds.
 */
package jp.obralia.opencameraandroid.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.obralia.opencameraandroid.util.GLog;

public class Item {
    public String image;
    public int imageByte;
    public String thumbnail;
    public int thumbnailByte;

    public Uri getThumbnailUri(Context context) {
        return Uri.fromFile(getThumbnailFile(context));
    }

    /**
     * Returns null if the file cannot be opened or `BitmapFactory` cannot decode it. The stream is
     * closed in `finally` either way.
     */
    public Bitmap getImageBitmap(Context context) {
        Bitmap btm = null;
        File file = getImageFile(context);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            btm = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            GLog.e("File Not Found Exception", e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
        return btm;
    }

    public boolean isThumbnailFileExists(Context context) {
        return getThumbnailFile(context).exists();
    }

    public boolean isImageFileExists(Context context) {
        return getImageFile(context).exists();
    }

    public File getThumbnailFile(Context context) {
        // The name is the URL's `String.hashCode()` plus ".png"; for the string "a" this is
        // "97.png". Negative hashes give names such as "-5.png".
        return new File(context.getFilesDir(), String.valueOf(thumbnail.hashCode()) + ".png");
    }

    public File getImageFile(Context context) {
        return new File(context.getFilesDir(), String.valueOf(image.hashCode()) + ".png");
    }
}
