/*
 * Comment with its author, text and creation time, plus relative time text built from createdTs.
 */
package jp.lanmezo.coordisnap.model.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.lanmezo.coordisnap.util.DateStringUtils;

public class Comment extends JsonObject {
    public long commentId;
    public User user;
    public String comment;
    public String created;
    public long createdTs;

    public Comment() {
    }

    public Comment(User me, String comment) {
        this.user = me;
        this.comment = comment;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stamps created with the device's current time in the same yyyy-MM-dd HH:mm:ss form that
        // ActivityResult parses; createdTs is not set here.
        created = sdf.format(new Date());
    }

    public String getCreatedFormatDayAgo() {
        return DateStringUtils.getTimeString(createdTs);
    }
}
