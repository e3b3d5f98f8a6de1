/*
 * Builds and fills a home-feed card showing up to four recommended users, each with an icon, a
 * main image, a name, height and gender text, a coordinate count and a good count. getView
 * inflates the layout only when there is no recycled view, and the constructor caches every child
 * view in per-slot holders stored as the view's tag. setData writes the header and then fills
 * slots by index, hiding any slot without a user. Tapping a slot's image sends tracking through
 * FeedUtil and pushes that user's profile, opened on the coordinate grid, onto the fragment stack.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.RecommendedUser;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;

/**
 * おすすめユーザーカード
 */
public class RecommendUserCell {
    /**
     * Slot count. The layout needs the ids cell_0 to cell_3, because the constructor finds them by
     * building those names.
     */
    public static final int CELL_MAX = 4;

    /**
     * Holders in slot order, so slot i shows recommendedUsers entry i.
     */
    List<RecommendCell> recommendCells = new ArrayList<>();

    // UI
    View header;
    TextView mainTitle;
    TextView subTitle;

    private RecommendUserCell(View convertView, Activity activity) {
        header = convertView.findViewById(R.id.header);
        mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        subTitle = (TextView) convertView.findViewById(R.id.sub_title);

        Resources resources = activity.getResources();
        String pkgName = activity.getPackageName();
        for (int i = 0; i < CELL_MAX; i++) {
            // The id is resolved by name at runtime, so each cell_i must exist in
            // feed_card_user_recommends for the child lookups below to find a view.
            FrameLayout layout = (FrameLayout) convertView.findViewById(resources.getIdentifier("cell_" + i, "id", pkgName));
            RecommendCell cell = new RecommendCell();
            cell.layout = layout;
            cell.imageView = (ImageView) layout.findViewById(R.id.recommend_image);
            cell.userIcon = (ImageView) layout.findViewById(R.id.user_icon);
            cell.userName = (TextView) layout.findViewById(R.id.user_name);
            cell.userInfoText = (TextView) layout.findViewById(R.id.user_info);
            cell.coordiCount = (TextView) layout.findViewById(R.id.coordinate_count);
            cell.goodCount = (TextView) layout.findViewById(R.id.good_count);
            recommendCells.add(cell);
        }
        // Stores this holder on the root view, which is how getView finds it again on reuse.
        convertView.setTag(this);
    }

    /**
     * A recycled convertView is assumed to be one built here, since its tag is cast to
     * RecommendUserCell.
     */
    public static View getView(BaseFragment fragment, Recommend recommend, View convertView) {
        final RecommendUserCell userRecommendsCell;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_user_recommends, null);
            userRecommendsCell = new RecommendUserCell(convertView, fragment.getActivity());
            convertView.setTag(userRecommendsCell);
        }
        else {
            userRecommendsCell = (RecommendUserCell) convertView.getTag();
        }
        userRecommendsCell.setData(fragment, recommend);

        return convertView;
    }

    // ============ データ反映部分
    private void setData(final BaseFragment fragment, final Recommend recommends) {
        // Missing data leaves the view untouched, so a recycled card keeps whatever it showed
        // before.
        if(recommends == null || recommends.recommendedUsers == null) {
            return;
        }

        mainTitle.setText(recommends.title);
        if(recommends.subTitle != null) {
            subTitle.setText(recommends.subTitle);
        } else {
            // Cleared explicitly so that a subtitle from a previous binding does not stay on a
            // recycled card.
            subTitle.setText("");
        }

        // For example, 3 users show slots 0 to 2 and hide slot 3. A fifth or later user is never
        // shown.
        int recommendedUsersCount = recommends.recommendedUsers.size();

        for (int i = 0; i < CELL_MAX; i++) {
            RecommendCell cell = recommendCells.get(i);
            if (i < recommendedUsersCount) {
                // 表示
                cell.layout.setVisibility(View.VISIBLE);
                final RecommendedUser recommendedUser = recommends.recommendedUsers.get(i);
                // The small icon comes from feed_thumbnail and the large image below comes from
                // thumbnail.url, so the two use different fields of the same user.
                ImageLoader.loadImage(fragment.getActivity(), cell.userIcon, recommendedUser.feed_thumbnail);
                ImageLoader.loadImage(fragment.getActivity(), cell.imageView, recommendedUser.thumbnail.url);
                cell.userName.setText(recommendedUser.user.userName);
                cell.userInfoText.setText(recommendedUser.user.getHeightAndGenderText());
                cell.coordiCount.setText(String.format(fragment.getString(R.string.coordi_number_label), recommendedUser.count.coordinate));
                // The pattern adds locale grouping and pads to a width of at least 3. For example,
                // 5 becomes "  5good" and 1234 becomes "1,234good" when the locale groups with
                // commas.
                cell.goodCount.setText(String.format("%1$,3dgood", recommendedUser.count.good));
                // The listener captures this binding's recommendedUser, so each rebind builds a
                // new one that points at the current user.
                Dimmer.setDimmer(cell.imageView, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedUtil.recommendTapEventSendGA(fragment, recommendedUser.trackingCode);
                        // Tracking is sent before the push, so the event records the tap even
                        // though the screen then changes.
                        fragment.getFragmentStack().push(ProfileSlidingTabFragment.newInstance(ProfileSlidingTabFragment.CurrentGrid.COORDINATE, recommendedUser));
                    }
                });
            }
            else {
                // 非表示
                cell.layout.setVisibility(View.GONE);
            }
        }

    }

    // ============ おすすめユーザー部分
    private class RecommendCell {
        FrameLayout layout;
        ImageView userIcon;
        TextView userName;
        TextView userInfoText;
        ImageView imageView;

        TextView coordiCount;
        TextView goodCount;
    }

}
