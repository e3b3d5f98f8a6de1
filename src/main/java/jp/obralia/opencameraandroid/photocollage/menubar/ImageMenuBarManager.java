package jp.obralia.opencameraandroid.photocollage.menubar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.obralia.opencameraandroid.R;
import jp.obralia.opencameraandroid.image.memento.ImageMementableManager;
import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import jp.obralia.opencameraandroid.photocollage.ui.photosorter.SortableImage;
import jp.obralia.opencameraandroid.util.ScreenUtils;
import jp.obralia.opencameraandroid.util.layout.LayoutUtils;
import jp.obralia.opencameraandroid.util.tracker.TrackUtils;
import jp.obralia.opencameraandroid.util.transition.ActivityUtils;

/**
 * The pop-up menu bar for the selected image of the collage, shown over the collage window
 * (PhotoEditActivity.mMainRelativeLayout) just above the touch point (below it near the top).
 *
 * <p>Photos get popup_menu_bar_normal (cut, balance filter, front, back, delete), stamps
 * popup_menu_bar_nofilters (front, back, delete). Cut and balance filter show only when the host
 * app has those screens (ActivityUtils). Front and back move the image one layer and keep the bar
 * open; delete, cut and balance filter close it. Every change can be undone.
 */
public class ImageMenuBarManager {

    private static final float BAR_HEIGHT_DP = 48f;
    private static final float TOUCH_GAP_DP = 24f;
    private static final String TRACK_CATEGORY = "IMAGE_MENU";

    private final PhotoEditActivity mActivity;
    private View mMenuBar;

    public ImageMenuBarManager(PhotoEditActivity activity) {
        mActivity = activity;
    }

    /** True while the bar is shown. */
    public boolean isShowing() {
        return mMenuBar != null && mMenuBar.getParent() != null;
    }

    /**
     * Shows the bar for the selected image near the touch point.
     *
     * @param touchY           the touch's y in collage pixels
     * @param isNeedFilterMenu true for a photo (with cut and filter), false for a stamp
     */
    public void showMenuBar(Resources res, int touchY, boolean isNeedFilterMenu) {
        hideMenuBar();
        RelativeLayout parent = mActivity.mMainRelativeLayout;
        if (parent == null) {
            return;
        }
        View bar = LayoutUtils.inflate(mActivity,
                isNeedFilterMenu ? R.layout.popup_menu_bar_normal : R.layout.popup_menu_bar_nofilters, null);
        setUpButtons(bar);

        int barHeight = ScreenUtils.getPixel(res, BAR_HEIGHT_DP);
        int gap = ScreenUtils.getPixel(res, TOUCH_GAP_DP);
        int top = touchY - barHeight - gap;
        if (top < 0) {
            top = touchY + gap;
        }
        if (parent.getHeight() > 0) {
            top = Math.min(top, parent.getHeight() - barHeight);
        }
        top = Math.max(0, top);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, barHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = top;
        parent.addView(bar, params);
        mMenuBar = bar;
    }

    /** Removes the bar when shown. */
    public void hideMenuBar() {
        if (mMenuBar != null) {
            ViewGroup parent = (ViewGroup) mMenuBar.getParent();
            if (parent != null) {
                parent.removeView(mMenuBar);
            }
            mMenuBar = null;
        }
    }

    private void setUpButtons(View bar) {
        View cut = bar.findViewById(R.id.cutButton);
        if (cut != null) {
            cut.setVisibility(ActivityUtils.canStartCutActivity(mActivity) ? View.VISIBLE : View.GONE);
            cut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bitmap target = getSelectedBitmap();
                    TrackUtils.GAEvent(mActivity, TRACK_CATEGORY, "CUT");
                    hideMenuBar();
                    ActivityUtils.startCutActivity(mActivity, target);
                }
            });
        }
        View balance = bar.findViewById(R.id.balanceFilterButton);
        if (balance != null) {
            balance.setVisibility(ActivityUtils.canStartBalanceFilterActivity(mActivity) ? View.VISIBLE : View.GONE);
            balance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bitmap target = getSelectedBitmap();
                    TrackUtils.GAEvent(mActivity, TRACK_CATEGORY, "BALANCE_FILTER");
                    hideMenuBar();
                    ActivityUtils.startBalanceFilterActivity(mActivity, target);
                }
            });
        }
        View up = bar.findViewById(R.id.upButton);
        if (up != null) {
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackUtils.GAEvent(mActivity, TRACK_CATEGORY, "UP");
                    moveSelected(1);
                }
            });
        }
        View down = bar.findViewById(R.id.downButton);
        if (down != null) {
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackUtils.GAEvent(mActivity, TRACK_CATEGORY, "DOWN");
                    moveSelected(-1);
                }
            });
        }
        View trash = bar.findViewById(R.id.trashButton);
        if (trash != null) {
            trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackUtils.GAEvent(mActivity, TRACK_CATEGORY, "TRASH");
                    deleteSelected();
                }
            });
        }
    }

    private String getSelectedUUID() {
        if (mActivity.mPhotoView == null || mActivity.mPhotoView.mCurrentSelectImage == null) {
            return null;
        }
        return mActivity.mPhotoView.mCurrentSelectImage.mUUID;
    }

    private Bitmap getSelectedBitmap() {
        SortableImage img = getManager().findSortableImage(getSelectedUUID());
        return img == null ? null : img.getBitmap();
    }

    private ImageMementableManager getManager() {
        return mActivity.mImageMementoManager;
    }

    private void moveSelected(int layers) {
        if (getManager().moveSortableImage(getSelectedUUID(), layers)) {
            mActivity.invalidate();
        }
    }

    private void deleteSelected() {
        hideMenuBar();
        if (getManager().removeSortableImage(getSelectedUUID())) {
            mActivity.mPhotoView.mCurrentSelectImage = null;
            mActivity.invalidate();
        }
    }
}
