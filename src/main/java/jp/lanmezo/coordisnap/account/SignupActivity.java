/*
 * Creates a new account from an ID, a password and a display name. The fields are validated
 * locally (5 to 15, 5 to 15 and 1 to 10 characters) with the first failure shown inline, and then
 * sent to the server's registration call. The screen also links to IdLoginActivity, started with
 * REQUEST_CODE_ID_LOGIN. A RESULT_OK from that login ends signup the same way a successful
 * registration does. Both endings go through doFinish, which sends SIGNUP_FINISH_BROADCAST locally
 * with SIGNUP_FINISH set to true and closes the activity.
 */
package jp.lanmezo.coordisnap.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.util.UUIDManager;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import retrofit.client.Response;

public class SignupActivity extends EditDialogActivity {

    private EditText userIdEdit;
    private EditText passwordEdit;
    private EditText nameEdit;
    private TextView errorMessage;

    /**
     * Request code for the ID login screen. onActivityResult matches it to tell that result apart
     * from others.
     */
    private static final int REQUEST_CODE_ID_LOGIN = 1;

    public static final int REQUEST_SIGNUP = 10;
    /**
     * Action and extra key of the local broadcast sent by doFinish. Receivers listen for this
     * action and read the boolean extra, which is always true here.
     */
    public static final String SIGNUP_FINISH_BROADCAST = "signup_finish_broadcast";
    public static final String SIGNUP_FINISH = "signup_finish_value";

    public static void startSignupActivity(Activity caller, int requestCode) {
        Intent intent = new Intent(caller, SignupActivity.class);
        caller.startActivityForResult(intent, requestCode);
    }

    public static void startSignupActivity(Fragment caller, int requestCode) {
        Intent intent = new Intent(caller.getActivity(), SignupActivity.class);
        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.signup);

        ToolbarInitializeHelper.initialize(this, getResources().getString(R.string.signup));


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        errorMessage = (TextView) findViewById(R.id.errorMessage);

        userIdEdit = (EditText)findViewById(R.id.userIdEdit);
        passwordEdit = (EditText)findViewById(R.id.passwordEdit);

        nameEdit = (EditText)findViewById(R.id.nameEdit);
        // The name field is the last input, so the keyboard's Done action there submits the form.
        // Returning false leaves the default editor handling in place.
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signup();
                }
                return false;
            }
        });

        TextView policy = (TextView)findViewById(R.id.policy);
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(SignupActivity.this, Constants.PAGE_URL_AGREEMENT, getString(R.string.policy));
            }
        });


        Button signupBtn = (Button)findViewById(R.id.signupBtn);
        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();

            }
        });


        Button idAuthButton = (Button)findViewById(R.id.idLoginBtn);
        idAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ID login for existing users; its outcome comes back in onActivityResult
                // under REQUEST_CODE_ID_LOGIN.
                IdLoginActivity.startIdLoginActivity(SignupActivity.this, REQUEST_CODE_ID_LOGIN);
            }
        });
    }

    @Override
    protected int getProgressMessage() {
        return R.string.msg_signing_up;
    }

    private void signup() {

        hideKeyboard();

        errorMessage.setVisibility(View.GONE);

        // 入力チェック
        String id = userIdEdit.getText().toString();
        // Fields are checked in the order ID, password, name. Only the first failing rule is
        // shown, for example a 16-character ID stops here.
        if (id.length() < 5 || id.length() > 15) {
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

        String name = nameEdit.getText().toString();
        // The name must be 1 to 10 characters, so an empty name and an 11-character name are both
        // rejected.
        if (name.length() < 1 || name.length() > 10) {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.name_validation_error);
            return;
        }

        // サーバーリクエスト
        doSignup(id, password, name);

    }

    private void doSignup(final String id, final String password, String name) {
        // Registers with the device UUID and the platform string "android". Only success is
        // overridden here, so failures take whatever default ApiCallback provides.
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).accountRegist(id, password, name, UUIDManager.getInstance().uuid(), "android", new ApiCallback<LoginUserInfo>() {

            @Override
            public void success(LoginUserInfo loginUserInfo, Response response) {
                LoginUser.init(loginUserInfo);
                Intent data = new Intent();
                // Sets RESULT_OK before doFinish so the caller started through startSignupActivity
                // receives a successful result.
                setResult(RESULT_OK, data);
                doFinish();
            }
        });
    }

    private void hideKeyboard() {
        // スクリーンキーボードを隠す
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the ID login request code is handled; results for any other request code are
        // ignored here.
        switch (requestCode) {
            case REQUEST_CODE_ID_LOGIN:
                if (resultCode == RESULT_OK) {
                    // A successful ID login makes signup unnecessary, so the activity closes
                    // through the same broadcast-and-finish path.
                    doFinish();
                }
                break;
        }
    }

    public void doFinish() {
        // The broadcast is sent before finish, so in-process receivers learn that signup ended
        // while this activity is still closing.
        Intent intent = new Intent(SIGNUP_FINISH_BROADCAST);
        intent.putExtra(SIGNUP_FINISH, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
