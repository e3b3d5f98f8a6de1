package jp.lanmezo.coordisnap.chat.model;

/**
 * One chat message as stored under its room in Firebase. A text message has an empty photoUrl;
 * an image message has the image's address there and empty text. createAt is "yyyy/MM/dd HH:mm".
 * Firebase reads it back through the no-argument constructor and the fields behind the getters.
 */
public class Message {

    private String text;

    /**
     * Avatar of the sender.
     */
    private String avatarUrl;

    private long toID;

    private long fromID;

    private String photoUrl;

    private String createAt;

    /**
     * No-argument constructor for Firebase.
     */
    public Message() {
    }

    public Message(String text, String avatarUrl, long toID, long fromID, String photoUrl, String createAt) {
        this.text = text;
        this.avatarUrl = avatarUrl;
        this.toID = toID;
        this.fromID = fromID;
        this.photoUrl = photoUrl;
        this.createAt = createAt;
    }

    public String getText() {
        return text;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * The receiver's user id.
     */
    public long getToID() {
        return toID;
    }

    /**
     * The sender's user id.
     */
    public long getFromID() {
        return fromID;
    }

    /**
     * "" for a text message.
     */
    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getCreateAt() {
        return createAt;
    }
}
