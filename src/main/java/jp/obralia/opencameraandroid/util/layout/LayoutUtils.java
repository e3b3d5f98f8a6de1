package jp.obralia.opencameraandroid.util.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Layout inflation and view sizing helpers.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * Inflates the layout. With a root the inflated view is attached to it and the root is returned
     * (as LayoutInflater.inflate(int, ViewGroup)); without one the new view is returned unattached.
     */
    public static android.view.View inflate(Context context, int layoutResId, ViewGroup root) {
        return getSystemLayoutInflater(context).inflate(layoutResId, root);
    }

    /** The context's layout inflater service. */
    public static LayoutInflater getSystemLayoutInflater(Context context) {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Helpers for a single view. The name shadows android.view.View inside LayoutUtils, so the
     * framework class is written out in full here.
     */
    public static final class View {

        private View() {
        }

        /**
         * Sets the view's layout width and height in pixels, keeping its other layout parameters
         * (margins, rules). A view without layout parameters gets plain ViewGroup.LayoutParams;
         * its parent converts them when it is added.
         */
        public static void setSize(android.view.View view, int width, int height) {
            if (view == null) {
                return;
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(width, height);
            } else {
                params.width = width;
                params.height = height;
            }
            view.setLayoutParams(params);
        }

        /**
         * Sets the background drawable on every API level (setBackground exists only from API 16).
         */
        @SuppressWarnings("deprecation")
        public static void setBackground(android.view.View view, Drawable drawable) {
            if (view == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
    }
}
