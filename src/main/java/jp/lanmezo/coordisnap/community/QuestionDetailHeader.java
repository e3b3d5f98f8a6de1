/*
 * Builds the header shown above a question thread's detail. The constructor inflates a detached
 * layout, fills it from a BbsThread (main image, owner icon and profile, time, urgent mark, body,
 * comment count) and attaches tap listeners. Refreshing goes through the public bbsThread field:
 * setBody and onAddComment redraw from whatever thread it holds when they are called. Each
 * listener also reads it when tapped, not when built. Images open a photo viewer and the owner row
 * opens the user screen. The edit button, shown only to the thread's owner, opens the edit screen
 * and returns its result to the fragment.
 */
package jp.lanmezo.coordisnap.community;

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
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.TextURLView;

import org.apache.commons.lang3.StringUtils;

/**
 * 質問掲示板の詳細画面に表示する、ヘッダ部分のレイアウトのViewクラス。
 */
class QuestionDetailHeader {
    private final AbstractCommunityDetailFragment fragment;
    private final LinearLayout header;
    private final TextURLView body;
    /**
     * Public and mutable; setBody, onAddComment and every listener read it when they run, so a
     * thread assigned here takes effect on the next redraw or tap.
     */
    public BbsThread bbsThread;

    public QuestionDetailHeader(AbstractCommunityDetailFragment fragment, BbsThread bbsThread) {
        this.fragment = fragment;
        this.bbsThread = bbsThread;
        // Inflated with a null parent, so the view stays detached until the caller places what
        // getView returns.
        this.header = (LinearLayout) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.community_question_detail_header, null);
        LinearLayout urgent = (LinearLayout) header.findViewById(R.id.urgent_image);
        body = (TextURLView) header.findViewById(R.id.community_header_body);
        // The main image is set up only when a thumbnail exists. The thread can be replaced later,
        // so MyImageOnClickListener still checks thumbnail.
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
        // Resolves the theme's selectableItemBackground to a resource id so the owner row shows
        // the standard touch highlight.
        header.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        userInfo.setBackgroundResource(outValue.resourceId);
        userInfo.setOnClickListener(new MyUserInformationOnClickListener());
        findTextView(R.id.owner_name, bbsThread.user.userName);

        findTextView(R.id.time, bbsThread.getCreatedFormatDayAgo());
        urgent.setVisibility(bbsThread.urgent ? View.VISIBLE : View.GONE);
        body.setTextWithId(bbsThread.body, bbsThread.user.userId);
        // Each profile label is filled and then hidden when its value is null or empty; a user
        // without a prefecture, for instance, shows only gender and height.
        findTextView(R.id.gender, bbsThread.user.getGender()).setVisibility(StringUtils.isNotEmpty(bbsThread.user.getGender()) ? View.VISIBLE : View.GONE);
        findTextView(R.id.prefecture, bbsThread.user.prefecture).setVisibility(StringUtils.isNotEmpty(bbsThread.user.prefecture) ? View.VISIBLE : View.GONE);
        findTextView(R.id.height, bbsThread.user.getHeight()).setVisibility(StringUtils.isNotEmpty(bbsThread.user.getHeight()) ? View.VISIBLE : View.GONE);

        // コメント欄の表示
        setCommentLayout();

        // Compares the logged-in user's id with the thread owner's id; with no login or a
        // different user the edit button is neither made visible nor given a listener.
        if (LoginUser.getUserInfo() != null && LoginUser.getUserInfo().user.userId == bbsThread.user.userId){
            Button editButton = (Button) header.findViewById(R.id.edit_button);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new MyEditButtonOnClickListener());
        }
    }

    /**
     * コメント部分のレイアウトを制御します。
     * コメントが0の場合には、コメントタイトルごと非表示にします。
     */
    private void setCommentLayout(){
        // Skips the update when the fragment is missing or detached, since getString below needs
        // an attached fragment.
        if (fragment == null || fragment.getActivity() == null) return;
        TextView commentsTitle = (TextView) header.findViewById(R.id.comments_title);
        // With commentCount 0 the title row is hidden; with 3 it is shown and the count label
        // reads the comment string followed by (3).
        if (bbsThread.commentCount == 0) {
            commentsTitle.setVisibility(View.GONE);
        } else {
            commentsTitle.setVisibility(View.VISIBLE);
        }
        findTextView(R.id.comment_count, fragment.getString(R.string.comment) + "(" + bbsThread.commentCount + ")");
    }

    /** ヘッダのViewを取得します */
    public View getView() {
        return header;
    }

    /** 本文を再設定します */
    public void setBody() {
        body.setTextWithId(bbsThread.body, bbsThread.user.userId);
    }

    // コメントを追加した際に、コメント総数を更新
    public void onAddComment() {
        // Only redraws; bbsThread.commentCount must already hold the new total before this is
        // called.
        setCommentLayout();
    }

    // TextViewのテキスト設定
    private TextView findTextView(int resId, String text) {
        // Null when the id is absent from the header layout, in which case setText is skipped.
        TextView textView = (TextView) header.findViewById(resId);
        if (textView != null) {
            textView.setText(text);
        }
        return textView;
    }

    // ユーザ情報タップ時のリスナ
    private class MyUserInformationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (bbsThread.user == null) {
                // A thread without a user is logged as an error and the tap is ignored instead of
                // opening a profile.
                GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
                return;
            }
            GAHelper.sendScreenNameAndEvent(fragment, "tap_user_detail");
            UserActivity.startActivity(fragment.getActivity(), bbsThread.user);
        }
    }

    // 編集ボタン押下時のリスナ
    private class MyEditButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Request code 1; the edit screen's result is delivered to the fragment's
            // onActivityResult.
            QuestionEditActivity.startCommunityEditActivity(bbsThread, fragment,  1);
        }
    }

    // 画像押下時のリスナ
    private class MyImageOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (bbsThread.thumbnail == null) {
                return;
            }
            GAHelper.sendScreenNameAndEvent(fragment, "gesture_image");
            Intent intent = new Intent(fragment.getActivity(), PhotoViewActivity.class);
            // The viewer receives the large image URL, while the header itself loads the middle
            // one.
            intent.putExtra("url", bbsThread.thumbnail.large.url);
            fragment.startActivityForResult(intent, 0);
        }
    }
}
