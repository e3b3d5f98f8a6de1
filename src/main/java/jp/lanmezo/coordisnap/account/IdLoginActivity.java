/*
 * Lets the user log in either with an ID and password or through one of four social login buttons.
 * The ID and password must each be 5 to 15 characters, and they are sent to the server as an HTTP
 * Basic authorization header. Both paths store the session and call setResult(RESULT_OK) before
 * finishing, so the caller that used startIdLoginActivity gets the outcome in its own
 * onActivityResult. The social login helpers are created in onCreate. They depend on this activity
 * forwarding its activity results, permission results and, for the Google helper, onResume.
 */
package jp.lanmezo.coordisnap.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.view.LoginButtonWithFacebook;
import jp.lanmezo.coordisnap.view.LoginButtonWithLine;
import jp.lanmezo.coordisnap.view.LoginButtonWithTwitter;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class IdLoginActivity extends EditDialogActivity {


    private EditText userIdEdit;
    private EditText passwordEdit;
    private GooglePlusLogin googlePlusLogin;
    private LoginButtonWithFacebook loginButtonWithFacebook;
    private LoginButtonWithTwitter loginButtonWithTwitter;
    private LoginButtonWithLine loginButtonWithLine;

    /**
     * Starting through the Fragment rather than its host activity sends the result back to that
     * fragment's onActivityResult.
     */
    public static void startIdLoginActivity(Fragment caller, int requestCode) {
        Intent intent = new Intent(caller.getActivity(), IdLoginActivity.class);
        caller.startActivityForResult(intent, requestCode);
    }

    public static void startIdLoginActivity(Activity caller, int requestCode) {
        Intent intent = new Intent(caller, IdLoginActivity.class);
        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_with_id);

        ToolbarInitializeHelper.initialize(this, getResources().getString(R.string.login));

        userIdEdit = (EditText)findViewById(R.id.userIdEdit);
        passwordEdit = (EditText)findViewById(R.id.passwordEdit);
        // Pressing the keyboard's Done action on the password field submits just like the login
        // button. Returning false leaves the event unconsumed, so the editor's default handling
        // still runs.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                return false;
            }
        });

        Button loginBtn = (Button) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        TextView reminderView = (TextView) findViewById(R.id.reminder);
        reminderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(IdLoginActivity.this, Constants.PAGE_URL_REMINDER, getString(R.string.forget_id_pass));
            }
        });

        // clickable TextView
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to a drawable resource so the
        // reminder text shows the standard touch feedback. Passing true follows attribute
        // references down to that resource id.
        getBaseContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        reminderView.setBackgroundResource(outValue.resourceId);


        loginButtonWithTwitter = (LoginButtonWithTwitter)findViewById(R.id.twitter_login_button);
        // Each social button gets its own listener instance, whose label becomes the analytics
        // event label on success.
        loginButtonWithTwitter.setOnCompleteListener(new OnSocialLoginCompleteListener("Twitter"));


        loginButtonWithFacebook = (LoginButtonWithFacebook)findViewById(R.id.facebook_login_button);
        // setUp(this) ties the button to this activity, and the completion listener is set on the
        // value it returns.
        loginButtonWithFacebook.setUp(this).setOnCompleteListener(new OnSocialLoginCompleteListener("Facebook"));

        Button plusButton = (Button) findViewById(R.id.plus_login_button);
        // The Google login object is the button's click handler itself. It is kept in a field
        // because it must also receive resume, activity-result and permission callbacks.
        googlePlusLogin = new GooglePlusLogin(this, new OnSocialLoginCompleteListener("Google"));
        plusButton.setOnClickListener(googlePlusLogin);

        loginButtonWithLine = (LoginButtonWithLine)findViewById(R.id.line_login_button);
        loginButtonWithLine.setUp(this).setOnCompleteListener(new OnSocialLoginCompleteListener("Line"));

        // In builds where Application.isBuiltForBaidu() is true, the whole social button container
        // is hidden and only ID/password login remains.
        if (Application.isBuiltForBaidu()) {
            findViewById(R.id.social_login_buttons).setVisibility(View.GONE);
        }

    }
    /**
     * Shared completion handler for all four social login buttons: a null error means the login
     * succeeded.
     */
    class OnSocialLoginCompleteListener implements LoginUser.OnCompleteListener {

        final String GAEvent ;

        public OnSocialLoginCompleteListener(String GAEvent) {
            this.GAEvent = GAEvent;
        }

        @Override
        public void onComplete(RetrofitError error) {
            // On failure only a long toast is shown and the screen stays open, so the user can try
            // again.
            if (error != null) {
                Toast.makeText(IdLoginActivity.this, "認証に失敗しました。", Toast.LENGTH_LONG).show();
            } else {
                GAHelper.sendEvent("IdLoginActivity", "Social Login", GAEvent);
                // Dismisses the progress indicator inherited from EditDialogActivity before
                // finishing through finishSuccessfully.
                progress.dismiss();
                finishSuccessfully();
            }
        }
    }

    // ID/パスワード認証
    public void login() {

        // スクリーンキーボードを隠す
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden whichever field currently
        // has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // 入力チェック
        String id = userIdEdit.getText().toString();
        // Both bounds are inclusive and counted in characters. For example, "abcd" (4) is
        // rejected, while "abcde" (5) and a 15-character ID pass. Checking stops at the first
        // invalid field, so only one toast appears.
        if (id.length() < 5 || id.length() > 15) {
            Toast.makeText(this, R.string.login_id_validation_error, Toast.LENGTH_LONG).show();
            return;
        }
        String pass = passwordEdit.getText().toString();
        if (pass.length() < 5 || pass.length() > 15) {
            Toast.makeText(this, R.string.login_password_validation_error, Toast.LENGTH_LONG).show();
            return;
        }
        auth(id, pass);
    }

    private void auth(String id, String pass) {
        // Basic auth header
        String credentials = id + ":" + pass;
        // For ID "alice" and password "secret1", the string "alice:secret1" is Base64-encoded and
        // prefixed with "Basic ". NO_WRAP keeps the encoded value on one line, because a line
        // break would corrupt the header.
        String basic = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        // サーバーリクエスト
        CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // The request is asynchronous, and its outcome arrives later through one of the two
        // callbacks below.
        api.accountLogin(basic, new ApiCallback<LoginUserInfo>() {

            @Override
            public void success(LoginUserInfo loginUserInfo, Response response) {

                // Stores the returned session in LoginUser before reporting success, so the caller
                // sees a logged-in state once it resumes.
                LoginUser.init(loginUserInfo);
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                Toast.makeText(IdLoginActivity.this, R.string.msg_login_completed, Toast.LENGTH_SHORT).show();
                // Clears the birthday-dialog preference on this path, just as finishSuccessfully
                // does on the social path.
                PreferencesUtils.putBirthDayDialogEnable(false);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request only shows a toast and leaves the form filled in for another
                // attempt.
                Toast.makeText(IdLoginActivity.this, getString(R.string.login_error_msg), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Used by the social login path. It marks success for the caller and clears the
     * birthday-dialog preference before closing.
     */
    public void finishSuccessfully() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);

        PreferencesUtils.putBirthDayDialogEnable(false);

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (googlePlusLogin != null) {
            // Lets the Google login helper react each time the activity comes back to the
            // foreground.
            googlePlusLogin.onActivityResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to all four helpers without filtering on requestCode here. The
        // Line helper is not given resultCode.
        googlePlusLogin.onActivityResult(requestCode, resultCode, data);
        loginButtonWithFacebook.onActivityResult(requestCode, resultCode, data);
        loginButtonWithTwitter.onActivityResult(requestCode, resultCode, data);
        loginButtonWithLine.onActivityResult(requestCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the Google login helper receives permission results.
        googlePlusLogin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
