/*
 * Offers Twitter, Facebook and Line sign-in during the tutorial, or a skip, and moves on to the
 * profile screen either way. Each login button gets its own OnSocialLoginCompleteListener carrying
 * its analytics label. onActivityResult forwards every result to all three buttons so the flow
 * that started a sign-in can finish it.
 */
package jp.lanmezo.coordisnap.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.LoginButtonWithFacebook;
import jp.lanmezo.coordisnap.view.LoginButtonWithLine;
import jp.lanmezo.coordisnap.view.LoginButtonWithTwitter;

import retrofit.RetrofitError;

public class TutorialSocialLoginFragment extends TutorialBaseFragment {

    private final static String GA_ACTION = "Social Login";

    /**
     * Cast from getActivity() in onCreateView. The skip handler and the completion listeners use
     * it to change fragments.
     */
    private TutorialActivity activity;

    private LoginButtonWithTwitter loginButtonWithTwitter;
    private LoginButtonWithFacebook loginButtonWithFacebook;
    private LoginButtonWithLine loginButtonWithLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Apsalar.event("ソーシャルアカウント登録");

        View view = inflater.inflate(R.layout.tutorial_social_login, null);

        activity = (TutorialActivity) getActivity();

        loginButtonWithTwitter = (LoginButtonWithTwitter) view.findViewById(R.id.twitter_login_button);
        loginButtonWithTwitter.setOnCompleteListener(new OnSocialLoginCompleteListener("Twitter"));

        loginButtonWithFacebook = (LoginButtonWithFacebook) view.findViewById(R.id.facebook_login_button);
        loginButtonWithFacebook.setUp(getActivity())
                .setOnCompleteListener(new OnSocialLoginCompleteListener("Facebook"));

        final Button plusLoginButton = (Button) view.findViewById(R.id.plus_login_button);
        // The layout's extra login button is always hidden on this screen.
        plusLoginButton.setVisibility(View.GONE);

        loginButtonWithLine = (LoginButtonWithLine) view.findViewById(R.id.line_login_button);
        loginButtonWithLine.setUp(activity)
                .setOnCompleteListener(new OnSocialLoginCompleteListener("Line"));

        View next = view.findViewById(R.id.skip);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent("Tutorial", GA_ACTION, "Skip");
                // Skip hides the progress dialog and shows the profile screen through
                // setContentFragment, whereas a successful login uses setReplaceFragment.
                activity.showCustomDialog(false);
                activity.setContentFragment(new TutorialProfileFragment());
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches all three buttons, and each button decides whether the request is
        // its own. Line's handler takes no result code.
        super.onActivityResult(requestCode, resultCode, data);

        loginButtonWithFacebook.onActivityResult(requestCode, resultCode, data);
        loginButtonWithTwitter.onActivityResult(requestCode, resultCode, data);
        loginButtonWithLine.onActivityResult(requestCode, data);
    }

    /**
     * On failure it only shows a toast and keeps this screen, so another provider can be tried. On
     * success it logs the provider label and opens TutorialProfileFragment, which prefills from
     * the server when LoginUser reports a login.
     */
    class OnSocialLoginCompleteListener implements LoginUser.OnCompleteListener {

        /**
         * Provider label passed to the analytics event on success: "Twitter", "Facebook" or
         * "Line".
         */
        private final String GAEvent;

        public OnSocialLoginCompleteListener(String GAEvent) {
            this.GAEvent = GAEvent;
        }

        @Override
        public void onComplete(RetrofitError error) {
            if (error != null) {
                Toast.makeText(getActivity(), "認証に失敗しました。", Toast.LENGTH_LONG).show();
            } else {
                GAHelper.sendEvent("Tutorial", GA_ACTION, GAEvent);
                activity.setReplaceFragment(new TutorialProfileFragment());
            }
        }
    }
}
