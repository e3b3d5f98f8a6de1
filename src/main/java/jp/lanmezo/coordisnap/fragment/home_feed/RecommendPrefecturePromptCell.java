/*
 * Shows a home-feed prompt card with a settings button and a cancel button, and removes the card
 * once the prompt is settled. The settings button registers a local broadcast receiver for
 * signup_finish_broadcast and opens ProfileEditActivity. When that broadcast arrives,
 * receiveMessage unregisters the receiver. If profile_finish_value is true, it also turns the
 * prefecture card preference off and removes the recommend from the HomeFeedFragment. The cancel
 * button makes the same preference change and removal at once. Each step sends a PREFECTURE_PROMPT
 * tracking event.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.ProfileEditActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

public class RecommendPrefecturePromptCell {
    /**
     * Request code passed to ProfileEditActivity.startProfileEditActivity.
     */
    public static final int REQUEST_CODE_PROFILE_EDIT = 1011;

    /**
     * The holder has no view fields; it only stores itself in the tag.
     */
    private RecommendPrefecturePromptCell(View convertView) {
        convertView.setTag(this);
    }

    /**
     * PrefectureCardViewを取得
     */
    public static View getView(final HomeFeedFragment fragment, final Recommend recommend, View convertView) {
        // Listeners are attached only when the view is inflated. A recycled view is returned as
        // is, keeping listeners bound to the recommend it was created with.
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_area_prompt, null);
            RecommendPrefecturePromptCell cell = new RecommendPrefecturePromptCell(convertView);
            cell.setData(fragment, recommend, convertView);
        }

        return convertView;
    }

    private void setData(final HomeFeedFragment fragment, final Recommend recommend, final View convertView) {
        Button cancelButton = (Button) convertView.findViewById(R.id.cancel_button);
        Button settingButton = (Button) convertView.findViewById(R.id.setting_button);

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without logged-in user info the tap does nothing.
                UserInfo me = LoginUser.getUserInfo();
                if (me != null) {
                    GAHelper.sendEvent(fragment.getActivity(), "PREFECTURE_PROMPT", "on_start");
                    // The receiver is registered before the edit screen starts so it is in place
                    // when the result broadcast is sent. Each tap unregisters and replaces the stored receiver.
                    if (mMessageReceiver != null) {
                        LocalBroadcastManager.getInstance(fragment.getActivity()).unregisterReceiver(mMessageReceiver);
                    }
                    mMessageReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            receiveMessage(intent, fragment, recommend);
                        }
                    };
                    LocalBroadcastManager.getInstance(fragment.getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("signup_finish_broadcast"));
                    ProfileEditActivity.startProfileEditActivity(me, fragment, REQUEST_CODE_PROFILE_EDIT, true);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent(fragment.getActivity(), "PREFECTURE_PROMPT", "on_cancel");
                PreferencesUtils.putPrefectureCardEnable(false);
                fragment.removeRecommend(recommend);
            }
        });
    }

    /**
     * Holds the receiver from the time a settings tap creates it until receiveMessage unregisters
     * it.
     */
    private BroadcastReceiver mMessageReceiver;

    private void receiveMessage(Intent intent, HomeFeedFragment fragment, Recommend recommend) {
        // Unregisters first, so one broadcast settles one tap and a later result needs a new tap.
        LocalBroadcastManager.getInstance(fragment.getActivity()).unregisterReceiver(mMessageReceiver);
        // A missing extra counts as false, so the card stays in place and only a failure event is
        // sent.
        if (intent.getBooleanExtra("profile_finish_value", false)) {
            GAHelper.sendEvent(fragment.getActivity(), "PREFECTURE_PROMPT", "success");
            PreferencesUtils.putPrefectureCardEnable(false);
            fragment.removeRecommend(recommend);
        } else {
            GAHelper.sendEvent(fragment.getActivity(), "PREFECTURE_PROMPT", "failure");
        }
    }

}
