/*
 * Offset-carrying API result holding a page of forum comments.
 */
package jp.lanmezo.coordisnap.model.data;

import java.util.List;

/**
 * APIから受け取ったJSONオブジェクトから、offsetとBbsCommentのリスト
 */
public class CommunityCommentResultWithOffset extends ApiResultWithOffset {

    public List<BbsComment> bbsComments;
}
