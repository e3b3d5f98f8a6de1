/*
 * Adapts the Twitter SDK login button to the app's login flow, replacing its look with the app's
 * own background and no text. A tap shows a modal progress dialog. The SDK callback then either
 * passes the session to LoginUser.twitterLogin or, on failure, closes the dialog. The app login
 * reports back through onComplete, which closes the dialog and notifies the listener.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;

import retrofit.RetrofitError;

public class LoginButtonWithTwitter extends TwitterLoginButton implements
        LoginUser.OnCompleteListener {

    /**
     * No-op default so onComplete never depends on setOnCompleteListener having been called.
     */
    private LoginUser.OnCompleteListener completeListener = new LoginUser.OnCompleteListener() {
        @Override
        public void onComplete(RetrofitError error) {
            // nop
        }
    };
    private CustomProgressDialog progress;

    public LoginButtonWithTwitter(Context context) {
        super(context);
        init();
    }

    public LoginButtonWithTwitter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButtonWithTwitter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Background and empty text are applied even in the layout editor, so previews show the
        // app's button image.
        this.setBackgroundResource(R.drawable.btn_login_twitter);
        this.setText("");

        if (!this.isInEditMode()) {
            progress = new CustomProgressDialog(getContext());
            progress.setCanceledOnTouchOutside(false);

            this.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    LoginUser.twitterLogin(LoginButtonWithTwitter.this, result.data);
                }

                @Override
                public void failure(TwitterException exception) {
                    // An SDK failure only closes the dialog; completeListener is not told.
                    progress.dismiss();
                }
            });

            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Only shows the dialog; it is closed by the callback's failure branch or by
                    // onComplete.
                    progress.show();
                }
            });
        }
    }

    public void setOnCompleteListener(LoginUser.OnCompleteListener listener) {
        this.completeListener = listener;
    }

    @Override
    public void onComplete(RetrofitError error) {
        progress.dismiss();
        completeListener.onComplete(error);
    }

}
