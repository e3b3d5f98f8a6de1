/*
 * Callback a comment list row fires on a tap to start a reply.
 */
package jp.lanmezo.coordisnap.fragment.detail;

import jp.lanmezo.coordisnap.model.data.Comment;

public interface CommentRowOnClickListener {
  void onCommentClicked(Comment comment);
}
