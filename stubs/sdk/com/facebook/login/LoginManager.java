// Stand-in for the Facebook SDK's LoginManager (not served by any registry here): logs in with the local Facebook identity of this device through a login screen, with no network call.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.LocalFacebookAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A login starts FacebookActivity for a result under LocalFacebookAccount.LOGIN_REQUEST_CODE. The
 * host hands that result to its CallbackManager, which ends in the registered callback: onSuccess
 * with the new token when the user went on, onCancel when they backed out, onError when the screen
 * returned no token.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(LocalFacebookAccount.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * Unlike the Facebook SDK, which throws a FacebookException when a publish permission is asked
     * for in a read login, this stub passes every permission to the login screen unchecked.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(activity, permissions, false), LocalFacebookAccount.LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(android.support.v4.app.Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(fragment.getActivity(), permissions, false),
                LocalFacebookAccount.LOGIN_REQUEST_CODE);
    }

    /**
     * Unlike the Facebook SDK, which rejects read permissions here with a FacebookException, this
     * stub accepts any permission and only sets the publish flag.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(activity, permissions, true), LocalFacebookAccount.LOGIN_REQUEST_CODE);
    }

    public void logInWithPublishPermissions(android.support.v4.app.Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(fragment.getActivity(), permissions, true),
                LocalFacebookAccount.LOGIN_REQUEST_CODE);
    }

    /** Forgets the current token on this device. */
    public void logOut() {
        // The Facebook SDK also clears the current profile on log out; this stub only drops the
        // stored token.
        LocalFacebookAccount.setCurrentToken(null);
    }

    private static Intent loginIntent(Context context, Collection<String> permissions, boolean publish) {
        if (context == null) {
            throw new FacebookException("Cannot log in without an Activity.");
        }
        LocalFacebookAccount.attach(context);
        return new Intent(context, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS,
                        new ArrayList<>(permissions == null ? new ArrayList<String>() : permissions))
                .putExtra(FacebookActivity.EXTRA_PUBLISH, publish);
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_TOKEN);
        if (resultCode != Activity.RESULT_OK || token == null) {
            String error = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ERROR);
            callback.onError(new FacebookException(error != null ? error : "Login returned no access token."));
            return true;
        }
        ArrayList<String> permissions = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
        AccessToken accessToken = new AccessToken(token,
                data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                permissions == null ? new ArrayList<String>() : permissions,
                new Date(data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0)));
        LocalFacebookAccount.setCurrentToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
