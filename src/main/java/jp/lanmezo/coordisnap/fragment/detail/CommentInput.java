/*
 * Drives the comment box in the header of a coordinate's detail page: it shows the box only to a
 * logged-in viewer whose isChinese() result matches the coordinate owner's, handles the reply
 * target, and shows or hides the soft keyboard. Everything is wired once in the constructor
 * through setup, and commentInput and sendButton exist only when the box is shown. A tapped
 * comment row calls onCommentClicked, which stores the comment on the replyTo view. The send
 * listener reads that view's visibility and tag, posts to "/pic/comment/<coordinateId>", and hands
 * the returned comment to the fragment's insertComment.
 */
package jp.lanmezo.coordisnap.fragment.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.RequestParams;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.IdRegisterActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.Comment;
import jp.lanmezo.coordisnap.model.data.CommentWithMessage;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;

public class CommentInput implements CommentRowOnClickListener {
  /**
   * Request code passed when the ID registration screen is started from a focus change.
   */
  private static final int REQUEST_ID_REGISTER = 50;
  private final DetailCoordiFragment fragment;
  private final Coordinate coordinate;
  private final ListView listView;
  private final LinearLayout headerView;
  private View parent;
  private EditText commentInput;
  private TextView replyTo;
  private UserInfo me;
  /**
   * True only when setup showed the box; onCommentClicked checks it so replies are ignored when
   * commentInput was never set.
   */
  private boolean showCommentInput;
  private Button sendButton;

  public CommentInput(DetailCoordiFragment fragment, Coordinate coordinate, ListView listView, LinearLayout headerView) {
    this.fragment = fragment;
    this.coordinate = coordinate;
    this.listView = listView;
    this.headerView = headerView;
    setup();
  }

  private void setup() {
    parent = headerView.findViewById(R.id.commentInputParent);
    me = LoginUser.getUserInfo();
    // When commenting is not allowed, none of the listeners are attached, so the methods that use
    // commentInput or sendButton are only reachable in the commentable case.
    if (!isCommentable()) {
      parent.setVisibility(View.GONE);
    } else {
      showCommentInput = true;
      parent.setVisibility(View.VISIBLE);
      setSendButton();
      setCommentInput();
      setUserIcon(me);
      listView.setOnTouchListener(new OnListTouchListener());
    }
    // replyTo is looked up in both cases and starts hidden; its visibility is what marks a pending
    // reply.
    replyTo = (TextView) headerView.findViewById(R.id.reply_to);
    replyTo.setLines(1);
    replyTo.setVisibility(View.GONE);
  }

  private boolean isCommentable() {
    // False when nobody is logged in; otherwise true only when both users give the same
    // isChinese() result (both true or both false).
    return me != null
      && ((me.user.isChinese() && coordinate.user.isChinese())
      || (!me.user.isChinese() && !coordinate.user.isChinese()));
  }

  private void setCommentInput() {
    commentInput = (EditText) headerView.findViewById(R.id.commentInput);
    commentInput.setOnFocusChangeListener(new MyFocusChangeListener());
    commentInput.addTextChangedListener(new MyTextWatcher());
    commentInput.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Stops the parent from intercepting touches that start in the box, such as drags within
        // the text, and returning false lets the EditText still handle the event;
        // shrinkCommentInput releases this again.
        commentInput.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
      }
    });
  }

  private void setUserIcon(UserInfo me) {
    ImageView icon = (ImageView) parent.findViewById(R.id.icon);
    ImageLoader.loadImage(fragment.getActivity().getApplicationContext(), icon, me.user.thumbnail);

  }

  private void setSendButton() {
    sendButton = (Button) parent.findViewById(R.id.commentSend);
    sendButton.setOnClickListener(new SendButtonOnClickListener());
    // Starts disabled; MyTextWatcher enables it once the box holds text.
    sendButton.setEnabled(false);
  }

  void hideKeyboard() {
    if (commentInput != null) {
      InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is only hidden, and focus only cleared, when the input method is currently
      // accepting text.
      if (imm.isAcceptingText()) {
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        commentInput.clearFocus();
      }
    }
  }

  @Override
  public void onCommentClicked(Comment comment) {
    if (showCommentInput) {
      replyTo.setVisibility(View.VISIBLE);
      replyTo.setText(getReplyStartText(comment));
      replyTo.setTag(comment);
      replyTo.setOnClickListener(new ReplyToOnClickListener());
      // Focus is requested only after the list has processed its queued work and another 200 ms
      // have passed; focusOnCommentInput then waits a further 200 ms before forcing the keyboard.
      listView.post(new Runnable() {
        @Override
        public void run() {
          listView.postDelayed(new Runnable() {
            @Override
            public void run() {
              focusOnCommentInput();
            }
          }, 200);
        }
      });
    }
  }

  private String getReplyStartText(Comment comment) {
    return fragment.getString(R.string.comment_user_name, comment.user.userName);
  }

  private class ReplyToOnClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Confirming hides replyTo, which cancels the reply because the send listener treats only a
      // visible replyTo as a reply; the old tag is left in place but ignored.
      new AlertDialog.Builder(fragment.getActivity()).setMessage(R.string.confirm_reply_comment_cancel)
        .setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            replyTo.setVisibility(View.GONE);
            listView.requestLayout();
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }).show();
    }
  }

  private void focusOnCommentInput() {
    commentInput.requestFocus();
    listView.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Skips the keyboard when the fragment has lost its activity during the delay.
        if (fragment.getActivity() != null) {
          InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInputFromWindow(commentInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
      }
    }, 200);
  }

  /**
   * Installed on the list so a touch on the list outside the send button collapses the box;
   * returning false keeps normal list scrolling.
   */
  private class OnListTouchListener implements View.OnTouchListener {
    private boolean outsideOfCommentSend(MotionEvent event) {
      Rect outRect = new Rect();
      sendButton.getGlobalVisibleRect(outRect);
      // Raw screen coordinates are compared with the button's global visible rectangle, so touches
      // on the send button itself don't collapse the box.
      return !outRect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (outsideOfCommentSend(event)) {
        shrinkCommentInput();
      }
      return false;
    }
  }

  private void shrinkCommentInput() {
    commentInput.getParent().requestDisallowInterceptTouchEvent(false);
    hideKeyboard();
    // The send button is hidden only when the box is empty, so a typed draft keeps its button.
    if (commentInput.length() == 0) {
      sendButton.setVisibility(View.GONE);
      listView.requestLayout();
    }
  }

  private class MyTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      // Send stays enabled only while the box holds at least one character.
      sendButton.setEnabled((commentInput.length() > 0));
    }
  }

  private class MyFocusChangeListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
        UserInfo userInfo = LoginUser.getUserInfo();
        // A logged-in user whose isRomUser() is true is sent to ID registration instead, and focus
        // is dropped so typing can't begin.
        if (userInfo != null && userInfo.user.isRomUser()) {
          IdRegisterActivity.startIdRegisterActivity(fragment, REQUEST_ID_REGISTER);
          commentInput.clearFocus();
        } else {
          sendButton.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  private class SendButtonOnClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Disabled at once so repeated taps can't post the same comment twice while the request is
      // running.
      sendButton.setEnabled(false);
      fragment.showProgress(true);
      String currentComment = commentInput.getText().toString();
      RequestParams params = new RequestParams();
      // For a reply, the comment id goes in reply_to_comment_id (for example commentId 42 becomes
      // "42") and the comment_user_name text is added to the front of the body.
      if (replyTo.getVisibility() == View.VISIBLE) {
        Comment comment = (Comment) replyTo.getTag();
        params.put("reply_to_comment_id", "" + comment.commentId);
        currentComment = getReplyStartText(comment) + currentComment;
      }
      params.put("comment", currentComment);

      // The event value is 1 for a reply and 0 for a plain comment.
      GAHelper.sendEvent("USER_", "coordinateComment", "isReply", replyTo.getVisibility() == View.VISIBLE ? 1L : 0L);
      new CommentApi().post("/pic/comment/" + coordinate.coordinateId, params, CommentWithMessage.class);
    }

    class CommentApi extends APITypedClient<CommentWithMessage> {
      public CommentApi() {
        super(fragment);
      }

      @Override
      protected void onSuccess(CommentWithMessage commentWithMessage) {
        replyTo.setVisibility(View.GONE);
        // setEnabled(true) is undone by setText("") two lines below, because the text watcher
        // disables send for an empty box.
        sendButton.setEnabled(true);
        fragment.insertComment(commentWithMessage.comment);
        Apsalar.event("コメント");
        commentInput.setText("");
        // Posted so the shrink runs after the cleared text is in place; the empty box then hides
        // the send button and drops the keyboard.
        commentInput.post(new Runnable() {
          @Override
          public void run() {

            shrinkCommentInput();
            parent.invalidate();
          }
        });
        fragment.showProgress(false);
        commentInput.clearFocus();
      }

      @Override
      protected void onFailure(Throwable error, String content) {
        // On failure the typed text is kept, so the user can send it again once the button is
        // re-enabled.
        super.onFailure(error, content);
        hideKeyboard();
        sendButton.setEnabled(true);
        fragment.showProgress(false);
        commentInput.clearFocus();
      }
    }
  }
}
