/*
 * The same image in large, middle and small Thumbnail sizes.
 */
package jp.lanmezo.coordisnap.model.data;

public class Thumbnails extends JsonObject {
    public Thumbnail large;
    public Thumbnail middle;
    public Thumbnail small;
}
