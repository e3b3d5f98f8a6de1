package jp.obralia.opencameraandroid.photocollage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import jp.obralia.opencameraandroid.R;
import jp.obralia.opencameraandroid.photocollage.func.addstamp.AddStampFragment;
import jp.obralia.opencameraandroid.photocollage.func.setbackgroundimage.AddBackgroundImageFragment;
import jp.obralia.opencameraandroid.util.GLog;
import jp.obralia.opencameraandroid.util.camera.CameraUtils;
import jp.obralia.opencameraandroid.util.tracker.TrackUtils;
import jp.obralia.opencameraandroid.util.transition.ActivityUtils;

/**
 * What PhotoEditActivity shows for each tab, and the add-photo chooser.
 */
public final class PhotoEditActivityHelpers {

    private PhotoEditActivityHelpers() {
    }

    /**
     * The holder view the tab's panel goes in: the three-row bar for stamps (group bar + two rows of
     * stamps), the two-row bar for backgrounds; 0 for a tab without a panel (add photo) or an
     * unknown id.
     */
    public static int getTargetImageListBarResId(String tabId) {
        if (PhotoEditActivityConsts.TAB_ID.STAMP.getId().equals(tabId)) {
            return R.id.tripleHeightListBar;
        }
        if (PhotoEditActivityConsts.TAB_ID.ADD_BACKGROUND_IMAGE.getId().equals(tabId)) {
            return R.id.doubleHeightListBar;
        }
        return 0;
    }

    /**
     * A new panel fragment for the tab: AddStampFragment for stamps, AddBackgroundImageFragment for
     * backgrounds; null for a tab without a panel.
     */
    public static Fragment getSwitchTargetFragment(String tabId) {
        if (PhotoEditActivityConsts.TAB_ID.STAMP.getId().equals(tabId)) {
            return new AddStampFragment();
        }
        if (PhotoEditActivityConsts.TAB_ID.ADD_BACKGROUND_IMAGE.getId().equals(tabId)) {
            return new AddBackgroundImageFragment();
        }
        return null;
    }

    /**
     * Asks where the photo to add comes from: the camera (CAPTURE_IMAGE) or the gallery
     * (GALLERY_IMAGE); the picture comes back in the activity's onActivityResult. Cancel closes
     * the chooser.
     */
    public static AlertDialog showPhotoSelectAlert(final Activity activity) {
        final String[] items = new String[]{
                activity.getString(R.string.alert_add_photo_btn_camera),
                activity.getString(R.string.alert_add_photo_btn_gallery)};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.alert_add_photo_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            TrackUtils.GAEvent(activity, "ADD_PHOTO", "CAMERA");
                            CameraUtils.startCameraActivity(activity);
                        } else {
                            TrackUtils.GAEvent(activity, "ADD_PHOTO", "GALLERY");
                            if (!ActivityUtils.startGalleryActivity(activity)) {
                                GLog.e("PhotoEditActivityHelpers", "No app can pick an image.");
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.alert_add_photo_btn_cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
