/*
 * Turns a plain button into a Facebook sign-in control that shows a modal progress dialog while
 * signing in. After setUp, a tap reuses the SDK's current access token if one exists, and
 * otherwise starts the SDK login through FBHelper. The login result comes back only if the hosting
 * activity forwards its onActivityResult here. That call hands the result to the callback manager,
 * which leads to onSuccess, onCancel or onError. A token goes to LoginUser.facebookLogin, whose
 * completion returns to onComplete, where the dialog is closed and the registered listener is
 * told.
 */
package jp.lanmezo.coordisnap.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.FBHelper;

import retrofit.RetrofitError;

/**
 * Facebookログインのボタンを扱うクラス
 */
public class LoginButtonWithFacebook extends Button implements FacebookCallback<LoginResult>, LoginUser.OnCompleteListener {

    /**
     * Starts as a no-op so onComplete can call it before any listener is set.
     */
    private LoginUser.OnCompleteListener completeListener = new LoginUser.OnCompleteListener() {
        @Override
        public void onComplete(RetrofitError error) {
            // nop
        }
    };
    private CustomProgressDialog progress;
    private CallbackManager facebookCallbackManager;

    public LoginButtonWithFacebook(Context context) {
        super(context);
        init();
    }

    public LoginButtonWithFacebook(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButtonWithFacebook(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    /**
     * The token is sent to the app's own login, and the dialog stays open until onComplete.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        LoginUser.facebookLogin(this, loginResult.getAccessToken());
    }

    /**
     * Cancel and error close the dialog but do not notify completeListener.
     */
    @Override
    public void onCancel() {
        progress.dismiss();
    }

    @Override
    public void onError(FacebookException e) {
        progress.dismiss();
    }

    private void init() {
        // Skipped in the layout editor preview, so progress and facebookCallbackManager stay null
        // there.
        if (!this.isInEditMode()) {
            progress = new CustomProgressDialog(getContext());
            progress.setCanceledOnTouchOutside(false);

            facebookCallbackManager = CallbackManager.Factory.create();
            FBHelper.setRegisterCallBack(facebookCallbackManager, this);
        }
    }

    /**
     * 押せるようにする
     */
    public LoginButtonWithFacebook setUp(final Activity activity) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.show();

                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginUser.facebookLogin(LoginButtonWithFacebook.this, AccessToken.getCurrentAccessToken());
                } else {
                    FBHelper.logIn(activity);
                }
            }
        });
        return this;
    }

    public void setOnCompleteListener(LoginUser.OnCompleteListener listener) {
        this.completeListener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onComplete(RetrofitError error) {
        progress.dismiss();
        completeListener.onComplete(error);
    }
}
