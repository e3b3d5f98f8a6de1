/*
 * Wraps the Facebook SDK login manager to start a read-permission login, request publish
 * permission, log out, and check the current access token. Login outcomes reach the app through
 * the callback passed to setRegisterCallBack on a CallbackManager. Logging out also resets a
 * stored preference flag.
 */
package jp.lanmezo.coordisnap.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FBHelper {
    /**
     * Preference key whose boolean flag logOut sets to false.
     */
    public final static String FACEBOOK_ID_LOGIN = "this_account_use_facebook_id_for_login";
    public final static String PERMISSION_PUBLISH_ACTIONS = "publish_actions";
    public final static List<String> READ_PERMISSIONS = Arrays.asList("public_profile","email");
    public final static List<String> PUBLISH_PERMISSIONS = Arrays.asList(PERMISSION_PUBLISH_ACTIONS);

    /**
     * A token counts only if one exists and its expiry is still in the future. An expired token
     * the SDK still holds returns false.
     */
    public static boolean hasAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Date today = new Date();
        return (accessToken != null && today.compareTo(accessToken.getExpires()) < 0);
    }

    public static void setRegisterCallBack(CallbackManager mCallbackManager, FacebookCallback<LoginResult> onFBLoginCallback) {
        LoginManager.getInstance().registerCallback(mCallbackManager, onFBLoginCallback);
    }

    public static void logIn(Activity activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
    }

    public static void logIn(Fragment fragment) {
        LoginManager.getInstance().logInWithReadPermissions(fragment, READ_PERMISSIONS);
    }

    public static void logOut() {
        LoginManager.getInstance().logOut();
        // Done after the SDK logout, so the flag under FACEBOOK_ID_LOGIN reads false from then on.
        PreferencesUtils.putBoolean(FACEBOOK_ID_LOGIN, false);
    }

    /**
     * request publish permission
     * @param activity
     */
    public static void fetchPublicPermission(Activity activity) {
        LoginManager.getInstance().logInWithPublishPermissions(activity, PUBLISH_PERMISSIONS);
    }

    /**
     * request publish permission from a fragment
     * @param fragment
     */
    public static void fetchPublicPermission(Fragment fragment) {
        LoginManager.getInstance().logInWithPublishPermissions(fragment, PUBLISH_PERMISSIONS);
    }

    /**
     * check if user have publish permission
     * @return status of publish permission
     */
    public static boolean hasPublishPermission() {
        // The && short-circuits on hasAccessToken, so getPermissions is never called on a missing
        // or expired token. Only then is publish_actions looked up among the granted permissions.
        return hasAccessToken() && AccessToken.getCurrentAccessToken().getPermissions().contains(PERMISSION_PUBLISH_ACTIONS);
    }
}
