/*
 * Provides the rows of a coordinate's comment list and handles taps and deletion for each row.
 * Comments are held newest first: setComments replaces the whole list and insertComment adds to
 * the front. A tap on another user's comment is passed to the CommentRowOnClickListener, and the
 * icon and name area opens that user's profile. The delete button appears for the comment's author
 * or the coordinate's owner, and a confirmed delete posts to "/pic/delete-comment/<coordinateId>"
 * before removing the comment locally.
 */
package jp.lanmezo.coordisnap.fragment.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.Comment;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.DialogDismisser;

public class CommentListAdapter extends BaseAdapter {
  private final BaseFragment fragment;
  private final CommentRowOnClickListener listener;
  private final Coordinate coordinate;
  /**
   * Starts empty so getCount returns 0 until setComments supplies data.
   */
  private List<Comment> comments = new ArrayList<Comment>();

  public CommentListAdapter(BaseFragment fragment, CommentRowOnClickListener listener, Coordinate coordinate) {
    this.fragment = fragment;
    this.listener = listener;
    this.coordinate = coordinate;
  }

  @Override
  public int getCount() {
    return comments.size();
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    // Row ids are just positions, so an id changes when a comment is inserted above it.
    return i;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // When the fragment has no activity, no row is bound and the incoming convertView is returned
    // as it is.
    if (fragment.getActivity() != null) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.comment_row, null);
        holder = createHolder(convertView);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      setDynamicData(position, convertView, holder);
    }
    return convertView;
  }

  private ViewHolder createHolder(View convertView) {
    ViewHolder holder = new ViewHolder();
    holder.userInfo = (LinearLayout) convertView.findViewById(R.id.user_info);
    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
    holder.name = (TextView) convertView.findViewById(R.id.name);
    holder.created = (TextView) convertView.findViewById(R.id.created);
    holder.body = (TextView) convertView.findViewById(R.id.body);
    convertView.setTag(holder);
    TypedValue outValue = new TypedValue();
    // Resolves the theme's selectableItemBackground so the user info area shows touch feedback.
    convertView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    holder.userInfo.setBackgroundResource(outValue.resourceId);
    holder.deleteButton = (Button) convertView.findViewById(R.id.delete);
    return holder;
  }

  private void setDynamicData(int position, View convertView, ViewHolder holder) {
    final Comment comment = comments.get(position);
    final UserInfo userInfo = LoginUser.getUserInfo();
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reply taps need a logged-in viewer and a comment with a known user who is not the
        // viewer; taps on your own comments do nothing.
        if (userInfo != null && comment.user != null && userInfo.user.userId != comment.user.userId) {
          notifyDataSetChanged();
          listener.onCommentClicked(comment);
        }
      }
    });
    holder.created.setText(comment.getCreatedFormatDayAgo());
    holder.body.setText(comment.comment);
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GAHelper.sendScreenNameAndEvent(fragment, "Comment User Icon/Name");
        if (comment.user == null) {
          GLog.e("Empty User", "Empty User", new IllegalStateException("User instance is null."));
        }else{
          fragment.getFragmentStack().push(ProfileSlidingTabFragment.newInstance(comment.user));
        }
      }
    };
    // The icon is cleared for comments without a user, so a recycled row doesn't keep an earlier
    // user's picture.
    if (comment.user != null) {
      ImageLoader.loadImage(fragment.getActivity().getApplicationContext(), holder.icon, comment.user.thumbnail);
    } else {
      holder.icon.setImageDrawable(null);
    }
    holder.userInfo.setOnClickListener(listener);
    holder.name.setText(comment.user != null ? comment.user.userName : "");
    setupCommentDeleteButton(holder.deleteButton, comment, userInfo);
  }

  private void setupCommentDeleteButton(final Button button, final Comment comment, UserInfo userInfo) {
    // Visible only to a logged-in viewer who wrote the comment or who owns the coordinate; for
    // example, viewer 7 sees it on user 9's comment when coordinate owner is 7.
    if (userInfo == null ||
      ((comment.user == null || userInfo.user.userId != comment.user.userId)
        && userInfo.user.userId != coordinate.user.userId)) {
      button.setVisibility(View.GONE);
      return;
    }
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new AlertDialog.Builder(fragment.getActivity())
          .setTitle(R.string.confirm_comment_delete)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              sendDelete(button, comment);
            }
          })
          .setNegativeButton(R.string.cancel, new DialogDismisser())
          .show();
      }
    });
  }

  private void sendDelete(final Button button, final Comment comment) {
    fragment.showProgress(true);
    new APITypedClient() {
      @Override
      protected void onSuccess(String result) {
        fragment.showProgress(false);
        // The local list is updated only after the server accepts the delete, then the list view
        // is refreshed.
        comments.remove(comment);
        notifyDataSetChanged();
      }

      @Override
      protected void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        fragment.showProgress(false);
        button.setEnabled(true);
      }
    }.post("/pic/delete-comment/" + coordinate.coordinateId, new RequestParams("comment_id", Long.valueOf(comment.commentId)));
  }

  public void setComments(List<Comment> comments) {
    // Keeps the caller's list reference, so later insertComment and delete calls change that same
    // list.
    this.comments = comments;
    notifyDataSetChanged();
  }

  public void insertComment(Comment comment) {
    // New comments go to index 0, matching the newest-first order.
    comments.add(0, comment);
    notifyDataSetChanged();
  }

  private class ViewHolder {
    LinearLayout userInfo;
    ImageView icon;
    TextView body;
    TextView name;
    TextView created;
    Button deleteButton;
  }
}
