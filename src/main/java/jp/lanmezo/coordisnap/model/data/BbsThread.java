/*
 * Forum thread model with category checks against the two category constants and relative time
 * text built from createdTs and modifiedTs.
 */
package jp.lanmezo.coordisnap.model.data;

import jp.lanmezo.coordisnap.util.DateStringUtils;

public class BbsThread extends JsonObject {

    public static final int CATEGORY_QUESTION = 1;
    public static final int CATEGORY_COLLABORATION = 2;

    public long id;
    public int categoryId;
    public String title;
    public String body;
    public String created;
    public String modified;
    public String tag;
    public int commentCount;
    public int picCount;
    public boolean urgent;
    public Thumbnails thumbnail;
    public User user;
    public long createdTs;
    public long modifiedTs;

    public String getCreatedFormatDayAgo() {
        return DateStringUtils.getTimeString(createdTs);
    }

    public String getModifiedFormatDayAgo() {
        // Formats from the numeric modifiedTs; the modified string is not used here.
        return DateStringUtils.getTimeString(modifiedTs);
    }

    public boolean isQuestionCategory() {
        // A categoryId other than 1 or 2 makes both category checks return false.
        return categoryId == CATEGORY_QUESTION;
    }

    public boolean isCollaborationCategory() {
        return categoryId == CATEGORY_COLLABORATION;
    }

}
