/*
 * Keeps the signed-in user's login id, email and per-service login flags in one static instance,
 * mirrored to a private SharedPreferences file. The static initializer loads the instance once,
 * when the class is first used. updateWith replaces the instance and writes every field, and
 * logout clears both the instance and the stored keys. instance stays null when no login id is
 * stored, so callers must check it before reading fields.
 */
package jp.lanmezo.coordisnap.model.data;

import android.content.Context;
import android.content.SharedPreferences;

import jp.lanmezo.coordisnap.Application;

/**
 * アプリ内に保存する情報
 */
public class UserExtraInfo {
	/**
	 * Null until restore finds a stored login id or updateWith sets one; logout sets it back to
	 * null.
	 */
	public static UserExtraInfo instance;

	public String loginId;
	public String email;
	public boolean facebookLogin;
	public boolean googleplusLogin;
	public boolean twitterLogin;
	public boolean lineLogin;

	static {
		// Runs when the class is first used, so Application.getContext() must already return a
		// context at that point.
		restore();
	}

	//region preferences
	public static final String USER_EXTRA_INFO = "USER_EXTRA_INFO";

	public static final String USER_EXTRA_INFO_LOGIN_ID = "UEI_LOGIN_ID";
	public static final String USER_EXTRA_INFO_EMAIL = "UEI_EMAIL";
	public static final String USER_EXTRA_INFO_FB = "UIE_FB";
	public static final String USER_EXTRA_INFO_GOOGLE = "UIE_GOOGLE";
	public static final String USER_EXTRA_INFO_TWITTER = "UIE_TWITTER";
	public static final String USER_EXTRA_INFO_LINE = "UIE_LINE";

	private static void restore() {
		SharedPreferences prefs = Application.getContext().getSharedPreferences(USER_EXTRA_INFO, Context.MODE_PRIVATE);
		// Only the login id key decides whether a saved user exists; each other key falls back to
		// "" or false.
		if (prefs.contains(USER_EXTRA_INFO_LOGIN_ID)) {
			instance = new UserExtraInfo();
			instance.loginId = prefs.getString(USER_EXTRA_INFO_LOGIN_ID, "");
			instance.email = prefs.getString(USER_EXTRA_INFO_EMAIL, "");
			instance.facebookLogin = prefs.getBoolean(USER_EXTRA_INFO_FB, false);
			instance.googleplusLogin = prefs.getBoolean(USER_EXTRA_INFO_GOOGLE, false);
			instance.twitterLogin = prefs.getBoolean(USER_EXTRA_INFO_TWITTER, false);
			instance.lineLogin = prefs.getBoolean(USER_EXTRA_INFO_LINE, false);
		}
	}

	/**
	 * 引数の要素で上書き保存する
	 */
	public static void updateWith(UserExtraInfo ue) {
		// The argument itself becomes the shared instance, so later changes to ue show through
		// instance; a null ue makes save throw on its first field access.
		instance = ue;
		save();
	}

	private static void save() {
		SharedPreferences prefs = Application.getContext().getSharedPreferences(USER_EXTRA_INFO, Context.MODE_PRIVATE);
		// commit writes synchronously before returning, so a following restore reads the new
		// values.
		prefs.edit()
				.putString(USER_EXTRA_INFO_LOGIN_ID, instance.loginId)
				.putString(USER_EXTRA_INFO_EMAIL, instance.email)
				.putBoolean(USER_EXTRA_INFO_FB, instance.facebookLogin)
				.putBoolean(USER_EXTRA_INFO_GOOGLE, instance.googleplusLogin)
				.putBoolean(USER_EXTRA_INFO_TWITTER, instance.twitterLogin)
				.putBoolean(USER_EXTRA_INFO_LINE, instance.lineLogin)
				.commit();
	}
	//endregion

	public static void logout() {
		// Memory is cleared first, so readers see the logged-out state even before the stored keys
		// are removed.
		instance = null;
		SharedPreferences prefs = Application.getContext().getSharedPreferences(USER_EXTRA_INFO, Context.MODE_PRIVATE);
		prefs.edit()
				.remove(USER_EXTRA_INFO_LOGIN_ID)
				.remove(USER_EXTRA_INFO_EMAIL)
				.remove(USER_EXTRA_INFO_FB)
				.remove(USER_EXTRA_INFO_GOOGLE)
				.remove(USER_EXTRA_INFO_TWITTER)
				.remove(USER_EXTRA_INFO_LINE)
				.commit();
	}

}
