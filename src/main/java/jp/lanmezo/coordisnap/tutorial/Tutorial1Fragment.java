/*
 * First tutorial screen, shown inside TutorialActivity's content frame. "Skip" opens the ID login
 * screen for a result, and "Next" pushes the next tutorial step onto the back stack and shows an
 * introduction dialog over it. The agreement text gets tappable phrases built by
 * createSpannableString, each opening a web page. TutorialActivity forwards activity results to
 * the fragment in its content frame, so a successful login ends the tutorial through
 * onActivityResult.
 */
package jp.lanmezo.coordisnap.tutorial;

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
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.IdLoginActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

public class Tutorial1Fragment extends TutorialBaseFragment {
    /**
     * 同意
     **/
    public static final int AGREEMENT = 0;
    /**
     * プライバシーポリシー
     **/
    public static final int PRIVACY = 1;
    public static final String GA_ACTION = "Start";
    /**
     * Request code used to tell the login result apart in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 123;
    private TutorialActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tutorial_1, null);
        // The cast assumes the host is always TutorialActivity, which owns setContentFragment and
        // superFinish.
        activity = (TutorialActivity) getActivity();
        Button next = (Button) view.findViewById(R.id.next);
        Button skip = (Button) view.findViewById(R.id.skip);

        skip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GAHelper.sendEvent(TutorialActivity.GA_CATEGORY, GA_ACTION, "Login");
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult through TutorialActivity's forwarding.
                IdLoginActivity.startIdLoginActivity(Tutorial1Fragment.this, REQUEST_LOGIN);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GAHelper.sendEvent(TutorialActivity.GA_CATEGORY, GA_ACTION, "Next");

                TutorialBaseFragment f;
                if (Application.isBuiltForBaidu()) {
                    // 百度市場向けビルドの場合はソーシャルログインを行わない
                    f = new TutorialProfileFragment();

                } else {
                    // ソーシャルログインフラグメントへ遷移
                    f = new TutorialSocialLoginFragment();
                }

                // Goes on the back stack, so pressing back from the next step returns here.
                activity.setContentFragment(f);

                IntroductionDialogFragment mCustomDialog = new IntroductionDialogFragment();
                mCustomDialog.show(getFragmentManager(), null);
            }
        });

        String message = getString(R.string.agree_policy);
        // Keys are the visible phrases inside the agreement message and values are AGREEMENT or
        // PRIVACY, so both phrases must appear in the agree_policy string.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(getString(R.string.policy), AGREEMENT);
        map.put(getString(R.string.setting_privacy), PRIVACY);

        SpannableString ss = createSpannableString(message, map);
        TextView textView = (TextView) view.findViewById(R.id.agreement);
        textView.setText(ss);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the spans would
        // render but not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Apsalar:チュートリアルトップ
        Apsalar.event("コーデスナップへようこそ");
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            // ログインしたため、チュートリアルを終了。
            activity.superFinish();
        }
    }

    /**
     * Each map key is compiled as a regular expression and only its first match in the message
     * gets a span. For example, with the message "Agree to Terms and Privacy" and the key "Terms",
     * the match spans 9 to 14, so tapping those characters opens the agreement page.
     */
    private SpannableString createSpannableString(String message,
                                                  Map<String, Integer> map) {
        SpannableString ss = new SpannableString(message);
        for (final Entry<String, Integer> entry : map.entrySet()) {
            int start = 0;
            // If the phrase is not found, start and end stay 0 and the span is set on an empty
            // range at the beginning of the text.
            int end = 0;
            Pattern pattern = Pattern.compile(entry.getKey());
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                start = matcher.start();
                end = matcher.end();
            }
            ss.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View textView) {
                    // Each loop pass gets its own final entry, so every span remembers its own id.
                    int id = entry.getValue();
                    switch (id) {
                        case AGREEMENT:
                            WebViewActivity.startActivity(activity,
                                    Constants.PAGE_URL_AGREEMENT, getString(R.string.policy));
                            break;
                        case PRIVACY:
                            WebViewActivity.startActivity(activity,
                                    Constants.PAGE_URL_PRIVACY, getString(R.string.setting_privacy));
                            break;
                    }
                }

            }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return ss;
    }
}
