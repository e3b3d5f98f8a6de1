// Stand-in for Twitter Kit's TwitterLoginButton (not served by any registry here): a button that signs in the local Twitter identity of this device.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * A tap starts OAuthActivity for a result under REQUEST_CODE, then runs the listener given to
 * setOnClickListener. The host activity must hand its results to onActivityResult, which ends in
 * the callback: success with the session, or failure when the user backed out.
 */
public class TwitterLoginButton extends Button {

    public static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;
    // No initializer: View's constructor may already have set it through setOnClickListener.
    private View.OnClickListener onClickListener;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Twitter");
        }
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLogin();
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
    }

    /** The listener runs after the login has been started. */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setCallback(Callback<TwitterSession> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(OAuthActivity.EXTRA_TOKEN)) {
            TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra(OAuthActivity.EXTRA_TOKEN),
                            data.getStringExtra(OAuthActivity.EXTRA_SECRET)),
                    data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0),
                    data.getStringExtra(OAuthActivity.EXTRA_SCREEN_NAME));
            callback.success(new Result<>(session));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        } else {
            callback.failure(new TwitterException("Authorization failed."));
        }
    }

    private void startLogin() {
        if (callback == null) {
            throw new IllegalStateException("Callback must not be null, did you call setCallback?");
        }
        Activity activity = findActivity(getContext());
        if (activity == null || activity.isFinishing()) {
            throw new IllegalStateException("TwitterLoginButton requires an activity that is not finishing.");
        }
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_CODE);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
