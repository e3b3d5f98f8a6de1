/*
 * Builds and fills a home-feed card that shows one community thread, laid out differently for the
 * question category and for the other category. getView inflates the layout and keeps a holder in
 * the view's tag, or reuses the holder from a recycled view, then calls setData. setData uses
 * community.isQuestionCategory() to choose the more-link label, the tap targets and the body
 * layout. Questions open QuestionDetailFragment and other threads open
 * CollaborationDetailFragment, while the more link opens CommunitySlidingFragment on the matching
 * tab. Both taps send a tracking event carrying the recommend's tracking code.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.community.CollaborationDetailFragment;
import jp.lanmezo.coordisnap.fragment.community.CommunitySlidingFragment;
import jp.lanmezo.coordisnap.fragment.community.QuestionDetailFragment;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.util.DifferenceDateUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;

/**
 * コミュニティカード
 */
public class RecommendCommunityCell {

    private TextView title;
    private TextView subTitle;
    private TextView moreText;

    /**
     * Thread area. Its children are looked up inside it, and tapping it opens the thread detail.
     */
    private RelativeLayout communityLayout;
    private TextView communityTitle;
    private TextView userName;
    private ImageView userIcon;
    private TextView commentCount;
    private TextView communityBody;
    private ImageView urgentImage;
    private ImageView communityImage;
    private TextView subCount;

    public RecommendCommunityCell(View convertView) {
        this.title = (TextView) convertView.findViewById(R.id.main_title);
        this.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
        this.moreText = (TextView) convertView.findViewById(R.id.more_text);

        this.communityLayout = (RelativeLayout) convertView.findViewById(R.id.community_layout);
        this.communityTitle = (TextView) communityLayout.findViewById(R.id.title);
        this.userName = (TextView) communityLayout.findViewById(R.id.user_name);
        this.userIcon = (ImageView) communityLayout.findViewById(R.id.user_thumbnail);
        this.commentCount = (TextView) communityLayout.findViewById(R.id.comment_count);
        this.communityBody = (TextView) communityLayout.findViewById(R.id.body);
        this.urgentImage = (ImageView)communityLayout.findViewById(R.id.urgent);
        this.communityImage = (ImageView) communityLayout.findViewById(R.id.image);
        this.subCount = (TextView) communityLayout.findViewById(R.id.sub_count);
    }


    /**
     * コミュニティViewを取得する
     */
    public static View getView(final BaseFragment fragment, final Recommend recommend, View convertView){
        RecommendCommunityCell cell;
        if(convertView == null){
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_community, null);
            cell = new RecommendCommunityCell(convertView);
            convertView.setTag(cell);
        } else {
            cell = (RecommendCommunityCell)convertView.getTag();
        }

        cell.setData(fragment, recommend);

        return convertView;
    }

    /**
     * コミュニティの表示内容をセットする
     */
    private void setData(final BaseFragment fragment, final Recommend recommend){

        // Without a community the card is left untouched.
        if(recommend == null || recommend.community == null) return;

        final BbsThread community = recommend.community;
        this.title.setText(recommend.title);

        this.subTitle.setText(recommend.subTitle != null ? recommend.subTitle: "");

        // Picks the abbreviation that goes into the more_view format, so the link names the same
        // category that the tap opens.
        int moreCategoryTextId;
        if(community.isQuestionCategory()){
            moreCategoryTextId = R.string.community_question_abbreviation;
        } else {
            moreCategoryTextId = R.string.community_collaboration_abbreviation;
        }

        // The category label is the only argument applied to the more_view format text.
        moreText.setText(
                String.format(
                        fragment.getString(R.string.more_view),
                        fragment.getString(moreCategoryTextId)
                )
        );

        this.moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedUtil.recommendTapEventSendGA(fragment, recommend.trackingCode);
                // The category is checked again at tap time on the captured thread, which is the
                // same object that chose the label.
                if(community.isQuestionCategory()){
                    fragment.getFragmentStack().push(CommunitySlidingFragment.newInstance(CommunitySlidingFragment.CurrentCommunity.QUESTION));
                } else {
                    fragment.getFragmentStack().push(CommunitySlidingFragment.newInstance(CommunitySlidingFragment.CurrentCommunity.COLLABORATION));
                }
            }
        });

        this.communityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAHelper.sendEvent(fragment.getActivity(), "RECOMMEND_COMMUNITY_TAP", recommend.trackingCode);
                if(community.isQuestionCategory()) {
                    fragment.getFragmentStack().push(QuestionDetailFragment.newInstance(community));
                } else {
                    fragment.getFragmentStack().push(CollaborationDetailFragment.newInstance(community));
                }
            }
        });


        // Visibility is set in both branches so a recycled view never keeps the urgent mark of an
        // earlier thread.
        if(community.urgent) {
            urgentImage.setVisibility(View.VISIBLE);
        } else {
            urgentImage.setVisibility(View.GONE);
        }

        // A thread with no thumbnail shows nophoto; otherwise the small-size url is loaded.
        if(community.thumbnail == null){
            communityImage.setImageResource(R.drawable.nophoto);
        } else {
            ImageLoader.loadImage(fragment.getActivity(), communityImage, community.thumbnail.small.url);
        }

        ImageLoader.loadImage(fragment.getActivity(), userIcon, community.user.thumbnail);
        userName.setText(community.user.userName);
        // Newlines are removed from the body through TextUtils.removeNewLine before it is shown.
        communityBody.setText(TextUtils.removeNewLine(community.body));

        // For a thread with three comments this gives the comment label followed by "(3)".
        commentCount.setText(fragment.getString(R.string.comment) + "(" + community.commentCount + ")");

        // Each property set in one branch is also set in the other, because a recycled view may
        // have shown the other category. Questions hide the title, give the body four dark gray
        // lines and show how long ago modifiedTs was. Other threads show the title without
        // newlines, a one-line gray body and the picture count, e.g. コーデ(5).
        if(community.isQuestionCategory()) {
            communityTitle.setVisibility(View.GONE);
            communityBody.setLines(4);
            communityBody.setTextColor(fragment.getResources().getColor(R.color.dark_gray));
            subCount.setText(DifferenceDateUtils.getDaysAgo(community.modifiedTs));
        } else {
            communityTitle.setVisibility(View.VISIBLE);
            communityTitle.setText(TextUtils.removeNewLine(community.title));
            communityBody.setLines(1);
            communityBody.setTextColor(fragment.getResources().getColor(R.color.gray));
            subCount.setText("コーデ(" + community.picCount + ")");
        }
    }
}
