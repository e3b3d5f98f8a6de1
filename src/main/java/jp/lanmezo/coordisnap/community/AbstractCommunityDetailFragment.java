/*
 * Shows one community thread as a list of comments under a header that a subclass supplies, pages
 * the comments in from the API, and lets the user post a comment with an optional picked image,
 * like other users' comments and delete their own. onCreateView parses the thread from the
 * arguments, wires the listeners and calls fetch(true). CallbackBbsComment fills the shared
 * comments list that MyAdapter renders and stores the server's offset, which the scroll listener
 * then passes back to request the next page. The loading flag keeps fetches from overlapping, and
 * offsetReach stops paging once a response carries offset 0.
 */
package jp.lanmezo.coordisnap.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsComment;
import jp.lanmezo.coordisnap.model.data.BbsCommentResultWrapper;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.CommunityCommentResultWithOffset;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.BitmapUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.TextURLView;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The host activity must implement DeleteListener, because onAttach casts its context to that
 * interface. Subclasses supply the header view, decide whether like buttons are hidden, and react
 * when a comment is added or the thread is replaced.
 */
public abstract class AbstractCommunityDetailFragment extends Fragment {

    /**
     * BBS_THREAD is the argument key for the thread as JSON. NEW_THREAD is the result extra that
     * carries an edited thread back from the edit screen.
     */
    public final static String BBS_THREAD = "bbs_thread";
    public final static String NEW_THREAD = "new_thread";


    /**
     * Request code for the thread edit screen, whose result is read in onActivityResult.
     */
    public final static int REQUEST_COMMUNITY_EDIT = 1;

    private MyAdapter adapter;
    protected BbsThread bbsThread;
    private boolean loading = false;
    private ListView listView;
    /**
     * Offset last returned by the server. It is sent with the next page request only when it is
     * positive.
     */
    private int offset;
    private EditText commentEdit;
    private FrameLayout imageFrame;
    private ImageView image;
    private Button sendButton;
    private File sendFile;
    /**
     * Backing list shared with MyAdapter. A newly posted comment is inserted at index 0, and list
     * position p maps to index p - 1 because of the header row.
     */
    private final List<BbsComment> comments = new ArrayList<BbsComment>();
    /**
     * Set once a page arrives with offset 0. After that, scrolling no longer triggers a fetch.
     */
    private boolean offsetReach;

    /**
     * First visible position and its pixel top, saved in onPause and reapplied in onResume.
     */
    private int beforePosition;
    private int beforeY;

    /**
     * Request code passed to the ID registration and signup screens started from this fragment.
     */
    private final int REQUEST_CODE_LOGIN_UPLOAD = 2;
    private final int REQUEST_GALLERY = 3;
    private DeleteListener deleteListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement DeleteListener.
        deleteListener = (DeleteListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance and its fields (comments, offset, sendFile) survive configuration
        // changes, while onCreateView still runs again to build a new view.
        setRetainInstance(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The arguments must hold the thread JSON under BBS_THREAD. It is parsed again each time
        // the view is built.
        bbsThread = GsonUtil.fromJSON(getArguments().getString(BBS_THREAD), BbsThread.class);
        // The analytics screen name depends on whether the thread is in the question category.
        GAHelper.sendScreenNameAndEvent(this, bbsThread.isQuestionCategory() ? "Question" : "Collaboration");


        final View view = inflater.inflate(R.layout.community_detail_list, null);
        listView = (ListView) view.findViewById(R.id.list);

        sendButton = (Button) view.findViewById(R.id.comment_send);
        commentEdit = (EditText) view.findViewById(R.id.start_comment_edit);
        imageFrame = (FrameLayout) view.findViewById(R.id.image_frame);
        image = (ImageView) view.findViewById(R.id.image);


        commentEdit.setOnFocusChangeListener(new MyStartCommentEditOnFocusChangeListener());


        sendButton.setOnClickListener(new MySendButtonOnClickListener());
        // The button stays disabled until MyCommentTextWatcher sees non-empty text.
        sendButton.setEnabled(false);

        ImageView photoPicButton = (ImageView) view.findViewById(R.id.photo_pic_button);

        // Tapping the photo button opens the image picker, or first asks for confirmation if an
        // image is already attached.
        Dimmer.setDimmer(photoPicButton, new MyImageAndAddOnClickListener());


        ImageView imageDeleteButton = (ImageView) view.findViewById(R.id.image_delete_button);
        imageDeleteButton.setOnClickListener(new MyImageDeleteOnClickListener());

        commentEdit.addTextChangedListener(new MyCommentTextWatcher());


        // The header is added as not selectable. It takes position 0, which is why the row click
        // listener subtracts one.
        listView.addHeaderView(getHeader(), null, false);

        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new MyOnScrollListener());
        listView.setOnItemClickListener(new MyCommentRowOnItemClickListener());

        // Loads the first page, replacing any comments already held.
        fetch(true);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Cancelled results for either request code are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_COMMUNITY_EDIT:
                    Bundle bundle = data.getExtras();
                    // The edit screen reports a deleted thread through the "from_delete" extra.
                    // The host is told, and nothing else here is updated.
                    boolean isFromDelete = bundle.getBoolean("from_delete", false);
                    if (isFromDelete && deleteListener != null) {
                        deleteListener.onDelete();
                        return;
                    }
                    // Otherwise, if an edited thread came back, it replaces bbsThread and the
                    // subclass reloads through resetData.
                    String threadJsonString = bundle.getString(NEW_THREAD);
                    if (threadJsonString != null) {
                        bbsThread = GsonUtil.fromJSON(threadJsonString, BbsThread.class);
                        resetData();
                    }
                    break;
                case REQUEST_GALLERY:
                    // A null bitmap means the returned Uri could not be decoded, so the user gets
                    // a toast and any earlier image stays attached.
                    Bitmap bitmap = BitmapUtils.getBitmapImageFromUri(getActivity(), data.getData());
                    if (bitmap == null) {
                        Toast.makeText(getActivity(), R.string.bitmap_select_error, Toast.LENGTH_LONG).show();
                    } else {
                        image.setImageBitmap(bitmap);
                        imageFrame.setVisibility(View.VISIBLE);
                        // The decoded image is written to a temp file, which
                        // MySendButtonOnClickListener attaches to the next post.
                        sendFile = BitmapUtils.createTempFile(getActivity(), bitmap);
                    }
                    break;


            }
        }
    }


    /**
     * Does nothing while a request is in flight. With reset the server offset is sent as null to
     * get the first page; otherwise the saved offset is sent when positive, e.g. offset 20
     * requests the page after 20, while offset 0 sends null.
     */
    private void fetch(boolean reset) {
        if (!loading) {
            loading = true;
            final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            coordiSnapAPI.bbsComments(bbsThread.id, !reset && offset > 0 ? offset : null, new CallbackBbsComment(reset));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The guard skips saving when the list has no child views, such as before any comment has
        // loaded.
        if (listView != null && listView.getChildCount() > 0) {
            beforePosition = listView.getFirstVisiblePosition();
            // The pixel top of the first visible child, negative when that row is partly scrolled
            // off.
            beforeY = listView.getChildAt(0).getTop();
        }

    }

    /**
     * Sends the agree request without waiting. The adapter has already updated the count and
     * button, and an empty success handler leaves them as they are.
     */
    public void LikeComment(long id) {
        final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        coordiSnapAPI.bbsCommentsAgree(id, new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage jsonObject, Response response) {
            }
        });

    }

    /**
     * Asks any image content provider for a picture. The chosen Uri comes back in onActivityResult
     * under REQUEST_GALLERY.
     */
    private void imagePickerStart() {
        GAHelper.sendScreenNameAndEvent(this, "select_send_image");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Puts the comment first, raises the thread's comment count, refreshes the rows, then lets the
     * subclass update its header through onAddComment.
     */
    public void addCommentToList(BbsComment comment) {
        comments.add(0, comment);
        bbsThread.commentCount++;
        adapter.notifyDataSetChanged();
        onAddComment();
    }

    /**
     * Implemented by the host activity, which is told when the thread was deleted from the edit
     * screen.
     */
    public interface DeleteListener {
        void onDelete();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (commentEdit != null) {
            commentEdit.clearFocus();
        }
        // Restores the scroll position saved in onPause. When both values are zero, as at the
        // top of the list, nothing is restored.
        if (beforePosition != 0 || beforeY != 0) {
            listView.setSelectionFromTop(beforePosition, beforeY);
        }
    }

    /**
     * Called once per onCreateView. The returned view is added as the list header.
     */
    protected abstract View getHeader();

    /**
     * Checked on every row bind. When it returns true, the like button and count are hidden.
     */
    protected abstract boolean isHiddenLikeButton();

    /**
     * Called after a comment has been added to the list and the thread's comment count raised.
     */
    protected abstract void onAddComment();

    /**
     * Used as the fragment reported to analytics when the attached image is removed.
     */
    protected abstract Fragment getSelf();

    /**
     * Called after an edited thread has replaced bbsThread.
     */
    protected abstract void resetData();

    public class MyCommentTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only typed text enables sending. An attached image with empty text leaves the button
            // disabled.
            sendButton.setEnabled(commentEdit.getText().length() > 0);
        }
    }

    private class MyCommentRowOnItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracts one for the header row, e.g. tapping position 1 selects comments.get(0).
            final BbsComment comment = comments.get(position - 1);
            // The action menu appears only for the user's own comments that are not yet deleted.
            if (!comment.isDeleted() && comment.isMine) {

                String[] myComment = {
                        getString(R.string.delete)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(myComment, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        // The menu has a single item, so index 0 is delete.
                        switch (pos) {
                            case 0:
                                final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
                                // The row changes only when the server confirms, in
                                // CallbackCommentDelete.
                                coordiSnapAPI.bbsCommentsDelete(comment.id, new CallbackCommentDelete(comment));
                                break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private class MySendButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before sending.
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Disabled to stop double sends while the post is in flight. CallBackSendComment
            // re-enables it only on failure.
            sendButton.setEnabled(false);
            final CoordiSnapAPI coordiSnapAPI = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            TypedFile typedFile = null;
            if (sendFile != null) {
                // The picked image is attached only if one is still selected.
                typedFile = new TypedFile("image/*", sendFile);
            }
            coordiSnapAPI.bbsCommentsPost(bbsThread.id, commentEdit.getText().toString(), typedFile, new CallBackSendComment());
        }
    }

    private class MyImageDeleteOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GAHelper.sendScreenNameAndEvent(getSelf(), "delete_send_image");
            // Drops the attachment, so the next send posts text only.
            sendFile = null;
            imageFrame.setVisibility(View.GONE);
        }
    }

    private class MyImageAndAddOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With no image attached the picker opens at once; otherwise the user must confirm
            // replacing the current image.
            if (sendFile == null) {
                imagePickerStart();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.community_confirm_choice_image));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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
        public void onFocusChange(View view, boolean b) {
            // When the field gains focus, a user for whom isRomUser is true is sent to ID
            // registration, and a user who is not logged in is sent to signup. Logged-in users can
            // type normally.
            if (b) {
                if (LoginUser.isRomUser()) {
                    IdRegisterActivity.startIdRegisterActivity(getActivity(), REQUEST_CODE_LOGIN_UPLOAD);
                } else if (!LoginUser.isLoggedIn()) {
                    SignupActivity.startSignupActivity(getActivity(), REQUEST_CODE_LOGIN_UPLOAD);
                }
            }

        }
    }

    private class CallbackCommentDelete extends ApiCallback<CommunityCommentResultWithOffset> {
        private final BbsComment comment;

        public CallbackCommentDelete(BbsComment comment) {
            this.comment = comment;
        }

        @Override
        public void success(CommunityCommentResultWithOffset result, Response response) {
            // Marks the comment deleted in place, so the adapter redraws it with the deleted
            // placeholder.
            comment.deleted();
            adapter.notifyDataSetChanged();
        }
    }

    private class CallBackSendComment extends ApiCallback<BbsCommentResultWrapper> {
        @Override
        public void success(BbsCommentResultWrapper result, Response response) {
            // The response may carry no comment. The form is still cleared in that case.
            if (result.bbsComment != null) {
                addCommentToList(result.bbsComment);
            }
            commentEdit.setText("");
            sendFile = null;
            imageFrame.setVisibility(View.GONE);
            sendButton.setEnabled(false);
            // The event label is "with_image" only when the returned comment has a thumbnail.
            GAHelper.sendEvent("community_comment_upload", (result.bbsComment != null && result.bbsComment.thumbnail != null ? "with_image" : "comment_only"));
        }

        @Override
        public void failure(RetrofitError error) {
            // The button is re-enabled so the user can retry with the same text and image, which
            // are kept.
            sendButton.setEnabled(true);
        }
    }

    private class CallbackBbsComment extends ApiCallback<CommunityCommentResultWithOffset> {
        private final boolean reset;

        public CallbackBbsComment(boolean reset) {

            this.reset = reset;
        }

        @Override
        public void success(CommunityCommentResultWithOffset result, Response response) {
            // A reset response replaces the list, while a paging response appends to it.
            if (reset) {
                comments.clear();
            }
            // Stores the server offset for the next page request made from the scroll listener.
            offset = result.offset;
            if (result.bbsComments != null) {
                comments.addAll(result.bbsComments);
            }
            adapter.notifyDataSetChanged();
            // An offset of 0 marks the end of the comments.
            if (offset == 0) {
                offsetReach = true;
            }
            // Cleared only once a response arrives, so a scroll cannot start a second fetch
            // while one is in flight.
            loading = false;
        }

        @Override
        public void failure(RetrofitError error) {
            // Runs the base callback's failure handling, then releases the flag so a later scroll
            // can try again.
            super.failure(error);
            loading = false;
        }
    }

    private class MyAdapter extends ArrayAdapter<BbsComment> {
        public MyAdapter() {
            // The adapter wraps the comments list itself, so changes made to that list show after
            // notifyDataSetChanged.
            super(getActivity(), 0, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. The ViewHolder is stored in the row's tag on first inflation and
            // reused after that.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.community_detail_commnet_row, null);
                holder = createHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            setData(position, convertView, holder);
            return convertView;
        }

        private void setData(final int position, final View convertView, final ViewHolder holder) {
            final BbsComment comment = comments.get(position);
            // A deleted comment hides the header and image and shows a centred placeholder text.
            if (comment.isDeleted()) {
                holder.image.setVisibility(View.GONE);
                holder.body.setText(getString(R.string.comment_deleted));
                holder.commentHeader.setVisibility(View.GONE);
                holder.commentBody.setGravity(Gravity.CENTER);
            } else {
                holder.commentHeader.setVisibility(View.VISIBLE);
                holder.commentBody.setGravity(Gravity.TOP);

                holder.body.setTextWithId(comment.body, comment.user.userId);


                holder.userName.setText(comment.user.userName);
                holder.commentTime.setText(comment.getCreatedFormatDayAgo());
                ImageLoader.loadImage(getContext(), holder.userThumbnail, comment.user.thumbnail);

                // The image is hidden by default and shown only when the comment has a thumbnail,
                // so a recycled row does not keep an old image.
                holder.image.setVisibility(View.GONE);

                // A zero count shows two spaces instead of "0". The like click handler reads that
                // exact text as zero.
                if (comment.agreeCount != 0) {
                    holder.likeNumber.setText(Integer.toString(comment.agreeCount));
                } else {
                    holder.likeNumber.setText("  ");
                }


                if (comment.thumbnail != null) {
                    // Loads the image from the large and small thumbnail URLs. Tapping it opens
                    // PhotoViewActivity with the same URLs.
                    ImageLoader.loadImage(getContext().getApplicationContext(), holder.image, comment.thumbnail.large.url, comment.thumbnail.small.url);
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GAHelper.sendScreenNameAndEvent(AbstractCommunityDetailFragment.this, "gestureimage");
                            PhotoViewActivity.startActivity(getActivity(), comment.thumbnail.large.url, comment.thumbnail.small.url, holder.image);
                        }
                    };
                    Dimmer.setDimmer(holder.image, clickListener);
                    holder.image.setVisibility(View.VISIBLE);
                }


                View.OnClickListener onClickUserInfo = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (comment.user == null) {
                            GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
                        } else {
                            UserActivity.startActivity(getActivity(), comment.user);
                        }

                    }
                };
                //プロフィールにクリックイベントを設定
                TypedValue outValue = new TypedValue();
                // Resolves the theme's selectableItemBackground, so the user area shows touch
                // feedback before it opens the profile.
                convertView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                holder.userInfo.setBackgroundResource(outValue.resourceId);
                holder.userInfo.setOnClickListener(onClickUserInfo);

                if (isHiddenLikeButton()) {
                    holder.likeButton.setVisibility(View.GONE);
                    holder.likeNumber.setVisibility(View.GONE);
                }
                // Own comments get a disabled like button, comments already agreed show the liked
                // state disabled, and the rest get an active button.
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

                        @Override
                        public void onClick(View v) {
                             // Users who are not logged in go to signup, and nothing is counted.
                             if (!LoginUser.isLoggedIn()) {
                                 SignupActivity.startSignupActivity(AbstractCommunityDetailFragment.this, REQUEST_CODE_LOGIN_UPLOAD);
                              } else {
                                // The button is updated at once, before the server answers.
                                holder.likeButton.setBackgroundResource(R.drawable.liked_normal);
                                holder.likeButton.setEnabled(false);
                                int likeCount = 0;
                                // Reads the current count back from the label, treating "  " as 0,
                                // e.g. "3" becomes 4. The model is updated too, so a rebind shows
                                // the liked state.
                                if (!holder.likeNumber.getText().equals("  ")) {
                                likeCount = Integer.valueOf((String) holder.likeNumber.getText());
                                }
                                likeCount += 1;
                                String s = Integer.toString(likeCount);
                                holder.likeNumber.setText(s);
                                LikeComment(comment.id);
                                comment.agreeCount = likeCount;
                                comment.isAgreed = true;
                             }
                        }
                    });
                }
            }
        }

        /**
         * Looks up each row view once and stores the holder in the row's tag for reuse.
         */
        private ViewHolder createHolder(final View convertView) {
            final ViewHolder holder = new ViewHolder();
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
            ImageView userThumbnail;
            TextView userName;
            LinearLayout userInfo;
            LinearLayout commentHeader;

            LinearLayout commentBody;
            TextView commentTime;
            TextURLView body;
            ImageView image;
            ImageView clockIcon;
            Button likeButton;
            TextView likeNumber;
        }
    }

    private class MyOnScrollListener implements android.widget.AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Prefetches when the last visible row is within six of the end; totalItemCount
            // includes the header. For example, with 26 items, firstVisibleItem 15 and 6 visible,
            // 21 > 20, so the next page is requested. It requires a positive offset and that the
            // end has not been reached.
            if (!loading && !offsetReach && offset > 0 && firstVisibleItem + visibleItemCount > totalItemCount - 6) {
                fetch(false);
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }
}
