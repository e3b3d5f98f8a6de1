/*
 * Shows one community thread as a list of comments under a header view supplied by a subclass, and
 * lets the user post a comment with an optional gallery image, like, or delete their own comments.
 * Comments are loaded a page at a time: fetch() sends the thread id and the current offset,
 * MyCommentGetAPIClient stores the next offset and appends the page to the shared comments list,
 * and MyOnScrollListener asks for the next page near the end of the list. The loading flag, offset
 * and offsetReach together keep at most one fetch in flight and stop paging once the server
 * returns offset 0. Posting, liking and deleting update the same comments list and then refresh
 * the adapter, while onPause and onResume keep the scroll position.
 */
package jp.lanmezo.coordisnap.fragment.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.IdRegisterActivity;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.activity.SignupActivity;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.FragmentStack;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.BbsComment;
import jp.lanmezo.coordisnap.model.data.BbsCommentResultWrapper;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.CommunityCommentResultWithOffset;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.TextURLView;

/**
 * Subclasses supply the header view, whether like buttons are hidden, and what to do when a
 * comment is added or the thread is replaced; the arguments must hold the thread as JSON under
 * BBS_THREAD before the view is created.
 */
public abstract class AbstractCommunityDetailFragment extends BaseFragment {

    /**
     * Argument key whose value is the thread serialized as JSON and read back with GsonUtil in
     * onCreateContentView.
     */
    public static final String BBS_THREAD = "bbs_thread";
    /**
     * Result extra key holding the edited thread as JSON; when present, onActivityResult replaces
     * bbsThread and calls resetData().
     */
    public static final String NEW_THREAD = "new_thread";
    /**
     * Request code checked in onActivityResult for results that either report a deleted thread or
     * carry an edited one.
     */
    public static final int REQUEST_COMMUNITY_EDIT = 1;
    /**
     * Created in onCreateContentView, so the API callbacks that call notifyDataSetChanged rely on
     * the view having been built.
     */
    private MyAdapter adapter;
    protected BbsThread bbsThread;
    /**
     * Index of the first visible list row, saved in onPause and restored in onResume together with
     * beforeY.
     */
    private int beforePosition;
    /**
     * Pixel top of the first visible row at pause time; it can be negative when that row is partly
     * scrolled off.
     */
    private int beforeY;
    private EditText commentEdit;
    private ImageView image;
    private FrameLayout imageFrame;
    private ListView listView;
    /*
     * 次回のコメントを取得するのに使うもの.
     * 具体的には、GET時のパラメータ用. これを渡すと、その次のページのコメントを取得.
     */
    private int offset;
    /*
     * offsetがこれ以上こないフラグ.
     * これがtrueなら、追加のGETを発行しない.
     */
    private boolean offsetReach;
    private Button sendButton;
    /**
     * Temporary file holding the image picked from the gallery; null means the next comment is
     * sent as text only.
     */
    private File sendFile;
    // <--- 以下 コメント取得時関連 -->
    // データ取得中ならtrueになるフラグ.
    private boolean loading = false;
    // コメントの実データ.
    private List<BbsComment> comments = new ArrayList<BbsComment>();
    /**
     * Request code passed to the signup and ID registration screens; onActivityResult does not
     * handle it.
     */
    private final int REQUEST_CODE_LOGIN_UPLOAD = 2;
    private final int REQUEST_GALLERY = 3;

    /**
     * Backed directly by the fragment's comments list, so code that changes that list only needs
     * to call notifyDataSetChanged for the rows to follow.
     */
    private class MyAdapter extends ArrayAdapter<BbsComment> {

        public MyAdapter() {
            super(getActivity(), 0, comments);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the holder is built once per inflated view and kept in the
            // view's tag for later reuse.
            ViewHolder holder;
            // Viewをきりかえる.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.community_detail_commnet_row, null);
                holder = createHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setData(position, convertView, holder);

            return convertView;
        }

        /**
         * Because a recycled row may still show an earlier comment, each branch sets every
         * visibility, gravity and background it depends on instead of relying on defaults.
         */
        private void setData(final int position, View convertView, final ViewHolder holder) {
            final BbsComment comment = comments.get(position);
            // A deleted comment keeps its place in the list but shows only a centred placeholder
            // text, with the header and image hidden.
            if (comment.isDeleted()) {
                holder.image.setVisibility(View.GONE);

                holder.body.setText(AbstractCommunityDetailFragment.this.getString(R.string.comment_deleted));
                holder.commentHeader.setVisibility(View.GONE); // TODO invisibleの方がいいかも
                holder.commentBody.setGravity(Gravity.CENTER);
            } else {
                holder.commentHeader.setVisibility(View.VISIBLE);
                holder.commentBody.setGravity(Gravity.TOP);
                holder.body.setTextWithId(comment.body, comment.user.userId);
                holder.userName.setText(comment.user.userName);
                holder.commentTime.setText(comment.getCreatedFormatDayAgo());

                // ユーザーアイコン
                ImageLoader.loadImage(getContext(), holder.userThumbnail, comment.user.thumbnail);
                // The image is hidden first and shown again below only when this comment has a
                // thumbnail, so a recycled row never keeps another comment's picture.
                holder.image.setVisibility(View.GONE);
                // A zero count is shown as two spaces rather than "0"; the like click handler
                // checks for this exact placeholder before parsing the number.
                if (comment.agreeCount != 0) {
                    holder.likeNumber.setText(Integer.toString(comment.agreeCount));
                } else {
                    holder.likeNumber.setText("  ");
                }

                // コメントイメージがあれば表示する.
                if (comment.thumbnail != null) {
                    // コメント画像の読み込み.
                    ImageLoader.loadImage(getContext().getApplicationContext(), holder.image, comment.thumbnail.large.url, comment.thumbnail.small.url);
                    // クリックを有効にしておく.
                    View.OnClickListener photoClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GAHelper.sendScreenNameAndEvent(AbstractCommunityDetailFragment.this, "gestureimage");
                            PhotoViewActivity.startActivity(AbstractCommunityDetailFragment.this.getActivity(), comment.thumbnail.large.url, null, null);
                        }
                    };
                    // The large image URL is opened full screen when the thumbnail is tapped, with
                    // the small URL passed to the loader as well.
                    Dimmer.setDimmer(holder.image, photoClick);
                    holder.image.setVisibility(View.VISIBLE);
                }

                View.OnClickListener userInfoClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A comment without a user is logged instead of opening a profile, so a
                        // tap on that row does nothing visible.
                        if (comment.user == null) {
                            GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));

                        } else {
                            new FragmentStack(AbstractCommunityDetailFragment.this.getActivity(), R.id.content_frame).push(ProfileSlidingTabFragment.newInstance(comment.user));
                        }

                    }
                };

                // Resolves the theme's selectableItemBackground so the user name area shows the
                // standard touch feedback.
                TypedValue outValue = new TypedValue();
                convertView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                holder.userInfo.setBackgroundResource(outValue.resourceId);
                holder.userInfo.setOnClickListener(userInfoClick);

                // Only hides the views; nothing here makes them visible again, which is enough
                // because the flag comes from the fragment and is the same for every row.
                if (isHiddenLikeButton()) {
                    holder.likeButton.setVisibility(View.GONE);
                    holder.likeNumber.setVisibility(View.GONE);
                }
                // ボタンがグレーになるやつ
                if (comment.isMine) {
                    holder.likeButton.setBackgroundResource(R.drawable.like_disable);
                    holder.likeButton.setEnabled(false);
                } else if (comment.isAgreed) {
                    holder.likeButton.setEnabled(false);
                    holder.likeButton.setBackgroundResource(R.drawable.liked_normal);
                } else {
                    holder.likeButton.setEnabled(true);
                    holder.likeButton.setBackgroundResource(R.drawable.button_like);

                    holder.likeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // 未ログインの状態ですか？
                            if (!LoginUser.isLoggedIn()) {
                                // A logged-out user is sent to signup instead; the like is not
                                // recorded and the button stays enabled.
                                SignupActivity.startSignupActivity(AbstractCommunityDetailFragment.this, REQUEST_CODE_LOGIN_UPLOAD);
                            } else {
                                // The row and the BbsComment are updated right away, without
                                // waiting for the server reply, and the button is disabled so the
                                // same comment cannot be liked twice from this row.
                                holder.likeButton.setBackgroundResource(R.drawable.liked_normal);
                                holder.likeButton.setEnabled(false);
                                int likeNumberInt = 0;
                                // Reads the count back from the label: "  " counts as 0 and
                                // becomes 1, while "3" is parsed and becomes 4.
                                if (!holder.likeNumber.getText().equals("  ")) {
                                    likeNumberInt = Integer.valueOf((String) holder.likeNumber.getText());
                                }
                                likeNumberInt++;
                                holder.likeNumber.setText(Integer.toString(likeNumberInt));
                                LikeComment(comment.id);

                                // Writing the new count and flag into the model keeps the liked
                                // state when the row is recycled and bound again.
                                comment.agreeCount = likeNumberInt;
                                comment.isAgreed = true;
                            }
                        }
                    });


                }
            }
        }

        /**
         * Looks up every child view once and stores the holder in the row's tag, which getView
         * reads back for reused rows.
         */
        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.commentHeader = (LinearLayout) convertView.findViewById(R.id.comment_header);
            holder.commentBody = (LinearLayout) convertView.findViewById(R.id.comment_body);
            holder.userThumbnail = (ImageView) convertView.findViewById(R.id.icon);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            holder.userInfo = (LinearLayout) convertView.findViewById(R.id.user_info);
            holder.commentTime = (TextView) convertView.findViewById(R.id.comment_time);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.body = (TextURLView) convertView.findViewById(R.id.detail_row_comment);
            holder.clockIcon = (ImageView) convertView.findViewById(R.id.clock);
            holder.likeButton = (Button) convertView.findViewById(R.id.like_button);
            holder.likeNumber = (TextView) convertView.findViewById(R.id.like_number);

            convertView.setTag(holder);
            return holder;
        }

        private class ViewHolder {

            LinearLayout commentBody;
            LinearLayout commentHeader;
            TextView commentTime;
            // コメント本文
            TextURLView body;
            ImageView clockIcon;
            // ライクボタン
            Button likeButton;
            TextView likeNumber;

            // ユーザアイコン
            ImageView userThumbnail;
            TextView userName;
            LinearLayout userInfo;

            // コメントイメージ
            ImageView image;
        }

    }

    /**
     * Keeps the send button enabled only while the comment field holds at least one character.
     */
    public class MyCommentTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            sendButton.setEnabled(commentEdit.getText().length() > 0);
        }
    }

    private class MyCommentRowOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list has one header view at position 0, so row positions are shifted by one
            // relative to the comments list.
            final BbsComment comment = comments.get(position - 1);
            if (!comment.isDeleted()) {
                // Only the user's own, undeleted comments open the menu, and its single entry is
                // delete.
                if (comment.isMine) {
                    final String[] myComment = new String[]{getString(R.string.delete)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(myComment, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // The comment id is appended to the path; on success the
                                    // delete client marks this same BbsComment object as deleted.
                                    String url = "/bbs-comments/delete/" + comment.id;
                                    new MyCommentDeleteAPIClient(comment).post(url);
                                    break;
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    private class MySendButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden and the button disabled before the request, so the same text
            // cannot be sent twice while the upload runs.
            showProgress(true);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            sendButton.setEnabled(false);

            String url = "/bbs-comments/post/";
            String sendCommunityId = Long.toString(bbsThread.id);
            String sendComment = commentEdit.getText().toString();

            RequestParams params = new RequestParams();
            params.put("thread_id", sendCommunityId);
            params.put("body", sendComment);

            // An attached image is added as a multipart file; if the file cannot be found the
            // error is logged and the comment is still sent as text only.
            if (sendFile != null) {
                try {
                    params.put("image", sendFile);
                } catch (FileNotFoundException e) {
                    GLog.e("", "CommunityImage file not found.", e);
                }
            }

            // The Gson TypeToken gives the generic response type the client uses to parse the
            // reply into a BbsCommentResultWrapper.
            Type type = new TypeToken<BbsCommentResultWrapper>() {
            }.getType();
            new MySendCommentAPIClient().post(url, params, type);
        }
    }

    private class MyImageDeleteOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GAHelper.sendScreenNameAndEvent(AbstractCommunityDetailFragment.this, "delete_send_image");
            // Dropping the reference is enough to send the next comment without an image; the
            // preview is hidden to match.
            sendFile = null;
            imageFrame.setVisibility(View.GONE);
        }
    }

    private class MyImageAndAddOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // With no image attached the picker opens at once; otherwise the user must confirm,
            // because a new pick replaces the current image.
            if (sendFile == null) {
                imagePickerStart();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.community_confirm_choice_image));
                builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        imagePickerStart();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogDismisser());
                builder.show();
            }
        }
    }

    private class MyStartCommentEditOnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus is checked: a user known to LoginUser as a ROM user is sent to ID
            // registration, and a user who is not logged in is sent to signup.
            if (hasFocus) {
                if (LoginUser.isRomUser()) {
                    IdRegisterActivity.startIdRegisterActivity(AbstractCommunityDetailFragment.this,
                            REQUEST_CODE_LOGIN_UPLOAD);
                } else if (!LoginUser.isLoggedIn()) {
                    SignupActivity.startSignupActivity(AbstractCommunityDetailFragment.this,
                            REQUEST_CODE_LOGIN_UPLOAD);
                }
            }
        }
    }

    /**
     * コメントの削除に使うAPIClient
     */
    private class MyCommentDeleteAPIClient extends APITypedClient<CommunityCommentResultWithOffset> {

        private final BbsComment comment;

        public MyCommentDeleteAPIClient(BbsComment comment) {
            this.comment = comment;
        }

        @Override
        protected void onSuccess(String json) {
            super.onSuccess(json);
            comment.deleted();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onFailure(Throwable e, String responseString) {
            super.onFailure(e, responseString);
        }

    }

    /**
     * コメントのLikeに使うAPIClient. Likeの取り消しは無し.
     */
    private class MyLikeAPIClient extends APITypedClient {

        public MyLikeAPIClient() {
        }

        @Override
        protected void onSuccess(Object object) {
            super.onSuccess(object);
        }

        @Override
        protected void onFailure(Throwable e, String responseString) {
            super.onFailure(e, responseString);
        }

    }

    private class MySendCommentAPIClient extends APITypedClient<BbsCommentResultWrapper> {

        public MySendCommentAPIClient() {
        }

        @Override
        public void onSuccess(BbsCommentResultWrapper wrapper) {
            showProgress(false);
            if (wrapper.bbsComment != null) {
                addCommentToList(wrapper.bbsComment);
            }

            commentEdit.setText("");
            sendFile = null;
            imageFrame.setVisibility(View.GONE);
            sendButton.setEnabled(false);

            // The event label is "with_image" only when the server's comment has a thumbnail, and
            // "comment_only" otherwise, including when no comment came back.
            String eventLabel = wrapper.bbsComment != null && wrapper.bbsComment.thumbnail != null ? "with_image" : "comment_only";
            GAHelper.sendEvent("community_comment_upload", eventLabel);
        }

        @Override
        protected void onFailure(Throwable e, String responseString) {
            // The typed text and attached image are kept, and the button is enabled again so the
            // user can retry.
            super.onFailure(e, responseString);
            showProgress(false);
            sendButton.setEnabled(true);
        }
    }

    /**
     * コメント取得用APIClient.
     * 
     * 取得結果のoffsetを次回のGET用パラメータとして保持させる.
     */
    private class MyCommentGetAPIClient extends APITypedClient<CommunityCommentResultWithOffset> {

        /**
         * True for the first load, where the list is cleared before the page is added; false when
         * appending the next page while scrolling.
         */
        private final boolean reset;

        /**
         * コンストラクタ.
         * 
         * @param reset listをリセットするならtrue.
         */
        public MyCommentGetAPIClient(boolean reset) {
            this.reset = reset;
        }

        @Override
        public void onSuccess(CommunityCommentResultWithOffset wrapper) {
            if (reset) {
                comments.clear();
            }
            // The offset from each reply is what fetch() sends next; a reply with offset 0 marks
            // the end, so no further page is requested.
            offset = wrapper.offset;

            if (wrapper.bbsComments != null) {
                comments.addAll(wrapper.bbsComments);
            }
            adapter.notifyDataSetChanged();

            if (offset == 0) {
                offsetReach = true;
            }
            // Cleared on success and on failure alike, otherwise fetch() would return early from
            // then on and no more pages would load.
            loading = false;
        }

        @Override
        protected void onFailure(Throwable e, String responseString) {
            super.onFailure(e, responseString);
            loading = false;
        }

    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {


            // Paging needs all three: no request in flight, the end not yet reached, and an offset
            // from an earlier reply.
            if (!loading && !offsetReach && offset > 0) {
                // Loads early, once the last visible row is within six rows of the end: with first
                // 10, visible 5 and total 20, 15 > 14 triggers a fetch.
                if ((firstVisibleItem + visibleItemCount) > (totalItemCount - 6)) {
                    fetch(false);
                }
            }
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The thread arrives as a JSON string in the arguments under BBS_THREAD; its category
        // decides the screen event name sent here.
        bbsThread = GsonUtil.fromJSON(getArguments().getString(BBS_THREAD), BbsThread.class);
        GAHelper.sendScreenNameAndEvent(AbstractCommunityDetailFragment.this, bbsThread.isQuestionCategory() ? "Question" : "Collaboration");

        View view = inflater.inflate(R.layout.community_detail_list, null);
        listView = (ListView) view.findViewById(R.id.list);
        sendButton = (Button) view.findViewById(R.id.comment_send);
        commentEdit = (EditText) view.findViewById(R.id.start_comment_edit);
        imageFrame = (FrameLayout) view.findViewById(R.id.image_frame);
        image = (ImageView) view.findViewById(R.id.image);

        commentEdit.setOnFocusChangeListener(new MyStartCommentEditOnFocusChangeListener());
        sendButton.setOnClickListener(new MySendButtonOnClickListener());

        // Starts disabled because the comment field is empty; the text watcher enables it once
        // text is typed.
        sendButton.setEnabled(false);

        ImageView photoPicButton = (ImageView) view.findViewById(R.id.photo_pic_button);
        Dimmer.setDimmer(photoPicButton, new MyImageAndAddOnClickListener());

        ImageView imageDeleteButton = (ImageView) view.findViewById(R.id.image_delete_button);
        imageDeleteButton.setOnClickListener(new MyImageDeleteOnClickListener());

        commentEdit.addTextChangedListener(new MyCommentTextWatcher());

        // The header is added before setAdapter, as ListView requires on older platform versions,
        // and is not selectable, which is why row clicks subtract one from the position.
        listView.addHeaderView(getHeader(), null, false);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new MyOnScrollListener());
        listView.setOnItemClickListener(new MyCommentRowOnItemClickListener());

        // コメントを取得.
        fetch(true);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_COMMUNITY_EDIT) {
                Bundle bundle = intent.getExtras();
                // When the thread was deleted, the back stack is cleared and the community list
                // for the thread's category is shown instead, so this screen is never returned to.
                if (bundle.getBoolean("from_delete", false)) {
                    FragmentStack stack = getFragmentStack();
                    stack.popAll();
                    stack.push(CommunitySlidingFragment.newInstance(bbsThread.isQuestionCategory() ? CommunitySlidingFragment.CurrentCommunity.QUESTION : CommunitySlidingFragment.CurrentCommunity.COLLABORATION));
                    return;
                }
                String stringThread = bundle.getString(NEW_THREAD);
                if (stringThread != null) {
                    this.bbsThread = GsonUtil.fromJSON(stringThread, BbsThread.class);
                    resetData();
                }

            }
            if (requestCode == REQUEST_GALLERY) {

                // A bitmap that cannot be read shows a toast and leaves any earlier attachment in
                // place.
                Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getActivity(), intent.getData());
                // エラー処理
                if (bitmap == null) {
                    Toast.makeText(getActivity(), R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
                } else {
                    image.setImageBitmap(bitmap);
                    imageFrame.setVisibility(View.VISIBLE);
                    // The chosen bitmap is written to a temporary file, which
                    // MySendButtonOnClickListener attaches as the "image" parameter.
                    sendFile = BitmapUtils.createTempFile(getActivity(), bitmap);
                }
            }
        }
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {

    }

    /**
     * 送信する画像をギャラリーから選択する.
     */
    private void imagePickerStart() {
        // Opens any app that can return an image through ACTION_GET_CONTENT; the result comes back
        // in onActivityResult under REQUEST_GALLERY.
        GAHelper.sendScreenNameAndEvent(AbstractCommunityDetailFragment.this, "select_send_image");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * コメントを取得するメソッド.
     * 
     * @param reset trueのときはリストをリセット/falseはgetmoreと同義
     */
    private void fetch(boolean reset) {
        // Only one request runs at a time; the flag is cleared by MyCommentGetAPIClient when the
        // reply arrives or fails.
        if (loading) {
            return;
        }
        loading = true;

        RequestParams params = new RequestParams();
        params.put("thread_id", String.valueOf(bbsThread.id));
        // The offset is left out of the request until a reply has supplied one, so the first call
        // asks for the first page.
        if (offset > 0) {
            params.put("offset", String.valueOf(offset));
        }

        new MyCommentGetAPIClient(reset).get("/bbs-comments", params,
                CommunityCommentResultWithOffset.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is recorded only when rows are laid out, so an empty list keeps the
        // previous values.
        if (listView != null && listView.getChildCount() > 0) {
            beforePosition = listView.getFirstVisiblePosition();
            beforeY = listView.getChildAt(0).getTop();
        }
    }

    public void LikeComment(long commentId) {
        // Builds the path from the int value of the comment id; the request runs in the background
        // and its result only reaches the base client's handlers.
        String url = "/bbs-comments/agree/" + ((Long) commentId).intValue();
        APITypedClient likeAPIClient = new MyLikeAPIClient();
        likeAPIClient.post(url);
    }

    /**
     * Returns the view placed above the comments; it is added as a non-selectable header, so it
     * counts as list position 0.
     */
    protected abstract View getHeader();

    /**
     * Called after an edit result supplies a new thread object in bbsThread.
     */
    protected abstract void resetData();

    protected abstract void onAddComment();

    /**
     * When true, every row hides its like button and like count.
     */
    protected abstract boolean isHiddenLikeButton();
    
    public void addCommentToList(BbsComment bbsComment) {
        // Inserted at index 0, so the new comment shows right below the header; the thread's
        // comment count goes up by one before onAddComment runs.
        comments.add(0, bbsComment);
        bbsThread.commentCount++;
        adapter.notifyDataSetChanged();
        onAddComment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing focus means the next tap on the field fires the focus listener again, so the
        // login check runs again after returning from signup or registration.
        if (commentEdit != null)
            commentEdit.clearFocus();
        // The saved position is restored only when it differs from the top of the list, where 0
        // and 0 need no scrolling.
        if (beforePosition != 0 || beforeY != 0)
            listView.setSelectionFromTop(beforePosition, beforeY);
    }
}
