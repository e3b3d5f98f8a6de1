package jp.lanmezo.coordisnap.chat.model;

/**
 * A chat partner as stored in a user's chat list in Firebase, one per conversation. Firebase
 * reads and writes it through the no-argument constructor and the getters and setters; the
 * stored names are userName, userId, thumbnail and haveUnreadMessage.
 */
public class ChatUser {

    private String userName;

    private long userId;

    private String thumbnail;

    private boolean haveUnreadMessage;

    /**
     * No-argument constructor for Firebase and for filling the object through setters.
     */
    public ChatUser() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * True while the list owner has messages from this partner not yet read.
     */
    public boolean isHaveUnreadMessage() {
        return haveUnreadMessage;
    }

    public void setHaveUnreadMessage(boolean haveUnreadMessage) {
        this.haveUnreadMessage = haveUnreadMessage;
    }
}
