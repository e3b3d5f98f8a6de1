/*
 * Sizes a dialog's window as fractions of the screen's pixel dimensions. The overloads only choose
 * the fractions, and every one ends in the four-argument setDefaultSize.
 */
package jp.lanmezo.coordisnap.util;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DialogUtils {

    public static void setDefaultSize(Dialog dialog) {
        setDefaultSize(dialog, 0.8, 0d);
    }

    public static void setDefaultListSize(Dialog dialog) {
        setDefaultSize(dialog, 0.8, 0.80);
    }

    public static void setDefaultListSize(Dialog dialog, Double widthRate, Double heightRate) {
        setDefaultSize(dialog, widthRate, heightRate);
    }

    /**
     * Width is always set, but height changes only when heightRate is positive, so 0 keeps the
     * window's current height. On a 1080-pixel-wide screen, 0.8 gives a width of 864 pixels.
     */
    public static void setDefaultSize(Dialog dialog, Double widthRate, Double heightRate) {

        DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();

        int dialogWidth = (int) (dm.widthPixels * widthRate);

        WindowManager.LayoutParams layoutparameter = dialog.getWindow().getAttributes();
        layoutparameter.width = dialogWidth;

        if (heightRate > 0) {
            int dialogHeight = (int) (dm.heightPixels * heightRate);
            layoutparameter.height = dialogHeight;
        }

        dialog.getWindow().setAttributes(layoutparameter);
    }

}
