// Stand-in for the LINE SDK's login activity (not served by any registry here): the login screen, which signs in the local LINE identity of this device.
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;

/**
 * "Log in" makes a new access token "line-local-<user id>-<random>" for this device's identity (a
 * user id made once and a display name, kept in the app's preferences) and returns RESULT_OK with
 * it; "Cancel" or Back return RESULT_CANCELED with the CANCEL code. Must be declared in the
 * manifest.
 */
public class LineAuthenticationActivity extends Activity {

    static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.channel_id";
    static final String EXTRA_RESPONSE_CODE = "com.linecorp.linesdk.response_code";
    static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.access_token";

    private static final String PREFS = "com.linecorp.linesdk.local_account";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final int LINE_GREEN = Color.rgb(0x00, 0xb9, 0x00);
    private static final SecureRandom RANDOM = new SecureRandom();

    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RESPONSE_CODE, "CANCEL"));
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView header = new TextView(this);
        header.setText("LINE");
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(LINE_GREEN);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        root.addView(header);

        root.addView(text("Log in to " + appName + " with the LINE account of this device."));
        root.addView(text("Display name"));
        nameField = new EditText(this);
        nameField.setSingleLine(true);
        nameField.setText(prefs().getString(KEY_DISPLAY_NAME, "LINE User"));
        root.addView(nameField);

        Button login = new Button(this);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        root.addView(login);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(cancel);

        setContentView(root);
    }

    private void logIn() {
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.setError("Enter a name");
            return;
        }
        SharedPreferences prefs = prefs();
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = "U" + randomHex(16);
        }
        prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_DISPLAY_NAME, name).commit();
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_RESPONSE_CODE, "SUCCESS")
                .putExtra(EXTRA_ACCESS_TOKEN, "line-local-" + userId + "-" + randomHex(16)));
        finish();
    }

    private SharedPreferences prefs() {
        return getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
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
