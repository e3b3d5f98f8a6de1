/*
 * Renders a feed card for one recommended community thread, which is either a question or a
 * collaboration. setData fills the header, chooses the more button's label and target page from
 * the thread's category, and binds the thread preview: urgent mark, thumbnail or placeholder, body
 * without newlines, and comment count. Question threads show the poster's icon, name and a time
 * string, while other threads show the title and a picture count instead. Tapping the preview
 * sends a GA event and opens the thread detail screen.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.community.CommunityActivity;
import jp.lanmezo.coordisnap.community.CommunityDetailActivity;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.util.DateStringUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;

public class RecommendCommunityCell extends RecyclerView.ViewHolder {
    private final TextView title;
    private final TextView subTitle;
    private final Button moreButton;
    private final RelativeLayout communityLayout;
    private final TextView communityTitle;
    private final TextView userName;
    private final ImageView userIcon;
    private final TextView commentCount;
    private final TextView communityBody;
    private final ImageView urgentImage;
    private final ImageView communityImage;
    private final TextView subCount;

    public RecommendCommunityCell(View rootView) {
        super(rootView);
        title = (TextView) rootView.findViewById(R.id.main_title);
        subTitle = (TextView) rootView.findViewById(R.id.sub_title);
        moreButton = (Button) rootView.findViewById(R.id.more_button);

        // The preview's child views are looked up inside community_layout rather than across the
        // whole card.
        communityLayout = (RelativeLayout) rootView.findViewById(R.id.community_layout);
        communityTitle = (TextView) communityLayout.findViewById(R.id.title);
        userName = (TextView) communityLayout.findViewById(R.id.user_name);
        userIcon = (ImageView) communityLayout.findViewById(R.id.user_icon);
        commentCount = (TextView) communityLayout.findViewById(R.id.comment_count);
        communityBody = (TextView) communityLayout.findViewById(R.id.body);
        urgentImage = (ImageView) communityLayout.findViewById(R.id.urgent);
        communityImage = (ImageView) communityLayout.findViewById(R.id.image);
        subCount = (TextView) communityLayout.findViewById(R.id.sub_count);
    }

    public static RecommendCommunityCell getViewHolder(Fragment fragment, ViewGroup parent) {
        Activity activity = fragment.getActivity();
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.feed_community, parent, false);
        return new RecommendCommunityCell(view);
    }

    public void setData(final Fragment fragment, final Recommend recommend) {
        if (recommend == null) return;
        // Without a thread there is nothing to show, so the holder is left as it was.
        if (recommend.community == null) return;
        final BbsThread community = recommend.community;
        title.setText(recommend.title);
        Log.e("title","title==:"+recommend.title);
        subTitle.setText(recommend.subTitle != null ? recommend.subTitle : "");
        // The button label and the tap target are both decided by isQuestionCategory on the same
        // thread, so they always agree.
        int moreCategoryTextId;
        if (community.isQuestionCategory()) {
            moreCategoryTextId = R.string.community_question_abbreviation;
        } else {
            moreCategoryTextId = R.string.community_collaboration_abbreviation;
        }
        // more_view is used as a format string, with the category abbreviation as its one
        // argument.
        moreButton.setText(String.format(fragment.getString(R.string.more_view),
                fragment.getString(moreCategoryTextId)));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedUtil.recommendTapEventSendGA(fragment, recommend.trackingCode);
                // The category is checked again at tap time on the captured thread, which is the
                // same object that chose the label above.
                if (community.isQuestionCategory()) {
                    CommunityActivity.startActivity(fragment.getActivity(), CommunityActivity.Page.QUESTION);
                } else {
                    CommunityActivity.startActivity(fragment.getActivity(), CommunityActivity.Page.COLLABORATION);
                }
            }
        });

        communityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent("RECOMMEND_COMMUNITY_TAP", recommend.trackingCode);
                CommunityDetailActivity.startActivity(fragment, community);
            }
        });

        // Both branches set visibility, so a recycled holder never keeps an urgent mark from an
        // earlier thread.
        if (community.urgent) {
            urgentImage.setVisibility(View.VISIBLE);
        } else {
            urgentImage.setVisibility(View.GONE);
        }

        // A missing thumbnail shows the bundled no-photo image; otherwise the small-size image is
        // loaded.
        if (community.thumbnail == null) {
            communityImage.setImageResource(R.drawable.nophoto);
        } else {
            ImageLoader.loadImage(fragment.getActivity(), communityImage, community.thumbnail.small.url);
        }

        communityBody.setText(TextUtils.removeNewLine(community.body));
        // Builds the comment label followed by the count in parentheses; for example, 5 comments
        // give the label plus "(5)".
        commentCount.setText(fragment.getString(R.string.comment) + "(" + community.commentCount + ")");


        // Every view toggled here is set in both branches, so a holder reused across the two
        // categories shows only the matching set of views.
        if (community.isQuestionCategory()) {
            communityTitle.setVisibility(View.GONE);
            userIcon.setVisibility(View.VISIBLE);
            userName.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(fragment.getActivity(), userIcon, community.user.thumbnail);
            userName.setText(community.user.userName);
            // For questions, subCount holds a time string built from modifiedTs rather than a
            // count.
            subCount.setText(DateStringUtils.getTimeString(community.modifiedTs));
        } else {
            communityTitle.setVisibility(View.VISIBLE);
            userIcon.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
            communityTitle.setText(TextUtils.removeNewLine(community.title));
            // For collaborations, subCount shows a fixed literal label followed by the picture
            // count in parentheses; for example, picCount 4 gives the label plus "(4)".
            subCount.setText("コーデ(" + community.picCount + ")");

        }

    }

}
