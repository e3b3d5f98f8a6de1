/*
 * Picks a Camera folder under DCIM for new photos and builds a fresh file name inside it. The
 * folder is on external storage when that is mounted, and under the app's private files directory
 * otherwise, and is created if needed. A null result means the folder could not be created.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    public static boolean hasSDCard() {
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    public static File createPhotoSavePath(final Context ctx) {
        final File dir = getPhotoSaveDir(ctx);
        if (dir == null)
            return null;

        // The name embeds the current time in milliseconds, giving a path such as
        // Camera/wp-1234567890123.jpg.
        return new File(dir, "wp-" + System.currentTimeMillis() + ".jpg");
    }

    private static File getPhotoSaveDir(final Context ctx) {
        File dir = null;
        try {
            // Falls back to the literal name if the platform constant is null.
            final String dirName = Environment.DIRECTORY_DCIM != null ? Environment.DIRECTORY_DCIM : "DCIM";
            if (hasSDCard()) {
                final File extFilesDir = Environment.getExternalStorageDirectory();
                dir = new File(new File(extFilesDir, dirName), "Camera");
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        dir = null;
                        throw new IOException("カメラライブラリのディレクトリを作成できませんでした。");
                    }
                }
            } else {
                dir = new File(new File(ctx.getFilesDir(), dirName), "Camera");
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        dir = null;
                        throw new IOException("カメラライブラリのディレクトリを作成できませんでした。");
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed. dir was set to null before each throw, so callers
            // get null rather than an exception.
            GLog.e("getPhotoSaveDir", "getPhotoSaveDir create dir error", e);
        }
        return dir;
    }
}
