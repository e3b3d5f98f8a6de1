/*
 * Forum comment model. Deletion is tracked through status, and createdTs feeds the relative time
 * text.
 */
package jp.lanmezo.coordisnap.model.data;

import jp.lanmezo.coordisnap.util.DateStringUtils;

import org.json.JSONObject;

public class BbsComment extends JSONObject {
    public long id;
    public int agreeCount;
    public String body;
    public String created;
    public long createdTs;
    public boolean isAgreed;
    public boolean isMine;
    public boolean urgent;
    public Thumbnails thumbnail;
    public User user;
    public int status;
    public final int COMMENT_STATUS_DELETE = 8;

    public String getCreatedFormatDayAgo() {
        return DateStringUtils.getTimeString(createdTs);
    }

    public boolean isDeleted() {
        return status == COMMENT_STATUS_DELETE;
    }

    public void deleted() {
        // Marks the comment deleted only locally by setting status to COMMENT_STATUS_DELETE;
        // nothing here tells the server.
        status = COMMENT_STATUS_DELETE;
    }
}
