// Stand-in for the Facebook SDK's FacebookActivity (not served by any registry here): the login screen, which signs in the local Facebook identity of this device.
package com.facebook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.internal.LocalFacebookAccount;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import stub.signin.LocalSignInActivity;

/**
 * Shows what the app asks for and the name of the local identity. "Continue" makes a new token
 * (keeping the permissions the current token of the same identity already has) and returns
 * RESULT_OK with it; "Cancel" or Back return RESULT_CANCELED. Must be declared in the manifest.
 */
public class FacebookActivity extends LocalSignInActivity {

    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_PUBLISH = "com.facebook.publish";
    public static final String EXTRA_TOKEN = "com.facebook.token";
    public static final String EXTRA_USER_ID = "com.facebook.user_id";
    public static final String EXTRA_EXPIRES = "com.facebook.expires";
    public static final String EXTRA_ERROR = "com.facebook.error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalFacebookAccount.attach(this);
        setResult(RESULT_CANCELED);

        boolean publish = getIntent().getBooleanExtra(EXTRA_PUBLISH, false);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        show("facebook", Color.rgb(0x3b, 0x59, 0x98), (publish
                        ? appName() + " would like to post to Facebook on your behalf."
                        : "Log in to " + appName() + " with the Facebook identity of this device.")
                        + "\nPermissions: " + (permissions == null || permissions.isEmpty()
                        ? "public_profile" : TextUtils.join(", ", permissions)),
                "Name", LocalFacebookAccount.getName(this), "Continue");
    }

    @Override
    protected void accept() {
        String name = name();
        if (name == null) {
            return;
        }
        LocalFacebookAccount.setName(this, name);

        Set<String> granted = new LinkedHashSet<>();
        AccessToken current = LocalFacebookAccount.getCurrentToken();
        String userId = LocalFacebookAccount.getUserId(this);
        if (current != null && userId.equals(current.getUserId())
                && current.getExpires().getTime() > System.currentTimeMillis()) {
            granted.addAll(current.getPermissions());
        }
        ArrayList<String> asked = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        if (asked != null) {
            granted.addAll(asked);
        }
        granted.add("public_profile");

        AccessToken token = LocalFacebookAccount.newToken(this, granted);
        LocalFacebookAccount.setCurrentToken(token);
        Intent data = new Intent()
                .putExtra(EXTRA_TOKEN, token.getToken())
                .putExtra(EXTRA_USER_ID, token.getUserId())
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(token.getPermissions()))
                .putExtra(EXTRA_EXPIRES, token.getExpires().getTime());
        setResult(RESULT_OK, data);
        finish();
    }
}
