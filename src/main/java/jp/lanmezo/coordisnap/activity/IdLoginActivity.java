/*
 * Signs a user in, either with an ID and password checked against the server's login endpoint or
 * through the Twitter, Facebook, Google and Line login helpers. ID login validates the two fields
 * locally, then sends them as basic-auth credentials and stores the returned user with
 * LoginUser.init. Each social helper reports back through OnSocialLoginCompleteListener, which
 * logs an analytics event and closes the screen. Every successful path ends with RESULT_OK for the
 * caller and turns off the birthday dialog preference.
 */
package jp.lanmezo.coordisnap.activity;

import retrofit.RetrofitError;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.GooglePlusLogin;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.view.LoginButtonWithFacebook;
import jp.lanmezo.coordisnap.view.LoginButtonWithLine;
import jp.lanmezo.coordisnap.view.LoginButtonWithTwitter;

import org.apache.http.client.HttpResponseException;

public class IdLoginActivity extends EditDialogActivity {
	private EditText userIdEdit;
	private EditText passwordEdit;
	private GooglePlusLogin googlePlusLogin;
	private LoginButtonWithTwitter loginButtonWithTwitter;
	private LoginButtonWithFacebook loginButtonWithFacebook;

	/**
	 * Starting through the fragment rather than its activity sends the RESULT_OK back to the
	 * fragment's own onActivityResult.
	 */
	public static void startIdLoginActivity(Fragment fragment, int requestCodeIdLogin) {
		Intent intent = new Intent(fragment.getActivity(), IdLoginActivity.class);
		fragment.startActivityForResult(intent, requestCodeIdLogin);
	}

	public static void startIdLoginActivity(Activity parentActivity, int requestCodeIdLogin) {
		Intent intent = new Intent(parentActivity, IdLoginActivity.class);
		parentActivity.startActivityForResult(intent, requestCodeIdLogin);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_with_id);
		userIdEdit = (EditText) findViewById(R.id.userIdEdit);//ユーザID入力欄
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);//パスワード入力欄
		// Pressing DONE on the password keyboard triggers the same login path as the button.
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {//パスワード欄からのDONEでログインを実行
					login();
				}
				// Returning false leaves the action unconsumed, so the input method still runs its
				// default DONE handling after login starts.
				return false;
			}
		});
		Button loginBtn = (Button) findViewById(R.id.loginBtn);//ログインボタン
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
				WebViewActivity.startWebViewActivity(Constants.PAGE_URL_REMINDER, getString(R.string.forget_id_pass), IdLoginActivity.this,
													 0);
			}
		});
		// Resolves the theme's selectableItemBackground attribute to a drawable resource so the
		// reminder link shows the platform's touch feedback like a button.
		TypedValue outValue = new TypedValue();
		getBaseContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		reminderView.setBackgroundResource(outValue.resourceId);
		loginButtonWithTwitter = (LoginButtonWithTwitter) findViewById(R.id.twitter_login_button);
		// Each social listener carries its provider name, which becomes the analytics event label
		// on success.
		loginButtonWithTwitter.setOnCompleteListener(new OnSocialLoginCompleteListener("Twitter"));
		loginButtonWithFacebook = (LoginButtonWithFacebook) findViewById(R.id.facebook_login_button);
		loginButtonWithFacebook.setUp(this).setOnCompleteListener(new OnSocialLoginCompleteListener("Facebook"));
		Button plusButton = (Button) findViewById(R.id.plus_login_button);
		googlePlusLogin = new GooglePlusLogin(IdLoginActivity.this, new OnSocialLoginCompleteListener("Google"));
		plusButton.setOnClickListener(googlePlusLogin);
		LoginButtonWithLine lineLoginButton = (LoginButtonWithLine) findViewById(R.id.line_login_button);
		lineLoginButton.setUp(this).setOnCompleteListener(new OnSocialLoginCompleteListener("Line"));
		// Baidu builds hide the whole social login container, leaving only ID and password login.
		if (Application.isBuiltForBaidu()) {
			findViewById(R.id.social_login_buttons).setVisibility(View.GONE);
		}

		// The icon is removed and the login string set as the action bar title so the bar shows
		// text only.
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setIcon(null);
		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setTitle(getResources().getString(R.string.login));
	}

	@Override
	protected int getTitleResource() {
		return R.string.login;
	}

	/**
	 * ログインを実行
	 */
	public void login() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String name = userIdEdit.getText().toString();
		// Lengths from 5 to 15 inclusive pass: a 4-character ID is rejected, 15 characters pass,
		// 16 are rejected.
		if (name.length() < 5 || name.length() > 15) {
			Toast.makeText(this, R.string.login_id_validation_error, Toast.LENGTH_LONG).show();
			return;
		}
		String password = passwordEdit.getText().toString();
		if (password.length() < 5 || password.length() > 15) {
			Toast.makeText(this, R.string.login_password_validation_error, Toast.LENGTH_LONG).show();
			return;
		}
		auth(name, password);
	}

	/**
	 * ログイン処理を実行
	 * @param name
	 * @param password
	 */
	private void auth(String name, String password) {
		// Sends a GET to /account/login with the credentials as basic auth and deserializes the
		// reply into LoginUserInfo through the TypeToken.
		Toast.makeText(this, R.string.msg_logging_in, Toast.LENGTH_SHORT).show();
		Type type = new TypeToken<LoginUserInfo>() {}.getType();
		APITypedClient<LoginUserInfo> client = new APITypedClient<LoginUserInfo>(this) {
			@Override
			public void onSuccess(final LoginUserInfo userInfo) {
				LoginUser.init(userInfo);
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				Toast.makeText(IdLoginActivity.this, R.string.msg_login_completed, Toast.LENGTH_SHORT).show();
				PreferencesUtils.putBirthDayDialogEnable(false);
				finish();
			}

			@Override
			public void onFailure(Throwable throwable, String response) {
				if (throwable instanceof HttpResponseException) {
					HttpResponseException httpResponseException = ((HttpResponseException) throwable);
					if (httpResponseException.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
						Toast.makeText(IdLoginActivity.this, getString(R.string.login_error_msg), Toast.LENGTH_LONG).show();
						return;
					}
				}
				super.onFailure(throwable, response);
			}
		};
		// Credentials must be set before get() so the request carries them.
		client.setBasicAuth(name, password);
		client.get("/account/login", type);
	}

	/**
	 * ソーシャルログイン成功時に結果をセットして終了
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
		// Forwards resume to the Google+ helper whenever it has been created.
		if (googlePlusLogin != null) {
			googlePlusLogin.onActivityResume();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		googlePlusLogin.onActivityResult(requestCode, resultCode, data);
		loginButtonWithFacebook.onActivityResult(requestCode, resultCode, data);
		loginButtonWithTwitter.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Completion callback shared by all four social buttons; GAEvent holds the provider name.
	 */
	class OnSocialLoginCompleteListener implements LoginUser.OnCompleteListener {
		final String GAEvent;

		public OnSocialLoginCompleteListener(String GAEvent) {
			this.GAEvent = GAEvent;
		}

		@Override
		public void onComplete(RetrofitError throwable) {
			// A null error means the social login succeeded. On an error nothing is done here, so
			// the screen stays open.
			if (throwable == null) {
				GAHelper.sendEvent("IdLoginActivity", "Social Login", GAEvent);
				progress.dismiss();
				finishSuccessfully();
			}
		}
	}
}
