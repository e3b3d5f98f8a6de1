/*
 * Prepares a photo for editing from an Intent and later saves the edited result. getPrepareBitmap
 * decodes the image, rotated and subsampled to the screen width, and stores the save path and
 * source flags in shared preferences. setResultAt reads that path back, writes the bitmap as a
 * JPEG and registers it with the gallery, so it depends on an earlier successful getPrepareBitmap.
 * The stamp API address comes from a system property read at class load.
 */
package jp.obralia.opencameraandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import jp.obralia.opencameraandroid.util.FileUtils;
import jp.obralia.opencameraandroid.util.GLog;
import jp.obralia.opencameraandroid.util.PreferenceUtils;
import jp.obralia.opencameraandroid.util.StreamUtils;
import jp.obralia.opencameraandroid.util.image.bitmap.BitmapUtils;

import org.apache.commons.lang3.StringUtils;

public class OpenCamera
{
    public static final boolean isDebug = false;

    /** The setting (a system property) that holds the stamp catalogue's address. */
    public static final String STAMP_API_SETTING = "opencamera.stamp.api";

    /**
     * Mutable and updated only by refreshUrl; after changing the system property, call refreshUrl
     * for the new value to take effect.
     */
    public static String STAMP_API_URL;

    static {
        refreshUrl();
    }

    public static void refreshUrl() {
        // Falls back to the built-in address when the property is unset.
        STAMP_API_URL = System.getProperty(STAMP_API_SETTING, "https://api.stamps.example/properties/camera");
    }

    public static final String EDIT_PHOTO_STAMP_IMAGE_DATA                   = "EDIT_PHOTO_STAMP_IMAGE_DATA";
    /**
     * These names serve both as Intent extra keys and as shared-preference keys, so
     * getPrepareBitmap copies extras into preferences under the same names.
     */
    public static final String EDIT_PHOTO_TYPE_CONTENT_PROVIDER_RESOLVABLE   = "EDIT_PHOTO_TYPE_CONTENT_PROVIDER_RESOLVABLE";
    public static final String EDIT_PHOTO_TYPE_SD_CARD_RESOLVABLE            = "EDIT_PHOTO_TYPE_SD_CARD_RESOLVABLE";
    public static final String EDITED_PHOTO_SAVE_PATH                        = "EDITED_PHOTO_SAVE_PATH";

    private static void initializeOpenCamera ()
    {
        System.gc();
    }

    /**
     * Returns the written path, or null in three cases: the bitmap is null, no save path is stored
     * (the default is empty), or the file cannot be opened. JPEG quality is 100, and the stream is
     * closed before the gallery registration.
     */
    public static String setResultAt(Context c, Bitmap b)
    {
        String path = null;
        if (b == null) {
            // なにもしない
        } else {
            String nextPath = PreferenceUtils.getSharedPreference(c).getString(OpenCamera.EDITED_PHOTO_SAVE_PATH, "");
            if (!StringUtils.isEmpty(nextPath)) {
                try {
                    FileOutputStream fOutStream = new FileOutputStream(new File(nextPath));
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fOutStream);

                    StreamUtils.closeQuietly(fOutStream);

                    FileUtils.registJpegToGallaryDB(c.getContentResolver(), nextPath);

                    path = nextPath;
                } catch (FileNotFoundException e) {
                    GLog.exceptionDebuggable(e);
                }
            }

        }

        return path;
    }

    /**
     * intent.getData()を利用して
     * bitmapを作成。
     */
    public static Bitmap getPrepareBitmap (Bitmap bitmap, Context context, Intent intent)
    {
        if (bitmap != null) {

            // 静的に作成したbitmapやfilterの結果などでbitmapが存在する場合はそれを返す
            return bitmap;

        } else if (context == null || intent == null) {

            return null;

        } else {

            final Context appContext = context.getApplicationContext();
            Bitmap respBitmap = null;
            // Requests a garbage collection before decoding a full-size image.
            initializeOpenCamera();

            try {

                final Uri uri = intent.getData();

                // The content-provider flag is checked first, so it wins when both flags are set;
                // with neither flag, nothing is decoded.
                if (intent.getBooleanExtra(EDIT_PHOTO_TYPE_CONTENT_PROVIDER_RESOLVABLE, false)) {

                    // dataはcontentProviderを介する
                    Cursor cursor = appContext.getContentResolver()
                            .query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

                    int orientation = 0;
                    try {
                        // Orientation is taken only when the query returns exactly one row;
                        // otherwise the image is decoded with 0 degrees. The finally block closes
                        // the cursor even if reading fails.
                        if (cursor != null && cursor.getCount() == 1){
                            cursor.moveToFirst();
                            orientation = cursor.getInt(0);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // The target size is the screen width from DEFAULT_PHOTO_SIZE. For file URIs,
                    // the rotation comes from the file at uri.getPath() instead of the media
                    // store.
                    respBitmap = BitmapUtils.CreateUtils.getSubSampledAndOrientationRevicedBitmapFromStream(
                            appContext.getContentResolver(),
                            intent.getData(),
                            OCConsts.DEFAULT_PHOTO_SIZE(appContext.getResources()),
                            orientation);

                } else if (intent.getBooleanExtra(EDIT_PHOTO_TYPE_SD_CARD_RESOLVABLE, false)) {
                    // dataがどこかを指す
                    respBitmap = BitmapUtils.CreateUtils.getSubSampledAndOrientationRevicedBitmapFromStream(
                            appContext.getContentResolver(),
                            uri,
                            OCConsts.DEFAULT_PHOTO_SIZE(appContext.getResources()),
                            BitmapUtils.OptionsUtils.getRotateDegree(uri.getPath()));

                } else {
                    // 不正なリクエストが送られただけ
                    respBitmap = null;
                }

                // Without a save path or a source flag, the method returns null even when a bitmap
                // was decoded, and preferences stay unchanged. Otherwise the three values are
                // stored for setResultAt.
                final String imgSavePath = intent.getStringExtra(OpenCamera.EDITED_PHOTO_SAVE_PATH);
                final boolean fromContentProvier = intent.getBooleanExtra(EDIT_PHOTO_TYPE_CONTENT_PROVIDER_RESOLVABLE, false);
                final boolean fromSdStorage = intent.getBooleanExtra(EDIT_PHOTO_TYPE_SD_CARD_RESOLVABLE, false);
                if (!StringUtils.isEmpty(imgSavePath) && (fromContentProvier || fromSdStorage)) {
                    PreferenceUtils.editPreferences(PreferenceUtils.getSharedPreference(appContext),
                            new PreferenceUtils.PreferencesEditAction(){
                                @Override
                                public void editAutoCommitExecute(SharedPreferences.Editor editor) {
                                    editor.putString(EDITED_PHOTO_SAVE_PATH, imgSavePath);
                                    editor.putBoolean(EDIT_PHOTO_TYPE_CONTENT_PROVIDER_RESOLVABLE, fromContentProvier);
                                    editor.putBoolean(EDIT_PHOTO_TYPE_SD_CARD_RESOLVABLE, fromSdStorage);
                                }
                            });
                } else {

                    return null;

                }

            } catch (Exception e) {
                // Any exception is logged, and the method returns whatever was decoded before it,
                // which may be null.
                GLog.exceptionDebuggable(e);
            }

            return respBitmap;
        }
    }

}
