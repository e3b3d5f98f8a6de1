/*
 * Turns the current ROM user into a normal account by choosing an ID and password, or
 * alternatively links the account through a social login. The screen opens only when LoginUser
 * already holds a ROM user and otherwise closes at once. The register button validates both fields
 * inline, then posts them with the device's UUID to the server and re-initialises LoginUser with
 * the reply. Both this path and a successful social login end in finishResultOk, which broadcasts
 * the profile-edit-finished intent and returns RESULT_OK.
 */
package jp.lanmezo.coordisnap.activity;

import retrofit.RetrofitError;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.GooglePlusLogin;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.UUIDManager;
import jp.lanmezo.coordisnap.view.LoginButtonWithFacebook;
import jp.lanmezo.coordisnap.view.LoginButtonWithLine;
import jp.lanmezo.coordisnap.view.LoginButtonWithTwitter;

public class IdRegisterActivity extends EditDialogActivity {
	public static final int REQUEST_ID_REGIST = 1200;
	private TextView errorMessage;
	private EditText userIdEdit;
	private EditText passwordEdit;
	private UserInfo userInfo;
	private GooglePlusLogin googlePlusLogin;
	private LoginButtonWithTwitter loginButtonWithTwitter;
	private LoginButtonWithFacebook loginButtonWithFacebook;

	public static void startIdRegisterActivity(Fragment fragment, int id) {
		Intent intent = new Intent(fragment.getActivity(), IdRegisterActivity.class);
		fragment.startActivityForResult(intent, id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.id_register);
		userInfo = LoginUser.getUserInfo();
		// The ID and password form applies only to a ROM user. Without user info, or for any other
		// user, a warning is logged and the activity finishes before any view is bound.
		if (userInfo == null || !userInfo.user.isRomUser()) {
			GLog.w("Lifecycle", "Lifecycle", new Exception("Not ROM user."));
			finish();
			return;
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ImageView icon = (ImageView) findViewById(R.id.thumbnail);
		// Shows the ROM user's current thumbnail and name so the user sees which account is being
		// converted.
		ImageLoader.loadImage(getApplicationContext(), icon, userInfo.user.thumbnail);
		TextView nameView = (TextView) findViewById(R.id.name);
		nameView.setText(userInfo.user.userName);
		errorMessage = (TextView) findViewById(R.id.errorMessage);
		userIdEdit = (EditText) findViewById(R.id.userIdEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		TextView textView = (TextView) findViewById(R.id.policy);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.startWebViewActivity(Constants.PAGE_URL_AGREEMENT, getString(R.string.policy),
													 IdRegisterActivity.this, 0);
			}
		});

		Button signupBtn = (Button) findViewById(R.id.registerBtn);//登録ボタン
		signupBtn.setOnClickListener(register);
		loginButtonWithTwitter = (LoginButtonWithTwitter) findViewById(R.id.twitter_login_button);
		// Each social listener carries its provider name, which becomes the analytics event label
		// on success.
		loginButtonWithTwitter.setOnCompleteListener(new OnSocialCompleteListener("Twitter"));
		loginButtonWithFacebook = (LoginButtonWithFacebook) findViewById(R.id.facebook_login_button);
		loginButtonWithFacebook.setUp(this).setOnCompleteListener(new OnSocialCompleteListener("Facebook"));
		Button plusButton = (Button) findViewById(R.id.plus_login_button);
		googlePlusLogin = new GooglePlusLogin(IdRegisterActivity.this, new OnSocialCompleteListener("Google"));
		plusButton.setOnClickListener(googlePlusLogin);
		LoginButtonWithLine lineLoginButton = (LoginButtonWithLine) findViewById(R.id.line_login_button);
		lineLoginButton.setUp(this).setOnCompleteListener(new OnSocialCompleteListener("Line"));
		// Baidu builds hide the social login container, leaving only the ID and password form.
		if (Application.isBuiltForBaidu()) {
			findViewById(R.id.social_login_buttons).setVisibility(View.GONE);
		}
	}

	@Override
	protected int getTitleResource() {
		return R.string.regist_id_password;
	}

	@Override
	protected int getProgressMessage() {
		return R.string.msg_signing_up;
	}

	@Override
	public void onFailure(String message) {
		errorMessage.setVisibility(View.VISIBLE);
		errorMessage.setText(message);
	}

	private void finishResultOk() {
		// The local broadcast lets other in-process screens listening for
		// profile_edit_finish_broadcast react, in addition to the result returned to the caller.
		Intent successIntent = new Intent("profile_edit_finish_broadcast");
		LocalBroadcastManager.getInstance(this).sendBroadcast(successIntent);
		setResult(RESULT_OK);
		finish();
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// getCurrentFocus can be null when no view has focus, so the keyboard is hidden only when
		// one does.
		View currentFoucs = getCurrentFocus();
		if (currentFoucs != null) {
			inputManager.hideSoftInputFromWindow(currentFoucs.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the Google+, Facebook and Twitter helpers; the Line button
		// is not given results here.
		googlePlusLogin.onActivityResult(requestCode, resultCode, data);
		loginButtonWithFacebook.onActivityResult(requestCode, resultCode, data);
		loginButtonWithTwitter.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created with the activity, before onCreate binds the views; this works because the views are
	 * read only when the button is clicked.
	 */
	final View.OnClickListener register = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideKeyboard();
			// Clears the error left by a previous attempt before checking again.
			errorMessage.setVisibility(View.GONE);
			String id = userIdEdit.getText().toString();
			// Same 5 to 15 character rule as login: "abcd" fails, a 15-character ID passes, 16
			// characters fail.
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
			// The form sends id, password, the device's UUID as guid, and the fixed device string
			// "android".
			RequestParams params = new RequestParams();
			params.put("id", id);
			params.put("password", password);
			params.put("guid", UUIDManager.getInstance().uuid());
			params.put("device", "android");
			Type type = new TypeToken<LoginUserInfo>() {}.getType();
			new APITypedClient<LoginUserInfo>(IdRegisterActivity.this) {
				@Override
				public void onSuccess(final LoginUserInfo userInfo) {
					LoginUser.init(userInfo);
					finishResultOk();
				}
			}.post("/account/update-normal-user-from-rom", params, type);
		}
	};

	private class OnSocialCompleteListener implements LoginUser.OnCompleteListener {
		private final String GAEvent;

		public OnSocialCompleteListener(String GAEvent) {
			this.GAEvent = GAEvent;
		}

		@Override
		public void onComplete(RetrofitError throwable) {
			// Only a null error counts as success; on an error nothing is done here and the form
			// stays available.
			if (throwable == null) {
				GAHelper.sendEvent("IdRegisterActivity", "Social Login", GAEvent);
				finishResultOk();
			}
		}
	}
}
