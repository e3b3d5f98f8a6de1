/*
 * Turns a plain button into a LINE sign-in control with a modal progress dialog. After setUp, a
 * tap launches the LINE login screen with startActivityForResult under REQUEST_ID_LINE_LOGIN. The
 * hosting activity must pass its results to onActivityResult, which reads the LINE result. On
 * success it sends the access token to LoginUser.lineLogin. That login reports back through
 * onComplete, which closes the dialog and forwards the error to the listener set with
 * setOnCompleteListener.
 */
package jp.lanmezo.coordisnap.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.GLog;

import retrofit.RetrofitError;

/**
 * Lineログインのボタンを扱うクラス
 */
public class LoginButtonWithLine extends Button implements LoginUser.OnCompleteListener {

    /**
     * Request code that marks activity results belonging to this button; onActivityResult ignores
     * any other code.
     */
    private static final int REQUEST_ID_LINE_LOGIN = 1;
    /**
     * No-op default so onComplete can forward before a listener is set.
     */
    private LoginUser.OnCompleteListener completeListener = new LoginUser.OnCompleteListener() {
        @Override
        public void onComplete(RetrofitError error) {
            // nop
        }
    };
    private CustomProgressDialog progress;

    public LoginButtonWithLine(Context context) {
        super(context);
        init();
    }

    public LoginButtonWithLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButtonWithLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (!this.isInEditMode()) {
            progress = new CustomProgressDialog(getContext());
            progress.setCanceledOnTouchOutside(false);
        }
    }

    public LoginButtonWithLine setUp(final Activity activity) {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.show();

                try {
                    Intent loginIntent = LineLoginApi.getLoginIntent(v.getContext(), "YOUR_LINE_CHANNEL_ID");
                    activity.startActivityForResult(loginIntent, REQUEST_ID_LINE_LOGIN);
                } catch (Exception e) {
                    // その他例外対応
                    GLog.e("", "Line login Exception", e);
                    // A failure to build or start the login intent is reported as an unexpected
                    // RetrofitError. The dialog then closes and the listener sees an error, as
                    // with a failed server login.
                    onComplete(RetrofitError.unexpectedError(null, e));
                }
            }
        });
        return this;
    }

    public void setOnCompleteListener(LoginUser.OnCompleteListener listener) {
        this.completeListener = listener;
    }

    /**
     * onActivityResultコールの際はコールするように。
     */
    public void onActivityResult(int requestCode, Intent data) {
        if (requestCode == REQUEST_ID_LINE_LOGIN) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);

            // Only SUCCESS continues the login; CANCEL and every other response code just close
            // the dialog without notifying the listener.
            switch (result.getResponseCode()) {

                case SUCCESS:
                    // Login successful
                    LineAccessToken accessToken = result.getLineCredential().getAccessToken();

                    // ログイン
                    LoginUser.lineLogin(this, accessToken);

                    break;

                case CANCEL:
                default:
                    // Login FAILED!
                    progress.dismiss();
            }
        }
    }

    @Override
    public void onComplete(RetrofitError error) {
        // Dismissal and notification happen only while the view still has a context.
        if (getContext() != null) {
            progress.dismiss();
            completeListener.onComplete(error);
        }
    }
}
