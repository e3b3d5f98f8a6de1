package jp.lanmezo.coordisnap.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.home.HomeActivity;

/**
 * Push message shown over the lock screen when a push arrives while the screen is off
 * (PushMessageHandler). The intent's extras are the push bundle; its "m" is the message. Open
 * unlocks (where no secure lock stands in the way) and starts HomeActivity with the push, which
 * then routes it; close only dismisses.
 */
public class PushDialogActivity extends AppCompatActivity {

    /**
     * The dialog on screen, or null. HomeActivity closes it through finishUp once it has opened
     * the pushed content.
     */
    public static PushDialogActivity instance;

    /**
     * Set by open: the dialog is no longer needed once HomeActivity covers it.
     */
    private boolean opening;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        showOverLockScreen();
        setContentView(R.layout.push_dialog);
        setFinishOnTouchOutside(false);

        showMessage(getIntent());

        findViewById(R.id.open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishUp();
            }
        });
    }

    /**
     * A later push replaces the message shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        opening = false;
        showMessage(intent);
    }

    private void showMessage(Intent intent) {
        TextView message = (TextView) findViewById(R.id.message);
        String text = intent.getStringExtra("m");
        message.setText(text != null ? text : "");
    }

    @SuppressWarnings("deprecation")
    private void showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @SuppressWarnings("deprecation")
    private void open() {
        opening = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                // Nothing to do with the outcome: behind a secure lock the user unlocks first.
                keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                });
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        Intent intent = new Intent(this, HomeActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.putExtra(HomeActivity.OPENED_FROM_PUSH, true);
        intent.putExtra(HomeActivity.OPENED_FROM_PUSH_DIALOG, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Closes the dialog.
     */
    public void finishUp() {
        if (instance == this) {
            instance = null;
        }
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // HomeActivity now covers the dialog; if it did not close it (it was already running), the
        // dialog goes here.
        if (opening && !isFinishing()) {
            finishUp();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
