package jp.obralia.opencameraandroid.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * File helpers for the photo editor.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Registers a saved JPEG file in the media store so the gallery lists it. When an entry for the
     * same path exists it is updated instead of duplicated. Returns the new entry's content URI (the
     * images collection URI when an existing entry was updated), or null when the path is empty or
     * the media store refuses the entry (the file itself stays).
     */
    public static Uri registJpegToGallaryDB(ContentResolver resolver, String path) {
        if (resolver == null || path == null || path.length() == 0) {
            return null;
        }
        File file = new File(path);
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, stripExtension(file.getName()));
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        try {
            int updated = resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
            if (updated > 0) {
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            // No media provider, no permission, or a path outside shared storage.
            GLog.exceptionDebuggable(e);
            return null;
        }
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
