/*
 * Shows the account settings screen: how the user is logged in, an email row that opens an email
 * editor, a withdraw row, and a registration prompt for users that LoginUser.isRomUser reports.
 * setLoginInfo fills the views from LoginUser and UserExtraInfo.instance; it runs in onCreateView
 * and again in onResume, so values changed on screens opened from here appear on return.
 * Withdrawal goes through the base confirmation dialog and then doWithdraw, which shows progress
 * and clears canBack so popBackFragment does nothing until the request succeeds.
 */
package jp.lanmezo.coordisnap.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserExtraInfo;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;

/**
 * 設定画面:アカウント設定
 */
public class AccountSettingsFragment extends SettingBaseFragment {

    /**
     * Cleared while a withdrawal request is running, so back navigation through popBackFragment is
     * ignored. It is set again only in the success callback.
     */
    private boolean canBack = true;

    private TextView loginId;
    private TextView mail;

    private LinearLayout loginPrompt;
    private LinearLayout loginInfo;
    private LinearLayout mailInfo;

    /**
     * Passed to IdRegisterActivity with the hosting activity, so the registration result is
     * delivered to that activity.
     */
    public static final int REQUEST_CODE_REGISTER = 1111;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_settings, null);

        final LoadingProgressBar progressBar = (LoadingProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        mailInfo = (LinearLayout) view.findViewById(R.id.mail_row);
        mailInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email currently shown is handed to the editor as its starting value.
                addFragment(EditEmailFragment.create(mail.getText().toString()));
            }
        });

        view.findViewById(R.id.withdraw_row).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final String withdrawTitle = AccountSettingsFragment.this.getContext().getResources().getString(R.string.withdraw_confirm_message_title);
                final String withdrawBody = AccountSettingsFragment.this.getContext().getResources().getString(R.string.withdraw_confirm_message_body);
                // The body text is passed as the checkbox label, so the Yes button stays disabled
                // until the user ticks that box.
                showDialog(withdrawTitle, withdrawBody, new OkButtonTap() {
                    @Override
                    public void onTap() {
                        doWithdraw(progressBar);
                    }
                });
            }
        });

        loginPrompt = (LinearLayout) view.findViewById(R.id.login_prompt);
        loginInfo = (LinearLayout) view.findViewById(R.id.login_id_info);
        loginId = (TextView) view.findViewById(R.id.login_id_text);
        mail = (TextView) view.findViewById(R.id.mail);

        // Runs after every view above is found, because setLoginInfo uses all of them.
        setLoginInfo();

        return view;
    }

    private void setLoginInfo() {
        // Shows an empty string when there is no UserExtraInfo.
        mail.setText(UserExtraInfo.instance == null ? "" : UserExtraInfo.instance.email);

        // These users see only the prompt; the login and email rows are hidden.
        if (LoginUser.isRomUser()) {
            loginPrompt.setVisibility(View.VISIBLE);
            loginInfo.setVisibility(View.GONE);
            mailInfo.setVisibility(View.GONE);
            loginPrompt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IdRegisterActivity.startIdRegisterActivity(AccountSettingsFragment.this.getActivity(), REQUEST_CODE_REGISTER);
                }
            });
        }
        else {
            loginInfo.setVisibility(View.VISIBLE);
            mailInfo.setVisibility(View.VISIBLE);
            loginPrompt.setVisibility(View.GONE);

            // The first set flag wins in this order: Facebook, Google, Twitter, LINE, then the
            // plain login ID. With no UserExtraInfo, the login text keeps its previous value.
            if(UserExtraInfo.instance != null) {
                if (UserExtraInfo.instance.facebookLogin) {
                    loginId.setText(R.string.facebook_logged_in);
                } else if (UserExtraInfo.instance.googleplusLogin) {
                    loginId.setText(R.string.google_logged_in);
                } else if (UserExtraInfo.instance.twitterLogin) {
                    loginId.setText(R.string.twitter_logged_in);
                } else if (UserExtraInfo.instance.lineLogin) {
                    loginId.setText(R.string.line_logged_in);
                } else {
                    loginId.setText(UserExtraInfo.instance.loginId);
                }
            }
        }
    }

    private void doWithdraw(final LoadingProgressBar progressBar) {

        progressBar.setVisibility(View.VISIBLE);
        canBack = false;

        LoginUser.withdraw(new LoginUser.Callback() {
            @Override
            public void success() {

                // The fragment may have been detached while the request ran; in that case no view
                // or context is touched.
                if(getActivity() == null) {
                    return;
                }

                canBack = true;
                progressBar.setVisibility(View.GONE);

                Toast.makeText(AccountSettingsFragment.this.getActivity(), getContext().getResources().getString(R.string.withdrawed_message), Toast.LENGTH_SHORT).show();
                HomeActivity.startActivity(AccountSettingsFragment.this.getActivity(), true);
            }
        });
    }

    /**
     * Suppresses the base back navigation while a withdrawal is running.
     */
    @Override
    protected void popBackFragment() {
        if(canBack) {
            super.popBackFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the views in case an email change or registration happened on another screen.
        setLoginInfo();
        setToolbarTitle(R.string.setting_account);
    }
}
