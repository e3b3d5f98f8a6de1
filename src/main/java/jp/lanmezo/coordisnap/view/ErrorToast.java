/*
 * Shows one shared error toast, vertically centered and long, built once from the error_toast
 * layout with the first activity passed in. show() skips the call while the toast's view still has
 * a window token, so repeated errors do not stack.
 */
package jp.lanmezo.coordisnap.view;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import jp.lanmezo.coordisnap.R;

public class ErrorToast {
    private static Toast toast;

    public static void show(final FragmentActivity activity) {
        if (toast == null) {
            final View layout = LayoutInflater.from(activity).inflate(R.layout.error_toast, null);

            toast = new Toast(activity);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
        }

        // A non-null window token means the toast is still on screen.
        if (toast.getView().getWindowToken() == null) {
            toast.show();
        }
    }
}
