/*
 * Today's thank-you and good counts.
 */
package jp.lanmezo.coordisnap.model.data;

public class Today extends JsonObject {
    public int thankYou;
    public int good;
}
