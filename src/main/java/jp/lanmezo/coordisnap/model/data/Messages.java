/*
 * Pairs a message with the user it belongs to.
 */
package jp.lanmezo.coordisnap.model.data;

public class Messages extends JsonObject {

    public User user;
    public Message message;
}
