package jp.obralia.opencameraandroid.util.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.obralia.opencameraandroid.OCConsts;
import jp.obralia.opencameraandroid.R;
import jp.obralia.opencameraandroid.util.AlertUtils;
import jp.obralia.opencameraandroid.util.GLog;
import jp.obralia.opencameraandroid.util.PreferenceUtils;

/**
 * Takes a photo with the device's camera app for the photo editor (CAPTURE_IMAGE).
 *
 * <p>The camera app writes the picture into a new media store entry (or, before Android 7 when the
 * media store refuses one, into a file in the app's external pictures folder). The entry's URI and
 * file path are kept in the module's preferences, because many camera apps return no data: after
 * the result, {@link #getLatestCreateCameraCaptureFilePath(Context)} gives the file back.
 */
public final class CameraUtils {

    static final String PREF_LATEST_CAPTURE_PATH = "CAMERA_LATEST_CAPTURE_FILE_PATH";
    static final String PREF_LATEST_CAPTURE_URI = "CAMERA_LATEST_CAPTURE_URI";

    private CameraUtils() {
    }

    /** True when the device has a camera and an app that takes pictures for others. */
    public static boolean isCameraAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean hasCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                : pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        return hasCamera && new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(pm) != null;
    }

    /** True when shared storage is mounted and writable. */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the camera app for CAPTURE_IMAGE. Shows the no-camera alert when the device has no
     * camera app and the no-SD alert when storage is not writable or no output could be made;
     * returns whether the camera was started.
     */
    public static boolean startCameraActivity(Activity activity) {
        if (!isCameraAvailable(activity)) {
            AlertUtils.getAlertDialog(activity, R.string.no_camera_title, R.string.no_camera_message).show();
            return false;
        }
        if (!isExternalStorageWritable()) {
            AlertUtils.getAlertDialog(activity, R.string.no_sd_title, R.string.no_sd_message).show();
            return false;
        }
        Uri output = createCaptureOutput(activity);
        if (output == null) {
            AlertUtils.getAlertDialog(activity, R.string.no_sd_title, R.string.no_sd_message).show();
            return false;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, OCConsts.ACTIVITY_REQUEST_CODE.CAPTURE_IMAGE.getValue());
            return true;
        } catch (ActivityNotFoundException e) {
            GLog.exceptionDebuggable(e);
            AlertUtils.getAlertDialog(activity, R.string.no_camera_title, R.string.no_camera_message).show();
            return false;
        }
    }

    /**
     * The file the last camera start asked the camera app to write, when the camera app wrote it
     * (it exists and is not empty); otherwise null.
     */
    public static String getLatestCreateCameraCaptureFilePath(Context context) {
        SharedPreferences prefs = PreferenceUtils.getSharedPreference(context);
        String path = prefs.getString(PREF_LATEST_CAPTURE_PATH, null);
        if (path == null || path.length() == 0) {
            String uri = prefs.getString(PREF_LATEST_CAPTURE_URI, null);
            path = uri == null ? null : queryDataPath(context, Uri.parse(uri));
        }
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return (file.isFile() && file.length() > 0) ? file.getAbsolutePath() : null;
    }

    /**
     * Makes the place the camera app writes to and remembers it. Returns null when neither a media
     * store entry nor (before Android 7, where file URIs may still be shared) a file could be made.
     */
    private static Uri createCaptureOutput(Context context) {
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        Uri uri = null;
        String path = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                path = queryDataPath(context, uri);
            }
        } catch (Exception e) {
            GLog.exceptionDebuggable(e);
            uri = null;
        }
        if (uri == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
                File file = new File(dir, name + ".jpg");
                uri = Uri.fromFile(file);
                path = file.getAbsolutePath();
            }
        }
        if (uri == null) {
            return null;
        }
        final String savedUri = uri.toString();
        final String savedPath = path;
        PreferenceUtils.editPreferences(PreferenceUtils.getSharedPreference(context),
                new PreferenceUtils.PreferencesEditAction() {
                    @Override
                    public void editAutoCommitExecute(SharedPreferences.Editor editor) {
                        editor.putString(PREF_LATEST_CAPTURE_URI, savedUri);
                        editor.putString(PREF_LATEST_CAPTURE_PATH, savedPath);
                    }
                });
        return uri;
    }

    @SuppressWarnings("deprecation")
    private static String queryDataPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            GLog.exceptionDebuggable(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
