// Stand-in for Twitter Kit's OAuthActivity (not served by any registry here): the authorize screen, which signs in the local Twitter identity of this device.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.internal.LocalTwitterAccount;

/**
 * "Authorize app" makes a session for the local identity under the screen name shown and returns
 * RESULT_OK with it; "Cancel" or Back return RESULT_CANCELED. Must be declared in the manifest.
 */
public class OAuthActivity extends Activity {

    static final String EXTRA_TOKEN = "com.twitter.sdk.android.token";
    static final String EXTRA_SECRET = "com.twitter.sdk.android.secret";
    static final String EXTRA_USER_ID = "com.twitter.sdk.android.user_id";
    static final String EXTRA_SCREEN_NAME = "com.twitter.sdk.android.screen_name";

    private static final int TWITTER_BLUE = Color.rgb(0x1d, 0xa1, 0xf2);

    private EditText screenNameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView header = new TextView(this);
        header.setText("Twitter");
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(TWITTER_BLUE);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        root.addView(header);

        root.addView(text("Authorize " + appName + " to use the Twitter account of this device?"));
        root.addView(text("Screen name"));
        screenNameField = new EditText(this);
        screenNameField.setSingleLine(true);
        screenNameField.setText(LocalTwitterAccount.getScreenName(this));
        root.addView(screenNameField);

        Button authorize = new Button(this);
        authorize.setText("Authorize app");
        authorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorize();
            }
        });
        root.addView(authorize);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        root.addView(cancel);

        setContentView(root);
    }

    private void authorize() {
        String screenName = screenNameField.getText().toString().trim();
        if (screenName.startsWith("@")) {
            screenName = screenName.substring(1);
        }
        if (!screenName.matches("[A-Za-z0-9_]{1,15}")) {
            screenNameField.setError("1 to 15 letters, digits or _");
            return;
        }
        LocalTwitterAccount.setScreenName(this, screenName);
        TwitterSession session = LocalTwitterAccount.newSession(this);
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_TOKEN, session.getAuthToken().token)
                .putExtra(EXTRA_SECRET, session.getAuthToken().secret)
                .putExtra(EXTRA_USER_ID, session.getUserId())
                .putExtra(EXTRA_SCREEN_NAME, session.getUserName()));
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
