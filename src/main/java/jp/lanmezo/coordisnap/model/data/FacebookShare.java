/*
 * Share data for Facebook: URL, picture, title, caption and text.
 */
package jp.lanmezo.coordisnap.model.data;

public class FacebookShare extends JsonObject {
    public String shareUrl;
    public String picUrl;
    public String title;
    public String caption;
    public String text;
}
