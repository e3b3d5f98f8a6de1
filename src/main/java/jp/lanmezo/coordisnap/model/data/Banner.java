/*
 * Banner image data parsed from JSON: the image, its size, a link url and a fallback.
 */
package jp.lanmezo.coordisnap.model.data;

public class Banner extends JsonObject {
    public String image;
    public int width;
    public int heitght;
    public String url;
    public String fallback;
}
