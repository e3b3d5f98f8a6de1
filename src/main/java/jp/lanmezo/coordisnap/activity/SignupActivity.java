/*
 * Collects a login ID, password and display name, checks their lengths locally, then registers the
 * account by posting them to the API. A successful registration initializes the logged-in user.
 * Both that and a successful ID login started from this screen end in doFinish, which sends an
 * in-app broadcast saying sign-up finished and then closes the screen. onFailure shows a
 * description in the same error view that validation uses.
 */
package jp.lanmezo.coordisnap.activity;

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

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.util.UUIDManager;

public class SignupActivity extends EditDialogActivity {

    public static final int REQUEST_SIGNUP = 10;
    /**
     * Extra key and broadcast action that doFinish uses to announce completion.
     */
    public static final String SIGNUP_FINISH = "signup_finish_value";
    public static final String SIGNUP_FINISH_BROADCAST = "signup_finish_broadcast";

    /**
     * Request code for the ID login screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_ID_LOGIN = 1;
    private EditText userIdEdit;
    private EditText passwordEdit;
    private EditText nameEdit;
    private TextView errorMessage;


    public static void startSignupActivity(Fragment caller, int requestCode) {
        Intent intent = new Intent(caller.getActivity(), SignupActivity.class);
        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.signup);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        userIdEdit = (EditText) findViewById(R.id.userIdEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // Pressing Done on the name field submits the form, the same as tapping the
                // sign-up button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signup();
                }
                return false;
            }
        });

        TextView policy = (TextView) findViewById(R.id.policy);
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the agreement page in a web view with the policy title.
                WebViewActivity.startWebViewActivity(Constants.PAGE_URL_AGREEMENT,
                        getString(R.string.policy),
                        SignupActivity.this,
                        0
                );
            }
        });

        Button signupBtn = (Button) findViewById(R.id.signupBtn);
        signupBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signup();
            }
        });

        TextView idAuthButton = (TextView) findViewById(R.id.idLoginBtn);
        idAuthButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If that login succeeds, onActivityResult closes this screen too.
                IdLoginActivity.startIdLoginActivity(SignupActivity.this, REQUEST_CODE_ID_LOGIN);
            }
        });

        //アクションバーに戻るを設置
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setIcon(R.drawable.icon_menu_popular);
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setTitle(getResources().getString(R.string.signup));
    }

    @Override
    protected int getTitleResource() {
        return R.string.signup;
    }

    @Override
    protected int getProgressMessage() {
        return R.string.msg_signing_up;
    }

    /**
     * Validates fields in order and stops at the first failure, showing only that message. Limits
     * are 5 to 15 characters for ID and password and 1 to 10 for the name, measured on the
     * untrimmed text; for example a 4-character ID fails before the password is checked.
     */
    private void signup() {
        hideKeyboard();
        errorMessage.setVisibility(View.GONE);
        String userId = userIdEdit.getText().toString();
        if (userId.length() < 5 || 15 < userId.length()) {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.login_id_validation_error);
            return;
        }
        String password = passwordEdit.getText().toString();
        if (password.length() < 5 || 15 < password.length()) {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.login_password_validation_error);
            return;
        }
        String name = nameEdit.getText().toString();
        if (name.length() < 1 || 10 < name.length()) {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.name_validation_error);
            return;
        }
        doSignup(userId, password, name);
    }

    private void doSignup(String id, String password, String name) {
        // Besides the form fields, the request sends this device's UUID and the platform name.
        final RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("password", password);
        params.put("user_name", name);
        params.put("guid", UUIDManager.getInstance().uuid());
        params.put("device", "android");

        // TypeToken captures the generic type so the response can be parsed into LoginUserInfo.
        Type type = new TypeToken<LoginUserInfo>() {
        }.getType();
        new APITypedClient<LoginUserInfo>(this) {
            @Override
            public void onSuccess(LoginUserInfo loginUserInfo) {
                // The user is initialized before the result and broadcast, so any screen reacting
                // to them already sees the logged-in state.
                LoginUser.init(loginUserInfo);
                Intent resultData = new Intent();
                SignupActivity.this.setResult(RESULT_OK, resultData);
                doFinish();
            }
        }.post("/account/regist", params, type);
    }

    private void hideKeyboard() {
        // キーボードを閉じる
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing may have focus, in which case there is no window token and no keyboard to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 2);
        }
    }

    @Override
    public void onFailure(String description) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(description);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the ID login request is handled; results for other request codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_ID_LOGIN:
                if (resultCode == RESULT_OK) {
                    doFinish();
                }
                break;
        }
    }

    public void doFinish() {
        // LocalBroadcastManager delivers only inside this app's process; the screen finishes right
        // after sending.
        Intent intent = new Intent(SIGNUP_FINISH_BROADCAST);
        intent.putExtra(SIGNUP_FINISH, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

}
