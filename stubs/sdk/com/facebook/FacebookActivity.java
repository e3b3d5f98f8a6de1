// Stand-in for the Facebook SDK's FacebookActivity (not served by any registry here): the login screen, which signs in the local Facebook identity of this device.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.internal.LocalFacebookAccount;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Shows what the app asks for and the name of the local identity. "Continue" makes a new token
 * (keeping the permissions the current token of the same identity already has) and returns
 * RESULT_OK with it; "Cancel" or Back return RESULT_CANCELED. Must be declared in the manifest.
 */
public class FacebookActivity extends Activity {

    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_PUBLISH = "com.facebook.publish";
    public static final String EXTRA_TOKEN = "com.facebook.token";
    public static final String EXTRA_USER_ID = "com.facebook.user_id";
    public static final String EXTRA_EXPIRES = "com.facebook.expires";
    public static final String EXTRA_ERROR = "com.facebook.error";

    private static final int FACEBOOK_BLUE = Color.rgb(0x3b, 0x59, 0x98);

    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalFacebookAccount.attach(this);
        setResult(RESULT_CANCELED);

        boolean publish = getIntent().getBooleanExtra(EXTRA_PUBLISH, false);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView header = new TextView(this);
        header.setText("facebook");
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(FACEBOOK_BLUE);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        root.addView(header);

        TextView message = text(publish
                ? appName + " would like to post to Facebook on your behalf."
                : "Log in to " + appName + " with the Facebook identity of this device.");
        root.addView(message);

        TextView permissionsView = text("Permissions: "
                + (permissions == null || permissions.isEmpty() ? "public_profile" : TextUtils.join(", ", permissions)));
        root.addView(permissionsView);

        root.addView(text("Name"));
        nameField = new EditText(this);
        nameField.setSingleLine(true);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameField.setText(LocalFacebookAccount.getName(this));
        root.addView(nameField);

        Button continueButton = new Button(this);
        continueButton.setText("Continue");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        root.addView(continueButton);

        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        root.addView(cancelButton);

        setContentView(root);
    }

    private void logIn() {
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.setError("Enter a name");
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

    private TextView text(CharSequence s) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextColor(Color.DKGRAY);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
