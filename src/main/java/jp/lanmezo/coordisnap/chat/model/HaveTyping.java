/*
 * Holds a partner id and whether that partner is typing; the public no-argument constructor and
 * getter/setter pairs let bean-style mappers build and fill it.
 */
package jp.lanmezo.coordisnap.chat.model;

public class HaveTyping {

    private long partnerId;

    private boolean isTyping;

    public HaveTyping() {
    }

    public HaveTyping(long partnerId, boolean isTyping) {
        this.partnerId = partnerId;
        this.isTyping = isTyping;
    }

    public long getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(long partnerId) {
        this.partnerId = partnerId;
    }

    public boolean isTyping() {
        return isTyping;
    }

    public void setTyping(boolean typing) {
        isTyping = typing;
    }

}
