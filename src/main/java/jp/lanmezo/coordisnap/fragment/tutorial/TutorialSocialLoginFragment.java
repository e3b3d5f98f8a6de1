/*
 * Offers Twitter, Facebook, Google and LINE sign-in as a tutorial step. Each button gets its own
 * OnSocialLoginCompleteListener tagged with the provider name. A successful login replaces this
 * fragment with TutorialProfileFragment and logs that provider. The skip view goes to the same
 * profile screen via setContentFragment. Activity results are forwarded to the Google, Facebook
 * and Twitter handlers.
 */
package jp.lanmezo.coordisnap.fragment.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.apsalar.sdk.Apsalar;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.GooglePlusLogin;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.LoginButtonWithFacebook;
import jp.lanmezo.coordisnap.view.LoginButtonWithLine;
import jp.lanmezo.coordisnap.view.LoginButtonWithTwitter;

public class TutorialSocialLoginFragment extends TutorialBaseFragment {

    private TutorialActivity activity;
    private LoginButtonWithFacebook loginButtonWithFacebook;
    private LoginButtonWithTwitter loginButtonWithTwitter;
    private GooglePlusLogin googlePlusLogin;
    private static final String GA_ACTION = "Social Login";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Apsalar.event("ソーシャルアカウント登録");
        View view = inflater.inflate(R.layout.tutorial_social_login, null);
        activity = (TutorialActivity) getActivity();

        loginButtonWithTwitter = (LoginButtonWithTwitter) view.findViewById(R.id.twitter_login_button);
        loginButtonWithTwitter.setOnCompleteListener(new OnSocialLoginCompleteListener("Twitter"));

        loginButtonWithFacebook = (LoginButtonWithFacebook) view.findViewById(R.id.facebook_login_button);
        loginButtonWithFacebook.setUp(this.getActivity()).setOnCompleteListener(new OnSocialLoginCompleteListener("Facebook"));

        Button plusButton = (Button) view.findViewById(R.id.plus_login_button);
        // Google sign-in is driven by a plain Button whose click listener is the GooglePlusLogin
        // object itself.
        googlePlusLogin = new GooglePlusLogin(this.activity, new OnSocialLoginCompleteListener("Google"));
        plusButton.setOnClickListener(googlePlusLogin);

        LoginButtonWithLine lineLoginButton = (LoginButtonWithLine) view.findViewById(R.id.line_login_button);
        lineLoginButton.setUp(activity).setOnCompleteListener(new OnSocialLoginCompleteListener("Line"));

        View next = view.findViewById(R.id.skip);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent(getActivity(), "Tutorial", GA_ACTION, "Skip");
                // Skip hides the custom dialog before switching screens, and uses
                // setContentFragment where a successful login uses setReplaceFragment.
                activity.showCustomDialog(false);
                activity.setContentFragment(new TutorialProfileFragment());
            }
        });
        return view;
    }

    /**
     * Shared completion handler for all four providers; the constructor argument is only the
     * analytics label.
     */
    class OnSocialLoginCompleteListener implements LoginUser.OnCompleteListener {

        private final String GAEvent;

        public OnSocialLoginCompleteListener(String GAEvent) {
            this.GAEvent = GAEvent;
        }

        @Override
        public void onComplete(Throwable error) {
            // A failed login does nothing, so the user stays here and can retry another provider
            // or skip.
            if(error == null) {
                GAHelper.sendEvent(getActivity(), "Tutorial", GA_ACTION, this.GAEvent);
                activity.setReplaceFragment(new TutorialProfileFragment());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unfiltered to the Google, Facebook and Twitter handlers; the
        // LINE button is not given results here.
        googlePlusLogin.onActivityResult(requestCode, resultCode, data);
        loginButtonWithFacebook.onActivityResult(requestCode, resultCode, data);
        loginButtonWithTwitter.onActivityResult(requestCode, resultCode, data);
    }
}
