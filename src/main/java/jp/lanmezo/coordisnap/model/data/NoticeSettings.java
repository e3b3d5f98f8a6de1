/*
 * Notification settings response; every notice kind is held as a string.
 */
package jp.lanmezo.coordisnap.model.data;

public class NoticeSettings extends JsonObject {

    public NoticeSetting notice_settings;

    /**
     * Inner class, not static, so each instance needs an enclosing NoticeSettings object.
     */
    public class NoticeSetting {
        public String update_notice;
        public String message_notice;
        public String unread_notice;
        public String information_notice;
        public String good_notice;
        public String thankyou_notice;
        public String comment_notice;
        public String watch_notice;
        public String collection_notice;
        public String brand_information_notice;
        public String bbs_notice;
    }

}
