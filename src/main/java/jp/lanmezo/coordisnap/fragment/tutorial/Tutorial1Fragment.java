/*
 * First tutorial screen. It inflates the layout and wires two buttons. Skip sends an analytics
 * event and opens IdLoginActivity for a result. Next sends an event, pushes either the profile or
 * the social-login fragment onto the host's back stack and shows an introduction dialog over it.
 * The agreement text gets clickable links that open web pages. A login result comes back through
 * onActivityResult, and only a successful one closes the tutorial.
 */
package jp.lanmezo.coordisnap.fragment.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.IdLoginActivity;
import jp.lanmezo.coordisnap.activity.WebViewActivity;
import jp.lanmezo.coordisnap.util.GAHelper;

public class Tutorial1Fragment extends TutorialBaseFragment {
    /**
     * Request code passed to IdLoginActivity; onActivityResult compares against it to recognise
     * the login result.
     */
    private static final int REQUEST_LOGIN = 123;
    /**
     * Host cached in onCreateView and used later by the click handlers, spans and
     * onActivityResult; the cast requires the fragment to live inside a TutorialActivity.
     */
    private TutorialActivity activity;
    public static final String GA_ACTION = "Start";
    /**
     * AGREEMENT and PRIVACY are ids stored as map values; the span click handler switches on them
     * to choose which page to open.
     */
    public static final int AGREEMENT = 0;
    public static final int PRIVACY = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_1, null);

        activity = (TutorialActivity)getActivity();
        final Button next = (Button)view.findViewById(R.id.next);
        final Button skip = (Button)view.findViewById(R.id.skip);

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent(getActivity(), TutorialActivity.GA_CATEGORY, GA_ACTION, "Login");
                IdLoginActivity.startIdLoginActivity(Tutorial1Fragment.this, REQUEST_LOGIN);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent(getActivity(), TutorialActivity.GA_CATEGORY, GA_ACTION, "Next");

                TutorialBaseFragment fragment = null;

                // Baidu builds skip the social-login step and go straight to the profile screen.
                if(Application.isBuiltForBaidu()){
                    fragment = new TutorialProfileFragment();
                }else{
                    fragment = new TutorialSocialLoginFragment();
                }

                // setContentFragment adds the transaction to the back stack, so Back returns to
                // this screen.
                activity.setContentFragment(fragment);
                // Shown after the replace is queued, so the dialog appears over the newly pushed
                // screen.
                IntroductionDialogFragment mCustomDialog = new IntroductionDialogFragment(activity);
                mCustomDialog.show(getFragmentManager(), null);
            }
        });

        String message = getString(R.string.agree_policy);
        // Keys are the localized link titles to find inside message, and values are the ids the
        // click handler switches on.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(getString(R.string.policy), AGREEMENT);
        map.put(getString(R.string.setting_privacy), PRIVACY);

        SpannableString ss = createSpannableString(message, map);

        TextView textView = (TextView)view.findViewById(R.id.agreement);
        textView.setText(ss);
        // Without LinkMovementMethod the TextView does not pass touches to ClickableSpan, and the
        // links would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        Apsalar.event("コーデスナップへようこそ");
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login closes the tutorial, and superFinish skips the confirmation that
        // TutorialActivity.finish shows; a cancelled login leaves this screen open.
        if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK){
            activity.superFinish();
        }
    }

    /**
     * Returns message with one ClickableSpan per map entry, placed over that entry's key and
     * opening the page for its id.
     */
    private SpannableString createSpannableString(String message, Map<String, Integer> map){
        SpannableString ss = new SpannableString(message);

        for(final Map.Entry<String, Integer> entry : map.entrySet()){
            int start = 0;
            int end = 0;

            // Each key is compiled as a regular expression, and only its first match in message
            // becomes a link.
            Pattern p = Pattern.compile(entry.getKey());
            Matcher m = p.matcher(message);
            // With no match, start and end both stay 0, so the span is zero-length at the start of
            // the text and cannot be tapped.
            if (m.find()) {
                start = m.start();
                end = m.end();
            }

            ss.setSpan(new ClickableSpan(){
                @Override
                public void onClick(View textView) {
                    // entry is captured as final, so each span keeps its own id when clicked
                    // later.
                    int id = entry.getValue();
                    switch(id){
                    case AGREEMENT:
                        WebViewActivity.startWebViewActivity(Constants.PAGE_URL_AGREEMENT, getString(R.string.policy), activity, 0);
                        break;
                    case PRIVACY:
                        WebViewActivity.startWebViewActivity(Constants.PAGE_URL_PRIVACY, getString(R.string.setting_privacy), activity, 0);
                        break;
                    }
                }
            }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return ss;
    }
}
