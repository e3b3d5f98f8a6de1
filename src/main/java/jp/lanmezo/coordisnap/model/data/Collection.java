/*
 * Collection summary parsed from JSON, with a helper for the thumbnail URL.
 */
package jp.lanmezo.coordisnap.model.data;

public class Collection extends JsonObject {

    public String url;
    public String title;
    public String description;
    public User user;
    public int viewCount;
    public int favoriteCount;
    public String modified;
    public long modifiedTs;
    public Thumbnails thumbnail;

    public String getThumbnailUrl() {
        // Returns an empty string instead of null when the thumbnail, its large image or that
        // image's url is missing.
        return thumbnail != null && thumbnail.large != null && thumbnail.large.url != null ? thumbnail.large.url : "";
    }
}
