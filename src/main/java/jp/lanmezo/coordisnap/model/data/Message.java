/*
 * Message with a body, a creation-time string and an id.
 */
package jp.lanmezo.coordisnap.model.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Message extends JsonObject {

    public String body;
    public String created;
    public String messageId;

    public Message(String body) {
        this.body = body;
        // created gets the current time as year-month-day plus 24-hour time in the default time
        // zone; messageId stays null here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.created = sdf.format(new Date());
    }

}
