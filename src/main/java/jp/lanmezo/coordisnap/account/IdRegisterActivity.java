/*
 * Lets a user for whom isRomUser() holds attach a login ID and password to the current account, or
 * complete one of four social logins instead. onCreate closes the screen at once unless LoginUser
 * has user info for such a user. When the screen stays open, it shows that user's thumbnail and
 * name above the form. Both success paths store or confirm the session and then call
 * finishResultOk. That method sends a local "profile_edit_finish_broadcast", sets RESULT_OK and
 * finishes. Validation errors appear inline in errorMessage rather than as toasts.
 */
package jp.lanmezo.coordisnap.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.model.GooglePlusLogin;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.UUIDManager;
import jp.lanmezo.coordisnap.view.LoginButtonWithFacebook;
import jp.lanmezo.coordisnap.view.LoginButtonWithLine;
import jp.lanmezo.coordisnap.view.LoginButtonWithTwitter;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class IdRegisterActivity extends EditDialogActivity {

    public static final int REQUEST_ID_REGIST = 1200;

    private EditText userIdEdit;
    private EditText passwordEdit;
    private GooglePlusLogin googlePlusLogin;
    private LoginButtonWithFacebook loginButtonWithFacebook;
    private LoginButtonWithTwitter loginButtonWithTwitter;
    /**
     * Inline error line for input validation. It is hidden at the start of each attempt and shown
     * with the first failing rule.
     */
    private TextView errorMessage;
    private LoginButtonWithLine loginButtonWithLine;

    public static void startIdRegisterActivity(Activity caller, int requestCode) {
        Intent intent = new Intent(caller, IdRegisterActivity.class);
        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the on-screen keyboard from opening automatically when the form first gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.id_register);

        ToolbarInitializeHelper.initialize(this, getString(R.string.regist_id_password));

        // May be null when nobody is logged in; this case is checked right below, together with
        // the ROM-user test.
        final UserInfo userInfo = LoginUser.getUserInfo();

        // straight ROM ユーザ以外は終了。
        if (userInfo == null || !userInfo.user.isRomUser()) {
            // Logs with a fresh Exception so a stack trace is recorded. It then returns before any
            // view lookup, so none of the view fields is assigned.
            GLog.w("Lifecycle", "Lifecycle", new Exception("Not ROM user."));
            finish();
            return;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ImageView icon = (ImageView) findViewById(R.id.thumbnail);
        // Shows the current user's thumbnail and name, so the user can see which account the ID
        // and password will be attached to.
        ImageLoader.loadImage(getApplicationContext(), icon, userInfo.user.thumbnail);

        TextView nameView = (TextView)findViewById(R.id.name);
        nameView.setText(userInfo.user.userName);

        errorMessage = (TextView) findViewById(R.id.errorMessage);

        userIdEdit = (EditText)findViewById(R.id.userIdEdit);
        passwordEdit = (EditText)findViewById(R.id.passwordEdit);

        TextView policy = (TextView)findViewById(R.id.policy);
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(IdRegisterActivity.this, Constants.PAGE_URL_AGREEMENT, getString(R.string.policy));
            }
        });

        Button signupBtn = (Button)findViewById(R.id.registerBtn);
        // register is an instance field built during construction, so it already exists when
        // onCreate attaches it.
        signupBtn.setOnClickListener(register);

        loginButtonWithTwitter = (LoginButtonWithTwitter)findViewById(R.id.twitter_login_button);
        loginButtonWithTwitter.setOnCompleteListener(new OnSocialCompleteListener("Twitter"));

        loginButtonWithFacebook = (LoginButtonWithFacebook)findViewById(R.id.facebook_login_button);
        loginButtonWithFacebook.setUp(this).setOnCompleteListener(new OnSocialCompleteListener("Facebook"));

        Button plusButton = (Button) findViewById(R.id.plus_login_button);
        googlePlusLogin = new GooglePlusLogin(this, new OnSocialCompleteListener("Google"));
        plusButton.setOnClickListener(googlePlusLogin);

        loginButtonWithLine = (LoginButtonWithLine)findViewById(R.id.line_login_button);
        loginButtonWithLine.setUp(this).setOnCompleteListener(new OnSocialCompleteListener("Line"));

        if (Application.isBuiltForBaidu()) {
            findViewById(R.id.social_login_buttons).setVisibility(View.GONE);
        }
    }


    @Override
    protected int getProgressMessage() {
        return R.string.msg_signing_up;
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers in this app process
     * registered for "profile_edit_finish_broadcast" get it. It is sent before the result is set
     * and the activity finishes. No result data is attached.
     */
    private void finishResultOk() {
        Intent intent = new Intent("profile_edit_finish_broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Completion handler for the social buttons on this screen. A non-null error shows a toast and
     * keeps the screen open, while success logs an analytics event and calls finishResultOk.
     */
    private class OnSocialCompleteListener implements LoginUser.OnCompleteListener {
        private final String GAEvent;

        public OnSocialCompleteListener(String GAEvent) {
            this.GAEvent = GAEvent;
        }

        @Override
        public void onComplete(RetrofitError error) {
            if (error != null) {
                Toast.makeText(IdRegisterActivity.this, "認証に失敗しました。", Toast.LENGTH_LONG).show();
            } else {
                GAHelper.sendEvent("IdRegisterActivity", "Social Login", GAEvent);
                finishResultOk();
            }
        }
    }

    /**
     * Runs the ID/password registration: it hides the keyboard and clears the old error, validates
     * both fields, then asks the server to upgrade the current account.
     */
    final View.OnClickListener register = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();

            // Hides any earlier error first, so a later attempt that passes validation does not
            // keep showing a stale message.
            errorMessage.setVisibility(View.GONE);

            // 入力チェック
            String loginId = userIdEdit.getText().toString();
            // Same inclusive 5 to 15 character limits as the login screen. A 4-character ID shows
            // the ID error and stops before the password is checked.
            if (loginId.length() < 5 || loginId.length() > 15) {
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText(R.string.login_id_validation_error);
                return;
            }
            String password = passwordEdit.getText().toString();
            if (password.length() < 5 || password.length() > 15) {
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText(R.string.login_password_validation_error);
                return;
            }

            // サーバーリクエスト
            ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).accountUpdateNormalUserFromRom(loginId, password, UUIDManager.getInstance().uuid(), "android", new ApiCallback<LoginUserInfo>() {

                @Override
                public void success(LoginUserInfo loginUserInfo, Response response) {
                    // Replaces the stored session with the returned login info before the screen
                    // closes, so listeners see the updated account.
                    LoginUser.init(loginUserInfo);
                    finishResultOk();
                }
            });
        }
    };

    private void hideKeyboard() {
        // スクリーンキーボードを隠す
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can return null when no view has focus. In that case there is no window
        // token to pass, and nothing is hidden.
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to all four social helpers without filtering by requestCode here.
        // The Line helper takes only the request code and data.
        googlePlusLogin.onActivityResult(requestCode, resultCode, data);
        loginButtonWithFacebook.onActivityResult(requestCode, resultCode, data);
        loginButtonWithTwitter.onActivityResult(requestCode, resultCode, data);
        loginButtonWithLine.onActivityResult(requestCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        googlePlusLogin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
