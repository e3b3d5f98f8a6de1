/*
 * Base class for settings screens hosted by SettingActivity. It keeps the instance across
 * configuration changes and forwards screen titles to the host through TitleChangeListener. It
 * also offers navigation helpers that cast the host to SettingActivity, and a Yes/No confirmation
 * dialog with an optional consent checkbox. The host must implement TitleChangeListener and be a
 * SettingActivity; otherwise onAttach or the navigation helpers throw ClassCastException.
 */
package jp.lanmezo.coordisnap.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import jp.lanmezo.coordisnap.R;

public class SettingBaseFragment extends Fragment {
    public interface TitleChangeListener {
        void setTitle(String title);
    }

    /**
     * Set in onAttach; stays null before attach, so setToolbarTitle does nothing then.
     */
    private TitleChangeListener titleChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);//回転しても復元するように
    }

    protected void setToolbarTitle(int arrayId) {
        if(titleChangeListener != null) {
            titleChangeListener.setTitle(getString(arrayId));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement the listener.
        titleChangeListener = (TitleChangeListener)context;
    }

    protected void addFragment(Fragment fragment) {
        ((SettingActivity) getActivity()).addFragment(fragment);
    }

    public interface OkButtonTap {
        void onTap();
    }

    /**
     * The dialog title is always alert_dialog_title. When checkboxMessage is non-null, the
     * checkbox layout is added and Yes starts disabled until the box is ticked.
     */
    protected void showDialog(@NonNull String message, @Nullable String checkboxMessage, @NonNull final OkButtonTap okButtonTap) {

        View view = View.inflate(getActivity(), R.layout.logout_checkbox, null);

        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.alert_dialog_title);

        boolean hasCheckbox = checkboxMessage != null;
        if(hasCheckbox) {
            checkbox.setText(checkboxMessage);
            alertDialogBuilder.setView(view);
        }

        alertDialogBuilder.setMessage(message);

        // No listener is set here; the real handler is attached to the button after show, which
        // replaces the auto-dismiss behaviour, so dismiss is called by hand below.
        alertDialogBuilder.setPositiveButton(R.string.yes, null);
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.create();
        final AlertDialog dialog = alertDialogBuilder.show();

        // getButton returns a button only once the dialog is shown, so this must follow show.
        final Button buttonOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if(hasCheckbox) {
            buttonOK.setEnabled(false);

            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Yes is enabled exactly while the box is ticked, so unticking disables it
                    // again.
                    buttonOK.setEnabled(checkbox.isChecked());
                }
            });
        }

        /**
         * ポジティブのボタンにリスナをセットする
         */
        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The callback runs before the dialog is dismissed.
                okButtonTap.onTap();

                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing when detached, because there is no host to pop from.
     */
    protected void popBackFragment() {
        if(getActivity() != null) {
            ((SettingActivity) getActivity()).fragmentPopBack();
        }
    }
}
