/*
 * Fills a feed card with up to three recommended-area tiles and, when allowed, a prompt to set the
 * user's prefecture. The constructor looks up the tile views by their resource names. setData
 * fills the tiles and hides the unused ones, then shows the prompt only if getPrefectureEnable
 * passes. Tapping the setting button registers a local broadcast receiver for
 * "signup_finish_broadcast" and opens profile editing. receiveMessage then unregisters that
 * receiver and, on success, turns the card off in preferences and hides the prompt.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.RecommendedSearch;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.user.ProfileEditActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.view.Dimmer;

public class RecommendAreaCell extends RecyclerView.ViewHolder {
    /**
     * Must match the number of cell_0, cell_1 and so on ids in feed_card_area_recommends. If an id
     * is missing, findViewById returns null and the constructor fails when it dereferences the
     * layout.
     */
    final static public int CELL_COUNT = 3;
    /**
     * This request code is passed to ProfileEditActivity when the prompt button is tapped.
     */
    public final static int REQUEST_CODE_PROFILE_EDIT = 1011;

    final View header;
    final TextView mainTitle;
    final TextView subTitle;

    final Button settingButton;

    final ViewGroup promptLayout;

    /**
     * The receiver registered by the last tap. It is unregistered before being replaced, so only
     * one is registered at a time.
     */
    BroadcastReceiver mMessageReceiver;

    /**
     * Holds the views of one tile, so setData can fill them without looking them up again.
     */
    private class RecommendCell {
        FrameLayout layout;
        ImageView imageView;
        TextView mainTitle;
        TextView coordiCount;
    }
    final List<RecommendCell> recommendCells = new ArrayList<>();

    /**
     * The constructor is private, so instances come from getViewHolder. The activity is used only
     * to resolve the tile ids by name.
     */
    private RecommendAreaCell(View convertView, Activity activity) {
        super(convertView);

        header = convertView.findViewById(R.id.header);
        mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        subTitle = (TextView) convertView.findViewById(R.id.sub_title);

        settingButton = (Button) convertView.findViewById(R.id.setting_button);
        promptLayout = (ViewGroup)convertView.findViewById(R.id.prompt_layout);

        Resources res = activity.getResources();
        String pkgName = activity.getPackageName();
        for (int i = 0; i < CELL_COUNT; i++) {
            // The resource id is looked up by name at run time, for example "cell_1" for i = 1.
            FrameLayout layout = (FrameLayout) convertView.findViewById(res.getIdentifier("cell_" + i, "id", pkgName));
            RecommendCell recommendCell = new RecommendCell();
            recommendCell.layout = layout;
            recommendCell.imageView = (ImageView)layout.findViewById(R.id.recommend_image);
            recommendCell.mainTitle = (TextView) layout.findViewById(R.id.main_title);
            recommendCell.coordiCount = (TextView) layout.findViewById(R.id.coordinate_number_count);
            recommendCells.add(recommendCell);
        }
        // The holder is stored as the view's tag, so code that has only the view can reach the
        // holder.
        convertView.setTag(this);
    }

    public static RecommendAreaCell getViewHolder(Fragment fragment, ViewGroup viewGroup) {
        Context context = fragment.getActivity();
        LayoutInflater inflater =  LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.feed_card_area_recommends, viewGroup, false);
        // The cast requires the fragment to be attached to an Activity.
        RecommendAreaCell vholder = new RecommendAreaCell(convertView, (Activity)context);
        return vholder;
    }

    public void setData(final Fragment fragment, final Recommend recommend) {

        // Returning early leaves every view as it was, so a recycled holder keeps its earlier
        // content.
        if (recommend == null || recommend.recommendedAreas == null) {
            return;
        }

        mainTitle.setText(recommend.title);
        // A null subtitle clears the previous text of a recycled holder.
        if (recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        } else {
            subTitle.setText("");
        }

        int recommendedAreaCount = recommend.recommendedAreas.size();
        // For example, with two areas, tiles 0 and 1 are filled and tile 2 is set to GONE. Areas
        // past the third are ignored.
        for (int i = 0; i < CELL_COUNT; i++) {
            RecommendCell recommendCell = recommendCells.get(i);
            if (i < recommendedAreaCount) {
                recommendCell.layout.setVisibility(View.VISIBLE);
                RecommendedSearch recommendedSearch = recommend.recommendedAreas.get(i);
                // Each area must have a non-null thumbnail.
                ImageLoader.loadImage(fragment.getActivity(), recommendCell.imageView, recommendedSearch.thumbnail.url);
                recommendCell.mainTitle.setText(recommendedSearch.title);
                recommendCell.coordiCount.setText(
                        String.format(fragment.getString(R.string.coordi_number_label), recommendedSearch.coordinateAllCount));
                // Tapping the dimmed image opens a search with this area's conditions, and its
                // tracking code is passed to SearchMoreOnClickListener.
                Dimmer.setDimmer(recommendCell.imageView, true, new SearchMoreOnClickListener(
                        fragment, recommendedSearch.conditions, recommendedSearch.trackingCode));
            } else {
                recommendCell.layout.setVisibility(View.GONE);
            }
        }

        // 都道府県推薦エリアのチェック
        // 条件1：SettingEnableがtrue
        // 条件2：英語設定ではない
        // 条件3：ユーザープロフィールの都道府県IDが1
        if (!getPrefectureEnable()) {
            // Returning here skips the button setup, so the hidden button keeps the listener from
            // an earlier bind.
            promptLayout.setVisibility(View.GONE);
            return;
        }

        promptLayout.setVisibility(View.VISIBLE);
        // The listener is set again on every bind and captures this bind's fragment.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UserInfo user = LoginUser.getUserInfo();
                // Tapping does nothing while no user is logged in.
                if (user != null) {
                    GAHelper.sendEvent("PREFECTURE_PROMPT", "on_start");

                    // The previous receiver is removed first, so repeated taps do not leave
                    // several receivers registered.
                    if (mMessageReceiver != null) {
                        LocalBroadcastManager.getInstance(fragment.getActivity()).unregisterReceiver(mMessageReceiver);
                    }
                    // 編集完了を受け取るレシーバをセット
                    mMessageReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            receiveMessage(intent, fragment);
                        }
                    };
                    LocalBroadcastManager.getInstance(fragment.getActivity())
                            .registerReceiver(mMessageReceiver, new IntentFilter("signup_finish_broadcast"));

                    ProfileEditActivity.startProfileEditActivity(user, fragment, REQUEST_CODE_PROFILE_EDIT, true);
                }
            }
        });
    }

    /**
     * 利用可能判定
     */
    private boolean getPrefectureEnable() {
        // The checks run in order, and the first one that fails returns false without reading the
        // rest.
        boolean settingEnable = PreferencesUtils.prefectureCardEnable();
        if (!settingEnable) {
            return false;
        }

        if (CustomLocale.isEnglish()) {
            return false;
        }

        UserInfo user = LoginUser.getUserInfo();
        if (user == null) {
            return false;
        }

        // The prefecture string is mapped to an id through PropertiesInfo, and only id 1 enables
        // the prompt.
        String prefecture = user.user.prefecture;
        int prefectureId = PropertiesInfo.getPrefectureId(prefecture);
        if (prefectureId != 1) {
            return false;
        }

        return true;
    }

    /**
     * プロフィール更新完了レスポンスの受け取り
     */
    private void receiveMessage(Intent intent, Fragment fragment) {
        // 編集完了を受け取るレシーバを解除
        LocalBroadcastManager.getInstance(fragment.getActivity()).unregisterReceiver(mMessageReceiver);

        // A broadcast without the extra counts as a failure.
        boolean isSuccess = intent.getBooleanExtra("profile_finish_value", false);
        if (isSuccess) {
            GAHelper.sendEvent("PREFECTURE_PROMPT", "success");

            // このカードをこれ以降表示させないようにする
            PreferencesUtils.putPrefectureCardEnable(false);

            // Only this holder's prompt is hidden right away; other binds learn of the change
            // through the preference in getPrefectureEnable.
            promptLayout.setVisibility(View.GONE);
        } else {
            GAHelper.sendEvent("PREFECTURE_PROMPT", "failure");
        }
    }
}
