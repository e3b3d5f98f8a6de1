/*
 * API result wrapper holding a single forum comment in bbsComment.
 */
package jp.lanmezo.coordisnap.model.data;

public class BbsCommentResultWrapper extends JsonObject {
    public BbsComment bbsComment;
}
