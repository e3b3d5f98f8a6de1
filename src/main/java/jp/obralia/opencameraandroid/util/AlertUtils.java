package jp.obralia.opencameraandroid.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.obralia.opencameraandroid.R;

/**
 * Builds the photo editor's alert dialogs. Each method returns the dialog unshown; callers call
 * show(). The context must be an Activity (dialogs need a window token).
 */
public final class AlertUtils {

    private AlertUtils() {
    }

    /** A notice with a single OK button that only closes it. */
    public static AlertDialog getAlertDialog(Context context, int titleResId, int messageResId) {
        return getAlertDialog(context, context.getString(titleResId), context.getString(messageResId));
    }

    /** A notice with a single OK button that only closes it. */
    public static AlertDialog getAlertDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_button_ok, null)
                .create();
    }

    /**
     * A yes/no question: OK runs the listener, NO only closes the dialog. Back also closes it.
     */
    public static AlertDialog getSelectableAlertDialog(Context context, int titleResId, int messageResId,
                                                       DialogInterface.OnClickListener onOk) {
        return getOkNoAlertDialog(context, titleResId, context.getString(messageResId), onOk, null);
    }

    /**
     * OK and NO each run their listener (a null listener only closes the dialog). When a NO
     * listener is given the dialog cannot be cancelled with back or an outside touch, so exactly
     * one of the two listeners runs.
     */
    public static AlertDialog getOkNoAlertDialog(Context context, int titleResId, int messageResId,
                                                 DialogInterface.OnClickListener onOk,
                                                 DialogInterface.OnClickListener onNo) {
        return getOkNoAlertDialog(context, titleResId, context.getString(messageResId), onOk, onNo);
    }

    /** As {@link #getOkNoAlertDialog(Context, int, int, DialogInterface.OnClickListener, DialogInterface.OnClickListener)} with a ready message text. */
    public static AlertDialog getOkNoAlertDialog(Context context, int titleResId, String message,
                                                 DialogInterface.OnClickListener onOk,
                                                 DialogInterface.OnClickListener onNo) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(R.string.alert_button_ok, onOk)
                .setNegativeButton(R.string.alert_button_no, onNo)
                .create();
        if (onNo != null) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }
}
