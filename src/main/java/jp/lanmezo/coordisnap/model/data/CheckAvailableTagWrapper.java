/*
 * API result telling whether a checked tag is available.
 */
package jp.lanmezo.coordisnap.model.data;

public class CheckAvailableTagWrapper extends JsonObject {
    public boolean available;
}
