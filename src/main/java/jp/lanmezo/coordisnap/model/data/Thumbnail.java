/*
 * Image URL with pixel width and height.
 */
package jp.lanmezo.coordisnap.model.data;

public class Thumbnail extends JsonObject {
    public String url;
    public int width;
    public int height;
}
