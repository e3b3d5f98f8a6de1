/*
 * API result pairing a message string with the resulting comment.
 */
package jp.lanmezo.coordisnap.model.data;

public class CommentWithMessage extends JsonObject {
    public String message;
    public Comment comment;
}
