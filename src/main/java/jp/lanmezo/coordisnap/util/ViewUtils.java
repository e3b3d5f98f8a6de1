package jp.lanmezo.coordisnap.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.lanmezo.coordisnap.R;

/**
 * Small helpers shared by the screens for views and dialogs.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Gives the view the theme's touch feedback (selectableItemBackground, a ripple from API 21).
     * From API 23 it is drawn as the foreground, so it also shows over images; before that only a
     * FrameLayout has a foreground, and other views get it as background when they have none.
     */
    public static void addRippleEffectView(View view) {
        TypedValue outValue = new TypedValue();
        // A theme without the attribute leaves the view unchanged.
        if (!view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                || outValue.resourceId == 0) {
            return;
        }
        Drawable ripple = ContextCompat.getDrawable(view.getContext(), outValue.resourceId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setForeground(ripple);
        } else if (view instanceof FrameLayout) {
            ((FrameLayout) view).setForeground(ripple);
        } else if (view.getBackground() == null) {
            view.setBackgroundResource(outValue.resourceId);
        }
    }

    /**
     * Asks whether to leave the screen. Yes finishes the activity, no only closes the dialog.
     */
    public static void backButtonFinishConfirm(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * The bitmap the image view shows, or null when it shows none or a drawable that is not a
     * bitmap.
     */
    @Nullable
    public static Bitmap getBitmapImageView(ImageView imageView) {
        if (imageView == null) {
            return null;
        }
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * Colour value of a colour resource, the same on every API level.
     */
    public static int getColor(Context context, @ColorRes int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
}
