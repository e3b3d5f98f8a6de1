/*
 * Response carrying a single count, which is 0 until it is set.
 */
package jp.lanmezo.coordisnap.model.data;

public class CountWrapper extends JsonObject {
    public int count = 0;
}
