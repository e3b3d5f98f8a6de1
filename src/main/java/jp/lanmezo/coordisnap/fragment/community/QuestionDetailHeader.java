/*
 * Builds the header view of a question detail screen from a BbsThread and updates it later. The
 * constructor inflates the layout and fills in owner info, body, profile fields and comment count.
 * It also wires listeners for the image and the owner area, plus an edit button when the viewer
 * owns the thread. The owning fragment later replaces bbsThread and calls setBody or onAddComment
 * to refresh parts of the view. The listeners read bbsThread when tapped, so they see the replaced
 * thread.
 */
package jp.lanmezo.coordisnap.fragment.community;

import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.activity.QuestionEditActivity;
import jp.lanmezo.coordisnap.fragment.FragmentStack;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.TextURLView;

import org.apache.commons.lang3.StringUtils;

class QuestionDetailHeader {

    /**
     * Public so that the fragment can swap in a reloaded thread before calling setBody.
     */
    public BbsThread bbsThread;
    private LinearLayout header;
    private final AbstractCommunityDetailFragment fragment;
    private TextURLView body;

    public QuestionDetailHeader(AbstractCommunityDetailFragment fragment, BbsThread bbsThread) {
        this.fragment = fragment;
        this.bbsThread = bbsThread;
        header = (LinearLayout) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.community_question_detail_header, null);

        LinearLayout urgent = (LinearLayout) header.findViewById(R.id.urgent_image);

        body = (TextURLView) header.findViewById(R.id.community_header_body);

        // With no thumbnail, the image view keeps its layout visibility and gets no click
        // listener. The thread can be replaced later, so the image listener still checks thumbnail.
        if (bbsThread.thumbnail != null) {
            ImageView image = (ImageView) header.findViewById(R.id.community_main_image);
            image.setVisibility(View.VISIBLE);
            Dimmer.setDimmer(image, new MyImageOnClickListener());
            ImageLoader.loadImage(fragment.getActivity(), image, bbsThread.thumbnail.middle.url);
        }

        ImageView ownerThumbnail = (ImageView) header.findViewById(R.id.icon);
        ImageLoader.loadImage(fragment.getActivity(), ownerThumbnail, bbsThread.user.thumbnail);
        LinearLayout userInfo = (LinearLayout) header.findViewById(R.id.user_info);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable-item background to a resource id so the owner area shows
        // touch feedback.
        header.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        userInfo.setBackgroundResource(outValue.resourceId);
        userInfo.setOnClickListener(new MyUserInformationOnClickListener());

        findTextView(R.id.owner_name, bbsThread.user.userName);
        findTextView(R.id.time, bbsThread.getCreatedFormatDayAgo());
        // The urgent badge appears only for threads marked urgent.
        urgent.setVisibility(bbsThread.urgent ? View.VISIBLE : View.GONE);

        body.setTextWithId(bbsThread.body, bbsThread.user.userId);
        // Each profile field shows only when it is non-empty; findTextView must find these ids,
        // because its result is used directly.
        findTextView(R.id.gender, bbsThread.user.getGender()).setVisibility(StringUtils.isNotEmpty(bbsThread.user.getGender()) ? View.VISIBLE : View.GONE);
        findTextView(R.id.prefecture, bbsThread.user.prefecture).setVisibility((StringUtils.isNotEmpty(bbsThread.user.prefecture)) ? View.VISIBLE : View.GONE);
        findTextView(R.id.height, bbsThread.user.getHeight()).setVisibility(StringUtils.isNotEmpty(bbsThread.user.getHeight()) ? View.VISIBLE : View.GONE);

        setCommentLayout();

        // The edit button appears only when the logged-in user owns the thread; getUserInfo is
        // checked for null first.
        if (LoginUser.getUserInfo() != null && LoginUser.getUserInfo().user.userId == bbsThread.user.userId) {
            Button editButton = (Button) header.findViewById(R.id.edit_button);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new MyEditButtonOnClickListener());
        }
    }

    private void setCommentLayout() {
        TextView commentsTitle = (TextView) header.findViewById(R.id.comments_title);
        // The heading is hidden when there are no comments, but the count line is always set; a
        // count of 0 gives "(0)" after the label.
        if (bbsThread.commentCount == 0) {
            commentsTitle.setVisibility(View.GONE);
        } else {
            commentsTitle.setVisibility(View.VISIBLE);
        }
        findTextView(R.id.comment_count, fragment.getString(R.string.comment) + "(" + bbsThread.commentCount + ")");
    }

    public View getView() {
        return header;
    }

    /**
     * Redraws only the body text from the current bbsThread.
     */
    public void setBody() {
        body.setTextWithId(bbsThread.body, bbsThread.user.userId);
    }

    /**
     * Reads bbsThread.commentCount again and refreshes the heading and the count.
     */
    public void onAddComment() {
        setCommentLayout();
    }

    /**
     * Sets the text only when the view exists, then returns the view, which may be null, so
     * callers can chain a visibility change.
     */
    private TextView findTextView(int resId, String str) {
        TextView textView = (TextView) header.findViewById(resId);
        if (textView != null) {
            textView.setText(str);
        }
        return textView;
    }

    private class MyImageOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (bbsThread.thumbnail == null) {
                return;
            }
            GAHelper.sendScreenNameAndEvent(fragment, "gesture_image");
            Intent intent = new Intent(fragment.getActivity(), PhotoViewActivity.class);
            // Opens the large image, while the header shows the middle size.
            intent.putExtra("url", bbsThread.thumbnail.large.url);
            fragment.startActivityForResult(intent, 0);
        }
    }

    private class MyUserInformationOnClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // A null user is logged with an exception instead of opening a profile.
            if (bbsThread.user == null) {
                GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
            } else {
                // Pushes the owner's profile onto a new stack bound to the activity's content
                // frame.
                new FragmentStack(fragment.getActivity(), R.id.content_frame).push(ProfileSlidingTabFragment.newInstance(bbsThread.user));
                GAHelper.sendScreenNameAndEvent(fragment, "tap_user_detail");
            }
        }
    }

    private class MyEditButtonOnClickListener implements View.OnClickListener {
        public void onClick(View view) {
            QuestionEditActivity.startCommunityEditActivity(bbsThread, fragment, 1);
        }

    }
}
