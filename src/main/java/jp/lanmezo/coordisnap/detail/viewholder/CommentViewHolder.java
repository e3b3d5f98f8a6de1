/*
 * Shows the comments on a coordinate together with a text box for posting a new comment or a
 * reply. populate fills the list once from a CommentModel and registers this holder with the
 * model's controller, which can then call back into it. Tapping another user's comment stores that
 * comment as the tag of the replyTo view and shows the view. While replyTo is visible, the submit
 * listener reads the tag, prefixes the reply text and posts through the API. Successful posts and
 * deletes add or remove a single row directly instead of rebuilding the list.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.CommentModel;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.Comment;
import jp.lanmezo.coordisnap.model.data.CommentWithMessage;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.DateStringUtils;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.DialogDismisser;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentViewHolder extends DetailItemViewHolder {
    /**
     * Holds the comment rows. Newly posted comments are inserted at index 1, and deleted rows are
     * removed from it.
     */
    private final LinearLayout commentLayout;
    /**
     * Visible only while replying. Its tag holds the Comment being answered, and the submit
     * listener checks its visibility to decide whether to send a reply.
     */
    private final View replyTo;
    private final TextView name;
    private final EditText input;
    private final View submit;
    /**
     * Form-level spinner that swaps with the submit button. Each comment row has its own spinner
     * for deletes.
     */
    private final View progressBar;
    /**
     * Null until the first populate. Once set, later binds skip rebuilding, so the rows reflect
     * only the first model given.
     */
    private CommentModel current;
    /**
     * Both prefixes mark a quoted line at the start of a comment. The old one is rewritten to the
     * new one for display, so ">>hi" shows as "> hi".
     */
    public static final String OLD_REPLY_PREFIX = ">>";
    public static final String NEW_REPLY_PREFIX = "> ";


    public CommentViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
        commentLayout = (LinearLayout) itemView.findViewById(R.id.comment_layout);
        replyTo = itemView.findViewById(R.id.replyTo);
        replyTo.setOnClickListener(new ReplyToOnClickListener());
        name = (TextView) itemView.findViewById(R.id.name);
        input = (EditText) itemView.findViewById(R.id.input);
        submit = itemView.findViewById(R.id.submit);
        submit.setOnClickListener(new SubmitButtonOnClickListener());
        progressBar = itemView.findViewById(R.id.progressBar);
    }

    @Override
    public void populate(DetailItemModel detailItemModel) {
        if (current == null) {
            current = (CommentModel) detailItemModel;
            // Registering lets the controller call back into this holder, for example to enter
            // reply mode.
            current.controller.setCommentViewHolder(this);
            for (final Comment comment : current.comments) {
                commentLayout.addView(getCommentLayout(comment));
            }
        }
    }

    // Old-style reply prefixes are shown with the new prefix, and the quoted line is highlighted.
    private View getCommentLayout(final Comment comment) {
        // Inflated without attaching, so the caller chooses where the row goes. The row's own
        // delete button and spinner are captured here for the delete flow.
        final View view = LayoutInflater.from(commentLayout.getContext())
                .inflate(R.layout.comment, commentLayout, false);
        ImageView iconImage = (ImageView) view.findViewById(R.id.icon);
        TextView userName = (TextView) view.findViewById(R.id.name);
        TextView timeText = (TextView) view.findViewById(R.id.when);
        TextView commentText = (TextView) view.findViewById(R.id.comment);
        final View deleteButton = view.findViewById(R.id.delete);
        final View progressBar = view.findViewById(R.id.progressBar);
        LinearLayout iconLayout = (LinearLayout) view.findViewById(R.id.layout_icon);

        ImageLoader.loadImage(view.getContext(), iconImage, comment.user.thumbnail);

        userName.setText(comment.user.userName);
        timeText.setText(DateStringUtils.getTimeString(comment.createdTs));
        // Hidden by default and shown further down only for users allowed to delete.
        deleteButton.setVisibility(View.GONE);

        // Open user page when an icon image is tapped.
        final View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserActivity.startActivity(activity, comment.user);
            }
        };
        ViewUtils.addRippleEffectView(iconLayout);
        iconLayout.setOnClickListener(userClickListener);

        // Move to reply mode when the comment is tapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a logged-in user tapping someone else's comment gets reply mode; tapping
                // one's own comment does nothing.
                if (LoginUser.isLoggedIn() && !LoginUser.isLoginUser(comment.user.userId)) {
                    enterReplyMode(comment);
                    current.controller.scrollForReply();
                }
            }
        });

        String contentText;
        // Where the highlight begins: just after the two-character prefix when there is a quote,
        // otherwise unused.
        int start = 0;
        boolean hasQuote = false;

        if (comment.comment.startsWith(OLD_REPLY_PREFIX)) {
            hasQuote = true;
            // replaceFirst takes a regex, but ">>" has no special characters, so only the leading
            // marker is swapped. Both prefixes are two characters long, so offsets stay the same
            // as in the stored text.
            contentText = comment.comment.replaceFirst(OLD_REPLY_PREFIX, NEW_REPLY_PREFIX);
            start = NEW_REPLY_PREFIX.length();
        } else if (comment.comment.startsWith(NEW_REPLY_PREFIX)) {
            hasQuote = true;
            contentText = comment.comment;
            start = NEW_REPLY_PREFIX.length();
        } else {
            contentText = comment.comment;
        }

        if (hasQuote) {
            // The highlight runs from after the prefix to the first line break, or to the end if
            // there is none. For example, "> hi\nthanks" gives next = 4, so "hi" (offsets 2 to 4)
            // is coloured.
            int next = contentText.indexOf('\n');
            if (next < 0) {
                // The end of content.
                next = contentText.length();
            }

            Spannable outText = new SpannableString(contentText);
            outText.setSpan(new ForegroundColorSpan(getSpanColor()), start, next, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            commentText.setText(outText, TextView.BufferType.SPANNABLE);
        } else {
            commentText.setText(contentText);
        }

        // Can delete comment only if the login user is post user or comment user
        boolean canDeleteCommnet = false;
        // The coordinate's poster may delete any comment on it; other users may delete only their
        // own.
        if(LoginUser.isLoggedIn()){
            if(LoginUser.isLoginUser(current.coordinate.user.userId) || LoginUser.isLoginUser(comment.user.userId)){
                canDeleteCommnet = true;
            }
        }

        if (canDeleteCommnet) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.confirm_comment_delete)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Runs only after confirmation. The row is removed later, and
                                    // only if the server reports success.
                                    sendDelete(comment, view, deleteButton, progressBar);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogDismisser()).show();
                }
            });
        }

        return view;
    }

    private int getSpanColor() {
        int spanColor;
        // Context.getColor exists from API 23 (M); older versions fall back to Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            spanColor = activity.getColor(R.color.shocking_pink);
        } else {
            spanColor = activity.getResources().getColor(R.color.shocking_pink);
        }
        return spanColor;
    }

    public static DetailItemViewHolder create(ViewGroup parent, Activity activity) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_card_layout, parent, false);
        return new CommentViewHolder(view, activity);
    }

    private void sendDelete(final Comment comment, final View view, final View deleteButton, final  View progressBar) {
        // The row's delete button becomes a spinner until the request ends. On failure the button
        // comes back and the row stays.
        setProgressBarVisibility(deleteButton, progressBar, true);
        ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .picDeleteComment(current.coordinate.coordinateId, comment.commentId, new ApiCallback<JustMessage>() {
                    @Override
                    public void success(JustMessage justMessage, Response response) {
                        setProgressBarVisibility(deleteButton, progressBar, false);
                        commentLayout.removeView(view);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        setProgressBarVisibility(deleteButton, progressBar, false);
                    }
                });
    }

    /**
     * Uses INVISIBLE rather than GONE, so the row keeps its size while the button and spinner
     * swap.
     */
    private void setProgressBarVisibility(View deleteButton, View progressBar, boolean isVisible) {
        if (isVisible) {
            deleteButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showOrHideProgressBar(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        submit.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Hides the soft keyboard and drops focus only when the input method reports that it is
     * accepting text.
     */
    private void hideKeyboard() {
        if (input != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                input.clearFocus();
            }
        }
    }

    /**
     * Called from a comment tap or through the controller. It shows replyTo with the target's name
     * and stores the comment as its tag for the submit listener. It then focuses the input and
     * forces the keyboard open 200 ms later.
     */
    public void enterReplyMode(Comment comment) {
        replyTo.setVisibility(View.VISIBLE);
        replyTo.setTag(comment);
        name.setText(activity.getString(R.string.reply_to_user, comment.user.userName));

        input.requestFocus();
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 200);
    }

    /**
     * Cancelling a reply only hides replyTo, after confirmation. The old tag is left in place but
     * ignored, because submit checks visibility first.
     */
    private class ReplyToOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.confirm_reply_comment_cancel)
                    .setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            replyTo.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private class SubmitButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The spinner replaces the submit button until CallbackComment restores it on success
            // or failure.
            showOrHideProgressBar(true);
            String text = input.getText().toString();
            CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            // In reply mode the text is prefixed with the comment_user_name string for the target
            // user, and the target comment id is sent as the parent. Otherwise the parent is null.
            if(replyTo.getVisibility() == View.VISIBLE) {
                final Comment comment = (Comment) replyTo.getTag();
                text = getReplyStartText(comment) + text;
                api.picComment(current.coordinate.coordinateId, comment.commentId, text, new CallbackComment());
            } else {
                api.picComment(current.coordinate.coordinateId, null, text, new CallbackComment());
            }
            // Logs 1 for a reply and 0 for a plain comment. replyTo is hidden only in the success
            // callback, so it is still visible here when replying.
            GAHelper.sendEvent("USER_", "coordinateComment", "isReply", replyTo.getVisibility() == View.VISIBLE ? 1L : 0L);
        }

        private String getReplyStartText(Comment comment) {
            return activity.getString(R.string.comment_user_name, comment.user.userName);
        }

        class CallbackComment extends ApiCallback<CommentWithMessage> {
            @Override
            public void success(CommentWithMessage jsonObj, Response response) {
                showOrHideProgressBar(false);
                // Inserts the comment returned by the server as a new row, then leaves reply mode
                // and clears the input.
                commentLayout.addView(getCommentLayout(jsonObj.comment), 1);
                Apsalar.event("コメント");
                replyTo.setVisibility(View.GONE);
                input.setText("");
                input.clearFocus();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the typed text and reply mode are both kept, so the user can send
                // again.
                hideKeyboard();
                showOrHideProgressBar(false);
                input.clearFocus();
            }
        }
    }
}
