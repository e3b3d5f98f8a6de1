/*
 * Response holding a single count value.
 */
package jp.lanmezo.coordisnap.model.data;

public class Info extends JsonObject {
    public int count;
}
