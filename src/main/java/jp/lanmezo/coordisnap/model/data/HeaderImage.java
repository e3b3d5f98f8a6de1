/*
 * Header image URL with its pixel width and height.
 */
package jp.lanmezo.coordisnap.model.data;

public class HeaderImage extends JsonObject {
    public String url;
    public int width;
    public int height;
}
