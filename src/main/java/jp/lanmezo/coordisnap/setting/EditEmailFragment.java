package jp.lanmezo.coordisnap.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.UserExtraInfo;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 設定画面:メールアドレス変更
 * Opened from the account settings with the current address. Send posts a changed address to the
 * server; an unchanged one returns at once without a request.
 */
public class EditEmailFragment extends SettingBaseFragment {

    private static final String INITIAL = "INITIAL";

    public static EditEmailFragment create(String initialEmail) {
        EditEmailFragment fragment = new EditEmailFragment();
        Bundle args = new Bundle();
        args.putString(INITIAL, initialEmail);
        fragment.setArguments(args);
        return fragment;
    }

    private EditText text;
    private View sendButton;
    private String initial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.email_update, null);

        text = (EditText) view.findViewById(R.id.mail_edit);
        // A missing argument falls back to "".
        initial = getArguments() != null ? getArguments().getString(INITIAL, "") : "";
        // After rotation the field's saved state brings back what was typed.
        text.setText(initial);
        text.setSelection(text.getText().length());

        sendButton = view.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(R.string.mail_edit);

        // The keyboard comes up with the field focused.
        text.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    private void send() {
        final String newEmail = text.getText().toString();

        // The comparison is exact, so a change of case or spaces still counts as a change.
        if (newEmail.equals(initial)) {
            popBackFragment();
            return;
        }

        // Disabled until the reply, so one tap sends one request. A failed request shows the
        // server's message (ApiServiceGenerator) and allows another try.
        sendButton.setEnabled(false);
        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        api.accountSetEmailAddress(newEmail, new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage justMessage, Response response) {
                // The stored value is updated so the account settings show it on return.
                if (UserExtraInfo.instance != null) {
                    UserExtraInfo.instance.email = newEmail;
                    UserExtraInfo.updateWith(UserExtraInfo.instance);
                }
                initial = newEmail;
                if (getActivity() == null) {
                    return;
                }
                sendButton.setEnabled(true);
                showCompleted(justMessage != null ? justMessage.message : null);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                if (getActivity() != null) {
                    sendButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Tells the server's message (if any); closing it returns to the account settings.
     */
    private void showCompleted(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message != null ? message : "")
                .setCancelable(false)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        popBackFragment();
                    }
                })
                .show();
    }

    private void hideKeyboard() {
        if (getActivity() == null || text == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
        }
    }
}
