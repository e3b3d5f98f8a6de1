/*
 * Binds a feed card that shows up to four recommended users, each with a large thumbnail, icon,
 * name, height-and-gender text, and coordinate and good counts. The constructor resolves the four
 * slots by name into recommendCells and tags the root view with the holder. setData fills one slot
 * per recommended user in order and hides unused slots. It also makes each thumbnail send a tap
 * event through FeedUtil and then open that user's screen.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.RecommendedUser;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;

public class RecommendUserCell extends RecyclerView.ViewHolder {

    /**
     * Also the number of cell_N containers the constructor expects in feed_card_user_recommends;
     * each index from 0 to CELL_MAX - 1 must resolve.
     */
    public static final int CELL_MAX = 4;

    final TextView mainTitle;
    final TextView subTitle;
    final View header;
    final List<RecommendCell> recommendCells = new ArrayList<>();

    private RecommendUserCell(View convertView, Activity activity) {
        super(convertView);

        header = convertView.findViewById(R.id.header);
        mainTitle = (TextView) convertView.findViewById(R.id.main_title);
        subTitle = (TextView) convertView.findViewById(R.id.sub_title);

        Resources resources = activity.getResources();
        String pkgName = activity.getPackageName();

        for (int i = 0; i < CELL_MAX; ++i) {
            // The id is looked up by the name "cell_" plus the index, so list position i always
            // holds the views under cell_i.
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
        // Stores this holder as the root view's tag, so code holding only the view can get the
        // holder back through getTag.
        convertView.setTag(this);
    }

    public static RecommendUserCell getViewHolder(Fragment fragment, ViewGroup parent) {
        Activity activity = fragment.getActivity();
        View convertView = LayoutInflater.from(activity).inflate(R.layout.feed_card_user_recommends, parent, false);
        return new RecommendUserCell(convertView, activity);
    }


    public void setData(final Fragment fragment, final Recommend recommend) {
        // With no recommend or no user list, the card keeps its previous contents; a null subtitle
        // clears the subtitle.
        if (recommend == null || (recommend.recommendedUsers == null)) {
            return;
        }
        mainTitle.setText(recommend.title);
        if (recommend.subTitle != null) {
            subTitle.setText(recommend.subTitle);
        } else {
            subTitle.setText("");
        }

        int recommendedUsersCount = recommend.recommendedUsers.size();

        // Slots past the user count are set to GONE. For example, three users fill slots 0 to 2
        // and collapse slot 3, and a fifth or later user is never shown.
        for (int i = 0; i < CELL_MAX; ++i) {
            RecommendCell cell = recommendCells.get(i);
            if (i < recommendedUsersCount) {
                cell.layout.setVisibility(View.VISIBLE);
                final RecommendedUser recommendedUser = recommend.recommendedUsers.get(i);
                // The icon comes from feed_thumbnail and the large image from thumbnail.url; user,
                // count and thumbnail are read without null checks.
                ImageLoader.loadImage(fragment.getActivity(), cell.userIcon, recommendedUser.feed_thumbnail);
                ImageLoader.loadImage(fragment.getActivity(), cell.imageView, recommendedUser.thumbnail.url);

                cell.userName.setText(recommendedUser.user.userName);
                // Unlike the pick-up card, the height-and-gender text is set even when empty, and
                // the view is never hidden.
                cell.userInfoText.setText(recommendedUser.user.getHeightAndGenderText());
                cell.coordiCount.setText(String.format(fragment.getString(R.string.coordi_number_label), recommendedUser.count.coordinate));
                // Digits are grouped in a field at least three wide, so 12000 becomes
                // "12,000good".
                cell.goodCount.setText(String.format("%1$,3dgood", recommendedUser.count.good));

                // Both fragment and recommendedUser are final so the listener can capture them;
                // each bind installs a new listener for the slot's current user.
                Dimmer.setDimmer(cell.imageView, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedUtil.recommendTapEventSendGA(fragment, recommendedUser.trackingCode);
                        UserActivity.startActivity(fragment.getActivity(), recommendedUser);
                    }
                });
            } else {
                cell.layout.setVisibility(View.GONE);
            }
        }
    }

    private class RecommendCell {
        FrameLayout layout;
        ImageView imageView;
        ImageView userIcon;
        TextView userName;
        TextView userInfoText;
        TextView coordiCount;
        TextView goodCount;

    }
}
