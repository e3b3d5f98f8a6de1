/*
 * Response carrying only a message string.
 */
package jp.lanmezo.coordisnap.model.data;

public class JustMessage extends JsonObject {

    public String message;
}
