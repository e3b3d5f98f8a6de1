package jp.obralia.opencameraandroid.util.transition;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;

import jp.obralia.opencameraandroid.OCConsts;
import jp.obralia.opencameraandroid.util.GLog;
import jp.obralia.opencameraandroid.util.image.bitmap.BitmapUtils;

/**
 * Starts the photo editor's sub-screens for a result and classifies the codes that come back
 * (OCConsts.ACTIVITY_REQUEST_CODE / ACTIVITY_RESULT_CODE).
 *
 * <p>The image editing screens (cut, balance filter) are reached through intent actions inside the
 * host app's package: the image to edit is written to the app's cache directory and its path is
 * passed as {@link #EXTRA_EDIT_TARGET_IMAGE_PATH}; the screen returns SUCCESS after writing its
 * result into the cache directory under the name the editor reads back ("CUT_IMAGE.png",
 * "BALANCE_FILTER_IMAGE.png", see BitmapUtils.TemporaryStoredBitmapAccessor). When the host app
 * has no such screen the matching menu button is hidden.
 */
public final class ActivityUtils {

    public static final String ACTION_CUT_IMAGE = "jp.obralia.opencameraandroid.action.CUT_IMAGE";
    public static final String ACTION_BALANCE_FILTER_IMAGE = "jp.obralia.opencameraandroid.action.BALANCE_FILTER_IMAGE";
    public static final String EXTRA_EDIT_TARGET_IMAGE_PATH = "EDIT_TARGET_IMAGE_PATH";

    static final String EDIT_TARGET_IMAGE_FILE_NAME = "EDIT_TARGET_IMAGE.png";

    private ActivityUtils() {
    }

    public static boolean isSuccessResultCode(int resultCode) {
        return resultCode == OCConsts.ACTIVITY_RESULT_CODE.SUCCESS.getValue();
    }

    public static boolean isCameraActivityRequestCode(int requestCode) {
        return requestCode == OCConsts.ACTIVITY_REQUEST_CODE.CAPTURE_IMAGE.getValue();
    }

    public static boolean isGalleryActivityRequestCode(int requestCode) {
        return requestCode == OCConsts.ACTIVITY_REQUEST_CODE.GALLERY_IMAGE.getValue();
    }

    public static boolean isCutActivityRequestCode(int requestCode) {
        return requestCode == OCConsts.ACTIVITY_REQUEST_CODE.ACTIVITY_CUT.getValue();
    }

    public static boolean isFilterActivityRequestCode(int requestCode) {
        return requestCode == OCConsts.ACTIVITY_REQUEST_CODE.ACTIVITY_FILTER.getValue();
    }

    public static boolean isBalanceFilterActivityRequestCode(int requestCode) {
        return requestCode == OCConsts.ACTIVITY_REQUEST_CODE.ACTIVITY_BALANCE_FILTER.getValue();
    }

    /**
     * Opens the gallery to pick one image (GALLERY_IMAGE). The picked image comes back as a media
     * store URI in the result's data. When no gallery app takes ACTION_PICK, falls back to any
     * app that offers image content. Returns false when no app can pick an image.
     */
    public static boolean startGalleryActivity(Activity activity) {
        // The system resolves the images collection's type (vnd.android.cursor.dir/image) itself;
        // setType would clear the data URI.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (start(activity, pick, OCConsts.ACTIVITY_REQUEST_CODE.GALLERY_IMAGE.getValue())) {
            return true;
        }
        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.setType("image/*");
        content.addCategory(Intent.CATEGORY_OPENABLE);
        return start(activity, content, OCConsts.ACTIVITY_REQUEST_CODE.GALLERY_IMAGE.getValue());
    }

    /** True when the host app has a screen for cutting out part of an image. */
    public static boolean canStartCutActivity(Context context) {
        return canResolve(context, editIntent(context, ACTION_CUT_IMAGE));
    }

    /** True when the host app has a screen for the brightness/contrast (balance) filter. */
    public static boolean canStartBalanceFilterActivity(Context context) {
        return canResolve(context, editIntent(context, ACTION_BALANCE_FILTER_IMAGE));
    }

    /** Starts the cut screen (ACTIVITY_CUT) on the image. Returns false when it could not start. */
    public static boolean startCutActivity(Activity activity, Bitmap target) {
        return startEditActivity(activity, ACTION_CUT_IMAGE, target,
                OCConsts.ACTIVITY_REQUEST_CODE.ACTIVITY_CUT.getValue());
    }

    /**
     * Starts the balance filter screen (ACTIVITY_BALANCE_FILTER) on the image. Returns false when it
     * could not start.
     */
    public static boolean startBalanceFilterActivity(Activity activity, Bitmap target) {
        return startEditActivity(activity, ACTION_BALANCE_FILTER_IMAGE, target,
                OCConsts.ACTIVITY_REQUEST_CODE.ACTIVITY_BALANCE_FILTER.getValue());
    }

    private static boolean startEditActivity(Activity activity, String action, Bitmap target, int requestCode) {
        if (activity == null || target == null) {
            return false;
        }
        Intent intent = editIntent(activity, action);
        if (!canResolve(activity, intent)) {
            return false;
        }
        File file = BitmapUtils.TemporaryStoredBitmapAccessor.saveBitmapToLocalTmp(activity, target, EDIT_TARGET_IMAGE_FILE_NAME);
        if (file == null) {
            return false;
        }
        intent.putExtra(EXTRA_EDIT_TARGET_IMAGE_PATH, file.getAbsolutePath());
        return start(activity, intent, requestCode);
    }

    private static Intent editIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    private static boolean canResolve(Context context, Intent intent) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        return pm != null && intent.resolveActivity(pm) != null;
    }

    /**
     * Starts the intent for a result; false when the system finds no activity for it.
     */
    private static boolean start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            GLog.exceptionDebuggable(e);
            return false;
        }
    }
}
